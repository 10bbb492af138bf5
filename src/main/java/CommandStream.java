import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A class that provides line-based input and output over a socket
 */
    
    public class CommandStream {
      private Socket mConnection;
      private OutputStream mOutput;
      private InputStream mInput;
      private byte[] mBuffer;
      private int mBufferStart;
      private int mBufferEnd; // one past
      /**
       * Create a new CommandStream with the given Socket
       * connection. Once this constructor has been called,
       * you can forget the connection is there within the
       * CommandStream object.
       */
      public CommandStream(Socket connection) throws IOException {
	mConnection = connection;
	mInput = mConnection.getInputStream();
	mOutput = mConnection.getOutputStream();
	mBuffer = new byte[8192];
	mBufferStart = 0;
	mBufferEnd = 0;
      }
      /**
       * Read a line, or a block of '>'-prefixed lines, from
       * the socket and return it as a String. If a complete
       * line can't be read, returns null. Throws IOException
       * if there is an error apart from a connection that was
       * closed ahead of time.
       */
      public String read() throws IOException {
	String line = readLine();
	if (line == null) {
	  return null;
	}
	if (line.length() > 0 && line.charAt(0) == '>') {
	  StringBuffer result = new StringBuffer();
	  result.append(line.substring(1, line.length()));
	  line = readLine();
	  if (line == null) {
	    return null;
	  }
	  while (line.length() > 0 && line.charAt(0) == '>') {
	    result.append("\n");
	    result.append(line.substring(1, line.length()));
	    line = readLine();
	    if (line == null) {
	      return null;
	    }
	  }
	  line = result.toString();
	}
	return line;
      }
      /**
       * Read the specified number of bytes from the socket and
       * return them as an array of bytes, or null if the stream
       * ends first. Throws IOException if there is an error.
       */
      public byte[] readData(int bytesToRead) throws IOException {
	ArrayList/*byte[]*/ bufferList = readUntilSize(bytesToRead);
	if (bufferList == null) {
	  return null;
	}
	return join(bufferList);
      }
      /**
       * Write line to the socket. A newline will be added to
       * the end of line. If line is more than one line long,
       * it will be written with '>' prefixes before each
       * line, followed by an empty line. A single line that
       * starts with '>' is written in the prefixed form too.
       */
      public void write(String line) throws IOException {
	int newline = line.indexOf('\n') + 1;
	if (newline == 0 && (line.length() == 0 || line.charAt(0) != '>')) { // it's easy
	  line = (new StringBuffer()).append(line).append("\n").toString();
	  byte[] bytes = line.getBytes("UTF-8");
	  mOutput.write(bytes);
	} else { // gotta break it up
	  StringBuffer result = new StringBuffer();
	  int lastPos = 0;
	  for (; newline != 0; lastPos = newline,
		 newline = line.indexOf('\n', lastPos) + 1) {
	    result.append(">");
	    result.append(line.substring(lastPos, newline));
	  }
	  result.append(">");
	  result.append(line.substring(lastPos));
	  result.append("\n\n");
	  mOutput.write(result.toString().getBytes("UTF-8"));
	}
	mOutput.flush();
      }
      /**
       * Write a block of data to the socket. Throws IOException
       * if there is an error.
       */
      public void writeData(byte[] data, int length) throws IOException {
	mOutput.write(data, 0, length);
      }
      /**
       * Close the socket connection. Throws IOException if
       * there is an error.
       */      
      public void close() throws IOException {
	mConnection.close();
      }
      private byte[] getBufferInterval(int start, int end) throws IOException {
	byte[] interval = new byte[end - start];
	for (int i = 0; i < interval.length; ++i) {
	  interval[i] = mBuffer[start + i];
	}
	return interval;
      }
      private void refill() throws IOException {
	mBufferStart = 0;
	mBufferEnd = mInput.read(mBuffer);
      }
      private String readLine() throws IOException {
	ArrayList/*byte[]*/ buffers = readUntilNewline();
	if (buffers == null) {
	  return null;
	}
	return new String(join(buffers), "UTF-8");
      }
      private byte[] join(ArrayList/*byte[]*/ buffers) {
	int bytes = 0;
	for (int i = 0; i < buffers.size(); ++i) {
	  bytes += ((byte[])buffers.get(i)).length;
	}
	byte[] result = new byte[bytes];
	int pos = 0;
	for (int i = 0; i < buffers.size(); ++i) {
	  byte[] buffer = (byte[])buffers.get(i);
	  for (int j = 0; j < buffer.length; ++j) {
	    result[pos + j] = buffer[j];
	  }
	  pos += buffer.length;
	}
	return result;
      }
      private ArrayList/*byte[]*/ readUntilNewline() throws IOException {
	ArrayList/*byte[]*/ list = new ArrayList();
	while (mBufferEnd != -1) { // while the stream isn't closed
	  for (int i = mBufferStart; i < mBufferEnd; ++i) {
	    if (mBuffer[i] == (byte)'\n') {
	      byte[] interval = getBufferInterval(mBufferStart, i);
	      list.add(interval);
	      mBufferStart = i + 1;
	      return list;
	    }
	  }
	  byte[] interval = getBufferInterval(mBufferStart, mBufferEnd);
	  list.add(interval);
	  refill();
	}
	return null;
      }
      private ArrayList/*byte[]*/ readUntilSize(int requestedSize) throws IOException {
	ArrayList/*byte[]*/ list = new ArrayList();
	int size = requestedSize;
	while (mBufferEnd != -1) {
	  if (mBufferEnd - mBufferStart >= size) {
	    byte[] interval = getBufferInterval(mBufferStart, mBufferStart + size);
	    list.add(interval);
	    mBufferStart += size;
	    return list;
	  }
	  byte[] interval = getBufferInterval(mBufferStart, mBufferEnd);
	  list.add(interval);
	  size -= mBufferEnd - mBufferStart;
	  refill();
	}
	return null;
      }
    }
