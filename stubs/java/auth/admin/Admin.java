// Stand-in for the admin data store (a directory service in the product). One store over a plain
// data directory named by the system property auth.admin.dir:
//   crypto       one line a token: "<token> key=value key=value ..."
//   multihead    "generation <n>", then one line a group: "<primaryIdx> <cid> <cid> ..."
//   smartcard/   the smart card configuration files
// Lines that are blank or start with '#' are skipped. The files are read at each request; the user
// events are kept in memory only.
package auth.admin;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

public class Admin {

	private static Admin admin = null;

	private File dir;
	/** User objects in the order of their first event */
	private Vector users = new Vector();

	private Admin(File dir) {
		this.dir = dir;
	}

	/**
	 * The store over the directory named by auth.admin.dir, or null when the property is not set
	 * or names no directory.
	 */
	public static synchronized Admin getAdmin() {
		String name = System.getProperty("auth.admin.dir");
		if (name == null || !new File(name).isDirectory())
			return null;
		if (admin == null || !admin.dir.getPath().equals(name))
			admin = new Admin(new File(name));
		return admin;
	}

	/**
	 * Records an event of a token at a terminal. Only "insert" and "remove" change the user's
	 * status; any event makes the user known and sets its terminal and time.
	 * The server and display arguments are not kept.
	 */
	public synchronized void userEvent(String token, String cid, String server, int display,
					   String event, long time) {
		User user = null;
		for (int i = 0; user == null && i < users.size(); i++) {
			if (((User) users.elementAt(i)).id.equals(token))
				user = (User) users.elementAt(i);
		}
		if (user == null) {
			user = new User(token, time);
			users.addElement(user);
		}
		if (event.equals("insert"))
			user.status = User.INSERT;
		else if (event.equals("remove"))
			user.status = User.REMOVE;
		user.lastDesktopId = cid;
		user.lastTime = time;
		Log.debug("Admin.userEvent: " + token + " " + event + " at " + cid);
	}

	public synchronized User[] getUstatus() {
		User[] result = new User[users.size()];
		users.copyInto(result);
		return result;
	}

	/**
	 * The "key=value" crypto entries of the token, or null when the token has none.
	 */
	public String[] getCryptoEntByTokenID(String token) {
		Vector lines = readLines(new File(dir, "crypto"));
		if (lines == null)
			return null;
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer st = new StringTokenizer((String) lines.elementAt(i));
			if (!st.nextToken().equals(token))
				continue;
			String[] entries = new String[st.countTokens()];
			for (int j = 0; j < entries.length; j++)
				entries[j] = st.nextToken();
			return entries;
		}
		return null;
	}

	/**
	 * The files of the smartcard folder, in the order of their names, or null when there is no
	 * such folder.
	 */
	public SmartCardConfigFile[] getConfigFiles() {
		String[] names = new File(dir, "smartcard").list();
		if (names == null)
			return null;
		Arrays.sort(names);
		Vector files = new Vector();
		for (int i = 0; i < names.length; i++) {
			String text = readFile(new File(new File(dir, "smartcard"), names[i]));
			if (text != null)
				files.addElement(new SmartCardConfigFile(names[i], text));
		}
		SmartCardConfigFile[] result = new SmartCardConfigFile[files.size()];
		files.copyInto(result);
		return result;
	}

	/**
	 * True when the generation is the one the groups file of the type holds.
	 */
	public boolean isGenerationValid(String type, int generation) {
		Vector lines = readLines(new File(dir, type.toLowerCase()));
		if (lines == null)
			return false;
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer st = new StringTokenizer((String) lines.elementAt(i));
			if (st.nextToken().equals("generation"))
				return st.hasMoreTokens() && st.nextToken().equals("" + generation);
		}
		return false;
	}

	/**
	 * All the groups of the groups file of the type (the only use passes a null gid), or null
	 * when the file cannot be read.
	 */
	public UTDtuGroup[] getDtuGrpByDtuGID(String gid, String type) {
		Vector lines = readLines(new File(dir, type.toLowerCase()));
		if (lines == null)
			return null;
		Vector groups = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer st = new StringTokenizer((String) lines.elementAt(i));
			String first = st.nextToken();
			if (first.equals("generation"))
				continue;
			String[] cids = new String[st.countTokens()];
			for (int j = 0; j < cids.length; j++)
				cids[j] = st.nextToken();
			groups.addElement(new UTDtuGroup(Integer.parseInt(first), cids));
		}
		UTDtuGroup[] result = new UTDtuGroup[groups.size()];
		groups.copyInto(result);
		return result;
	}

	/**
	 * The lines of a file that are neither blank nor comments, or null when it cannot be read.
	 */
	private static Vector readLines(File file) {
		String text = readFile(file);
		if (text == null)
			return null;
		Vector lines = new Vector();
		StringTokenizer st = new StringTokenizer(text, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			if (line.length() > 0 && !line.startsWith("#"))
				lines.addElement(line);
		}
		return lines;
	}

	private static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bout.write(buf, 0, n);
			return bout.toString("8859_1");
		} catch (IOException e) {
			Log.debug("Admin: cannot read " + file + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
