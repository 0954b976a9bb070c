package auth.utauthd;

/**
 * Thrown by WatchIORequest when it cannot be changed.
 */
public class WatchIOException extends Exception {

	/**
	 * The message says why the request could not be changed.
	 */
	public WatchIOException( String message ) {
		super( message );
	}
}
