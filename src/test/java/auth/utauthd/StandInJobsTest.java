package auth.utauthd;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import stub.DeviceManagerDaemon;
import stub.SessionManagerDaemon;
import stub.TerminalClient;

/**
 * The callback requests that the stand-ins answer, and daemons that start after utauthd.
 */
public class StandInJobsTest {

    static final long WAIT = 10000;

    SessionManagerDaemon sm;
    DeviceManagerDaemon dm;
    Daemon daemon;
    TerminalClient[] terminals = new TerminalClient[2];

    @After
    public void stop() throws Exception {
	// Every slot is checked, since a test may fill one terminal, both or none.
	for (int i = 0; i < terminals.length; i++) {
	    if (terminals[i] != null)
		terminals[i].close();
	}
	if (daemon != null)
	    daemon.stop();
	if (sm != null)
	    sm.stop();
	if (dm != null)
	    dm.stop();
    }

    String session(int i, String sn) throws Exception {
	// With no card the terminal's session is for its pseudo token, pseudo.<sn>, at terminal
	// IEEE802.<sn>.
	terminals[i] = new TerminalClient("localhost", Daemon.PORT, "IEEE802", sn,
					  null, null, null, false);
	terminals[i].connect();
	return (String) SessionTest.permitted(sm).get("sid");
    }

    @Test
    public void adminStoreAndGroupManagerAnswerCallbackRequests() throws Exception {
	File admin = Files.createTempDirectory("admin").toFile();
	String soft = " mode=soft auth_mode=soft auth_up_type=none auth_down_type=none" +
	    " enc_up_type=none enc_down_type=none\n";
	Daemon.write(new File(admin, "crypto"), "pseudo.31" + soft + "pseudo.33" + soft);
	// Generation 3 with two groups, primary index 0 in each: IEEE802.31 leads 31 and 32, and
	// IEEE802.40 leads 40 and 33.
	Daemon.write(new File(admin, "multihead"),
		     "generation 3\n0 IEEE802.31 IEEE802.32\n0 IEEE802.40 IEEE802.33\n");
	sm = new SessionManagerDaemon(Daemon.SMPORT, "localhost", Daemon.CBPORT);
	sm.start();
	daemon = Daemon.run("", admin.getPath());
	String sid31 = session(0, "31");
	String sid33 = session(1, "33");

	String ustatus = Daemon.callback("ustatus\n");
	// The insert of pseudo.31 at IEEE802.31 is what the admin store's user events recorded.
	assertTrue(ustatus, ustatus.indexOf("lastDesktopId=IEEE802.31\nuserId=pseudo.31\nstate=insert\n") >= 0);
	String gstatus = Daemon.callback("gstatus\n");
	assertTrue(gstatus, gstatus.startsWith("numhosts 1\n") && gstatus.endsWith("endhosts\n"));
	assertTrue(Daemon.callback("tstatus pseudo.31\n").indexOf("pseudo.31") >= 0);
	assertTrue(Daemon.callback("sessions " + sid31 + "\n").indexOf("pseudo.31") >= 0);

	// Generation 2 differs from the file's 3, so the daemon asks for a retry and has no group to
	// find a primary in; generation 3 matches.
	assertEquals("retry=true\n", Daemon.callback("sync MULTIHEAD 2\n"));
	assertEquals("error: no primary\n", Daemon.callback("findPrimary " + sid31 + "\n"));
	assertEquals("retry=false\n", Daemon.callback("sync MULTIHEAD 3\n"));
	// Terminal 31 is the primary of its own group, so its host is answered.
	assertEquals("localhost\n", Daemon.callback("findPrimary " + sid31 + "\n"));
	// Terminal 33's group has IEEE802.40 as primary, and no terminal 40 is connected.
	assertTrue(Daemon.callback("findPrimary " + sid33 + "\n").startsWith("error: "));

	terminals[0].remove();
	SessionTest.next(sm, "revoke");
	String after = Daemon.callback("ustatus\n");
	assertTrue(after, after.indexOf("userId=pseudo.31\nstate=remove\n") >= 0);
	// The token is disclaimed once the session manager has confirmed the revoke.
	String tstatus = "pseudo.31";
	// Polls up to 50 times at 100 ms, about 5 s, until tstatus answers an empty string.
	for (int i = 0; i < 50 && tstatus.length() > 0; i++) {
	    Thread.sleep(100);
	    tstatus = Daemon.callback("tstatus pseudo.31\n");
	}
	assertEquals("", tstatus);
    }

    @Test
    public void daemonsStartedLaterAreCalledBack() throws Exception {
	// A null admin directory; only the callbacks to the late daemons are checked.
	daemon = Daemon.run("", null);
	sm = new SessionManagerDaemon(Daemon.SMPORT, "localhost", Daemon.CBPORT);
	sm.start();
	assertTrue(daemon.waitLog("Initiate callback to utsessiond", WAIT));
	dm = new DeviceManagerDaemon(7011, "localhost", Daemon.CBPORT);
	dm.start();
	// The first line a newly started device manager gets is the group status, with one host.
	assertEquals("numhosts 1", dm.nextLine(WAIT));
	String sid = session(0, "35");
	assertEquals("permit " + sid + " pseudo.35 IEEE802.35 localhost:" + Daemon.SMPORT,
		     SessionTest.next(dm, "permit"));

	// A device manager that comes back gets the group status and the permits again.
	dm.stop();
	// Same port as before, so the daemon must reconnect to a new listener.
	dm = new DeviceManagerDaemon(7011, "localhost", Daemon.CBPORT);
	dm.start();
	assertEquals("numhosts 1", dm.nextLine(WAIT));
	assertEquals("permit " + sid + " pseudo.35 IEEE802.35 localhost:" + Daemon.SMPORT,
		     SessionTest.next(dm, "permit"));
    }
}
