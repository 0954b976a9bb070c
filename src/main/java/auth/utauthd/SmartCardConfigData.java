/*
 * Builds smart card configuration token lists, each held in the caller's Vector, from a
 * whitespace-separated list of sources. init tries the sources in order: the LDAP marker goes to
 * initFromLDAP, which takes config files from the Admin connection, and any other name goes to
 * initFromFiles, which reads a directory file of config file names. Both share the tokenizer
 * setup, in which element 0 of each list is a label Hashtable and tokens follow. Lists added by a
 * source that ends up reporting false stay in allTokenLists.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.SmartCardConfigFile;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SmartCardConfigData {

	public static final String id = "SmartCardConfigData";

	/**
	 * Key will point to the String containing the
	 * smartcard configuration file from which this token
	 * list originated.
	 */
	public static final String ConfigTokensSourceKey = "ConfigTokensSourceKey";

	/**
	 * This source name selects the Admin connection instead of a directory file.
	 */
	public final static String ConfigTokensSourceLDAP = "LDAP";

	/**
	 * Both the directory file names and the config file names listed inside them are resolved
	 * against this directory.
	 */
	public final static String ConfigFilesBaseDir = "/etc/opt/SUNWut/smartcard";

	private SmartCardConfigData() { };

	/**
	 * Stops after the first source that returns true. For "LDAP main", the file main is read only
	 * if LDAP yields no list with tokens. Returns false for null text or when no source succeeds.
	 */
	public static boolean init(
		Vector allTokenLists, String sourcesText
	) {
		if ( sourcesText == null ) {
			return false;
		}

		StringTokenizer sourceNames = new StringTokenizer( sourcesText );
		boolean anyValid = false;
		while( (!anyValid) && sourceNames.hasMoreElements() ) {
			String sourceName = sourceNames.nextToken();
			if ( sourceName.equals( ConfigTokensSourceLDAP )) {
				if ( initFromLDAP( allTokenLists, sourceName )) {
					anyValid = true;
				}
			} else {
				if ( initFromFiles( allTokenLists, sourceName )) {
					anyValid = true;
				}
			}
		}

		return anyValid;
	}

	/**
	 * Returns true if at least one valid config data set is found.
	 */
	private static boolean initFromFiles(
		Vector allTokenLists, String dirFilePath
	) {

		Vector configFilePaths = new Vector();
		// For example, the name "main" opens /etc/opt/SUNWut/smartcard/main.
		String dirFilePathName =
			ConfigFilesBaseDir + "/" + dirFilePath;

		BufferedReader dirFile = null;
		try {
			dirFile = new BufferedReader( new FileReader( dirFilePathName ));

			String nextFileName;
	
			// Each line is trimmed first, so indented comments and blank lines are both skipped.
			while (( nextFileName = dirFile.readLine() ) != null ) {
				nextFileName = nextFileName.trim();
				if (( nextFileName.trim().startsWith( "#" ))
				||( nextFileName.length() <= 0 )) {
					continue;
				}
				configFilePaths.add( ConfigFilesBaseDir + "/" + nextFileName );
			}
			dirFile.close();
			Log.notice(
				"SmartCardConfigData: read " +
					configFilePaths.size() +
					" smartcard configuration " +
					"files from directory file: " +
					dirFilePathName
			);
		} catch ( Exception e ) {
			// Any failure while reading the directory file rejects this source before any list is
			// added.
			Log.configError(
				"SmartCardConfigData: unable to read directory file: " +
				dirFilePathName
			);
			try {
				if ( dirFile != null ) {
					dirFile.close();
				}
			} catch ( IOException ee ) {
			}
			return false;
		}

		/* Open each readable config file, pairing its path
		 * with its input stream.
		 */
		Vector configFiles = new Vector();
		// Each entry of configFiles is a two-element Vector with the path at index 0 and the open
		// stream at index 1.
		int filePathIndex = 0;
		int fileStreamIndex = filePathIndex + 1;
		for ( int i=0; i < configFilePaths.size(); i++ ) {
			File file = new File( (String) configFilePaths.get( i ) );
			String filePath = file.getPath();
			// An unreadable file is logged and skipped and does not reject the whole source.
			if ( ! file.canRead() ) {
				Log.configError(
					"SmartCardConfigData: unable to read smart card config file: " +
					filePath
				);
				continue;
			}
			Vector fileIO = new Vector();
			try {
				fileIO.add( filePathIndex, file.getPath() );
				fileIO.add( fileStreamIndex, new FileInputStream( file ) );
				configFiles.add( fileIO );
			} catch ( FileNotFoundException e ) {
				Log.configError(
					"SmartCardConfigData: unable to access smart card config file: " +
					filePath
				);
				if ( fileIO != null ) {
					configFiles.remove( fileIO );
				}
			}
		}

		// Create the reserved word list so we can tokenize
		Hashtable cmdList = new Hashtable();
		// The constructed object is not kept. Only cmdList, which is passed to its constructor,
		// reaches the tokenizer.
		new SmartCardWordsImpl( cmdList );
		SmartCardConfigTokenizer tokenizer;
		tokenizer = new SmartCardConfigTokenizer( cmdList );
		int tokenListLabelsIndex = 0;
		int tokenListFirstTokenIndex = tokenListLabelsIndex + 1;
		// These indexes must match the ones used below to fetch the labels and to count tokens.
		tokenizer.setLabelsIndex( tokenListLabelsIndex );
		tokenizer.setFirstTokenIndex( tokenListFirstTokenIndex );

		/* Read, tokenize, add config source key, and add to allTokenLists.
		 * Allow missing files.
		 */
		boolean anyValid = false;
		String nextFilePath;
		FileInputStream nextFileStream;
		Enumeration nextFileIOs = configFiles.elements();
		while( nextFileIOs.hasMoreElements() ) {
			Vector nextFileIO = (Vector) nextFileIOs.nextElement();
			nextFilePath = (String) nextFileIO.get( filePathIndex );
			nextFileStream = (FileInputStream) nextFileIO.get( fileStreamIndex );
			Vector nextTokenList = new Vector();

			try {
				if ( tokenizer.tokenize( nextFileStream, nextTokenList )) {
					// The label table is excluded from the count. A list of size 5 gives 4 tokens,
					// and a file with only labels or comments gives 0.
					int numTokens = nextTokenList.size() -
							tokenListFirstTokenIndex;
					Log.notice(
						"SmartCardConfigData: " + nextFilePath +
						": " + numTokens + " tokens processed"
					);
					// The list is added even when it holds no tokens, but only a nonzero count
					// makes the source valid.
					allTokenLists.add( nextTokenList );
					// Add config source key value to labels
					((Hashtable) nextTokenList.get( tokenListLabelsIndex ))
						.put( ConfigTokensSourceKey, nextFilePath );
					if ( numTokens > 0 ) {
						anyValid = true;
					}
				} else {
					Log.configError(
						"SmartCardConfigData: " + nextFilePath +
						": error tokenizing input"
					);
				}
			} catch (SmartCardWordException e) {
				Log.configError(
					"SmartCardConfigData: " + nextFilePath +
					": " + e.getMessage()
				);
				allTokenLists.remove( nextTokenList );
			} finally {
				try {
					// Runs on success, on a false return and on an exception, so every opened
					// stream is closed.
					nextFileStream.close();
				} catch ( IOException e ) {
				}
			}
		}

		if ( ! anyValid ) {
			Log.notice(
				"SmartCardConfigData: none of the smartcard configuration " +
				"files contained valid configuration information"
			);
		}

		return anyValid;
	}

	/**
	 * Returns true if at least one valid config data set is found.
	 */
	private static boolean initFromLDAP(
		Vector allTokenLists, String sourceName
	) {

		Admin adminConnection = Admin.getAdmin();
		// A null Admin means this source cannot be used, and it is reported invalid without
		// touching allTokenLists.
		if ( adminConnection == null ) {
			Log.notice(
				"SmartCardConfigData: " + sourceName +
				" not configured for server side smartcard identification"
			);
			return false;
		}

		SmartCardConfigFile [] configFiles =
			adminConnection.getConfigFiles();
		// A null array rejects the source. An empty array passes here and later returns false
		// because no list is found.
		if ( configFiles == null ) {
			Log.notice(
				"SmartCardConfigData: " + sourceName +
				" contains no smartcard configuration files"
			);
			return false;
		}
		Log.notice(
			"SmartCardConfigData: read " +
				configFiles.length +
				" smartcard configuration " +
				"files from " +
				sourceName
		);

		// Create the reserved word list so we can tokenize
		Hashtable cmdList = new Hashtable();
		new SmartCardWordsImpl( cmdList );
		SmartCardConfigTokenizer tokenizer;
		tokenizer = new SmartCardConfigTokenizer( cmdList );
		int tokenListLabelsIndex = 0;
		int tokenListFirstTokenIndex = tokenListLabelsIndex + 1;
		tokenizer.setLabelsIndex( tokenListLabelsIndex );
		tokenizer.setFirstTokenIndex( tokenListFirstTokenIndex );

		/* Tokenize, add config source key, and add to allTokenLists.
		 */
		boolean anyValid = false;
		String nextFilePath;
		for ( int i = 0; i < configFiles.length; i++ ) {
			nextFilePath = configFiles[i].name;
			// The content is tokenized from memory, so there is no stream to close, unlike in
			// initFromFiles.
			byte [] nextFileByteArray = configFiles[i].file.getBytes();
			Vector nextTokenList = new Vector();

			try {
				// Tokenizing, counting and the source key follow the same rules as in
				// initFromFiles, with the LDAP entry's name used as the source key.
				if ( tokenizer.tokenize( nextFileByteArray, nextTokenList )) {
					int numTokens = nextTokenList.size() -
							tokenListFirstTokenIndex;
					Log.notice(
						"SmartCardConfigData: " + nextFilePath +
						": " + numTokens + " tokens processed"
					);
					allTokenLists.add( nextTokenList );
					// Add config source key value to labels
					((Hashtable) nextTokenList.get( tokenListLabelsIndex ))
						.put( ConfigTokensSourceKey, nextFilePath );
					if ( numTokens > 0 ) {
						anyValid = true;
					}
				} else {
					Log.configError(
						"SmartCardConfigData: " + nextFilePath +
						": error tokenizing input"
					);
				}
			} catch (SmartCardWordException e) {
				Log.configError(
					"SmartCardConfigData: " + nextFilePath +
					": " + e.getMessage()
				);
				allTokenLists.remove( nextTokenList );
			}
		}

		if ( ! anyValid ) {
			Log.notice(
				"SmartCardConfigData: none of the smartcard configuration " +
				"files contained valid configuration information"
			);
		}

		return anyValid;
	}
}
