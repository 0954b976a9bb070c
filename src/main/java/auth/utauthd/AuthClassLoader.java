package auth.utauthd;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Custom classloader for modules
 */

class AuthClassLoader extends ClassLoader {

    private static String modDir;

    public AuthClassLoader( String modDir ) {
	AuthClassLoader.modDir = modDir;
    }

    /**
     * Tries a loose class file first, then the module's jar. Any read or define failure in either
     * path yields null, which becomes ClassNotFoundException.
     */
    public Class findClass(String name) throws ClassNotFoundException {
	Class c = loadClassClass( name );
	if ( c == null ) {
	    c = loadZipClass( name );
	    if ( c == null ) {
		throw new ClassNotFoundException( name );
	    }
	}
	return c;
    }

    /**
     * Returns the second-to-last dotted segment. For "auth.module.abc.abc" this is "abc", so the
     * jar is abc.jar. A name with no dot, or only a leading dot, is returned whole.
     */
    private String getModuleName( String name ) {
	int lastIndexOf = name.lastIndexOf('.');
	if ( lastIndexOf <= 0 ) {
	    return name;
	}
	return name.substring(name.lastIndexOf('.', lastIndexOf-1)+1, lastIndexOf );
    }

    /**
     * Load class file from a compiled ".class" file (not a JAR).
     * @param className The class name of arbitrary auth module.
     * @returns Class object on success else null.
     */

    private Class loadClassClass( String className ) {
	// For "auth.module.abc.abc" this gives modDir/auth/module/abc/abc.class.
	String cn =
	    modDir
	    +File.separator
	    +className.replace('.', File.separatorChar)
	    +".class";
	Log.debug("loadClassClass: cn="+cn);
	ByteArrayOutputStream bout;
	InputStream in = null;
	try {
	    in = new FileInputStream( cn );
	    bout = new ByteArrayOutputStream();
	    int c;
	    while ( (c = in.read()) != -1 ) {
		bout.write( c );
	    }
	    in.close();
	    in = null;
	    byte[] byteCodes = bout.toByteArray();
	    return defineClass( className, byteCodes, 0, byteCodes.length );
	} catch (IOException x) {
	    if ( in != null ) {
		try {
		    in.close();
		} catch (IOException xx) {}
	    }
	    return null;
	}
    }

    /**
     * loadZipClass reads all class files that have not been loaded in
     * the zip or jar file.
     * @param className The class name of arbitrary auth module.
     * @returns Class object on success else null.
     */

    private Class loadZipClass( String className ) {
	String classFileName = 
	    className.replace('.', '/')+".class";

	String moduleName = getModuleName( className );
	
	// The jar is looked up by package segment, not by full class name, so every class in package
	// auth.module.abc shares abc.jar.
	String jarFileName = modDir 
	    + File.separator+ moduleName +".jar";
	Log.debug("loadZipClass: className="+className);
	Log.debug("loadZipClass: moduleName="+moduleName);
	Log.debug("loadZipClass: classFileName="+classFileName);
	Log.debug("loadZipClass: jarFileName="+jarFileName);
	ZipFile zf = null;
	InputStream in = null;
	try {
	    Vector vEntryBytes = new Vector();
	    boolean found = false;
	    zf = new ZipFile( jarFileName );
	    Enumeration e = zf.entries();
	    while ( e.hasMoreElements() ) {
		ZipEntry zentry = (ZipEntry)e.nextElement();
		Log.debug("\tZF="+zentry.getName());
		// Entry names are turned into class names by swapping '/', the separator zip entries use
		// on every platform.
		String cname =
		    zentry.getName().replace('/', '.');
		if ( !zentry.isDirectory() ) {
		    if ( (cname.endsWith(".class")) ) {
			cname = cname.substring(0, cname.length()-".class".length());
			ByteArrayOutputStream bout;
			in = zf.getInputStream( zentry );
			bout = new ByteArrayOutputStream();
			int c;
			while ( (c = in.read()) != -1 ) {
			    bout.write( c );
			}
			in.close();
			in = null;

			// Classes this loader has already defined are skipped, since defining the same name
			// twice throws LinkageError. That error is not an IOException and is not caught here.
			if ( findLoadedClass(cname) == null ) {
			    Vector pair = new Vector();
			    pair.addElement( cname );
			    pair.addElement( bout.toByteArray() );
			    vEntryBytes.addElement( pair );
			    Log.debug("remembering "+bout.size()+" bytes as "+cname);
			}

			// The same separator rule applies here. The requested class counts as found only if
			// its entry name equals the '/'-based path.
			if ( classFileName.equals( zentry.getName() ) ) {
			    found = true;
			    Log.debug("\tFOUND " +classFileName );
			} else {
			    Log.debug("\tNOT FOUND: "+classFileName +" != "+zentry.getName());
			}
		    }
		}
	    }
	    zf.close();
	    zf = null;
	    // Every remembered class in the jar is defined, not just the requested one. They are
	    // defined in entry order. Nothing is defined unless the requested class was present.
	    // Defining a class whose superclass is stored later loads that superclass through a
	    // nested call, which defines the classes after it; those are not defined again here, and
	    // the nested call leaves the class still being defined to this one.
	    if ( found ) {
		Class result = null;
		for ( int i = 0 ; i < vEntryBytes.size() ; i++ ) {
		    Vector pair = (Vector)vEntryBytes.elementAt(i);
		    String cname = (String)pair.elementAt(0);
		    byte[] b = (byte[])pair.elementAt(1);
		    Class c = findLoadedClass( cname );
		    if ( c == null ) {
			Log.debug("defining class "+cname+" "+b.length+" bytes");
			try {
			    c = defineClass( cname, b, 0, b.length );
			} catch ( ClassCircularityError x ) {
			    continue;
			}
		    }
		    if ( className.equals( cname ) ) {
			result = c;
		    }
		}
		Log.debug("*** loadZipClass is happy: "+result);
		return result;
	    } else {
		Log.debug("\tbytes not found");
		return null;
	    }
	} catch (IOException x) {
	    if ( zf != null ) {
		try {
		    zf.close();
		} catch (IOException xx) {}
	    }
	    if ( in != null ) {
		try {
		    in.close();
		} catch (IOException xx) {}
	    }
	    return null;
	}
    }
}
