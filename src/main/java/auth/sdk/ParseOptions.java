package auth.sdk;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Command line options in the manner of getopt(3). The option string lists the option letters,
 * a letter followed by ':' taking an argument ("c:p:w"). An unknown option or a missing argument
 * is returned as the option '?' and errorOpt holds the offending text. Scanning stops at the first
 * argument that is not an option, or after "--".
 */
public class ParseOptions {

    public String errorOpt = null;
    private Vector keys = new Vector();
    private Vector values = new Vector();

    public ParseOptions(String[] args, String optString) {
	int i = 0;
	while (i < args.length) {
	    String arg = args[i++];
	    if (arg.equals("--"))
		break;
	    // A lone "-" or any word not starting with '-' ends the scan.
	    if (!arg.startsWith("-") || arg.length() < 2)
		break;
	    // A group such as "-wc file" holds several letters; an argument may follow its
	    // letter directly ("-cfile") or be the next word.
	    for (int j = 1; j < arg.length(); j++) {
		char c = arg.charAt(j);
		// ':' only marks arguments in optString, so it is never an option letter.
		int pos = (c == ':') ? -1 : optString.indexOf(c);
		if (pos < 0) {
		    error("-" + c);
		    // After an error the rest of the group is skipped.
		    break;
		}
		// With "c:p:w", "-wc file" yields w as a flag, then c with "file".
		if (pos + 1 < optString.length() && optString.charAt(pos + 1) == ':') {
		    String val;
		    if (j + 1 < arg.length()) {
			val = arg.substring(j + 1);
		    } else if (i < args.length) {
			val = args[i++];
		    } else {
			error("-" + c);
			break;
		    }
		    add(c, val);
		    // An argument takes the rest of the group: "-cfile" is c with "file", not the letters
		    // f, i, l, e.
		    break;
		}
		add(c, null);
	    }
	}
    }

    private void add(char c, String val) {
	keys.addElement(new Character(c));
	values.addElement(val);
    }

    private void error(String text) {
	// Only the first offending option is kept.
	if (errorOpt == null)
	    errorOpt = text;
	add('?', null);
    }

    /**
     * The options found, as Characters, in the order given.
     */
    public Enumeration keys() {
	return keys.elements();
    }

    /**
     * The argument of the option, or null for a flag.
     */
    public Object getValue(Character option) {
	// For a repeated option the last value wins.
	int i = keys.lastIndexOf(option);
	return (i < 0) ? null : values.elementAt(i);
    }
}
