/*
 * Checks how the daemon starts: the modules load, -p overrides the terminal port, and -w holds the
 * terminal port closed until the callback port gets "continue". The test expects exit status 1 for
 * a taken port, an unknown option, a missing policy file or a missing module. Over a raw terminal
 * connection, a bad line or an unknown command gets protocolErrorInf and a disconnect. A
 * keepAliveReq is confirmed, and a silent terminal gets keepAliveInf and is then dropped.
 */
package auth.utauthd;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Starting utauthd, its options and configuration errors, and what a bare terminal connection
 * gets.
 */
public class StartTest {

    private Daemon daemon;

    @After
    public void stop() throws Exception {
	if (daemon != null)
	    daemon.stop();
    }

    @Test
    public void startsWithModulesAndPortOverride() throws Exception {
	// The example policy loads two modules; only the terminal port moves to 17019.
	daemon = new Daemon().configure("", Daemon.EXAMPLE_POLICY)
	    .start(null, new String[] {"-p", "17019"});
	daemon.waitListening(17019);
	assertTrue(daemon.log(), daemon.waitLog("2 authentication modules loaded", 1000));
	assertTrue(daemon.log().indexOf("Loaded module") >= 0);
	// The callback port still answers on its usual port, with no terminals yet.
	assertTrue(Daemon.callback("amstatus\n").indexOf("desktops=0") >= 0);
	try {
	    new Socket("localhost", Daemon.PORT).close();
	    fail("-p did not override the port");
	} catch (java.io.IOException expected) {
	}
	// The callback port listens on the loopback address alone.
	try {
	    // The callback port must refuse a connection on any loopback address but its own.
	    new Socket("127.0.0.2", Daemon.CBPORT).close();
	    fail("callback port open on another address");
	} catch (java.io.IOException expected) {
	}
    }

    @Test
    public void portInUseExits() throws Exception {
	// Each port is taken in turn on the loopback address; either collision must make the daemon
	// exit with status 1 within 20 s.
	int[] ports = {Daemon.PORT, Daemon.CBPORT};
	for (int i = 0; i < ports.length; i++) {
	    ServerSocket taken = new ServerSocket(ports[i], 50, InetAddress.getLoopbackAddress());
	    try {
		daemon = new Daemon().configure("", Daemon.EXAMPLE_POLICY).start(null, new String[0]);
		assertEquals(daemon.log(), 1, daemon.exitStatus(20000));
	    } finally {
		// Released in finally, so the next port, or the next test, is not left blocked.
		taken.close();
	    }
	}
    }

    @Test
    public void unknownOptionPrintsUsageAndExits() throws Exception {
	daemon = new Daemon().configure("", Daemon.EXAMPLE_POLICY).start(null, new String[] {"-x"});
	assertEquals(1, daemon.exitStatus(20000));
	assertTrue(daemon.log(), daemon.log().indexOf("Valid options are") >= 0);
    }

    @Test
    public void missingPolicyFileExits() throws Exception {
	daemon = new Daemon().configure("", Daemon.EXAMPLE_POLICY);
	// Deletes the policy file from the daemon's directory before start, which must then fail.
	new File(daemon.dir, "policy/test").delete();
	daemon.start(null, new String[0]);
	assertEquals(1, daemon.exitStatus(20000));
	assertTrue(daemon.log(), daemon.log().indexOf("Policy file does not exist") >= 0);
    }

    @Test
    public void moduleThatIsNotThereExits() throws Exception {
	// The policy names a module, Missing.x, that cannot be found.
	daemon = new Daemon().configure("", "Token.terminal pseudo\nMissing.x any\n")
	    .start(null, new String[0]);
	assertEquals(1, daemon.exitStatus(20000));
	assertTrue(daemon.log(), daemon.log().indexOf("Cannot find module") >= 0);
    }

    @Test
    public void moduleLoadsFromClassFile() throws Exception {
	String classes = new File("target/module-classes").getAbsolutePath();
	// moduleDir points at compiled module classes, and the log must name the loaded file by its
	// full path.
	daemon = new Daemon().configure("moduleDir=" + classes + "\n", Daemon.EXAMPLE_POLICY)
	    .start(null, new String[0]);
	daemon.waitListening(Daemon.PORT);
	assertTrue(daemon.log(), daemon.waitLog("Loaded module " + classes + "/Token.user", 1000));
    }

    @Test
    public void waitsForContinueWithW() throws Exception {
	daemon = new Daemon().configure("", Daemon.EXAMPLE_POLICY).start(null, new String[] {"-w"});
	long end = System.currentTimeMillis() + 20000;
	String answer = null;
	// With -w the callback port comes up first; amstatus is retried every 100 ms for up to 20 s
	// until it answers.
	while (answer == null && System.currentTimeMillis() < end) {
	    try {
		answer = Daemon.callback("amstatus\n");
	    } catch (java.io.IOException e) {
		Thread.sleep(100);
	    }
	}
	// A half-second grace shows the terminal port stays closed after the callback port is up, not
	// merely late.
	Thread.sleep(500);
	try {
	    new Socket("localhost", Daemon.PORT).close();
	    fail("listening before continue");
	} catch (java.io.IOException expected) {
	}
	// Only after "continue" does the daemon listen for terminals.
	Daemon.callback("continue\n");
	daemon.waitListening(Daemon.PORT);
    }

    @Test
    public void badLineOrUnknownCommandGetsProtocolErrorAndDisconnect() throws Exception {
	daemon = Daemon.run("", null);
	// Three lines: a line opening with key=value, an unknown command, and an infoReq with
	// event=eject; each gets protocolErrorInf and then the connection closes.
	String[] bad = {"key=value sn=1", "fooReq sn=1", "infoReq sn=1 event=eject"};
	for (int i = 0; i < bad.length; i++) {
	    RawTerminal t = new RawTerminal();
	    t.send(bad[i]);
	    assertTrue(bad[i], t.next(5000).startsWith("protocolErrorInf"));
	    assertNull(bad[i], t.next(5000));
	}
    }

    @Test
    public void keepAliveReqIsConfirmed() throws Exception {
	daemon = Daemon.run("", null);
	RawTerminal t = new RawTerminal();
	// Numeric pktCount and latency are confirmed and the connection stays open.
	t.send("keepAliveReq namespace=IEEE802 sn=1 pktCount=12 latency=3");
	assertEquals("keepAliveCnf", t.next(5000));
	// A non-numeric pktCount is still confirmed, but the daemon then closes the connection.
	t.send("keepAliveReq namespace=IEEE802 sn=1 pktCount=x");
	assertEquals("keepAliveCnf", t.next(5000));
	// The connection survives the first, not the second.
	assertNull(t.next(5000));
    }

    @Test
    public void silentTerminalGetsKeepAliveInfThenIsDropped() throws Exception {
	// With timeout=1, about 1 s of silence brings keepAliveInf, and about 1 s more without an
	// answer drops the terminal. The bounds of 900 ms and 1800 to 5000 ms leave room for timing
	// slack.
	daemon = Daemon.run("timeout=1\n", null);
	RawTerminal t = new RawTerminal();
	long start = System.currentTimeMillis();
	assertEquals("keepAliveInf", t.next(5000));
	assertTrue(System.currentTimeMillis() - start >= 900);
	assertNull(t.next(5000));
	long dropped = System.currentTimeMillis() - start;
	assertTrue("dropped after " + dropped + " ms", dropped >= 1800 && dropped < 5000);

	// An answered keepAliveInf keeps the terminal.
	RawTerminal u = new RawTerminal();
	assertEquals("keepAliveInf", u.next(5000));
	// The answer resets the wait, so a second keepAliveInf comes instead of a disconnect.
	u.send("keepAliveCnf namespace=IEEE802 sn=2");
	assertEquals("keepAliveInf", u.next(5000));
    }
}
