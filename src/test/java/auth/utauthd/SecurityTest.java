package auth.utauthd;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.SessionManagerDaemon;
import stub.TerminalClient;

/**
 * Client keys, key exchange and server signature chosen by the admin data store, end to end.
 */
public class SecurityTest {

    static final long WAIT = 10000;

    SessionManagerDaemon sm;
    Daemon daemon;
    File admin;
    /**
     * Three slots, as many as any test here connects.
     */
    TerminalClient[] terminals = new TerminalClient[3];

    @Before
    public void start() throws Exception {
	sm = new SessionManagerDaemon(Daemon.SMPORT, "localhost", Daemon.CBPORT);
	sm.start();
	admin = Files.createTempDirectory("admin").toFile();
	// Terminal 24 has a soft entry; every other token gets the high defaults.
	Daemon.write(new File(admin, "crypto"),
		     "pseudo.24 mode=soft auth_mode=soft auth_up_type=DSA auth_down_type=simple " +
		     "enc_up_type=ARCFOUR enc_down_type=ARCFOUR\n");
	// The admin directory reaches utauthd as -Dauth.admin.dir.
	daemon = Daemon.run("", admin.getPath());
    }

    @After
    public void stop() throws Exception {
	for (int i = 0; i < terminals.length; i++) {
	    if (terminals[i] != null)
		terminals[i].close();
	}
	daemon.stop();
	sm.stop();
    }

    /**
     * key names a file in the admin directory, or null for a terminal without a client key; the
     * server key file given is keys/server.pub under the daemon's directory.
     */
    TerminalClient terminal(int i, String sn, String key, boolean legacy) throws Exception {
	terminals[i] = new TerminalClient("localhost", Daemon.PORT, "IEEE802", sn,
					  key == null ? null : new File(admin, key),
					  new File(daemon.dir, "keys/server.pub"), null, legacy);
	terminals[i].connect();
	return terminals[i];
    }

    @Test
    public void highDefaultsExchangeKeysAndPermitTheMasterKey() throws Exception {
	TerminalClient t = terminal(0, "21", "k1", false);
	Hashtable keyInf = t.waitFor("keyInf", WAIT);
	assertEquals("dsa-sha1-x1", keyInf.get("keyType"));
	// serverRand must be 32 hex digits, that is 16 bytes.
	assertTrue(((String) keyInf.get("serverRand")).matches("[0-9a-f]{32}"));
	Hashtable conn = t.waitFor("connInf", WAIT);
	assertEquals("allowed", conn.get("access"));
	String[] present = {"serverDH", "serverRand", "signature", "keyType"};
	for (int i = 0; i < present.length; i++)
	    assertNotNull(present[i], conn.get(present[i]));
	assertEquals("ARCFOUR", conn.get("encUpType"));
	assertEquals("ARCFOUR", conn.get("encDownType"));
	// The terminal answers only a connInf whose server signature verifies.
	Hashtable p = SessionTest.permitted(sm);
	assertNotNull(t.masterKey());
	assertEquals(t.masterKey(), p.get("masterKey"));
	assertEquals("ARCFOUR", p.get("encryptUpType"));
	// A key the daemon sees for the first time is reported as unconfirmed.
	assertEquals("unconfirmed", p.get("clientKeyStatus"));
	assertNotNull(p.get("clientKeyID"));
    }

    @Test
    public void anotherKeyForTheSameTerminalIsRefused() throws Exception {
	TerminalClient t = terminal(0, "25", "k1", false);
	SessionTest.permitted(sm);
	t.close();
	// Terminal 25 already connected with k1, so the second key k2 gets a keyInf and then a denial,
	// and no connInf follows within 500 ms.
	TerminalClient u = terminal(1, "25", "k2", false);
	assertNotNull(u.waitFor("keyInf", WAIT));
	assertEquals("denied", u.waitFor("discInf", WAIT).get("access"));
	assertNull(u.waitFor("connInf", 500));
	// The stored key is still accepted.
	terminal(2, "25", "k1", false);
	assertEquals("unconfirmed", SessionTest.permitted(sm)
		     .get("clientKeyStatus"));
    }

    @Test
    public void signatureThatDoesNotVerifyIsRefused() throws Exception {
	RawTerminal r = new RawTerminal();
	// RawTerminal is used so the keyRsp can carry a signature over bytes unrelated to the
	// exchange, which must fail to verify.
	r.send(SessionTest.insert("22") + " clientRand=00112233445566778899aabbccddeeff" +
	       " keyTypes=dsa-sha1-x1");
	r.next("keyInf", WAIT);
	KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
	g.initialize(1024);
	KeyPair kp = g.generateKeyPair();
	Signature s = Signature.getInstance("SHA1withDSA");
	s.initSign(kp.getPrivate());
	s.update("other data".getBytes());
	r.send("keyRsp clientKey=" + hex(kp.getPublic().getEncoded()) +
	       " keyType=dsa-sha1-x1 namespace=IEEE802 sn=22 clientSignature=" + hex(s.sign()));
	assertTrue(r.next("discInf", WAIT).indexOf("access=denied") >= 0);
	// null means utauthd closed the connection after the denial.
	assertNull(r.next(WAIT));
    }

    @Test
    public void legacyTerminalRefusedUnderHardPolicyAllowedUnderSoft() throws Exception {
	// Terminal 23 has no crypto entry, so the high defaults apply and a legacy terminal is denied;
	// terminal 24's soft entry lets it in without encryption or Diffie-Hellman values.
	TerminalClient hard = terminal(0, "23", null, true);
	assertEquals("denied", hard.waitFor("discInf", WAIT).get("access"));
	assertNull(hard.waitFor("connInf", 500));

	TerminalClient soft = terminal(1, "24", null, true);
	Hashtable conn = soft.waitFor("connInf", WAIT);
	assertEquals("none", conn.get("encUpType"));
	assertNull(conn.get("serverDH"));
	Hashtable p = SessionTest.permitted(sm);
	assertEquals("IEEE802.24", p.get("terminal"));
	assertNull(p.get("masterKey"));
    }

    static String hex(byte[] b) {
	// Signum 1 reads the bytes as unsigned, and toString drops leading zeros, which the loop
	// restores at two digits per byte: {0x00, 0x0f} gives "f" and then "000f".
	String h = new BigInteger(1, b).toString(16);
	while (h.length() < 2 * b.length)
	    h = "0" + h;
	return h;
    }
}
