// Stand-in for a terminal's key handling (the client side of libutcrypto): its DSA key, the
// client data it signs, its half of the Diffie-Hellman exchange and the check of the server's
// signature, with libutcrypto's encodings, on Java's own DSA, SHA-1 and BigInteger.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

public class ClientCrypto {

	/** The 1024-bit MODP group of RFC 2409 section 6.2, generator 2 */
	private static final BigInteger P = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
		"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
		"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
		"FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger G = BigInteger.valueOf(2);

	/** The key types this terminal offers on insert */
	public static final String KEY_TYPES = "dsa-sha1-x1,dsa-sha1";

	private SecureRandom random = new SecureRandom();
	private PrivateKey privateKey;
	private String publicKey;
	/** The server's public key, or null when not given */
	private PublicKey serverKey = null;
	/** The client data of the current insert, ISO-8859-1 */
	private StringBuffer clientData = new StringBuffer();
	private String clientRand = null;
	private String masterKey = null;

	/**
	 * @param keyFile where the key is kept (made when missing); null keeps a new key in memory
	 * @param serverKeyFile the server's public key (one line of hex), or null
	 */
	public ClientCrypto(File keyFile, File serverKeyFile)
		throws IOException, GeneralSecurityException {
		KeyFactory factory = KeyFactory.getInstance("DSA");
		if (keyFile != null && keyFile.exists()) {
			// Line 1: the private key (PKCS#8), line 2: the public key (X.509), both hex
			BufferedReader in = new BufferedReader(new FileReader(keyFile));
			try {
				privateKey = factory.generatePrivate(
					new PKCS8EncodedKeySpec(fromHex(in.readLine())));
				publicKey = in.readLine().trim();
			} finally {
				in.close();
			}
		} else {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
			generator.initialize(1024, random);
			KeyPair pair = generator.generateKeyPair();
			privateKey = pair.getPrivate();
			publicKey = toHex(pair.getPublic().getEncoded());
			if (keyFile != null) {
				Writer out = new FileWriter(keyFile);
				try {
					out.write(toHex(privateKey.getEncoded()) + "\n" + publicKey + "\n");
				} finally {
					out.close();
				}
			}
		}
		if (serverKeyFile != null) {
			BufferedReader in = new BufferedReader(new FileReader(serverKeyFile));
			try {
				serverKey = factory.generatePublic(
					new X509EncodedKeySpec(fromHex(in.readLine().trim())));
			} finally {
				in.close();
			}
		}
	}

	/** The public key: hex of its DER SubjectPublicKeyInfo */
	public String getPublicKey() {
		return publicKey;
	}

	/** A fresh clientRand for the next insert */
	public String newClientRand() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		clientRand = toHex(b);
		return clientRand;
	}

	/**
	 * Starts the client data of an insert with its line as sent (ending in a newline).
	 */
	public void startInsert(String insertLine) {
		clientData.setLength(0);
		clientData.append(insertLine);
	}

	/** Adds a line to the client data (ending in a newline) */
	public void collect(String line) {
		clientData.append(line);
	}

	/**
	 * Signs a keyRsp or connRsp: unsigned is the line up to and including the blank before
	 * clientSignature. Returns the whole line to send, ending in a newline, and collects it.
	 */
	public String signLine(String unsigned) throws GeneralSecurityException {
		clientData.append(unsigned);
		Signature dsa = Signature.getInstance("SHA1withDSA");
		dsa.initSign(privateKey, random);
		dsa.update(bytes(clientData.toString()));
		String tail = "clientSignature=" + toHex(dsa.sign()) + "\n";
		clientData.append(tail);
		return unsigned + tail;
	}

	/**
	 * The terminal's half of the exchange: returns clientDH for serverDH and derives the master
	 * key from the shared secret, clientRand and serverRand.
	 */
	public String exchange(String serverDH, String serverRand) throws GeneralSecurityException {
		BigInteger x = new BigInteger(256, random);
		BigInteger shared = new BigInteger(serverDH, 16).modPow(x, P);
		byte[] secret = shared.toByteArray();
		int skip = (secret.length > 1 && secret[0] == 0) ? 1 : 0;
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(secret, skip, secret.length - skip);
		sha.update(bytes(String.valueOf(clientRand)));
		sha.update(bytes(String.valueOf(serverRand)));
		masterKey = toHex(sha.digest());
		return G.modPow(x, P).toString(16);
	}

	/** The master key of the last exchange, or null */
	public String getMasterKey() {
		return masterKey;
	}

	/**
	 * Whether the server's signature in a connInf or keyInf is good, as Crypto.initSignature
	 * makes it; true when no server key was given.
	 */
	public boolean checkServerSignature(Hashtable msg) throws GeneralSecurityException {
		if (serverKey == null) {
			return true;
		}
		String signed = clientRand + ":" + value(msg, "serverRand", "") + ":" +
			value(msg, "serverDH", "") + ":" + value(msg, "encUpType", "null") + ":" +
			value(msg, "encDownType", "null");
		if (msg.get("keyType") != null) {
			signed += ":" + msg.get("keyType");
		}
		Signature dsa = Signature.getInstance("SHA1withDSA");
		dsa.initVerify(serverKey);
		dsa.update(bytes(signed));
		try {
			return dsa.verify(fromHex((String) msg.get("signature")));
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static String value(Hashtable msg, String key, String absent) {
		String value = (String) msg.get(key);
		return (value == null) ? absent : value;
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("8859_1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	static String toHex(byte[] b) {
		StringBuffer sb = new StringBuffer(2 * b.length);
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	static byte[] fromHex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
