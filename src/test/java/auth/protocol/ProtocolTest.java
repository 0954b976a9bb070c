/*
 * Unit tests for the line protocol. They check that Protocol.parse turns one text line into a
 * Hashtable of parameters, with the command name under "_command". They check that AuthWriter
 * writes a command and its table as one escaped line that parse reads back. They also check how
 * ClientCommand classifies commands, validates them, keeps its parameter table and compares
 * terminal identities. Each test builds its input inline, and params makes a one-entry table.
 */
package auth.protocol;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void parseReadsCommandPairsBareWordsAndEscapes() {
	// Separators are a double blank and a tab. Backslash escapes a blank, '=' or backslash, and
	// \101 and \012 are octal escapes for 65 ('A') and 10 (newline).
	Hashtable p = Protocol.parse("infoReq  event=insert\tname=a\\ b\\=c\\\\d flag oct=x\\101\\012y eq=a=b");
	assertEquals("infoReq", p.get("_command"));
	assertEquals("insert", p.get("event"));
	assertEquals("a b=c\\d", p.get("name"));
	// A bare word without '=' is stored with the value "true".
	assertEquals("true", p.get("flag"));
	assertEquals("xA\ny", p.get("oct"));
	// Only the first '=' splits a pair, so "eq=a=b" keeps "a=b" as the value.
	assertEquals("a=b", p.get("eq"));
    }

    @Test
    public void parseRejectsEmptyLineCommandWithEqualsAndDanglingBackslash() {
	// parse returns null for an empty or blank line, for a first word holding '=' (no command
	// name) and for a trailing lone backslash.
	assertNull(Protocol.parse(""));
	assertNull(Protocol.parse("  \t "));
	assertNull(Protocol.parse("a=b c=d"));
	assertNull(Protocol.parse("infoReq key=value\\"));
    }

    @Test
    public void writerEscapesWhatParseReadsBack() {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	Hashtable params = new Hashtable();
	// The key holds a blank and the value holds '=', a backslash, a tab, a newline and a Latin-1
	// letter, so every escape path must survive the round trip.
	params.put("k y", "v=1\\2\t3\n\u00e9");
	String line = new AuthWriter(bytes).write("controlInf", params);
	assertTrue(line.endsWith("\n"));
	// The -1 limit keeps the trailing empty piece, so "x\n" gives 2 pieces and a count of 1;
	// exactly one newline means the embedded one was escaped.
	assertEquals(1, line.split("\n", -1).length - 1);
	assertEquals(line, new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1));
	// The terminator is cut off first because parse expects a line without it.
	Hashtable back = Protocol.parse(line.substring(0, line.length() - 1));
	assertEquals("controlInf", back.get("_command"));
	assertEquals("v=1\\2\t3\n\u00e9", back.get("k y"));
	// A null table writes the command name and the newline only.
	assertEquals("keepAliveInf\n", new AuthWriter(new ByteArrayOutputStream()).write("keepAliveInf", null));
    }

    @Test
    public void writerReturnsNullWhenWritingFails() {
	OutputStream broken = new OutputStream() {
	    public void write(int b) throws IOException {
		throw new IOException("closed");
	    }
	};
	// An IOException from the stream makes write return null instead of throwing.
	assertNull(new AuthWriter(broken).write("keepAliveInf", null));
    }

    @Test
    public void commandTypesAndValidity() {
	// The row index is the command type, so discReq and protocolErrorReq are both type 4.
	String[][] byType = {{"infoReq", "sessionReq"}, {"infoSmartCard"}, {"keyRsp"}, {"connRsp"},
			     {"discReq", "protocolErrorReq"}, {"discRsp"}, {"keepAliveReq"},
			     {"keepAliveCnf", "keepAliveRsp"}, {"controlRsp"}};
	for (int t = 0; t < byType.length; t++) {
	    for (int i = 0; i < byType[t].length; i++) {
		ClientCommand cc = new ClientCommand(byType[t][i], params("event", "insert"));
		// The command name is the assertion message, so a failure names the command.
		assertEquals(byType[t][i], t, cc.getCommandType());
		assertTrue(cc.is(t));
		assertTrue(cc.isValid());
	    }
	}
	// A command that is not listed has type -1 and is invalid.
	assertFalse(new ClientCommand("connInf", new Hashtable()).isValid());
	assertEquals(-1, new ClientCommand("connInf", new Hashtable()).getCommandType());
	// infoReq needs an event, and "other" is refused.
	assertFalse(new ClientCommand("infoReq", new Hashtable()).isValid());
	assertFalse(new ClientCommand("infoReq", params("event", "other")).isValid());
	assertTrue(new ClientCommand("sessionReq", params("event", "remove")).isValid());
    }

    @Test
    public void tableIsCopiedUnlessToldNotToAndMergeOverlays() {
	Hashtable t = params("a", "1");
	// The two-argument constructor copies the table, so setParam leaves t alone, while passing
	// false shares it.
	ClientCommand copied = new ClientCommand("infoReq", t);
	copied.setParam("b", "2");
	assertFalse(t.containsKey("b"));
	ClientCommand shared = new ClientCommand("infoReq", t, false);
	shared.setParam("b", "2");
	assertSame(t, shared.getParams());
	assertEquals("2", t.get("b"));

	Hashtable base = params("a", "0");
	base.put("c", "3");
	// In the merge the command's own values win ("a" stays 1 over 0), base-only keys are added
	// ("c"), and base itself is left unchanged.
	Hashtable merged = copied.mergeParams(base);
	assertEquals("1", merged.get("a"));
	assertEquals("3", merged.get("c"));
	assertEquals("0", base.get("a"));
    }

    @Test
    public void rawTokenIsCapturedAndLegacyMeansNoClientRand() {
	ClientCommand cc = new ClientCommand("infoReq", params("type", "card"));
	cc.setParam("id", "0");
	// The raw token id is type and id joined by a dot.
	assertEquals("card.0", cc.getRawTokenId());
	// This fixes the current type.id, so the later changes to type and id do not alter it.
	cc.setRawTokenFromToken();
	cc.setParam("type", "democard");
	cc.setParam("id", "42");
	assertEquals("card.0", cc.getRawTokenId());
	// A command without a clientRand parameter counts as legacy.
	assertTrue(cc.isLegacyClient());
	cc.setParam("clientRand", "00");
	assertFalse(cc.isLegacyClient());
    }

    @Test
    public void consistencyFailsOnlyWhenBothCarryDifferentIdentity() {
	ClientCommand a = new ClientCommand("infoReq", params("namespace", "IEEE802"));
	a.setParam("sn", "1");
	// Only a sn or namespace present on both sides with different values breaks consistency; null
	// or an absent field passes.
	assertTrue(a.isConsistentWith(null));
	assertTrue(a.isConsistentWith(new ClientCommand("discReq", new Hashtable())));
	assertTrue(a.isConsistentWith(new ClientCommand("discReq", params("sn", "1"))));
	assertFalse(a.isConsistentWith(new ClientCommand("discReq", params("sn", "2"))));
	assertFalse(a.isConsistentWith(new ClientCommand("discReq", params("namespace", "other"))));
    }

    private static Hashtable params(String k, String v) {
	Hashtable t = new Hashtable();
	t.put(k, v);
	return t;
    }
}
