package auth.utauthd;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Runs the words of a smartcard identification script, one token at a time,
 * on a stack of Strings.
 * <p>
 * Data tokens are pushed. A reserved word is stored by SmartCardConfigTokenizer
 * in its encoded form; it works on the stack and returns the code that
 * SmartCardID.processMsg switches on.
 */ 
public class SmartCardWordsImpl {

    // Encoded words start with this prefix, followed by the word's code
    private static final String CMD_prefix = "\u00ff";

    // The reserved words. The code of a word is the letter at its position in
    // this list: 'A' for dup, 'B' for drop, and so on.
    private static final String []words = {
		"dup", "drop", "swap", "clear", "not", "equals", "concat", "substr",
		"atr", "history", "tokenID", "display", "log", "jump", "jumpIf",
		"onError", "exit", "fail", "cardReset", "sendAPDU", "transmitAPDU",
		"exchangeAPDU", "cardProtocol", "cardPTS", "cardBaud"
	};

    // Flags on the stack
    private static final String TRUE  = "true";
    private static final String FALSE = "false";

    // The smartcard the script runs for (its ATR properties)
    private SmartCardID owner;

    // The script's data
    private Stack       stack = new Stack();


    /**
     * Fills the reserved word table for the tokenizer.
     * @param cmdList gets each reserved word mapped to its encoded form
     */
    public SmartCardWordsImpl(Hashtable cmdList) {
		// The order of words fixes each word's code. For example, cardBaud is at index 24 and is
		// encoded as prefix plus 'Y'. An instance built this way has no owner.
		for (int i = 0; i < words.length; i++) {
		    cmdList.put(words[i], CMD_prefix + (char)('A' + i));
		}
    }


    public SmartCardWordsImpl(SmartCardID owner) {
		this.owner = owner;
    }


    public void clear() {
		stack.clear();
    }


    public void push(boolean flag) {
		stack.push(flag ? TRUE : FALSE);
    }


    public void push(String data) {
		stack.push(data);
    }


    public void pushHex(String hexText) {
		stack.push(getHexFromString(hexText));
    }


    /**
     * Hex text in its canonical form: upper case, without blanks.
     * @param text hex digits, blanks allowed
     * @return the hex digits in upper case
     * @throws NumberFormatException if the text holds anything but hex digits and blanks
     */
    public String getHexFromString(String text) {
		// An odd number of digits is accepted. For example, " 3b a " gives "3BA", and blank text
		// gives "".
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
		    char c = Character.toUpperCase(text.charAt(i));
		    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
			hex.append(c);
		    } else if (!Character.isWhitespace(c)) {
			throw new NumberFormatException("Not a hex string: [" + text + "]");
		    }
		}
		return hex.toString();
    }


    /**
     * Run one script token. Operands are popped top first.
     * @param token a data token or an encoded reserved word
     * @param keysAndValues gets the values the word passes on to SmartCardID
     * @return 0 to go on with the next token, else what processMsg must do:
     *         10 sendAPDU, 11 exchangeAPDU, 12 transmitAPDU, 15 cardProtocol,
     *         16 cardPTS, 17 cardBaud, 20 exit, 21 fail, 30 display, 31 log,
     *         40 jump, 50 set the error handler, 100 cardReset
     * @throws java.util.EmptyStackException if the word lacks operands
     * @throws NumberFormatException for a bad number or hex text
     * @throws SmartCardWordException for an unknown encoded word
     */
    public int wordImpl(String token, Hashtable keysAndValues) throws SmartCardWordException {
		// Data
		if (!token.startsWith(CMD_prefix)) {
		    stack.push(token);
		    return 0;
		}

		// An encoded word is exactly the prefix plus one code letter. Any other length, or a
		// letter past 'Y', is rejected.
		int code = (token.length() == 2) ? token.charAt(1) - 'A' : -1;
		if ((code < 0) || (code >= words.length)) {
		    throw new SmartCardWordException("SmartCardWordsImpl: unknown word: [" +
						     token.substring(1) + "]");
		}
		String word = words[code];

		int ret = 0;
		if (word.equals("dup")) {
		    stack.push(stack.peek());
		} else if (word.equals("drop")) {
		    stack.pop();
		} else if (word.equals("swap")) {
		    String top = (String)stack.pop();
		    String under = (String)stack.pop();
		    stack.push(top);
		    stack.push(under);
		} else if (word.equals("clear")) {
		    stack.clear();
		} else if (word.equals("not")) {
		    // Anything other than "true" counts as false, so "not" of "yes" pushes "true".
		    push(!TRUE.equals(stack.pop()));
		} else if (word.equals("equals")) {
		    // This is an exact String comparison, so "01" and "1" differ. Compare hex against the
		    // upper-case form that pushHex gives.
		    push(stack.pop().equals(stack.pop()));
		} else if (word.equals("concat")) {
		    // The value under the top goes first: "3B" then "00" on top gives "3B00".
		    String tail = (String)stack.pop();
		    stack.push((String)stack.pop() + tail);
		} else if (word.equals("substr")) {
		    // s start len
		    int len = Integer.parseInt((String)stack.pop());
		    int start = Integer.parseInt((String)stack.pop());
		    String s = (String)stack.pop();
		    // The substring must lie inside s. For example, "3BFA" 1 2 gives "BF", and "3BFA" 3 2
		    // throws.
		    if ((start < 0) || (len < 0) || (start + len > s.length())) {
			throw new NumberFormatException("substr: start " + start + " length " + len +
							" outside [" + s + "]");
		    }
		    stack.push(s.substring(start, start + len));
		} else if (word.equals("atr")) {
		    // A missing property pushes "", so a script never sees the word fail on a card without
		    // ATR data.
		    stack.push(owner.ATRprops.getProperty(SmartCardID.ATR_data_prop, ""));
		} else if (word.equals("history")) {
		    stack.push(owner.ATRprops.getProperty(SmartCardID.ATR_history_prop, ""));
		} else if (word.equals("tokenID")) {
		    // name id
		    keysAndValues.put(SmartCardID.TokenID, stack.pop());
		    // The id was on top; the name under it becomes the token type.
		    keysAndValues.put(SmartCardID.TokenType, stack.pop());
		} else if (word.equals("display")) {
		    keysAndValues.put(SmartCardID.Display_Message, stack.pop());
		    ret = 30;
		} else if (word.equals("log")) {
		    keysAndValues.put(SmartCardID.Display_Message, stack.pop());
		    ret = 31;
		} else if (word.equals("jump")) {
		    keysAndValues.put(SmartCardID.Jump_Label, stack.pop());
		    ret = 40;
		} else if (word.equals("jumpIf")) {
		    // flag label
		    String label = (String)stack.pop();
		    // The flag is popped even when there is no jump; then 0 is returned and the next token
		    // runs.
		    if (TRUE.equals(stack.pop())) {
			keysAndValues.put(SmartCardID.Jump_Label, label);
			ret = 40;
		    }
		} else if (word.equals("onError")) {
		    keysAndValues.put(SmartCardID.Jump_Label, stack.pop());
		    ret = 50;
		} else if (word.equals("exit")) {
		    ret = 20;
		} else if (word.equals("fail")) {
		    ret = 21;
		} else if (word.equals("cardReset")) {
		    ret = 100;
		} else if (word.equals("sendAPDU")) {
		    // The APDU is normalized before it is passed on: " 00 a4 " becomes "00A4". Text that
		    // is not hex throws NumberFormatException.
		    keysAndValues.put(SmartCardID.Xchange_APDU, getHexFromString((String)stack.pop()));
		    ret = 10;
		} else if (word.equals("transmitAPDU")) {
		    keysAndValues.put(SmartCardID.Xchange_APDU, getHexFromString((String)stack.pop()));
		    ret = 12;
		} else if (word.equals("exchangeAPDU")) {
		    // apdu rlen
		    keysAndValues.put(SmartCardID.Xchange_APDU_rlen, getHexFromString((String)stack.pop()));
		    keysAndValues.put(SmartCardID.Xchange_APDU, getHexFromString((String)stack.pop()));
		    ret = 11;
		} else if (word.equals("cardProtocol")) {
		    keysAndValues.put(SmartCardID.CardProtocol, stack.pop());
		    ret = 15;
		} else if (word.equals("cardPTS")) {
		    keysAndValues.put(SmartCardID.CardPTS, stack.pop());
		    ret = 16;
		} else if (word.equals("cardBaud")) {
		    // [baud] ctl
		    keysAndValues.put(SmartCardID.CardBaud_ctl, stack.pop());
		    // The baud is optional. Whatever is left under ctl is taken as the baud, so leftover
		    // data counts as one.
		    if (!stack.empty()) {
			keysAndValues.put(SmartCardID.CardBaud_baud, stack.pop());
		    }
		    ret = 17;
		}

		return ret;
    }
}
