// Stand-in support: what the session manager and device manager daemon stand-ins share. It
// listens on the daemon's port, sends utauthd the wakeup, answers utauthd's callback request and
// attaches to its callback port, then reads that link until it closes.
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
import java.util.StringTokenizer;
import java.util.Vector;

abstract class LinkDaemon implements Runnable {

	private String daemon;
	private int port;
	private String authHost;
	private int authCbPort;
	private ServerSocket server = null;
	private Thread acceptor = null;
	/** The link to utauthd and its writer; a later callback replaces them */
	private Socket link = null;
	Writer linkOut = null;
	/** Lines received on the link, in order, for next */
	private Vector received = new Vector();
	/** Set by main: print what is received */
	boolean print = false;

	LinkDaemon(String daemon, int port, String authHost, int authCbPort) {
		this.daemon = daemon;
		this.port = port;
		this.authHost = authHost;
		this.authCbPort = authCbPort;
	}

	/**
	 * Reads the lines of one link until it closes; out writes on that link.
	 */
	abstract void serve(BufferedReader in, Writer out) throws IOException;

	/**
	 * Listens on the port, then tells utauthd to call back (a failure is ignored).
	 */
	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		acceptor = new Thread(this, daemon + " " + port);
		acceptor.start();
		Socket s = null;
		try {
			s = new Socket(authHost, authCbPort);
			write(writer(s), "wakeup localhost:" + port + " " + daemon);
		} catch (IOException e) {
		}
		close(s);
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
	 * Accepts callback requests; each successful one makes a new link, read by a thread.
	 */
	public void run() {
		ServerSocket ss = server;
		while (true) {
			Socket l;
			try {
				l = attach(ss.accept());
			} catch (IOException e) {
				return;
			}
			if (l == null)
				continue;
			try {
				final BufferedReader in = reader(l);
				final Writer out = writer(l);
				synchronized (this) {
					close(link);
					link = l;
					linkOut = out;
				}
				new Thread(daemon + " link") {
					public void run() {
						try {
							serve(in, out);
						} catch (IOException e) {
						}
					}
				}.start();
			} catch (IOException e) {
				close(l);
			}
		}
	}

	/**
	 * Answers "callback <host> <cbport> <cookie>" on s with OK/callback, closes s, connects to
	 * host:cbport and sends "attach localhost:<port> <cookie>". Returns that link, or null.
	 */
	private Socket attach(Socket s) {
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

	/**
	 * Keeps a line received on the link for next, and prints it when asked.
	 */
	void received(String line, String printed) {
		if (print)
			System.out.println(printed);
		synchronized (received) {
			received.addElement(line);
			received.notifyAll();
		}
	}

	/**
	 * The next line received on the link, or null after millis.
	 */
	String next(long millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (received) {
			while (received.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				try {
					received.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
			String line = (String) received.elementAt(0);
			received.removeElementAt(0);
			return line;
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
}
