// Stand-in for a terminal (desktop unit): connects to utauthd's terminal port as one terminal,
// inserts its pseudo token and answers utauthd's messages, including the smart card requests
// (stub.SimCard) and the key exchange (stub.ClientCrypto).
// Usage: TerminalClient [-h host] [-p port] [-n namespace] [-s serial] [-k keyfile]
//	[-K serverPublicKeyFile] [-c cardfile] [-l] [-i keepAliveSeconds]
// Prints every line it receives ("<< ") and sends (">> "); each line typed on its standard input
// is "insert <type> <id>", "remove", "card", or else sent as it is.
package stub;

import auth.protocol.AuthWriter;
import auth.protocol.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TerminalClient implements Runnable {

	private static final String HW = "TerminalClient";
	private static final String FW = "1.0";

	private String host;
	private int port;
	private String namespace;
	private String sn;
	private File cardFile;
	private boolean legacy;
	private int keepAliveInterval = 0;
	private ClientCrypto crypto;
	private SimCard simCard = null;

	private Socket socket = null;
	private OutputStream out;
	private AuthWriter writer;
	private BufferedReader in;
	private boolean closed = false;
	/** Every message received and not yet taken by waitFor, in order */
	private Vector received = new Vector();
	/** The token last inserted: type and id */
	private String lastType = null;
	private String lastId = null;
	/** Counters for keepAliveReq */
	private long pktCount = 0;
	private long byteCount = 0;
	private long connectTime;
	private long lastActivity;
	/** Set by main: print every line */
	private boolean print = false;

	public TerminalClient(String host, int port, String namespace, String sn, File keyFile,
		File serverKeyFile, File cardFile, boolean legacy) {
		this.host = host;
		this.port = port;
		this.namespace = namespace;
		this.sn = sn;
		this.cardFile = cardFile;
		this.legacy = legacy;
		try {
			crypto = new ClientCrypto(keyFile, serverKeyFile);
		} catch (Exception e) {
			throw new IllegalArgumentException("TerminalClient: keys: " + e);
		}
	}

	public void setKeepAliveInterval(int seconds) {
		keepAliveInterval = seconds;
	}

	/**
	 * Connects, starts reading and inserts the pseudo token.
	 */
	public void connect() throws IOException {
		socket = new Socket(host, port);
		out = socket.getOutputStream();
		writer = new AuthWriter(out);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
		connectTime = lastActivity = System.currentTimeMillis();
		Thread reader = new Thread(this, "TerminalClient " + sn);
		reader.setDaemon(true);
		reader.start();
		if (keepAliveInterval > 0) {
			Thread keeper = new Thread("TerminalClient keepAlive " + sn) {
				public void run() {
					keepAlive();
				}
			};
			keeper.setDaemon(true);
			keeper.start();
		}
		insert("pseudo", sn);
	}

	/**
	 * Sends an insert of token type.id; a non-legacy terminal offers clientRand and its key types.
	 */
	public synchronized void insert(String type, String id) {
		Hashtable params = common();
		params.put("event", "insert");
		params.put("type", type);
		params.put("id", id);
		params.put("pn", "0");
		if (type.equals("card") && simCard != null) {
			params.put("atr", simCard.getAtr());
		}
		if (! legacy) {
			params.put("clientRand", crypto.newClientRand());
			params.put("keyTypes", ClientCrypto.KEY_TYPES);
		}
		lastType = type;
		lastId = id;
		lastActivity = System.currentTimeMillis();
		String line = write("infoReq", params);
		if (line != null) {
			crypto.startInsert(line);
		}
	}

	/** Removes the token last inserted */
	public synchronized void remove() {
		if (lastType == null) {
			return;
		}
		Hashtable params = common();
		params.put("event", "remove");
		params.put("type", lastType);
		params.put("id", lastId);
		lastActivity = System.currentTimeMillis();
		write("infoReq", params);
	}

	/** Inserts the simulated card of the card file */
	public synchronized void card() {
		if (cardFile == null) {
			System.err.println("TerminalClient: no card file");
			return;
		}
		try {
			simCard = new SimCard(cardFile);
		} catch (IOException e) {
			System.err.println("TerminalClient: " + e);
			return;
		}
		insert("card", "0");
	}

	/** Sends a line as it is */
	public synchronized void send(String line) {
		lastActivity = System.currentTimeMillis();
		writeRaw(line + "\n");
	}

	/**
	 * Removes and returns the oldest message received with that command, waiting up to millis;
	 * null when none came.
	 */
	public synchronized Hashtable waitFor(String command, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (int i = 0; i < received.size(); i++) {
				Hashtable msg = (Hashtable) received.elementAt(i);
				if (command.equals(msg.get(Protocol.COMMAND))) {
					received.removeElementAt(i);
					return msg;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/** True once utauthd has closed the connection, waiting up to millis */
	public synchronized boolean waitClosed(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (! closed) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** The master key of the last key exchange, or null */
	public synchronized String masterKey() {
		return crypto.getMasterKey();
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Reads utauthd's messages and answers each.
	 */
	public void run() {
		String line;
		try {
			while ((line = in.readLine()) != null) {
				if (print) {
					System.out.println("<< " + line);
				}
				receive(line);
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		if (print) {
			System.out.println("-- connection closed");
		}
	}

	private synchronized void receive(String line) {
		Hashtable msg = Protocol.parse(line);
		if (msg == null) {
			return;
		}
		String command = (String) msg.get(Protocol.COMMAND);
		if (command.equals("connInf") || command.equals("redirectInf") ||
			command.equals("keyInf") || command.equals("controlSmartCard")) {
			crypto.collect(line + "\n");
		}
		try {
			answer(command, msg);
		} catch (Exception e) {
			System.err.println("TerminalClient: cannot answer " + command + ": " + e);
		}
		received.addElement(msg);
		notifyAll();
	}

	private void answer(String command, Hashtable msg) throws Exception {
		if (command.equals("connInf")) {
			if (badSignature(command, msg)) {
				return;
			}
			Hashtable params = common();
			params.put("access", "allowed");
			if (msg.get("tokenSeq") != null) {
				params.put("tokenSeq", msg.get("tokenSeq"));
			}
			String clientDH = exchange(msg);
			if (msg.get("keyType") == null) {
				if (clientDH != null) {
					params.put("clientDH", clientDH);
				}
				write("connRsp", params);
			} else {
				writeSigned("connRsp", params, clientDH, (String) msg.get("keyType"));
			}
		} else if (command.equals("keyInf")) {
			if (badSignature(command, msg)) {
				return;
			}
			String clientDH = exchange(msg);
			Hashtable params = common();
			params.put("clientKey", crypto.getPublicKey());
			writeSigned("keyRsp", params, clientDH, (String) msg.get("keyType"));
		} else if (command.equals("keepAliveInf")) {
			write("keepAliveCnf", common());
		} else if (command.equals("controlInf")) {
			Hashtable params = common();
			if (msg.get("tag") != null) {
				params.put("tag", msg.get("tag"));
			}
			if (msg.get("command") != null) {
				params.put("command", msg.get("command"));
			}
			write("controlRsp", params);
		} else if (command.equals("discInf")) {
			write("discRsp", common());
		} else if (command.equals("controlSmartCard") && simCard != null) {
			Hashtable request = (Hashtable) msg.clone();
			request.remove(Protocol.COMMAND);
			Hashtable params = simCard.answer(request);
			params.putAll(common());
			String line = write("infoSmartCard", params);
			if (line != null) {
				crypto.collect(line);
			}
		}
	}

	/**
	 * Whether msg carries a server signature that does not verify; says so when it does not.
	 */
	private boolean badSignature(String command, Hashtable msg) throws Exception {
		if (msg.get("signature") == null || crypto.checkServerSignature(msg)) {
			return false;
		}
		System.out.println("!! BAD SERVER SIGNATURE: " + command + " not answered");
		System.err.println("TerminalClient: bad server signature in " + msg);
		return true;
	}

	/**
	 * Does the key exchange when msg carries serverDH; returns clientDH, or null.
	 */
	private String exchange(Hashtable msg) throws Exception {
		if (msg.get("serverDH") == null) {
			return null;
		}
		String clientDH = crypto.exchange((String) msg.get("serverDH"),
			(String) msg.get("serverRand"));
		if (print) {
			System.out.println("masterKey=" + crypto.getMasterKey());
		}
		return clientDH;
	}

	/**
	 * Writes a signed message: params in any order, then clientDH and keyType, namespace and
	 * sn, and clientSignature last.
	 */
	private void writeSigned(String command, Hashtable params, String clientDH, String keyType)
		throws Exception {
		params.remove("namespace");
		params.remove("sn");
		StringBuffer line = new StringBuffer(command);
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			line.append(' ').append(AuthWriter.escape(key)).append('=')
				.append(AuthWriter.escape((String) params.get(key)));
		}
		if (clientDH != null) {
			line.append(" clientDH=").append(clientDH);
		}
		line.append(" keyType=").append(AuthWriter.escape(keyType));
		line.append(" namespace=").append(AuthWriter.escape(namespace));
		line.append(" sn=").append(AuthWriter.escape(sn));
		line.append(' ');
		writeRaw(crypto.signLine(line.toString()));
	}

	/** The fields every message carries */
	private Hashtable common() {
		Hashtable params = new Hashtable();
		params.put("namespace", namespace);
		params.put("sn", sn);
		params.put("_", "1");
		params.put("hw", HW);
		params.put("fw", FW);
		return params;
	}

	private String write(String command, Hashtable params) {
		String line = writer.write(command, params);
		if (line != null) {
			sent(line);
		}
		return line;
	}

	private void writeRaw(String line) {
		try {
			out.write(line.getBytes("8859_1"));
			out.flush();
			sent(line);
		} catch (IOException e) {
			System.err.println("TerminalClient: cannot send: " + e);
		}
	}

	private void sent(String line) {
		pktCount++;
		byteCount += line.length();
		if (print) {
			System.out.print(">> " + line);
		}
	}

	/**
	 * Sends keepAliveReq with the terminal's counters every keepAliveInterval seconds.
	 */
	private void keepAlive() {
		while (true) {
			try {
				Thread.sleep(keepAliveInterval * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (closed) {
					return;
				}
				long now = System.currentTimeMillis();
				Hashtable params = common();
				params.put("pktCount", String.valueOf(pktCount));
				params.put("lossCount", "0");
				params.put("byteCount", String.valueOf(byteCount));
				params.put("idleTime", String.valueOf((now - lastActivity) / 1000.0f));
				params.put("connTime", String.valueOf((now - connectTime) / 1000.0f));
				params.put("latency", "0");
				write("keepAliveReq", params);
			}
		}
	}

	public static void main(String[] args) {
		String host = "localhost";
		int port = 7009;
		String namespace = "IEEE802";
		String sn = "080020ffffff";
		File keyFile = null;
		File serverKeyFile = null;
		File cardFile = null;
		boolean legacy = false;
		int keepAlive = 0;
		try {
			for (int i = 0; i < args.length; i++) {
				String a = args[i];
				if (a.equals("-l")) {
					legacy = true;
				} else if (i + 1 < args.length && a.length() == 2 && "hpnskKci".indexOf(a.charAt(1)) >= 0) {
					String v = args[++i];
					switch (a.charAt(1)) {
						case 'h': host = v; break;
						case 'p': port = Integer.parseInt(v); break;
						case 'n': namespace = v; break;
						case 's': sn = v; break;
						case 'k': keyFile = new File(v); break;
						case 'K': serverKeyFile = new File(v); break;
						case 'c': cardFile = new File(v); break;
						default: keepAlive = Integer.parseInt(v); break;
					}
				} else {
					throw new IllegalArgumentException(a);
				}
			}
		} catch (RuntimeException e) {
			System.err.println("usage: TerminalClient [-h host] [-p port] [-n namespace]" +
				" [-s serial] [-k keyfile] [-K serverPublicKeyFile] [-c cardfile] [-l]" +
				" [-i keepAliveSeconds]");
			System.exit(2);
		}
		final TerminalClient t = new TerminalClient(host, port, namespace, sn, keyFile,
			serverKeyFile, cardFile, legacy);
		t.print = true;
		t.setKeepAliveInterval(keepAlive);
		try {
			t.connect();
		} catch (IOException e) {
			System.err.println("TerminalClient: cannot connect to " + host + ":" + port + ": " + e);
			System.exit(1);
		}
		// Exit when utauthd closes the connection
		new Thread("TerminalClient closed") {
			public void run() {
				t.waitClosed(Long.MAX_VALUE / 2);
				System.exit(0);
			}
		}.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = stdin.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, " ");
				String word = st.hasMoreTokens() ? st.nextToken() : "";
				if (word.equals("insert") && st.countTokens() == 2) {
					t.insert(st.nextToken(), st.nextToken());
				} else if (word.equals("remove") && ! st.hasMoreTokens()) {
					t.remove();
				} else if (word.equals("card") && ! st.hasMoreTokens()) {
					t.card();
				} else {
					t.send(line);
				}
			}
		} catch (IOException e) {
		}
		t.close();
		System.exit(0);
	}
}
