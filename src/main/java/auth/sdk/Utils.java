package auth.sdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * Small helpers shared by the daemon's classes.
 */
public final class Utils {

    private static final String SERVICES = "/etc/services";
    private static SecureRandom random = new SecureRandom();

    private Utils() {
    }

    /**
     * Returns the canonical text of an IPv4 or IPv6 address: IPv6 in the compressed lower case
     * form of RFC 5952, an IPv4-mapped IPv6 address as plain IPv4. Text that is not an address
     * literal is returned as it is.
     */
    public static String addr_normalize(String addr) {
	if (addr == null)
	    return null;
	String zone = "";
	String literal = addr;
	int pct = addr.indexOf('%');
	if (pct >= 0) {
	    // A zone such as "%eth0" is put back only on IPv6 results; an IPv4 result drops it.
	    zone = addr.substring(pct);
	    literal = addr.substring(0, pct);
	}
	// Only literals are parsed, so no name service lookup can happen here.
	if (literal.indexOf(':') < 0 && !literal.matches("[0-9.]+"))
	    return addr;
	InetAddress ia;
	try {
	    ia = InetAddress.getByName(literal);
	} catch (Exception e) {
	    return addr;
	}
	// getByName already turns an IPv4-mapped IPv6 literal into an Inet4Address.
	if (!(ia instanceof Inet6Address))
	    return ia.getHostAddress();
	return compress(ia.getAddress()) + zone;
    }

    private static String compress(byte[] b) {
	int[] words = new int[8];
	for (int i = 0; i < 8; i++)
	    words[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
	// The longest run of at least two zero words is replaced by "::", the first one on a tie.
	int bestStart = -1, bestLen = 0;
	for (int i = 0; i < 8; ) {
	    if (words[i] != 0) {
		i++;
		continue;
	    }
	    int j = i;
	    while (j < 8 && words[j] == 0)
		j++;
	    // A single zero word stays "0": 2001:db8:0:1:1:1:1:1 keeps its ":0:".
	    if (j - i > bestLen && j - i >= 2) {
		bestStart = i;
		bestLen = j - i;
	    }
	    i = j;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < 8; i++) {
	    if (i == bestStart) {
		sb.append("::");
		// Skips the rest of the run; 2001:db8:0:0:0:0:0:1 becomes "2001:db8::1".
		i += bestLen - 1;
		continue;
	    }
	    // No colon is added right after "::".
	    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':')
		sb.append(':');
	    // Lower case hex without leading zeros: 0x0db8 is "db8".
	    sb.append(Integer.toHexString(words[i]));
	}
	return sb.toString();
    }

    /**
     * Returns a fresh random cookie of 32 hexadecimal digits.
     */
    public static String makeCookie() {
	// 16 random bytes give 32 hex digits.
	byte[] b = new byte[16];
	random.nextBytes(b);
	StringBuffer sb = new StringBuffer(32);
	for (int i = 0; i < b.length; i++) {
	    // High nibble first, in lower case digits: byte 0xa5 gives "a5".
	    sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
	    sb.append(Character.forDigit(b[i] & 0xf, 16));
	}
	return sb.toString();
    }

    /**
     * True when both cookies are present and equal.
     */
    public static boolean cookieMatch(String c1, String c2) {
	return c1 != null && c2 != null && c1.equals(c2);
    }

    /**
     * Returns the port of a service and protocol in /etc/services, or 0 when it is not listed.
     */
    public static int getPortForService(String name, String proto) {
	BufferedReader in = null;
	try {
	    in = new BufferedReader(new FileReader(SERVICES));
	    String line;
	    while ((line = in.readLine()) != null) {
		int hash = line.indexOf('#');
		// Text after '#' is a comment.
		if (hash >= 0)
		    line = line.substring(0, hash);
		StringTokenizer st = new StringTokenizer(line);
		if (st.countTokens() < 2)
		    continue;
		String service = st.nextToken();
		String portProto = st.nextToken();
		int slash = portProto.indexOf('/');
		// The protocol must match exactly, e.g. "tcp" in "5000/tcp".
		if (slash < 0 || !portProto.substring(slash + 1).equals(proto))
		    continue;
		boolean match = service.equals(name);
		// The words after the port are aliases that also match.
		while (!match && st.hasMoreTokens())
		    match = st.nextToken().equals(name);
		if (match)
		    return Integer.parseInt(portProto.substring(0, slash));
	    }
	} catch (Exception e) {
	    Log.debug("Utils.getPortForService: " + e);
	} finally {
	    try {
		if (in != null)
		    in.close();
	    } catch (Exception e) {
	    }
	}
	// Also returned when the file cannot be read.
	return 0;
    }
}
