/*
 * Multiplexes file transfers over one command stream. read returns the next server command but
 * handles DATA and RECEIVED lines itself: DATA payloads go to the output stream registered by
 * download, and acknowledgements go to the matching upload thread. Each upload runs on its own
 * thread. Every write holds the stream's monitor, so a header and its bytes are never split by
 * another writer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

public class TransferManager {

	private Map mUploads;
	private Map mDownloads;
	private CommandStream mStream;

	private static final int DATA_CHUNK_SIZE = 8192;

	public TransferManager(final CommandStream stream) {
		mUploads   = new Hashtable();
		mDownloads = new Hashtable();
		mStream    = stream;
	}

	/* Commands: */
	
	public ServerCommand read() throws IOException {
		String command;
		while(true) {
			command = mStream.read();
			if(command == null) return null;
			final ServerCommand sc = new ServerCommand(command);
			// The == test works because ServerCommand interns its type.
			if(sc.type == "DATA") {
				final Integer id = new Integer(sc.id);
				final OutputStream s = (OutputStream)mDownloads.get(id);
				// A zero size ends the download: the registered stream is closed and its entry
				// removed.
				if(sc.size == 0) {
					if(s != null) s.close(); 
					mDownloads.remove(id);
					continue;
				}
				if(sc.size < 0) throw new IOException("Invalid data size: " + sc.size);
				int remaining = sc.size;
				// The payload is read even when no stream is registered, so the next command
				// starts at the right byte; 20000 bytes arrive as chunks of 8192, 8192 and 3616.
				while(remaining > 0) {
					final int chunk = Math.min(remaining, DATA_CHUNK_SIZE);
					final byte[] buffer = mStream.readData(chunk);
					if(s != null) s.write(buffer);
					remaining -= chunk;
				}
				continue;
			}
			else if(sc.type == "RECEIVED") {
				final UploadThread t = (UploadThread)mUploads.get(new Integer(sc.id));
				if(t != null) t.receiveNotify();
				continue;
			} else if(sc.type == "BROKEN") {
				final UploadThread t = (UploadThread)mUploads.get(new Integer(sc.id));
				if(t != null) t.brokenNotify();
				// BROKEN both stops the upload and reaches the caller.
				return sc;
			}
			return sc;
		}
	}

	public void write(final String data) throws IOException {
		synchronized(mStream) { mStream.write(data); }
	}

	public void writeCommandWithData(final String command, final byte[] data) throws IOException {
		synchronized(mStream) {
			mStream.write(command);
			mStream.writeData(data, data.length);
		}
	}

	public void close() throws IOException {
		mStream.close();
	}

	/* Data transfers: */

	public void upload(final int id, final InputStream input) {

		UploadThread t = new UploadThread(id, input);
		t.start();
		mUploads.put(new Integer(id), t);
	}

	public void download(final int id, final OutputStream output) {
		mDownloads.put(new Integer(id), output);
	}

	private class UploadThread extends Thread {

		private InputStream mInput;
		private int         mId;
		/**
		 * Counts chunks sent but not yet acknowledged; -1 marks the upload as broken.
		 */
		private int         mWatermark;

		private static final int LOW_WATERMARK = 8;
		private static final int HIGH_WATERMARK = 16;
		
		public UploadThread(final int id, final InputStream input) {
			mInput = input;
			mId = id;
			mWatermark = 0;
		}
		
		public synchronized void receiveNotify() {
			// The sender sleeps once 16 chunks are outstanding; this wakes it when
			// acknowledgements bring the count to 8 or below, while brokenNotify wakes it at once.
			if(--mWatermark <= LOW_WATERMARK) notify();
		}
		
		public synchronized void brokenNotify() {
			mWatermark = -1;
			notify();
		}
		
		public void run() {

			final String header = "/data " + mId + " ";
			
			try {
				{
					final byte[] buffer = new byte[DATA_CHUNK_SIZE];
					int bytesRead;
					while(true) {
						bytesRead = mInput.read(buffer);
						if(bytesRead == -1) break;
						else if(bytesRead == 0) continue;

						synchronized(mStream) {
							// Each chunk goes out as "/data <id> <count>" followed by exactly that
							// many bytes.
							mStream.write(header + bytesRead);
							mStream.writeData(buffer, bytesRead);
						}

						// Throttle: wait for acknowledgements once too many chunks are outstanding
						synchronized(this) {
							if(mWatermark == -1) break;
							if(++mWatermark >= HIGH_WATERMARK)
								try { wait(); } catch(Exception e) { }							
							if(mWatermark == -1) break;
						}
					}
				}
			} catch(IOException e) { brokenNotify(); }
			
			// A broken upload, or one whose read or write failed, sends no terminator, so the
			// server never takes part of a file as complete; otherwise "/data <id> 0" marks the end.
			if(mWatermark != -1) {
				try { synchronized(mStream) { mStream.write(  header + "0");  } }
				catch(IOException e) { }
			}
			try { mInput.close(); } catch(IOException e) { }
			
			mUploads.remove(new Integer(mId));
			
		}

	}
}
