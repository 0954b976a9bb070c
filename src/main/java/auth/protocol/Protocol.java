package auth.protocol;

import java.util.Hashtable;

/**
 * The terminal line protocol: one message a line, "command key=value key=value ...". In a key or
 * value a backslash makes the next character literal, and a backslash with three octal digits
 * stands for that byte.
 */
public final class Protocol {

    /** Key under which parse() returns the message's command */
    public static final String COMMAND = "_command";

    private Protocol() {
    }

    /**
     * Parses one line (without its newline). A bare word "key" maps to "true". Returns null for an
     * empty line, a command containing '=' or a dangling backslash.
     */
    public static Hashtable parse(String line) {
	if (line == null)
	    return null;
	Hashtable params = new Hashtable();
	String command = null;
	int i = 0;
	int n = line.length();
	while (i < n) {
	    char c = line.charAt(i);
	    if (c == ' ' || c == '\t') {
		i++;
		continue;
	    }
	    // One word: key[=value], where only an unescaped '=' divides.
	    StringBuffer key = new StringBuffer();
	    StringBuffer value = null;
	    while (i < n) {
		c = line.charAt(i);
		if (c == ' ' || c == '\t')
		    break;
		i++;
		if (c == '\\') {
		    // A backslash ending the line has nothing to quote, so the whole line is rejected.
		    if (i >= n)
			return null;
		    if (i + 3 <= n && isOctal(line.charAt(i)) &&
			isOctal(line.charAt(i + 1)) && isOctal(line.charAt(i + 2))) {
			// "\101" gives 'A' (65); the mask keeps "\777" (511) within one byte (255).
			c = (char) (Integer.parseInt(line.substring(i, i + 3), 8) & 0xff);
			i += 3;
		    } else {
			c = line.charAt(i++);
		    }
		} else if (c == '=' && value == null) {
		    value = new StringBuffer();
		    continue;
		}
		if (value != null)
		    value.append(c);
		else
		    key.append(c);
	    }
	    if (command == null) {
		// The first word must be a bare command.
		if (value != null)
		    return null;
		command = key.toString();
	    } else {
		// A repeated key keeps its last value.
		params.put(key.toString(), (value == null) ? "true" : value.toString());
	    }
	}
	if (command == null)
	    return null;
	// Put last, so a parameter named "_command" is overwritten by the command.
	params.put(COMMAND, command);
	return params;
    }

    private static boolean isOctal(char c) {
	return c >= '0' && c <= '7';
    }
}
