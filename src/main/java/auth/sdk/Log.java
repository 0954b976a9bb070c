package auth.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Event log of the daemon. Each kind of message is written with its syslog priority to standard
 * error, one line a message: an optional timestamp, the daemon's name, the priority name and the
 * message. A kind whose priority is Syslog.OFF is not written.
 */
public final class Log {

    private static String name = "utauthd";
    /**
     * 24 is the "daemon" facility, 3 << 3 as Syslog.mapFacility computes.
     */
    private static int facility = 24;
    private static boolean addTimeStamp = false;
    // Until init() runs, the defaults of the configuration apply: debug off, the rest on.
    private static int priDebug = Syslog.OFF;
    /**
     * Client errors and warnings at warning (4), unexpected errors at err (3), notices at notice
     * (5).
     */
    private static int priClientError = 4;
    private static int priUnexpectedError = 3;
    private static int priNotice = 5;
    private static int priWarning = 4;
    /**
     * Configuration errors go out at emerg (0).
     */
    private static int priConfigError = 0;

    private Log() {
    }

    /**
     * Replaces every priority at once; a kind given Syslog.OFF stops being written.
     */
    public static synchronized void init(String name, int facility, boolean addTimeStamp,
					 int priDebug, int priClientError,
					 int priUnexpectedError, int priNotice,
					 int priWarning, int priConfigError) {
	Log.name = name;
	Log.facility = facility;
	Log.addTimeStamp = addTimeStamp;
	Log.priDebug = priDebug;
	Log.priClientError = priClientError;
	Log.priUnexpectedError = priUnexpectedError;
	Log.priNotice = priNotice;
	Log.priWarning = priWarning;
	Log.priConfigError = priConfigError;
    }

    public static void debug(String msg) {
	// Debug messages are many, so the cheap test comes first.
	if (priDebug != Syslog.OFF)
	    write(priDebug, msg);
    }

    public static void clientError(String msg) {
	write(priClientError, msg);
    }

    public static void unexpectedError(String msg) {
	write(priUnexpectedError, msg);
    }

    public static void notice(String msg) {
	write(priNotice, msg);
    }

    public static void configError(String msg) {
	write(priConfigError, msg);
    }

    private static void write(int priority, String msg) {
	if (priority == Syslog.OFF)
	    return;
	StringBuffer line = new StringBuffer();
	if (addTimeStamp)
	    line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ")
			.format(new Date()));
	line.append(name)
	    .append(" ")
	    .append(Syslog.priorityName(priority))
	    .append(": ")
	    .append(msg);
	// One lock on Log.class keeps lines of concurrent callers whole.
	synchronized (Log.class) {
	    System.err.println(line.toString());
	}
    }
}
