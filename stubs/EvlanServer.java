/*
 * Stand-in for the Evlan server, which this machine lacks, so that the terminal's jobs can be run
 * end to end. It speaks the terminal's line protocol through the project's CommandStream, one
 * client at a time: LOGIN with a random salt and a check of the client's "/login <name> <n>"
 * hash, "/password <name> <n>" to store a new hash, "download <file>" and "upload <file>" with
 * the DOWNLOAD/DATA and UPLOAD, /data, RECEIVED, COMPLETE exchanges, and every other line sent
 * back as the server line it spells, a "\n" in it making a '>' block.
 * The salt is made once a start, since a stored hash holds the salt it was made with.
 * Arguments, as name=value: port (51310), use-ssl (true; the key pair comes from the
 * javax.net.ssl.keyStore properties), user (administrator) and password (evlan).
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public class EvlanServer {

	private ServerSocket mServer;
	private String mSalt;
	private byte[] mHash;
	private int mNextId;

	public static void main(String[] args) throws Exception {
		Map settings = new Hashtable();
		for(int i = 0; i < args.length; ++i) {
			int equals = args[i].indexOf('=');
			settings.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		int port = Integer.parseInt((String)settings.getOrDefault("port", "51310"));
		boolean useSsl = !"false".equals(settings.get("use-ssl"));
		String user = (String)settings.getOrDefault("user", "administrator");
		String password = (String)settings.getOrDefault("password", "evlan");
		ServerSocket server = useSsl ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
		System.out.println("Evlan stand-in server on port " + port + (useSsl ? " (SSL)" : " (plain)")
				   + ", user " + user + ", password " + password);
		new EvlanServer(server, user, password).serve();
	}

	public EvlanServer(ServerSocket server, String user, String password) throws Exception {
		mServer = server;
		mSalt = new BigInteger(64, new SecureRandom()).toString(16);
		mHash = Dialogs.hashPassword(mSalt, user, password);
	}

	/**
	 * Serves one client after another until the server socket is closed.
	 */
	public void serve() {
		while(!mServer.isClosed()) {
			try(Socket client = mServer.accept()) {
				session(new CommandStream(client));
			} catch(Exception e) {
				if(!mServer.isClosed()) System.err.println("Client dropped: " + e);
			}
		}
	}

	private void session(CommandStream stream) throws IOException {
		Map uploads = new Hashtable();
		boolean loggedIn = false;
		stream.write("LOGIN " + mSalt);
		String line;
		while((line = stream.read()) != null) {
			String[] words = line.split(" ");
			String rest = line.substring(words[0].length()).trim();
			int last = rest.lastIndexOf(' ');
			if(words[0].equals("/login")) {
				byte[] hash = stream.readData(Integer.parseInt(rest.substring(last + 1)));
				loggedIn = Arrays.equals(hash, mHash);
				if(loggedIn) stream.write("PRINT Welcome, " + rest.substring(0, last) + ".");
				else {
					stream.write("ERROR Wrong user name or password.");
					stream.write("LOGIN " + mSalt);
				}
			}
			else if(!loggedIn) stream.write("ERROR Log in first.");
			else if(words[0].equals("/password")) {
				mHash = stream.readData(Integer.parseInt(rest.substring(last + 1)));
				stream.write("RESULT Password changed.");
			} else if(words[0].equals("/data")) {
				Integer id = Integer.valueOf(words[1]);
				int size = Integer.parseInt(words[2]);
				OutputStream file = (OutputStream)uploads.get(id);
				if(size == 0) {
					file.close();
					uploads.remove(id);
					stream.write("COMPLETE");
				} else {
					file.write(stream.readData(size));
					stream.write("RECEIVED " + id);
				}
			} else if(words[0].equals("download")) {
				if(!new File(rest).isFile()) {
					stream.write("ERROR No such file: " + rest);
					continue;
				}
				int id = ++mNextId;
				stream.write("DOWNLOAD " + id);
				try(InputStream file = new FileInputStream(rest)) {
					byte[] buffer = new byte[8192];
					int count;
					while((count = file.read(buffer)) > 0) {
						stream.write("DATA " + id + " " + count);
						stream.writeData(buffer, count);
					}
				}
				stream.write("DATA " + id + " 0");
			} else if(words[0].equals("upload")) {
				try {
					uploads.put(Integer.valueOf(++mNextId), new FileOutputStream(rest));
					stream.write("UPLOAD " + mNextId);
				} catch(IOException e) { stream.write("ERROR Cannot write: " + rest); }
			}
			else stream.write(line.replace("\\n", "\n"));
		}
	}
}
