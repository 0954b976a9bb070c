package auth.sdk;

import java.util.Hashtable;

/**
 * Maps syslog facility and priority names to the numbers of syslog.h.
 */
public final class Syslog {

    /** Priority that switches a kind of message off */
    public static final int OFF = -1;

    private static Hashtable facilities = new Hashtable(32);
    private static Hashtable priorities = new Hashtable(16);

    static {
	String[] fnames = {"kern", "user", "mail", "daemon", "auth", "syslog",
			   "lpr", "news", "uucp", "cron", "authpriv", "ftp"};
	for (int i = 0; i < fnames.length; i++)
	    facilities.put(fnames[i], new Integer(i << 3));
	for (int i = 0; i < 8; i++)
	    facilities.put("local" + i, new Integer((16 + i) << 3));

	String[] pnames = {"emerg", "alert", "crit", "err",
			   "warning", "notice", "info", "debug"};
	// The priority is the array index: "emerg" 0 to "debug" 7.
	for (int i = 0; i < pnames.length; i++)
	    priorities.put(pnames[i], new Integer(i));
	// Names are case-sensitive, so only upper case "OFF" maps to OFF.
	priorities.put("OFF", new Integer(OFF));
    }

    private Syslog() {
    }

    /**
     * Returns the facility number of a name such as "daemon" (24).
     */
    public static int mapFacility(String name) {
	Integer f = (name == null) ? null : (Integer) facilities.get(name);
	if (f == null)
	    throw new IllegalArgumentException("unknown syslog facility: " + name);
	return f.intValue();
    }

    /**
     * Returns the priority number of a name such as "emerg" (0), or OFF for "OFF".
     */
    public static int mapPriority(String name) {
	Integer p = (name == null) ? null : (Integer) priorities.get(name);
	if (p == null)
	    throw new IllegalArgumentException("unknown syslog priority: " + name);
	return p.intValue();
    }

    /**
     * Returns the name of a priority number, as mapPriority reads it.
     */
    static String priorityName(int priority) {
	switch (priority) {
	case 0: return "emerg";
	case 1: return "alert";
	case 2: return "crit";
	case 3: return "err";
	case 4: return "warning";
	case 5: return "notice";
	case 6: return "info";
	case 7: return "debug";
	// Every number outside 0 to 7 reads as "OFF".
	default: return "OFF";
	}
    }
}
