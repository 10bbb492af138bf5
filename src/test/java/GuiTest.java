/*
 * The terminal's jobs through Gui, CommandStream, TransferManager and Dialogs against the stand-in
 * server from stubs/, over a plain socket; an upload whose file fails is watched on a bare socket.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class GuiTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Bound to a free port in startServer. The tests connect to its local port, and closing it in
	 * stopAll ends the serving thread.
	 */
	private ServerSocket mServer;
	private Gui mGui;

	@Before
	public void startServer() throws Exception {
		mServer = new ServerSocket(0);
		EvlanServer server = new EvlanServer(mServer, "administrator", "evlan");
		new Thread(server::serve).start();
	}

	@After
	public void stopAll() throws Exception {
		// Stopping closes the Gui's connection. The null check is needed because the bare-socket
		// upload test makes no Gui.
		if(mGui != null) mGui.stop();
		mServer.close();
		Ui.closeWindows();
	}

	private Gui logIn(String password) throws Exception {
		Gui gui = new Gui(false);
		gui.start("localhost", mServer.getLocalPort(), false);
		Ui.answer("Log In", "administrator", password);
		Ui.waitFor(gui, "Welcome, administrator.");
		return gui;
	}

	@Test
	public void wrongPasswordIsRefusedAndAskedAgain() throws Exception {
		mGui = new Gui(false);
		mGui.start("localhost", mServer.getLocalPort(), false);
		// After a refused hash the server sends ERROR and then LOGIN again, so a second Log In
		// dialog opens.
		Ui.answer("Log In", "administrator", "wrong");
		Ui.waitFor(mGui, "Error: Wrong user name or password.");
		Ui.answer("Log In", "administrator", "evlan");
		Ui.waitFor(mGui, "Welcome, administrator.");
	}

	@Test
	public void everyReplyIsShown() throws Exception {
		mGui = logIn("evlan");
		// Each pair is a typed line and the text it must show. The server sends unknown lines back
		// as server lines, turning the escaped \n into a break, and HELLO is no known command.
		String[][] replies = {
			{ "RESULT 42", "Result: 42" }, { "WARNING disk low", "Warning: disk low" },
			{ "DOCUMENT first\\nsecond", "Document:\nfirst\nsecond" }, { "SET prompt >", "Set prompt = >" },
			{ "ACKNOWLEDGED job", "Acknowledged job" }, { "DELAYED 3", "Delayed #3" },
			{ "CONTINUING 3", "Continuing #3" }, { "COMPLETE", "Complete" },
			{ "BROKEN 2 disk full", "Broken #2: disk full" }, { "HELLO", "Unknown command from the server" } };
		for(String[] reply : replies) {
			Ui.type(mGui, reply[0]);
			Ui.waitFor(mGui, reply[1]);
		}
	}

	@Test
	public void downloadSavesTheFileAndCancelSkipsItsData() throws Exception {
		mGui = logIn("evlan");
		// 200000 bytes arrive as 24 DATA chunks of 8192 bytes and one of 3392, followed by the
		// DATA with size 0.
		File source = file("source", 200000);
		File target = new File(mFolder.getRoot(), "target");
		Ui.type(mGui, "download " + source);
		Ui.choose(target);
		// The server answers lines in order, so this echo follows every DATA line of the download.
		Ui.type(mGui, "PRINT saved");
		Ui.waitFor(mGui, "saved");
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		Ui.type(mGui, "download " + source);
		// Cancelling the save leaves the download's data to be passed over. The next echo showing
		// proves the stream kept in step.
		Ui.choose(null);
		Ui.type(mGui, "PRINT skipped");
		Ui.waitFor(mGui, "skipped");
		Ui.type(mGui, "download " + new File(mFolder.getRoot(), "missing"));
		Ui.waitFor(mGui, "Error: No such file");
	}

	@Test
	public void uploadSendsTheFileAndCancelSendsNothing() throws Exception {
		mGui = logIn("evlan");
		File source = file("source", 200000);
		File target = new File(mFolder.getRoot(), "target");
		Ui.type(mGui, "upload " + target);
		Ui.choose(source);
		// The server writes COMPLETE only after closing the target on the zero-size /data, so the
		// bytes can be compared.
		Ui.waitFor(mGui, "Complete");
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		Ui.type(mGui, "upload " + target);
		// The server reopens the target with FileOutputStream, which empties it, and the cancelled
		// upload sends no bytes.
		Ui.choose(null);
		Ui.type(mGui, "PRINT cancelled");
		Ui.waitFor(mGui, "cancelled");
		assertEquals(0, target.length());
	}

	@Test
	public void uploadWhoseFileFailsSendsNoEndMarker() throws Exception {
		ServerSocket peer = new ServerSocket(0);
		TransferManager transfers = new TransferManager(new CommandStream(new Socket("localhost", peer.getLocalPort())));
		Socket accepted = peer.accept();
		// With a two-second timeout, a read that gets nothing throws SocketTimeoutException
		// instead of blocking.
		accepted.setSoTimeout(2000);
		CommandStream stream = new CommandStream(accepted);
		transfers.upload(1, new SequenceInputStream(new ByteArrayInputStream("abc".getBytes()), new InputStream() {
			public int read() throws IOException { throw new IOException("Disk error"); }
		}));
		assertEquals("/data 1 3", stream.read());
		assertEquals("abc", new String(stream.readData(3)));
		// Only a timeout passes. Any line read here, such as an end marker, fails the test.
		try { fail("Sent after the failure: " + stream.read()); } catch(SocketTimeoutException e) { }
		transfers.close();
		accepted.close();
		peer.close();
	}

	@Test
	public void changedPasswordLogsInNextTime() throws Exception {
		mGui = logIn("evlan");
		Ui.type(mGui, "/password");
		Ui.answer("Change Password", "new one", "new one");
		Ui.waitFor(mGui, "Result: Password changed.");
		// The server takes one client at a time, so this connection must close before the next log
		// in. The changed hash stays in the server.
		mGui.stop();
		mGui = logIn("new one");
	}

	@Test
	public void failedConnectionAsksWhereToConnect() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		mGui = new Gui(false);
		mGui.start("localhost", closed.getLocalPort(), false);
		Ui.answer("Connection Failed");
		// A port that is not a number comes back as -1, which brings up the Connect message
		// answered next.
		Ui.answer("Connect", "localhost", "x");
		Ui.answer("Connect");
		Ui.answer("Connect", "localhost", "" + mServer.getLocalPort());
		Ui.answer("Log In", "administrator", "evlan");
		Ui.waitFor(mGui, "Welcome, administrator.");
	}

	private File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size gives the same content on every run.
		new Random(size).nextBytes(bytes);
		File file = new File(mFolder.getRoot(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}
}
