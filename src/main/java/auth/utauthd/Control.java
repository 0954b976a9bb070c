/*
 * Handles one control exchange, over a line-based reader and writer, for the terminal currently
 * bound to an AuthRecord. The constructor locks that terminal, registers this object in the record
 * under the terminal's unique tag, and unlocks again. execute then reads a "request <action>" line
 * and the key=value lines after it up to "end", and dispatches the action while holding the
 * terminal lock. When a handler returns true, "ok" is written and execute waits up to a minute for
 * response() to set the shared notified flag under waitMonitor. destroy then unregisters the
 * controller and closes both streams.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 * This object is used for control communications between an external entity
 * and authd.  The connection is destroyed after a single command exchange.
 * The object is associated with some terminal of a particular group.  This
 * object can change the properties of that terminal.
 *
 */
class Control implements Controller {

    private BufferedReader in = null;
    private PrintWriter out = null;
    private AuthRecord ar = null;
    private Terminal  terminal = null;
    /**
     * Key under which this controller is registered in the auth record; processCommand also puts
     * it into every request's parameters as "tag".
     */
    private String  tag;
    /**
     * Guards notified; response() sets the flag under this monitor, so a response that arrives
     * before execute reaches wait() is still seen and the wait is skipped.
     */
    private Object waitMonitor = new Object();
    private  boolean  notified = false;

    private Control() {
    }

    public Control(BufferedReader inf, BufferedWriter outf, AuthRecord new_ar)
        throws Exception {

        in = inf;
        ar = new_ar;
        // Autoflush is on, so each println reaches the peer without an explicit flush.
        out = new PrintWriter(outf, true);
        if (in == null || out == null) {
            Log.unexpectedError("Control():  null in/out");
            throw new IOException("no IO");
        }
        if (ar == null) {
            Log.unexpectedError("Control(): null ar");
            throw new Exception("no auth record");
        }

        /**
         * Lock the terminal currently held by the ar.  The ar's terminal
         * may change just before the lock is acquired; in that case the
         * lock is released and the loop retries with the new terminal.
         */
        boolean waitForLock = true;

        while (waitForLock) {
            terminal = ar.getTerminal();
            // Thrown before any lock is taken, so nothing is left locked.
            if (terminal == null ) throw new Exception("no terminal found");
            terminal.lock();

            //make sure the terminal from the ar has not changed while locking
            if (terminal == ar.getTerminal()){
                    waitForLock = false;
            } else {
                    // the ar's terminal changed; release this one and retry
                terminal.unlock();
                if (ar.getTerminal() == null) {
                    throw new Exception("no terminal found");
                }
            }
        }
        // The tag is read and registered while the lock is held, so both refer to the terminal
        // confirmed by the loop; finally releases the lock on both paths, leaving the terminal
        // unlocked when the constructor returns or throws.
        try {
            tag = terminal.getUniqueTag();
            ar.setController(tag, this);
        } catch (Exception e) {
                Log.unexpectedError("Control(): "+
                                "cannot set controller in auth record "+e);
                throw new Exception("cannot set controller");
        } finally {
                terminal.unlock();
        }
    }

    public void execute() {
        // The command is read before the lock is taken, so a blocking readLine does not hold the
        // terminal lock.
        String  line = getCommand();

        Log.debug("Control :: execute command locking");
        terminal.lock();
        // True only when the dispatched handler returned true and "ok" was written; every other
        // outcome goes straight to destroy still holding the lock taken above.
        if (processCommand(line) == true) {
            Log.debug("Control :: execute command unlocking and continuing");
            // The lock is released before waiting, so the wait does not hold the terminal.
            terminal.unlock();

           synchronized(waitMonitor){
              try {
                  Log.debug("Control: go into wait");
                  // If response() already ran after the unlock, the wait is skipped; otherwise it
                  // lasts at most 60000 ms. An interrupt is logged and then handled like a
                  // timeout.
                  if (!notified)
                      waitMonitor.wait(60000L);
              } catch(InterruptedException e){
                  Log.notice("Interupted in control.execute()" +e);
              }
           }
           // Timeout and notification lead to the same destroy path; only the log line differs.
           if (!notified) {
               if(out != null) {
                   Log.debug("Control.exec() wait timed out. Socket close.");
               }
	   } else {
	       Log.debug("Control: notified.");
           }
           Log.debug("Control :: locking again for destroy");
           // Relocked so that destroy runs under the terminal lock on this path, as it does on the
           // false path.
           terminal.lock();
        }
        // Exactly one lock is held on each path that reaches here; finally releases it even if
        // destroy throws.
        try {
            destroy();
        } finally {
            Log.debug("Control :: execute command unlocking and returning");
            terminal.unlock();
        }
    }

    private String  getCommand() {
        String  line;
        try {
            // A read error returns null, and readLine also returns null at end of stream;
            // processCommand turns null into false, so execute destroys at once.
            line = recv(in);
        } catch (Exception e) {
            Log.unexpectedError("Control: recv "+e);
            return null;
        }

        Log.debug("Control.getCommand: line = "+line);
        return line;
    }

    private boolean processCommand(String line) {

        if (line == null) return false;
        // The header is split on spaces: "request load" gives command "request" and action "load";
        // any tokens after the action are ignored.
        StringTokenizer tk = new StringTokenizer(line, " ");
        String  command;

        try {
            // nextToken throws on an empty or all-space line, which is treated as a failed
            // command.
            command = tk.nextToken();
        } catch (Exception e) {
            return false;
        }

        if (command.equals("quit")) {
            return false;
        } else if (command.equals("request")) {
            String  action;
            Hashtable param = null;
            try {
                action = tk.nextToken();
            } catch (Exception e) {
                Log.unexpectedError("Control: input error: "+e);
                return false;
            }

            // get parameters

            try {
                // Parameters come from the lines after the header, not from the header line
                // itself.
                param = parse(in);
            } catch (Exception e) {
                Log.debug("Control.processCommand: while reading parameters: "+e);
                return false;
            }
            if (param == null) {
                Log.unexpectedError("Control: invalid parameters");
                return false;
            }
            // Added after parsing, so it replaces any "tag" the client sent with this controller's
            // own tag.
            param.put("tag",tag);

            // dispatch

            boolean ok = false;


            // The authenticated, properties and setProperties handlers write their own response
            // and return false, so no "ok" follows them and execute does not wait.
            if (action.equals("load")) ok = load(param);
            else if (action.equals("catc_uht")) ok = catc_uht(param);
            else if (action.equals("dispsha1")) ok = dispsha1(param);
            else if (action.equals("annotate")) ok = annotate(param);
            else if (action.equals("redirect")) ok = redirect(param);
            else if (action.equals("disconnect")) ok = doDisconnect(param);
            else if (action.equals("altdisp")) ok = altdisp(param);
            else if (action.equals("authenticated")) ok = authenticated(param);
            else if (action.equals("setproperties")) ok = setProperties(param);
            else if (action.equals("properties")) ok = properties(param);
            else if (action.equals("setcal")) ok = setcal(param);
            else if (action.equals("getcal")) ok = getcal(param);
            else {
                Log.unexpectedError("Control: unknown command: "+action);
                return false;
            }

            // "ok" is written only on true, and execute then waits for response().
            if (ok) {
                if(out != null) out.println("ok");
                return true;
            } else {
                return false;
            }
        } else {
            Log.unexpectedError("Control: unknown command: "+command);
        }

        return false;
    }

    /**
     * Reads lines until "end" or end of stream and splits each at its first '=', so "file=a=b"
     * gives key "file" and value "a=b", and "x=" gives value "". A line with no '=' or a leading
     * '=' makes the whole result null. A repeated key keeps its last value.
     */
    private Hashtable parse(BufferedReader in)
        throws IOException
    {
        Hashtable param = new Hashtable(3);

        while(true){
            String  line = recv(in);
            // End of stream before "end" returns the pairs collected so far.
            if ((line == null) || line.equals("end") ) break;
            int i = line.indexOf('=');
            if (i <= 0) {
                Log.unexpectedError("Control.parse: invalid parameter:: "+line);
                return null;
            }
            String  key = line.substring(0, i);
            String value = line.substring(++i);
            param.put(key, value);
            Log.debug("Control.parse: "+key+"="+value);
        }

        return param;
    }


    private boolean load(Hashtable param) {
        // When firmware loading is disabled in Configuration, the client gets an "error:" line
        // instead of a load.
        if (Configuration.allowFWLoad == false) {
            String error = "utload command is disabled";
            Log.unexpectedError("Control.load: "+error);
            if(out != null) out.println("error: "+error);
            return false;
        }

        String  tag = (String)param.get("tag");
        if (tag == null) {
            Log.unexpectedError("Control.load: invalid tag param");
            return false;
        }

        String  flash = (String)param.get("flash");
        // flash is optional, but when given it must be exactly "true" or "false".
        if (flash != null) {
            if (flash.equals("true") == false  &&
                flash.equals("false") == false) {

                Log.unexpectedError("Control.load: invalid flash param");
                return false;
            }
        }

        String  file = (String)param.get("file");
        if (file == null) {
            Log.unexpectedError("Control.load: invalid file param");
            return false;
        }
        param.put("command","load");
        ar.load(param);
        // Returning false means no "ok" is written and execute closes the connection without
        // waiting.
        return false;

    }

    public boolean setcal(Hashtable param){

        // validate parameters
        String  licdata = (String)param.get("licdata");
        String productID = (String)param.get("productID");
        String companyname = (String)param.get("companyname");

        // licdata, productID and companyname are all required; the parameters are then forwarded
        // to the record on "controlInf" with command "setcal".
        if (licdata == null ||
        productID == null ||
        companyname == null
        ) {
                Log.unexpectedError("Control.setcal: invalid or missing param");
                return false;
        }

        Log.debug("AuthRecord::setclient "+param);
        param.put("command", "setcal");
        ar.send("controlInf", param);
        return false;
    }

    public boolean getcal(Hashtable param){

        // validate parameters
        String productID = (String)param.get("productID");
        String companyname = (String)param.get("companyname");
        String  tag = (String)param.get("tag");
        // tag is always present here because processCommand sets it; returning true makes execute
        // write "ok" and wait for response().
        if (tag == null ||
        productID == null ||
        companyname == null
        ) {
                Log.unexpectedError("Control.getcal: invalid or missing param");
                return false;
        }
        Log.debug("AuthRecord::getclient "+param);
        param.put("command", "getcal");
        ar.send("controlInf", param);
        return true;
    }

    private boolean altdisp(Hashtable param) {
        // No parameter checks; every parameter, including tag, goes to the record.
        param.put("command", "altdisp");
        ar.altdisp(param);
        return true;
    }

    private boolean redirect(Hashtable param) {
        String authIPAOrig = (String)param.get("authipa");
        String token = (String)param.get("authtoken");

        Log.debug("redirect: "+param);

        // At least one of authipa and authtoken must be given.
        if (authIPAOrig == null && token == null) {
            Log.unexpectedError("Control.redirect: missing authipa and token params");
            return false;
        }

        String tokenName = ar.tokenName;


        String whichServerParams;
        // Here authtoken is non-null; an empty token given without authipa is replaced by the
        // record's tokenName.
        if( authIPAOrig == null ) {
           authIPAOrig="";
           if( token.length() == 0 ) {
               token = tokenName;
               Log.debug("redirect: ar token = "+token);
           }
        }
        if( token == null ) token = "";

        whichServerParams = GroupManager.whichServer(token,
                ar.insertToken, ar.getIPAddress(), authIPAOrig );

        // An empty reply from whichServer means no target, and nothing is sent to the record.
        if( whichServerParams.length() == 0 ) return false;

        StringTokenizer tk = new StringTokenizer(whichServerParams, ":");

        // The reply is read as three colon-separated fields: address, trust flag and keep-alive
        // age. The chosen address replaces the client's authipa. Boolean.valueOf yields true only
        // for "true", ignoring case.
        String  authIPA = tk.nextToken();
        param.put("authipa", authIPA);
        Boolean gmTrusted = Boolean.valueOf(tk.nextToken());
        Long gmKeepAliveOld = Long.valueOf(tk.nextToken());

        //Do not trust the authIPA if the gm is not communicative for
        //3 intervals.
        if( gmKeepAliveOld.longValue() > 3*Configuration.gmKeepAliveInterval ){
            Log.notice("Host "+authIPA+
                           " is un-communicative, treating it as untrusted..");
            gmTrusted = false;
        }

        //Default the authport to this server's port
        if (param.get("authport") == null)
            param.put("authport",new Integer(Configuration.port).toString());


        //Make sure the subcause is only 16 chars long
        String subcause = (String)param.get("subcause");
        // A 20-character subcause keeps only its first 16 characters.
        if ( subcause != null && subcause.length() > 16 ) {
            param.put("subcause",subcause.substring(0,16));
        }

        ar.redirect(param,gmTrusted.booleanValue());

        return false;
    }

    private boolean annotate(Hashtable param) {

        // validate parameters
        boolean invalid = false;
        // First pass validates every key, so no annotation is applied unless all pass. Keys
        // without "x_" get it prefixed, and x_idle must be "true" or "false". Other keys fail when
        // annotations are disabled, except "tag".
        for(Enumeration e = param.keys(); e.hasMoreElements();) {
            String  key = (String)(e.nextElement());
            String  value = (String)(param.get(key));
            String  name;
            if (!key.startsWith("x_"))
                name = "x_" + key;
            else
                name = key;

            if (name.equals("x_idle")) {
                if (!value.equals("true") && !value.equals("false")) {
                    Log.unexpectedError("Control.annotate: bad value: "+key+"="+value);
                    invalid = true;
                }
            } else {
                if (!Configuration.allowAnnotations && !key.equals("tag")){
                    Log.unexpectedError("Control.annotate: bad key: "+key);
                    invalid = true;
                }
            }
        }

        if (invalid == true) {
            return false;
        }

        // set the parameters

         for(Enumeration e = param.keys(); e.hasMoreElements();) {
             String  key = (String)(e.nextElement());
             String  value = (String)(param.get(key));
            String  name;
            if (!key.startsWith("x_"))
                name = "x_" + key;
            else
                name = key;
            ar.annotate(name, value);
        }

        return false;
    }

    private boolean dispsha1(Hashtable param) {
        // Forwarded to the record without validation.
        param.put("command", "dispsha1");
        ar.send("controlInf", param);
        return true;
    }

    private boolean catc_uht(Hashtable param) {
        // n counts the accepted parameters, and the size check below then rejects any extra key.
        // Example: test=1, channel=2, amp=8 and the injected tag give n=4; adding foo=x makes the
        // size 5, and the request fails.
        int n = 0;

        // validate parameters

        try {
            int test = Integer.parseInt((String)param.get("test"));
            if (test != 0 && test != 1) {
                Log.unexpectedError("Control.catc_uht: invalid test param");
                return false;
            }
            ++n;

            int channel = Integer.parseInt((String)param.get("channel"));
            if (channel < 0 || channel > 4) {
                Log.unexpectedError("Control.catc_uht: invalid channel param");
                return false;
            }
            ++n;

            int  amp = Integer.parseInt((String)param.get("amp"));
            if (amp < 0 || amp > 8) {
                Log.unexpectedError("Control.catc_uht: invalid amp param");
                return false;
            }
            ++n;
        } catch (NumberFormatException e) {
            // a missing or non-numeric test, channel or amp param
            Log.unexpectedError("Control.catc_uht: invalid param: " + e);
            return false;
        }

        String  tag = (String)param.get("tag");
        if (tag == null) {
            Log.unexpectedError("Control.catc_uht: invalid tag param");
            return false;
        }
        ++n;

        if (param.size() != n) {
            Log.unexpectedError("Control.catc_uht: extraneous parameters: "+param);
            return false;
        }

        // dispatch event

        param.put("command", "catc_uht");
        ar.send("controlInf", param);
        return true;
    }

    /**
     * Perform a disconnect on the associated terminal
     */
    private boolean doDisconnect(Hashtable params){
	//tokenRestart is optional parm
	boolean restartToken = true;
	// Only the exact value "false" turns the token restart off; a missing key or any other value
	// leaves it on.
	String tokenRestart = (String)params.get("tokenRestart");
	if((tokenRestart != null) && (tokenRestart.equals("false"))){
		restartToken= false;
	}

	ar.disconnect("doDisconnect", restartToken);
        return false;
    }

    /**
     * Store the authentication results for the associated terminal.
     */
    private boolean authenticated(Hashtable params){
        String cookie = (String)params.get("cookie");

        // The cookie must match the record's. The log shows "XXXXXXXX" and then at most the last 8
        // characters, so a 12-character cookie shows only its final 8.
        if((cookie == null) || (!ar.compareCookie(cookie))) {
            String message = "Control.authenticated wrong cookie: ";
            if (cookie == null) {
                    message += "<null>";
            } else {
                // maximum 8 characters of cookie reported
                message += "XXXXXXXX";
                message +=
                    cookie.substring(cookie.length() > 8 ? cookie.length() - 8 : cookie.length());
            }

            Log.debug(message);
            return false;
        }

        // Callbacks are refused while the record is redirecting.
        if(ar.isRedirectInProgress()){
            Log.debug("Control.authenticated - failing because redirect is in progress");
            return false;
        }

	//verify that all needed params were received.
        Hashtable storedParams = terminal.getStoredParams();
        Hashtable responseToSend = new Hashtable();
	try{
		// Hashtable.put throws NullPointerException for a null value, so a missing "auth"
		// parameter rejects the callback before anything else is stored.
		storedParams.put("auth", params.get("auth"));
	}catch(NullPointerException e){
		Log.unexpectedError("Expected values not received after "+
					" authentication.  Rejecting this callback..");
		return(false);
	}
	// id, type, usersession and lockaction are copied only when sent, so earlier stored values
	// survive otherwise. username defaults to "" and quicklogin to "true".
	if(params.get("id") != null)
	   storedParams.put("id", params.get("id"));
	if(params.get("type") != null)
	   storedParams.put("type", params.get("type"));
	if(params.get("usersession") != null)
	   storedParams.put("usersession", params.get("usersession"));
	if(params.get("username") != null)
	   storedParams.put("username", params.get("username"));
	else
	   storedParams.put("username", "");
        if(params.get("quicklogin") != null)
           storedParams.put("quicklogin", params.get("quicklogin"));
        else
           storedParams.put("quicklogin", "true");
        if(params.get("lockaction") != null)
           storedParams.put("lockaction", params.get("lockaction"));


	//Save the current mod with the stored params
   	storedParams.put("currentMod", new Integer(ar.getCurrentMod()));
	//Disable the terminal while we respond to the callback
        terminal.disable();
        terminal.setActionPending(true);
	//send response
	responseToSend.put("done", "true");
	response(responseToSend);

        return false;
    }




    /**
     * Return the stored properties for the associated terminal.
     */
    private boolean properties(Hashtable params){
        Hashtable storedParams = terminal.getStoredParams();
        Hashtable responseToSend = new Hashtable();

	//These params should be returned only if they are present in storedParam.
	Object val = null;
        // auth is reported as "false" when not stored; every other key is sent only when present.
        if ((val = storedParams.get("auth")) != null)
            responseToSend.put("auth", val);
        else
            responseToSend.put("auth", "false");

 	if((val = storedParams.get("username")) != null)
            responseToSend.put("username", val);

        if((val = storedParams.get("quicklogin")) != null)
            responseToSend.put("quicklogin", val);

  	if((val = storedParams.get("event")) != null)
            responseToSend.put("event", val);

         if((val = storedParams.get("cause")) != null)
            responseToSend.put("cause", val);

        if((val = storedParams.get("forceInsert")) != null)
            responseToSend.put("forceInsert", val);

        if((val = storedParams.get("subcause")) != null)
            responseToSend.put("subcause", val);

        if((val = storedParams.get("doamgh")) != null)
            responseToSend.put("doamgh", val);

        if((val = storedParams.get("firstServer")) != null)
            responseToSend.put("firstServer", val);

        if((val = storedParams.get("usersession")) != null)
            responseToSend.put("usersession", val);

        if((val = storedParams.get("altuid")) != null)
            responseToSend.put("altuid", val);

        if((val = storedParams.get("altlocale")) != null)
            responseToSend.put("altlocale", val);

        if((val = storedParams.get("lockaction")) != null)
            responseToSend.put("lockaction", val);

       String  localAddr;

       // localAddress comes from the terminal itself, not from the stored params.
       if ((localAddr = terminal.getLocalAddr()) != null)
            responseToSend.put("localAddress", localAddr);


	response(responseToSend);

        return false;
    }

    private static String recv(BufferedReader in)
        throws IOException
    {
        // Returns null at end of stream, which callers treat as end of input or a missing command.
        return in.readLine();
    }


    /************************
     ***   I/O ROUTINES   ***
     ************************/

    public void response(Hashtable param) {

        // Writes "begin response", one key=value line per entry in Hashtable enumeration order,
        // and then "end". A null param sends an empty block.
        Log.debug("Control:: writting out response");
        if(out != null){

          out.println("begin response");
          if( param != null) {
              for(Enumeration keys = param.keys();
                          keys.hasMoreElements() ;) {
                 String key = (String)(keys.nextElement());
                 String value = (String)(param.get(key));
                 if (value == null) value = "\"\"";
                 out.println(key+"="+value);
              }
          }

          out.println("end");
        } else {
          Log.unexpectedError("Control.response: out=null");
          Log.notice("discarding response: "+ param);
        }

        // The flag is set even when the writer is gone, so a waiting execute stops waiting in
        // either case.
        synchronized(waitMonitor){
            notified = true;
            waitMonitor.notifyAll();
        }

    }



    public void destroy() {
        Log.debug("Control:: in destroy");
        // Unregisters first and ignores failure, so the streams are still closed. Each field is
        // nulled, so a second call does nothing and a later response() only logs out=null.
        if (ar != null) {
            try {
                ar.setController(tag, null);
            } catch (Exception e) {
            }
            ar = null;
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            in = null;
        }

        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            out = null;
        }

    }

    /**
     * Set some or all of the allowed properties associated with a Terminal
     */
    private boolean  setProperties(Hashtable pairs) {
	// Only these six keys are accepted. Any other key rejects the whole set with status "1" before
	// anything changes.
	HashSet allowables = new HashSet();
	Hashtable responseToSend = new Hashtable();

        allowables.add("cookie");
	allowables.add("username");
	allowables.add("doamgh");
	allowables.add("tag");
	allowables.add("subcause");
	allowables.add("lockaction");

        for(Enumeration keys = pairs.keys(); keys.hasMoreElements() ;) {
    	    String key = (String)(keys.nextElement());
            if(!allowables.contains(key)){
                Log.unexpectedError("setProperties:: trying to set disallowed param: "+
                                    key);

		responseToSend.put("status", "1");
		response(responseToSend);
                return false;
            }
        }

	String cookie = (String)pairs.get("cookie");
        // A missing or mismatched cookie also replies status "1", so the client gets a status on
        // every path.
        if ((cookie == null) || (!ar.compareCookie(cookie))){
            Log.unexpectedError("setProperties:: Invalid cookie. Rejecting properties.");
            responseToSend.put("status", "1");
            response(responseToSend);
            return false;

        }
        Hashtable storedParams = terminal.getStoredParams();
        // cookie and tag are never stored. An empty value removes the key, and removing username
        // also removes auth; for example, "username=" clears both.
        for(Enumeration keys = pairs.keys(); keys.hasMoreElements() ;) {
    	    String key = (String)(keys.nextElement());
            if (key.equals("cookie") || key.equals("tag")) {
                continue;
            }
	    String value = (String)(pairs.get(key));
	    if((value == null) || (value.equals(""))){
                storedParams.remove(key);
		//if the username is getting removed, then remove the
		//auth token as well, since the username to authstr mapping
		//would be invalid
                if(key.equals("username")){
		   storedParams.remove("auth");
		}
	    }else{
		storedParams.put(key, value);
	    }
        }

	// Status "0" means every allowed pair was applied.
	responseToSend.put("status", "0");
	response(responseToSend);

        return false;
    }


}
