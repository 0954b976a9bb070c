package auth.utauthd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A terminal connection that answers nothing by itself.
 */
class RawTerminal {

    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    RawTerminal() throws IOException {
	socket = new Socket("localhost", Daemon.PORT);
	in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
	out = socket.getOutputStream();
    }

    void send(String line) throws IOException {
	// Each line goes out in ISO-8859-1 with a single '\n'.
	out.write((line + "\n").getBytes("8859_1"));
	out.flush();
    }

    /**
     * The next line received, or null when the connection is closed.
     */
    String next(long millis) throws IOException {
	// The timeout applies per call: a timed-out read fails the test, while a closed connection
	// returns null.
	socket.setSoTimeout((int) millis);
	try {
	    return in.readLine();
	} catch (SocketTimeoutException e) {
	    throw new AssertionError("nothing received within " + millis + " ms");
	}
    }

    /**
     * The next line whose command is command, skipping others.
     */
    String next(String command, long millis) throws IOException {
	String line;
	while ((line = next(millis)) != null) {
	    // Matches the whole first word, so "connInf" does not match "connInfX".
	    if (line.startsWith(command + " ") || line.equals(command))
		return line;
	}
	throw new AssertionError("closed before " + command);
    }
}
