package auth.utauthd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Smart card scripts as the daemon runs them: tokenized with the reserved words of
 * SmartCardWordsImpl and run by SmartCardID.processMsg, with the card's replies pushed
 * on the script's stack the way SmartCardID.process pushes them.
 */
public class SmartCardScriptTest {

    private static final String EXAMPLE_SCRIPT = "etc/smartcard/democard.cfg";

    // An onError handler that identifies the token as error.<name of the exception caught>
    private static final String HANDLER = "--StartWords-- handler onError ";
    private static final String CATCH = " exit handler:: swap drop error swap tokenID exit --EndWords--";

    private Hashtable cmdList = new Hashtable();

    public SmartCardScriptTest() {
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

    // The stack the script of scid runs on
    private static SmartCardWordsImpl stackOf(SmartCardID scid) throws Exception {
	Field scwi = SmartCardID.class.getDeclaredField("scwi");
	scwi.setAccessible(true);
	return (SmartCardWordsImpl) scwi.get(scid);
    }

    // What SmartCardID pushes for a V1 exchangeAPDU reply with apdu_result=1
    private static void apduReply(SmartCardWordsImpl stack, String data, String procByte,
				  String status) {
	if (data != null) {
	    stack.pushHex(data);
	}
	stack.push(data != null);
	stack.pushHex(procByte);
	stack.pushHex(status);
	stack.push(true);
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

    // Runs the example script up to the serial number request and returns its fields
    private Hashtable exampleUpToExchange(SmartCardID scid) throws Exception {
	Hashtable fields = new Hashtable();
	assertFalse(scid.processMsg(fields));
	assertNull(fields.get(SmartCardID.Xchange_APDU));
	// cardReset reply: the ATR, then the flag
	stackOf(scid).pushHex("3b0444454d4f");
	stackOf(scid).push(true);
	assertFalse(scid.processMsg(fields));
	assertEquals("80CA0000", fields.get(SmartCardID.Xchange_APDU));
	assertEquals("08", fields.get(SmartCardID.Xchange_APDU_rlen));
	return fields;
    }

    @Test
    public void exampleScriptIdentifiesItsCardBySerialNumber() throws Exception {
	SmartCardID scid = runner(tokenize(new FileInputStream(EXAMPLE_SCRIPT)));
	Hashtable fields = exampleUpToExchange(scid);
	apduReply(stackOf(scid), "10203040a0b0c0d0", "CA", "9000");
	assertTrue(scid.processMsg(fields));
	assertToken("democard", "10203040A0B0C0D0", fields);
    }

    @Test
    public void exampleScriptLeavesAnotherCardUnknown() throws Exception {
	SmartCardID scid = runner(tokenize(new FileInputStream(EXAMPLE_SCRIPT)));
	Hashtable fields = exampleUpToExchange(scid);
	apduReply(stackOf(scid), null, "6D", "6D00");
	assertTrue(scid.processMsg(fields));
	assertToken("unknown", "unknown", fields);
    }

    @Test
    public void onErrorHandlerCatchesEachKindOfWordError() throws Exception {
	// Missing operand
	assertToken("error", "EmptyStackException", run(tokenize(HANDLER + "drop" + CATCH)));
	// Bad number, bad hex text
	assertToken("error", "NumberFormatException",
		    run(tokenize(HANDLER + "abc x 1 substr" + CATCH)));
	assertToken("error", "NumberFormatException",
		    run(tokenize(HANDLER + "80CA00G0 sendAPDU" + CATCH)));
	// Unknown encoded word
	Vector unknownWord = tokenize(HANDLER + "word" + CATCH);
	unknownWord.set(unknownWord.indexOf("word"), "\u00ffZ");
	assertToken("error", "SmartCardWordException", run(unknownWord));
    }

    @Test
    public void jumpIfJumpsOnlyOnTrue() throws Exception {
	String script = " there jumpIf here here tokenID exit there:: there there tokenID exit";
	assertToken("there", "there", run(tokenize("--StartWords-- true" + script)));
	assertToken("here", "here", run(tokenize("--StartWords-- false" + script)));
    }

    @Test
    public void wordsTakeTheirOperandsTopFirst() throws Exception {
	assertToken("type", "bc",
		    run(tokenize("--StartWords-- ab cd concat 1 2 substr type swap tokenID exit")));
    }

    private void assertRejected(String script, String message) throws Exception {
	try {
	    tokenize(script);
	    fail("accepted: " + script);
	} catch (SmartCardWordException e) {
	    assertEquals(message, e.getMessage());
	}
    }

    @Test
    public void badLabelsAreRejectedWithTheirLine() throws Exception {
	assertRejected("--StartWords--\nagain::\nexit\nagain::\n--EndWords--",
		       "line 4/token 1: duplicate label: again");
	assertRejected("--StartWords--\n\ndup::\n--EndWords--",
		       "line 3/token 0: reserved word used as label: dup");
    }

    @Test
    public void pushHexGivesCanonicalHexAndRejectsOtherText() throws Exception {
	SmartCardWordsImpl words = new SmartCardWordsImpl((SmartCardID) null);
	Hashtable fields = new Hashtable();
	words.push("type");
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
