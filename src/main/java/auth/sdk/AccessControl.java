package auth.sdk;

/**
 * What the daemon shows a module about the terminal whose token it is asked to claim.
 */
public interface AccessControl {
}
