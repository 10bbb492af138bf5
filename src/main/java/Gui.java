/*
 * The terminal panel that joins the parts: an output area above an input line. start connects on
 * a thread of its own, wraps the socket in a CommandStream and a TransferManager and reads server
 * commands until the connection ends. LOGIN, DOWNLOAD and UPLOAD open their dialogs, the other
 * commands are shown in the output, and Enter sends the typed line (or, for /password, a new
 * password hash). Swing work runs on the event thread.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Gui extends JPanel implements ActionListener, Runnable {

	JTextArea mOutput;
	JTextField mInput;

	private boolean mIsApplet;
	private String mHost;
	private int mPort;
	private boolean mUseSsl;
	private volatile TransferManager mTransfers;
	private volatile boolean mStopped;
	private String mSalt;
	private String mUsername;

	public Gui(boolean isApplet) {
		super(new BorderLayout());
		mIsApplet = isApplet;
		mOutput = new JTextArea();
		mOutput.setEditable(false);
		mInput = new JTextField();
		mInput.addActionListener(this);
		add(new JScrollPane(mOutput), BorderLayout.CENTER);
		add(mInput, BorderLayout.SOUTH);
	}

	public void start(String host, int port, boolean useSsl) {
		mHost = host;
		mPort = port;
		mUseSsl = useSsl;
		new Thread(this).start();
	}

	public void stop() {
		mStopped = true;
		try { if(mTransfers != null) mTransfers.close(); }
		catch(IOException e) { }
	}

	public void run() {
		while(true) {
			try {
				Socket socket;
				if(mUseSsl) {
					socket = SSLSocketFactory.getDefault().createSocket(mHost, mPort);
					// A refused certificate counts as a failure to connect.
					((SSLSocket)socket).startHandshake();
				} else socket = new Socket(mHost, mPort);
				mTransfers = new TransferManager(new CommandStream(socket));
				break;
			} catch(IOException e) {
				if(mStopped) return;
				final String error = "Could not connect to " + mHost + ":" + mPort + ": " + e.getMessage();
				// The applet may only reach its page's host, so it asks for no other.
				if(mIsApplet) {
					print(error);
					return;
				}
				onEventThread(() -> {
					JOptionPane.showMessageDialog(this, error, "Connection Failed", JOptionPane.ERROR_MESSAGE);
					Dialogs.ConnectInfo info = Dialogs.showConnectDialog(this, mHost, mPort, mUseSsl);
					while(info.port == -1) {
						JOptionPane.showMessageDialog(this, "The port must be a number.", "Connect", JOptionPane.ERROR_MESSAGE);
						info = Dialogs.showConnectDialog(this, info.host, info.port, info.useSsl);
					}
					mHost = info.host;
					mPort = info.port;
					mUseSsl = info.useSsl;
				});
			}
		}
		if(mStopped) stop();
		String end = "Connection closed.";
		try {
			ServerCommand command;
			while((command = mTransfers.read()) != null) {
				final ServerCommand current = command;
				onEventThread(() -> handle(current));
			}
		} catch(IOException e) {
			end = "Connection lost: " + e.getMessage();
		}
		if(!mStopped) print(end);
	}

	public void actionPerformed(ActionEvent event) {
		String line = mInput.getText();
		mInput.setText("");
		if(mTransfers == null) print("Not connected.");
		else if(line.equals("/password")) send("/password " + mUsername, Dialogs.showPasswordDialog(this, mSalt, mUsername));
		else send(line, null);
	}

	private void handle(ServerCommand command) {
		String type = command.type;
		if(type == "LOGIN") {
			mSalt = command.text;
			Dialogs.LoginInfo login = Dialogs.showLoginDialog(this, mSalt);
			mUsername = login.username;
			send("/login " + mUsername, login.passhash);
		} else if(type == "DOWNLOAD") {
			JFileChooser chooser = new JFileChooser();
			if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			try {
				mTransfers.download(command.id, new FileOutputStream(chooser.getSelectedFile()));
			} catch(IOException e) { print("Could not save: " + e.getMessage()); }
		} else if(type == "UPLOAD") {
			// A cancelled upload sends no bytes, so the server gets "/data <id> 0".
			InputStream input = new ByteArrayInputStream(new byte[0]);
			JFileChooser chooser = new JFileChooser();
			if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			try {
				input = new FileInputStream(chooser.getSelectedFile());
			} catch(IOException e) { print("Could not open: " + e.getMessage()); }
			mTransfers.upload(command.id, input);
		}
		else if(type == "PRINT") print(command.text);
		else if(type == "RESULT") print("Result: " + command.text);
		else if(type == "WARNING") print("Warning: " + command.text);
		else if(type == "ERROR") print("Error: " + command.text);
		else if(type == "DOCUMENT") print("Document:\n" + command.text);
		else if(type == "SET") print("Set " + command.name + " = " + command.text);
		else if(type == "ACKNOWLEDGED") print("Acknowledged " + command.name);
		else if(type == "DELAYED") print("Delayed #" + command.id);
		else if(type == "CONTINUING") print("Continuing #" + command.id);
		else if(type == "COMPLETE") print("Complete");
		else if(type == "BROKEN") print("Broken #" + command.id + ": " + command.text);
		else print("Unknown command from the server");
	}

	/**
	 * Sends line, or, with data, line and the data's byte count followed by the data.
	 */
	private void send(String line, byte[] data) {
		try {
			if(data == null) mTransfers.write(line);
			else mTransfers.writeCommandWithData(line + " " + data.length, data);
		} catch(IOException e) { print("Could not send: " + e.getMessage()); }
	}

	private void print(String text) {
		SwingUtilities.invokeLater(() -> mOutput.append(text + "\n"));
	}

	private void onEventThread(Runnable work) {
		try { SwingUtilities.invokeAndWait(work); }
		catch(Exception e) { throw new RuntimeException(e); }
	}
}
