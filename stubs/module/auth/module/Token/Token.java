// Stand-in for an authentication module: an instance claims the tokens whose type is one of the
// space-separated types of its parameter. Loaded by AuthClassLoader from the module directory.
package auth.module.Token;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Token implements Authentication {

	private String instance;
	/** Token types this instance claims */
	private Vector types = new Vector();

	private Token(String instance, String param) {
		this.instance = instance;
		if (param != null) {
			StringTokenizer st = new StringTokenizer(param);
			while (st.hasMoreTokens())
				types.addElement(st.nextToken());
		}
	}

	public static Authentication getAuthenticationObject(String instance, String param) {
		Log.debug("Token: instance " + instance + " claims types \"" + param + "\"");
		return new Token(instance, param);
	}

	/**
	 * Claims the token when its type is one of ours; an insert without type or id is not
	 * claimed.
	 */
	public AuthenticationClient isMyTokenType(Hashtable params, AccessControl ac) {
		String type = (String) params.get("type");
		String id = (String) params.get("id");
		if (type == null || id == null || !types.contains(type))
			return null;
		return new Client(instance, type, id);
	}

	/**
	 * A claimed token: global name type.id, local name id.
	 */
	static class Client implements AuthenticationClient {

		private String moduleName;
		private String type;
		private String id;

		Client(String moduleName, String type, String id) {
			this.moduleName = moduleName;
			this.type = type;
			this.id = id;
		}

		public String getModuleName() {
			return moduleName;
		}

		public String getLocalName() {
			return id;
		}

		public String getGlobalName() {
			return type + "." + id;
		}
	}
}
