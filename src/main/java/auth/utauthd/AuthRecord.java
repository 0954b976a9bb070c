package auth.utauthd;

import auth.protocol.AuthWriter;
import auth.protocol.ClientCommand;
import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.Utils;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The authentication of one terminal's token and the session it is given. Terminal creates a
 * record for a token event and drives it; the record gets the session from the session manager,
 * sends connInf and, on the terminal's connRsp, permits the session for the terminal.
 * <p>
 * All instance methods run with the terminal's Mutex held (the callers lock it); the static ones
 * lock a record's terminal while they read it.
 */
public final class AuthRecord implements AccessControl {

    /** Token inserted in the terminal (set by Terminal) */
    public String insertToken = null;
    /** Global name of the token's client, which names the session */
    public String tokenName = null;

    // Records by terminal id and by session id
    private static Hashtable byTerminalId = new Hashtable();
    /**
     * Holds only records that have a session id, so numberOfConnections counts sessions.
     */
    private static Hashtable bySid = new Hashtable();

    // Tickets for records between connReq and the terminal's connRsp
    private static int tickets = 3;
    /**
     * Guards tickets; takers wait on it until a ticket is given back.
     */
    private static Object ticketLock = new Object();

    private Terminal terminal;
    private String terminalCID;
    private String fw;
    private String sw;
    private String address;
    private Mutex mutex;
    private Crypto crypto;
    private String cookie;

    private AuthenticationClient client = null;
    private boolean tokenInserted = false;
    /** Parameters of the insert the session was started for */
    private Hashtable insertParams = null;
    private SessionId sid = null;
    private String loginName = null;
    private String primaryId = null;
    private String state = "new";
    private Hashtable annotations = new Hashtable();
    /** Controllers by the tag of their controlInf */
    private Hashtable controllers = new Hashtable();

    private boolean hasTicket = false;
    private boolean permitted = false;
    private boolean claimed = false;
    private boolean redirectInProgress = false;
    private boolean terminated = false;

    /**
     * At most maxStarting records may be starting at once.
     */
    static void initTickets(int maxStarting) {
	synchronized (ticketLock) {
	    tickets = maxStarting;
	}
    }

    public AuthRecord(Terminal terminal, String terminalCID, String fw, String sw,
		      String address, Mutex mutex, Crypto crypto) {
	this.terminal = terminal;
	this.terminalCID = terminalCID;
	this.fw = fw;
	this.sw = sw;
	this.address = address;
	this.mutex = mutex;
	this.crypto = crypto;
	// A new cookie per record, handed to the session manager in the permit.
	cookie = Utils.makeCookie();
	synchronized (AuthRecord.class) {
	    // A newer record for the same terminal id replaces an older one; unregister leaves the
	    // newer entry in place.
	    byTerminalId.put(terminalCID, this);
	}
    }

    public String toString() {
	return "AuthRecord[" + terminalCID + ", token=" + tokenName + ", sid=" + sid +
	    ", state=" + state + ", fw=" + fw + ", sw=" + sw + "]";
    }

    // ------------------------------------------------------------------------
    // -- Lookups --
    // ------------------------------------------------------------------------

    public static synchronized AuthRecord getBySid(SessionId sid) {
	return (AuthRecord) bySid.get(sid);
    }

    public static synchronized AuthRecord getByTerminalId(String cid) {
	return (AuthRecord) byTerminalId.get(cid);
    }

    /**
     * Number of records that hold a session.
     */
    public static synchronized int numberOfConnections() {
	return bySid.size();
    }

    /**
     * A copy, so callers can lock each terminal without holding AuthRecord.class; connReq takes
     * the terminal lock first and the class lock in setSid.
     */
    private static synchronized Vector records() {
	Vector v = new Vector();
	for (Enumeration e = byTerminalId.elements(); e.hasMoreElements();)
	    v.addElement(e.nextElement());
	return v;
    }

    private void setSid(SessionId newSid) {
	synchronized (AuthRecord.class) {
	    // Removed only when still mapped to this record, so a sid another record took stays
	    // registered.
	    if (sid != null && bySid.get(sid) == this)
		bySid.remove(sid);
	    sid = newSid;
	    bySid.put(sid, this);
	}
    }

    private void unregister() {
	synchronized (AuthRecord.class) {
	    if (sid != null && bySid.get(sid) == this)
		bySid.remove(sid);
	    if (byTerminalId.get(terminalCID) == this)
		byTerminalId.remove(terminalCID);
	}
    }

    // ------------------------------------------------------------------------
    // -- Accessors used by Terminal, Control, CallBack and GroupManager --
    // ------------------------------------------------------------------------

    public void setClient(AuthenticationClient client) {
	this.client = client;
	// tokenName always follows the current client.
	tokenName = client.getGlobalName();
    }

    public void setTokenState(boolean inserted) {
	tokenInserted = inserted;
    }

    /**
     * Index of the module that claimed the token, as AuthModule.select left it in the insert
     * parameters, or -1.
     */
    public int getCurrentMod() {
	// Not an Integer, or no insert yet, gives -1.
	Object mod = (insertParams == null) ? null : insertParams.get("currentMod");
	return (mod instanceof Integer) ? ((Integer) mod).intValue() : -1;
    }

    public Terminal getTerminal() {
	return terminal;
    }

    public String getIPAddress() {
	return address;
    }

    public String getPrimaryId() {
	return primaryId;
    }

    public boolean isTerminated() {
	return terminated;
    }

    public boolean isRedirectInProgress() {
	return redirectInProgress;
    }

    /**
     * No cookie matches when c is null.
     */
    public boolean compareCookie(String c) {
	return Utils.cookieMatch(c, cookie);
    }

    // ------------------------------------------------------------------------
    // -- Session start --
    // ------------------------------------------------------------------------

    private static String sessionManagerId() {
	return Configuration.sessionHost + ":" + Configuration.sessionPort;
    }

    private boolean takeTicket() {
	// A record holds at most one ticket; a repeated connReq reuses it.
	if (hasTicket)
	    return true;
	// The deadline is fixed once, so repeated wakeups never stretch the wait past quickTimeout.
	long end = System.currentTimeMillis() + Configuration.quickTimeout;
	synchronized (ticketLock) {
	    while (tickets <= 0) {
		long wait = end - System.currentTimeMillis();
		// wait(0) would wait with no limit, so a used-up deadline returns at once.
		if (wait <= 0)
		    return false;
		try {
		    ticketLock.wait(wait);
		} catch (InterruptedException e) {
		    Log.unexpectedError("AuthRecord.takeTicket: " + e);
		}
	    }
	    tickets--;
	}
	// hasTicket is outside ticketLock; the terminal's mutex guards it.
	hasTicket = true;
	return true;
    }

    private void giveBackTicket() {
	if (!hasTicket)
	    return;
	// Cleared first, so a second call gives nothing back twice.
	hasTicket = false;
	synchronized (ticketLock) {
	    tickets++;
	    ticketLock.notifyAll();
	}
    }

    /**
     * Starts the token's session: gets the session id from the session manager and sends connInf.
     * A session that the security policy refuses gets discInf instead.
     *
     * @return false when no ticket, session manager or session can be had
     */
    public boolean connReq(Hashtable params) {
	// A missing lock is only logged; the request goes on.
	if (! mutex.assertOwner())
	    Log.unexpectedError("AuthRecord.connReq:: Does not have required locks!");
	// Stored so disconnect() can start the token again with the same insert.
	insertParams = params;
	redirectInProgress = false;
	if (! takeTicket()) {
	    Log.notice("AuthRecord.connReq: " + terminalCID + " got no ticket within " +
		       Configuration.quickTimeout + " ms");
	    return false;
	}
	crypto.setupForTokenConnect(tokenName);
	if (crypto.shouldRefuseSession()) {
	    // No connRsp follows a discInf, so the ticket is returned here.
	    giveBackTicket();
	    state = "denied";
	    Log.notice("AuthRecord.connReq: session refused for " + tokenName + " on " + terminalCID);
	    Hashtable p = new Hashtable(2);
	    p.put("access", "denied");
	    p.put("cause", "security policy");
	    terminal.write("discInf", p);
	    // True: the record stays and the terminal was answered.
	    return true;
	}
	SessionManager sm = SessionManager.getSessionManager(sessionManagerId());
	if (sm == null) {
	    Log.unexpectedError("AuthRecord.connReq: no session manager at " + sessionManagerId());
	    giveBackTicket();
	    return false;
	}
	SessionId newSid = sm.sessionFactory(tokenName);
	if (newSid == null) {
	    giveBackTicket();
	    return false;
	}
	// Registered before connInf so the session can be found by its id while the terminal answers.
	setSid(newSid);
	Hashtable p = new Hashtable();
	p.put("access", "allowed");
	crypto.fillConnInf(p);
	if (! terminal.write("connInf", p)) {
	    giveBackTicket();
	    return false;
	}
	// Called only after the terminal was written successfully.
	crypto.connInfSent(p);
	// The ticket is kept until connRsp.
	state = "starting";
	return true;
    }

    /**
     * The terminal's answer to connInf: an allowed one permits the session for the terminal.
     *
     * @return false when the terminal refused or the permit failed
     */
    public boolean connRsp(ClientCommand cc) {
	// The ticket is returned on every answer, a refusal included.
	giveBackTicket();
	String access = cc.getParam("access");
	if (sid == null || access == null || ! access.equals("allowed")) {
	    Log.notice("AuthRecord.connRsp: " + terminalCID + " access=" + access);
	    state = "refused";
	    return false;
	}
	SessionManager sm = SessionManager.getSessionManager(sessionManagerId());
	if (sm == null)
	    return false;
	String login = terminal.getStoredParam("username");
	// Without a stored user name the token's name is the login.
	if (login == null || login.length() == 0)
	    login = tokenName;
	if (! sm.permit(sid, login, terminal.getLocalAddr(), terminalCID,
			sessionManagerId(), permitProperties())) {
	    Log.unexpectedError("AuthRecord.connRsp: permit failed for " + sid + " on " +
				terminalCID);
	    return false;
	}
	permitted = true;
	loginName = login;
	// The token is claimed only after a successful permit; destroy() and a new insert disclaim it.
	GroupManager.claimToken(tokenName);
	claimed = true;
	state = "connected";
	return true;
    }

    /**
     * The terminal as " key=value" pairs for the session manager's permit; missing values are
     * left out.
     */
    private String permitProperties() {
	StringBuffer sb = new StringBuffer();
	addProperty(sb, "cookie", cookie);
	addProperty(sb, "terminalIPA", terminal.getIPAddressString());
	addProperty(sb, "terminalPort", terminal.getAuthPortString());
	addProperty(sb, "realIP", terminal.getRealIPString());
	addProperty(sb, "useReal", terminal.getUseReal());
	addProperty(sb, "localAddress", terminal.getLocalAddr());
	addProperty(sb, "hw", terminal.getModel());
	addProperty(sb, "sn", terminal.getSerialNumber());
	addProperty(sb, "namespace", terminal.getNamespace());
	// MTU is never empty, so it is always sent.
	addProperty(sb, "MTU", String.valueOf(terminal.getMTU()));
	addProperty(sb, "startRes", terminal.getResolution());
	addProperty(sb, "ddcconfig", terminal.getDdcInfo());
	addProperty(sb, "initState", terminal.getInitialState());
	addProperty(sb, "tokenSet", terminal.getTokenSet());
	String masterKey = crypto.getMasterKey();
	if (masterKey != null) {
	    // Only a secure session has a master key and session info to hand on.
	    StringTokenizer lines = new StringTokenizer(crypto.getSessionInfo(), "\n");
	    while (lines.hasMoreTokens()) {
		String line = lines.nextToken();
		int eq = line.indexOf('=');
		if (eq > 0)
		    addProperty(sb, line.substring(0, eq), line.substring(eq + 1));
	    }
	    addProperty(sb, "masterKey", masterKey);
	}
	return sb.toString();
    }

    private static void addProperty(StringBuffer sb, String key, String value) {
	// Null or empty values leave the key out altogether.
	if (value == null || value.length() == 0)
	    return;
	sb.append(' ')
	    .append(AuthWriter.escape(key))
	    .append('=')
	    .append(AuthWriter.escape(value));
    }

    // ------------------------------------------------------------------------
    // -- Later messages of the terminal --
    // ------------------------------------------------------------------------

    /**
     * A later token event, discReq or protocolErrorReq of the terminal.
     *
     * @return false when the record is destroyed and the terminal shall drop it
     */
    public boolean message(ClientCommand cc) {
	// Type 0 is a token event; a remove falls through and ends the record.
	if (cc.is(0) && "insert".equals(cc.getParam("event"))) {
	    // A new token, or the stored insert replayed after an authenticated request, is offered
	    // to the modules after the one that claimed the current token.
	    Hashtable params = cc.getParams();
	    AuthenticationClient ac = AuthModule.select(params, this);
	    if (ac == null) {
		Log.notice("AuthRecord.message: unclaimed token on " + terminalCID);
		Hashtable p = new Hashtable(2);
		p.put("access", "denied");
		p.put("cause", "unclaimed token");
		terminal.write("discInf", p);
		return true;
	    }
	    // Revoke and disclaim before setClient: disclaim names the old tokenName, which setClient
	    // replaces.
	    revokePermit();
	    disclaim();
	    setClient(ac);
	    setTokenState(true);
	    // A new token that cannot start ends the record.
	    if (! connReq(params)) {
		destroy();
		return false;
	    }
	    return true;
	}
	Log.debug("AuthRecord.message: " + cc.getCommand() + " ends " + this);
	destroy();
	return false;
    }

    /**
     * A controlRsp goes to the Controller registered under its tag.
     */
    public void controlRsp(ClientCommand cc, Hashtable params) {
	String tag = cc.getParam(Configuration.msgTagKey);
	// Hashtable.get(null) would throw, so a missing tag is checked first.
	Controller c = (tag == null) ? null : (Controller) controllers.get(tag);
	if (c == null) {
	    Log.notice("AuthRecord.controlRsp: no controller for tag " + tag);
	    return;
	}
	c.response(cc.getParams());
    }

    /**
     * Registers a Controller under a tag, or removes it when controller is null. When the
     * terminal has an action pending, its removal lets the terminal replay its stored insert.
     */
    void setController(String tag, Controller controller) {
	if (controller != null) {
	    controllers.put(tag, controller);
	    return;
	}
	controllers.remove(tag);
	if (! terminated && terminal.isActionPending())
	    Worker.begin(new Task(terminal, new Short((short) 0), true));
    }

    // ------------------------------------------------------------------------
    // -- Requests of Control and the session manager --
    // ------------------------------------------------------------------------

    /**
     * Writes a message to the terminal.
     */
    public boolean send(String command, Hashtable params) {
	return terminal.write(command, params);
    }

    void load(Hashtable params) {
	send("controlInf", params);
    }

    void altdisp(Hashtable params) {
	send("controlInf", params);
    }

    /**
     * Sends the terminal to another server when the target is trusted.
     */
    void redirect(Hashtable params, boolean trusted) {
	if (! trusted) {
	    Log.notice("AuthRecord.redirect: untrusted target " + params.get("authipa") +
		       ", " + terminalCID + " stays");
	    return;
	}
	redirectInProgress = true;
	state = "redirect";
	terminal.write("redirectInf", params);
    }

    void annotate(String name, String value) {
	// Only names starting with "x_" are kept; they show in the status block.
	if (name.startsWith("x_"))
	    annotations.put(name, value);
    }

    /**
     * Revokes the permit; with restartToken the token starts again (a fresh connInf), else the
     * terminal is sent discInf.
     */
    public void disconnect(String cause, boolean restartToken) {
	revokePermit();
	// Without a stored insert there is nothing to restart, and the terminal gets discInf.
	if (restartToken && insertParams != null) {
	    if (! connReq(insertParams))
		Log.notice("AuthRecord.disconnect: cannot restart " + tokenName + " on " +
			   terminalCID);
	} else {
	    Hashtable p = new Hashtable(2);
	    p.put("cause", cause);
	    terminal.write("discInf", p);
	}
    }

    /**
     * The session has ended (exitFlag) or is empty. An empty session is destroyed unless the
     * session manager keeps it (n > 0); then the token starts again.
     */
    public void terminate(int n, boolean exitFlag) {
	Log.notice("AuthRecord.terminate: session " + sid + (exitFlag ? " ended" : " is empty") +
		   " on " + terminalCID);
	// A destroyed session clears permitted, so the revoke in disconnect() is skipped.
	if (! exitFlag && n <= 0 && sid != null) {
	    SessionManager sm = SessionManager.getSessionManager(sessionManagerId());
	    if (sm != null && sm.destroySession(sid))
		permitted = false;
	}
	disconnect(exitFlag ? "terminated" : "empty", true);
    }

    private void revokePermit() {
	if (! permitted)
	    return;
	// Cleared before the call, so a failed revoke is not tried again.
	permitted = false;
	SessionManager sm = SessionManager.getSessionManager(sessionManagerId());
	if (sm == null || ! sm.revoke(sid, loginName, terminalCID))
	    Log.notice("AuthRecord: cannot revoke " + sid + " on " + terminalCID);
    }

    private void disclaim() {
	if (! claimed)
	    return;
	claimed = false;
	GroupManager.disclaimToken(tokenName);
    }

    /**
     * Ends the record: revokes and disclaims, gives back the ticket, destroys its Controllers
     * and unregisters it.
     */
    public void destroy() {
	// Runs once; later calls return at once.
	if (terminated)
	    return;
	terminated = true;
	revokePermit();
	disclaim();
	giveBackTicket();
	// A copy of the Controllers leaves the table free to change while each one is destroyed.
	Vector v = new Vector();
	for (Enumeration e = controllers.elements(); e.hasMoreElements();)
	    v.addElement(e.nextElement());
	for (int i = 0; i < v.size(); i++)
	    ((Controller) v.elementAt(i)).destroy();
	controllers.clear();
	// Unregistered last, after the permit, claim and ticket are released.
	unregister();
	state = "terminated";
    }

    // ------------------------------------------------------------------------
    // -- Callback port requests --
    // ------------------------------------------------------------------------

    /**
     * Writes one block for each record, or for the one whose session id or terminal id is arg.
     */
    public static void status(Writer out, String arg) throws IOException {
	Vector v = records();
	for (int i = 0; i < v.size(); i++) {
	    AuthRecord ar = (AuthRecord) v.elementAt(i);
	    Terminal term = ar.terminal;
	    term.lock();
	    try {
		// continue still runs finally, so the terminal is always unlocked.
		if (ar.terminated)
		    continue;
		// arg matches either the terminal id or the session id.
		if (arg != null && ! arg.equals(ar.terminalCID) &&
		    (ar.sid == null || ! arg.equals(ar.sid.getId())))
		    continue;
		out.write(ar.statusBlock());
	    } finally {
		term.unlock();
	    }
	}
    }

    private String statusBlock() {
	StringBuffer sb = new StringBuffer("begin\n");
	sb.append("sessionId=").append(sid == null ? "" : sid.getId()).append('\n');
	sb.append("terminalId=").append(terminalCID).append('\n');
	sb.append("tokenName=").append(tokenName).append('\n');
	sb.append("insertToken=").append(insertToken).append('\n');
	sb.append("tokenInserted=").append(tokenInserted).append('\n');
	sb.append("address=").append(address).append('\n');
	sb.append("state=").append(state).append('\n');
	sb.append("module=").append(client == null ? "" : client.getModuleName()).append('\n');
	for (Enumeration e = annotations.keys(); e.hasMoreElements();) {
	    String name = (String) e.nextElement();
	    sb.append(name).append('=').append(annotations.get(name)).append('\n');
	}
	sb.append(terminal.getTerminalStats()).append('\n');
	sb.append(crypto.getSessionInfo()).append('\n');
	sb.append("end\n");
	return sb.toString();
    }

    /**
     * Sets each record's primary terminal id from the multihead groups.
     */
    public static void syncTerminalGroups(Hashtable cidToPrimary, Hashtable primaryToGroup) {
	Log.debug("AuthRecord.syncTerminalGroups: " + primaryToGroup.size() + " groups");
	Vector v = records();
	for (int i = 0; i < v.size(); i++) {
	    AuthRecord ar = (AuthRecord) v.elementAt(i);
	    ar.terminal.lock();
	    try {
		// Null when the terminal is in no group.
		ar.primaryId = (String) cidToPrimary.get(ar.terminalCID);
	    } finally {
		ar.terminal.unlock();
	    }
	}
    }
}
