/*
 * The desktop start: Terminal connects by SSL to localhost port 51310, where the stand-in server
 * listens with a key pair made by keytool, and closing its window stops the Gui quietly.
 */
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TerminalTest {

	@Test
	public void connectsBySslAndClosesQuietly() throws Exception {
		// The key store is kept in target and made by keytool only when missing. The assert
		// requires keytool to exit with 0.
		File keys = new File("target/test-evlan.p12");
		if(!keys.exists())
			assertTrue(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "evlan", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
				.inheritIO().start().waitFor() == 0);
		// The one file is both the server's key store and the client's trust store, so the client
		// accepts the server's own certificate. These properties are set before the default SSL
		// factory is first taken.
		System.setProperty("javax.net.ssl.keyStore", keys.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(51310);
		new Thread(new EvlanServer(server, "administrator", "evlan")::serve).start();
		try {
			// as Terminal.main does
			Terminal terminal = new Terminal();
			Ui.answer("Log In", "administrator", "evlan");
			Ui.waitFor(terminal.mGui, "Welcome, administrator.");
			// Calls the frame's close handler on the event thread, as a real close would.
			SwingUtilities.invokeAndWait(() -> terminal.windowClosing(new WindowEvent(terminal.mFrame, WindowEvent.WINDOW_CLOSING)));
			Thread.sleep(500);
			for(Window window : Window.getWindows()) assertFalse(window.isShowing());
			// The Gui prints a Connection line only when it is not stopped, so none may show here.
			assertFalse(terminal.mGui.mOutput.getText().contains("Connection"));
			// the connection is closed
			Ui.type(terminal.mGui, "PRINT still open");
			// Sending over the closed connection fails, and the failure is reported in the output.
			Ui.waitFor(terminal.mGui, "Could not send");
		} finally {
			server.close();
			Ui.closeWindows();
		}
	}
}
