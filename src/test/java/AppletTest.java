/*
 * The applet's start through the example host: its parameters reach the Gui's connection.
 */
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Each test ends by disposing every window, so a later test cannot find this test's frame.
 */
public class AppletTest {

	@After
	public void closeWindows() throws Exception {
		Ui.closeWindows();
	}

	private static Gui gui() throws Exception {
		// The frame is built later on the event thread, so this waits for a showing window that
		// holds a TerminalApplet and takes its Gui.
		return ((TerminalApplet)Ui.showing(null, TerminalApplet.class)).mGui;
	}

	@Test
	public void badPortMeansDefaultPortBySsl() throws Exception {
		try(ServerSocket server = new ServerSocket(51310)) {
			// No host is given, so the connection goes to localhost. The test passes only if the
			// unparsable port still reaches 51310 and use-ssl=yes starts TLS.
			AppletHost.main(new String[] { "port=abc", "use-ssl=yes" });
			try(Socket client = server.accept(); InputStream input = client.getInputStream()) {
				// a TLS handshake record
				assertEquals(0x16, input.read());
			}
		}
		Ui.waitFor(gui(), "Could not connect to localhost:51310");
	}

	@Test
	public void logsInWithoutSsl() throws Exception {
		try(ServerSocket server = new ServerSocket(0)) {
			new Thread(new EvlanServer(server, "administrator", "evlan")::serve).start();
			AppletHost.main(new String[] { "host=localhost", "port=" + server.getLocalPort(), "use-ssl=false" });
			Ui.answer("Log In", "administrator", "evlan");
			Ui.waitFor(gui(), "Welcome, administrator.");
		}
	}
}
