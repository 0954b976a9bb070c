package auth.utauthd;

/**
 * A session id of the session manager: 32 hexadecimal digits. Logs show only its first 8.
 */
public final class SessionId {

    private String id;

    public SessionId(String id) throws IllegalArgumentException {
	// Null and anything but exactly 32 hex digits, in either case, are rejected, so partialId can
	// always take 8 characters.
	if (id == null || !id.matches("[0-9a-fA-F]{32}"))
	    throw new IllegalArgumentException("not a session id: " + id);
	this.id = id;
    }

    public String getId() {
	return id;
    }

    /**
     * The first 8 digits, for logs and error answers.
     */
    public String partialId() {
	return id.substring(0, 8);
    }

    /**
     * The comparison is case-sensitive: the same digits in another case give a different id.
     */
    public boolean equals(Object obj) {
	return (obj instanceof SessionId) && ((SessionId) obj).id.equals(id);
    }

    public int hashCode() {
	return id.hashCode();
    }

    public String toString() {
	return partialId() + "...";
    }
}
