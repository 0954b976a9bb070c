package auth.utauthd;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import stub.SessionManagerDaemon;
import stub.TerminalClient;

/**
 * A terminal's smart card identified by the configured scripts, end to end with scripts from
 * the admin data store stand-in.
 */
public class SmartCardFlowTest {

    static final long WAIT = 10000;

    SessionManagerDaemon sm;
    Daemon daemon;
    TerminalClient t;

    @After
    public void stop() throws Exception {
	// Each field is checked because a test can fail before setting it, and the bad-script test
	// never sets t or sm.
	if (t != null)
	    t.close();
	if (daemon != null)
	    daemon.stop();
	if (sm != null)
	    sm.stop();
    }

    /**
     * An admin directory with the given scripts and soft security for every token used here.
     */
    static File admin(String[] names, String[] scripts) throws Exception {
	// names and scripts pair by index, and each script becomes a file of the smartcard folder.
	File dir = Files.createTempDirectory("admin").toFile();
	File sc = new File(dir, "smartcard");
	sc.mkdir();
	for (int i = 0; i < names.length; i++)
	    Daemon.write(new File(sc, names[i]), scripts[i]);
	// Every token a test can present gets soft security with no authentication or encryption
	// types.
	String soft = " mode=soft auth_mode=soft auth_up_type=none auth_down_type=none" +
	    " enc_up_type=none enc_down_type=none\n";
	Daemon.write(new File(dir, "crypto"), "pseudo.41" + soft + "card.0" + soft +
		     "democard.10203040A0B0C0D0" + soft);
	return dir;
    }

    void start(File card) throws Exception {
	// The shipped demo script is served from the admin store, so the log can show it was read from
	// there.
	String script = new String(Files.readAllBytes(new File("etc/smartcard/democard.cfg").toPath()));
	File admin = admin(new String[] {"democard.cfg"}, new String[] {script});
	sm = new SessionManagerDaemon(Daemon.SMPORT, "localhost", Daemon.CBPORT);
	sm.start();
	daemon = Daemon.run("smartcardConfigSource=LDAP\n", admin.getPath());
	t = new TerminalClient("localhost", Daemon.PORT, "IEEE802", "41", null, null, card, false);
	t.connect();
	// The terminal's pseudo session is permitted before the card goes in; identification then
	// opens with a card reset and then an APDU.
	SessionTest.permitted(sm);
	t.card();
	assertEquals("cardReset", t.waitFor("controlSmartCard", WAIT).get("command"));
	assertEquals("apduInf", t.waitFor("controlSmartCard", WAIT).get("command"));
    }

    @Test
    public void cardIdentifiedByTheScriptGetsItsSession() throws Exception {
	start(new File("stubs/cards/democard.card"));
	assertEquals("create democard.10203040A0B0C0D0", SessionTest.next(sm, "create"));
	assertNotNull(t.waitFor("connInf", WAIT));
	// The card's session is on the same terminal, IEEE802.41 (namespace and serial).
	assertEquals("IEEE802.41", SessionTest.permitted(sm).get("terminal"));
	assertTrue(daemon.log().indexOf("read 1 smartcard configuration files from LDAP") >= 0);
    }

    @Test
    public void unknownCardIsNotClaimed() throws Exception {
	// An ATR alone, which the demo script does not identify.
	File card = new File(Files.createTempDirectory("card").toFile(), "other.card");
	Daemon.write(card, "atr=3B0000\n");
	start(card);
	assertEquals("unclaimed token", t.waitFor("discInf", WAIT).get("cause"));
	assertTrue(daemon.waitLog("NOT_CLAIMED", WAIT));
	assertTrue(daemon.log().indexOf("type=unknown") >= 0);
	// No create or other request reaches the session manager within a second.
	assertNull(sm.nextRequest(1000));
    }

    @Test
    public void badScriptsAreRejectedAtStartAndIdentificationIsDisabled() throws Exception {
	File admin = admin(new String[] {"a.cfg", "b.cfg"},
			   new String[] {"--StartWords--\nx:: \"1\" drop\n\nx:: exit\n--EndWords--\n",
					 "--StartWords--\n\"1\"\ndup:: exit\n--EndWords--\n"});
	daemon = Daemon.run("smartcardConfigSource=LDAP\n", admin.getPath());
	String log = daemon.log();
	assertTrue(log, log.indexOf("a.cfg: line 4/token 2: duplicate label: x") >= 0);
	assertTrue(log, log.indexOf("b.cfg: line 3/token 1: reserved word used as label: dup") >= 0);
	assertTrue(log, log.indexOf("Server side smartcard identification disabled") >= 0);
    }
}
