/*
 * Java side of a native library that reports group host status and session lists, and that claims
 * or checks tokens and addresses. status writes a host report onto a caller's stream in Latin-1: a
 * "numhosts" line, then for each host its host line, interface lines and load line, then
 * "endhosts". When Configuration.enableGroupManager is false it writes "disabled" instead.
 * tokenStatus fills the token, insert token and address from the session's AuthRecord under the
 * terminal's lock before asking the native sessionList. init runs the native groupManager on a new
 * thread and prints its result.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class GroupManager extends Thread {
 
    private static final String SCCS_ID = "@(#)GroupManager.java\t1.29 09/03/12 EXM";

    static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // call; a missing library makes class initialization fail.
        System.loadLibrary("utgrpmgr");
    }

    private String status;

    /**
     * The GroupManager is passed as the Runnable of a separate named thread, so run executes on
     * that thread.
     */
    public static void init() {
    GroupManager gm = new GroupManager();
    Thread t = new Thread(gm, "GroupManager");
    t.start();
    }

    public static native String whichServer(String sessionID, String hostName,
                                            String address, String portNum);
    
    public static native String findPrimary(String hostName, String user);

    /**
     * Lines from the native calls are written without adding a line break, so their line endings
     * come from the native strings. For 2 hosts, the first with 3 interfaces, the output is
     * "numhosts 2", host line, 3 interface lines, load line, the second host's lines, then
     * "endhosts".
     */
    public static void status(OutputStream outStream) 
    throws IOException {
    OutputStreamWriter out;
    try {
        // The writer is only flushed, never closed, so the caller's stream stays open.
        out = new OutputStreamWriter(outStream, "8859_1");
    } catch (UnsupportedEncodingException e) {
        Log.configError("during status: " + e);
        return;
    }
        
    if (Configuration.enableGroupManager) {
        int numHosts = groupNumHosts();
        out.write("numhosts " + numHosts + "\n");
        for (int i = 0; i < numHosts; i++) {
        out.write(groupHostLine(i));
        int n = groupNumIfs(i);
        for (int j = 0; j < n; j++) {
            out.write(groupIntfLine(i, j));
        }
        out.write(groupLoadLine(i));
        }
        out.write("endhosts\n");
    }else {
        out.write("disabled\n");
    }
    out.flush();
    }

    public static void tokenStatus(OutputStream outStream, String token,
                   String sid)
    throws IOException {
        
    String addr = "";
        SessionId sessionId = null;
            
        // A sid that cannot be parsed leaves sessionId null, and the raw sid string is then used
        // as the address.
        try{
            sessionId = new SessionId(sid);
        }catch (Exception e){
            sessionId = null;
        }

    Log.notice("tokenStatus " + token);   
    OutputStreamWriter out;
    try {
        out = new OutputStreamWriter(outStream, "8859_1");
    } catch (UnsupportedEncodingException e) {
        Log.configError("during status: " + e);
        return;
    }

    // Defaults to the caller's token and is replaced from the session's record when one is found.
    String insertToken = token;
    if (sessionId != null){
            AuthRecord ar = AuthRecord.getBySid(sessionId);
            if (ar != null) {
               Terminal term = ar.getTerminal();
               if (term != null) {
                  // The record's fields are read while the terminal lock is held, and the finally
                  // block releases it even if a read throws.
                  term.lock();
                  try{
                     addr = ar.getIPAddress();
                     if (token == null) {
                        token= ar.tokenName;
                     }
                     insertToken = ar.insertToken;
                  } finally{
                     term.unlock();
                  }
               }
            }
        }else if (sid != null){
            addr = sid;
        }
    
    //token might have been set in the above if statement
    if (token == null) {
       // The reply to a null token ends at this point, even when the group manager is disabled.
       out.write("no token for sid\n");
            out.flush();
            return;
        }
        if (Configuration.enableGroupManager) {            
            out.write(sessionList(token,insertToken,addr));
        }else {
            out.write("disabled\n");
        }
        out.flush();
    }

    public static String listSessionsByToken(String token) {
    // Uses the token as its own insert token and passes no address.
    return sessionList(token, token,"");
    }

    public static native boolean claimToken(String token);
    public static native boolean disclaimToken(String token);
    public static native boolean isNetworkAllowed(String addr);

    public void run() {
    // Keeps the native result in the instance field and prints it to standard output.
    this.status = groupManager();
    System.out.println(status);
    }

    private static native String sessionList(String token,String insertToken,
                                                String addr);
    private static native String groupManager();
    private static native int groupNumHosts();
    private static native String groupHostLine(int host);
    private static native int groupNumIfs(int host);
    private static native String groupIntfLine(int host, int iface);
    private static native String groupLoadLine(int host);

    
}
