/**
 * Splits one space-separated server line into fields. The first word picks the command type from a
 * fixed set, or "UNKNOWN" for anything else. Each type maps to a layout tag that decides which of
 * id, name, text and size are read from the words after it. Fields a layout does not use stay 0 or
 * null, and a missing or non-numeric number becomes 0 instead of an error.
 */
public class ServerCommand {
	
	public final String type;
	public final int    id;
	public final String name;
	public final String text;
	public final int    size;

	public ServerCommand(final String command) {

		String curType = getWord(command, 0);
		String layout  = "unknown";
		
		if(curType.equals("ACKNOWLEDGED")) layout = "name";
		else if(curType.equals("COMPLETE")) layout = "empty";
		else if(curType.equals("DELAYED")) layout = "id";
		else if(curType.equals("CONTINUING")) layout = "id";
		else if(curType.equals("RESULT")) layout = "text";
		else if(curType.equals("SET")) layout = "nametext";
		else if(curType.equals("PRINT")) layout = "text";
		else if(curType.equals("WARNING")) layout = "text";
		else if(curType.equals("ERROR")) layout = "text";
		else if(curType.equals("DOCUMENT")) layout = "text";
		else if(curType.equals("DOWNLOAD")) layout = "id";
		else if(curType.equals("UPLOAD")) layout = "id";
		else if(curType.equals("RECEIVED")) layout = "id";
		else if(curType.equals("BROKEN")) layout = "idtext";
		else if(curType.equals("DATA")) layout = "data";
		else if(curType.equals("LOGIN")) layout = "text";
		else curType = "UNKNOWN";

		// Interning lets callers compare type with == against literals, as the transfer code does;
		// the layout tags are literals too, so the == tests below hold.
		type = curType.intern();
		
		if(layout == "empty") {

			id = 0; name = null; text = null; size = 0;
			
		} else if(layout == "name") {
			
			name = getWord(command, type.length() + 1);
			id = 0; text = null; size = 0;
			
		} else if(layout == "id") {
			
			int curId = 0;
			try { curId = Integer.parseInt(getWord(command, type.length() + 1)); }
			catch(Exception e) { }
			
			id = curId; name = null; text = null; size = 0;
			
		} else if(layout == "text") {
			
			text = getRest(command, type.length() + 1);
			id = 0; name = null; size = 0;
			
		} else if(layout == "nametext") {
			
			name = getWord(command, type.length() + 1);
			// The text starts after the type, the name and two separating spaces, so "SET foo bar
			// baz" gives name "foo" and text "bar baz" from index 8.
			text = getRest(command, name.length() + type.length() + 2);

			id = 0; size = 0;
			
		} else if(layout == "idtext") {
			
			String idString = getWord(command, type.length() + 1);			
			text = getRest(command, idString.length() + type.length() + 2);
			
			int curId = 0;
			try { curId = Integer.parseInt(idString); }
			catch(Exception e) { }
			
			id = curId; name = null; size = 0;
			
		} else if(layout == "data") {

			String idString = getWord(command, type.length() + 1);			
			// The size word starts after both earlier words and their spaces, so "DATA 5 100"
			// yields id 5 and size 100.
			String sizeString = getWord(command, idString.length() + type.length() + 2);

			int curId   = 0;
			int curSize = 0;
			try { curId   = Integer.parseInt(idString); }
			catch(Exception e) { }
			try { curSize = Integer.parseInt(sizeString); }
			catch(Exception e) { }
			
			id = curId; size = curSize; name = null; text = null;

		} else {

			id = 0; name = null; text = null; size = 0;
			
		}
	}

	private String getRest(final String s, final int start) {
		if(start >= s.length()) return "";
		return s.substring(start);
	}

	/**
	 * Returns the text from start up to the next space, or "" when start is past the end; two
	 * spaces in a row give an empty word.
	 */
	private String getWord(final String s, final int start) {
		if(start >= s.length()) return "";
    	final int end = s.indexOf(' ', start);
    	if(end == -1) return s.substring(start);
    	return s.substring(start, end);
	}
}
