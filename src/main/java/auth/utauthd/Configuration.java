package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.ParseOptions;
import auth.sdk.Syslog;
import auth.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All state is static, set from defaults and then once by options() via loadProps.
 */
public final class Configuration {
    // Configuration parameters

    private static final String SCCS_ID =
	"@(#)Configuration.java\t1.68 09/09/02 SMI";

    static final String lineSeparator;

    static {
	lineSeparator = System.getProperty("line.separator");
    }

    // Directory where the properties file and the policy directory live
    static String configDir =
	new StringBuffer()
	    .append(File.separator)
	    .append("etc")
	    .append(File.separator)
	    .append("opt")
	    .append(File.separator)
	    .append("SUNWut")
	    .toString();

    static String tokenDir =
	new StringBuffer()
	    .append(File.separator)
	    .append("var")
	    .append(File.separator)
	    .append("opt")
	    .append(File.separator)
	    .append("SUNWut")
	    .append(File.separator)
	    .append("tokens")
	    .toString();

    static Hashtable terminals = new Hashtable(32);
    static Vector scConfigData = new Vector();

    // Properties loaded from the config file
    protected static Properties props = new Properties();

    // Module root dir (moduleDir property)
    static File root;

    // Various timeouts.

    // session auth timeout (in seconds)
    static int timeout = 60;
    /**
     * timeout, quickTimeout, cbtimeout, smtimeout and ipctimeout hold seconds until loadProps runs
     * and milliseconds after it.
     */
    static int quickTimeout = 10;

    // Misc

    // Number of worker threads.
    static int workers = 5;

    // Maximum number of clients in AUTH state.
    static int maxStarting = 3;

    // Number of controllers.
    static int controllers = 2;

    // Token equiv file name.
    static String namesFileName = null;

    // Policy

    // Policy file name.
    static String policyFileName = null;

    // The port number to use for listening
    static int port = 7009;
    static int cbport = 7010;

    // Default port on which Group Manager should listen.
    static int gmport = 7009;

    static String deviceManagerHost = "localhost";
    static int deviceManagerPort = 7011;

    // Group Manager specific configuration

    // Group Manager Keep Alive period.
    static int gmKeepAliveInterval = 20;

    static boolean enableIPv4 = true;
    static boolean enableIPv6 = false;
    static boolean enableMulticast = true;

    static String multicastAddress = null;
    static String multicastAddress6 = null;
    static int multicastTTL = 1;

    // Group Manager signature file.
    static String gmSignatureFile = null;

    // Group Manager targets: output of utgmtarget plus the gmTargets property
    static String gmTargets = null;

    // how long to wait for auth, in seconds
    static int cbtimeout = 45;

    // session timeout. in seconds
    static int smtimeout = 0;

    // ipc timeout. in seconds
    static int ipctimeout = 180;

    // allow firmware loads
    static boolean allowFWLoad = true;

    // do we wait for a debugger to connect?
    static boolean waitFlag = false;

    // are we allowing LAN connections?
    static boolean allowLANConnections = false;

    // do we enable terminate()?
    static boolean terminateEnable = false;

    // do we allow annotations?
    static boolean allowAnnotations = false;

    // do we mangle term addresses?
    static boolean termAddrIsSecret = true;

    // report every mouse drag in the desktop?
    static boolean reportAllDesktopEvents = false;

    // force the session to be started on same server
    // as where session is being initiated for.
    static boolean forceSessionLocation = true;

    // enable the setting up a group manager
    static boolean enableGroupManager = true;

    static boolean enableLoadBalancing = false;

    // enable debugging for group manager
    static int gmDebug = 0;

    // smartcard support
    static String smartcardConfigSource = null;

    // pluggable token support
    static String terminalTokensProp = null;
    static Vector terminalTokens = new Vector();

    public static final String msgTagKey = "tag";

    // authd's config file.
    static String configFile =
	new StringBuffer()
	    .append(configDir)
	    .append(File.separator)
	    .append("auth.props")
	    .toString();

    // session service server's name
    static String sessionHost = "localhost";
    static int sessionPort = 7007;
    static String sessionTypesFileName = null;

    // Policy modules (name/param records)
    static Vector modules = new Vector();

    /* TCP configuration */
    static boolean nonBlockRead = false;

    /* Syslog configuration options */
    static int logFacility = 24; // daemon
    static boolean logAddTimeStamp = false;
    static int logPriClientError = 4; // warning
    /**
     * -1 means debug logging is off.
     */
    static int logPriDebug = -1; // off
    static int logPriNotice = 5; // notice
    static int logPriWarning = 4; // warning
    static int logPriConfigError = 0; // emerg
    static int logPriUnexpectedError = 3; // err

    /**
     * Gets the properties from the configuration file, and sets some
     * parameters
     */
    static void loadProps(String fileName) throws IOException {

	if (fileName == null)
	    fileName = configFile;

	File configF = new File(fileName);

	if (!configF.exists())
	    throw new IOException(fileName);
	InputStream in =
	    new BufferedInputStream(new FileInputStream(configF));

	String absPath = configF.getAbsolutePath();

	// configDir is replaced by the directory of the file actually loaded, so with "-c
	// /tmp/x/auth.props" it becomes "/tmp/x". The sessionTypesFile, token.equiv, policy and
	// utgmtarget paths below are all built from it, so this must run before them.
	int seppos = absPath.lastIndexOf(File.separatorChar);
	if (seppos != -1)
	    configDir = absPath.substring(0, seppos);

	props.load(in);
	in.close();

	// Do this before Log.init() so we can event log configuration problems
        logAddTimeStamp = (Boolean.valueOf(props.getProperty("logAddTimeStamp", new Boolean(logAddTimeStamp).toString()))).booleanValue();
        try {
            logFacility = Syslog.mapFacility(props.getProperty("logFacility", "daemon"));
            logPriClientError = Syslog.mapPriority(props.getProperty("logPriClientError", "warning"));
            logPriDebug = Syslog.mapPriority(props.getProperty("logPriDebug", "OFF"));
            logPriNotice  = Syslog.mapPriority(props.getProperty("logPriNotice", "notice"));
            logPriWarning  = Syslog.mapPriority(props.getProperty("logPriWarning", "warning"));
            logPriConfigError  = Syslog.mapPriority(props.getProperty("logPriConfigError", "emerg"));
            logPriUnexpectedError  = Syslog.mapPriority(props.getProperty("logPriUnexpectedError", "err"));
        } catch (Exception e) {
            System.err.println("Cannot parse syslog configuration: " + e);
            System.exit(1);
        }

        // Log.init called with the appropriate parameters
        try {
            // Log.configError is used from here on, so nothing below may run before this call.
            Log.init("utauthd", logFacility, logAddTimeStamp, logPriDebug,
                     logPriClientError, logPriUnexpectedError, logPriNotice,
                     logPriWarning, logPriConfigError);
        } catch (Exception e) {
            System.err.println("Cannot initialize logging: " + e);
            System.exit(1);
        }

	// moduleDir falls back to the working directory.
	String moduleDir =
	    props.getProperty("moduleDir", System.getProperty("user.dir"));
	if (moduleDir != null) {
	    root = new File(moduleDir);
	    if (!root.exists()) {
		// This is an Error, not an IOException, so the catch in options() does not handle a
		// missing moduleDir.
		throw new Error(
		    new StringBuffer()
			.append(root)
			.append(" doesn't exist as server root")
			.toString());
	    }
	}

	// Timeouts

	// How long we wait for a client to complete authentication. In ms.
	timeout =
	    Integer.parseInt(
	    props.getProperty(
		"timeout",
		new Integer(timeout).toString()));
	// Timeouts are configured in seconds and stored in milliseconds, so timeout=60 becomes 60000.
	// Any value above 2147483 seconds overflows the int. printProps divides by 1000 again.
	timeout *= 1000;
	//	quickaccess timeout
	quickTimeout =
	    Integer.parseInt(
	    props.getProperty(
		"quickTimeout",
		new Integer(quickTimeout).toString()));
	quickTimeout *= 1000;
	// number of worker threads
	workers =
	    Integer.parseInt(
	    props.getProperty(
		"workers",
		new Integer(workers).toString()));

	// How many clients may be in AUTH state.
	maxStarting =
	    Integer.parseInt(
	    props.getProperty(
		"maxStarting",
		new Integer(maxStarting).toString()));
	// This receives the parsed maxStarting value, so it must stay after the maxStarting property
	// is read.
	AuthRecord.initTickets(maxStarting);

	// number of controllers
	controllers =
	    Integer.parseInt(
	    props.getProperty(
		"controllers",
		new Integer(controllers).toString()));

	sessionHost =
	    props.getProperty(
		"sessionHost", sessionHost);
	sessionPort =
	    Integer.parseInt(
	    props.getProperty(
		"sessionPort",
		new Integer(sessionPort).toString()));
	deviceManagerHost =
	    props.getProperty(
		"deviceManagerHost", deviceManagerHost);

        // The service lookup, not a property, overrides deviceManagerPort. A result of zero or
        // less keeps 7011.
        int devMgrPort = Utils.getPortForService("utdevmgrd", "tcp");
        if (devMgrPort > 0) {
            deviceManagerPort = devMgrPort;
        }

        Log.debug("devMgrPort = " + deviceManagerPort + " port = " + devMgrPort );
	sessionTypesFileName =
	    props.getProperty("sessionTypesFile", null);
	if (sessionTypesFileName == null) {
	    Log.configError("sessionTypesFile not specified");
	    System.exit(1);
	}
	// The value is always prefixed with configDir, even if it is already absolute. "types" becomes
	// "/etc/opt/SUNWut/types".
	sessionTypesFileName =
	    new StringBuffer()
		.append(configDir)
		.append(File.separator)
		.append(sessionTypesFileName)
		.toString();

	tokenDir =
	    props.getProperty("tokenDir", tokenDir);

	namesFileName =
	    props.getProperty("token.equiv");
	// token.equiv is optional and stays null when absent.
	if (namesFileName != null)
	    namesFileName =
		new StringBuffer()
		    .append(configDir)
		    .append(File.separator)
		    .append(namesFileName)
	    .toString();

	policyFileName =
	    props.getProperty("policy");
	if (policyFileName == null) {
	    String msg = "No policy specified";
	    System.err.print(
		new StringBuffer().append(msg).append("\n").toString());
	    Log.configError(msg);
	    System.exit(1);
	}
	// Policy files live in a "policy" subdirectory, so "p1" becomes "/etc/opt/SUNWut/policy/p1".
	policyFileName =
	    new StringBuffer()
		.append(configDir)
		.append(File.separator)
		.append("policy")
		.append(File.separator)
		.append(policyFileName)
		.toString();

	// Ports
	port =
	    Integer.parseInt(
	    props.getProperty(
		"port",
		new Integer(port).toString()));
	cbport =
	    Integer.parseInt(
	    props.getProperty(
		"cbport",
		new Integer(cbport).toString()));
	gmport =
	    Integer.parseInt(
	    props.getProperty(
		"gmport",
		new Integer(gmport).toString()));

	gmKeepAliveInterval =
	    Integer.parseInt(props.getProperty(
		"gmKeepAliveInterval",
		(new Integer(gmKeepAliveInterval)).toString()));

	enableIPv4 =
	    (Boolean.valueOf(
		props.getProperty(
		    "enableIPv4",
		    (new Boolean(enableIPv4)).toString()))).booleanValue();

	enableIPv6 =
	    (Boolean.valueOf(
		props.getProperty(
		    "enableIPv6",
		    (new Boolean(enableIPv6)).toString()))).booleanValue();

	enableMulticast =
	    (Boolean.valueOf(
		props.getProperty(
		    "enableMulticast",
		    (new Boolean(enableMulticast)).toString()))).booleanValue();

	multicastTTL =
	    Integer.parseInt(props.getProperty(
		"multicastTTL",
		(new Integer(multicastTTL)).toString()));

	// multicastAddress and multicastAddress6 default to "", not null.
	multicastAddress =
	    props.getProperty("multicastAddress",
	    "");

	multicastAddress6 =
	    props.getProperty("multicastAddress6",
	    "");

	gmSignatureFile =
	    props.getProperty("gmSignatureFile", "");

	// This runs an external program and blocks until it exits.
	String stdtargets = getGmTargets();
	
	String userTargets =
	    props.getProperty("gmTargets", "");
	
	// The comma is added only when both lists are non-empty. "a" and "b" give "a,b". "" and "b"
	// give "b".
	if ((stdtargets.length() > 0) && (userTargets.length() > 0)) {
	    gmTargets = stdtargets + "," + userTargets;
	} else {
	    gmTargets = stdtargets + userTargets;
	}

	// network parameters
	cbtimeout =
	    Integer.parseInt(
	    props.getProperty(
		"cbtimeout",
		new Integer(cbtimeout).toString()));
	cbtimeout *= 1000;

	smtimeout =
	    Integer.parseInt(
	    props.getProperty(
		"smtimeout",
		new Integer(smtimeout).toString()));
	smtimeout *= 1000;

	ipctimeout =
	    Integer.parseInt(
	    props.getProperty(
		"ipctimeout",
		new Integer(ipctimeout).toString()));
	ipctimeout *= 1000;

	allowAnnotations =
	    (Boolean.valueOf(
		props.getProperty(
		    "allowAnnotations",
		    (new Boolean(allowAnnotations)).toString()))).booleanValue();

	// misc properties
	allowFWLoad =
	    (Boolean.valueOf(
		props.getProperty(
		    "allowFWLoad",
		    new Boolean(allowFWLoad).toString())))
		.booleanValue();

	allowLANConnections =
	    (Boolean.valueOf(
		props.getProperty(
		    "allowLANConnections",
		    new Boolean(allowLANConnections).toString())))
		.booleanValue();

	// by default off
	terminateEnable =
	    (Boolean.valueOf(
		props.getProperty(
		    "terminateEnable",
		    new Boolean(terminateEnable).toString())))
		.booleanValue();

	// by default yes.
	termAddrIsSecret =
	    (Boolean.valueOf(
		props.getProperty(
		    "termAddrIsSecret",
		    new Boolean(termAddrIsSecret).toString())))
		.booleanValue();

	// by default no.
	reportAllDesktopEvents =
	    (Boolean.valueOf(
		props.getProperty(
		    "reportAllDesktopEvents",
		    new Boolean(reportAllDesktopEvents).toString())))
		.booleanValue();

	//
	// by default yes.
	forceSessionLocation =
	    (Boolean.valueOf(
		props.getProperty(
		    "forceSessionLocation",
		    new Boolean(forceSessionLocation).toString())))
		.booleanValue();


	//
	// by default yes.
	enableGroupManager =
	    (Boolean.valueOf(
		props.getProperty(
		    "enableGroupManager",
		    new Boolean(enableGroupManager).toString())))
		.booleanValue();

	enableLoadBalancing =
	    (Boolean.valueOf(
		props.getProperty(
		    "enableLoadBalancing",
		    new Boolean(enableLoadBalancing).toString())))
		.booleanValue();

	// debug level
	gmDebug =
	    Integer.parseInt(props.getProperty(
		"gmDebug",
		(new Integer(gmDebug)).toString()));

	smartcardConfigSource =
	    props.getProperty(
		"smartcardConfigSource");
	if (smartcardConfigSource != null) {
            // An empty smartcardConfigSource is treated like an unset one.
            if (smartcardConfigSource.length() == 0)
	        smartcardConfigSource = null;
	}

	// Top level properties
	terminalTokensProp =
	    props.getProperty("terminalTokens");
	if (terminalTokensProp != null) {
	    StringTokenizer st =
		new StringTokenizer(terminalTokensProp);
	    // terminalTokens is whitespace-separated and lower-cased. "Foo BAR" adds "foo" and "bar".
	    while (st.hasMoreElements())
		// Force lower-case.
		Configuration.terminalTokens.add(
		    st.nextToken().toLowerCase());
	}
	// The pseudo token type is always supported
	terminalTokens.add("pseudo");

	nonBlockRead = (Boolean.valueOf(
			props.getProperty(
			"nonBlockRead",
			(new Boolean(nonBlockRead)).toString()))).booleanValue();

	// Load the policy modules
	loadPolicy(policyFileName);
    }

    private static String getGmTargets() {
	
	String utgmtargetstr =
	    new StringBuffer()
	    .append(configDir)
	    .append(File.separator)
	    .append("basedir")
	    .append(File.separator)
	    .append("sbin")
	    .append(File.separator)
	    .append("utgmtarget").toString();

	String[] utgmtargets = {utgmtargetstr, "-x"};
	Process utgmprocess = null;

	String retval = null;
	
	try {
	    utgmprocess = Runtime.getRuntime().exec(utgmtargets);
	} catch (IOException e) {
	    System.err.println(
		utgmtargetstr + ": " + e);
	}

	if (utgmprocess != null) {
	    BufferedReader utgmtargetin =
		new BufferedReader(
		    new InputStreamReader(utgmprocess.getInputStream()));
	    
	    try {
		// Only the first line of output is used. When the program is missing or prints nothing,
		// the result is "".
		retval = utgmtargetin.readLine();
	    } catch (IOException e) {
		System.err.println("getGmTargets/readLine: " + e);
	    }
	    
	    try {
		utgmtargetin.close();
	    } catch (IOException e) {
		System.err.println("getGmTargets/close: " + e);
	    }
	    
	    // Wait for the process to exit, retrying if interrupted
	    boolean result = false;
	    // Interrupts are swallowed, so this returns only once the child has exited.
	    while (!result) {
		try {
		    utgmprocess.waitFor();
		    result = true;
		} catch (InterruptedException ie) { }
	    }
	}

	if (retval == null)
	    retval = "";

	return retval;
    }

    /**
     * Load the policy modules, one module name and parameter per line
     */
    private static void loadPolicy(String policyFileName) {

	BufferedReader in = null;
	File inf = new File(policyFileName);

	if (!inf.exists()) {
	    Log.configError("Policy file does not exist: " +
			    policyFileName);
	    // Policy problems end the process instead of being returned to the caller.
	    System.exit(1);
	}
	try {
	    in = new BufferedReader(new FileReader(inf));
	} catch (Exception e) {
	    Log.configError(e + ": " + policyFileName);
	    System.exit(1);
	}

	String line = null;

	try {
	    while ((line = in.readLine()) != null) {
		String mname = null;
		String mparam = null;
		// Skip empty lines
		if (line.length() == 0)
		    continue;

		// Skip comments
		if (line.startsWith("#"))
		    continue;
		// Module name: first word on line
		// Module param: string after first word, up to end of line
		int divider = -1;
		// A space is looked for before a tab. "a\tb c" therefore splits into name "a\tb"
		// and param "c".
		if ((divider = line.indexOf(' ')) != -1) {
		    mname = line.substring(0, divider);
		    mparam = line.substring(divider).trim();
		} else if ((divider = line.indexOf('\t')) != -1) {
		    mname = line.substring(0, divider);
		    mparam = line.substring(divider).trim();
		} else {
		    // A line with no space or tab is a module with an empty parameter.
		    mname = line;
		    mparam = "";
		}

		// Add to module record
		Hashtable record = new Hashtable(2);
		record.put("name", mname);
		record.put("param", mparam);
		// Each record holds "name" and "param" keys, in file order. printProps reads them back the
		// same way.
		modules.addElement(record);
	    }
	    in.close();
	} catch (Exception e) {

	    Log.configError(
	    "Error while reading policy file " +
		policyFileName +
		": " + e);
	    System.exit(1);
	}
    }

    static void printProps() {
	Log.debug("PROPERTIES:");
	Log.debug("\tmoduleDir=" + root);
	Log.debug("\tport=" + port);
	Log.debug("\ttimeout=" + timeout / 1000);
	Log.debug("\tquickTimeout=" + quickTimeout / 1000);
	Log.debug("\tsmtimeout=" + smtimeout / 1000);
	Log.debug("\tcbtimeout=" + cbtimeout / 1000);
	Log.debug("\tipctimeout=" + ipctimeout / 1000);
	Log.debug("\tworkers=" + workers);
	Log.debug("\ttoken.equiv=" + namesFileName);
	Log.debug("\tsessionHost=" + sessionHost);
	Log.debug("\tsessionPort=" + sessionPort);
	Log.debug("\tdeviceManagerHost=" + deviceManagerHost);
	Log.debug("\tdeviceManagerPort=" + deviceManagerPort);
	Log.debug("\tsessionTypesFileName=" + sessionTypesFileName);
	Log.debug("\tModules configured =");
	// The modules list is printed after gmSignatureFile and gmTargets, not right under this
	// heading.
	Log.debug("\tgmSignatureFile=" + gmSignatureFile);

	Log.debug("\tgmTargets=" + gmTargets);
	int i = 0;
	for (Enumeration e = modules.elements();
	    e.hasMoreElements();
	    i++) {
	    Hashtable record = (Hashtable) e.nextElement();
	    String mname = (String) record.get("name");
	    String mparam = (String) record.get("param");
	    Log.debug("\t" + i + ": " + mname + " " + mparam);
	}
    }

    public static void options(String[] args) {
	Enumeration e = null;

	String portOpt = null;

	ParseOptions argOpt = null;

	argOpt = new ParseOptions(args, "c:p:w");
	for (e = argOpt.keys(); e.hasMoreElements();) {
	    Character option = (Character) e.nextElement();
	    Object val = argOpt.getValue(option);

	    switch (option.charValue()) {
	    case 'c' :
		// -c must be seen before loadProps so the chosen file is the one loaded.
		configFile = (String) val;
		break;
	    case 'p' :
		portOpt = (String) val;
		break;
	    case 'w' :
		waitFlag = true;
		break;
	    case '?' :
	    default :
		// For '?' only the second message is printed, using the text ParseOptions recorded in
		// errorOpt.
		if (option.charValue() != '?')
		    System.err.print("Invalid option '" + option + "'\n");
		System.err.print(
		    "Invalid option: \""
			+ argOpt.errorOpt
			+ "\"\n"
			+ "Valid options are:\n"
			+ "\t-c propertiesFileName\n"
			+ "\t-p port"
			+ "\t-w # wait for debugger attach"
			+ "\n");
		System.exit(1);
	    }
	}

	try {
	    // Integer.parseInt throws an unchecked NumberFormatException on a non-numeric value. It is
	    // not caught here and escapes options().
	    Configuration.loadProps(configFile);
	} catch (IOException ie) {
	    String msg = "Cannot read properties file: " + ie;
	    System.err.println(msg);
	    System.exit(1);
	}

	printProps();

	// -p is applied after loadProps, so it overrides the port property.
	if (portOpt != null)
	    port = Integer.parseInt(portOpt);
    }

    public static int getGMKeepAliveInterval() {
	return gmKeepAliveInterval;
    }
}
