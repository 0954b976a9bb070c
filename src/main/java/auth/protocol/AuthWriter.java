package auth.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes protocol messages to a terminal, one line each.
 */
public class AuthWriter {

    /**
     * The stream is shared by all callers of write; the lock below keeps their lines from
     * interleaving.
     */
    private OutputStream out;

    public AuthWriter(OutputStream out) {
	this.out = out;
    }

    /**
     * Writes "command key=value ..." and flushes it. Returns the line written, ending in a
     * newline, or null when writing fails. params may be null.
     */
    public String write(String command, Hashtable params) {
	StringBuffer line = new StringBuffer(command);
	if (params != null) {
	    // Hashtable order is not defined, so parameters may appear in any order on the line.
	    for (Enumeration e = params.keys(); e.hasMoreElements();) {
		Object key = e.nextElement();
		line.append(' ')
		    .append(escape(key.toString()))
		    .append('=')
		    .append(escape(String.valueOf(params.get(key))));
	    }
	}
	line.append('\n');
	String s = line.toString();
	try {
	    // Write and flush happen under one lock so concurrent lines never interleave.
	    synchronized (this) {
		out.write(s.getBytes("8859_1"));
		out.flush();
	    }
	} catch (IOException e) {
	    // The caller sees the failure only as null.
	    return null;
	}
	return s;
    }

    /**
     * Escapes one key or value: space, '=' and '\' get a backslash, tab and the other control
     * characters become a backslash and three octal digits.
     */
    public static String escape(String s) {
	StringBuffer sb = new StringBuffer(s.length() + 8);
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == ' ' || c == '=' || c == '\\') {
		sb.append('\\').append(c);
	    } else if (c < 0x20 || c == 0x7f) {
		// Tab (9) gives "11", padded to "\011"; DEL gives "\177".
		String oct = Integer.toOctalString(c);
		sb.append('\\');
		for (int j = oct.length(); j < 3; j++)
		    sb.append('0');
		sb.append(oct);
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }
}
