package auth.utauthd;

import static org.junit.Assert.*;

import auth.protocol.Protocol;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.DeviceManagerDaemon;
import stub.SessionManagerDaemon;
import stub.TerminalClient;

/**
 * A terminal's token gets a session and the session's programs control the terminal, run end
 * to end with the stand-in daemons and terminal.
 */
public class SessionTest {

    static final long WAIT = 10000;

    SessionManagerDaemon sm;
    DeviceManagerDaemon dm;
    Daemon daemon;
    /**
     * Every TerminalClient made by terminal(), closed in stop before utauthd; last() is the
     * newest.
     */
    Vector terminals = new Vector();

    @Before
    public void daemons() throws Exception {
	sm = new SessionManagerDaemon(Daemon.SMPORT, "localhost", Daemon.CBPORT);
	sm.start();
	dm = new DeviceManagerDaemon(7011, "localhost", Daemon.CBPORT);
	dm.start();
    }

    @After
    public void stop() throws Exception {
	for (int i = 0; i < terminals.size(); i++)
	    ((TerminalClient) terminals.elementAt(i)).close();
	if (daemon != null)
	    daemon.stop();
	sm.stop();
	dm.stop();
    }

    TerminalClient terminal(String sn) throws Exception {
	TerminalClient t = new TerminalClient("localhost", Daemon.PORT, "IEEE802", sn,
					      null, null, null, false);
	terminals.addElement(t);
	t.connect();
	return t;
    }

    /**
     * Skips lines not starting with prefix, so "create" also matches longer requests; it fails
     * once a single wait of WAIT brings nothing.
     */
    static String next(SessionManagerDaemon sm, String prefix) {
	String line;
	while ((line = sm.nextRequest(WAIT)) != null) {
	    if (line.startsWith(prefix))
		return line;
	}
	throw new AssertionError("session manager got no " + prefix);
    }

    static String next(DeviceManagerDaemon dm, String prefix) {
	String line;
	while ((line = dm.nextLine(WAIT)) != null) {
	    if (line.startsWith(prefix))
		return line;
	}
	throw new AssertionError("device manager got no " + prefix);
    }

    /**
     * Connects terminal sn and returns the session manager's permit for its pseudo token.
     */
    Hashtable session(String sn) throws Exception {
	TerminalClient t = terminal(sn);
	// Under the example policy, Token.terminal claims the pseudo token, so the session created is
	// pseudo.sn.
	assertEquals("create pseudo." + sn, next(sm, "create"));
	assertEquals("allowed", t.waitFor("connInf", WAIT).get("access"));
	return permitted(sm);
    }

    /**
     * The session manager's next permit, once utauthd has handled its answer: status waits for
     * the terminal's lock, which the permit holds.
     */
    static Hashtable permitted(SessionManagerDaemon sm) throws Exception {
	// The dstatus answer comes only after utauthd releases the terminal's lock, which it holds
	// while handling the permit, so the permit is settled when this returns.
	Hashtable p = permit(next(sm, "permit"));
	Daemon.callback("dstatus " + p.get("sid") + "\n");
	return p;
    }

    static Hashtable permit(String line) {
	String[] w = line.split(" ");
	Hashtable p = Protocol.parse(line);
	p.put("sid", w[1]);
	p.put("svr", w[2]);
	p.put("terminal", w[3]);
	return p;
    }

    TerminalClient last() {
	return (TerminalClient) terminals.lastElement();
    }

    @Test
    public void tokenGetsSessionPermittedWithTerminalProperties() throws Exception {
	daemon = Daemon.run("", null);
	Hashtable p = session("1");
	assertTrue(((String) p.get("sid")).matches("[0-9a-f]{32}"));
	assertEquals("127.0.0.1", p.get("svr"));
	assertEquals("IEEE802.1", p.get("terminal"));
	assertTrue(((String) p.get("cookie")).matches("[0-9a-f]{32}"));
	assertEquals("127.0.0.1", p.get("terminalIPA"));
	assertEquals("IEEE802", p.get("namespace"));
	assertEquals("1", p.get("sn"));
	assertEquals("1500", p.get("MTU"));
	assertEquals("true", p.get("useReal"));
	assertTrue(((String) p.get("tokenSet")).indexOf("pseudo.1") >= 0);
	assertNull(p.get("masterKey"));
	// The device manager hears of the permit with the session id, token, terminal and session
	// manager address.
	assertEquals("permit " + p.get("sid") + " pseudo.1 IEEE802.1 localhost:" + Daemon.SMPORT,
		     next(dm, "permit"));
    }

    @Test
    public void unclaimedTokenGetsProtocolError() throws Exception {
	// This policy has no Token.terminal, so no module claims the pseudo token: the terminal gets a
	// protocol error and is closed, and the session manager receives no request within 500 ms.
	daemon = new Daemon().configure("", "Token.user user\n").start(null, new String[0]);
	daemon.waitListening(Daemon.PORT);
	TerminalClient t = terminal("2");
	assertNotNull(t.waitFor("protocolErrorInf", WAIT));
	assertTrue(t.waitClosed(WAIT));
	assertNull(sm.nextRequest(500));
    }

    @Test
    public void removeRevokesAndInsertingAgainReusesSession() throws Exception {
	daemon = Daemon.run("", null);
	String sid = (String) session("3").get("sid");
	// Consumes the device manager's permit, so the next line looked for there is the revoke.
	next(dm, "permit");
	last().remove();
	assertEquals("revoke " + sid + " IEEE802.3", next(sm, "revoke"));
	assertEquals("revoke " + sid + " pseudo.3", next(dm, "revoke"));
	// Inserting the same token again must bring back the session it had before, with the same sid.
	last().insert("pseudo", "3");
	assertEquals("create pseudo.3", next(sm, "create"));
	assertNotNull(last().waitFor("connInf", WAIT));
	assertEquals(sid, permitted(sm).get("sid"));
	assertEquals("permit " + sid + " pseudo.3 IEEE802.3 localhost:" + Daemon.SMPORT,
		     next(dm, "permit"));
    }

    @Test
    public void statusRequestsAnswerFromRecords() throws Exception {
	daemon = Daemon.run("", null);
	String sid = (String) session("4").get("sid");
	last().send("keepAliveReq namespace=IEEE802 sn=4 pktCount=12 lossCount=2 latency=7");
	assertNotNull(last().waitFor("keepAliveCnf", WAIT));

	// With a single session, status without an argument, dstatus by sid and status by terminal id
	// must give the same block; an unknown sid gives an empty answer.
	String status = Daemon.callback("status\n");
	String[] expected = {"begin\n", "sessionId=" + sid + "\n", "terminalId=IEEE802.4\n",
			     "tokenName=pseudo.4\n", "state=connected\n", "module=Token.terminal\n",
			     "terminalPackets=12\n", "terminalLostPackets=2\n",
			     "terminalLatency=7\n", "encryptUpType=none\n", "end\n"};
	for (int i = 0; i < expected.length; i++)
	    assertTrue(status, status.indexOf(expected[i]) >= 0);
	assertEquals(status, Daemon.callback("dstatus " + sid + "\n"));
	assertEquals(status, Daemon.callback("status IEEE802.4\n"));
	assertEquals("", Daemon.callback("dstatus 0123456789abcdef0123456789abcdef\n"));
	assertTrue(Daemon.callback("amstatus\n").indexOf("desktops=1\n") >= 0);
	assertEquals("error: no primary\n", Daemon.callback("findPrimary " + sid + "\n"));
    }

    String control(String sid, String request, String params) throws Exception {
	return Daemon.callback("control " + sid + "\nrequest " + request + "\n" + params + "end\n");
    }

    @Test
    public void controlRefusesWrongSessionIdAndCookie() throws Exception {
	daemon = Daemon.run("", null);
	Hashtable p = session("5");
	String sid = (String) p.get("sid");
	// The error shows only the first eight characters of the unknown id.
	assertEquals("error: invalid sessionId 01234567\n",
		     Daemon.callback("control 0123456789abcdef0123456789abcdef\n"));
	assertEquals("error: malformed session id\n", Daemon.callback("control 127.0.0.1\n"));
	// A wrong cookie makes setproperties answer status=1 and authenticated answer nothing; neither
	// leaves a username, sets auth or sends a new connInf.
	assertTrue(control(sid, "setproperties", "cookie=bad\nusername=mallory\n")
		   .indexOf("status=1") >= 0);
	assertEquals("", control(sid, "authenticated", "cookie=bad\nauth=true\ntype=user\nid=eve\n"));
	assertNull(last().waitFor("connInf", 1500));
	assertTrue(control(sid, "properties", "").indexOf("auth=false") >= 0);
	assertTrue(control(sid, "properties", "").indexOf("username=") < 0);
    }

    @Test
    public void controlPropertiesAndAnnotations() throws Exception {
	daemon = Daemon.run("", null);
	Hashtable p = session("6");
	String sid = (String) p.get("sid");
	// With the session's own cookie, setproperties answers status=0 and the username shows up in
	// properties.
	assertTrue(control(sid, "setproperties", "cookie=" + p.get("cookie") + "\nusername=alice\n")
		   .indexOf("status=0") >= 0);
	String props = control(sid, "properties", "");
	assertTrue(props, props.indexOf("username=alice\n") >= 0);
	assertTrue(props, props.indexOf("localAddress=127.0.0.1\n") >= 0);
	assertTrue(props, props.indexOf("doamgh=") >= 0);
	// After idle=true, status still shows x_idle=true despite the later x_idle=maybe, and
	// color=red yields no x_color.
	control(sid, "annotate", "idle=true\n");
	control(sid, "annotate", "x_idle=maybe\n");
	control(sid, "annotate", "color=red\n");
	String status = Daemon.callback("status\n");
	assertTrue(status, status.indexOf("x_idle=true\n") >= 0);
	assertTrue(status, status.indexOf("x_color") < 0);
    }

    @Test
    public void controlRequestsReachTheTerminal() throws Exception {
	daemon = Daemon.run("", null);
	String sid = (String) session("7").get("sid");
	TerminalClient t = last();
	// Each of these four commands answers "ok" with a response block naming the command and
	// reaches the terminal as a controlInf.
	String[][] answered = {{"getcal", "productID=p\ncompanyname=c\n"}, {"dispsha1", ""},
			       {"catc_uht", "test=0\nchannel=1\namp=2\n"}, {"altdisp", "mode=x\n"}};
	for (int i = 0; i < answered.length; i++) {
	    String out = control(sid, answered[i][0], answered[i][1]);
	    assertTrue(out, out.startsWith("ok\nbegin response\n"));
	    assertTrue(out, out.indexOf("command=" + answered[i][0] + "\n") >= 0);
	    assertEquals(answered[i][0], t.waitFor("controlInf", WAIT).get("command"));
	}
	// load gets an empty answer, but still reaches the terminal together with its file.
	assertEquals("", control(sid, "load", "file=fw.bin\n"));
	Hashtable load = t.waitFor("controlInf", WAIT);
	assertEquals("load", load.get("command"));
	assertEquals("fw.bin", load.get("file"));
	control(sid, "setcal", "licdata=l\nproductID=p\ncompanyname=c\n");
	assertEquals("setcal", t.waitFor("controlInf", WAIT).get("command"));
	// channel=9 for catc_uht and a setcal with only productID both answer empty and send nothing
	// to the terminal within 1000 ms.
	assertEquals("", control(sid, "catc_uht", "test=0\nchannel=9\namp=2\n"));
	assertEquals("", control(sid, "setcal", "productID=p\n"));
	assertNull(t.waitFor("controlInf", 1000));
	// A missing number leaves the terminal free for the session manager's callme.
	assertEquals("", control(sid, "catc_uht", "test=0\namp=2\n"));
	sm.send("callme " + sid + " greeting=hello");
	assertEquals("hello", t.waitFor("callme", WAIT).get("greeting"));
    }

    @Test
    public void controlRedirectAndDisconnect() throws Exception {
	daemon = Daemon.run("", null);
	String sid = (String) session("8").get("sid");
	TerminalClient t = last();
	control(sid, "redirect", "authipa=192.0.2.1\n");
	assertNull(t.waitFor("redirectInf", 1000));
	control(sid, "redirect", "authipa=127.0.0.1\n");
	Hashtable r = t.waitFor("redirectInf", WAIT);
	assertEquals("127.0.0.1", r.get("authipa"));
	assertEquals(String.valueOf(Daemon.PORT), r.get("authport"));

	// With tokenRestart=false the session is revoked and the terminal disconnected; a plain
	// disconnect next brings a new create that reuses the same sid.
	control(sid, "disconnect", "tokenRestart=false\n");
	assertEquals("revoke " + sid + " IEEE802.8", next(sm, "revoke"));
	assertEquals("doDisconnect", t.waitFor("discInf", WAIT).get("cause"));
	control(sid, "disconnect", "");
	assertEquals("create pseudo.8", next(sm, "create"));
	assertNotNull(t.waitFor("connInf", WAIT));
	assertEquals(sid, permitted(sm).get("sid"));
    }

    @Test
    public void authenticatedMovesTerminalToUserSession() throws Exception {
	daemon = Daemon.run("", null);
	Hashtable p = session("9");
	String sid = (String) p.get("sid");
	// Authenticating with the right cookie revokes the pseudo session and creates user.alice under
	// a new sid, run by Token.user.
	String out = control(sid, "authenticated",
			     "cookie=" + p.get("cookie") + "\nauth=true\ntype=user\nid=alice\nusername=alice\n");
	assertTrue(out, out.indexOf("done=true") >= 0);
	assertEquals("revoke " + sid + " IEEE802.9", next(sm, "revoke"));
	assertEquals("create user.alice", next(sm, "create"));
	assertNotNull(last().waitFor("connInf", WAIT));
	Hashtable user = permitted(sm);
	assertFalse(sid.equals(user.get("sid")));
	assertEquals("permit " + user.get("sid") + " alice IEEE802.9 localhost:" + Daemon.SMPORT,
		     next(dm, "permit " + user.get("sid")));
	String status = Daemon.callback("dstatus " + user.get("sid") + "\n");
	assertTrue(status, status.indexOf("module=Token.user\n") >= 0);
    }

    @Test
    public void sessionManagerNoticesReachTheRecord() throws Exception {
	daemon = Daemon.run("", null);
	String sid = (String) session("10").get("sid");
	TerminalClient t = last();
	sm.send("callme " + sid + " greeting=hello");
	assertEquals("hello", t.waitFor("callme", WAIT).get("greeting"));

	// An empty notice destroys the session and a new one is created for the still-inserted token
	// with a new sid; a terminated notice likewise leads to a fresh session.
	sm.send("empty " + sid + " 0");
	assertEquals("destroy " + sid, next(sm, "destroy"));
	assertEquals("create pseudo.10", next(sm, "create"));
	assertNotNull(t.waitFor("connInf", WAIT));
	String sid2 = (String) permitted(sm).get("sid");
	assertFalse(sid.equals(sid2));

	sm.send("terminated " + sid2);
	assertEquals("create pseudo.10", next(sm, "create"));
	assertNotNull(t.waitFor("connInf", WAIT));
	String sid3 = (String) permitted(sm).get("sid");
	assertFalse(sid2.equals(sid3));
    }

    static String insert(String sn) {
	// An insert event for a pseudo token whose id equals the serial number, as sent by RawTerminal
	// tests.
	return "infoReq event=insert namespace=IEEE802 sn=" + sn +
	    " _=1 hw=raw fw=1 type=pseudo id=" + sn + " pn=0";
    }

    /**
     * Passes only when next times out; a line received, or null from a closed connection, fails
     * with "got ...", which the check rethrows.
     */
    static void nothing(RawTerminal t, long millis) throws Exception {
	try {
	    fail("got " + t.next(millis));
	} catch (AssertionError expected) {
	    if (expected.getMessage().startsWith("got"))
		throw expected;
	}
    }

    @Test
    public void startingTerminalsBeyondMaxStartingWaitForATicket() throws Exception {
	// maxStarting=1 allows a single starting terminal, so b waits for the ticket a holds.
	daemon = Daemon.run("maxStarting=1\nquickTimeout=3\n", null);
	RawTerminal a = new RawTerminal();
	a.send(insert("a"));
	a.next("connInf", WAIT);
	RawTerminal b = new RawTerminal();
	b.send(insert("b"));
	nothing(b, 1000);
	// Destroying the record that holds the ticket gives it back.
	a.send("discReq namespace=IEEE802 sn=a");
	b.next("connInf", WAIT);
	RawTerminal c = new RawTerminal();
	c.send(insert("c"));
	long start = System.currentTimeMillis();
	// c finds the only ticket held by b, waits, and must get a protocol error naming connReq only
	// after at least 2500 ms.
	assertTrue(c.next("protocolErrorInf", WAIT).indexOf("connReq") >= 0);
	assertTrue(System.currentTimeMillis() - start >= 2500);
	// The answer to connInf gives it back too.
	b.send("connRsp access=allowed namespace=IEEE802 sn=b");
	RawTerminal d = new RawTerminal();
	d.send(insert("d"));
	// Once b answers its connInf, the ticket is free and d starts within 2000 ms.
	d.next("connInf", 2000);
    }
}
