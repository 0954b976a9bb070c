/*
 * Starts the daemon: main parses options, loads smartcard data and authentication modules, starts
 * the worker pool and other subsystems, and finally opens the listening socket and registers it
 * with WatchIO. Each readiness event on that socket then accepts one connection and hands it to a
 * new Terminal with a fresh hex tag.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;

class utauthd implements WatchIOListener {

    private ServerSocket ss; 
    private static int tagCtr = 0;
    private static utauthd server;
    private static long startTime = 0;
    public static boolean attachInProgress = false;
    /** Top Level Daemon Object ...
     * - bootstrap Listener endpoint
     * - wait for connections
     **/
    public static void main (String args[]) {

	Configuration.options (args);
	
	// A failed smartcard load is not fatal: the partly filled data is cleared and the daemon runs
	// without server-side identification.
	if (!SmartCardConfigData.init (Configuration.scConfigData,
				       Configuration.smartcardConfigSource)) {

	    Configuration.scConfigData.clear ();

	    Log.notice ("Server side smartcard identification disabled");
	}

	// Module loading failure ends the process before the worker pool or the listening socket is
	// started.
	if (!AuthModule.loadAllModules (Configuration.modules)) {


	    Log.configError ("Invalid configuration. Exiting");
	    System.exit (1);
	}
	
	Worker.init ();
	CallBack.init (Configuration.cbport);
	Crypto.init ();	

	if (Configuration.waitFlag) {

	    CallBack.waitForDebugger ();
	}

	GroupManager.init ();
	DeviceManager.init (null);

	startTime = System.currentTimeMillis ();
	server = new utauthd (Configuration.port);
    }

    public static long startTime () {

	return startTime;
    }

    private utauthd (int port) {
	
	try {

	    // Binds Configuration.port, the same value main passes in; failure ends the process with
	    // status 1.
	    ss = new ServerSocket (Configuration.port);	    	    
	}
	catch (IOException e) {

	    Log.unexpectedError ("Cannot open socket: " + e);
	    System.exit (1);
	}

	// The listening socket is watched for input with auto-remove off, so each accept event leaves
	// the watch in place.
	WatchIO.add (new WatchIORequest (ss, WatchIO.INPUT, this, false, "ss"));
    }

    public boolean watchIOEvent (short revent, Object arg) {

	Log.debug ("utauthd.watchIOEvent revent=x" + Integer.toHexString (revent));

	try {

	    // Any exception from accept or the Terminal constructor is logged and swallowed, so one
	    // bad connection leaves the listener registered.
	    new Terminal (ss.accept (), getUniqueTag ());
	}
	catch (IOException e) {

	    Log.unexpectedError ("utauthd.watchIOEvent: " + e);
	}
	catch (Exception e) {
	    
	    Log.unexpectedError ("utauthd.watchIOEvent: " + e);
	}

	return true;
    }

    /**
     * Synchronized on the class so concurrent callers each get a distinct tag: counter values 0,
     * 10 and 255 give "0", "a" and "ff".
     */
    private static synchronized String getUniqueTag () {
	
	return Integer.toHexString (tagCtr++);
    }
    
}
