// Stand-in for the session manager daemon (utsessiond): keeps a session per token and answers
// utauthd's create, permit, revoke and destroy requests on the link of design.md.
// Usage: SessionManagerDaemon [port [authHost:cbport]]; prints every request it gets and sends
// each line typed on its standard input to utauthd (terminated <sid>, empty <sid> 0, callme ...).
package stub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SessionManagerDaemon implements Runnable {

	private int port;
	private String authHost;
	private int authCbPort;
	private ServerSocket server = null;
	private Thread acceptor = null;
	/** The link to utauthd and its writer; a later callback replaces them */
	private Socket link = null;
	private Writer linkOut = null;
	/** Requests received on the link, in order, for nextRequest */
	private Vector requests = new Vector();
	/** Session ids by token, and tokens by session id */
	private Hashtable sids = new Hashtable();
	private Hashtable tokens = new Hashtable();
	private SecureRandom random = new SecureRandom();
	/** Set by main: print every request */
	private boolean print = false;

	public SessionManagerDaemon(int port, String authHost, int authCbPort) {
		this.port = port;
		this.authHost = authHost;
		this.authCbPort = authCbPort;
	}

	/**
	 * Listens on the port, then tells utauthd to call back (a failure is ignored).
	 */
	public void start() throws IOException {
		server = listen(port);
		acceptor = new Thread(this, "SessionManagerDaemon" + port);
		acceptor.start();
		wakeup(authHost, authCbPort, port, "utsessiond");
	}

	/**
	 * The next request line received on the link, or null after millis.
	 */
	public String nextRequest(long millis) {
		return next(requests, millis);
	}

	/**
	 * Writes an unasked line on the link; "terminated <sid>" also drops that session.
	 */
	public void send(String line) {
		StringTokenizer st = new StringTokenizer(line, " ");
		if (st.countTokens() >= 2 && st.nextToken().equals("terminated"))
			drop(st.nextToken());
		Writer out = linkOut;
		try {
			write(out, line);
		} catch (Exception e) {
			System.err.println("SessionManagerDaemon: cannot send \"" + line + "\": " + e);
		}
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			close(server);
			close(link);
			server = null;
			link = null;
			t = acceptor;
		}
		// The port is free only once the accept thread has left accept().
		try {
			if (t != null)
				t.join(2000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Accepts callback requests; each successful one makes a new link.
	 */
	public void run() {
		ServerSocket ss = server;
		while (true) {
			Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				return;
			}
			Socket l = attach(s, port);
			if (l == null)
				continue;
			try {
				final Writer out = writer(l);
				final BufferedReader in = reader(l);
				synchronized (this) {
					close(link);
					link = l;
					linkOut = out;
				}
				new Thread("SessionManagerDaemon link") {
					public void run() {
						serve(in, out);
					}
				}.start();
			} catch (IOException e) {
				close(l);
			}
		}
	}

	/**
	 * Reads the requests of one link and answers each.
	 */
	private void serve(BufferedReader in, Writer out) {
		String line;
		try {
			while ((line = in.readLine()) != null) {
				if (print)
					System.out.println(line);
				put(requests, line);
				write(out, answer(line));
			}
		} catch (IOException e) {
		}
	}

	private synchronized String answer(String line) {
		StringTokenizer st = new StringTokenizer(line, " ");
		String command = st.hasMoreTokens() ? st.nextToken() : "";
		String arg = st.hasMoreTokens() ? st.nextToken() : null;
		if (command.equals("create") && arg != null) {
			String sid = (String) sids.get(arg);
			if (sid == null) {
				byte[] b = new byte[16];
				random.nextBytes(b);
				StringBuffer hex = new StringBuffer();
				for (int i = 0; i < b.length; i++)
					hex.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
				sid = hex.toString();
				sids.put(arg, sid);
				tokens.put(sid, arg);
			}
			return "OK/create " + sid;
		}
		if (arg != null && tokens.get(arg) != null) {
			if (command.equals("permit"))
				return "OK/permit";
			if (command.equals("revoke"))
				return "OK/revoke";
			if (command.equals("destroy")) {
				drop(arg);
				return "OK/destroy";
			}
		}
		return "ERR/" + command;
	}

	private synchronized void drop(String sid) {
		Object token = tokens.remove(sid);
		if (token != null)
			sids.remove(token);
	}

	// Helpers shared with DeviceManagerDaemon

	static ServerSocket listen(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port));
		return ss;
	}

	/**
	 * Sends "wakeup localhost:<port> <daemon>" to utauthd's callback port, ignoring failure.
	 */
	static void wakeup(String authHost, int authCbPort, int port, String daemon) {
		Socket s = null;
		try {
			s = new Socket(authHost, authCbPort);
			write(writer(s), "wakeup localhost:" + port + " " + daemon);
		} catch (IOException e) {
		}
		close(s);
	}

	/**
	 * Answers "callback <host> <cbport> <cookie>" on s with OK/callback, closes s, connects to
	 * host:cbport and sends "attach localhost:<port> <cookie>". Returns that link, or null.
	 */
	static Socket attach(Socket s, int port) {
		Socket l = null;
		try {
			String line = reader(s).readLine();
			StringTokenizer st = new StringTokenizer(line == null ? "" : line, " ");
			if (st.countTokens() != 4 || !st.nextToken().equals("callback")) {
				write(writer(s), "ERR/BadRequest");
				close(s);
				return null;
			}
			String host = st.nextToken();
			int cbport = Integer.parseInt(st.nextToken());
			String cookie = st.nextToken();
			write(writer(s), "OK/callback");
			close(s);
			l = new Socket(host, cbport);
			write(writer(l), "attach localhost:" + port + " " + cookie);
			return l;
		} catch (Exception e) {
			System.err.println("callback failed: " + e);
			close(s);
			close(l);
			return null;
		}
	}

	static BufferedReader reader(Socket s) throws IOException {
		return new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
	}

	static Writer writer(Socket s) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "8859_1"));
	}

	static void write(Writer out, String line) throws IOException {
		synchronized (out) {
			out.write(line + "\n");
			out.flush();
		}
	}

	static void close(Object o) {
		try {
			if (o instanceof Socket)
				((Socket) o).close();
			else if (o instanceof ServerSocket)
				((ServerSocket) o).close();
		} catch (IOException e) {
		}
	}

	static void put(Vector queue, String line) {
		synchronized (queue) {
			queue.addElement(line);
			queue.notifyAll();
		}
	}

	static String next(Vector queue, long millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (queue) {
			while (queue.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				try {
					queue.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
			String line = (String) queue.elementAt(0);
			queue.removeElementAt(0);
			return line;
		}
	}

	/**
	 * [port [authHost:cbport]], 7007 and localhost:7010 by default.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7007;
		String auth = args.length > 1 ? args[1] : "localhost:7010";
		int colon = auth.lastIndexOf(':');
		SessionManagerDaemon d = new SessionManagerDaemon(port, auth.substring(0, colon),
			Integer.parseInt(auth.substring(colon + 1)));
		d.print = true;
		d.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.length() > 0)
				d.send(line);
		}
	}
}
