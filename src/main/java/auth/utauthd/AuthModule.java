package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An authentication module instance named in the configuration file.
 *
 * An instance named "abc.xyz" is served by the class auth.module.abc.abc,
 * loaded from the module directory either as a class file or from abc.jar.
 * The class must be public and provide a public static method
 * getAuthenticationObject(String instance, String param) returning an
 * {@link auth.sdk.Authentication}, whose isMyTokenType method claims a
 * request by returning an AuthenticationClient.
 */

class AuthModule {
    /**
     * One loader is shared by all modules. Its directory is fixed by the first call to load, and
     * later modDir arguments are ignored.
     */
    private static AuthClassLoader loader = null;
    /**
     * Registration order is the order tried by select, so it follows the order of accept
     * specifications.
     */
    private static Vector modules = new Vector();

    private String name;
    private Authentication authentication;

    String moduleType;
    private File configFile;
    public String getName() {
	return name;
    }

    /**
     * Load all modules in accept specifications of the configuration file.
     */

    public static boolean loadAllModules( Vector acceptSpec ) {
	// Stops at the first instance that fails to load, returning false. Modules loaded before that
	// stay registered.
	for ( Enumeration e = acceptSpec.elements() ; e.hasMoreElements() ; ) {
	    Hashtable instanceMap = (Hashtable)e.nextElement();
	    String instance = (String)instanceMap.get("name"); 
	    String param = (String)instanceMap.get("param");
	    if ( !AuthModule.load(Configuration.root.getAbsolutePath(), instance, param) ) {
		Log.configError(
		    "Cannot find module "
		    +Configuration.root.getAbsolutePath()+File.separator+instance); 
		return false;
	    }
	    Log.notice("Loaded module "
		       +Configuration.root.getAbsolutePath()+File.separator+instance);
	}
	int nLoaded = nLoaded();
	Log.notice(""+nLoaded+
		   " authentication module"+(nLoaded == 1 ? "" : "s")+" loaded.");
	// An empty accept list loads nothing and returns false.
	return nLoaded > 0;
    }

    /**
     * Load the module class for the given instance and register a new
     * AuthModule for it.
     */

    public static boolean load( String modDir, String instance, String param ) {
	if ( loader == null ) {
	    loader = new AuthClassLoader(modDir);
	}

	// "abc.xyz" gives moduleType "abc" and class auth.module.abc.abc. A leading dot, as in ".xyz",
	// is rejected.
	int dot = instance.indexOf('.');
	String moduleType;
	if ( dot == -1 ) {
	    moduleType = instance;
	} else if ( dot == 0 ) {
	    return false;
	} else {
	    moduleType = instance.substring(0, dot);
	}

	String cn = "auth.module."+moduleType+"."+moduleType;
	// Each instance gets its own AuthModule, even when several instances share a module type and
	// class.
	AuthModule module = new AuthModule(instance, param);
	try {
	    Log.debug("Loading "+cn);
	    Class cc = loader.loadClass( cn );

	    Class interfaces[] = cc.getInterfaces();
	    for ( int i = 0 ; i < interfaces.length ; i++ ) {
		Log.debug(""+ cc+" implements "+Modifier.toString(interfaces[i].getModifiers())+" "+interfaces[i]);
	    }
	    if ( !Modifier.isPublic( cc.getModifiers() ) ) {
		return false;
	    }
	    // public static Authentication
	    // getAuthenticationObject( String instance, String param )

	    Class cargs[] = {
		String.class,
		String.class
	    };
	    // getMethod finds only public methods and throws NoSuchMethodException rather than
	    // returning null. The outer catch turns that into false.
	    Method gaoMethod = cc.getMethod( "getAuthenticationObject", cargs );
	    if ( gaoMethod == null ) {
		return false;
	    } else {
		int  modifiers = gaoMethod.getModifiers(); 
		if ( !Modifier.isStatic( modifiers ) ||
		     !Modifier.isPublic( modifiers ) ) {
		    return false;
		}
	    }
	    try {
		// Calls the module's static getAuthenticationObject.
		module.authentication =
		   (Authentication)gaoMethod.invoke(null, new Object[]{instance, param});
	    } catch ( IllegalAccessException x ) {
		Log.configError("AuthModule.load("+cn+"): "+x);
		return false;
	    }
	    if ( module.authentication == null ) {
		Log.configError("XXX CANNOT instantiate module instance="+
				 instance+" param=\""+param+"\"");
		return false;
	    }
	    modules.addElement( module );
	    return true;
	} catch ( Exception x ) {
	    Log.unexpectedError( "Error "+x+"\n\t"+
				 "while instantiating module. "+
				 "instance="+instance+" param=\""+param+"\"" );
	    return false;
	}
    }

    /**
     * Return number of modules loaded.
     */

    public static int nLoaded() {
	return modules.size();
    }

    public static void unload() {
    }

    private AuthModule() {}

    private AuthModule(String name, String param /* not used */) {
	int dot = name.indexOf('.');
	this.name = name;
	if ( dot == -1 ) {
	    moduleType = this.name;
	} else {
	    moduleType = name.substring( 0, dot );
	}
    }

    public boolean isConfigured() {
	return authentication != null;
    }

    /**
     * Resumes after the module that last claimed this request by reading "currentMod" from param.
     * A retry with the same param therefore asks only later modules. For example, after a claim by
     * module 1, the next search starts at module 2.
     */
    public static AuthenticationClient select( Hashtable param,
					       AccessControl uids ) {
	int currentMod = 0;
	if ( param.get("currentMod") != null ) {
	    currentMod =
		(((Integer)param.get("currentMod")).intValue()+1);
	}
	for ( int i = currentMod ; i < modules.size() ; i++ ) {
	    AuthModule modObject = (AuthModule)modules.elementAt( i );
	    Log.debug("AuthModule.select: Query "+modObject.getName()+" with param="+param);
	    if ( !modObject.isConfigured() ) {
		Log.unexpectedError("UNCONFIGUED MODULE "+modObject.getName());
		continue;
	    }

	    AuthenticationClient result =
		modObject.authentication.isMyTokenType( param, uids );
	    if ( result != null ) {
		Log.notice("CLAIMED by "+modObject.getName()+
			   " NAME: "+result.getGlobalName()+
			   " PARAMETERS: "+
			   param);
		// The claiming index is stored in the caller's table, so a later select call skips this
		// module and those before it.
		param.put("currentMod",new Integer(i));
		return result;
	    }
	}
	Log.notice("NOT_CLAIMED PARAMETERS: "+param);
	return null;
    }
}
