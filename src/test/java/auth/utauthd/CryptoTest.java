/*
 * Exercises Crypto's server key pair, signatures and client key exchange against the terminal stub
 * stub.ClientCrypto. start runs once and points the admin directory and Configuration.configDir
 * into a fresh temporary directory before Crypto.init, so key files land under dir/keys. All tests
 * share that store, so each key exchange uses its own terminal serial number. keyExchange drives
 * one exchange: an insert infoReq, then a keyInf line seen by both sides, then the stub's signed
 * keyRsp handed to processKeyRsp.
 */
package auth.utauthd;

import static org.junit.Assert.*;

import auth.protocol.AuthWriter;
import auth.protocol.ClientCommand;
import auth.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.ClientCrypto;

/**
 * Crypto with libutcrypto, under the high security defaults (a data store without entries),
 * against a terminal's side of the protocol (stub.ClientCrypto).
 */
public class CryptoTest {

	private static final HexFormat HEX = HexFormat.of();
	private static File dir;
	private static File keys;

	@BeforeClass
	public static void start() throws Exception {
		// Both locations must be set before Crypto.init, which reads them.
		dir = Files.createTempDirectory("cryptotest").toFile();
		new File(dir, "admin").mkdir();
		System.setProperty("auth.admin.dir", new File(dir, "admin").getPath());
		Configuration.configDir = dir.getPath();
		keys = new File(dir, "keys");
		Crypto.init();
	}

	@AfterClass
	public static void clean() {
		// Removes the whole temporary tree after all tests.
		delete(dir);
	}

	// -- Server key --

	@Test
	public void serverKeyIsMadeOnceAndKept() throws Exception {
		String pub = read(new File(keys, "server.pub"));
		assertTrue(new File(keys, "server.key").isFile());
		// Loading again must not regenerate the pair, so server.pub stays byte-identical.
		Crypto.loadPrivateKey();
		assertEquals(pub, read(new File(keys, "server.pub")));
	}

	@Test
	public void signatureVerifiesWithThePublishedKey() throws Exception {
		// The data holds a non-ASCII letter, and the check below hashes its ISO-8859-1 bytes, one
		// byte per char.
		String data = "c0ffee:ab12:\u00e9:ARCFOUR:ARCFOUR:dsa-sha1";
		String sig = new Crypto().sign(data);
		assertTrue(sig.matches("[0-9a-f]+"));
		Signature dsa = Signature.getInstance("SHA1withDSA");
		// server.pub holds the X.509-encoded DSA public key as hex text; trim drops its line end.
		dsa.initVerify(KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(
			HEX.parseHex(read(new File(keys, "server.pub")).trim()))));
		dsa.update(data.getBytes("8859_1"));
		assertTrue(dsa.verify(HEX.parseHex(sig)));
	}

	// -- Client keys --

	@Test
	public void firstKeyIsStoredUnconfirmed() throws Exception {
		ClientCrypto client = new ClientCrypto(null, null);
		Crypto crypto = new Crypto();
		// A serial never seen before is stored under clients/IEEE802.<sn> as unconfirmed.
		assertTrue(keyExchange(crypto, client, "000000000001"));
		assertEquals("unconfirmed", crypto.getClientKeyStatus());
		assertTrue(read(new File(keys, "clients/IEEE802.000000000001"))
			.contains("key=" + client.getPublicKey() + "\n"));
		// The client key id is the SHA-1 of the public key bytes, in lower-case hex.
		byte[] id = MessageDigest.getInstance("SHA-1").digest(
			HEX.parseHex(client.getPublicKey()));
		assertTrue(crypto.getSessionInfo().contains("clientKeyID=" + HEX.formatHex(id)));
		// An unconfirmed first key does not refuse the session in this setup.
		assertFalse(crypto.shouldRefuseSession());
	}

	@Test
	public void storedKeyKeepsItsStatus() throws Exception {
		ClientCrypto client = new ClientCrypto(null, null);
		assertTrue(keyExchange(new Crypto(), client, "000000000002"));
		File stored = new File(keys, "clients/IEEE802.000000000002");
		// Marks the stored key confirmed, so the second exchange with the same key must report the
		// stored status rather than reset it.
		Files.write(stored.toPath(), read(stored).replace("status=unconfirmed",
			"status=confirmed").getBytes("8859_1"));
		Crypto crypto = new Crypto();
		assertTrue(keyExchange(crypto, client, "000000000002"));
		assertEquals("confirmed", crypto.getClientKeyStatus());
	}

	/**
	 * Inserts the pseudo token of terminal IEEE802.<sn>, sends keyInf and hands the terminal's
	 * signed keyRsp to processKeyRsp, whose answer this is.
	 */
	private static boolean keyExchange(Crypto crypto, ClientCrypto client, String sn)
		throws Exception {
		// The insert carries the stub's fresh clientRand and key types and ends in a newline as
		// received; command strips the newline.
		String insert = "infoReq event=insert type=pseudo id=" + sn + " pn=0 namespace=IEEE802" +
			" sn=" + sn + " _=1 clientRand=" + client.newClientRand() +
			" keyTypes=" + ClientCrypto.KEY_TYPES + "\n";
		assertTrue(crypto.processInsertReq(command(insert), true));
		client.startInsert(insert);

		Hashtable keyInf = new Hashtable();
		assertTrue(crypto.fillKeyRequest(keyInf));
		// The same written keyInf line is given to Crypto and to the stub, and only then is
		// keyInfSent called.
		String line = write("keyInf", keyInf);
		crypto.collectMessage(line);
		crypto.keyInfSent(keyInf);
		client.collect(line);

		// The response names the key type Crypto chose in keyInf and is signed by the stub.
		String keyRsp = client.signLine("keyRsp clientKey=" + client.getPublicKey() +
			" keyType=" + keyInf.get("keyType") + " namespace=IEEE802 sn=" + sn + " ");
		return crypto.processKeyRsp(command(keyRsp));
	}

	// A received line as Terminal hands it to Crypto
	private static ClientCommand command(String line) {
		// The newline is cut off, _command is moved out of the table into the name, and the full
		// line is kept for Crypto.
		line = line.substring(0, line.length() - 1);
		Hashtable params = Protocol.parse(line);
		String name = (String) params.remove(Protocol.COMMAND);
		ClientCommand cmd = new ClientCommand(name, params);
		cmd.setFullMessage(line);
		return cmd;
	}

	private static String write(String command, Hashtable params) {
		// Only the returned line is used, including its newline; the bytes written are discarded.
		return new AuthWriter(new ByteArrayOutputStream()).write(command, params);
	}

	private static void delete(File f) {
		// listFiles is null for plain files, which ends the recursion; children are deleted before
		// their directory.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	private static String read(File f) throws Exception {
		// ISO-8859-1 maps each byte to one char, matching how the key files are written here.
		return new String(Files.readAllBytes(f.toPath()), "8859_1");
	}
}
