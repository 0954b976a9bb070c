package auth.sdk;

import java.util.Hashtable;

/**
 * An authentication module instance. A module class auth.module.X.X provides
 * public static Authentication getAuthenticationObject(String instance, String param).
 */
public interface Authentication {

    /**
     * Claims the token of an insert by returning its client, or returns null.
     */
    public AuthenticationClient isMyTokenType(Hashtable params, AccessControl ac);
}
