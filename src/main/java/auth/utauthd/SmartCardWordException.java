package auth.utauthd;

public class SmartCardWordException extends Exception {

	public SmartCardWordException( String message ) {
		super( message );
	}

	/**
	 * Builds messages such as "line 12/token 3: duplicate label: x".
	 */
	public SmartCardWordException( int ln, int to, String msg ) {
		super(
			"line " +
			ln +
			"/token " +
			to +
			": " +
			msg
		);
	}
}
