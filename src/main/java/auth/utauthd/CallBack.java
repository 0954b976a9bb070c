/*
 * Accepts connections on one loopback server socket and runs each on a worker task that reads a
 * single command line and dispatches on its first space- or tab-separated token. An "attach" with
 * a matching cookie hands the socket to a registered DaemonManager, and a valid "control" hands it
 * to a Control object; every other command writes its reply, if any, and closes the socket. Shared
 * static state is the DaemonManager registry filled by setupCallBack, the singleton created by
 * init, and the debuggerWait monitor that links waitForDebugger to the "continue" command. init
 * must run before any connection can be served.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.User;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

//==================================================================================================
// CallBack:: Callback is an API for receiving commands from the GroupManager and DaemonManger.  This
//            class creates a ServerSocket on which Daemon and GroupManager clients connect and send
//            commands.
//==================================================================================================

public class CallBack implements Runnable, TaskListener
{
    /**
     * Suffix for the accept thread's name; only init increments it, and init starts a thread only
     * while callBack is null.
     */
    private static int cbcount = 0;
    private ServerSocket callBackSocket;
    /**
     * DaemonManagers searched by attach in insertion order; static, so shared by every connection
     * and worker.
     */
    private static Vector daemonManagers = new Vector();
    private static CallBack callBack = null;
    /**
     * Monitor on which waitForDebugger blocks until a "continue" command calls notifyAll.
     */
    private static Object debuggerWait = new Object();

    /**
     * Removing first keeps a manager from appearing twice, so attach sees each manager at most
     * once.
     */
    public static void setupCallBack(DaemonManager dm)
    {
	Log.debug(" call setupCallBack with dm : " + dm);
	clearCallBack(dm);
	daemonManagers.addElement(dm);
    }

    public static void clearCallBack(DaemonManager dm)
    {
	Log.debug(" call clearCallBack with dm : " + dm);
	daemonManagers.removeElement(dm);
    }

    /**
     * Only the first call binds a socket and starts the accept thread; later calls ignore their
     * port.
     */
    public static void init(int port)
    {
        if (callBack == null) {
	    callBack = new CallBack(port);
            new Thread(callBack, "CallBack" + cbcount++).start();
        }
    }

    /**
     * Reached only through init; if the port cannot be bound, the whole process exits with status
     * 1.
     */
    private CallBack(int port)
    {
        if (callBack != null)
            Log.configError("attempt to instantiate CallBack 2nd time.");

	try {
	    // Only this machine talks to the callback port: the daemons are asked to call back
	    // "localhost", and administrators and sessions run here.
	    callBackSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}
	catch (IOException e) {
	    Log.configError("Cannot open call back socket on port " + port + ": " + e);
	    System.exit(1);
	}
    }

    /**
     * The no-argument constructor only logs an error and opens no socket.
     */
    private CallBack()
    {
	Log.unexpectedError("attempt to instantiate CallBack()");
    }
  
    /**
     * Each accepted socket gets Configuration.cbtimeout and is wrapped in a Task with this
     * listener, so the worker later calls taskEvent with it. A SocketException while the server
     * socket is still open is logged and the loop keeps accepting; once that socket is closed the
     * thread ends.
     */
    public void run()
    {
	Socket s = null;

	Log.debug("CallBack.run()");

        while (true) {
	    try {
		s = callBackSocket.accept();
                s.setSoTimeout(Configuration.cbtimeout);
		Log.debug("CallBack accept: socket s = " + s);
                Worker.begin(new Task(this, s, false));
	    } catch (SocketException e) {
		cleanup(s);
		s = null;
		if (callBackSocket != null && !callBackSocket.isClosed()) // we were not interupted 
		    Log.unexpectedError("TCP error, cannot accept on socket: " + e +
					" : CallBack thread recovered from the error and Continuing..");
                else {  // Interupted by external (within utauth) 
                        // Destroy/shutdown senario.    
                    Log.unexpectedError("TCP error, cannot accept on socket: " + e +
                                        " : CallBack thread cannot continue");
                    return;
                } //else        
	    }
	    catch (IOException e) { // exit the CallBack thread.
		Log.unexpectedError("I/O error, cannot accept on socket: " + e +
				    " : CallBack thread cannot continue"); 
		cleanup(s);
		return;
	    } //catch      
	} //while true
    }


    /**
     * task.param is the socket accepted in run. After reading one line, each branch closes the
     * socket itself except when ownership moves on: a successful attach leaves it with a
     * DaemonManager and a successful control leaves it with Control.
     */
    public void taskEvent(Object object)
    {
        Task task = (Task)object;
        Socket s = (Socket)(task.param);

	Socket cb = null;
	
	try {
	    cb = s;
	    BufferedReader br = null;

	    /******************************************************************
	     *
	     * Read command and process it.  All command handlers are
	     * responsible for closing the socket.
	     */

	    String input = "", command = null;

	    try {
		// ISO-8859-1 maps every byte to one character, so no input byte sequence fails to decode.
		br = new BufferedReader(new InputStreamReader(cb.getInputStream(), "8859_1"));
		// Overrides the accept-time cbtimeout for this first read only.
		cb.setSoTimeout(15000); // give up the read after 15 seconds
		input = recv(br); // read one command line
		// an attach carries the daemon's cookie, which is not logged
		Log.debug("CB.taskEvent: input = " +
			  (input != null && input.startsWith("attach") ? "attach <cookie>" : input));
		// Zero disables the timeout, so handlers that keep the socket, such as attach and control,
		// can block on it indefinitely.
		cb.setSoTimeout(0); // reset socket timeout to allow blocking mode

	    } //try

	    catch (Exception e) {
		Log.unexpectedError("CB.taskEvent:read failed : e = " + e);
		cleanup(cb);
		return;
	    }               //catch

            // readLine returns null when the peer closes before completing a line.
            if (input == null) { // EOF, some sort of error
		cleanup(cb);
		return;
	    }

	    // For "tstatus 12 srv1" the command is "tstatus" and the handler then reads "12" and
	    // "srv1"; a blank line has no token and is rejected as malformed.
	    StringTokenizer st = new StringTokenizer(input, " \t");
	    command = null;
	    
	    try {
		command = st.nextToken();
		Log.debug("CallBack: command=" + command);
	    }
	    catch (NoSuchElementException e) {
		Log.unexpectedError("CallBack: malformed command");
		cleanup(cb);
		return;
	    }//catch
	    
	    if (command.equals("attach")) {
		if (!attach(cb, input, st)) {
		    cleanup(cb);
		    cb = null;
		}
		return;
	    }
	    
	    if (command.equals("wakeup")) {
		wakeup(input, st);
		cleanup(cb);
		return;
	    }
	    
	    if (command.equals("status") || 
		command.equals("dstatus")) { // 'status' == 'dstatus'
		/****************************************************************
                  Argument to 'status' or 'dstatus' is desktop (session) id
		  OR dtu cluster-id; if no argument set arg==null.  arg == null
		  implies a request for all status.
		  ****************************************************************/
		String arg = null;
		// A missing argument leaves arg null, which asks for the status of everything.
		try { arg = st.nextToken(); } catch (NoSuchElementException e) {}
		try {
		    status(cb, arg);
		} catch (IOException ioe) {
		    Log.unexpectedError("Callback:: status : "+ioe.getMessage());
		    ioe.printStackTrace();
		}
		cleanup(cb);
		cb = null;
		return;
	    }

	    if (command.equals("ustatus")) {
		try { userStatus(cb.getOutputStream()); } catch (Exception e) {
		    Log.unexpectedError("CallBack: ustatus: " + e);
		}
		cleanup(cb);
		cb = null;
		return;
	    }

	    if (command.equals("amstatus")) {
		try { amStatus(cb.getOutputStream()); } catch (Exception e) { }
		cleanup(cb);
		cb = null;
		return;
	    }

	    if (command.equals("gstatus")) {
		try { GroupManager.status(cb.getOutputStream()); } catch (IOException e) {}
		cleanup(cb);
		cb = null;
		return;
	    }

	    if (command.equals("tstatus")) {
                /****************************************************************
                 Terminal status requires 1 or 2 arguments. The mandatory argument
                 is the cluster id, which is looked for first. This is optionally
                 followed by a server-id.
                 ****************************************************************/
		try {
                    // Without a cluster id the NoSuchElementException skips the query and the
                    // connection closes with no reply.
                    String arg1 = st.nextToken();
                    String arg2 = null;
                    try { arg2 = st.nextToken(); } catch (NoSuchElementException e) {}
                    GroupManager.tokenStatus(cb.getOutputStream(), arg1, arg2);
	        } catch (NoSuchElementException e) {}
		cleanup(cb);
		cb = null;
		return;
	    }

	    if (command.equals("sessions")) {
                /****************************************************************
                 "sessions" requires an argument: cluster-id of terminal group to
                 get a formated output of all the sessions in the group.
                 ****************************************************************/
		try {
                    String arg1 = st.nextToken();
		    // The cluster id goes in the third position with null second, the reverse of the
		    // tstatus call order.
		    GroupManager.tokenStatus(cb.getOutputStream(), null, arg1);
	        } catch (NoSuchElementException e) {}
		cleanup(cb);
		cb = null;
		return;
	    }

	    if (command.equals("findPrimary")) {
		try {
		    findPrimary(st,new BufferedWriter(new OutputStreamWriter(cb.getOutputStream(),"8859_1")));
		}
		catch (Exception e) {
		    Log.unexpectedError("CallBack: findPrimary: " + e);
		}
		cleanup(cb);
		cb = null;
		br = null;
		return;
	    }

	    if (command.equals("sync")) {
		try {
		    String type = st.nextToken();
		    // Any sync type other than MULTIHEAD gets no reply before the socket closes.
		    if (type.equals("MULTIHEAD")) {
			syncTerminalGroupsFromDB(st,new BufferedWriter(new OutputStreamWriter(cb.getOutputStream(),"8859_1")));
		    }
		}
		catch (Exception e) {
		    Log.unexpectedError("CallBack: sync: " + e);
		}
		cleanup(cb);
		cb = null;
		br = null;	
		return;
	    }

	    if (command.equals("control")) {
		BufferedWriter bw = null;
		try {
		    bw = new BufferedWriter(new OutputStreamWriter(cb.getOutputStream(),"8859_1"));
		}
		catch (Exception e) {
		    cleanup(cb);
		    return;
		}

		// The same reader is passed on because it may already have buffered bytes past the first
		// line; a fresh reader over the stream would lose them.
		boolean rc = control(br, bw, st);

		// On success the socket belongs to Control and must stay open.
		if (!rc)
		    cleanup(cb);

		bw = null;
		br = null;
		cb = null;
		return;
	    }

	    if (command.equals("continue")) {
		synchronized (debuggerWait) {
		    try {
			debuggerWait.notifyAll();
		    }
		    catch (Exception e) { }
		}
		cleanup(cb);
		cb = null;
		return;
	    }

	    
	    Log.unexpectedError("CallBack: unrecognized command.");
	    cleanup(cb);
	    cb = null;
	    return;
	} //try

	catch (Exception e) {
	    Log.unexpectedError("CallBack: disaster!. ae = " + e);
	    e.printStackTrace();
	    cleanup(cb);
	    cb = null;
	}            
    }


    /**
     * Blocks the caller until a "continue" command arrives; there is no loop, so any wakeup
     * returns.
     */
    public static void waitForDebugger()
    {
	synchronized (debuggerWait) {
	    try {
		debuggerWait.wait();
	    }
	    catch (Exception e) {
		// do nothing -- should really never get here...
	    }
	}
    }


    /**
     * The whole reply is built in memory first (starting at 1500 bytes and growing), so if
     * AuthRecord.status throws, nothing partial reaches the socket. Closing the stream also closes
     * the socket.
     */
    private void status(Socket cb, String arg) throws Exception
    {
	final int N = 1500;

	ByteArrayOutputStream baos = new ByteArrayOutputStream(N);
	OutputStreamWriter osw = new OutputStreamWriter(baos, "8859_1");

	AuthRecord.status(osw, arg);
	osw.flush();

	OutputStream os = cb.getOutputStream();

	if (baos.size() > 0)
	    baos.writeTo(os);

	os.close();
    }

    /**
     * Needs two more tokens, the manager id and then the daemon name; with fewer, nothing is
     * woken.
     */
    private void wakeup(String input, StringTokenizer st)
    {
	String manager = null;
	String daemon = null;

	try {
	    manager = st.nextToken();
	    daemon = st.nextToken();
	    Log.debug("CB.wakeup: mgrId = " + manager + " daemonName = " + daemon);
	}
	catch (NoSuchElementException e) {
	    Log.unexpectedError("CallBack: missing command");
	    return;
	}
	DaemonManager.wakeup(manager, daemon);
    }

    /**
     * Expects "attach host:port cookie", e.g. "attach localhost:7010 k" gives host "localhost" and
     * port "7010"; the port is kept as text and not checked. Returns true only when a registered
     * manager's cookie matches and has taken the socket.
     */
    private boolean attach(Socket cb, String input, StringTokenizer st)
    {
	String host = null;
	String port = null;
	String cookie = null;
	
	try {
	    StringTokenizer target = new StringTokenizer (st.nextToken(), ":");
	    host = target.nextToken();
	    port = target.nextToken();
	    cookie = st.nextToken();
	}
	catch (NoSuchElementException e) {
	    Log.unexpectedError("CallBack: malformed command");
	    return false;
	}//catch
	
	Log.debug("CallBack command = \"attach\"" + 
			    " host = \"" + host + "\"" + 
			    " port = \"" + port + "\"" +
			    " cookie=<cookie>");

	if (host == null || port == null || cookie == null) {
	    Log.notice("Invalid call back attempt: " + input);
	    return false;
	}
	
	for (int i = 0; i < daemonManagers.size(); i++) {
	    DaemonManager dm = (DaemonManager)daemonManagers.elementAt(i);
	    if (!Utils.cookieMatch(cookie, dm.cookie))
		continue;
	    
	    Log.debug("CallBack.attach: CALLING dm.setSocket() managerName = " + dm.getName());
	    // From here the DaemonManager owns the socket; taskEvent does not close it.
	    dm.setSocket(cb);
	    Log.debug("CallBack.attach: dm.setSocket() returned");
	    // Clearing the cookie marks it consumed for the check below; the loop stops at the first
	    // match.
	    cookie = null;
	    break;
	}
	
	if (cookie != null) {
	    Log.unexpectedError("CallBack.attach: cookie NOT consumed");
	    return false;
	}
	  
	Log.debug("CallBack.attach: cookie was consumed");
	return true;
    }

    /**
     * The next token must parse as a SessionId. Returns false (caller closes the socket) on a bad
     * id, an unknown or terminated session, or a failing Control constructor; true once Control
     * has run with the socket.
     */
    private boolean control(BufferedReader br, BufferedWriter bw, StringTokenizer st)
    {  
	SessionId sid = null;
	try {
	    sid = new SessionId(st.nextToken());
	}
	catch (Exception e) {
	    String msg;
	    if (e instanceof NoSuchElementException)
		msg = "error: malformed command";
	    else
		msg = "error: malformed session id";

	    Log.unexpectedError(msg);
	    print(bw, msg);
	    return false;
	}

	AuthRecord ar = AuthRecord.getBySid(sid);
	
	if (ar == null || ar.isTerminated()) {
	    // Only the partial form of the id is echoed back in the error.
	    print(bw, "error: invalid sessionId " + sid.partialId());
	    return false;
	}

	Control ctrl = null;

	try {
	    Log.debug("Callback:: locking for set controller");
	    ctrl = new Control(br, bw, ar);
	}
	catch (Exception e) {
	    Log.unexpectedError("error: Callback.control failed" + e);
	    return false;
	}

	if (ctrl != null) // sanity check...
	    ctrl.execute();

	return true;
    }

    /*
     * amStatus - report global statistics about the state of this authenticator.
     *            Reports the start time in seconds and the number of desktops
     *            this daemon is handling.
     */
    private void amStatus(OutputStream os) throws Exception
    {
	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));
	
        // startTime is in milliseconds; dividing by 1000 gives whole seconds, e.g. 1234567 ms
        // becomes 1234.
        bw.write("starttime=" + utauthd.startTime()/1000);
        bw.write("\ndesktops=" + AuthRecord.numberOfConnections());
	bw.write("\n");
	bw.flush();
    }

    private void userStatus(OutputStream os) throws Exception
    {
	// Each user becomes a block from "begin" to "end" of key=value lines.
	User[] users = Admin.getAdmin().getUstatus();
	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));

	for (int i = 0; i < users.length; i++) {
	    User u = users[i];
	    bw.write("begin\n");
	    bw.write("lastDesktopId=" + u.getLastDesktopId() + "\n");
	    bw.write("userId=" + u.getId() + "\n");

	    // Status codes 0, 1 and 2 map to never, insert and remove; any other value is reported as
	    // unknown.
	    switch (u.getStatus()) {
	    case 0:
		bw.write("state=never\n");
		break;
	    case 1:
		bw.write("state=insert\n");
		break;
	    case 2:
		bw.write("state=remove\n");
		break;
	    default:
		bw.write("state=unknown\n");
	    }

	    bw.write("createTime=" + u.getCreateTime() + "\n");
	    bw.write("lastTime=" +u.getLastTime() + "\n");
	    bw.write("end\n");
	    bw.flush();
	}
    }

    /**
     * Replies "localhost" when the primary terminal's record is held by this daemon, otherwise
     * whatever GroupManager.findPrimary returns. With no matching record or no terminal nothing is
     * written; a missing session id token throws to taskEvent, which logs it.
     */
    private void findPrimary(StringTokenizer st,BufferedWriter bw) throws Exception
    {
	String resp = "";
	String sid_str = st.nextToken();
	// now we need to find the authrecord that matches the sid
	AuthRecord ar = AuthRecord.getBySid(new SessionId(sid_str));
	if (ar != null) {
	    Terminal terminal = ar.getTerminal();
	    if (terminal != null) {
		// The terminal lock covers reading the primary id and the group lookup; the finally
		// releases it even if the lookup or the write throws.
		terminal.lock(); 
		try {
		    String primaryCID = null;
		    if (ar.getTerminal() == null)
			resp = "error: no terminal found";
		    else {
			primaryCID = ar.getPrimaryId();
			String ipaddr = ar.getIPAddress();
			if (primaryCID == null)
			    resp = "error: no primary";
			else {
			    AuthRecord primaryAR = AuthRecord.getByTerminalId(primaryCID);
			    if (primaryAR != null) {
				resp = "localhost";
			    }
			    else {
				resp = GroupManager.findPrimary(primaryCID,ipaddr);
			    }
			}
		    }
		    // A null answer from GroupManager.findPrimary leaves the client with no reply line.
		    if (resp != null) {
			print(bw,resp);
		    }
		}
		finally {
		    terminal.unlock(); 
		}
	    }

	}
    }

    /**
     * Expects "sync MULTIHEAD <generation>". A generation the admin layer rejects gets
     * "retry=true" and changes nothing; otherwise every MULTIHEAD group is turned into two maps
     * passed to AuthRecord.syncTerminalGroups and the client gets "retry=false".
     */
    private void syncTerminalGroupsFromDB(StringTokenizer st,BufferedWriter bw) throws Exception
    {
	Hashtable cidToPPid   = new Hashtable(10);
	Hashtable ppidToGroup = new Hashtable(10);

	String      resp  = "retry=false";

	Admin admin = Admin.getAdmin();
	int generation = 0;
	try {
	    generation = Integer.parseInt(st.nextToken());
	}
	catch (Exception e) {
	    resp = "error: malformed command. Missing generation number";
	    Log.unexpectedError(resp);
	    print(bw,resp);
	    return;
	}
	// With no admin object the client gets no reply at all.
	if (admin == null) return;
	if (!admin.isGenerationValid("MULTIHEAD",generation)) {
	    resp = "retry=true";
	    Log.debug("Callback:sending out a resync notice");
	    print(bw,resp);
	    return;
	}
	UTDtuGroup [] group = admin.getDtuGrpByDtuGID(null,"MULTIHEAD");
	if (group != null) {
	    Log.debug("Callback:sync group length = "+group.length);
	    for (int i=0;i<group.length;i++) {
		int pidx = group[i].getPrimaryIdx();
		String [] cidList = group[i].getDtuCIDs();
		// getPrimaryIdx indexes the group's cluster id list: for ids [a, b, c] and index 1, b is
		// primary, cidToPPid gets a→b, b→b, c→b and ppidToGroup gets b→group. An id listed in two
		// groups keeps the later group's primary.
		String primaryCID = cidList[pidx];
		ppidToGroup.put(primaryCID,group[i]); 
		for (int j=0;j<cidList.length;j++) {
		    cidToPPid.put(cidList[j],primaryCID);
		}
	    }
	}

	// update auth records
	AuthRecord.syncTerminalGroups(cidToPPid,ppidToGroup);

	print(bw,resp);
    }



    /* 
     * print - send a string to the socket
     */
    private boolean print(BufferedWriter bw, String s) 
    {
	// Returns true only after the line was written and flushed; a null writer or a write failure
	// gives false.
	boolean rc = false;
	if (bw == null) return rc;
	try {
	    bw.write(s); 
	    bw.newLine();
	    bw.flush();
	    rc = true;
	    
	}
	catch (Exception e) {
	    Log.unexpectedError("error: CallBack.print: " + e);
	}
	
	return rc;
    }

    /* 
     * recv - receive a string from the socket.
     */
    private String recv(BufferedReader br) throws IOException
    {	
        return br.readLine();
    }
    
    /* 
     * cleanup - close the socket
     */
    private void cleanup(Socket s)
    {

	// Close errors are ignored, so cleanup can be called on a socket that is already closed.
	if (s == null) return;
	try {s.close(); } catch (Exception e) { }
	s = null;
    }

}
