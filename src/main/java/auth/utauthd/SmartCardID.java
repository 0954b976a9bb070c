package auth.utauthd;

import auth.sdk.Log;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Identifies smartcard tokens by running the configured scripts against
 * the messages received from a smartcard client.
 * <p>
 */ 
public class SmartCardID {
  
    private static final String SCCS_ID = "@(#)SmartCardID.java\t1.32  10/06/07 Acme";

    // Where we forward our messages to
    private Terminal   term;
    // Message tag (used for correlating message responses)
    private int        tagCtr = 0;
    private String     msgTag;
    private String     expectedMsgTag = null;

    // Whether we need to get message tag or not
    private boolean    needMsgTags = false;

    // Token information of the last insert event
    private Hashtable  tokenInfo; 
    private Vector     terminalTokens;

    // Token state machine
    private int        state;
    private static final int STATE_DEBUG              = 0;	 
    // Internal states
    private static final int STATE_INIT               = 1;
    private static final int STATE_ERROR              = 2;
    private static final int STATE_TIMEOUT            = 3;
    // STATE_SEND_APDU - conjunction with STATE_RECEIVE_APDU_NO_DATA  // ControSmartCard 
    private static final int STATE_SEND_APDU          = 10; 
    // STATE_XCHANGE_APDU  - conjunction with STATE_RECEIVE_APDU 	    // exchangeAPDU
    private static final int STATE_XCHANGE_APDU       = 11; 
    // STATE_TRANSMIT_APDU - conjunction with STATE_RECEIVE_TX_APDU    // transmitAPDU
    private static final int STATE_TRANSMIT_APDU       = 12;	    
    // cardProtocol 				   
    private static final int STATE_SETPROTO            = 15;
    // cardPTS
    private static final int STATE_SEND_PTS            = 16;
    // cardBaud PPS
    private static final int STATE_CARD_BAUD           = 17;
    // STATE_RECEIVE_APDU_* - returned by smartcard client 
    private static final int STATE_RECEIVE_APDU          = 20;
    // STATE_RECEIVE_APDU_NO_DATA - conjunction with STATE_SEND_APDU (ControSmartCard)
    private static final int STATE_RECEIVE_APDU_NO_DATA  = 21;      
    // STATE_RECEIVE_TX_APDU - conjunction with STATE_TRANSMIT_APDU (transmitAPDU)
    private static final int STATE_RECEIVE_TX_APDU         = 22;
    // cardProtocol
    private static final int STATE_SETPROTO_DONE         = 30;
    // cardpts
    private static final int STATE_PTS_DONE              = 31;
    // card Baud/pps
    private static final int STATE_CARD_BAUD_DONE        = 32;

    private static final int STATE_PROCESS             = 40;
    // Script finished
    private static final int STATE_FINISHED            = 41;	 
    private static final int STATE_TOKEN_REMOVED       = 42;	 
    private static final int STATE_WAITFOR_TOKEN       = 43;
    // cardReset - sending cardReset message
    private static final int STATE_CARD_RESET          = 100;
    // cardReset - result returned by smartcard client
    private static final int STATE_CARD_RESET_DONE     = 101;


    private int        mStime   = 0;
    private int        mSticks  = 0;
  
    // For incoming smartcard events's keys or tags   
    private static final String ti_INFO_REQ           = "infoReq";
    private static final String ti_SESSION_REQ        = "sessionReq";
    private static final String ir_EVENT_MSG          = "event";
    // ir_EVENT_MSG values
    private static final String ir_INSERT_EVENT		= "insert";
    private static final String ir_REMOVE_EVENT		= "remove";
    private static final String ir_TOKEN_TYPE		= "type";
    private static final String ir_TOKEN_ID		= "id";
    private static final String ir_TOKEN_ATR		= "atr";
    private static final String ir_TOKEN_ATR_HIST_START	= "atr.hs";
    private static final String ir_TOKEN_ATR_HIST_LEN	= "atr.hist_len";
    private static final String ir_UNKNOWN_TOKEN	= "unknown";
    private static final String ir_UNKNOWN_ID		= "unknown";

    public  static final String  ir_PSEUDO_TOKEN 	= "pseudo";
	    
    // For internal smartcard types' definitions
    private static final String ti_SCHD               = "SCHD";
    private static final int SCHD_proto_Vnone         = 0;
    private static final int SCHD_proto_V1            = 1;
    private static final int SCHD_proto_V2            = 2;
   
    private static final int []SCHD_server_vers = {
		SCHD_proto_V1,
		SCHD_proto_V2
	};
    private static final int SCHD_original_vers = SCHD_proto_V1;
   
 
    // Control message command key
    private static final String tc_CONTROL      = "command";   

    // It is used for responding control type event, like EXCHANGE_APDU, etc.

    // tag or key
    static final String tc_SMARTCARD        = "controlSmartCard";   

    private static final String ai_APDU_INF           = "apduInf";
	    
    private static final String ai_HEAD               = "head";
    private static final String ai_RLEN               = "rlen";
    private static final String ai_TDATA              = "tdata";	 

    private static final String ai_HASH_BITMASK       = "hash_bitmask";	 
    private static final String ai_SYNC               = "sync";
    private static final String ai_NORETRY            = "noretry";			 
    private static final String ai_LED                = "led";
			 

    private static final String ai_APDUtx             = "APDUtx";
    private static final String ai_GR_CTL             = "APDU_GR_CTL";	 
    private static final String ai_GR_NO              = "0";	 
    private static final String ai_GR_YES             = "1";

    // Reply tag for SCHD_proto_V2 version
    private static final String ai_APDUrx             = "APDUrx";
   
    private static final String ai_APDUres            = "APDUres";
    private static final String ai_APDUres_OK         = "0";

    // cardReset command
    private static final String ai_CARD_RESET_INF     = "cardReset";
    // cardProto command
    private static final String ai_SETPROTO           = "cardProto";
    private static final String ai_SETPROTO_CMD       = "protocol";

    private static final String ai_SEND_PTS           = "cardPTS";
    private static final String ai_SEND_PTS_CMD       = "pts";

    
    private static final String ai_SEND_CARD_BAUD     = "cardBaud";
    private static final String ai_SEND_CARD_BAUD_CTL = "switch";
    private static final String ai_SEND_CARD_BAUD_RATE= "val";

   
    // For outgoing smartcard reader types' or values'key  or tag 
    private static final String ti_INFO_SMARTCARD     = "infoSmartCard";
			 

    private static final String isc_APDU_RESULT       = "apdu_result";
    private static final String isc_APDU_RESULT_ERROR = "0";
    private static final String isc_APDU_RESULT_OK    = "1";

    private static final String isc_REC_LEN           = "rec_len";
    private static final String isc_REC_DATA          = "rec_data";

    private static final String isc_HASH_RESULT       = "hash_result";

    // ISO proc_byte
    private static final String isc_PROC_BYTE         = "proc_byte";
    // ISO status
    private static final String isc_STATUS            = "status";

    // Card Reset is parsed separately
    private static final String isc_RESET_RESULT      = "reset_result";
    private static final String isc_RESET_RESULT_ERROR= "0"; 
    private static final String isc_RESET_RESULT_OK   = "1";
 
    private static final String isc_RESET_ATR         = "atr";

    // Optional
    private static final String isc_RESET_ATR_HIST_START = "atr.hs";
    // Optional
    private static final String isc_RESET_ATR_HIST_LEN   = "atr.hist_len";	 

    // Set Protocol is parsed separately
    private static final String isc_SETPROTO_RESULT   = "cardProto_result";	 
    private static final String isc_SETPROTO_ERROR    = "0";
    private static final String isc_SETPROTO_OK       = "1";
	    

    // Send Protocol is parsed separately
    private static final String isc_SEND_PTS_RESULT   = "cardPTS_result";	 
    private static final String isc_SEND_PTS_RESULT_ERROR    = "0";
    private static final String isc_SEND_PTS_RESULT_OK       = "1";

    // Card baud first get a result. If it's ok, get card&reader's baudrate value 
    private static final String isc_SEND_CARD_BAUD_RESULT      = "cardBaud_result";
    //Cbaud from client is result value - so it has a new name for its result value.
    private static final String isc_SEND_CARD_BAUD_RESULT_OK   = "0";
    private static final String isc_SEND_CARD_BAUD_RESULT_PPS_FAILURE = "1";
    private static final String isc_SEND_CARD_BAUD_RESULT_PROTO_ERROR = "2";
    private static final String isc_SEND_CARD_BAUD_RESULT_NO_CARD    = "3";
    private static final String isc_SEND_CARD_BAUD_RESULT_NO_READER  = "4";
    private static final String isc_SEND_CARD_BAUD_RESULT_UNKNOWN_ERR= "9";
   
	   // card baudrate value
    private static final String isc_SEND_CARD_BAUD_RATE =  "cardBaud_current";
    private static final String isc_SEND_CARD_BAUD_CARDBAUD_HIGH = "cardBaud_high";
    private static final String isc_SEND_CARD_BAUD_CARDBAUD_LOW  = "cardBaud_low";
    private static final String isc_SEND_CARD_BAUD_READERBAUD_HIGH = "rdrBaud_high";
    private static final String isc_SEND_CARD_BAUD_READERBAUD_LOW  = "rdrBaud_low";
	    
   
    // The config file
    private Vector            configFiles;
    private int               configFileIndex;     
    private int               configFileTokenIndex;

    // Pointer to the current config file
    // There is labels in configFiles's files.
    private int               labelsIndex = 0;
    private int               firstConfigFileTokenIndex = 1;
    private static final int  noExceptionHandlerIndex = -1;
    private int               exceptionHandlerIndex   = noExceptionHandlerIndex;
    private static final int  noLabelIndex = -1;
 

    // label table - fill with labelsIndex in configFiles
    private Hashtable         labels; 

    private String            configTokensSource = null;
    
    private SmartCardWordsImpl   scwi;
    
    // Properties to be used in letting the caller of this class
    // know what word implementation to use.
    
    // Also good as keys for retrieving values to set as message parameters
    // instead of a token interface for each word implementation.
    static final String WIpropPrefix          = "_WI_";           // Word Implementation property prefix
    // info stored in tokenInfo and sent to client
    static final String TokenID		       = "_WI_TokenID.ID";
    static final String TokenType	     = "_WI_TokenID.name";
   
    static final String Xchange_APDU       = "_WI_Xchange_APDU.APDU";
    static final String Xchange_APDU_rlen = "_WI_Xchange_APDU.rlen";
    static final String Xchange_APDU_bitmask  = "_WI_Xchange_APDU.bitmask";

    static final String Display_Message    = "_WI_Display_Message";  
    static final String Debug_Set         = "_WI_Debug_Set";        // Set the debug level
    static final String Jump_Label        = "_WI_Jump_Label"; // Jump use

    static final String CardProtocol      = "_WI_cardProtocol"; 
    
    static final String CardPTS           = "_WI_cardPTS";
    static final String CardBaud_ctl      = "_WI_cardBaud.ctl";
    static final String CardBaud_baud     = "_WI_cardBaud.baud";	 
  
    // Hashtable - store atr strings -start
    Properties                ATRprops;
    static final String       ATR_prop_prefix = "atr.";               // ATR property prefix
    static final String       ATR_data_prop = ATR_prop_prefix + "atr";
    static final String       ATR_history_prop = ATR_prop_prefix + "history";
 
    static final String       DEBUG_prop_prefix = "debug.";           // Debug property prefix
    static final String       DEBUG_words = DEBUG_prop_prefix + "words";

    static final String       DEBUG_msg = DEBUG_prop_prefix + "msg";
    static final String       DTU_prop_prefix = "dtu.";               // DTU property prefix

    static final String       PCSCerrorcode = "PCSCerrorcode";




    public SmartCardID(Terminal terminal, Vector configFiles, Vector terminalTokens, String msgTag) {
		term              = terminal;
		state             = STATE_WAITFOR_TOKEN;
		ATRprops          = new Properties();
		labels            = new Hashtable();
		tokenInfo         = new Hashtable();
		this.configFiles  = configFiles;
		configFileIndex   = 0;
		configFileTokenIndex = firstConfigFileTokenIndex;
		this.terminalTokens = terminalTokens;
		this.msgTag       = msgTag;
		scwi = new SmartCardWordsImpl(this); 
    }

    
    // Process insert/remove events, etc.

    // Event: insert remove 
    // fields are infoReq or SessionReq's hashtable
    public boolean process(String eventID, Hashtable fields) throws SmartCardIDException {
		boolean ret = false;
		String event = null; 
		
		// Process received insert or remove messages from a smartcard client
		if (eventID.equals(ti_INFO_REQ) || eventID.equals(ti_SESSION_REQ)) {
		    // If first insert, do reset stuff
		    event = (String)fields.get(ir_EVENT_MSG);
		    // Throws NullPointerException if the message has no event field.
		    if (event.equals(ir_INSERT_EVENT)) {
		    	
		    	// Per token-based insert /remove
		    	// Check for the types
				String typeName = (String)fields.get(ir_TOKEN_TYPE);
				if (typeName == null) {
			    	throw new SmartCardIDException("No token type received for message: [" +
							 eventID + "] " +
							 "event: [" + event + "]");
				}
					    
				// Skip smartcards that we're not interested in
				// Skip the pseudo smartcard - we get one of these when connected
				// to a smartcard client that's started in slot mode.
				if (typeName.equals(ir_PSEUDO_TOKEN.toLowerCase())) {
			    	// Pseudo and terminal tokens set STATE_INIT and return at once; the script
			    	// only runs when the next message arrives.
			    	state = STATE_INIT;
			    	return true;
				}
			
				// Skip IEEE802 tokens that are terminal tokens
				String namespace = (String)fields.get("namespace");
				// Throws NullPointerException if an insert carries no namespace.
				if (namespace.equals("IEEE802")) {
				    if(terminalTokens.contains(typeName.toLowerCase())) {
					// do not continue processing this one
					state = STATE_INIT;
					return true;
				    }
				}
			
		
			    // Record the token information
			    // Get a list of all insert event info
			    tokenInfo.clear();
			    // Copies all insert fields, so the script sees this token's data only.
			    tokenInfo.putAll(fields);
		
		
				// Get the ATR for this smartcard
				setupATRprops(eventID, event, fields);
				state = STATE_INIT;
		    } else if (event.equals(ir_REMOVE_EVENT)) {
		    	// Real token removed
				state = STATE_TOKEN_REMOVED;
	  		} else {
				state = STATE_WAITFOR_TOKEN;
		    	throw new SmartCardIDException("Unknown event: [" + event + "] " +
						 "for message: [" + eventID + "] " +
						 "from client"); 
		    }
		} else if (eventID.equals(ti_INFO_SMARTCARD)) {
		    // Check if we were expecting this message or not
		    String expectedTag = expectedMsgTag;
		    // The expected tag is consumed before it is checked, so each tag matches at most one
		    // reply, even when the check throws.
		    expectedMsgTag = null;
		    String receivedTag = (String)fields.get("tag");
		    // A reply is accepted only after this object has written a request through
		    // getUniqueTag.
		    if (expectedTag == null) {
			if (receivedTag == null) {
			    receivedTag = "(no message tag received)";
			}
			throw new SmartCardIDException("Message: [" + ti_INFO_SMARTCARD + "] " +
						       "message tag: [" + 
						       receivedTag + "] " +
						       "not expected");
	    	}
	    	// A reply without a tag is accepted unless needMsgTags is set.
	    	if (receivedTag != null) {
				// Need exact match
				if (!receivedTag.equals(expectedTag)) {
		    	throw new SmartCardIDException("Message: [" + ti_INFO_SMARTCARD + "] " +
							   "has wrong message tag. Expected: [" +
							   expectedTag + "] " +
							   "Received: [" + receivedTag + "] ");
					}
	    	} else {
				// Check if we really need a message tag
				if (needMsgTags) {
		    		throw new SmartCardIDException("Message: [" + ti_INFO_SMARTCARD + "] " +
							   "does not have a message tag");
				}
		    }
		} else {
		    throw new SmartCardIDException("Unknown message: [" + eventID + "] " +
						   "from client"); 
		}
		      
		
		boolean done = false;
		// The loop keeps stepping through states until one waits on the client (done) or the
		// script ends; every send state stops here because its reply comes in a later call.
		while (!done) {
	    	switch (state) {
		    case STATE_TIMEOUT: // TIMEOUT and ERROR reset card
			// Notify the caller
			state = STATE_INIT;
			throw new SmartCardIDException("Timeout while waiting for client response");
		    case STATE_ERROR:
			// The state goes back to INIT before the throw, so the next message restarts every
			// script from the first one.
			state = STATE_INIT; 
			throw new SmartCardIDException("Error while communicating with client");
		    case STATE_INIT:
			// Starting process with this smartcard
			configFileIndex = 0;
			configFileTokenIndex = firstConfigFileTokenIndex;
			scwi.clear();
			
			exceptionHandlerIndex = noExceptionHandlerIndex;
			loadLabels(configFileIndex);
			state = STATE_PROCESS;
			// Will go to STATE_PROCESS
			break;
		    case STATE_TOKEN_REMOVED:
				//stay idle
				state = STATE_WAITFOR_TOKEN;
				ret = true;
				done = true;
				break;
		    case STATE_SEND_APDU:
			{
			    // Get the Hashtable to send out
			    Hashtable fieldsOut = new Hashtable();
			    stuffAPDU(state, fieldsOut, fields);
			    fieldsOut.put(tc_CONTROL, ai_APDU_INF);
			    if (!write(tc_SMARTCARD, fieldsOut, 
						getUniqueTag())) {
					state = STATE_ERROR;
					throw new SmartCardIDException("Error sending message to client");
			    }
			    state = STATE_RECEIVE_APDU_NO_DATA;
			    done = true;
			}
			break;
		    case STATE_XCHANGE_APDU:
			{
			    Hashtable fieldsOut = new Hashtable();
			    stuffAPDU(state, fieldsOut, fields);
			    
			    // Pass on the hash bitmask if there is one
			    String bitmask = (String)fields.get(Xchange_APDU_bitmask);
			    if (bitmask != null) {
					fieldsOut.put(ai_HASH_BITMASK, bitmask);
					fields.remove(Xchange_APDU_bitmask);
			    }
			   
			    fieldsOut.put(tc_CONTROL, ai_APDU_INF);
			    if (!write(tc_SMARTCARD, fieldsOut, getUniqueTag())) {
					state = STATE_ERROR;
			    	throw new SmartCardIDException("Error sending message to client");
			    }
			    state = STATE_RECEIVE_APDU;
			    done = true;
			  }
			  break;
		    // Send the APDU to the smartcard
    		    case STATE_TRANSMIT_APDU:
				{
			    	Hashtable fieldsOut = new Hashtable();
			    	stuffAPDU(state, fieldsOut, fields);
			    	fieldsOut.put(tc_CONTROL, ai_APDU_INF);
			    	if (!write(tc_SMARTCARD, fieldsOut, getUniqueTag())) {
						state = STATE_ERROR;
						throw new SmartCardIDException("Error sending message to client");
			    }
			    	state = STATE_RECEIVE_TX_APDU;
			    	done = true;
			  }
			  break;
				  
		    case STATE_SETPROTO:
			{
				String protocolType = (String)fields.get(CardProtocol);
			    
			    Hashtable fieldsOut = new Hashtable();
			    fieldsOut.put(ai_SETPROTO_CMD, protocolType );
			    fieldsOut.put(tc_CONTROL, ai_SETPROTO);
			    if (!write(tc_SMARTCARD, fieldsOut, getUniqueTag())) {
					throw new SmartCardIDException("Error sending cardProto message to client");
			    }

			    state = STATE_SETPROTO_DONE;
			    done = true;
			    
			}
			break;
			// cardPTS 
		    case STATE_SEND_PTS:
			{
				String pts = (String)fields.get(CardPTS);

			    Hashtable fieldsOut = new Hashtable();
			    fieldsOut.put(ai_SEND_PTS_CMD, pts );
			    fieldsOut.put(tc_CONTROL, ai_SEND_PTS );
			    
			    if (!write(tc_SMARTCARD, fieldsOut, getUniqueTag())) {
			    	throw new SmartCardIDException("Error sending pts message to client");
			    }

			    state = STATE_PTS_DONE;
			    done = true;
			    
			}
			break;
			//=============================
		     case STATE_CARD_BAUD:
			{
			    Hashtable fieldsOut = new Hashtable();
			    String cardBaudStatus = (String)fields.get(CardBaud_ctl);
			    fieldsOut.put(ai_SEND_CARD_BAUD_CTL, cardBaudStatus );

			    String cardBaudRate = (String)fields.get(CardBaud_baud);
			    if (cardBaudRate != null) {
					fieldsOut.put( ai_SEND_CARD_BAUD_RATE, cardBaudRate );
			    }
			    
			    // cardBaud
			    fieldsOut.put(tc_CONTROL, ai_SEND_CARD_BAUD );
			    
			    if (!write(tc_SMARTCARD, fieldsOut, getUniqueTag())) {
					throw new SmartCardIDException("Error sending cardBaud message to client");
			    }

			    state = STATE_CARD_BAUD_DONE;
			    done = true;
			    
			}
			break;
			//===========cardBaud end .=========================
		     case STATE_RECEIVE_APDU:
		     case STATE_RECEIVE_APDU_NO_DATA:
		     case STATE_RECEIVE_TX_APDU:
			{
				// Process Reply for STATE_RECEIVE_APDU, STATE_RECEIVE_APDU_NO_DATA
			    // and STATE_RECEIVE_TX_APDU
			    int protoVers = protoVers(fields);
	
			    switch(protoVers) {
			    case SCHD_proto_V1:
					process_rx_APDU_V1(state, fields);
					break;
	
			    case SCHD_proto_V2:
					process_rx_APDU_V2(state, fields);
					break;
		
			    default:
					throw new SmartCardIDException("Invalid SCHD protocol V" +
								       protoVers +
							   " selected for APDU receive");
			    }
			    state = STATE_PROCESS;
			} 
			break;
		    case STATE_SETPROTO_DONE:
		    {
		
			String recvCardProto = (String)fields.get(isc_SETPROTO_RESULT);
			if (recvCardProto== null) {
		    	    throw new SmartCardIDException("Missing cardProto" +
						   " operation result from client");
			}
			if (recvCardProto.equals(isc_SETPROTO_OK)) {
			    scwi.push(true);
			} else {
			    scwi.push(false);
			}
			state = STATE_PROCESS;
		    }
			
		    break;
		    case STATE_PTS_DONE:
		    {
		
			String recvPts = (String)fields.get(isc_SEND_PTS_RESULT);
			if (recvPts== null) {
		    	    throw new SmartCardIDException("Missing cardPTS" +
						   " operation result from client");
			}
			if (recvPts.equals(isc_SEND_PTS_RESULT_OK)) {
			    scwi.push(true);
			} else {
			    scwi.push(false);
			}
			state = STATE_PROCESS;
		    }
			
		    break;
		    //===========Card Baud begin=========================
		    case STATE_CARD_BAUD_DONE:
			{
			    //Compute the operation result first
			    String recvCbaudTag = (String)fields.get(isc_SEND_CARD_BAUD_RESULT);
			    if (recvCbaudTag == null) {
					throw new SmartCardIDException("Missing cardBaud operation result from client");
			    }
			    //cardBaud ok
			    boolean pushOut = false;
			    if (recvCbaudTag.equals(isc_SEND_CARD_BAUD_RESULT_OK) ||
					recvCbaudTag.equals(isc_SEND_CARD_BAUD_RESULT_PPS_FAILURE)){
					
					// The first baud value present makes all the later ones in the list mandatory;
					// leading ones may be left out.
					boolean found = false;
					String tag = null;
					// This order sets the stack layout: reader low first, current card baud last,
					// so the script pops current first.
					String tagTokens = "rdrBaud_low rdrBaud_high cardBaud_low cardBaud_high cardBaud_current";
					StringTokenizer st = new StringTokenizer(tagTokens);
					// Input cardBaud's result from Client
					// Short result tag first. Then based on it extract card&reader's Baudrate
					while (st.hasMoreElements()) {
					    tag = st.nextToken();
					    String rateString = null;
						rateString = (String)fields.get(tag);
					    if (rateString == null) {
						if (found) {
						    throw new SmartCardIDException("Missing cardBaud baudrate property: " +
										    tag +
										    " from client");
						    
						} else {
						    // Optional value is just not set
						    continue;
						}
					    }

					    // Integer.decode accepts decimal, 0x-prefixed hex and leading-zero octal
					    // values.
					    Integer scBaud = 0;
					    try {
						scBaud = Integer.decode(rateString);
					    } catch (Exception nfe) {
						throw new SmartCardIDException("Invalid cardBaud baudrate value format: " +
										tag + "=" + rateString +
										" from client");
						
					    }
					    scwi.push(scBaud.toString());
					    found = true;
					}
					
					pushOut = found;
			    }
				// Stack order after cardBaud, top first: result code, success flag, then any baud
				// values.
				scwi.push(pushOut);
			    //<result> end her.
			    scwi.push(recvCbaudTag);
			    state = STATE_PROCESS;
			}
			
			break;
			//===============Card Baud End================================
		    case STATE_PROCESS:
				ret = processMsg(fields);
				if (ret) {
					state = STATE_FINISHED;
			    }   
				break;
		    
		    case STATE_FINISHED:
				// Token type
				term.setInsertParam(ir_TOKEN_TYPE, (String)fields.get(TokenType));
				// Token ID
				term.setInsertParam(ir_TOKEN_ID, (String)fields.get(TokenID));
					
					// The return value says finished
				ret = true;
				done = true;
				break;
		    case STATE_WAITFOR_TOKEN:
				done = true;
				ret = true;
				break;
			case STATE_CARD_RESET:
			{
			    // Issue Card Reset
			    Hashtable fieldsOut = new Hashtable();
			    fieldsOut.put(tc_CONTROL, ai_CARD_RESET_INF);
			    
			    if (!write(tc_SMARTCARD, fieldsOut, getUniqueTag())) {
					state = STATE_ERROR;
			    	throw new SmartCardIDException("Error sending message to client");
			    }
			    state = STATE_CARD_RESET_DONE;
			    done = true;
			}
			break;
		    case STATE_CARD_RESET_DONE:
			{
				boolean pushOut = false;
			    //Compute the card reset result
			    String cardResetResult = (String)fields.get(isc_RESET_RESULT);
			    if (cardResetResult == null) {
					throw new SmartCardIDException("Missing cardReset operation result from client");
			    }
			   
				if (cardResetResult.equals(isc_RESET_RESULT_OK)) {
                String ATR = null;
				    
				// The ATR is OK so far
				if ((ATR = (String)fields.get(isc_RESET_ATR)) == null) {
					throw new SmartCardIDException("Missing ATR from cardReset"+
						" from client");

				}

				// ATR history start and length are optional, setupATRprops handles them

				pushOut = true;
				// Push the ATR
				scwi.pushHex(ATR);
				// Reset ATRprops
				setupATRprops(ti_INFO_SMARTCARD /*eventID*/,
					ai_CARD_RESET_INF /*reset as event*/,
					fields /*hashtable*/ );
				}
				// After a reset the flag is pushed above the ATR, so the script sees the flag
				// first.
				scwi.push(pushOut);
			    
			    state = STATE_PROCESS;
			}
			
			break;
			
		    default:
				state = STATE_INIT;
				// state has already been reset, so the message reports STATE_INIT rather than the
				// bad value.
				throw new SmartCardIDException("Invalid state: " + state); 
	    	} 
		}
		
		return ret;
    }
        
    
    
    // Return true if the script has finished, otherwise false 
    

    // processMsg is not finished, so, return false
    // return true only in the script finished.
    
    public boolean processMsg(Hashtable keysAndValues) {
	
		// Scripts are tried in order until one exits; the position is kept in fields, so a call
		// that waits on the client resumes at the next token.
		while (configFileIndex < configFiles.size()) {	
	    	// From configFiles get a Vector
	    	Vector configFile = (Vector)configFiles.get(configFileIndex);
	    	int configFileTokenCount = configFile.size();
	    
	    	while (configFileTokenIndex < configFileTokenCount) {
			
				// Get the next script token
				String token = (String)configFile.get(configFileTokenIndex++);

		    	try {
					// Process the config token and get the status
					int wordImplStatus = scwi.wordImpl(token, keysAndValues);
					switch (wordImplStatus) {
		      		// Various normal routine behaviors 
					case 0:  // continue
					case 32: // exception handler set
			    		continue;
					
		        	case 10: // controlSmartCard
				    	// processMsg return false or true has 2 meaning. 
				    	// Here, return false
				    	state = STATE_SEND_APDU;
				    	return false;
					case 11: // exchangeAPDU
			   		 	// processMsg return false or true has 2 meaning. 
				    	// Here, return false
				    	state = STATE_XCHANGE_APDU;
				    	return false;
					case 12: // transmitAPDU
					    // processMsg return false or true has 2 meaning. 
					    // Here, return false
					    state = STATE_TRANSMIT_APDU;
					    return false;

					case 17: // cardBaud
					    // processMsg return false or true has 2 meaning. 
					    // Here, return false
					    state = STATE_CARD_BAUD;
					    // This case breaks rather than returning false, so control reaches the
					    // "return false" after the switch with state set to STATE_CARD_BAUD.
					    break;
					    
					case 15: // cardProtocol
					    // processMsg return false or true has 2 meaning. 
					    // Here, return false
					    state = STATE_SETPROTO; 
					    return false;

					case 16: // cardPTS
					    
					    // processMsg return false or true has 2 meaning.
					    // Here, return false
					    state = STATE_SEND_PTS; 
					    return false;
					    
					case 20: // exit
				   		 // processMsg return false or true has 2 meaning. 
				    	// Here, return true
				   		 state = STATE_FINISHED;
				   		return true;
				   		
					case 21: // fail
						// Go to next configFile iteration
						configFileTokenIndex = configFileTokenCount;
			    		continue;
				    
					case 30: // display message
						System.out.print(keysAndValues.get(Display_Message));
			    		continue;
			    
					case 31: // log message
						Log.notice((String)keysAndValues.get(Display_Message));
			    		continue;
			    		
					case 40:   // jump
					case 50: { // set exception handler
						// Jump
				    	int labelIndex = labelIndex((String)keysAndValues.get(Jump_Label), 
								     				configFileTokenCount);
			    
				    	if (labelIndex == noLabelIndex) {
						// No such label
							labelIndex = configFileTokenCount;
				    	}
				    
				    	if (wordImplStatus == 40) {
							configFileTokenIndex = labelIndex;
				    	} else {
							exceptionHandlerIndex = labelIndex;
				    	}
					}
			    		continue;
			    		
		        	case 100: // card reset
			    		state = STATE_CARD_RESET;
			    		return false;

					default:
						Log.configError("SmartCardID:processMsg: wordImpl unknown return code: " +
								wordImplStatus);
						configFileTokenIndex = configFileTokenCount;
			    		continue;
					}
			    // Reached only from the cardBaud case, since every other case returns or
			    // continues.
			    return false;
		    	} catch (EmptyStackException ese) {
			    	StringBuffer NotExcept = new StringBuffer("");
			    
			    	// A handler set by word 50 catches one error only and is cleared by
			    	// adjustConfigTokenIndex; without one the script ends.
			    	configFileTokenIndex = adjustConfigTokenIndex(configFileTokenCount, NotExcept);
			    	String errStr = "SmartCardID:processMsg: EmptyStackException";
			    	String ts = null;
			    	if ((ts = ese.getMessage()) != null) {
						errStr += ": " + ts;
			    	}
			    	String logStr = errStr + NotExcept.toString();
			    	Log.configError(logStr);
			    	scwi.push(errStr);
			    	// The exception type is pushed above the message so a handler can test it
			    	// first.
			    	scwi.push("EmptyStackException");
			    	System.out.println(logStr);
		    	} catch (NumberFormatException nfe) {
			    	StringBuffer NotExcept = new StringBuffer("");
			    	configFileTokenIndex = adjustConfigTokenIndex(configFileTokenCount, NotExcept);
			    	String errStr = "SmartCardID:processMsg: NumberFormatException";
			    	String ts = null;
			    	if ((ts = nfe.getMessage()) != null) {
						errStr += ": " + ts;
			    	}
			    	String logStr = errStr + NotExcept.toString();
			    	Log.configError(logStr);
			    	scwi.push(errStr);
			    	scwi.push("NumberFormatException");
			    	System.out.println(logStr);
		    	} catch (SmartCardWordException swe) {
					StringBuffer NotExcept = new StringBuffer("");
					configFileTokenIndex = adjustConfigTokenIndex(configFileTokenCount, 
										      NotExcept);
					String errStr = swe.getMessage() + NotExcept.toString();
					Log.configError(errStr);
					scwi.push(swe.getMessage());
					scwi.push("SmartCardWordException");
					System.out.println(errStr);
		    	}
	    	}

	    	// Go to the next configFile 
	    	configFileIndex++;
	    	// Loads labels according to the configIndex. (LabelsIndex = 0)
	    	loadLabels(configFileIndex);
	    	configFileTokenIndex = firstConfigFileTokenIndex;
	    	scwi.clear();
	    
	    	exceptionHandlerIndex = noExceptionHandlerIndex;
		}
	
		// No script identified the token
		keysAndValues.put(TokenType,"unknown");
		keysAndValues.put(TokenID, "unknown");				
		
		state = STATE_FINISHED;
		
		return true;
  	}

    

	/**
	 * Check APDU's protocol version
	 * @param Params message parameters that may hold the client's SCHD version
	 * @return the SCHD protocol version to use
	 * @throws SmartCardIDException if the client's version is not supported
	 */
    private static int protoVers(Hashtable Params) throws SmartCardIDException {
		int protoVers = SCHD_original_vers;

		String clientVersString = null;

		// A client that sends no SCHD field is treated as V1.
		if ((clientVersString = (String)Params.get(ti_SCHD)) != null) {
	    	try {
				int clientVersInt = Integer.parseInt(clientVersString);
				switch (clientVersInt) {
		    		case SCHD_proto_V1:
		    		case SCHD_proto_V2:
						protoVers = clientVersInt;
						break;
					default:
						throw new SmartCardIDException("Client SCHD protocol V" +
								clientVersString + " not supported");
		    	}
			} catch (NumberFormatException nfe) {
		    	// A non-numeric version is rethrown as NumberFormatException, not
		    	// SmartCardIDException.
		    	throw nfe;
			}
		}
	
	return protoVers;
    }




    private void process_rx_APDU_V1(int apduRxState, Hashtable fieldsIn) throws SmartCardIDException {
		//Compute the APDU result first
		String apduResult = (String)fieldsIn.get(isc_APDU_RESULT);
		if (apduResult== null) {
	    	throw new SmartCardIDException("Missing APDU operation result from client");
		}
    
		String procByte = (String)fieldsIn.get(isc_PROC_BYTE);
		if (procByte == null) {
	    	throw new SmartCardIDException("Missing APDU Procedure Byte from client");
		}

		String apduStatus = (String)fieldsIn.get(isc_STATUS);
		if (apduStatus == null) {
	    	throw new SmartCardIDException("Missing APDU Status from client");
		}
	
		String recLen = (String)fieldsIn.get(isc_REC_LEN);
		if (recLen == null) {
	    	throw new SmartCardIDException("Missing APDU Receive Length from client");
		}

		// Start data test
		int dataLen = 0;
	
		if (recLen != null) {
	    	try {
				// The receive length is hex, so "10" means sixteen bytes.
				dataLen = Integer.parseInt(recLen, 16);
			} catch (NumberFormatException nfe) {
				throw new SmartCardIDException("APDU Receive Length format error: [" + 
						recLen + "]");
	    	}
		}
		// End data test
		boolean pushOut = false;
		if (apduResult.equals(isc_APDU_RESULT_OK)) {
			pushOut = true;
			String recData = null;
			String hashValue = null;
			
			// If STATE_RECEIVE_APDU_NO_DATA do not push the receive data to the hash stack
			if (apduRxState != STATE_RECEIVE_APDU_NO_DATA) {
	    		// Data is required only when the length is above zero.
	    		if ((dataLen > 0) &&
					((recData = (String)fieldsIn.get(isc_REC_DATA)) == null)) {
					throw new SmartCardIDException("Missing APDU data from client");
	    		}
				hashValue = (String)fieldsIn.get(isc_HASH_RESULT);

				if (dataLen > 0) {
		    		// Push the data to the stack in hex
		    		scwi.pushHex(recData);
		    		// Push the hash value to the stack in hex if there was one
					if (hashValue != null) { 
						scwi.pushHex(hashValue);
						fieldsIn.remove(isc_HASH_RESULT);
					}
				}

				// The data flag sits above the data and any hash, so the script checks it before
				// popping them.
				scwi.push(dataLen > 0);
			} 
			if (apduRxState != STATE_RECEIVE_TX_APDU) {
				// NOT STATE_RECEIVE_TX_APDU - push procedure byte
				scwi.pushHex(procByte);
			}
			// Push ISO status on the stack in hex in all cases
			scwi.pushHex(apduStatus);
		}
		scwi.push(pushOut);
    }


    private void process_rx_APDU_V2(int apduRxState, Hashtable fieldsIn) throws SmartCardIDException {
		//Compute the operation result first
		String apduResult = (String)fieldsIn.get(ai_APDUres);
		if (apduResult== null) {
	    	throw new SmartCardIDException("Missing APDU operation result from client");
		}
		boolean pushOut = false;
		if (apduResult.equals(ai_APDUres_OK)) {
			pushOut = true;
			String recData = null;
			if ((recData = (String)fieldsIn.get(ai_APDUrx)) == null) {
		    	throw new SmartCardIDException("Missing APDU data from client");
			}
			int recDataLen = recData.length();
			// sw1 is never taken from the reply, so "00" is always pushed as the first status
			// word, and sw2sw1 carries both status bytes.
			int sw2sw1_begin = 0;
			String sw2sw1 = "0000";
			String sw1 = "00";
			// A reply shorter than four hex digits pushes no data flag and leaves the status words
			// at their zero defaults.
			if (recDataLen >= 4) {
	    		// The last four hex digits of the reply are taken as the status words; with "9000"
	    		// alone no data is pushed, while "AB9000" pushes "AB" and then true.
	    		sw2sw1 = recData.substring(recDataLen - 4, recDataLen);
	    		// If STATE_RECEIVE_APDU_NO_DATA, skip pushing out received data to the stack
	    		if (apduRxState != STATE_RECEIVE_APDU_NO_DATA) {
					boolean dataExists = false;
					sw2sw1_begin = recDataLen - 4;
					if (sw2sw1_begin > 0) {
					dataExists = true;
					scwi.pushHex(recData.substring(0, sw2sw1_begin));
					}
					scwi.push(dataExists);
	    		}
			}
			// The 2 Status Words
			if (apduRxState != STATE_RECEIVE_TX_APDU) {
				// Push out first
				scwi.pushHex(sw1);
			}                       
			// Push out second
			scwi.pushHex(sw2sw1);
		} else {
	    	// Add Error to Hashtable
	    	fieldsIn.put(PCSCerrorcode, apduResult);
		}
		// Push out third
		scwi.push(pushOut);
    }


	/**
	 * send APDU to reader
	 * @param state the state of APDU
	 * @param fieldsOut Hashtable to be sent to reader
	 * @param fieldsIn Hashtable contains APDU data 
	 * @throws SmartCardIDException
	 */
    private void stuffAPDU(int state, Hashtable fieldsOut, Hashtable fieldsIn) throws SmartCardIDException {
		// ExchangeAPDU ----begin----
		int protoVers = protoVers(fieldsIn);
	
		switch(protoVers) {
		case SCHD_proto_V1:
	    	stuffAPDU_V1(state, fieldsOut, fieldsIn);
	    	break;

		case SCHD_proto_V2:
	    	stuffAPDU_V2(state, fieldsOut, fieldsIn);
	    	break;
	
		default:
	    	throw new SmartCardIDException("Invalid SCHD protocol V" + protoVers +
							   " selected for APDU transmit");
		}
    }


    private void stuffAPDU_V1(int state, Hashtable fieldsOut, Hashtable fieldsIn) throws SmartCardIDException {
		// Get the command string
		String strAPDU = (String)fieldsIn.get(Xchange_APDU);
	
		// Get the reply data length
		String rlen = (String)fieldsIn.get(Xchange_APDU_rlen);
	
		if (strAPDU == null) {
		    throw new SmartCardIDException("Missing APDU value in hashtable");
		}
	  
		
		int count = strAPDU.length();
		
		fieldsOut.put(ai_HEAD, 
						    strAPDU.substring(0, Math.min(8, count)));
	      	
			// Characters 8 and 9 are skipped: the first eight hex digits are the header and the
			// body starts at index 10.
			if (count >= 10) {
	    		fieldsOut.put(ai_TDATA, strAPDU.substring(10));
			}
			// See if the client can give us a number of reply bytes
			if (rlen != null) {
		    	fieldsOut.put(ai_RLEN, rlen);
			}
    }


    private void stuffAPDU_V2(int state, Hashtable fieldsOut, Hashtable fieldsIn) throws SmartCardIDException {
		//Get the command string
		String strAPDU = (String)fieldsIn.get(Xchange_APDU);
		if (strAPDU == null) {
			throw new SmartCardIDException("Missing APDU value in hashtable");
		}
	
		String rlen = null;
		switch(state) {
		case STATE_XCHANGE_APDU:
	    	// Get the reply data length
	    	rlen = (String)fieldsIn.get(Xchange_APDU_rlen);
	    	if (rlen == null ) {
				throw new SmartCardIDException("Missing APDU rlen for exchangeAPDU");
	    	}
	    	int tmpBytes = 0;
	    	try {
				tmpBytes = Integer.parseInt(rlen, 16);
	    	} catch (NumberFormatException nfe) {
				throw new SmartCardIDException("Bad APDU rlen format");
	    	}   

			// Pad a single hex digit reply length, drop a zero one
			if (tmpBytes > 0) {		
		    	// A reply length of one to fifteen is padded to two hex digits, so "A" becomes
		    	// "0A"; a parsed value of zero sends no length at all.
		    	if (tmpBytes < 16) {
					rlen = "0" + rlen;
		    	} 
			} else {
				// Get rid of 0
				rlen = "";
			}

		// No break above: STATE_XCHANGE_APDU falls through here with rlen set, so the reply length
		// is appended to the APDU; the send and transmit states arrive with rlen still null and
		// send the APDU alone.
		case STATE_SEND_APDU:
	  	case STATE_TRANSMIT_APDU:
	    	if (rlen != null) {
				// Send the xchange_APDU data length as well
				fieldsOut.put(ai_APDUtx, strAPDU + rlen);
	    	} else {
				fieldsOut.put(ai_APDUtx, strAPDU);
	    	}
	    	break;
		default:
	    	throw new SmartCardIDException("Invalid APDU state.");
		}
	}

    // The ATR description of the type 
    // Get all atr,history and data information from infoReq from client 
    private void setupATRprops(String eventID, String event, Hashtable fieldsIn) throws SmartCardIDException {
		ATRprops.clear();
		String ATR = null,
		ATRstartOffset = null, ATRhistLen = null;
	
		if ((ATR = (String)fieldsIn.get(isc_RESET_ATR)) == null) {
	    	throw new SmartCardIDException("No ATR received for message: [" +
					   				eventID + "] " +
					   				"event: [" + event + "]");
		}
	
		ATRprops.setProperty(ATR_data_prop, scwi.getHexFromString(ATR));

		// See if we got other ATR info data
		int ATRhistLenInt = 0;
		if ((ATRstartOffset = (String)fieldsIn.get(isc_RESET_ATR_HIST_START)) != null) {
	    	try {
				// The hist start is in bytes -> double for hex translation
				int ATRstartOffsetInt = (Integer.parseInt(ATRstartOffset, 16) * 2);
				// Use the history length if it's been provided
				ATRhistLen = (String)fieldsIn.get(isc_RESET_ATR_HIST_LEN);
				if (ATRhistLen == null) {
		    		// Try to get the history length from the atr (TO)
		    		ATRhistLen = ATR.substring(3/*TO*/, 4/*TO*/);
		    		if (ATRhistLen == null) {
						// history length not provided
						ATRhistLenInt = ATR.length() - ATRstartOffsetInt;
		    		}
				}
				if (ATRhistLen != null) {
					try {                      
			    		// The hist len is in bytes -> double for hex translation
			    		ATRhistLenInt = Integer.parseInt(ATRhistLen, 16) * 2;
					} catch (NumberFormatException iae) {
			    		// Invalid length -- rest of the ATR for the history
			    		ATRhistLenInt =  ATR.length() - ATRstartOffsetInt;
			    		Log.unexpectedError("SmartCardID: invalid ATR history length: " +
						"[" + ATRhistLen + "]");
					}
				}

				// Test the ATR hist start and end offsets against the ATR length
				if ((ATRstartOffsetInt + ATRhistLenInt) <= ATR.length()) {
		    		// Got all the parameters for ATR history 
		    		ATRprops.setProperty(ATR_history_prop,
								    scwi.getHexFromString(ATR.substring(ATRstartOffsetInt,
											  ATRstartOffsetInt + ATRhistLenInt)));
				} else {
		    		// ATR history info is just ignored if used incorrectly
		    		Log.unexpectedError("SmartCardID: " +
							"invalid ATR history start: " +
							ATRstartOffsetInt +
							"history length: " +
							ATRhistLenInt);
				}
	    	} catch (NumberFormatException iae) {
				// ATR history info is just ignored if used incorrectly
				Log.unexpectedError("SmartCardID: " + 
						"invalid ATR history start: " +
						"[" + ATRstartOffset + "]");
	    	}
		}
    }


    private void loadLabels(int configFileIndex) {
	
		configTokensSource = null;
		// If there are no config files then just return
		if (configFiles.isEmpty()) {
	    	return;
		}
		
		// The index will be zero initially
	
		// If we are past the end of the list of auth processing config files then
		// just return
		if (configFileIndex >= configFiles.size()) {
	    	return;
		}
		
		// Get labels from the hashtable in the label position of the current
		// config file
	
		// Labels are at position labelsIndex of each vector
		Hashtable configLabels = (Hashtable)(((Vector)configFiles.get(configFileIndex)).get(labelsIndex));
		
		
	
		labels.clear();
	
		if (configLabels== null) {
	    	return;
		}
	
		// Copy the labels
		Enumeration keys = configLabels.keys();
		while (keys.hasMoreElements()) {
	    	String token = (String)keys.nextElement();
	    	labels.put(token, configLabels.get(token));
		}

		configTokensSource = (String)(labels.get("ConfigTokensSourceKey"));
    }


    private int labelIndex(String labelTag, int maxIndex) {
		int ret = noLabelIndex;
	
		String labelIndexStr = null;
		int labelIndex;
	
		// Get index from tag
		if ((labelIndexStr = (String)labels.get(labelTag)) != null) {
	    	// See if it's a number
	    	try {
				labelIndex = Integer.parseInt(labelIndexStr);
				// An index equal to maxIndex is allowed and jumps to the end of the script.
				if (labelIndex > maxIndex) {
		    		Log.configError("SmartCardID:processMsg: label: [" + labelTag + "] " +
				    		"has invalid offset: " + labelIndex);
				} else {
		    		ret = labelIndex;
				}
	    	} catch (NumberFormatException iae) {
				ret =  noLabelIndex;
				Log.configError("SmartCardID:processMsg: label: [" + labelTag + "] " +
			    		"is not a valid label");
	    	}
		} else {
    	    	ret = noLabelIndex;
			Log.configError("SmartCardID:processMsg: unknown label: [" + labelTag + "]");
		}
	
		return ret;
    }

    
    private int adjustConfigTokenIndex(int configFileTokenCount, StringBuffer NotExcept) {
		int retIndex = configFileTokenCount;
		if (exceptionHandlerIndex != noExceptionHandlerIndex) {
	    	retIndex = exceptionHandlerIndex;
	    	NotExcept.append(" (caught)");
	    	exceptionHandlerIndex = noExceptionHandlerIndex;
		}
    
		return retIndex;
    }


    public void tick() {
  		// mStime grows by the current tick size on each call.
  		mStime  += mSticks;
  	}
    

    public void setTickTime(int newTick) {
		mSticks = newTick;
    }
    
    
    /**
     * Tags look like "<msgTag>:<hex counter>", e.g. "t:0", "t:1", "t:a", so each request gets a
     * different tag.
     */
    private synchronized String getUniqueTag() {
		expectedMsgTag = msgTag + ":" + Integer.toHexString(tagCtr++);
		return expectedMsgTag;
    }


    private boolean write(String messageType, Hashtable parameters, String messageTag) {
		parameters.put("tag", messageTag);
		return term.write(messageType, parameters);
    }

    
}
