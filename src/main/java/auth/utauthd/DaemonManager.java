/*
 * Base for a client of an external daemon that is reached at a host and port. It keeps a
 * class-wide registry of managers keyed by "host:port" strings. initiateCallback opens a
 * short-lived socket to the daemon and sends a one-line "callback" request naming the local
 * callback port and this manager's cookie. It then reads a one-line status reply, and subclasses
 * receive the daemon's later connection through setSocket. wakeup is the static entry point when a
 * daemon announces itself: it checks the id against the configuration, drops any registered
 * manager whose connection is gone, and hands the key to DeviceManager.init or
 * SessionManager.init.
 */
package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class DaemonManager  implements EventListener  {
    
    /**
     * The constructor replaces this default with its argument, or with the host part of the
     * manager id.
     */
    protected String hostname = "localhost";
    protected int port;
    protected String cookie;
    /**
     * Stays null until a subclass's setSocket stores the daemon's connection; the base isConnected
     * treats null as not connected.
     */
    protected Socket socket = null; // socket connection to Daemon 
    /**
     * wakeup compares its server type argument against these two names to choose the configured
     * host and port and the init path.
     */
    protected static String DEVICE_MANAGER = "utdevmgrd";
    protected static String SESSION_MANAGER = "utsessiond";
    protected Object waitMonitor = new Object();
 
    /* gets and write methods should be synchronized by other means */
    protected BufferedWriter mout = null;   
    protected BufferedReader min = null;   
    
    protected String managerName;
    protected String managerId;    

    /**
     * Keys are "host:port" strings such as the one wakeup builds; Hashtable rejects null keys and
     * values.
     */
    protected static Hashtable managers = new Hashtable(2);

    public String getName(){
    return managerName;
    }
    
    /**
     * Returns null when nothing is registered under the key.
     */
    public static synchronized DaemonManager getManager(String managerKey) {
    return (DaemonManager)managers.get(managerKey);
    }

    public static synchronized void removeManager(String managerKey) {
    managers.remove(managerKey);
    }

    /**
     * Replaces any manager already stored under the same key; a null key or manager makes
     * Hashtable.put throw, which is logged so that nothing is stored.
     */
    public static synchronized void addManager(String managerKey, 
                           DaemonManager devMgr) {
        Log.debug("DaemonManager.addManager(): manager = " + devMgr);
    
    try {
        managers.put(managerKey, devMgr);
    }catch(NullPointerException e) {
        Log.debug("DaemonManager.addManager(): exception e = " + e);
    }
    }

    /**
     * A non-null managerId overrides hostname and port, for example "hostA:7011" gives hostname
     * "hostA" and port 7011; with a null id the id is built instead, for example "localhost:7011".
     * Each instance gets its own cookie from Utils.makeCookie.
     */
    protected DaemonManager(String managerName, String managerId,
                            String hostname, int port) {
    this.managerName = managerName;
    this.managerId = managerId;
    this.hostname = hostname;
    this.port = port;
    if (managerId != null) {
        // a manager id has the form "hostname:port"
        StringTokenizer idTokens = new StringTokenizer(managerId, ":");
        String idHost = idTokens.nextToken();
        if (idHost != null) {
        this.hostname = idHost;
        }
        String idPort = idTokens.nextToken();
        if (idPort != null) {
        // A port part that is not numeric throws NumberFormatException out of the constructor.
        this.port = Integer.valueOf(idPort);
        }
    } else {
        this.managerId = this.hostname + ":" + this.port;
    }
    cookie = Utils.makeCookie();
    }

    /**
     * Returns true only when the reply is exactly "OK/callback". The request socket is closed on
     * every path, so any lasting link must come from a separate connection the daemon opens back
     * to Configuration.cbport.
     */
    protected boolean initiateCallback() {
    String myHostname = "localhost";
    int myPort =  Configuration.cbport;
    String myCookie = cookie;
    BufferedWriter out = null;
    BufferedReader in = null;
    Socket s = null;
    
    // open socket connection with Daemon
    Log.debug(managerName + ".initiateCallback(): open socket : hostname= " + 
              hostname + "; port= " + port );
    try {
        // On failure s is still null here, so cleanup does nothing and the method returns false.
        s = new Socket(hostname, port);
    } catch (IOException e) {
        Log.unexpectedError(managerName + ".initiateCallBack: " +
                    "Socket failed:" + e);
        cleanup(s); 
        return false;
    }
    /*
     * Set the read timeout to 5 seconds.
     */
    Log.debug("set timeout & get input , output streams");
    try {
        String response;
        
        // A 5 second read timeout keeps readLine from blocking indefinitely; a timeout arrives as
        // an IOException and ends in the catch below, returning false.
        s.setSoTimeout(5000);
        out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
                                "8859_1"));
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), 
                                "8859_1"));
        String callbackReq = "callback " + myHostname + " " + myPort +
            " " + myCookie;
        // The log line shows a placeholder so the cookie value stays out of the log.
        Log.debug("Sending request: \"callback " + myHostname + " " + myPort +
                  " <cookie>\" to " + hostname + ":" + port);
        out.write(callbackReq);
        out.newLine();
        out.flush();
        Log.debug("Waiting for response");
        // readLine gives null if the daemon closes without replying, which falls through to the
        // unknown response branch.
        response = in.readLine();
        Log.debug("Received response: \"" + response + "\"");

    Log.debug(managerName + ".initiateCallback: response: \"" + response +"\" ");
    
    // Pairs the daemon host with the local callback port, not with the daemon's port.
    String destString = managerName + ".initiateCallback " +
        hostname + ":"  + myPort + " ";
    
    if ("OK/callback".equals(response)) {
        Log.notice(destString + "established communication");
        return true;
    } else if ("ERR/NotPermitted".equals(response)) {
        Log.unexpectedError(destString + "is not configured to talk to this utauthd");
    } else if ("ERR/Duplicate".equals(response)) {
        Log.configError(destString + "claims to be already connected");
    } else if ("ERR/ConnectFail".equals(response)) {
        Log.unexpectedError(destString + "was not able to talk to this utauthd");
    } else {
        Log.unexpectedError(destString + "unknown response: \"" +
                        response +"\"");
    }
    } catch (IOException e) {
        in = null;
        out = null;
        Log.unexpectedError(managerName + ".initiateCallback: during send: " + e);
    }finally {
    // Runs even after the true return above, so the request socket is always closed.
    cleanup(s);
    }
    return false;
    }

    public
    abstract
    void setSocket(Socket s);

    /**
     * Only a null check here; DeviceManager overrides this with a read probe that can also clear
     * the socket.
     */
    protected boolean isConnected() {
    // could be not available, or broken, or nonexistent
    return (socket!= null);
    }
    
    /**
     * The cookie is masked in this string, as in the debug log.
     */
    public String toString() {
    String retStr = 
        "{managerName=" + managerName + ","+
        "managerId=" + managerId + "," +
        "hostname=" + hostname + "," +
        "port=" + port + "," +
        "cookie=<cookie>," +
        "socket=" + socket + "," +
        "min=" + min + "," +
        "mout=" + mout+ "," +
        "}";
    
    return retStr;
    }
    
    /**
     * A device daemon manager is waiting on a daemon thread to connect 
     * it back. This call turns a newly available daemon back to the 
     * manager that needs it.   
     * @param daemonName the daemon id, of the form "hostname:port"
     */
    public static void wakeup(String daemonName, String serverTypeName) {
        String configHostName ;
        int configPort;

    // "host1:7011" splits into "host1" and "7011"; a missing part or a non-numeric port is logged
    // and the call returns without doing anything.
    StringTokenizer IpPort = new StringTokenizer(daemonName, ":");
    String tmpHostName = null;
    int tmpPort = 0;
    
        try {
        tmpHostName = IpPort.nextToken();
        String portStr = IpPort.nextToken();
        tmpPort =  Integer.parseInt(portStr);
    } catch (NoSuchElementException e) {
            Log.unexpectedError("wakeup: malformed daemon Id name: " + e);
            return;
        } catch (NumberFormatException  e) {
            Log.unexpectedError("wakeup: malformed daemon Id name: " + e);
            return;
    }
        
        Log.debug ("wakeup: tmpHostName = " + tmpHostName + ", port = " +
               tmpPort );
    if (serverTypeName.equals(DEVICE_MANAGER)) {
            configHostName = Configuration.deviceManagerHost;
            configPort = Configuration.deviceManagerPort;
    }else if (serverTypeName.equals(SESSION_MANAGER)) {
            configHostName = Configuration.sessionHost;
            configPort = Configuration.sessionPort;
            
        }else {
            Log.unexpectedError("wakeup:Unknown server: " +serverTypeName);
            return;
    }
    
        Log.debug("configHostName = " + configHostName + ", " +
              "configPort = " + configPort );
    // The reported port must equal the configured port for that server type exactly; only the host
    // may differ, and only through checkHostName.
    if (tmpPort != configPort) {
            Log.unexpectedError("wakeup:Unknown server port: " +tmpPort);
            return;
    }
    
        String retStr;
        
    if (tmpHostName.equals(configHostName)) {
            retStr = tmpHostName;
    }else{
            retStr = checkHostName(tmpHostName, configHostName);
    }
    
        // Null means checkHostName could not match the host to the configuration, so the
        // announcement is ignored.
        if (retStr == null) {
            return ;
    }
        
        // Built from the matched name, so a daemon reporting a local alias is keyed under the same
        // name the configuration uses.
        String mgr_key = retStr + ":" + tmpPort;
    
        Log.debug ("wakeup: hostName = " + retStr );
        DaemonManager daemonMgr = getManager(mgr_key);
        Log.debug("DaemonManager.wakeup(): found Mgr = " + daemonMgr);
    // A still-connected manager means the daemon is already served and nothing is restarted;
    // otherwise the stale manager is cleared and unregistered so that init starts a fresh one.
    if (daemonMgr != null) {
            if (daemonMgr.isConnected()) {
                Log.debug("daemon " + serverTypeName + " exits");
                return;
            }
        daemonMgr.socket = null; // force initialization
            removeManager(mgr_key);
    }
        
    // The earlier branch already returned on an unknown type, so one of the first two branches
    // runs here.
    if (serverTypeName.equals(DEVICE_MANAGER)) {
        Log.debug("call DevMgr daemon " +serverTypeName + " init ");
        DeviceManager.init(mgr_key);
    }else if (serverTypeName.equals(SESSION_MANAGER)) {
        Log.debug("call Session daemon " +serverTypeName + " init ");
        SessionManager.init(mgr_key); 
    }else {
        Log.unexpectedError("Unknown server: " +serverTypeName);
    }
    }

    
    /**
     * Accepts a mismatched name only through the local host. If the configured host is
     * "localhost", the reported host must resolve to the same address as
     * InetAddress.getLocalHost(), and "localhost" is returned. If the reported host is
     * "localhost", the configured host must resolve to the local address, and the configured name
     * is returned. Every other case, and any resolution failure, gives null.
     */
    private static String checkHostName(String hostName, String configHostName) {
        InetAddress addr = null, localMachine = null, configMachine = null;
        try {
            addr = InetAddress.getByName(hostName);
            localMachine = InetAddress.getLocalHost();
            configMachine = InetAddress.getByName(configHostName);
        }catch(Exception e) {
            Log.unexpectedError("wakeup: cannot check host name" + hostName 
                                + ", error = " + e);
            return null;
        }
        
        if (configHostName.equals("localhost")) {
            if (addr.equals(localMachine)) {
                return "localhost";
            }else {
                Log.unexpectedError("wakeup: unknown hostName: " +hostName);
            }
        }else {
            if (hostName.equals("localhost")) {
                if (configMachine.equals(localMachine)) {
                    return configHostName;
                }
            }else{
                Log.unexpectedError("wakeup: unknown hostName: " +hostName);
            }
        }
        return null;
    }

    /**
     * Close errors are ignored.
     */
    private void cleanup(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
            }
            s = null;
        }
    }
}
