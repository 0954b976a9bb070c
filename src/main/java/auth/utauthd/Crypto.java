/*
 * Tracks the security negotiation for one terminal session. It reads crypto settings for a token
 * from the admin database, or falls back to fixed low/high presets, negotiates a client key type,
 * and prepares the server random, Diffie-Hellman message and server signature that go into
 * outgoing attributes. processInsertReq starts a negotiation, fillKeyRequest/fillConnInf build the
 * outgoing attributes, keyInfSent/connInfSent record what was sent, and
 * processKeyRsp/processConnRsp verify the reply and derive the master key from the client's DH
 * value. Incoming message text is accumulated through native code, all steps share the instance
 * fields, and shouldRefuseSession and the getEffective accessors report the outcome.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.ClientCommand;
import auth.sdk.Log;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class Crypto
{

    /**
     * Values for sessionType: SECURE_SESSION lets encryption and server signing proceed,
     * INSECURE_SESSION makes every effective encryption and server-auth type read "none", and
     * NO_SESSION makes shouldRefuseSession return true.
     */
    public final int SECURE_SESSION = 0;
    public final int INSECURE_SESSION = 1;
    public final int NO_SESSION = 2;

    /**
     * Preset levels understood only by setSecurity; any other value reaching it throws an
     * AssertionError.
     */
    private final int LOW = 0;
    private final int HIGH = 1;

    /**
     * Possible values of clientKeyStatus; isKeyStatusValid accepts only confirmed, autoconfirmed
     * and unconfirmed, so conflict, reject, invalid and error all count as invalid.
     */
    public static final String KEYSTATUS_UNCONFIRMED = "unconfirmed";
    public static final String KEYSTATUS_AUTOCONFIRMED = "autoconfirmed";
    public static final String KEYSTATUS_CONFIRMED = "confirmed";
    public static final String KEYSTATUS_CONFLICT = "conflict";
    public static final String KEYSTATUS_REJECT = "reject";
    public static final String KEYSTATUS_INVALID = "invalid";
    public static final String KEYSTATUS_ERROR = "error";

    /**
     * DSA_AUTH is the only auth_up_type that setAuthUpType maps to key types; DSA_KEY_TYPES is in
     * preference order, so a client offering both gets dsa-sha1-x1 from selectKeyType unless an
     * earlier key type is kept.
     */
    private static final String DSA_AUTH = "DSA";
    private static final String DSA_KEY_PLAIN = "dsa-sha1";
    private static final String DSA_KEY_X1 = "dsa-sha1-x1";
    private static final String[] DSA_KEY_TYPES =
    {DSA_KEY_X1, DSA_KEY_PLAIN};

    /**
     * Raw configuration strings; for each direction, null or "none" means disabled in the
     * isXxxEnabled checks.
     */
    private String authUpType, clientAuthMode, authDownType;
    private String encUpType, encDownType;
    private String securityMode;
    /**
     * readConfig compares the requested token id against this value and, on a match, returns false
     * without reloading anything.
     */
    private String lastTokenId = null;
    /**
     * null means client authentication is off and processInsertReq skips key negotiation; an empty
     * array (unsupported mechanism) still runs negotiation, which then cannot match any type.
     */
    private String[] acceptedKeyTypes;
    /**
     * When false, the effective modes report "hard", and setSessionType falls to NO_SESSION where
     * it would otherwise accept a soft fallback.
     */
    private boolean allowSoftModes;
    private int sessionType = INSECURE_SESSION;
    /**
     * clientRandom comes from the insert request and its presence is what lets setSessionType
     * choose SECURE_SESSION; serverRandom and myDHMsg use "" rather than null for "not generated
     * yet", so their length checks never hit null.
     */
    private String clientRandom = null;
    private String serverRandom = "";
    private String myDHMsg = "";
    /**
     * Set by genDHKey from the client's DH value; once non-null, needsDHExchange is false and
     * finishEncryptionSetup returns early.
     */
    private String masterKey = null;
    private String signature = null;
    private String keyType = null;
    private String clientKey = null;
    private String clientKeyID = null;
    private String clientKeyStatus = null;
    /**
     * clientDataCount is the total number of characters handed to appendClientData; it appears in
     * the verification log.
     */
    private byte[] clientData = null;
    private int clientDataCount;
    /**
     * Raised once a keyInf, or a connInf carrying keyType, has gone out; while true,
     * shouldRefuseSession refuses and processConnRsp demands a signed reply.
     */
    private boolean waitingForSignature = false;

    /**
     * Starts from the LOW preset including client auth, so before any config is read every type is
     * "none" and both modes are "soft".
     */
    public Crypto()
    {
        super();
        allowSoftModes = true;
        setSecurity(LOW, true);
    }// Crypto::Crypto

    /**
     * Runs once when the class is initialised, so the native library is available before any
     * native method is called.
     */
    static
    {
        System.loadLibrary("utcrypto");
    } // init


    /**
     * Returns false and changes nothing when the token id matches lastTokenId or no admin database
     * exists; otherwise replaces the settings and returns true, also when it falls back to the
     * HIGH preset. tokenId must be non-null because equals is called on it.
     */
    private boolean readConfig(
            String tokenId,
            boolean readClientAuthParams)
    {
        if (tokenId.equals(lastTokenId))
        {
            return false;
        }//if

        Admin admin = Admin.getAdmin();
        if (admin == null)
        {
            Log.debug("Crypto.readConfig: admin database not found");
            return false;
        }//if

        String[] cryptoConfig = admin.getCryptoEntByTokenID(tokenId);
        Log.debug("CryptoConfigData:: tokenId=" + tokenId);

        if (cryptoConfig != null)
        {
            // Each entry is expected as key=value; tokenizing on '=' takes only the first two
            // pieces, so "a=b=c" stores a→b, entries without '=' are skipped, and a repeated key
            // keeps its last value.
            Hashtable configValues = new Hashtable();
            for (int i = 0; i < cryptoConfig.length; i++)
            {
                StringTokenizer token = new StringTokenizer(cryptoConfig[i], "=");
                if (token.countTokens() < 2)
                {
                    continue;
                }//if
                String key = token.nextToken();
                String value = token.nextToken();
                configValues.put(key, value);
                Log.debug("CryptoConfigData::" + key + " = " + value);
            }//for

            // Client-auth settings are replaced only on request; setupForTokenConnect passes
            // false, so the values read for the insert request survive.
            if (readClientAuthParams)
            {
                clientAuthMode = (String) configValues.get("auth_mode");
                setAuthUpType((String) configValues.get("auth_up_type"));
            }//if

            // Absent keys become null, which the isXxxEnabled checks treat like "none"; a null
            // securityMode never equals "hard", so it behaves as soft in setSessionType.
            securityMode = (String) configValues.get("mode");
            authDownType = (String) configValues.get("auth_down_type");
            encUpType = (String) configValues.get("enc_up_type");
            encDownType = (String) configValues.get("enc_down_type");
        }
        else
        {
            Log.notice("Crypto.readConfig: config values are not" +
                    " found in the admin database, defaulting to high security options.");
            // The HIGH preset means hard mode, "simple" server auth, ARCFOUR in both directions
            // and, when client auth is included, DSA client keys in hard mode.
            setSecurity(HIGH, readClientAuthParams);
        }//if
        return true;
    }//Crypto::readConfig()


    /**
     * Loads the server private key through the native library; it is static, so it can run before
     * any instance exists.
     */
    public static void init()
    {
        loadPrivateKey();
    }


    public boolean collectMessage(ClientCommand cmd)
    {
        // Appends the command's raw text plus a newline to the collected client data. Text already
        // ending in '\n' is rejected so the terminator is never doubled, and the message is
        // cleared afterwards, so a second call on the same command fails the null check.
        String fullMessage = cmd.getFullMessage();
        if (fullMessage == null)
        {
            Log.unexpectedError("Crypto: attempting to collect " +
                    "command without message");
            return false;
        }//if

        int length = fullMessage.length();
        if (length > 0 && fullMessage.charAt(length - 1) == '\n')
        {
            Log.unexpectedError("Crypto: unexpected: message text " +
                    "in command terminated");
            return false;
        }//if

        collectClientData(fullMessage + "\n");
        cmd.setFullMessage(null);
        return true;
    }// Crypto::collectMessage()


    // fullMessage has to be terminated with '\n'
    public boolean collectMessage(String fullMessage)
    {
        if (fullMessage == null)
        {
            Log.unexpectedError("Crypto: attempting to collect " +
                    "null message");
            return false;
        }// if fullMessage==null

        int length = fullMessage.length();
        // Unlike the command overload, the caller supplies the terminator here, and empty text is
        // rejected because it has no last character to check.
        if (length == 0)
        {
            Log.unexpectedError("Crypto: attempting to collect " +
                    "empty message");
            return false;
        }// if length==0

        if (fullMessage.charAt(length - 1) != '\n')
        {
            Log.unexpectedError("Crypto: attempting to collect " +
                    "unterminated message");
            return false;
        }// if terminate=='\n'
        collectClientData(fullMessage);
        return true;
    }// Crypto::collectMessage()


    //==========================================================================

    private boolean collectSignedMessage(
            ClientCommand cmd,
            String lastKey)
    {
        // The command's message is cleared only when it was collected, so a failed attempt leaves
        // the text in place.
        boolean signedMsg =
                collectSignedMessage(cmd.getFullMessage(), lastKey);
        if (signedMsg)
        {
            cmd.setFullMessage(null);
        }//if
        return signedMsg;
    }//Crypto::collectSignedMessage(cmd,lastkey)


    private boolean collectSignedMessage(
            String fullMessage,
            String lastKey)
    {
        if (fullMessage == null)
        {
            return false;
        }//if

        // Only the text before the trailing key=value is collected: for "a=1 b=2
        // clientSignature=XYZ" the collected part is "a=1 b=2 " (trailing space kept), so the
        // signature is not part of the collected data.
        int offset = findTrailingKey(fullMessage, lastKey);

        if (offset < 0)
        {
            Log.unexpectedError("Crypto: Message '" + fullMessage +
                    "' doesn't end with expected key: " + lastKey);
            return false;
        }//if

        fullMessage = fullMessage.substring(0, offset);

        collectClientData(fullMessage);
        return true;
    }//Crypto::collectSignedMessage(fullMessage,exepectedLastKey)


    /**
     * Splits on runs of spaces and tabs, requires the last token to start with the key followed by
     * '=', and returns where that token begins. For "x=1\tclientSignature=ab" the last token is
     * "clientSignature=ab" and the result is 4. Trailing whitespace is dropped by split, and text
     * made only of spaces and tabs yields no tokens.
     */
    private static int findTrailingKey(
            String msg,
            String expectdKey)
    {
        //TODO: handle quoted values
        String[] keyVals = msg.split("[ \t]+");
        if (keyVals.length == 0)
        {
            Log.debug("Crypto: findSignature: No keyvals found");
            return -1;
        }//if
        String lastKeyVal = keyVals[keyVals.length - 1];
        if (!lastKeyVal.startsWith(expectdKey + "="))
        {
            Log.debug("Crypto: findSignature: Unexpected last keyval \n"
                    + lastKeyVal + "\"");
            Log.debug("Crypto: findSignature: Complete list: " + Arrays.toString(keyVals));
            return -1;
        }// if keyVal != sign=

        return msg.lastIndexOf(lastKeyVal);
    }//Crypto::findTrailingKey()

    //==========================================================================
    // Invalidate all data associated with the client key
    private void resetClientKey()
    {
        // Called when the negotiated key type changes or an old key fails revalidation, so
        // needsClientKey then asks for a new key.
        clientKey = null;
        clientKeyID = null;
        clientKeyStatus = null;
    }//Crypto::resetClientKey()


    /**
     * Clears the state of one authentication exchange at the start of each insert request; keyType
     * and clientKey stay so a key can be reused.
     */
    private void resetClientAuth()
    {
        waitingForSignature = false;
        clientData = null;
        clientDataCount = 0;
        serverRandom = "";
        signature = null;
    }//Crypto::resetClientAuth


    /**
     * Does not touch serverRandom, which only resetClientAuth clears; clearing signature forces
     * initSignature to sign again with the new values.
     */
    private void resetEncryption()
    {
        sessionType = INSECURE_SESSION;
        myDHMsg = "";
        masterKey = null;
        signature = null;
    }//Crypto::resetEncryption


    /**
     * Checks run in order: no server auth and no encryption gives INSECURE, a client random gives
     * SECURE, an allowed soft mode gives INSECURE, otherwise NO_SESSION. A final check overrides
     * this to NO_SESSION when client auth is configured but no key type was negotiated and client
     * auth must be hard. Example: HIGH preset, no clientRand, soft modes allowed; mode "hard"
     * means NO_SESSION.
     */
    private void setSessionType()
    {
        if (!isAuthDownEnabled() && !isEncUpEnabled() && !isEncDownEnabled())
        {
            sessionType = INSECURE_SESSION;
        }//if
        else if ((clientRandom != null))
        {
            sessionType = SECURE_SESSION;
        }// if
        else if (allowSoftModes && !"hard".equalsIgnoreCase(securityMode))
        {
            sessionType = INSECURE_SESSION;
        }// if
        else
        {
            sessionType = NO_SESSION;
        }//if

        if (isAuthUpEnabled() && keyType == null &&
                (!allowSoftModes || "hard".equalsIgnoreCase(clientAuthMode)))
        {
            sessionType = NO_SESSION;
        }//if
    }//Crypto::setSessionType()


    private void initClientAuth(String termId)
    {
        // A key kept from an earlier request is revalidated for this terminal; if that fails it is
        // dropped, which makes needsClientKey true below.
        if (clientKey != null)
        {
            if (!handleNewKey(termId, keyType, clientKey))
            {
                Log.debug("Crypto: Failed to validate old key" +
                        " - resetting key.");
                resetClientKey();
            }// if
            else
                Log.debug("Crypto: Reusing client key.");
        }// if clientKey != null

        // Prepare client authentication:
        if (needsClientKey())
        {
            // While a client key is needed, a server random is created once and both encryption
            // types are nulled, so isEncUp/DownEnabled turn false and putSecurityAttributes leaves
            // out encUpType and encDownType.
            if (serverRandom.length() == 0)
                serverRandom = genServerRand();

            encUpType = null;
            encDownType = null;
            Log.debug("Crypto: Client authentication ready.");
        }// if client key missing
    }//Crypto::initClientAuth()


    private void initEncryption()
    {
        // Encryption material is prepared only in a secure session; each value is generated once
        // and reused while it is non-empty.
        if (sessionType == NO_SESSION || sessionType == INSECURE_SESSION)
        {
            return;
        }// if NO_SESSION
        if (isEncUpEnabled() || isEncDownEnabled())
        {
            // Handle Diffie-Hellman
            if (serverRandom.length() == 0)
                serverRandom = genServerRand();
            if (myDHMsg.length() == 0)
                myDHMsg = genDHMsg();
            Log.debug("Crypto: DH exchange ready.");
        }// if needDH
    }//Crypto::initEncryption()


    private void initSignature()
    {
        // The signed text is clientRandom:serverRandom:DH message:encUp:encDown, plus :keyType
        // when negotiated; for example "c:s:d:ARCFOUR:ARCFOUR:dsa-sha1". It is computed only once
        // until a reset clears signature.
        if (sessionType == NO_SESSION || sessionType == INSECURE_SESSION)
        {
            return;
        } // if NO_SESSION

        if (!isAuthDownEnabled() || signature != null)
        {
            return;
        }//if

        String tosign = clientRandom + ":"
                + serverRandom + ":"
                + myDHMsg + ":"
                + getEffectiveEncUpType() + ":"
                + getEffectiveEncDownType();
        if (keyType != null)
        {
            tosign += ":" + keyType;
        }//if

        signature = sign(tosign);
        Log.debug("Crypto: Server authentication ready.");
    }//Crypto::initSignature()


    private boolean finishEncryptionSetup(Hashtable attributes)
    {
        // Returns true when there is nothing to do: no secure session, no encryption, or a master
        // key already derived. Otherwise the result depends on the clientDH attribute producing a
        // key.
        if (sessionType != SECURE_SESSION)
        {
            return true;
        }//if

        if (!isEncUpEnabled() && !isEncDownEnabled())
        {
            return true;
        }//if

        if (masterKey != null)
        {
            return true;
        }//if

        if (genDHKey(attributes))
        {
            Log.debug("Crypto: Encryption ready");
            return true;
        }//if

        Log.debug("Crypto: Encryption setup failed");
        return false;
    }//Crypto::finishEncryptionSetup()


    /**
     * Always returns true; the session is re-evaluated only when readConfig actually loaded
     * settings, so an unchanged token id or a missing admin database leaves the current state as
     * it was. Client-auth settings are not reread.
     */
    public boolean setupForTokenConnect(String tokenId)
    {
        boolean hasValidCryptoEntry = readConfig(tokenId, false);

        if (hasValidCryptoEntry)
        {
            resetEncryption();
            setSessionType();
            initEncryption();
        }//if
        return true;
    }//Crypto::setupForTokenConnect


    /**
     * Keeps the previous key type if a key with a valid, known status exists and the client still
     * offers that type; otherwise takes the first accepted type the client offers. Example:
     * previous dsa-sha1 confirmed, client offers "dsa-sha1-x1,dsa-sha1", so dsa-sha1 stays. The
     * list is split on bare commas, so " dsa-sha1" with a space does not match. Any change or
     * failure clears the client key.
     */
    private void selectKeyType(String keyTypes)
    {
        String prevKeyType = keyType;
        keyType = null;
        if (keyTypes != null)
        {
            List presentedKeyTypes = Arrays.asList(keyTypes.split(","));

            if (prevKeyType != null)
            {
                if (clientKey == null)
                {   // nothing to do
                } else if (!isKeyStatusValid(true))
                {
                    // nothing to do
                } else if (presentedKeyTypes.contains(prevKeyType))
                {
                    keyType = prevKeyType;
                } else
                {
                    Log.unexpectedError("Crypto: client does not support " +
                            "key-type '" + prevKeyType + "' any more.");
                }
            }//if

            if (keyType == null)
            {
                for (int i = 0; i < acceptedKeyTypes.length; i++)
                {
                    String type = acceptedKeyTypes[i];
                    if (presentedKeyTypes.contains(type))
                    {
                        keyType = type;
                        break;
                    }//if
                }// for
            }//if

            if (keyType == null)
            {
                Log.debug("Crypto: Key negotiation failed. " +
                        "Presented: '" + keyTypes + "'" +
                        "Accepted: " + Arrays.toString(acceptedKeyTypes));
            }//if
            else
            {
                Log.debug("Crypto: Negotiated key type: " + keyType);
            }//else
        }//if
        else if (prevKeyType != null)
        {
            Log.unexpectedError("Crypto: client does not support " +
                    "client authentication any more");
        }//else if
        else
        {
            Log.debug("Crypto: Client does not support client authentication.");
        }//else

        if (keyType == null || !keyType.equals(prevKeyType))
        {
            resetClientKey();
        }//if
    }//Crypto::selectKeyType()

    //==========================================================================
    // The following "process....Msg" functions assume that the messages
    // have been parsed. Parsing and checking the context is left to the
    // caller.

    public boolean processInsertReq(ClientCommand cmd,
                                    boolean allowSoftModes)
    {
        // The order matters: state is reset, config and accepted key types are loaded for this
        // token, the key type is negotiated, then initClientAuth uses the resulting keyType and
        // clientKey. The message is collected last, and the call fails only if that collection
        // fails.
        resetClientAuth();
        resetEncryption();
        this.allowSoftModes = allowSoftModes;
        readConfig(cmd.getRawTokenId(), true);
        clientRandom = cmd.getParam("clientRand");
        if (acceptedKeyTypes != null)
        {
            selectKeyType(cmd.getParam("keyTypes"));
        }//if
        initClientAuth(Terminal.getTerminalCID(cmd));
        if (!collectMessage(cmd))
        {
            return false;
        }//if
        return true;
    }//Crypto::processInsertReq(cmd,allowSoftModes)


    private boolean handleSignedMessage(
            ClientCommand cmd,
            String dataToVerify)
    {
        // Requires a clientSignature and a keyType equal to the negotiated one; the signature must
        // also be the last key=value in the raw message.
        String clientSignature =
                cmd.getParam("clientSignature");
        if (clientSignature == null)
        {
            Log.clientError(
                    "Crypto: missing client signature in " +
                            cmd.getCommand() + " message.");
            return false;
        }//if

        String msgKeyType = cmd.getParam("keyType");
        if (msgKeyType == null)
        {
            Log.clientError(
                    "Crypto: missing keyType on signed " +
                            cmd.getCommand() + " message.");
            return false;
        }//if
        else if (!msgKeyType.equals(keyType))
        {
            Log.clientError(
                    "Crypto: unexpected keyType on signed " +
                            cmd.getCommand() + " message. Found '" +
                            msgKeyType + "', expected '" + keyType + "'");
            return false;
        }//if

        if (!collectSignedMessage(cmd, "clientSignature"))
        {
            return false;
        }//if

        Log.debug("Crypto: verifying hash of " + clientDataCount
                + " characters");

        // dataToVerify is the client key itself; the signature line is added to the collected data
        // only after it verifies.
        if (!verify(keyType, dataToVerify, clientSignature))
        {
            Log.clientError("Crypto: client signature verification failed");
            return false;
        }//if

        collectClientData("clientSignature=" + clientSignature + "\n");
        waitingForSignature = false;
        return true;
    }//Crypto::handleSignedMessage(cmd,dataToverify)


    public boolean processKeyRsp(ClientCommand cmd)
    {
        // Accepted only after keyInfSent and while no client key is held; any other state is
        // treated as out of sequence.
        if(!waitingForSignature || !needsClientKey())
        {
            Log.clientError("Crypto: Out of sequence keyRsp: " + cmd);
            return false;
        }//if

        String newClientKey = cmd.getParam("clientKey");
        if (newClientKey == null)
        {
            Log.clientError( "Crypto: missing client key" +
                             "in " + cmd.getCommand() +
                             " message.");
            return false;
        }//if

        if(!handleSignedMessage(cmd, newClientKey))
                return false;

        // The new key is checked against its own signature, registered for the terminal, and only
        // then stored; DH completion then uses the same command's parameters.
        if (!handleNewKey(Terminal.getTerminalCID(cmd),
                          keyType, newClientKey))
        {
            Log.unexpectedError("Crypto: Failed to update key status.");
            return false;
        }//if

        clientKey = newClientKey;
        return finishEncryptionSetup(cmd.getParams());
    }//Crypto::processKeyRsp(cmd)


    public boolean processConnRsp(ClientCommand cmd)
    {

        // A signature is demanded only if the connInf carried keyType (waitingForSignature), and
        // the stored client key is what gets verified.
        if (needsClientKey())
        {
            Log.clientError("Crypto: Unexpected connRsp: client key required");
            return false;
        }//if

        if ((waitingForSignature) && !(handleSignedMessage(cmd, clientKey)))
        {
            return false;
        }//if

        return finishEncryptionSetup(cmd.getParams());
    }//Crypto::processConnRsp



    public String getSessionInfo()
    {
        // Produces newline-separated key=value lines with no newline after the last; the status
        // and ID lines appear only when set, and null values print as the text "null".
        StringBuffer sessionInfo = new StringBuffer("");
        sessionInfo.append("encryptUpType=" + getEffectiveEncUpType() + "\n");
        sessionInfo.append("encryptDownType=" + getEffectiveEncDownType() + "\n");
        sessionInfo.append("authenticateUpType=" + getEffectiveAuthUpType() + "\n");
        sessionInfo.append("authenticateDownType=" + getEffectiveAuthDownType() + "\n");
        sessionInfo.append("clientAuthMode=" + getEffectiveClientAuthMode() + "\n");

        if (clientKeyStatus != null)
            sessionInfo.append("clientKeyStatus=" + clientKeyStatus + "\n");
        if (clientKeyID != null)
            sessionInfo.append("clientKeyID=" + clientKeyID + "\n");
        sessionInfo.append("securityMode=" + getEffectiveSecurityMode());
        return sessionInfo.toString();
    }//Crypto::getSessionInfo()


    public String getMasterKey()
    {
        return masterKey;
    }//Crypto::getMasterKey()


    public boolean isKeyStatusValid(boolean requireKnownStatus)
    {
        // A null status passes only when a known status is not required; any string other than the
        // three accepted ones fails.
        if (clientKeyStatus == null)
        {
            return !requireKnownStatus;
        }//if
        return
                clientKeyStatus.equals(KEYSTATUS_CONFIRMED) ||
                        clientKeyStatus.equals(KEYSTATUS_AUTOCONFIRMED) ||
                        clientKeyStatus.equals(KEYSTATUS_UNCONFIRMED);
    }//Crypto::isKeyStatusValid()


    public boolean shouldRefuseSession()
    {
        // Checks run in order: NO_SESSION refuses; no negotiated key type accepts; otherwise a
        // received key, no pending signature and a known valid status are all required.
        if (sessionType == NO_SESSION)
        {
            return true;
        }//if

        if (keyType == null)
        {
            return false;
        }//if
        if (clientKey == null || waitingForSignature)
        {
            return true;
        }//if

        return !isKeyStatusValid(true);
    }//Crypto::shouldRefuseSession()

    //==========================================================================


    public void keyInfSent(Hashtable attributes)
    {
        // The attributes are unused; sending a key request means a signed keyRsp is now expected.
        waitingForSignature = true;
    }//Crypto::keyInfSent(attributes)


    public void connInfSent(Hashtable attributes)
    {
        // Matches fillConnInf, which includes keyType only when a key type was negotiated, so a
        // signature is expected only in that case.
        if (attributes.containsKey("keyType"))
        {
            waitingForSignature = true;
        }//if
    }//Crypto::connInfSent(attributes)


    public boolean needsClientKey()
    {
        return keyType != null && clientKey == null;
    }//Crypto::needsClientKey()


    public boolean needsDHExchange()
    {
        // True between generating the DH message and deriving the master key; this decides whether
        // serverDH is sent.
        return (myDHMsg.length() != 0 && masterKey == null);
    }//Crypto::needsDHExchange()


    public boolean isAuthUpEnabled()
    {
        return authUpType != null &&
                !authUpType.equals("none");
    }//Crypto::isAuthUpEnabled()


    public boolean isAuthDownEnabled()
    {
        return authDownType != null &&
                !authDownType.equals("none");
    }//Crypto::isAuthDownEnabled()


    public boolean isEncUpEnabled()
    {
        return encUpType != null &&
                !encUpType.equals("none");
    }//Crypto::isEncUpEnabled()


    public boolean isEncDownEnabled()
    {
        return (encDownType != null &&
                !encDownType.equals("none"));
    }//Crypto::isEncDownEnabled()


    public String getEffectiveEncUpType()
    {
        // Outside a secure session each direction reports "none" whatever the configuration says.
        return sessionType == SECURE_SESSION
                ? encUpType : "none";
    }//Crypto::getEffectiveEncUpType()


    public String getEffectiveEncDownType()
    {
        return sessionType == SECURE_SESSION
                ? encDownType : "none";
    }//Crypto::getEffectiveEncDownType()


    public String getEffectiveAuthDownType()
    {
        return sessionType == SECURE_SESSION
                ? authDownType : "none";
    }//Crypto::getEffectiveAuthDownType()


    public String getEffectiveAuthUpType()
    {
        // Client auth depends on a negotiated key type rather than on the session type.
        return keyType != null
                ? authUpType : "none";
    }//Crypto::getEffectiveAuthUpType()


    public String getEffectiveClientAuthMode()
    {
        // With soft modes disallowed the mode is reported as "hard" whatever the configuration
        // says.
        return allowSoftModes ? clientAuthMode : "hard";
    }// Crypto::getEffectiveClientAuthMode()


    public String getEffectiveSecurityMode()
    {
        return allowSoftModes ? securityMode : "hard";
    }//Crypto::getEffectiveSecurityMode()


    public boolean hasClientKey()
    {
        return (clientKey != null);
    }//Crypto::hasClientKey()


    public String getClientKeyStatus()
    {
        return clientKeyStatus;
    }//Crypto::getClientKeyStatus()


    public boolean fillKeyRequest(Hashtable attributes)
    {
        // Requires a non-blank negotiated key type and a server random, which initClientAuth
        // creates when a key is needed; keyType is always included.
        if (keyType == null || keyType.trim().length() == 0)
        {
            Log.unexpectedError(
                    "Crypto: No valid client Key Type for key request");
            return false;
        }//if

        if (serverRandom.length() == 0)
        {
            Log.unexpectedError("Crypto: Authentication not initialized");
            return false;
        }// if serverRandom initialized

        putSecurityAttributes(attributes, true);
        return true;
    }//Crypto::fillKeyRequest(attributes)


    public boolean fillConnInf(Hashtable attributes)
    {
        // Never fails; keyType goes out only when negotiated, and in that case connInfSent will
        // expect a signature.
        putSecurityAttributes(attributes, keyType != null);
        return true;
    }//Crypto::fillConnInf(attributes)

    //==========================================================================
    // Internal Support functions:


    private void putSecurityAttributes(Hashtable attributes,
                                       boolean needKeyType)
    {
        // The signature is computed first so it can be included. Each attribute is put only when
        // its value is non-null, which Hashtable requires. Encryption types are sent as their
        // effective value, so a configured type outside a secure session is sent as "none".
        initSignature();

        if (needKeyType)
        {
            attributes.put("keyType", keyType);
        }//if

        if (needsDHExchange())
        {
            attributes.put("serverDH", myDHMsg);
        }// if needDH

        if (serverRandom.length() != 0)
        {
            attributes.put("serverRand", serverRandom);
        }//if

        if (signature != null)
        {
            attributes.put("signature", signature);
        }//if

        if (encUpType != null)
        {
            attributes.put("encUpType", getEffectiveEncUpType());
        }//if

        if (encDownType != null)
        {
            attributes.put("encDownType", getEffectiveEncDownType());
        }//if
    }//Crypto::putSecurityAttributes(attributes)


    private boolean genDHKey(Hashtable attributes)
    {
        // Without a clientDH attribute the master key stays null and the call returns false; a
        // null result from the native derivation also gives false.
        String clientDHMsg = (String) attributes.get("clientDH");
        if (clientDHMsg != null)
        {
            masterKey = genMasterKey(clientDHMsg, clientRandom, serverRandom);
        }//if

        return (masterKey != null);
    }//Crypto::genDHKey()


    private void setAuthUpType(String authUpType)
    {
        // Three outcomes, compared case-sensitively: null or "none" gives "none" with no key list;
        // "DSA" gives both DSA key types; anything else gives a null type and an empty list, so
        // isAuthUpEnabled is false while negotiation still runs and finds no type.
        if ((authUpType == null) ||
                (authUpType.equals("none")))
        {
            this.authUpType = "none";
            acceptedKeyTypes = null;
        }//if
        else if (authUpType.equals(DSA_AUTH))
        {
            this.authUpType = authUpType;
            acceptedKeyTypes = DSA_KEY_TYPES;
        }//else if
        else
        {
            Log.notice(
                    "WARNING: Crypto: Unsupported client auth mechanism: " +
                            authUpType);
            this.authUpType = null;
            acceptedKeyTypes = new String[0];
        }//else
    }//Crypto::setAuthUpType()


    private void setSecurity(
            int level,
            boolean includeClientAuth)
    {
        // Client-auth fields change only when includeClientAuth is set, which keeps the values
        // read for the insert request when a later call passes false.
        switch (level)
        {
            case LOW:
            {
                if (includeClientAuth)
                {
                    setAuthUpType("none");
                    clientAuthMode = "soft";
                }//if

                authDownType = "none";
                encUpType = "none";
                encDownType = "none";
                securityMode = "soft";
                break;
            }//case
            case HIGH:
            {
                if (includeClientAuth)
                {
                    setAuthUpType(DSA_AUTH);
                    clientAuthMode = "hard";
                }//if

                authDownType = "simple";
                encUpType = "ARCFOUR";
                encDownType = "ARCFOUR";
                securityMode = "hard";
                break;
            }//case
            default:
            {
                throw new AssertionError("Unknown security level:" + level);
            }//default
        }//switch
    }//Crypto::setSecurity()


    private void collectClientData(String msg)
    {
        // The count tracks exactly the characters passed to the native accumulator, including the
        // newlines added by the callers.
        appendClientData(msg);
        clientDataCount += msg.length();
    }//collectClientData()

    //=================================================================
    // Native methods:


    // generates a server random string
    public native String genServerRand();


    // generates a Diffie-Hellman message
    public native String genDHMsg();


    // generates a master key from the given arguments
    public native String genMasterKey(
            String clientDHMsg,
            String clientRand,
            String serverRand);


    // signs the given data with the server key.
    public native String sign(String data);


    // loads the server private key
    public static native void loadPrivateKey();


    // appends the given data to the concatenated un-parsed part of the
    // client message
    private native void appendClientData(String data);


    //  verifies that signature is a valid signature for data
    private native boolean verify(
            String keyType,
            String data,
            String signature);


    //  handles a token-key pair for the given terminal
    private native boolean handleNewKey(
            String terminalId,
            String keyType,
            String key);

}// Class Crypto
