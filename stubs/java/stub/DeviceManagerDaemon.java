// Stand-in for the device manager daemon (utdevmgrd): receives the group status and the
// permit, revoke and destroy lines of its link and keeps the permitted sessions; it never
// writes on the link. Usage: DeviceManagerDaemon [port [authHost:cbport]]; prints what it gets.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DeviceManagerDaemon extends LinkDaemon {

	/** Permit lines by session id */
	private Hashtable permitted = new Hashtable();

	public DeviceManagerDaemon(int port, String authHost, int authCbPort) {
		super("utdevmgrd", port, authHost, authCbPort);
	}

	/**
	 * The next line received on the link, or null after millis.
	 */
	public String nextLine(long millis) {
		return next(millis);
	}

	/**
	 * Keeps the permitted sessions of the lines of one link; writes nothing.
	 */
	void serve(BufferedReader in, Writer out) throws IOException {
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
			received(line, session ? line + "\t(" + permitted.size() + " permitted)" : line);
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
