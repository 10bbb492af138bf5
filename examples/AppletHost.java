/*
 * Example host for TerminalApplet, as this JDK has no applet viewer: the applet's stub answers
 * host, port and use-ssl from name=value arguments, its document base is a page on that host
 * (localhost if none is given), and closing the frame stops and destroys the applet.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub {

	private Map mParameters = new Hashtable();

	public static void main(String[] args) {
		AppletHost host = new AppletHost();
		for(int i = 0; i < args.length; ++i) {
			int equals = args[i].indexOf('=');
			host.mParameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		SwingUtilities.invokeLater(() -> {
			TerminalApplet applet = new TerminalApplet();
			applet.setStub(host);
			JFrame frame = new JFrame("Evlan Terminal Applet");
			frame.getContentPane().add(applet);
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					applet.stop();
					applet.destroy();
					frame.dispose();
				}
			});
			frame.setSize(640, 400);
			applet.init();
			applet.start();
			frame.setVisible(true);
		});
	}

	public String getParameter(String name) {
		return (String)mParameters.get(name);
	}

	public URL getDocumentBase() {
		try { return new URL("http", (String)mParameters.getOrDefault("host", "localhost"), "/"); }
		catch(MalformedURLException e) { throw new IllegalArgumentException(e); }
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public boolean isActive() {
		return true;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) { }
}
