package auth.sdk;

/**
 * A token claimed by an authentication module.
 */
public interface AuthenticationClient {

    public String getModuleName();

    public String getLocalName();

    /**
     * AuthRecord takes this as tokenName, which names the session.
     */
    public String getGlobalName();
}
