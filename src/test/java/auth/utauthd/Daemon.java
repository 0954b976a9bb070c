package auth.utauthd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Runs utauthd in a process of its own, as bin/utauthd does, on a configuration written for a
 * test, with the ports below; the device manager's port is fixed at 7011.
 */
class Daemon {

    /**
     * The terminal, callback and session manager ports; Daemon, RawTerminal and the tests' session
     * managers all connect to these constants, so a change here moves every test at once.
     */
    static final int PORT = 17009;
    static final int CBPORT = 17010;
    static final int SMPORT = 17007;
    /**
     * Tests expect tokens named pseudo.<sn> under module Token.terminal from the first line, and
     * user sessions under module Token.user from the second.
     */
    static final String EXAMPLE_POLICY = "Token.terminal pseudo democard\nToken.user user\n";

    final File dir;
    final File log;
    Process process;
    // A terminal connection closed by its peer keeps the workers busy until Terminal gives it
    // up, so the connection that found the port open stays open until the daemon stops.
    Socket probe = null;

    Daemon() throws IOException {
	dir = Files.createTempDirectory("utauthd").toFile();
	log = new File(dir, "log");
    }

    /**
     * Writes auth.props (the ports above and extra, "key=value" lines) and the policy.
     */
    Daemon configure(String extra, String policy) throws IOException {
	File policyDir = new File(dir, "policy");
	policyDir.mkdirs();
	write(new File(policyDir, "test"), policy);
	write(new File(dir, "auth.props"),
	      "moduleDir=" + new File("target/modules").getAbsolutePath() + "\n" +
	      "policy=test\nsessionTypesFile=sessionTypes\n" +
	      "tokenDir=" + new File(dir, "tokens").getAbsolutePath() + "\n" +
	      "port=" + PORT + "\ncbport=" + CBPORT + "\nsessionPort=" + SMPORT + "\n" +
	      "terminateEnable=true\n" + extra);
	return this;
    }

    /**
     * Starts utauthd; adminDir (or null) is the admin data store stand-in's directory.
     */
    Daemon start(String adminDir, String[] args) throws IOException {
	Vector cmd = new Vector();
	cmd.addElement(System.getProperty("java.home") + "/bin/java");
	// Opens java.io and java.net to the class path in the child JVM; without them, reflective
	// access into those packages fails there.
	cmd.addElement("--add-opens");
	cmd.addElement("java.base/java.io=ALL-UNNAMED");
	cmd.addElement("--add-opens");
	cmd.addElement("java.base/java.net=ALL-UNNAMED");
	// native.dir and classes.dir must be set in the test JVM: an unset classes.dir puts null into
	// the command and start throws.
	cmd.addElement("-Djava.library.path=" + System.getProperty("native.dir"));
	if (adminDir != null)
	    cmd.addElement("-Dauth.admin.dir=" + adminDir);
	cmd.addElement("-cp");
	cmd.addElement(System.getProperty("classes.dir"));
	cmd.addElement("auth.utauthd.utauthd");
	// The -c option and its path come before the extra args.
	cmd.addElement("-c");
	cmd.addElement(new File(dir, "auth.props").getPath());
	for (int i = 0; i < args.length; i++)
	    cmd.addElement(args[i]);
	ProcessBuilder pb = new ProcessBuilder(cmd);
	// Output and errors share one file, which log() reads; each start truncates it.
	pb.redirectErrorStream(true);
	pb.redirectOutput(log);
	process = pb.start();
	return this;
    }

    /**
     * Starts utauthd on the example policy and waits until it accepts terminals.
     */
    static Daemon run(String extra, String adminDir) throws Exception {
	Daemon d = new Daemon().configure(extra, EXAMPLE_POLICY).start(adminDir, new String[0]);
	d.waitListening(PORT);
	return d;
    }

    /**
     * Polls every 100 ms for up to 20 s and fails at once, with the log, if the process has
     * already exited.
     */
    void waitListening(int port) throws Exception {
	long end = System.currentTimeMillis() + 20000;
	while (System.currentTimeMillis() < end) {
	    if (! process.isAlive())
		throw new IllegalStateException("utauthd exited: " + log());
	    try {
		probe = new Socket("localhost", port);
		return;
	    } catch (IOException e) {
		Thread.sleep(100);
	    }
	}
	throw new IllegalStateException("utauthd does not listen on " + port + ": " + log());
    }

    /**
     * Waits until the log holds text; returns whether it does.
     */
    boolean waitLog(String text, long millis) throws Exception {
	// do-while reads the log at least once, so a zero wait still checks it.
	long end = System.currentTimeMillis() + millis;
	do {
	    if (log().indexOf(text) >= 0)
		return true;
	    Thread.sleep(100);
	} while (System.currentTimeMillis() < end);
	return false;
    }

    String log() throws IOException {
	// ISO-8859-1 maps every byte to a char, so the log always decodes; a log not yet created reads
	// as empty.
	return log.exists() ? new String(Files.readAllBytes(log.toPath()), "8859_1") : "";
    }

    /**
     * Waits for the process to exit and returns its status, or -1 if it keeps running.
     */
    int exitStatus(long millis) throws Exception {
	if (! process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS))
	    return -1;
	return process.exitValue();
    }

    void stop() throws Exception {
	// The probe closes first so the daemon sees its peer go; waitFor keeps the next test from
	// starting while this process still runs.
	if (probe != null)
	    probe.close();
	if (process != null) {
	    process.destroy();
	    process.waitFor();
	}
    }

    /**
     * Sends lines to the callback port and returns all it answers until it closes.
     */
    static String callback(String lines) throws IOException {
	Socket s = new Socket("localhost", CBPORT);
	// A 15 s read timeout turns an answer that never ends into SocketTimeoutException instead of a
	// hang.
	s.setSoTimeout(15000);
	try {
	    Writer w = new OutputStreamWriter(s.getOutputStream(), "8859_1");
	    w.write(lines);
	    w.flush();
	    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
	    StringBuffer sb = new StringBuffer();
	    String line;
	    // Reads until the daemon closes, restoring each '\n', so an empty answer comes back as "".
	    while ((line = r.readLine()) != null)
		sb.append(line).append('\n');
	    return sb.toString();
	} finally {
	    s.close();
	}
    }

    static void write(File f, String text) throws IOException {
	Writer w = new FileWriter(f);
	w.write(text);
	w.close();
    }
}
