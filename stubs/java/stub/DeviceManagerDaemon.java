// Stand-in for the device manager daemon (utdevmgrd): receives the group status and the
// permit, revoke and destroy lines of design.md's link and keeps the permitted sessions; it never
// writes on the link. Usage: DeviceManagerDaemon [port [authHost:cbport]]; prints what it gets.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DeviceManagerDaemon implements Runnable {

	private int port;
	private String authHost;
	private int authCbPort;
	private ServerSocket server = null;
	private Thread acceptor = null;
	/** The link to utauthd; a later callback replaces it */
	private Socket link = null;
	/** Lines received on the link, in order, for nextLine */
	private Vector lines = new Vector();
	/** Permit lines by session id */
	private Hashtable permitted = new Hashtable();
	/** Set by main: print every line */
	private boolean print = false;

	public DeviceManagerDaemon(int port, String authHost, int authCbPort) {
		this.port = port;
		this.authHost = authHost;
		this.authCbPort = authCbPort;
	}

	/**
	 * Listens on the port, then tells utauthd to call back (a failure is ignored).
	 */
	public void start() throws IOException {
		server = SessionManagerDaemon.listen(port);
		acceptor = new Thread(this, "DeviceManagerDaemon" + port);
		acceptor.start();
		SessionManagerDaemon.wakeup(authHost, authCbPort, port, "utdevmgrd");
	}

	/**
	 * The next line received on the link, or null after millis.
	 */
	public String nextLine(long millis) {
		return SessionManagerDaemon.next(lines, millis);
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			SessionManagerDaemon.close(server);
			SessionManagerDaemon.close(link);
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
	 * Accepts callback requests; each successful one makes a new link, which a thread reads.
	 */
	public void run() {
		ServerSocket ss = server;
		while (true) {
			final Socket l;
			try {
				l = SessionManagerDaemon.attach(ss.accept(), port);
			} catch (IOException e) {
				return;
			}
			if (l == null)
				continue;
			synchronized (this) {
				SessionManagerDaemon.close(link);
				link = l;
			}
			new Thread("DeviceManagerDaemon link") {
				public void run() {
					read(l);
				}
			}.start();
		}
	}

	private void read(Socket l) {
		try {
			BufferedReader in = SessionManagerDaemon.reader(l);
			String line;
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, " ");
				String command = st.hasMoreTokens() ? st.nextToken() : "";
				String sid = st.hasMoreTokens() ? st.nextToken() : "";
				boolean session = true;
				if (command.equals("permit"))
					permitted.put(sid, line);
				else if (command.equals("revoke") || command.equals("destroy"))
					permitted.remove(sid);
				else
					session = false;
				if (print)
					System.out.println(session ? line + "\t(" + permitted.size() + " permitted)" : line);
				SessionManagerDaemon.put(lines, line);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * [port [authHost:cbport]], 7011 and localhost:7010 by default.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7011;
		String auth = args.length > 1 ? args[1] : "localhost:7010";
		int colon = auth.lastIndexOf(':');
		DeviceManagerDaemon d = new DeviceManagerDaemon(port, auth.substring(0, colon),
			Integer.parseInt(auth.substring(colon + 1)));
		d.print = true;
		d.start();
	}
}
