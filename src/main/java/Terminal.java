/*
 * Runs the terminal as a desktop window. The constructor hands itself to the Swing event thread,
 * where run builds a 640 by 400 frame around the Gui. It then connects to localhost port 51310
 * with the flag the applet takes from use-ssl set to true.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Terminal implements Runnable, WindowListener {

	Gui mGui;
	JFrame mFrame;
	
	public static void main(String[] args) {
		new Terminal();
	}
	
	public Terminal() {
		SwingUtilities.invokeLater(this);		
	}
	
	public void run() {
		
		mFrame = new JFrame("Evlan Terminal");
		mGui = new Gui(false);
		mFrame.getContentPane().add(mGui);
		
		mFrame.addWindowListener(this);
		// Closing is left to windowClosing, so the Gui is stopped before the frame is disposed;
		// any Throwable from stop is swallowed so disposal still runs.
		mFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mFrame.setSize(640, 400);
		mFrame.setVisible(true);
		
		mGui.start("localhost", 51310, true);
	}

	public void windowActivated(WindowEvent event) { }

	public void windowClosed(WindowEvent event) { }

	public void windowClosing(WindowEvent event) {
		try { mGui.stop(); }
		catch(Throwable t) { }
		mFrame.dispose();
	}

	public void windowDeactivated(WindowEvent event) { }

	public void windowDeiconified(WindowEvent event) { }

	public void windowIconified(WindowEvent event) { }

	public void windowOpened(WindowEvent event) { }
}
