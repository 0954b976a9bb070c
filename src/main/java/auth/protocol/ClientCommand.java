package auth.protocol;

import java.util.Hashtable;

/**
 * A message received from a terminal: its command and parameters, and the line it came in.
 */
public class ClientCommand {

    /**
     * The row index is the number that getCommandType returns and is(int) tests, so moving a row
     * renumbers commands.
     */
    private static final String[][] TYPES = {
	{"infoReq", "sessionReq"},		// 0 token event
	{"infoSmartCard"},			// 1 reply to controlSmartCard
	{"keyRsp"},				// 2 reply to keyInf
	{"connRsp"},				// 3 reply to connInf
	{"discReq", "protocolErrorReq"},	// 4 the terminal is leaving
	{"discRsp"},				// 5 reply to discInf
	{"keepAliveReq"},			// 6 keepAlive with statistics
	{"keepAliveCnf", "keepAliveRsp"},	// 7 reply to keepAliveInf
	{"controlRsp"}				// 8 reply to controlInf
    };

    private String command;
    private Hashtable params;
    private int type;
    private String fullMessage = null;
    private String rawTokenId = null;

    /**
     * Builds a command from a copy of params.
     */
    public ClientCommand(String command, Hashtable params) {
	// The table is cloned here, so copy is false to avoid cloning it twice.
	this(command, (params == null) ? new Hashtable() : (Hashtable) params.clone(), false);
    }

    /**
     * With copy false the given table is used as it is.
     */
    public ClientCommand(String command, Hashtable params, boolean copy) {
	this.command = command;
	if (params == null)
	    params = new Hashtable();
	// With copy false, setParam also changes the caller's table, and the caller's changes show
	// here.
	this.params = copy ? (Hashtable) params.clone() : params;
	type = -1;
	// The first matching row wins; type >= 0 ends the outer loop.
	for (int i = 0; i < TYPES.length && type < 0; i++) {
	    for (int j = 0; j < TYPES[i].length; j++) {
		if (TYPES[i][j].equals(command))
		    type = i;
	    }
	}
    }

    public String getCommand() {
	return command;
    }

    /**
     * The type number of the command, or -1 for an unknown one.
     */
    public int getCommandType() {
	return type;
    }

    public boolean is(int type) {
	return this.type == type;
    }

    /**
     * A known command; a token event must say event=insert or event=remove.
     */
    public boolean isValid() {
	if (type < 0)
	    return false;
	if (type == 0) {
	    String event = getParam("event");
	    // Any other event, or none, makes the token event invalid.
	    return "insert".equals(event) || "remove".equals(event);
	}
	return true;
    }

    public String getParam(String key) {
	// Values put in through getParams() need not be Strings; the cast fails for those.
	return (String) params.get(key);
    }

    public boolean hasParam(String key) {
	return params.containsKey(key);
    }

    public void setParam(String key, String value) {
	params.put(key, value);
    }

    /**
     * The command's own parameter table, not a copy.
     */
    public Hashtable getParams() {
	return params;
    }

    /**
     * Returns a new table: the given entries overlaid by the command's own.
     */
    public Hashtable mergeParams(Hashtable table) {
	Hashtable merged = (table == null) ? new Hashtable() : (Hashtable) table.clone();
	// The command's own entries win on equal keys: {a=1, b=2} with own {b=3} gives {a=1, b=3}.
	merged.putAll(params);
	return merged;
    }

    public String getFullMessage() {
	return fullMessage;
    }

    public void setFullMessage(String fullMessage) {
	this.fullMessage = fullMessage;
    }

    /**
     * Captures the token "type.id" of the current parameters.
     */
    public void setRawTokenFromToken() {
	// A missing key shows as "null", e.g. "null.null".
	rawTokenId = getParam("type") + "." + getParam("id");
    }

    /**
     * The captured token, else "type.id" of the current parameters.
     */
    public String getRawTokenId() {
	// Once captured, the id stays fixed even if "type" or "id" change later.
	if (rawTokenId != null)
	    return rawTokenId;
	return getParam("type") + "." + getParam("id");
    }

    /**
     * A terminal that sends no clientRand is a legacy client.
     */
    public boolean isLegacyClient() {
	return !hasParam("clientRand");
    }

    /**
     * False only when both commands carry a namespace, or both an sn, that differ.
     */
    public boolean isConsistentWith(ClientCommand other) {
	if (other == null)
	    return true;
	return same("namespace", other) && same("sn", other);
    }

    private boolean same(String key, ClientCommand other) {
	String mine = getParam(key);
	String theirs = other.getParam(key);
	// A key missing on either side counts as agreeing.
	return mine == null || theirs == null || mine.equals(theirs);
    }

    public String toString() {
	return command + " " + params;
    }
}
