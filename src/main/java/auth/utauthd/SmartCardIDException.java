package auth.utauthd;

/**
 * Thrown by SmartCardID when a smart card cannot be identified.
 */
public class SmartCardIDException extends Exception {

	/**
	 * The message says why the card could not be identified.
	 */
	public SmartCardIDException( String message ) {
		super( message );
	}
}
