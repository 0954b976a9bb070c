package auth.utauthd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns config text into a Vector with a labels Hashtable followed by word and quoted-string
 * tokens. Reserved words are replaced by their encoded form from cmd_list.
 */
public class SmartCardConfigTokenizer {

	/*
	 * Reserved words, each mapped to its encoded form.
	 */
	private Hashtable cmd_list;
	private char CMD_prefixchar = 0xff;

	/* Markers that enable and disable the tokenizing of words.
	 * A word does not have a blank or tab in it.
	 */
	private static final String StartWords = "--StartWords--";
	private static final String EndWords = "--EndWords--";
	private String labelSuffix = "::";

	/**
	 * Labels are appended at the list's current end, so labelsIndex 0 holds only when callers pass
	 * an empty list. firstTokenIndex is used only for the token count in error messages.
	 */
	private int labelsIndex = 0;
	private int firstTokenIndex = 1;

	public SmartCardConfigTokenizer(
		Hashtable cmd_list
	) {
		this.cmd_list = cmd_list;
	}

	public void setCMDprefix( char cmdPrefixChar ) {
		CMD_prefixchar = cmdPrefixChar;
	}

	public void setLabelsIndex( int labelsIndex ) {
		this.labelsIndex = labelsIndex;
	}

	public void setFirstTokenIndex( int firstTokenIndex ) {
		this.firstTokenIndex = firstTokenIndex;
	}

	public void setLabelSuffix( String labelSuffix ) {
		this.labelSuffix = labelSuffix;
	}

	/**
	 * Return false if the file cannot be tokenized.
	 */
	public boolean tokenize(byte contentBytes[], Vector tokenList)
	throws SmartCardWordException {
		return tokenize( new ByteArrayInputStream( contentBytes ), tokenList );
	}

	/**
	 * Return false if the file cannot be tokenized.
	 */
	public boolean tokenize(InputStream configFile, Vector tokenList)
	throws SmartCardWordException {
		BufferedReader in =
			new BufferedReader(new InputStreamReader( configFile ));
		StreamTokenizer byWord = new StreamTokenizer( in );

		// Outside quotes, "#" starts a comment to the end of the line.
		byWord.commentChar('#');
	
		byWord.quoteChar('"');
	
		// This will be a new word
		byWord.ordinaryChars(0x21, 0x21 );
		byWord.wordChars(0x21, 0x21 );

		// This will be a new word
		byWord.ordinaryChars(0x24, 0x2f );
		byWord.wordChars(0x24, 0x2f );

		// This will be a new word
		byWord.ordinaryChars(0x30, 0x40 );
		byWord.wordChars(0x30, 0x40 );
	
		// This will be a new word
		byWord.ordinaryChars(0x5b, 0x5b );
		byWord.wordChars(0x5b, 0x5b );

		// This will be a new word
		byWord.ordinaryChars(0x5d, 0x60 );
		byWord.wordChars(0x5d, 0x60 );

		// This will be a new word
		byWord.ordinaryChars(0x7b, 0x7e );
		byWord.wordChars(0x7b, 0x7e );
	
		int tokenType;
		boolean words = false;	// Wait for StartWords
		String aWord;
		aWord = null;

		Hashtable labels = new Hashtable();
		tokenList.add( labels );
		String aCommand = null;
	
		try {
			while ((tokenType = byWord.nextToken()) != StreamTokenizer.TT_EOF) {
				// Number of tokens stored so far, reported in error messages.
				int tokenTotal = tokenList.size() - firstTokenIndex;
				switch ( tokenType ) {
				case StreamTokenizer.TT_WORD:
	
					aWord = byWord.sval;
					if ( words ) {
						if ( aWord.equals( EndWords )) {
							words = false;
							continue;
						}
						if ( aWord.equals( StartWords )) {
							throw new SmartCardWordException(
								byWord.lineno(),
								tokenTotal,
								"StartWords seen while tokenizing enabled"
							);
						}
						// A label looks like: Label::
						int labelDivider = aWord.lastIndexOf( labelSuffix );
						// Uses the last suffix: "a::b::" gives label "a::b", and text after the
						// suffix is dropped. A word starting with "::" has divider 0 and is kept
						// as an ordinary token.
						if ( labelDivider > 0 ) {
							// Map the label to the index of
							// the next token.
							String newLabel = aWord.substring(
								0, labelDivider
							);
							if ( labels.containsKey( newLabel )) {
								// If this label already exists, reject it.
								throw new SmartCardWordException(
									byWord.lineno(),
									tokenTotal,
									"duplicate label: " + newLabel
								);
							}
							if (( aCommand = (String) cmd_list.get( newLabel ))
							!= null ) {
								throw new SmartCardWordException(
									byWord.lineno(),
									tokenTotal,
									"reserved word used as label: " + newLabel
								);
							}
							// Stores the index the next token will take, as a String. With labels
							// at 0 and no tokens yet, the label maps to "1".
							labels.put(
								newLabel, (new Integer( tokenList.size() )).toString()
							);
						} else {
							// Replace reserved words with
							// their encoded form.
							if (( aCommand = (String) cmd_list.get( aWord )) != null ) {
								aWord = aCommand;
							}
							tokenList.add( aWord );
						}		
					} else {
						if ( aWord.equals( EndWords )) {
							throw new SmartCardWordException(
								byWord.lineno(),
								tokenTotal,
								"EndWords seen while tokenizing disabled"
							);
						}
						if ( aWord.equals( StartWords )) {
							words = true;
						}
					}
					break;
				case '"':
					// Quoted text is kept as typed: never a label and never replaced by a reserved
					// word's encoding. Outside the markers it is dropped.
					if ( words ) {
						// Store quoted string data with quotes
						// removed.
						aWord = byWord.sval;
						tokenList.add( aWord );
					}
					break;
				case StreamTokenizer.TT_NUMBER:	// Should not happen
					break;
				case StreamTokenizer.TT_EOL:
					break;
				default:
					throw new SmartCardWordException(
						byWord.lineno(),
						tokenTotal,
						"StreamTokenizer returned unexpected token type: " +
						tokenType
					);
				}
			}
		} catch (IOException e) {
			// The labels table has already been appended to tokenList at this point. Input that
			// ends without EndWords still returns true.
			return false;
		}

		return true;
	}

	/**
	 * Write the labels and tokens of the list to the given output,
	 * showing encoded reserved words by name.
	 */
	public boolean unTokenize(Vector tokenList, OutputStream outBytes) {
		// Returns false on an empty list, a null first element or a write failure. The first
		// element must be a Hashtable.
		Enumeration tokens = tokenList.elements();
		if ( ! tokens.hasMoreElements() ) return false;

		// The first element holds the labels
		Hashtable labels = null;
		if ((labels = (Hashtable) tokens.nextElement()) == null)
			return false;
		try {
			outBytes.write(
				("[" + labels.toString() + "] ").getBytes()
			);
		} catch (IOException e) {
			return false;
		}
		String curToken = null;
	
		while ( tokens.hasMoreElements() ) {
			curToken = (String) tokens.nextElement();
			// Reverse lookup over all reserved words. The token is shown as "name(encoded form
			// without its first character)".
			if ( cmd_list.containsValue( curToken ) ) {
				Enumeration cmds = cmd_list.keys();
				while ( cmds.hasMoreElements() ) {
					String cmdName = (String) cmds.nextElement();
					if (((String) cmd_list.get( cmdName ))
					.equals( curToken )) {
						curToken = cmdName +
							"(" + curToken.substring( 1 ) + ")";
						break;
					}
				}
			}
			try {
				outBytes.write(
					("[" + curToken + "] ").getBytes()
				);
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}

}
