/*
 * Embeds the Gui in an applet, reading host, port and use-ssl from applet parameters and stopping
 * the Gui on destroy.
 */
import javax.swing.JApplet;

public class TerminalApplet extends JApplet {

	Gui mGui;
	
	public void init() {

		String host = getParameter("host");
		// Without a host parameter the page's own host is used, then localhost.
		if(host == null) host = this.getDocumentBase().getHost();
		if(host == null) host = "localhost";
		
		String port = getParameter("port");
		int iPort = 51310;
		
		if(port != null)
		try {
			iPort = Integer.parseInt(port);
		} catch(Exception e) {}

		String useSSL = getParameter("use-ssl");
		
		mGui = new Gui(true);
		this.getContentPane().add(mGui);
		// SSL stays on unless use-ssl is exactly "false".
		mGui.start(host, iPort, useSSL == null || !useSSL.equals("false"));
	}

	public void destroy() {
		mGui.stop();
	}
}
