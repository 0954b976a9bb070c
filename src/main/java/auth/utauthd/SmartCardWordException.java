package auth.utauthd;

public class SmartCardWordException extends Exception {

	public SmartCardWordException( String message ) {
		super( message );
	}

	/**
	 * Builds messages such as "line 12/token 3: duplicate label: x".
	 */
	public SmartCardWordException( int line, int token, String msg ) {
		super(
			"line " +
			line +
			"/token " +
			token +
			": " +
			msg
		);
	}
}
