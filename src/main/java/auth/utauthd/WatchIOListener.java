package auth.utauthd;

/**
 * Told by WatchIO of input (poll events) or an expired timeout (0x1000) on a watched object.
 */
public interface WatchIOListener {

	/**
	 * Returns true to keep receiving events of the request.
	 */
	public boolean watchIOEvent( short revents, Object arg );
}
