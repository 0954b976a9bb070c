/*
 * Keeps a line-based text connection to the session daemon at Configuration.sessionHost and
 * sessionPort, and turns session requests (create, permit, revoke, destroy) into command lines.
 * Each caller goes through request, which queues a Hashtable in fifo and writes the line, and then
 * confirmation, which waits on that Hashtable until run, the reader thread started by setSocket,
 * stores the reply line and sets done. Lines starting with terminated, empty or callme are not
 * replies; they become AuthRecord terminate or send calls on the shared Terminator JobQueue, which
 * taskEvent runs with the record's terminal locked. Permit, revoke and destroy also update
 * DeviceManager.sidTbl and forward a message to the device manager.
 */
package auth.utauthd;

import auth.protocol.Protocol;
import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Log;
import auth.sdk.TaskListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public final class SessionManager extends DaemonManager 
    implements Runnable, TaskListener{

    private static final String SCCS_ID = 
	"@(#)SessionManager.java\t1.72 11/10/26 Acme";

    /**
     * Pending request records in the order their lines were written; run hands each plain reply
     * line to the head element, so replies must come back in the order requests were sent.
     */
    private Vector fifo = new Vector();
    /**
     * Set by cleanup when the link is lost with requests still pending; confirmation then returns
     * an empty string instead of waiting.
     */
    private boolean exitFlag = false;
    /**
     * Numbers the reader thread names (SessionManager0, SessionManager1, ...); setSocket
     * increments it for each thread it starts.
     */
    private static int smcount = 0;

    //
    // Terminator
    //
    private static Method m_terminate = null;
    /**
     * Reflection handles on AuthRecord.terminate(int, boolean) and AuthRecord.send(String,
     * Hashtable), resolved once in the static block and passed as job.method to the queue.
     */
    private static Method m_send = null;
    /**
     * One queue shared by every instance; terminate and callme submit asynchronous jobs to it,
     * passing a new SessionManager(null) whose taskEvent receives the JobQueueEntry.
     */
    private static JobQueue jobQueue = null;
    /**
     * Key under which sendMsgToDeviceManager and sendRevokeAllToDevMgr look up the DeviceManager
     * in the DaemonManager registry.
     */
    private static String devMgrId = DeviceManager.getDefaultId(); 
    /**
     * Guards the test-and-set of utauthd.attachInProgress in getSessionManager, so two threads
     * cannot both start a callback attach.
     */
    static private Object monitor = new Object();

    private AuthRecord authRecord = null;

    /** 
     * Static code block to initialize Terminator thread
     */
    static
    {
	// Runs once at class load; if either AuthRecord method cannot be found the process exits with
	// status 1, as callme and terminate depend on both.
	Log.debug("Initializing Terminator");
	try 
	{
	    //Initialise Q for Termination processing
	    jobQueue = new JobQueue("Terminator");
		
	    //Initialise methods to run in the Q. These are AuthRecord methods
	    m_terminate = AuthRecord.class.getMethod("terminate", 
	    new Class [] {Integer.TYPE, Boolean.TYPE}); 

	    m_send = AuthRecord.class.getMethod("send", 
	    new Class [] {String.class, Hashtable.class});
	} 
	catch (NoSuchMethodException e) 
	{
	    Log.configError("Cannot get AuthRecord.terminate method" + e);
	    System.exit(1);
	}
	
	Log.debug("Terminator Initialized");
    }

     public String toString()
     {
	return super.toString() + " { fifo=" + fifo + "}";
     } 

    
    /** Invoke the requested method with the
		input parameters */
    public void taskEvent(Object o) {
	// Runs one queued AuthRecord call: job.param is the record, job.method and job.args come from
	// terminate or callme. The terminal stays locked for the whole invoke and is unlocked in
	// finally, so a throwing call cannot leave it locked. If the record has no terminal the job is
	// dropped and job.done stays false.
	JobQueueEntry job = (JobQueueEntry)o;
	Log.debug("SessionManger.taskEvent:: locking terminal");
	Terminal term =  ((AuthRecord)job.param).getTerminal();
	if (term==null)
	    return;
	term.lock();
	synchronized(job) {
	    try {
		// The whole invoke runs inside synchronized(job), so result, exception and done are set
		// under the job's own lock.
		job.result = job.method.invoke(job.param, job.args);
	    }
	    catch (IllegalAccessException e) {
		// Reflective access failures, exceptions thrown by the AuthRecord method and missing
		// classes are all treated as fatal and end the process.
		Log.unexpectedError("Sessionmanager:taskEvent " +
				    job.method + " "
				    + job.args + " " + e );
		System.exit(1);
	    }
	    catch (InvocationTargetException e) {
		Log.unexpectedError("Sessionmanager:taskEvent: " +
					  job.method + " "
					  + job.args + " " + e);
		System.exit(1);
	    }
	    catch (NoClassDefFoundError e) {
                Log.unexpectedError("Sessionmanager:taskEvent: " +
                                          job.method + " "
                                          + job.args + " " + e);
                System.exit(1);
	    }
	    catch (Exception e) {
		// Any other exception is kept in job.exception; it is only logged for asynchronous jobs,
		// and terminate and callme both submit with sync false.
		job.exception = e;	
		if (!job.sync)
		    Log.unexpectedError("Sessionmanager:taskEvent: " + e);
	    } 
	    finally{
		//Always release the terminal here
		Log.debug("SessionManger.taskEvent:: releasing terminal");
		term.unlock();
	    }
	    // Set after the terminal has been unlocked, still under the job's lock.
	    job.done = true;
	}
    }

    /**
     * Forces every session recorded in DeviceManager.sidTbl to disconnect, each under its terminal
     * lock, and then empties the table; this only happens if a connected manager can be got or
     * attached for name.
     */
    public static void
    init(String name)
    {
	// Cleared first so the getSessionManager call below can start a new attach even if an earlier
	// one left the flag set.
	utauthd.attachInProgress = false;

	// A null result (attach failed or another attach running) leaves sidTbl and its sessions
	// untouched.
	SessionManager sm = (SessionManager)getSessionManager(name);
	if(sm == null)
		return;

	// Force a disconnect of every session known to the device manager
	Enumeration sids = DeviceManager.sidTbl.keys();
	while(sids.hasMoreElements()) {
	    SessionId  sessionId = (SessionId) sids.nextElement();
	    // Sessions with no record, or whose record has no terminal, are not disconnected but are
	    // still dropped by the clear below.
	    AuthRecord authRecord = AuthRecord.getBySid(sessionId);
	    if (authRecord == null)
		continue;
	    Terminal term = authRecord.getTerminal();
	    if (term!=null) {
		term.lock();
		try {
		    authRecord.disconnect("Force disconnect", true);
		} finally {
		    term.unlock();
		}
	    }
	}

	// Remove  all elements from the sidTbl
	DeviceManager.sidTbl.clear();
    }
 
    /**
     * Queues AuthRecord.terminate(n, exitFlag) without waiting for it; a submit failure is only
     * logged. The exitFlag parameter shadows the field and carries the force flag from empty.
     */
    private static void
    terminate(AuthRecord authRecord, int n, boolean exitFlag)
    {
	try {
	    jobQueue.submit(new SessionManager(null), authRecord, m_terminate, 
			    new Object [] {new Integer (n), new Boolean (exitFlag)}, 
			    false);
	} catch (Exception e) {
	    Log.unexpectedError("SessionManager.terminate: " + e);
	}
    }

    /**
     * Locks a session file by atomically creating "<path>.lock"; createNewFile returns false while
     * another holder's lock file exists. Up to 200 tries 50 ms apart gives about 10 seconds of
     * contention before null is returned. The returned File must later be passed to
     * unlockSessionFile.
     */
    private static File
    lockSessionFile(File file)
    {
	File lock = null;
	String path = file.getPath();
	lock = new File(path + ".lock");
	String prefix = "lockSessionFile(" + path + "): ";
	boolean locked = false;
        for (long i = 0; i < 200; i++) {
	    try {
		locked = lock.createNewFile();
		if (locked) {
		    break;	    /* acquired the lock */
		}
	    } catch (Exception e) {
		Log.unexpectedError(prefix + e.getMessage());
		// An exception from createNewFile ends the retries at once, so the method returns null.
		break;
	    }

	    Log.debug(prefix + "contention " + i + ", will retry in " +
		      50 + "ms");
	    try {
		// The sleep also follows the last failed attempt, before the loop ends.
		Thread.sleep(50);
	    } catch (Exception e) {
		Log.unexpectedError(prefix + e.getMessage());
	    }
	}
	if (locked)
	    Log.debug(prefix + "acquired lock");
	else
	    Log.notice(prefix + "failed to acquire lock");

	return (locked ? lock : null);
    }

    /**
     * Releases a lock from lockSessionFile by deleting its lock file, which lets the next
     * createNewFile succeed.
     */
    private static void
    unlockSessionFile(File lock)
    {
	String prefix =
	    "unlockSessionFile(" + lock.getPath() + "): ";
	try {
	    lock.delete();
	    Log.debug(prefix + "released lock");
	} catch (Exception e) {
	    Log.unexpectedError(prefix + e.getMessage());
	}
    }

    /**
     * Returns the connected manager registered under name, attaching a new one if none is
     * registered. A new attach claims attachInProgress (null if another attach holds it), asks the
     * session daemon to call back, then waits until the connection exists. Only then is the
     * manager registered and the flag cleared.
     */
    static public SessionManager
    getSessionManager(String name)
    {
	Log.debug("Getting session manager ..");
	SessionManager sm = (SessionManager)DaemonManager.getManager(name);
	
	if (sm == null) {
	    try {
		sm = new SessionManager(name);
	    }
	    catch (Exception e) {
		return null;
	    }

	    // only one attach may be in progress at a time
	    synchronized(monitor)
	    {
		if (utauthd.attachInProgress==true)
		    return null;
		else
		    utauthd.attachInProgress=true;
	    }

	    // Waiting needs sm's monitor; setSocket is synchronized on the same object, and its
	    // notifyAll ends this wait.
	    synchronized(sm) {

		Log.notice("SessionManager.getSessionManager: " +
			    "Initiate callback to utsessiond at " +
			    name);

		CallBack.setupCallBack(sm);
		if (sm.initiateCallback() == true) {
		    while( ! sm.isConnected()) {
		      try {
			Log.debug(
			    "SessionManager.getSessionManager: " +
			    "wait 5 mins");
			// 300000 ms is five minutes; a timeout only logs and checks again, so this loop has no
			// overall limit.
			sm.wait(300000);		// wait 5 mins
		       } catch (InterruptedException e) {
			    Log.unexpectedError("SessionManager.getSessionManager: " +
					      e);
		      }

		      // check if connected	
		      if ( sm.isConnected() ) {
			Log.debug("SessionManager.getSessionManager: " + 
			          "socket connected : " + sm.socket);
			// utsessiond has contacted us. Save
			// it under the given name
			DaemonManager.addManager(name, sm);

		        utauthd.attachInProgress=false;

			break;
		      }
		      Log.notice("SessionManager connection Not established yet..Continuing to wait for this connection");

	            }
	        } else {
		    Log.debug("SessionManager: " +
				"Session Mgr connection failed");
		    utauthd.attachInProgress=false;
		    return null;
	        }

	    }

	}

	// A registered manager whose link is down also gives null here.
	if(sm.isConnected())
		return sm;
	else
		return null;
    }



    /**
     * The null name is used for the throwaway listener instances handed to the job queue.
     */
    private SessionManager(String name)
    {
        super("SessionManager", name, Configuration.sessionHost,
	      Configuration.sessionPort);
    }

    /**
     * Reuses the session id recorded on disk for subCommand when readable, otherwise sends "create
     * <subCommand>" and waits. A reply "OK/create S1" splits into "OK/create" and "S1", giving
     * SessionId("S1"). Send failure, a reply not starting with OK/create (including the empty
     * string after a lost link) or an invalid id gives null.
     */
    public SessionId
    sessionFactory(String subCommand)
    {
	SessionId sid = null;

	sid = readActiveSessionId(subCommand);
	
	if (sid != null)
	    return(sid);

	String request =   "create " + subCommand;
	Log.debug("SessionManager.sessionFactory: " +
		  "sending: \"" + request + "\"");
	Hashtable job = new Hashtable(2);
	String result;
	try{
           job = request (null, request);
	   result = confirmation(job);
	} catch (Exception e){
            Log.unexpectedError("SessionManager.sessionFactory: " +
                                "Cannot send create: " + e);
            return null;
	}
	if (! result.startsWith("OK/create")) {

		    Log.unexpectedError(
		            "SessionManager.sessionFactory: " +
			    "unable to create new session: \"" +
			    result + "\"");
	    return null;
	}
		
	StringTokenizer st;
            

        st = new StringTokenizer(result, " ");
        // Skips the status token; the next token is the new session id.
        st.nextToken();
        result = st.nextToken();

	try {
	    sid = new SessionId(result);
	}
	catch (Exception me) {
	    Log.unexpectedError(
		"SessionManager.sessionFactory:" +
		"invalid SID from utsessiond: "+ me);
	    return null;
	}

	Log.debug("SessionManager.sessionFactory: " +
		"CORONA_SESSION=" + sid);

	return sid;
    }

    /**
     * Maps subCommand to a file under Configuration.tokenDir by turning its first dot into a path
     * separator, so "a.b.c" becomes tokenDir/a/b.c. The first line, read as ISO-8859-1 under the
     * file's lock, is the session id. A missing file, a lock that cannot be taken, or any read or
     * parse failure gives null.
     */
    public static SessionId
    readActiveSessionId(String subCommand)
    {
	SessionId  sid  = null;
	String separator = "" + File.separatorChar;
	// replaceFirst takes a regular expression, so the dot is escaped to match a literal dot.
	File sessionFile = new File(Configuration.tokenDir + File.separator + subCommand.replaceFirst("\\.", separator));

	if (sessionFile.exists()) {
	    BufferedReader st = null;
	    File lock = null;
			
	    try {
		lock = lockSessionFile(sessionFile);
		if (null == lock) {
		    // session file is locked, but we don't know by whom!
		    Log.notice("readActiveSessionId(" + subCommand + "): " +
			       "failed to acquire lock, SID not readable");
		} else {
		    st = new BufferedReader(
			new InputStreamReader(
			    new FileInputStream(sessionFile),
			    "8859_1"));
		    sid = new SessionId(st.readLine());
		    st.close();
		    st = null;
		}
	    } catch (Exception e) {
		try {
		    if (null != st)
			st.close();
		} catch (Exception ee) {
		}
	    }

	    // The lock is released whether or not the read succeeded.
	    if (null != lock)
		unlockSessionFile(lock);
	}

	Log.debug("readActiveSessionId " + subCommand + " " + ((null == sid)?"null":sid.partialId()) + "...");
	return sid;
    }

    /**
     * Builds the pending-request record (message, optional sid, calling thread, done false) that
     * run completes with the reply. Throws IOException when there is no writer, before the link is
     * set up or after cleanup.
     */
    private Hashtable
    request(SessionId sid, String message)
        throws IOException
    {
	Hashtable top = new Hashtable(2);

	// 
	// if mout is null do not submit any requests, throw instead
	//
	if (mout == null) {
	    throw new IOException("Session Manager connection not available..");
	}

	if (sid != null)
	    top.put("sid", sid);

	top.put("message", message);
	top.put("thread", Thread.currentThread());
	top.put("done", new Boolean(false));
	
	// The hashtable is added to the fifo under the same lock as the
	// write, so the fifo keeps the order in which requests are sent
	// out to the session manager.
	//
	synchronized (mout) {
	  // run pairs each reply with the head of fifo, so if this order differed from the write order
	  // a caller would receive another request's answer.
	  fifo.addElement(top);
	  Log.debug("SessionManager.request: \"" + message + "\"");

            mout.write(message);
            mout.newLine();
            mout.flush();
        }

	// The caller passes this record to confirmation to wait for the reply.
	return top;
    }

    /**
     * Blocks on the request record until run stores the reply and sets done, then returns the
     * reply line. After a lost link it returns an empty string, so callers' startsWith("OK/...")
     * checks fail. Interrupts are logged and the wait resumes.
     */
    private String
    confirmation(Hashtable top)
    {
        synchronized (top) {
            while (!((Boolean)top.get("done")).booleanValue())
            {
		// checked before waiting too, as the link may have gone before this wait
		if (exitFlag == true) {
		    Log.unexpectedError("SessionManager.confirmation: " + "Exiting...");
		    return "";
		}
                try {
                    top.wait();

                } catch (InterruptedException e) {
                    Log.unexpectedError("SessionManager.confirmation: " + e);
                }
            }
        }
	String result = (String)top.get("result");
	Log.debug("SessionManager.confirmation: \"" + result + "\"");
	return result;
    }

    /**
     * Handles "terminated <sid> [n]" (force true) and "empty <sid> [n]" (force false) lines from
     * run. A missing count means 0: "empty S1" gives n=0, "terminated S1 3" gives n=3. Only
     * sessions with an AuthRecord are terminated, and only when Configuration.terminateEnable is
     * set.
     */
    private void
    empty(String line, boolean force)
    {
	StringTokenizer st;
            
	st = new StringTokenizer(line, " ");
	st.nextToken();

	String sidString = st.nextToken();
	String count = null;
	try {
	    count = st.nextToken();
	} catch (NoSuchElementException ee) {
	    count = "0";
	}
	int n = Integer.parseInt(count);

	if  (sidString != null) {
	    SessionId sid;
	    try {
		sid = new SessionId(sidString);
	    } catch (Exception e) {
		    Log.unexpectedError(
			"SessionManager " +
                        (force?"terminate":"empty") +
			"(\"" + line + "\"): invalid SessionId");
		    return;
	    }
		AuthRecord authRecord =
		    AuthRecord.getBySid(sid);
		if (authRecord == null)
		    Log.notice(
			(force?"TERMINATE":"EMPTY") +
			": inactive session");
		else {
                    Log.notice(
                      (force?"TERMINATE":"EMPTY") +
                      ": ACTIVE session");
		    if (Configuration.terminateEnable)
		        terminate(authRecord, n, force);
	            else
		        Log.notice(
			  (force?"TERMINATE":"EMPTY") +
			  ": empty session cleanup is disabled");
		}
	} else { 
	        Log.unexpectedError("SessionManager.empty: " +
		    "bad argument: \"" + line + "\"");
        }
    }

    /**
     * Handles a "callme <sid> ..." line: the parsed table, without its "_command" entry and the
     * entry keyed by the sid token, is sent to that session's AuthRecord as send("callme", table)
     * through the job queue. Unknown sessions are only logged.
     */
    private void
    callme(String line)
    {
	StringTokenizer st;
	
	st = new StringTokenizer(line, " ");
	st.nextToken();

	String sidString = st.nextToken();
	Hashtable result = Protocol.parse(line);
	result.remove("_command");
	if  (sidString != null) {
	    result.remove(sidString);
	    SessionId sid;
	    try {
		sid = new SessionId(sidString);
	    } catch (Exception e) {
		Log.unexpectedError(
		    "SessionManager.callme invalid SessionId: " + line);
		return;
	    }
		AuthRecord authRecord =
		    AuthRecord.getBySid(sid);
		if (authRecord == null)
		    Log.notice(
		        "callme: inactive session " + line);
		else {
	    	    try {
            	       jobQueue.submit(new SessionManager(null), authRecord, m_send, 
	            	   new Object [] {"callme", 
			   new Hashtable (result)}, false);	    

	    	    } catch (Exception e) {
          	    Log.unexpectedError("SessionManager.callme: " + e);
	    	    }
		}
	} else { 
	        Log.unexpectedError("SessionManager.callme: " +
		    "bad argument: " + line);
        }

    }

    /**
     * Sends "permit <sid> <sessionsvr> <terminalName>" with xml appended directly, adding no
     * separator; loginName and smProxyUri are not sent to the session daemon. On an OK/permit
     * reply the device manager gets "permit S1 jo T1 P" for id S1, login jo, terminal T1 and proxy
     * P, and the same text is stored in sidTbl.
     */
    public boolean
    permit(SessionId sid, String loginName, String sessionsvr, String  terminalName, String smProxyUri, String xml)
    {
	// remove arguments which are not to be sent to sessionmgr
	String req = "permit " + sid.getId() + " " + sessionsvr + " " + terminalName;

	Log.debug("SessionManager.permit: request \"" + req + "\"");
	req += xml;
	Log.debug("SessionManager.permit: request \"" + req + "\"");
	String result;
	Hashtable job = null;
	
	try{
	    job = request(sid, req);
	}
	catch (IOException e){
	    Log.unexpectedError("SessionManager.permit: " + e);
	    return false;
	}
	result = confirmation(job);
	if (result.startsWith("OK/permit")) {
	    // notify device manager
	    sendMsgToDeviceManager(sid,"permit " + sid.getId() + " " + loginName + " " + terminalName + " " + smProxyUri, true);
	    return true;
        } else {
	    Log.unexpectedError("SessionManager.permit: " +
		    "line=\"" + result + "\"");
	    return false;
        }
    }


    /**
     * Sends "revoke <id> <terminalName>"; on an OK/revoke reply the session leaves sidTbl and the
     * device manager gets "revoke <id> <loginName>".
     */
    public boolean
    revoke(SessionId sid, String loginName, String terminalName)
    {
	String request = "revoke " + sid.getId() + " " + terminalName;
	Log.debug("revoke request: " + request);
	Hashtable job = new Hashtable();
	try {
	    job = request(sid, request);
	} catch (Exception e) {
	    Log.unexpectedError("revoke error: " + e);
	    return false;
	}

	String result = confirmation(job);
	if (result.startsWith("OK/revoke")){
	    // send revoke message to device manager
	    sendMsgToDeviceManager(sid,"revoke " + sid.getId() + " " + loginName,false);
	    return true;
	} else
	    return false;
    }

    /**
     * Sends "destroy <id>"; on an OK/destroy reply the session leaves sidTbl and the device
     * manager gets the same destroy line.
     */
    public boolean
    destroySession(SessionId sid)
    {

	// The Throwable is never thrown; it only captures the current call stack, so the debug log
	// shows which caller destroyed the session.
	Throwable stack = new Throwable
				    ("SessionManager.destroySession: ");
	stack.fillInStackTrace();
	ByteArrayOutputStream bos = new
	    ByteArrayOutputStream();
	PrintWriter ps = new PrintWriter(bos);

	stack.printStackTrace(ps);
	ps.flush();
	Log.debug(bos.toString());
		
	String s = "destroy " + sid.getId();

	Hashtable job = null;

	try {
	    job = request(sid, s);

	} catch (Exception e) {
	    Log.unexpectedError("sm destroy error: " + e);
            return false;
	    }

	String result = confirmation(job);
	if (result.startsWith("OK/destroy")) {
	    // revoke entry from device manager
	    sendMsgToDeviceManager(sid,s,false);
	    return true;
	} else
	    return false;
    }

    /**
     * Takes the socket from the daemon's callback: sets the read timeout, builds ISO-8859-1 reader
     * and writer, starts the reader thread and wakes getSessionManager's wait. It is synchronized
     * because notifyAll needs this object's monitor.
     */
    public synchronized void
    setSocket(Socket socket)
    {
	this.socket = socket;
	try {
	    // A read that times out throws SocketTimeoutException, which is not a SocketException, so
	    // run takes its general catch: cleanup without wakeup.
	    this.socket.setSoTimeout(Configuration.smtimeout);
	} catch (SocketException e) {
	    Log.unexpectedError("Cannot set socket timeout: " + e);
	}

	try {
	    min = new BufferedReader (new
		InputStreamReader(this.socket.getInputStream(),"8859_1"));
	}
	catch (IOException e) {
	    Log.unexpectedError("Cannot derive BufferedReader: " + e);
	    min = null; 
	    try {
		this.socket.close();
	    }
	    catch (IOException ee) {}
	    this.socket = null;
	}

	try {
	    if (this.socket != null) {
		// The writer is only built if the reader was built and the socket is still open.
		mout = new BufferedWriter (new
			    OutputStreamWriter(this.socket.getOutputStream(),"8859_1"));
	    }
	}
	catch (IOException e) {
	    Log.unexpectedError("Cannot derive BufferedOutputStream: " + e);
	    min = null;
	    try {
		this.socket.close();
	    }
	    catch (IOException ee) {}
	    
	}
	
	Thread t = new Thread(this,"SessionManager"+smcount++);
	t.start();

	Log.debug("SessionManager.setSocket ready: " + socket);

	this.notifyAll();
    }

    /*
     * Send a command string to the Device Manager when sessions are
     * permitted/revoked/destroyed.
     */
    private void sendMsgToDeviceManager(SessionId sid, String msg, 
	    boolean permit) {

	/*
	 * (Get a hook to the device manager)
	 */
	    DeviceManager devMgr = (DeviceManager) DaemonManager.getManager(devMgrId);

	// The existence check keeps a session from being stored twice and also stops a second permit
	// message reaching the device manager. sidTbl is updated even when no device manager is
	// registered.
	if (permit) {
	    /*
	     * We need to ensure that we don't add an entry twice
	     */
	    if (DeviceManager.existsSid(sid))
		return;

	    DeviceManager.addSidToTbl(sid,msg);
	} else {
	    DeviceManager.rmSidFromTbl(sid);
	}

	if (devMgr != null) {

	    try {
		devMgr.sendMsg(msg);
	    } catch (Exception ee){
		// Device manager send failures are only logged at debug level; the sidTbl change stands.
		Log.debug("SM.sendMsgToDeviceManager(): " + "devMgr request failed: e = " + ee);
	    }
	}
    }

    /**
     * Reader loop: each line is either a daemon notice or the reply to the oldest pending request.
     * A SocketException cleans up and calls DaemonManager.wakeup with the "host:port" key; other
     * read errors only clean up; end of stream cleans up and sends revokes for every stored
     * session.
     */
    public void run()
    {
	String result;

	while (true) {
            try {
		result = min.readLine();
		
		Log.debug("SessionManager.run(): readLine() = " + result);

            } catch (SocketException s) {
		Log.unexpectedError("SessionManager.run: " + s);

                cleanup();      // reset socket and connection data members
                DaemonManager.wakeup(Configuration.sessionHost + ":" + Configuration.sessionPort, SESSION_MANAGER);
                return;

            } catch (Exception e) {
		Log.unexpectedError("SessionManager.run: " + e);

		cleanup();
		return;
	    }
	    if (result == null) {
		Log.unexpectedError("SessionManager.run: " + "readLine returns null");

		cleanup();
		sendRevokeAllToDevMgr();
		return;
	    }
	    Log.debug("SessionManager.run: <" + result+ ">");
	    // Notices are checked before reply matching, so they never use up a pending request.
	    if (result.startsWith("terminated")) {
		empty(result, true);
		continue;
	    }
            if (result.startsWith("empty")) {
		empty(result, false);
		continue;
	    }
            if (result.startsWith("callme")) {
		callme(result);
		continue;
	    }
	    Hashtable top;
	    try {
		// A reply with no pending request is fatal and ends the process.
		top = (Hashtable) fifo.elementAt(0);
		fifo.removeElementAt(0);
	    } catch (ArrayIndexOutOfBoundsException e) {
		Log.unexpectedError("SessionManager.run: No job to match with \""
			  + result + "\" " +
			  e);
		System.exit(1);
		continue;
	    }

	    synchronized (top) {
		// Result is stored before done, both under the record's lock, so the waiter in
		// confirmation sees the result once done is true.
		top.put("result", result);
		top.put("done", new Boolean(true));
		top.notifyAll();
	    }
        }		
    }

    /*
     * Send a revoke to the Device Manager for every session in its sidTbl
     */
    private void sendRevokeAllToDevMgr() {

	/*
	 * (Get a hook to the device manager)
	 */
	    DeviceManager devMgr = (DeviceManager) DaemonManager.getManager(devMgrId);

	    // With no device manager registered nothing is sent.
	    if(devMgr == null)
		return;

        //Go over each of the entries and send the messages 
	    String msg = null;
	    String sidString = null;
	    String loginName = null;

        // Each stored message has the form "permit <sid> <login> <terminal> <proxy>"; tokens two
        // and three give "revoke <sid> <login>". Messages with fewer than three tokens are
        // skipped. The table itself is left as it is.
        Enumeration sids = DeviceManager.sidTbl.keys();                                        
        while(sids.hasMoreElements()) 
	{
	    sidString = null;
	    loginName = null;
	    try{
               SessionId  sessionId = (SessionId) sids.nextElement();                    
	       msg = (String) DeviceManager.sidTbl.get(sessionId);
	   } catch(NoSuchElementException e){
	       continue;
	   }

	    if(msg == null)
		continue;

	    StringTokenizer st;
	    st = new StringTokenizer(msg, " ");
	    if (st.hasMoreTokens())
	    {
	        //get session id and login name
		try{
	            st.nextToken();
	            sidString = st.nextToken();
	            loginName = st.nextToken();
		} catch(NoSuchElementException e){
	            continue;
		}
	    }

	    msg = "revoke " + sidString + " " + loginName;

	    /*
	     * (Notify devMgr)
	     */
	    try {
			devMgr.sendMsg(msg);
			Log.debug("SM.sendMsgToDeviceManager(): " + msg);
	    } catch (Exception ee){
			Log.debug("SM.sendMsgToDeviceManager(): " + "devMgr request failed: e = " + ee);
	    }
        }
    }

    /**
     * Drops reader and writer so later request calls throw IOException, closes the socket and
     * wakes every pending confirmation. Queued records stay in fifo.
     */
    private void cleanup()
    {
        min = null;
        mout = null;
    	try {
            socket.close();
        } catch (Exception e) {}
    
        socket = null;

        // With nothing pending exitFlag is left unchanged; new callers are stopped by request's
        // writer check.
        if (fifo.isEmpty())
            return;

        // every request still waiting for its answer gets none now
        for (int i = 0; i < fifo.size(); i++) {
            Hashtable top = (Hashtable) fifo.elementAt(i);

            synchronized (top) {
                // Set under each record's lock, so a woken waiter checks it when its loop runs
                // again and returns an empty string.
                exitFlag = true;
                top.notifyAll();
            }
        }

    }
}
