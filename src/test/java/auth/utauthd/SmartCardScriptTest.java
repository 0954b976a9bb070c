package auth.utauthd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules of the script words, as the daemon runs them: tokenized with the reserved words of
 * SmartCardWordsImpl and run by SmartCardID.processMsg.
 */
public class SmartCardScriptTest {

    // An onError handler that identifies the token as error.<name of the exception caught>
    private static final String HANDLER = "--StartWords-- handler onError ";
    private static final String CATCH = " exit handler:: swap drop error swap tokenID exit --EndWords--";

    private Hashtable cmdList = new Hashtable();

    public SmartCardScriptTest() {
	// Fills cmdList with the reserved words, which the tokenizer and wordImpl below look up.
	new SmartCardWordsImpl(cmdList);
    }

    private Vector tokenize(InputStream script) throws Exception {
	Vector tokens = new Vector();
	assertTrue(new SmartCardConfigTokenizer(cmdList).tokenize(script, tokens));
	return tokens;
    }

    private Vector tokenize(String script) throws Exception {
	return tokenize(new ByteArrayInputStream(script.getBytes()));
    }

    // processMsg loads a script's labels when it moves on from the script before it, so an
    // empty script goes first, as process() loads the first labels when a card is inserted.
    private SmartCardID runner(Vector tokens) {
	Vector configFiles = new Vector();
	Vector empty = new Vector();
	empty.add(new Hashtable());
	configFiles.add(empty);
	configFiles.add(tokens);
	return new SmartCardID(null, configFiles, new Vector(), "t");
    }

    // Runs a script that needs no card and returns the fields it leaves
    private Hashtable run(Vector tokens) {
	Hashtable fields = new Hashtable();
	assertTrue(runner(tokens).processMsg(fields));
	return fields;
    }

    private static void assertToken(String type, String id, Hashtable fields) {
	assertEquals(type, fields.get(SmartCardID.TokenType));
	assertEquals(id, fields.get(SmartCardID.TokenID));
    }

    @Test
    public void onErrorHandlerCatchesEachKindOfWordError() throws Exception {
	// Missing operand
	assertToken("error", "EmptyStackException", run(tokenize(HANDLER + "drop" + CATCH)));
	// Bad number, bad hex text
	assertToken("error", "NumberFormatException",
		    run(tokenize(HANDLER + "abc x 1 substr" + CATCH)));
	// G is not a hex digit, so the APDU text is rejected.
	assertToken("error", "NumberFormatException",
		    run(tokenize(HANDLER + "80CA00G0 sendAPDU" + CATCH)));
	// Unknown encoded word
	Vector unknownWord = tokenize(HANDLER + "word" + CATCH);
	// Swaps the tokenized word for an encoded word that no word implements.
	unknownWord.set(unknownWord.indexOf("word"), "\u00ffZ");
	assertToken("error", "SmartCardWordException", run(unknownWord));
    }

    @Test
    public void jumpIfJumpsOnlyOnTrue() throws Exception {
	// true jumps to there:, while false falls through to here. Each branch names the token after
	// itself.
	String script = " there jumpIf here here tokenID exit there:: there there tokenID exit";
	assertToken("there", "there", run(tokenize("--StartWords-- true" + script)));
	assertToken("here", "here", run(tokenize("--StartWords-- false" + script)));
    }

    @Test
    public void wordsTakeTheirOperandsTopFirst() throws Exception {
	// ab cd concat leaves abcd, and 1 2 substr leaves bc. After type swap, tokenID takes the id
	// from the top and the type from beneath it.
	assertToken("type", "bc",
		    run(tokenize("--StartWords-- ab cd concat 1 2 substr type swap tokenID exit")));
    }

    @Test
    public void pushHexGivesCanonicalHexAndRejectsOtherText() throws Exception {
	// These words are driven directly, with no SmartCardID behind them.
	SmartCardWordsImpl words = new SmartCardWordsImpl((SmartCardID) null);
	Hashtable fields = new Hashtable();
	words.push("type");
	// Blanks and tabs are dropped and letters are made upper case, so " 3b 0a\tff " gives 3B0AFF.
	words.pushHex(" 3b 0a\tff ");
	words.wordImpl((String) cmdList.get("tokenID"), fields);
	assertToken("type", "3B0AFF", fields);
	try {
	    words.pushHex("3b0g");
	    fail("pushed non-hex text");
	} catch (NumberFormatException e) {
	}
    }
}
