package auth.utauthd;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import stub.SessionManagerDaemon;

/**
 * The link to the session manager when it is missing, drops or is watched in the log, with a
 * session manager played by the test where the stand-in answers too readily.
 */
public class SessionManagerLinkTest {

    static final long WAIT = 10000;

    Daemon daemon;
    ServerSocket server;
    SessionManagerDaemon sm;
    String cookie;

    @After
    public void stop() throws Exception {
	if (daemon != null)
	    daemon.stop();
	if (server != null)
	    server.close();
	if (sm != null)
	    sm.stop();
    }

    /**
     * Answers utauthd's callback request on the session manager port and attaches, as the
     * session manager does; returns the link.
     */
    Socket attach() throws IOException {
	// The callback request's fourth word is the cookie that the attach must send back.
	Socket s = server.accept();
	String[] request = reader(s).readLine().split(" ");
	assertEquals("callback", request[0]);
	cookie = request[3];
	write(s, "OK/callback");
	// The wakeup connection ends after OK; the link is a fresh connection to the callback port.
	s.close();
	Socket link = new Socket("localhost", Daemon.CBPORT);
	write(link, "attach localhost:" + Daemon.SMPORT + " " + cookie);
	return link;
    }

    void listen() throws IOException {
	server = new ServerSocket();
	// Lets SMPORT be bound again right after an earlier test's listener closed it; the accept
	// timeout fails attach instead of hanging.
	server.setReuseAddress(true);
	server.bind(new InetSocketAddress(Daemon.SMPORT));
	server.setSoTimeout((int) WAIT);
    }

    @Test
    public void linkThatDropsFailsEveryWaitingRequestAndNoCookieIsLogged() throws Exception {
	listen();
	// Debug logging would show the cookie if it were ever written to the log.
	daemon = Daemon.run("logPriDebug=debug\n", null);
	RawTerminal a = new RawTerminal();
	a.send(SessionTest.insert("a"));
	Socket link = attach();
	link.setSoTimeout((int) WAIT);
	BufferedReader requests = reader(link);
	assertEquals("create pseudo.a", requests.readLine());
	RawTerminal b = new RawTerminal();
	b.send(SessionTest.insert("b"));
	assertEquals("create pseudo.b", requests.readLine());
	// Neither create is answered before the link drops.
	link.close();
	a.next("protocolErrorInf", WAIT);
	b.next("protocolErrorInf", WAIT);
	assertTrue(daemon.log().indexOf("Initiate callback to utsessiond") >= 0);
	assertTrue(daemon.log().indexOf(cookie) < 0);
    }

    @Test
    public void failedCallbackDoesNotStopTheNextAttach() throws Exception {
	// No session manager listens yet, so the callback for the first insert fails.
	daemon = Daemon.run("", null);
	RawTerminal a = new RawTerminal();
	a.send(SessionTest.insert("c"));
	a.next("protocolErrorInf", WAIT);
	// A session manager whose wakeup reaches nobody is found by the next token all the same.
	sm = new SessionManagerDaemon(Daemon.SMPORT, "localhost", Daemon.CBPORT + 100);
	sm.start();
	RawTerminal b = new RawTerminal();
	b.send(SessionTest.insert("d"));
	// The new session manager's own wakeup goes to a port nobody uses; d still reaches it.
	b.next("connInf", WAIT);
	assertEquals("create pseudo.d", SessionTest.next(sm, "create"));
    }

    static BufferedReader reader(Socket s) throws IOException {
	return new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
    }

    /**
     * The writer is flushed but not closed, because closing it would close the socket.
     */
    static void write(Socket s, String line) throws IOException {
	Writer w = new OutputStreamWriter(s.getOutputStream(), "8859_1");
	w.write(line + "\n");
	w.flush();
    }
}
