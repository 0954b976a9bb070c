/*
 * Checked exception holding only a message, thrown by Mutex on a wait cycle.
 */
package auth.utauthd;

class DeadlockException extends Exception  {

	DeadlockException(String msg) {
		super(msg);
	}
}
