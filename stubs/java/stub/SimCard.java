// Stand-in for a smart card in a terminal's card reader: it answers the controlSmartCard
// requests of utauthd from a card file.
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A simulated smart card. The card file holds the card's ATR as <code>atr=&lt;hex&gt;</code>
 * and one line <code>&lt;command&gt;=&lt;reply data&gt;&lt;status word&gt;</code> for each
 * APDU the card knows, all in hex; a command is the APDU header followed by the data sent.
 */
public class SimCard {

	/** Status word for a command the card does not know: instruction not supported */
	private static final String UNKNOWN_COMMAND = "6D00";

	/** The card file */
	private Properties card = new Properties();

	public SimCard(File cardFile) throws IOException {
		InputStream in = new FileInputStream(cardFile);
		try {
			card.load(in);
		} finally {
			in.close();
		}
		if (getAtr() == null) {
			throw new IOException(cardFile + ": no atr");
		}
	}

	public String getAtr() {
		return card.getProperty("atr");
	}

	/**
	 * Answers one controlSmartCard request, the way a terminal's reader does with the V1 fields.
	 * @param controlSmartCardParams the request's parameters
	 * @return the infoSmartCard parameters
	 */
	public Hashtable answer(Hashtable controlSmartCardParams) {
		Hashtable reply = new Hashtable();
		reply.put("tag", controlSmartCardParams.get("tag"));
		String command = (String) controlSmartCardParams.get("command");
		if ("cardReset".equals(command)) {
			reply.put("reset_result", "1");
			reply.put("atr", getAtr());
		} else if ("apduInf".equals(command)) {
			String head = (String) controlSmartCardParams.get("head");
			String tdata = (String) controlSmartCardParams.get("tdata");
			String apdu = (tdata == null) ? head : head + tdata;
			// A command always gets the same reply here, unlike a real card, whose reply can
			// depend on earlier commands such as SELECT.
			String response = card.getProperty(apdu.toUpperCase());
			String data = "";
			String status = UNKNOWN_COMMAND;
			// T=0: the card acknowledges a command it knows with its INS byte, else it sends
			// the first status byte at once
			String procByte = status.substring(0, 2);
			if (response != null) {
				data = response.substring(0, response.length() - 4);
				status = response.substring(response.length() - 4);
				procByte = head.substring(2, 4);
			}
			reply.put("apdu_result", "1");
			reply.put("proc_byte", procByte);
			reply.put("status", status);
			reply.put("rec_len", Integer.toHexString(data.length() / 2));
			if (data.length() > 0) {
				reply.put("rec_data", data);
			}
		}
		return reply;
	}
}
