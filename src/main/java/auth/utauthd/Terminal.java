package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.ClientCommand;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of an ALP terminal. Is created in the Server listener threads
 * context and thereafter lived in the worker threads context.
 */
public final class Terminal
		implements WatchIOListener, TaskListener {

	// ########################################################################
	// # Private variables
	// ########################################################################
	/** Tells whether the object is OK to use or not */
	private boolean valid = false;
	
	/** Counter with which to synthesise a new unique tag */
	private int tagCtr = 0;
	/** Message tag to use for outbound LAP messages */
	private String msgTag;

	/** Flag indicating that a protocol error should be send on next event */
	private boolean protocolErrorPending = false;

	/** UTAS authentication request record for this terminal */
	private AuthRecord ar = null;

	/** Instance of SmartCardID */
	private SmartCardID scId = null;
	/** <code>true</code> if all smart card processing is done */
	private boolean scDone = false;

	/** Our AuthWriter for writing to the terminal */
	private AuthWriter out = null;

	/** Our BufferedInputStream to read commands from the terminal */
	private BufferedInputStream in;

	/** Our socket; to close it when we're done */
	private Socket socket;

	/** IP address in human-readable form */
	private String address;
	/**
	 * IP address of the local end of the network socket, this will differ from
	 * ipAddress when using tunnels such as static HTTPS or SSH
	 */
	private InetAddress localAddr;
	/** Client IP address */
	private InetAddress ipAddress;
	/**
	 * If a real address has been reported, display the real (and, for UTSSL in
	 * auto mode as well as HTTPS auto mode client) address, instead of our
	 * proxy
	 */
	private InetAddress realIP;

	/** Port number in use at the terminal */
	private int ipPort;

	/** Identification of last inserted, formatted as namespace.type.id */
	private String lastInsertToken = null;

	/**
	 * String buffer maintaining residual contents from socket due to
	 * possibility of partial message reads
	 */
	private String buffer = null;

	/** "true" if the reported real address equals the socket address, else "false" */
	private String useReal;

	/** Pending WatchIO request */
	private WatchIORequest wior = null;

	/** Token sequence number */
	private int tokenSeq = 0;

	/** Saved token sequence */
	private int savedTokenSeq = 0;

	/** Next time at which we've scheduled an alivecheck */
	private long aliveCheckExpiryTime = 0;

	/** Timeout to use when scheduling next alivecheck */
	private int aliveCheckTimeout = 0;

	/** Reported Max Transmission Unit */
	private int mtu = 0;

	/** Reported model name of Terminal */
	private String model = null;
	/** Reported serial number of Terminal */
	private String sn = null;
	/** Reported namespace of Terminal */
	private String namespace = null;

	/** Reported no of packets since connection */
	private long pktCount = 0;
	/** Reported no of lost packets since connection */
	private long lossCount = 0;
	/** Reported connect time */
	private float connTime = 0;
	/** Reported idle time */
	private float idleTime = 0;
	/** Reported byte count */
	private long byteCount = 0;
	/** Reported latency */
	private long latency = 0;
	/** Reported startup resolution */
	private String startRes = null;

	/** Reported DDC monitor configuration */
	private String ddcInfo = null;
	/** Reported initial terminal state */
	private String initState = null;

	/**
	 * Reported barrierLevel bit mask, non zero indicates security barriers have
	 * been broken - e.g. secure printing is disabled as data may have been
	 * compromised
	 */
	private String barrierLevel = null;

	/** Last insert command */
	private ClientCommand curInsertCommand = null;

	/**
	 * Currently stored parameters for cases where the agent sends an insert
	 * followed by an error. This is probably CAC related
	 */
	private Hashtable storedParams = new Hashtable();
	/** <code>true</code> communication is stalled */
	private boolean actionPending = false;

	/** Connection counter, used to generate cheap debug names */
	private static Object connectionCounterLock = new Object();
	private static int connectionCounter = 0;
	/** Name for debugging */
	private String debugName = null;

	/**
	 * current keepAlive verification state of the socket -- see
	 * static valuesattached below
	 */
	private int keepAliveState = KEEPALIVE_OK;
	private static final int KEEPALIVE_OK = 0;
	private static final int KEEPALIVE_QUICKCHECK = 1;
	private static final int KEEPALIVE_PENDING = 2;
	private static final int KEEPALIVE_ERROR = 3;
	
	/** counter used for reading messages from socket */
	int errorCount = 0;
	static final int MAXERRORS = 1000;

	/** Mutex serialising accesses to critical data */
	private Mutex mutex = new Mutex();

	/** Crypto handler */
	private Crypto crypto = new Crypto();
	
	/** keep the token set*/
	private StringBuffer tokenSet = null;

	/** Store the first value of the server list recieved from GaD*/
	private String firstServer = null;
	
	public String toString () {
		String shortArString;
		if (ar != null) {
			shortArString = ar.toString();
			// The AR text is cut to 40 chars plus "...".
			if (shortArString.length() > 40)
				shortArString = shortArString.substring (0, 40) + "...";
		} else {
			shortArString = "null";
		} // else
		return debugName + "(valid:" + valid + ", s:" + address + ", ar:" +
			shortArString + ")";
	} // toString

	/**
	 * Get a mutex lock for this Terminal object
	 */
	public void lock () {
		// A DeadlockException from the mutex terminates the process rather than returning without
		// the lock.
		try {
			mutex.lock();
		} catch (DeadlockException x) {
			Log.unexpectedError (x.getMessage());
			x.printStackTrace();
			Log.notice ("System error !!! Server exiting.");
			System.exit (1);
		}
	} // lock()

	/**
	 * Release a mutex lock for this Terminal object
	 */
	public void unlock () {
		mutex.unlock();
	} // unlock()

	// ------------------------------------------------------------------------
	// -- Timeout handlers --
	// ------------------------------------------------------------------------
	/**
	 * Reset the aliveCheckExpiry field, to stall a future aliveCheck - if
	 * running.
	 */
	void resetAliveCheck () {
		if (! mutex.assertOwner())
			Log.unexpectedError ("resetAliveCheck:: Does not have required locks!");
		// Also undoes any backoff, because the timeout goes back to quickTimeout.
		aliveCheckExpiryTime = 0;
		aliveCheckTimeout = Configuration.quickTimeout;
		if (keepAliveState == KEEPALIVE_QUICKCHECK)
			keepAliveState = KEEPALIVE_OK;
	} // resetAliveCheck

	/**
	 * Start or reschedule an alive check.
	 * 
	 * @param backoff
	 *            flag asking for timeout back-off in case not done already
	 */
	int startAliveCheck (boolean backoff) {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("startAliveCheck:: Does not have required locks!");
			return -2;
		} // if
		if (! valid)
			return 0;
		int timeout;
		long expiry;
		// Return values: a positive value is the timeout in ms now in force. 0 means the terminal
		// is invalid or the check has already expired. -1 covers backing off, a check already in
		// OK state, and a bad expiry. -2 means the lock is missing, -3 that the check is disabled
		// and -4 that the write failed. keepAliveInf is sent on every call that gets past the
		// timeout test, even when a check is already running.
		timeout = aliveCheckTimeout;
		// A zero timeout disables the alive check
		if (timeout <= 0) {
			if (timeout == 0)
				Log.debug ("startAliveCheck:: live-check timeout disabled.");
			else
				Log.debug ("startAliveCheck:: Invalid timeout: " + timeout);
			return -3;
		} // if
		if (! write("keepAliveInf", null)) {
			return -4;
		} // if
		long now = System.currentTimeMillis();
		expiry = now + timeout;
		// A non-positive sum of now and timeout is treated as an error rather than used as an
		// expiry time.
		if (expiry <= 0) {
			Log.unexpectedError ("startAliveCheck: negative expiry time: " +
				expiry);
			return -1;
		} // if
		if (aliveCheckExpiryTime > 0) {
			// Check already running; back off to give client plenty of time
			if (keepAliveState == KEEPALIVE_OK) {
				// Backoff grows the timeout by half, e.g. 4000 becomes 6000. It is kept only while
				// below Configuration.timeout. Clearing the expiry makes the next call schedule a
				// fresh check with the new timeout.
				if (backoff) {
					aliveCheckExpiryTime = 0;
					timeout += timeout / 2;
					if (timeout < Configuration.timeout)
						aliveCheckTimeout = timeout;
				}
				return -1;
			} else {
				if (now >= aliveCheckExpiryTime) {
					// Alive check has expired; the Terminal should be
					// destroyed at next round.
					return 0;
				} else
				if (expiry < aliveCheckExpiryTime) {
					// 'timeout' is smaller than previous; reschedule.
					aliveCheckExpiryTime = expiry;
				} else {
					// Just adjust what's already running
					timeout = (int)(aliveCheckExpiryTime - now);
				} // if else
			} // if else
		} else {
			aliveCheckExpiryTime = expiry;
			if (keepAliveState == KEEPALIVE_OK)
				keepAliveState = KEEPALIVE_QUICKCHECK;
		} // if else
		return timeout;
	} // startAliveCheck()

	// ------------------------------------------------------------------------
	// -- WatchIOListener --
	// ------------------------------------------------------------------------
	// Create a task for the Worker thread (returns false if no more
	// WatchIO requests should be delivered).
	public boolean watchIOEvent (short events, Object id) {
		Task task;
		task = new Task(this, new Short(events), true);
		Worker.begin (task);
		// Requests are one-shot. taskEvent re-adds the WatchIO request once the event has been
		// handled, so a socket is never handled by two workers at once.
		return false; // No more WatchIO requests, thank you
	} // watchIOEvent()

	// ------------------------------------------------------------------------
	// -- Generate and write ALP messages --
	// ------------------------------------------------------------------------
	/** Include the token sequence number in a control message */
	void addTokenSeq (Hashtable params, boolean save) {
		params.put ("tokenSeq", String.valueOf (tokenSeq));
		if (save)
			savedTokenSeq = tokenSeq;
	} // addTokenSeq

	/** Generate and write a message to the terminal
	 * @param command as message command name
	 * @param params message specific parameters in command
	 * @return whether message was sent or not (Test logic)
	 */
	boolean write (String command, Hashtable params) {
		String line;
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("write:: Does not have required locks!");
			// Calling without the lock ends the whole process rather than writing unguarded.
			System.exit (1);
		} // if
		if (! valid)
			return false;
		// These two commands get a tokenSeq added, so params must not be null for them. Only
		// connInf records the value as savedTokenSeq, which a later connection response must echo.
		if (command.equals ("connInf") || command.equals ("redirectInf"))
			addTokenSeq (params, command.equals ("connInf"));
		line = out.write (command, params);
		if (crypto != null) {
			// The crypto handler keeps a copy of every line of these commands as sent.
			if (command.equals ("connInf") || command.equals ("redirectInf") ||
			    command.equals ("keyInf") || command.equals ("controlSmartCard"))
				crypto.collectMessage (line);
		} /* if */
		return line != null;
	} // write()

	// ------------------------------------------------------------------------
	// -- Other code --
	// ------------------------------------------------------------------------
	/**
	 * Replaces the parameters supplied from the client.
	 */
	private void setStoredParams (Hashtable params) {
		storedParams = params;
	}

	public Hashtable getStoredParams () {
		return storedParams;
	}

	/**
	 * Returns the parameters supplied from the client. Can be used by an
	 * AuthenticationClient.
	 */
	public String getStoredParam (String name) {
		return (String) storedParams.get (name);
	} // getStoredParam()
	
	/**
	 * Stores a parameter along with those supplied from the client.
	 */
	void putStoredParam (String name, String value) {
		storedParams.put (name, value);
	} // putStoredParam()
	
	/**
	 * Returns the startup resolution supplied from the client.
	 */
	public String getResolution () {
		return startRes;
	} // getResolution()
	
		
	/**
	 * Returns the parameters supplied from the client. Can be used for monitor
	 * confguration
	 */
	public String getDdcInfo () {
		return ddcInfo;
	}

	/**
	 * Returns the parameters supplied from the client indicating the initial
	 * state the terminal was in when it first seen by the auth server
	 */
	public String getInitialState () {
		return initState;
	}

	/**
	 * Produces newline-separated key=value lines from the latest keepAlive statistics.
	 */
	public String getTerminalStats () {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("getTerminalStats:: Does not have required locks!");
			return null;
		} // if
		StringBuffer buffer;
		buffer = new StringBuffer();
		buffer.append ("terminalPackets=" + pktCount);
		buffer.append ("\nterminalLostPackets=" + lossCount);
		buffer.append ("\nterminalConnectTime=" + connTime);
		buffer.append ("\nterminalIdleTime=" + idleTime);
		buffer.append ("\nterminalBytes=" + byteCount);
		buffer.append ("\nterminalLatency=" + latency);
		buffer.append ("\nterminalBarrierLevel=" + barrierLevel);
		return buffer.toString();
	} // getTerminalStats

	// ------------------------------------------------------------------------
	// -- Exported methods --
	// ------------------------------------------------------------------------
	/**
	 * Returns the IP address of the authenticated socket as a String.
	 * 
	 * @return the IP address of the authenticated socket as a String, or
	 *         <code>null</code> in case of an invalid socket.
	 */
	public String getIPAddressString () {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("getIPAddressString:: Does not have required locks!");
			return null;
		}
		if (valid)
			return address;
		else
			return null;
	} // getIPAddressString()

	/**
	 * Returns the real IP address as a normalized String.
	 * 
	 * @return the real address reported by the client, or the socket IP
	 *         address if none has been reported.
	 */
	public String getRealIPString () {
		return Utils.addr_normalize (realIP.getHostAddress());
	}

	/**
	 * Returns the string telling us if we use the real IP address or not.
	 * 
	 * @return true or false
	 */
	public String getUseReal () {
		return useReal;
	} // getUseReal()

	/**
	 * Calculates the port number of the authenticated socket.
	 * 
	 * @return the port number of the authenticated socket as a String, or
	 *         <code>null</code> in case of an invalid socket.
	 */
	public String getAuthPortString () {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("getAuthPortString:: Does not have required locks!");
			return null;
		}
		if (valid)
			return Integer.toString (ipPort);
		else
			return null;
	} // getAuthPortString()

	/**
	 * Calculates the IP address plus port number of the authenticated socket as
	 * a String.
	 * 
	 * @return String in the format <address>/<port>, e.g.
	 *         <code>"10.1.2.3/1234"</code>
	 */
	public String getAuthIPAandPortString () {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("getAuthIPAandPortString:: Does not have required locks!");
			return null;
		}
		if (valid)
			return address + "/" + ipPort;
		else
			return null;
	} // getAuthIPAandPortString()

	/**
	 * Returns the IP address of the authenticated socket.
	 * 
	 * @return the IP address of the authenticated socket.
	 */
	public InetAddress renderIpa () {
		return ipAddress;
	} // renderIpa()

	/**
	 * Returns the port number of the authenticated socket.
	 * 
	 * @return the port number of the authenticated socket.
	 */
	public int renderPort () {
		return ipPort;
	} // renderPort()

	/**
	 * Returns the IP address to which we are connected.
	 * 
	 * @return the IP address to which we are connected.
	 */
	public InetAddress authIpa () {
		return ipAddress;
	} // authIpa()

	/**
	 * Returns the port number to which we are connected.
	 * 
	 * @return the port number to which we are connected.
	 */
	public int authPort () {
		return ipPort;
	} // authPort()

	/**
	 * Stall WatchIO.
	 */
	public void disable () {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("disable:: Does not have required locks!");
			System.exit (1);
		}
		WatchIO.remove (wior);
	} // disable()

	/**
	 * Restart WatchIO.
	 */
	public void enable () {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("enable:: Does not have required locks!");
			System.exit (1);
		}
		WatchIO.add (wior);
	} // enable()

	/**
	 * Get the Terminal model (RYO)
	 * 
	 * @return Model as String or null if unknown
	 */
	public String getModel () {
		return model;
	} // getModel()
	
	/**
	 * Get the Terminal serial number (RYO)
	 * 
	 * @return Serial number as String or null if unknown
	 */
	public String getSerialNumber () {
		return sn;
	} // getSerialnumber()
	
	/**
	 * Get the Terminal namespace (RYO)
	 * 
	 * @return Namespace as String or null if unknown
	 */
	public String getNamespace () {
		return namespace;
	} // getNamespace()
	
	/**
	 * Get Terminal CID from supplied insert message
	 * 
	 * @param insert message
	 * @return CID as String (or null if not both parameters present)
	 */
	public static String getTerminalCID (ClientCommand insert) {
		String sn = insert.getParam ("sn");
		String namespace = insert.getParam ("namespace");
		if ((sn == null) || (namespace == null))
			return null;
		else
			return namespace + "." + sn;
	} // getTerminalCID()

	/**
	 * Get Terminal CID of this Terminal
	 * 
	 * @return CID as String (or null if not both parameters present)
	 */
	public String getTerminalCID () {
		if ((sn == null) || (namespace == null)) {
			return getTerminalCID (curInsertCommand);
		} else {
			return namespace + "." + sn;
		} // if else
	} // getTerminalCID()

	/**
	 * Get first String of server list of this Terminal
	 * 
	 * @return first server address as String (or null if not present)
	 */
	public String getFirstString () {
		// firstServer is held in the same hex form as realIP. An unparsable value gives null.
		if (firstServer != null) {
			InetAddress first = HexstrToInet(firstServer);
			if (first == null)
				return null;
			return Utils.addr_normalize(first.getHostAddress());
		} else
			return null;
	} // getFirstString()
	

	/**
	 * Get and set actionPending status of this Terminal
	 * 
	 * @param value true or false
	 */
	public boolean isActionPending () {
		return actionPending;
	} // isActionPending()
	public void setActionPending (boolean value) {
		actionPending = value;
	}
	
	/**
	 * Close down the communication to the terminal.
	 */
	public void close () {
		Log.debug ("Terminal.close: BEGIN");
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("close:: Does not have required locks!");
			System.exit (1);
			// Won't be reached
		}
		if (ar != null) {
			ar.destroy();
			ar = null;
		}

		// valid is cleared before the socket closes. This stops the readMessages loop and keeps
		// taskEvent from re-arming the watch. A second call finds ar and socket null and only
		// clears the fields again.
		valid = false;
		if (socket != null) {
			disable(); // Won't affect any executing read on the client socket
			try {
				socket.close();
			} catch (IOException e) {
				// Should not happen
				Log.unexpectedError ("Terminal.close: " + e);
				System.exit (1);
			}
			socket = null;
		}
		in = null;
		out = null;
		address = null;
		wior = null;
	} // close()

	private static boolean isNetworkAllowed (InetAddress ip) {
		// allowLANConnections accepts every source address without consulting GroupManager.
		if (Configuration.allowLANConnections) {
			return true;
		}

		return GroupManager.isNetworkAllowed (Utils.addr_normalize (ip.getHostAddress()));
	}
	
	/**
	 * Get the network family protocol from the IPv4/IPv6 address.
	 * This relies on IPv6 address strings containing a colon and IPv4 address 
	 * strings not containing colons.
	 * @param addr String representation of an IPv4 or IPv6 address.
	 * @return Network family type 4 for IPv4 and 6 for IPv6.
	 */
	private static int NetworkFamily (String addr) {
	    // Colon present means IPv6 (6), otherwise IPv4 (4).
	    if (addr.indexOf (':') == -1)
	        return 4;
	    return 6;
	}
	
	/**
	 * Parse the hex-str IP address without any normalization and 
	 * returns an inet address object else returns null.
	 * If str has 4 bytes then a ipv4 addr is returned else a ipv6 addr.
	 * @param hexstr
	 * @return internet address object.
	 */
	private static InetAddress HexstrToInet (String hexstr)
	{
		// Parses a hex string of byte pairs into an address. Exactly 4 bytes give an IPv4 address
		// and exactly 16 give IPv6. Any other count, an odd trailing digit or a non-hex pair
		// returns null. For example "0a000001" gives 10.0.0.1.
		byte[] ipb = new byte[16];
		byte[] ipv4_byte = new byte[4];

		int i, counter = 0, len = 0;
		int len_hex = hexstr.length();

		i = 0;

		while (i < len_hex)
		{
			// A '-' stands for a run of zero bytes. The run is sized so the hex pairs after it
			// land at the end of the 16 bytes. In "fe80-01" the '-' is at index 4, one pair
			// follows, so len = 16 - 1 = 15. Bytes 2..14 are zeroed and "01" becomes byte 15. A
			// trailing '-' zero-fills everything up to 16 and ends the parse.
			if (hexstr.charAt(i) == '-')
			{
				i++;
				len = 16 - (len_hex - i) / 2;
				while (counter < len)
				{
					ipb[counter] = 0;
					counter++;
				}
				if (counter == 16)
					break;
			}
			if (counter >= 16 || i + 2 > len_hex)
				return null;
			try {
				ipb[counter] = (byte)Integer.parseInt(hexstr.substring(i, i+2),16);
			} catch (NumberFormatException e) {
				return null;
			}
			
			counter++;
			i += 2;
		}

		// A 4-byte result was written into the first four slots of ipb, so only those are copied
		// for IPv4.
		if (counter != 4 && counter != 16)
			return null;

		try {
			if (counter == 16)
			{
				return InetAddress.getByAddress (ipb);
			} else
			{
				for (i = 0; i < 4; i++) {
					ipv4_byte[i] = ipb[i];
				}

				return InetAddress.getByAddress (ipv4_byte);
			}
		} catch (UnknownHostException e) {   
			return null;
		}
	}
	
	/**
	 * Get the local address of the terminal (This will differ from address if
	 * using tunnels)
	 * 
	 * @return String
	 */
	public String getLocalAddr () {
		return Utils.addr_normalize (localAddr.getHostAddress());
	} // getLocalAddr()

	/**
	 * Send FAST protocolError message to Terminal and disconnect it.
	 * 
	 * @param text the specific description of the protocol error (precise
	 *        format to be defined later...)
	 */
	public void protocolError (String text) {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("protocolError:: Does not have required locks!");
			return;
		} /* if */
		Log.unexpectedError (address + " protocolError: " + text);
		try {
			Hashtable params = new Hashtable (2);
			
			params.put ("state", "disconnected");
			params.put ("error", text);
			write ("protocolErrorInf", params);
		} catch (Exception e1) {
			Log.unexpectedError (address + " Error while processing " + 
				"protocolError: " + e1);
			Thread.dumpStack();
		} /* try catch */
		close();
	} // protocolError()

	/**
	 * Implicitly say that the Terminal is denied by sending a discInf.
	 * 
	 * @param text the specific description -- the 'cause' string in the discInf
	 */
	private void denySession (String text) {
		if (! mutex.assertOwner()) {
			Log.unexpectedError ("protocolError:: Does not have required locks!");
			return;
		} /* if */
		Log.notice ("Denying " + address + ": " + text);
		try {
			// Send a discInf to the Terminal: Access denied
			Hashtable params = new Hashtable (2);
			params.put ("access", "denied");
			params.put ("cause", text);
			write ("discInf", params);
		} catch (Exception e1) {
			Log.unexpectedError (address + " Error while processing " +
				"discInf: " + e1);
			Thread.dumpStack();
		} // try catch
	} // denySession()

	// ------------------------------------------------------------------------
	// -- TaskListener --
	// ------------------------------------------------------------------------
	// Work delegated from the Worker thread
	public void taskEvent (Object event) {
		short wioEvents;
		Task task;
		task = (Task)event;
		lock();
		try {
			wioEvents = ((Short)task.param).shortValue();
			// Input is read before the error bits are looked at, so data that arrives together
			// with a hangup or error is still processed before the terminal is closed.
			if ((wioEvents & WatchIO.INPUT) != 0) { // input available
				wioEvents &= ~WatchIO.INPUT;
				// Read input from terminal
				if (! readMessages()) {
					close();
				} else {
					keepAliveState = KEEPALIVE_OK;
				} // if else 
			} // if
			if ((wioEvents & 8) != 0) { // POLLERR
				wioEvents &= ~8;
				Log.unexpectedError ("Terminal.taskEvent: POLLERR");
				close();
				return;
			} // if
			if ((wioEvents & 0x10) != 0) { // POLLHUP
				wioEvents &= ~0x10;
				Log.unexpectedError ("Terminal.taskEvent: POLLHUP");
				close();
				return;
			} // if
			if ((wioEvents & 4) != 0) { // POLLOUT
				wioEvents &= ~4;
				Log.unexpectedError ("Terminal.taskEvent: POLLOUT");
				close();
				return;
			} // if
			if ((wioEvents & 0x20) != 0) { // POLLNVAL: file descr. closed
				wioEvents &= ~0x20;
				Log.unexpectedError ("Terminal.taskEvent: POLLNVAL");
				close();
				return;
			} // if
			// Timeout state machine. Any successful read resets the state to OK. From OK a timeout
			// sends keepAliveInf and goes to PENDING. QUICKCHECK goes to PENDING without sending,
			// because startAliveCheck has already sent the probe. A timeout while PENDING means no
			// input arrived since the probe, and the terminal is closed.
			if ((wioEvents & 0x1000) != 0) { // local timeout
				wioEvents &= ~0x1000;
				switch (keepAliveState) {
				case KEEPALIVE_OK:
					try {
						if (write ("keepAliveInf", null)) {
							keepAliveState = KEEPALIVE_PENDING;
							break;
						} // if
					} catch (Exception e) {
						Log.unexpectedError
							("cannot send keepAliveInf");
					} // catch
					keepAliveState = KEEPALIVE_ERROR;
					break;
				case KEEPALIVE_QUICKCHECK:
					keepAliveState = KEEPALIVE_PENDING;
					break;
				case KEEPALIVE_PENDING:
					keepAliveState = KEEPALIVE_ERROR;
					break;
				case KEEPALIVE_ERROR:
					break;
				}
				if (keepAliveState == KEEPALIVE_ERROR)
					close();
			} // if
			if (wioEvents != 0) {
				Log.unexpectedError
					("Terminal.taskEvent: ignored events: " + wioEvents);
				return;
			}
			if (actionPending) {
				boolean retval;
				// Reinject "stored" parameters for cases where the insert of a
				// token resulted in an error.
				String type = (String)storedParams.get ("savedType");
				String id = (String)storedParams.get ("savedId");
				if (type != null) {
					String user = (String)storedParams.get ("username");
					if (!type.equals ("auth") || (user != null && !user.equals (""))) {
						storedParams.put ("type", type);
						if (id != null) {
							storedParams.put ("id", id);
						}
					}
				}
				ClientCommand command = null;
				try {
					command = new ClientCommand (curInsertCommand.getCommand(), 
						storedParams, false);
					retval = continueProcess (command, null);
					actionPending = false;
				} catch (Exception e) {
					Log.unexpectedError
						("Failed in process: " + e);
					e.printStackTrace (); 
					retval = false;
				}
				if (!retval) {
					close();
					if (ar != null) {
						ar.destroy();
						ar = null;
					} // if
				} // if
			} // if
		} catch (Exception ex1) {
			Log.unexpectedError
				("Terminal.taskEvent: failed with exception "+ex1);
			ex1.printStackTrace();
			System.out.println("Worker thread recovered from error. Continuing..");
			Log.notice("Worker thread recovered from error. Continuing..");
		} finally {
			unlock();
		}
		// Under the lock, as another thread may close the terminal meanwhile
		lock();
		try {
			if (valid)
				// Re-enable the file descriptor / WatchIO
				WatchIO.add (wior);
		} finally {
			unlock();
		}
	} // taskEvent()

	/**
	 * Read messages from the terminal.
	 * 
	 * @return false on socket error or end of stream, true otherwise
	 */
	private boolean readMessages () {
		int av = 0, read = 0;
		byte[] buf;
		String s;
		boolean firstIter = true;
		while (valid) {
			buf = null;
			try {
				av = in.available();
			} catch (Exception x) {
				Log.unexpectedError ("Terminal.readMesages: "+x);
				return false;
			}
			// Counts consecutive wakeups on which nothing was available on the first pass. After
			// MAXERRORS (1000) such empty wakeups the socket is treated as broken. Any wakeup that
			// finds data resets the count.
			if (firstIter && av < 1) {
				errorCount++;
				if (errorCount > MAXERRORS) {
					Log.notice ("readMessage::socket looping limit exceeded." +
						"Close it.");
					return false;
				} // if
			} else {
				errorCount = 0;
			} // if else
			if (av > 0) {
				buf = new byte[av];
				read = 0;
				try {
					read = in.read (buf, 0, av);
					firstIter = false;
				} catch (IOException x1) {
					Log.unexpectedError ("Terminal.readMessages: in.read: "+
						x1);
					return false;
				} catch (Exception x2) {
					Log.unexpectedError ("Terminal.readMessages: catchall-2"+
						x2);
					return false;
				}
				if (read != av)
					Log.unexpectedError ("Terminal.readMessages: expected "+av+
						" bytes, got "+read);
				if (read > 0) {
					s = "";
					try {
						// ISO-8859-1 maps each byte to exactly one char. A message split across
						// two reads therefore concatenates back without damage.
						s = new String (buf, "8859_1");
					} catch (UnsupportedEncodingException e) {
						Log.configError ("Terminal.readMessages: "+
							"impossible");
						System.exit (1);
					} // try catch
					if (buffer != null)
						buffer = buffer + s;
					else
						buffer = s;
				} else {
					Log.unexpectedError ("Terminal.readMessages: end of "+
						"stream; socket closed.");
					return false;
				} // if else
				// Process contents of buffer, if a newline is found
				// (processing sequentially)
				int iOfNL = 0;
				// Only complete newline-terminated lines are handled. Text after the last newline
				// stays in buffer for the next read.
				while ((iOfNL = buffer.indexOf ('\n')) != -1) {
					s = buffer.substring (0, iOfNL);
					Log.debug ("Terminal.processCompleteCommands: "+
						"msg="+"\""+s+"\"");
					buffer = buffer.substring (iOfNL + 1);
					Hashtable params = Protocol.parse (s);
					// protocolError has already closed the terminal, so any remaining buffered
					// messages are dropped rather than processed.
					if (params == null) {
						protocolError ("does_not_parse");
						if (buffer != null && buffer.length() > 0) {
							Log.debug ("Terminal.readMessages: discard_a "
								+buffer.length()+'<'+buffer+'>');
						} // if (buffer)
						buffer = null;
						break;
					} // if (params == null)
					String command = (String)params.get ("_command");
					if (command == null) {
						protocolError ("missing command");
						Log.debug ("Terminal.readMessages: discard_b " +
							buffer.length() + '<' + buffer + '>');
						buffer = null;
						break;
					} // if (command == null)
					params.remove ("_command");
					ClientCommand cc = new ClientCommand (command, params);
					cc.setFullMessage (s);
					if (! cc.isValid()) {
						protocolError ("invalid command or parameter");
						Log.debug ("Terminal.readMessages: discard_d " + 
									buffer.length() + '<' + buffer + '>');
						buffer = null;
						break;
					} // if
					boolean retval = false;
					try {
							retval = process (cc, params);
					} catch (Exception ex) {
						Log.unexpectedError ("Terminal.readMessages: process() failed " +
											"with exception " + ex);
						ex.printStackTrace ();
						System.out.println ("Worker thread recovered from error. Continuing..");
						Log.notice ("Worker thread recovered from error. Continuing..");
					}
					if (! retval) {
						Log.debug ("Terminal.readMessages: discard_c " +
									buffer.length() + '<' + buffer + '>');
						buffer = null;
						close();
						break;
					} // if
					if (buffer.length() > 0) {
						Log.debug ("Terminal.readMessages: iOfNL=" +
									buffer.indexOf ('\n') + ", remainder=\"" +
									buffer + "\"");
					} // if
				} // while
			} else {
				// With nonBlockRead, a wakeup with nothing available does a 1 ms single-byte read.
				// A -1 (end of stream) can then be told apart from a timeout (no data). The
				// original SO_TIMEOUT is restored on both the data and timeout paths.
				if (! Configuration.nonBlockRead || ! firstIter)
					break; // Leave read loop
				int timeout = 0;
				try {
					timeout = socket.getSoTimeout();
					socket.setSoTimeout (1);
					if ((read = in.read()) != -1) {
						Log.notice ("Read a byte after av was <="+
							"0 : "+(char)read);
						if (buffer != null)
							buffer = buffer + (char)read;
						else
							buffer = String.valueOf ((char)read);
						socket.setSoTimeout (timeout);
						// The byte is only appended, not parsed. Even a newline stays in buffer
						// until the next input event.
						return true;
					} else {
							Log.debug ("end of file. Close socket.");
							return false;
					} // if else
				} catch (InterruptedIOException e) {
					try {
						socket.setSoTimeout (timeout);
					} catch (SocketException e1) {}
					break;
				} catch (Exception e) {
							Log.unexpectedError ("Terminal.readMessages: "+
								e);
							return false;
				} // try catch
			} // if else
		} // while
		return true;
	} // readMessages()

	/**
	 * Process (ALP-decoded) message received from the terminal.
	 * 
	 * @return whether more messages can be processed (or not)
	 */
	private boolean process (ClientCommand cc, Hashtable params) {
		boolean keyRsp = false;
		
		Log.debug ("PROCESS: "+cc);
		Log.debug ("PROCESS: Full message:["+cc.getFullMessage()+"]");

		// The address family is checked on every message, not only the first. A disallowed family
		// gets the error after a delay of Configuration.ipctimeout.
		if (! Configuration.enableIPv6 && 
		    NetworkFamily (address) == 6)
		{
			Log.unexpectedError ("Connection from " + address +
				" is not allowed, enableIPv6 is disabled");
			try {
				Thread.sleep (Configuration.ipctimeout);
			} catch (InterruptedException ex1) {}
			 protocolError ("enableIPv6 is disabled");
			 return false;
		} // IPv6 enabled else disabled
		if (! Configuration.enableIPv4 && 
		    NetworkFamily (address) == 4)
		{
			 Log.unexpectedError ("Connection from " + address +
				" is not allowed, enableIPv4 is disabled");
			 try {
				Thread.sleep (Configuration.ipctimeout);
			 } catch (InterruptedException ex1) {}
			 protocolError ("enableIPv4 is disabled");
			 return false;
		} // IPv4 enabled else disabled

		// Token events, smart card info and key responses are prepared
		// here; keepAlive messages are answered directly and everything
		// else goes straight on to the AR handling.
		switch (cc.getCommandType()) {
			case 0: // token insert / remove
				if (cc.getParam ("event").equals ("insert")) {
					Log.debug ("Processing insert message: '" +
								cc.getFullMessage() + "'");
					// On insert a mismatch is only logged. The new insert replaces
					// curInsertCommand, so later messages are compared against it.
					if (! checkConsistency (cc))
						Log.notice ("Inconsistent client identification on insert " +
									"- continuing with new data");
					cc.setParam ("terminalIPA", address);					
					curInsertCommand = cc;
					String tokenSequence = cc.getParam ("tokenSeq");
					if (tokenSequence != null)
						tokenSeq = Integer.parseInt (tokenSequence);
					cc.setRawTokenFromToken();
					boolean legacy = cc.isLegacyClient();
					if (! crypto.processInsertReq (cc, legacy))
						return false;
					break;
				} else if (! checkConsistency (cc)) {
					Log.unexpectedError ("Inconsistent client identification " +
										"on token remove");
					protocolError ("inconsistent client identification");
					return false;
				} /* if else */
				break;
				
			case 1: // smart card information
				break;

			case 2: // key response
				keyRsp = true;
				break;
				
			case 6: // keepAlive carrying terminal statistics
				startSmartCardIDTimer();
				// keepAliveCnf is answered before the consistency check. An inconsistent keepAlive
				// is still confirmed, and only its statistics are dropped.
				if (! write ("keepAliveCnf", null)) {
					Log.unexpectedError ("cannot send keepAliveCnf");
					return false;
				} /* if */
				if (!checkConsistency (cc)) {
					Log.clientError ("Inconsistent keepAlive message - discarding data");
					return true;
				}
				if(cc.hasParam ("pktCount")) {
					pktCount = Long.parseLong (cc.getParam ("pktCount"));
				} // if
				if(cc.hasParam ("lossCount")) {
					lossCount = Long.parseLong (cc.getParam ("lossCount"));
				} // if
				if(cc.hasParam ("byteCount")) {
					byteCount = Long.parseLong (cc.getParam ("byteCount"));
				} // if
				if(cc.hasParam ("idleTime")) {
					idleTime = Float.parseFloat (cc.getParam ("idleTime"));
				} // if
				if(cc.hasParam ("connTime")) {
					connTime = Float.parseFloat (cc.getParam ("connTime"));
				} // if
				if(cc.hasParam ("latency")) {
					latency = Long.parseLong (cc.getParam ("latency"));
				} // if
				return true;

			case 7:
				if (!checkConsistency (cc))
					Log.clientError
						("Inconsistent keepAlive message - discarding");
				return true;

			default:
				if (! checkConsistency (cc)) {
					Log.unexpectedError ("Inconsistent client identification " +
										"in "+cc.getCommand());
					protocolError ("inconsistent client identification");
					return false;
				} // if
				return continueProcess (cc, params);
		} // switch cc.getCommandType

		// Key responses skip smart card handling. A response to a key request resumes the stored
		// insert instead of the response itself.
		if (! keyRsp) {
			if (cc.is (1)) {
				if (! checkConsistency (cc)) {
					Log.unexpectedError ("Inconsistent client identification " +
										 "in smartcard processing");
					protocolError ("inconsistent client identification");
					return false;
				} /* if */
				if (! crypto.collectMessage (cc))
					return false;
			}
			try {
				if (checkSmartCardMsg (cc, params)) {
					Log.debug ("Terminal.process: Still processing smartcard");
					return true;
				}
			} catch (Exception e) {
				return false;
			}

			// Finished processing Smart Card data 
			cc = finishSmartCardProcessing (cc);
			// When a client key is needed, processing stops here. It resumes when the key response
			// (type 2) arrives.
			if (crypto.needsClientKey ()) {
				if (! sendKeyRequest ()) {
					Log.unexpectedError ("Failed to send request " +
										 "for client key");
					return false;
				} /* if */
				return true;
			} /* if */
		}

		if (cc.is (2)) {
			if (! checkConsistency (cc)) {
				Log.unexpectedError ("Inconsistent client identification in key response processing");
				protocolError ("inconsistent client identification");
				return false;
			} // if

			if (! crypto.processKeyRsp (cc)) {
				denySession ("key validation failed");
				return false;
			} // if

			// Continue with the insert that triggered the key request
			cc = curInsertCommand;
		} // if
		if (crypto.hasClientKey ())
			cc.setParam ("clientKeyStatus", crypto.getClientKeyStatus ());
		if (insertRemove (cc)) {
			startRes = cc.getParam ("startRes");
			ddcInfo = cc.getParam ("ddcconfig");
			initState = cc.getParam ("initState");
			barrierLevel = cc.getParam ("barrierLevel");
			// A missing barrierLevel is reported as "0". A missing MTU is taken as 1500.
			if (barrierLevel == null)
				barrierLevel = "0";
			String mtuParam = cc.getParam ("MTU");
			if (mtuParam != null)
				mtu = Integer.parseInt (mtuParam);
			else
				mtu = 1500;
			String realParam = cc.getParam ("realIP");
			realIP = null;
			if (realParam != null)
				realIP = HexstrToInet (realParam);
			// Falls back to the socket address when realIP is absent or does not parse. useReal is
			// "true" exactly when the two addresses are equal.
			if (realIP == null)
				realIP = ipAddress;
			if (realIP.equals (ipAddress))
				useReal = "true";
			else
				useReal = "false";
			cc.setParam ("useReal", useReal);
		} // if
		// Defaults when doamgh is not supplied. With cause "insert" it becomes "true", unless
		// forceInsert is "true". In every other case it becomes "false" and subcause defaults to
		// "utswitch".
		if (! cc.hasParam ("doamgh")) {
			String cause = cc.getParam ("cause");
			if (cause != null && cause.equals ("insert")) {
				String forceInsert = cc.getParam ("forceInsert");
				if (forceInsert != null && forceInsert.equals ("true")) {
					cc.setParam ("doamgh", "false");
					if (! cc.hasParam ("subcause"))
						cc.setParam ("subcause", "utswitch");
				} else {
					cc.setParam ("doamgh", "true");
				} // if else
			} else {
				cc.setParam ("doamgh", "false");
				if (! cc.hasParam ("subcause"))
					cc.setParam ("subcause", "utswitch");
			} // if else
		} // if
		// These parameters are what taskEvent reinjects when actionPending is set.
		setStoredParams (cc.getParams());
		clearTokenSet();
		return continueProcess (cc, params);
	} // process

	private boolean continueProcess (ClientCommand cc, Hashtable params) {
		boolean b = true;
	
		// A terminated AR is dropped first, so the message is handled as if no AR existed.
		if (ar != null && ar.isTerminated())
			ar = null;
		if (ar == null) {
			b = requireNewAR (cc, params);
		} else {
			b = alreadyHasAR (cc, params);
		} // if
		return b;
	} // continueProcess()

	/**
	 * Process insert/remove, if the local UTAdmin is present
	 */
	private boolean insertRemove (ClientCommand cc)
	{
		String event = cc.getParam ("event");
		if (event == null) {
			return false;
		} /* if */
		// Returns true only for insert events. Without an Admin it only records the token.
		boolean insert = event.equals ("insert");
		String token = cc.getRawTokenId();
		Admin admin = Admin.getAdmin();
		if (admin == null) {
			lastInsertToken = token;
			return insert;
		} /* if */
		String CID = getTerminalCID (cc);
		if (CID == null) {
			CID = "unknown.unknown";
		} /* if */
		if (event.equals ("insert")) {
			admin.userEvent (token, CID, "n/a", -1, 
							 "insert", System.currentTimeMillis());
		} else if (event.equals ("remove")) {
			// A remove reported as "card.0" is logged under the token of the last insert. After
			// any remove, lastInsertToken is cleared.
			if (token.equals ("card.0") && lastInsertToken != null) {
				token = lastInsertToken;
			} // if
			admin.userEvent (token, CID, "n/a", -1, 
							 "remove", System.currentTimeMillis());
			token = null;
		} else {
			admin.userEvent (token, CID, "n/a", -1, 
							 "unknown", System.currentTimeMillis());
		} /* if else */
		lastInsertToken = token;
		return insert;
	} // insertRemove

	/**
	 * Decides whether or not a new AR shall be created
	 * (depending on message content)
	 * @return whether or not messages can be processed further
	 */
	private boolean requireNewAR (ClientCommand cc, Hashtable params) {
		Log.debug ("In require newAR, this: " + this + " actionPending: " + actionPending);
		boolean b = true; // default: message may be processed
		switch (cc.getCommandType ()) {
			case 3:
			case 4:
				// Nothing to do without an AR
				b = false;
				break;
				
			// Type 5 is accepted while an action is pending. Otherwise it is accepted only while
			// smart card processing is unfinished.
			case 5:
				// Still waiting for SmartCard to finish its work
				if (actionPending)
					break;
				b = ! scDone;
				break;
				
			case 0:
				if (! setupAR (cc)) {
					b = false;
				} else {
					addToTokenSet (cc.getParam ("type")+"."+cc.getParam("id"));
					// Remove 'action pending' flag
					if (actionPending) { 
						actionPending = false;
					} // if
						
					// User inserts token, go check if we know any AuthC:s
					AuthenticationClient ac = AuthModule.select (cc.getParams(), ar);
					if (cc.hasParam ("stealProtected")) {
						storedParams.put ("stealProtected", cc.getParam ("stealProtected"));
					}
					Log.debug ("Client = " + ac);
					if (ac == null) {
						b = cleanup (cc);
					} else {
						ar.setClient (ac);
						// Preset token name
						if (ac.getModuleName ().startsWith ("TerminalId")) {
							ar.insertToken = ac.getLocalName();
							clearTokenSet();
							addToTokenSet(ar.insertToken);
							addToTokenSet(ac.getGlobalName());
						} else {
							ar.insertToken = lastInsertToken;
							addToTokenSet (cc.getParam ("type")+"."+
							cc.getParam("id"));							
						} /* if else */
						
						recordTokenState (cc);
						Log.debug ("Terminal.requireNewAR(): calling ar.connReq");
						if (cc.hasParam ("savedType")) {
							storedParams.put ("savedType", cc.getParam ("savedType"));
							storedParams.put ("savedId", cc.getParam ("savedId"));
						}
						if (cc.hasParam ("altuid")) {
							storedParams.put ("altuid", cc.getParam ("altuid"));
						}
						if (cc.hasParam ("altlocale")) {
							storedParams.put ("altlocale", cc.getParam ("altlocale"));
						}
						if (! ar.connReq (cc.getParams())) {
							protocolError ("connReq failed: "+address);
							b = false;
						} // if (! ar.connReq)
					} // if (ac == null ... else
				} // if (! setupAR ...) else
				break;
				
			case 8:
			case 9:
				b = true;
				break;

			default:
				// Some unexpected ALP message from terminal
				// ==> Handle with care and send reset message
				protocolError ("incorrect state");
				b = false;
				break;
		} // switch ControlCommand.getCommandType
		return b;
	} // requireNewAR

	/**
	 * @param cc
	 * @param params
	 */
	private boolean alreadyHasAR (ClientCommand cc, Hashtable params) {
		Log.debug ("In already hasAR");
		boolean b;
		b = true;
		// A terminated AR is told to disconnect. The message is then refused whatever the reply.
		if (ar.isTerminated ()) {
			Hashtable pp = null;
			if (ar != null) {
				pp = (Hashtable)cc.getParams().clone();
				ClientCommand discReq = new ClientCommand ("discReq",
											   pp,
											   false);
				discReq.setParam ("cause", "terminated");
				if (! ar.message (discReq))
					ar = null;
			}
			b = false;
		} else {
		  switch (cc.getCommandType ()) {
		  case 0:
		    // Send the request to the AR
		    if (! ar.message (cc))
		      ar = null;
		    break;

		  case 3:
		    // Send the request to the AR and keep the connection alive
		    {
			String tokenSequence = cc.getParam ("tokenSeq");
			// A connection response whose tokenSeq differs from the one last saved is ignored. The
			// connection is kept.
			if (tokenSequence != null &&
			    Integer.parseInt (tokenSequence) != savedTokenSeq) {
			    // Old token, ignore...
			    break;
			} /* if */
			if (! crypto.processConnRsp (cc)) {
			    denySession ("Signature validation failed");
			    return false;
			} /* if */
			b = ar.connRsp (cc);
		    }
		    break;

		  case 4:
		    // Send the request to the AR
		    if (! ar.message (cc))
		      ar = null;
		    // The connection is being dropped
		    b = false; 
		    break;

		  case 5:
		    break;

		  case 8:
		    ar.controlRsp (cc, params);
		    break;

		  default:
		    // Some unexpected message from terminal
		    // ==> Handle with care and send reset message
		    protocolError ("invalid message: "+cc);
		    b = false;
		    break;
		  } // switch cc.getCommandType
		} // if ar.terminated else
		return b;
	} // alreadyHasAR()

	private boolean setupAR (ClientCommand cc) {
		Log.debug ("In setupAR");
		boolean b;
		String sId, fw, sw;
		b = true; // default: message may be processed
		model = cc.getParam ("hw");
		sn = cc.getParam ("sn");
		namespace = cc.getParam ("namespace");
		firstServer = cc.getParam ("firstServer");		
		fw = cc.getParam ("fw");		// firmware
		sw = cc.getParam ("sw");		// software			
		sId = getTerminalCID();
		if (sId != null) {
			// We have a namespace.sn combination
			cc.setParam ("terminalCID", sId);
			resetAliveCheck(); // Schedule initial alive check
			
			try {
				ar = new AuthRecord (this, sId, fw, 
									 sw, address, 
									 mutex, crypto);
			} catch (Exception e) {
				Log.unexpectedError (address + "Handleclient, " + 
									"AuthRecord: "+e);
				e.printStackTrace ();
				close();
				b = false;
			}
		} else {
			protocolError ("terminal must supply unique namespace.sn params");
			b = false;
		}
		return b;
	} // setupAR

	/**
	 * Cleanup to reset and accept new tokens when no modules to handle them.
	 */
	private boolean cleanup (ClientCommand cc) {
		String event = cc.getParam ("event");
		// An insert that no module claims ends the connection. Anything else just discards the AR
		// and continues.
		if (cc.is (0)) {
			if (event != null && event.equals ("insert")) {
				protocolError ("unclaimed token from: "+
					address+" sent: "+cc.getParams());
				return false;
			} // if
		} // if
		ar.destroy ();
		ar = null;
		return true;
	} // cleanup()

	private void recordTokenState (ClientCommand cc) {
		if (cc.is (0)) {
			if (cc.getParam ("event").equals ("insert"))
				ar.setTokenState (true);
			else
				ar.setTokenState (false);
		} // if
	} // recordTokenState()

	/**
	 * Make sure that all message regarding a client all contain the same type,
	 * id, namespace and sn fields.
	 * 
	 * @return <code>true</code> if everything is OK.
	 */
	private boolean checkConsistency (ClientCommand cc) {
		if (cc.isConsistentWith (curInsertCommand))
			return true;
		Log.notice
			("Inconsistent ALP command. Found: [" +
			 cc + "], last insert: [" + 
			 curInsertCommand + "]");
		return false;
	} // checkConsistency
	
	/**
	 * Send a key request.
	 */
	boolean sendKeyRequest () {
		Hashtable params;
		params = new Hashtable();
		if (! crypto.fillKeyRequest (params))
			return false;
		// Saved as savedTokenSeq, so a later connection response must carry this sequence number.
		addTokenSeq (params, true);
		crypto.keyInfSent (params);
		return write ("keyInf", params);
	} // sendKeyRequest()
	
	/**
	 * Checks all SmartCard relevant messages and dispatches them to the 
	 * SmartCardID class.  
	 * @param cc ALP command.
	 * @param params message parameters
	 * @return <code>true</code> if smart card processing is still going on.
	 */
	private boolean checkSmartCardMsg (ClientCommand cc, Hashtable params) 
			throws Exception {
		// Process message
		if (cc.is (0)) {
			String event;
			event = cc.getParam ("event");
			// Insert message from Terminal. Create instance.
			if (event.equals ("insert")) {
				if (scId == null) {
					createSmartCardID (this, Configuration.scConfigData, 
								   Configuration.terminalTokens);
				} // if
				scDone = processSmartCardMessage (cc, params);
			} // if
			// Remove message from Terminal. Do not create instance.
			if (event.equals ("remove")) {
				// A remove with no smart card object counts as finished.
				boolean ret = true;
				if (scId != null) {
					ret = processSmartCardMessage (cc, params);
				} // if
				scDone = ret;
			} // if
		} else if (cc.is (1)) {
			// Smart card info (type 1) without an earlier insert is an error. process turns the
			// exception into a false return.
			if (scId == null) {
				Log.unexpectedError ("Terminal.checkSmartCardMsg:(1): "+
					"SmartCardID is null");
				scDone = false;
				throw new Exception ("Unexpected infoSmartCard message");
			} // if
			scDone = processSmartCardMessage (cc, params);
		} // if else
		// true means smart card processing is still under way and the message must not go further.
		return ! scDone;
	} // checkSmartCardMsg()

	/**
	 * Once we have finished all our smart card processing we presumably
	 * need to suck the resultant raw token up from the SmartCardID object
	 * and move it into the original insert message that can then in turn
	 * be processed.
	 * @param cc the message received from the terminal.
	 * @return the <code>ClientCommand</code> element to process.
	 */
	private ClientCommand finishSmartCardProcessing (ClientCommand cc) {
		ClientCommand ret = cc; // default answer
		if (scId != null) {
			// Info messages resume the stored insert. A remove also drops the smart card object.
			if (cc.is (1)) {
				// Continue with the stored insert command
				ret = curInsertCommand;
			} else {
				if (cc.getParam ("event").equals ("remove"))
					scId = null;
			} // if
			ret.setRawTokenFromToken ();
			Log.debug ("Terminal.process: Done processing smartcard");
		} else {
			Log.debug ("Terminal.process: No smartcard processing done.");
		} // if
		return ret;
	} // finishSmartCardProcessing()

	/**
	 * Create a new instance of SmartCardID.
	 * @param scConfig The Smart Card configuration as a vector of Strings.
	 * @param tokenMap The token map for the Terminal.
	 * @throws Exception if the SmartCardID cannot be created
	 */
	private void createSmartCardID (Terminal owner, Vector scConfig, Vector tokenMap) 
			throws Exception {
		try {
			scId = new SmartCardID (owner, scConfig, tokenMap, getUniqueTag ());
			Log.debug ("Terminal.createSmartCardID(): SmartCard object" +
				" created: "+scId);
		} catch (Exception e) {
			Log.unexpectedError ("Terminal.createSmartCardID():" +
				" new SmartCardId() failed "+e);
			throw e; // pass on to caller
		} // try catch
	} // createSmartCardID()

	/** Pass a parameter to the covered <code>ClientCommand</code> object */
	void setInsertParam (String key, String val) {
		// Changes the stored insert, so the change is seen when that insert is resumed or
		// reinjected.
		curInsertCommand.setParam (key, val);
	} // setInsertParam()
	
	/** Take care of SmartCardID timeout handling */
	private void startSmartCardIDTimer () {
		if (scId != null) {
			scId.tick ();
		}
	} // startSmartCardIDTimer()

	/**
	 * Process messages for SmartWay and SmartCard modules. Since these modules
	 * are more or less tied to each other special processing is needed.
	 * <p>
	 * This method must be called within a <code>lock()</code> /
	 * <code>unlock()</code> pair.
	 * 
	 * @param cc a copy of the <code>ClientCommand</code> being processed.
	 * @return true if the message is interpreted by the SmartCard module, false
	 *         if not.
	 */
	private boolean processSmartCardMessage 
			(ClientCommand cc, Hashtable params) 
			throws SmartCardIDException {
		Log.debug ("Terminal.processSmartCardMessage(): process smartcard");
		try {
			scDone = scId.process (cc.getCommand(), cc.mergeParams (params)); 
			Log.debug ("Terminal.processSmartCardMessage: SmartCard.process() returns : " + scDone);
		} catch (SmartCardIDException e) {
			// A failed smart card exchange discards the object, so the next insert starts afresh.
			Log.unexpectedError ("Cannot obtain SmartCard ID: "+e.getMessage());
			scId = null;
			scDone = false;
			throw e;
		} // try catch
		return scDone;
	} // processSmartCardMessage

	/**
	 * Synthesise a new unique message tag.
	 * 
	 * @return the message tag followed by a hexadecimal counter
	 */
	public synchronized String getUniqueTag () {
		// With msgTag "T" and tagCtr at 26, this returns "T:1a" and moves the counter to 27.
		return msgTag + ":" + Integer.toHexString (tagCtr++);
	} // getUniqueTag()

// ########################################################################
// # Constructor
// ########################################################################
	/**
	 * Creator, that also initializes the communication with the client.
	 * 
	 * @param socket the socket with the connection to the client.
	 * @param tag the tag to use for synthesised tags
	 * @throws Exception if some was wrong with the parameters.
	 */

	public Terminal (Socket socket, String tag) throws Exception {
		if (socket == null)
			throw new Exception ("Terminal instantiated with null");
		msgTag = tag;
		this.socket = socket;
		ipAddress = socket.getInetAddress();
		localAddr = socket.getLocalAddress();
		ipPort = socket.getPort();
		address = Utils.addr_normalize (ipAddress.getHostAddress());
		in = new BufferedInputStream (this.socket.getInputStream());

		out = new AuthWriter (this.socket.getOutputStream());

		Log.debug ("Terminal:: creating terminal object .. getting lock");
		// The lock is held while the watch is registered. A taskEvent that fires at once blocks in
		// lock() until resetAliveCheck has run.
		lock();
		try {
			// Make sure messages from UTAuth reach the client without delay
			socket.setTcpNoDelay (true);
			this.socket.setSoTimeout (Configuration.timeout);
			if (!isNetworkAllowed (ipAddress)) {
				Log.unexpectedError ("Connection from " + address +
					" is not allowed");
				// valid is still false here, so write sends nothing. protocolError only logs and
				// closes the socket, and debugName stays null.
				protocolError ("networkNotAllowed");
			} else {
				valid = true;
				synchronized (connectionCounterLock) {
					debugName = "Terminal"+(++connectionCounter);
				}
				// Watch for input on the socket
				wior = new WatchIORequest (this.socket, WatchIO.INPUT, 
					this, true, debugName);
				wior.setTimeout (Configuration.timeout);
				WatchIO.add (wior);				
			} /* if else */
			resetAliveCheck();
		} catch (SocketException e) {
			Log.unexpectedError (this.socket + 
				" Cannot set socket timeout: "+ e);
			close();
		} finally {
			Log.debug ("Terminal:: releasing lock after create terminal");
			unlock();
		}
	}

	public void addToTokenSet(String ats)
	{
		if (tokenSet == null || tokenSet.length() == 0)
		{
			tokenSet = new StringBuffer(ats);
		}
		else
		{
			// Entries are comma separated. Wrapping both sides in commas makes the test
			// whole-entry. With set "card.1,card.2", adding "card.2" matches ",card.2," and
			// nothing is appended. An empty set is restarted with the new entry.
			if (("," + tokenSet + ",").indexOf("," + ats + ",") == -1)
				tokenSet.append("," + ats);
		}
	} // addToTokenSet

	public String getTokenSet()
	{
		return tokenSet.toString();
	} // getTokenSet

	public void clearTokenSet()
	{
		tokenSet = new StringBuffer("");
	} // clearTokenset
	
	public int getMTU()
	{
		return mtu;
	}
	
} // class Terminal

// vim:fileencoding=utf8
