// Stand-in for the session manager daemon (utsessiond): keeps a session per token and answers
// utauthd's create, permit, revoke and destroy requests on that link.
// Usage: SessionManagerDaemon [port [authHost:cbport]]; prints every request it gets and sends
// each line typed on its standard input to utauthd (terminated <sid>, empty <sid> 0, callme ...).
package stub;

import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SessionManagerDaemon extends LinkDaemon {

	/** Session ids by token, and tokens by session id */
	private Hashtable sids = new Hashtable();
	private Hashtable tokens = new Hashtable();

	public SessionManagerDaemon(int port, String authHost, int authCbPort) {
		super("utsessiond", port, authHost, authCbPort);
	}

	/**
	 * The next request line received on the link, or null after millis.
	 */
	public String nextRequest(long millis) {
		return next(millis);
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

	/**
	 * Reads the requests of one link and answers each.
	 */
	void serve(BufferedReader in, Writer out) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			received(line, line);
			write(out, answer(line));
		}
	}

	private synchronized String answer(String line) {
		StringTokenizer st = new StringTokenizer(line, " ");
		String command = st.hasMoreTokens() ? st.nextToken() : "";
		String arg = st.hasMoreTokens() ? st.nextToken() : null;
		if (command.equals("create") && arg != null) {
			String sid = (String) sids.get(arg);
			if (sid == null) {
				// A fresh cookie is 32 random hexadecimal digits, as a session id is.
				sid = Utils.makeCookie();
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
