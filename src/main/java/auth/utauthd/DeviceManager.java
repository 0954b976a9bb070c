package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One instance per device-manager daemon key. Its thread establishes the connection by callback,
 * then replays every registered session message to the daemon.
 */
public final
class DeviceManager extends DaemonManager    implements Runnable {

    private static int dmcount = 0;
    /**
     * Maps SessionId to the message last registered for it. Shared by all instances and replayed
     * in run() to each newly connected daemon.
     */
    protected static      Hashtable sidTbl = new Hashtable(4);
    
    /**
     * Returns a string corresponding to the default to-be-started daemon
     * Id, of the form "hostname:port".
     * @return a daemon Id string
     */
    public static String getDefaultId() {
    return Configuration.deviceManagerHost + ":" +
           Configuration.deviceManagerPort;
    }

    protected static synchronized boolean existsSid(SessionId sid) {
    Object obj = sidTbl.get(sid);
    if (obj != null) {
       return true;
    }else{
        return false;
    }
    }
     
    /**
     * Returns the registered manager, or creates one and waits up to 60 s for the daemon to
     * connect back. Returns null if creation, callback or connection fails, and also when a found
     * manager has lost its connection.
     */
    private synchronized DeviceManager getDeviceManager(String managerKey) {    
    DeviceManager devMgr = null;
    Log.debug("DeviceMnager.getDeviceManager: " +  "managers = " +
              managers);
    devMgr = (DeviceManager)getManager(managerKey);
    Log.debug("DeviceManager.getDeviceManager(): devMgr from Hashtbl = " + devMgr);
    if (devMgr  == null) {
        //Create a new deviceManager 
        try {
        devMgr = new DeviceManager(managerKey);
        } catch (Exception e) {
        return null;
        }

        // Holding devMgr's monitor from before the callback request until wait() means
        // setSocket(), which is synchronized on devMgr, cannot run its notifyAll() before this
        // thread is waiting.
        synchronized(devMgr) {
        Log.notice(
                     "DeviceManager.getDeviceManager: Initiate callback to utdevMgrd at "
                   + managerKey);
        // Setup a callback
        CallBack.setupCallBack(devMgr);
        if (devMgr.initiateCallback()) {
            // initiation callback succeeded
            try {
            devMgr.wait(60000); // wait up to a minute for the daemon to connect back
            } catch (InterruptedException ex) {
                Log.notice("DeviceManager.getDeviceManager: " + ex);
            }
            // Reached on timeout, interrupt or notify alike, so the connection is tested rather
            // than assumed.
            if (!devMgr.isConnected()) {
            CallBack.clearCallBack(devMgr);
            devMgr = null;
            }else {
            // Registered only once connected, so other lookups never see a half-initialised
            // manager.
            addManager(managerKey, devMgr);
            try {
                Log.debug("DeviceManger.getDeviceManager(): get gstaus");  
                // Group status is the first thing the daemon receives on the new connection.
                GroupManager.status(devMgr.socket.getOutputStream());
            }  catch (IOException ex) {
                Log.debug("DeviceManger.getDeviceManager(): get gstaus : " + ex);
            }
            }
        }else {
            // calling initiateCallback failed
            Log.debug(
                   "DeviceManager.getDeviceManager: InitiateCallBack " +
                   "failed.");
            CallBack.clearCallBack(devMgr);
            return null;
        }
        }  // synchronized
    }
    if (devMgr != null && !devMgr.isConnected()) { // broken connection
        devMgr = null;
    }
        
    return devMgr;
    }
    

    public static void init(String daemonName) {
    DeviceManager devMgr =  new DeviceManager(daemonName);
    Thread daemon = new Thread(devMgr, "deviceManager" + dmcount++);
    daemon.start();
    }
        
        
    private  DeviceManager(String name) {
    super("DeviceManager", name, Configuration.deviceManagerHost,
          Configuration.deviceManagerPort);
    }

    /**
     * Called when the daemon connects back. notifyAll() wakes the thread waiting in
     * getDeviceManager().
     */
    public synchronized void setSocket(Socket s) {
    Log.debug("DeviceManager.setSocket: " +
          "s=" + Utils.addr_normalize(s.getInetAddress().getHostAddress()) +
          "/" + s.getPort());
    socket = s;
    /* gets and write methods should be synchronized by other means */
    try {
        if (socket != null) {
        mout = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),  "8859_1"));
            Log.debug("DeviceManager.setSocket:  socket working: " + socket);
        }
    }catch (IOException e) {
        Log.unexpectedError("Cannot derive BufferedOutputStream: " + e);
        try {
        socket.close();
        }catch (IOException ee) { }
    }
    Log.debug("DeviceManager.setSocket ready: " + s);
    notifyAll();
    }
    
    /**
     * Messages are dropped when not connected. Writes are serialised on mout so lines from
     * concurrent callers do not interleave. Send failures are logged, not thrown.
     */
    public void sendMsg(String msg) {
    if (isConnected()) {
        synchronized(mout) {
        Log.debug("DeviceManager.request: \"" + msg + "\"");
        try {
            mout.write(msg);
            mout.newLine();
            mout.flush();
          Log.debug("DeviceManager.request: done sending msg to mout.");
        } catch (Exception e) {
          Log.notice("Connection dropped. " + e);
            return;
        }
        } // synchronized
    }
    }
    
    protected static synchronized void addSidToTbl(SessionId sid, String msg) {
    try {
        sidTbl.put(sid, msg);
    }catch(NullPointerException e) {
        Log.debug("DeviceManager.addSidToTbl() e = " + e);
    }
    }

    protected static void rmSidFromTbl(SessionId sid) {
    sidTbl.remove(sid);
    }

    /**
     * Probes by reading one byte with a 1 ms timeout. A timeout (InterruptedIOException) means the
     * peer is alive but idle. A return of -1 means the peer closed, so the socket is closed and
     * cleared. Any other error also clears it. Synchronized, as the socket may be cleared here.
     */
    protected synchronized boolean isConnected() {
    // could be not available, or broken, or nonexistent
    if (socket == null) {
        return false;
    }
    
    int timeOut = 0;
    try {
        timeOut = socket.getSoTimeout();
        InputStream istream = socket.getInputStream();
        
        socket.setSoTimeout(1);//1 ms
        if (istream.read() == -1) {
        // end of stream
        Log.debug("Socket is bad. End of stream");
        // set time out back to original
        socket.setSoTimeout(timeOut);
        try {
            socket.close();
        }catch (IOException ex) {
            ex.printStackTrace();
        }
        socket = null;
        return false;
        }
        Log.debug("socket still good");
        // set time out back to original
        socket.setSoTimeout(timeOut);
    }catch (InterruptedIOException ioe ) {
        try {
        socket.setSoTimeout(timeOut);
        }catch (IOException ex) { }
        return true;
    }catch (Exception e) {
        Log.debug("DeviceManager.isConnected(): not connected; error = " + e);
        try {
        socket.close();
        }catch (IOException ex) {
            ex.printStackTrace();
        }
        socket = null;
        return false;
    }
    
    return true;
    }

    /**
     * The key comes from the fields set by the constructor, so it matches the key wakeup() passed
     * to init().
     */
    public void run() {
    DeviceManager  devMgr = null;
    String managerKey = hostname + ":" + port;
        devMgr = getDeviceManager(managerKey);
        Log.debug("DeviceManager.run(): return from getDM: devMgr = " + devMgr + "");
        if (devMgr == null) {
            // device Manager is not available
            Log.debug("DevMgr not available");
            return;
        }
    
        Log.debug("DeviceManager.run() devMgr dump sidTbl: " + sidTbl);
        Enumeration sids = sidTbl.keys();
    while(sids.hasMoreElements()) {
            SessionId sid = (SessionId)sids.nextElement();
        String msg = (String)sidTbl.get(sid);
        Log.debug("DeviceManager.run(): sid = " + sid + " msg=" + msg);
            // resend each registered session message to the device manager
            try {           
                devMgr.sendMsg(msg);
            }catch(Exception e) {
                Log.debug("DeviceManager.run(): exception when request");
    }
        }
        Log.debug("DevMgr done, thread exits...");
    }
}
