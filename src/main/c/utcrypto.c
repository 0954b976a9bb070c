/*
 * libutcrypto: the natives of auth.utauthd.Crypto on OpenSSL's libcrypto.
 *
 * All values crossing to Java are lowercase hex. Randoms are 16 bytes. Diffie-Hellman uses the
 * 1024-bit MODP group of RFC 2409 section 6.2 with generator 2; the master key is SHA-1 of the
 * shared secret (unsigned big-endian bytes), then the ASCII of clientRand and of serverRand.
 * Keys are DSA (1024-bit p, 160-bit q): a public key is its DER SubjectPublicKeyInfo, a
 * signature the DER DSA signature over SHA-1.
 *
 * Files, under <Configuration.configDir>/keys/:
 *   server.key       the server's private key (PEM), made at first start
 *   server.pub       its public key as one line of hex, to be given to terminals
 *   clients/<id>     the key of terminal <id>: lines keyType=, key= and status=
 *
 * The natives keep no state of their own beyond the server key: everything about one terminal
 * is in the Crypto object's fields (clientData, serverRandom, clientKeyStatus, clientKeyID).
 */

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/param_build.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define RANDOM_BYTES 16

// The server's private key, loaded once by loadPrivateKey
static EVP_PKEY *serverKey = NULL;

static void
logError(const char *what)
{
	unsigned long e = ERR_get_error();

	fprintf(stderr, "utcrypto: %s%s%s\n", what, e ? ": " : "",
	    e ? ERR_error_string(e, NULL) : "");
	ERR_clear_error();
}

// ------------------------------------------------------------------------
// -- Conversions --
// ------------------------------------------------------------------------

static jstring
hexString(JNIEnv *env, const unsigned char *b, size_t n)
{
	static const char digits[] = "0123456789abcdef";
	char *s = malloc(2 * n + 1);
	jstring result;
	size_t i;

	if (s == NULL)
		return NULL;
	for (i = 0; i < n; i++) {
		s[2 * i] = digits[b[i] >> 4];
		s[2 * i + 1] = digits[b[i] & 0xf];
	}
	s[2 * n] = '\0';
	result = (*env)->NewStringUTF(env, s);
	free(s);
	return result;
}

static int
hexDigit(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

// Decodes hex text; NULL for an odd length or a non-hex character
static unsigned char *
fromHex(const char *s, size_t *n)
{
	size_t len = strlen(s), i;
	unsigned char *b;

	if (len == 0 || len % 2 != 0 || (b = malloc(len / 2)) == NULL)
		return NULL;
	for (i = 0; i < len / 2; i++) {
		int hi = hexDigit(s[2 * i]), lo = hexDigit(s[2 * i + 1]);

		if (hi < 0 || lo < 0) {
			free(b);
			return NULL;
		}
		b[i] = (unsigned char) (hi << 4 | lo);
	}
	*n = len / 2;
	return b;
}

// The bytes of a Java string as the protocol sends it (ISO-8859-1), NUL-terminated
static char *
getBytes(JNIEnv *env, jstring str, size_t *n)
{
	jsize len, i;
	jchar *chars;
	char *b;

	if (str == NULL)
		return NULL;
	len = (*env)->GetStringLength(env, str);
	chars = malloc((len + 1) * sizeof (jchar));
	b = malloc(len + 1);
	if (chars == NULL || b == NULL) {
		free(chars);
		free(b);
		return NULL;
	}
	(*env)->GetStringRegion(env, str, 0, len, chars);
	for (i = 0; i < len; i++)
		b[i] = (char) (chars[i] & 0xff);
	b[len] = '\0';
	free(chars);
	if (n != NULL)
		*n = len;
	return b;
}

static char *
getStringField(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");

	return getBytes(env, (*env)->GetObjectField(env, obj, fid), NULL);
}

static void
setStringField(JNIEnv *env, jobject obj, const char *name, jstring value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");

	(*env)->SetObjectField(env, obj, fid, value);
}

// <configDir>/keys/<name>, with the directories keys and keys/clients made when missing
static char *
keysPath(JNIEnv *env, const char *name)
{
	jclass cls;
	jfieldID fid;
	jstring dir;
	const char *d;
	char *path;

	cls = (*env)->FindClass(env, "auth/utauthd/Configuration");
	if (cls == NULL)
		return NULL;
	fid = (*env)->GetStaticFieldID(env, cls, "configDir", "Ljava/lang/String;");
	dir = (*env)->GetStaticObjectField(env, cls, fid);
	if (dir == NULL || (d = (*env)->GetStringUTFChars(env, dir, NULL)) == NULL)
		return NULL;
	path = malloc(strlen(d) + strlen("/keys/clients/") + strlen(name) + 1);
	if (path != NULL) {
		sprintf(path, "%s/keys", d);
		mkdir(path, 0700);
		strcat(path, "/clients");
		mkdir(path, 0700);
		sprintf(path, "%s/keys/%s", d, name);
	}
	(*env)->ReleaseStringUTFChars(env, dir, d);
	return path;
}

// ------------------------------------------------------------------------
// -- Diffie-Hellman --
// ------------------------------------------------------------------------

static EVP_PKEY *
dhKeyFromData(const BIGNUM *pub, const BIGNUM *priv)
{
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = NULL;
	EVP_PKEY *key = NULL;
	BIGNUM *p = BN_get_rfc2409_prime_1024(NULL);
	BIGNUM *g = BN_new();

	if (bld == NULL || p == NULL || g == NULL || !BN_set_word(g, 2) ||
	    !OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_P, p) ||
	    !OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_G, g) ||
	    !OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PUB_KEY, pub) ||
	    (priv != NULL &&
	    !OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, priv)) ||
	    (params = OSSL_PARAM_BLD_to_param(bld)) == NULL ||
	    (ctx = EVP_PKEY_CTX_new_from_name(NULL, "DH", NULL)) == NULL ||
	    EVP_PKEY_fromdata_init(ctx) <= 0 ||
	    EVP_PKEY_fromdata(ctx, &key, priv != NULL ? EVP_PKEY_KEYPAIR :
	    EVP_PKEY_PUBLIC_KEY, params) <= 0)
		key = NULL;
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	BN_free(g);
	BN_free(p);
	return key;
}

/*
 * The server's DH key for one exchange. Its private value has to be the same in genDHMsg and
 * in the later genMasterKey of the same Crypto object, and the natives keep no state of their
 * own, nor may Crypto get a field for it (myDHMsg is the public value, which is sent). Both
 * calls know the exchange's serverRandom (genDHMsg reads the field, which Crypto sets first;
 * genMasterKey is given it), so the private value is derived from it: HMAC-SHA256 keyed with
 * the server's private key (DER) over serverRandom. serverRandom is fresh for each exchange and
 * the key is secret, so the value is as unpredictable as a random one, and nothing else needs
 * keeping. pubOut, when not NULL, receives the public value g^x mod p.
 */
static EVP_PKEY *
dhServerKey(const char *serverRand, BIGNUM **pubOut)
{
	unsigned char *der = NULL, mac[EVP_MAX_MD_SIZE];
	unsigned int macLen = 0;
	int derLen;
	BIGNUM *x = NULL, *pub = NULL, *p = NULL, *g = NULL;
	BN_CTX *bnctx = NULL;
	EVP_PKEY *key = NULL;

	if (serverKey == NULL || serverRand == NULL || *serverRand == '\0')
		return NULL;
	if ((derLen = i2d_PrivateKey(serverKey, &der)) <= 0)
		return NULL;
	if (HMAC(EVP_sha256(), der, derLen, (const unsigned char *) serverRand,
	    strlen(serverRand), mac, &macLen) != NULL &&
	    (x = BN_bin2bn(mac, macLen, NULL)) != NULL &&
	    (pub = BN_new()) != NULL && (g = BN_new()) != NULL &&
	    (p = BN_get_rfc2409_prime_1024(NULL)) != NULL &&
	    (bnctx = BN_CTX_new()) != NULL && BN_set_word(g, 2) &&
	    BN_mod_exp(pub, g, x, p, bnctx))
		key = dhKeyFromData(pub, x);
	OPENSSL_cleanse(mac, sizeof (mac));
	OPENSSL_clear_free(der, derLen);
	BN_clear_free(x);
	BN_free(g);
	BN_free(p);
	BN_CTX_free(bnctx);
	if (key != NULL && pubOut != NULL)
		*pubOut = pub;
	else
		BN_free(pub);
	return key;
}

// ------------------------------------------------------------------------
// -- Server key --
// ------------------------------------------------------------------------

static EVP_PKEY *
makeDsaKey(void)
{
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "DSA", NULL);
	EVP_PKEY_CTX *kctx = NULL;
	EVP_PKEY *params = NULL, *key = NULL;

	if (ctx != NULL && EVP_PKEY_paramgen_init(ctx) > 0 &&
	    EVP_PKEY_CTX_set_dsa_paramgen_bits(ctx, 1024) > 0 &&
	    EVP_PKEY_CTX_set_dsa_paramgen_q_bits(ctx, 160) > 0 &&
	    EVP_PKEY_paramgen(ctx, &params) > 0 &&
	    (kctx = EVP_PKEY_CTX_new_from_pkey(NULL, params, NULL)) != NULL &&
	    EVP_PKEY_keygen_init(kctx) > 0)
		EVP_PKEY_keygen(kctx, &key);
	EVP_PKEY_CTX_free(kctx);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(params);
	return key;
}

// Opens a file for writing with the given mode
static FILE *
createFile(const char *path, mode_t mode)
{
	int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, mode);

	return fd < 0 ? NULL : fdopen(fd, "w");
}

/*
 * static void Crypto.loadPrivateKey(): loads keys/server.key, or makes it when there is none,
 * and writes the public key to keys/server.pub.
 */
JNIEXPORT void JNICALL
Java_auth_utauthd_Crypto_loadPrivateKey(JNIEnv *env, jclass cls)
{
	char *path = keysPath(env, "server.key");
	char *pubPath = keysPath(env, "server.pub");
	unsigned char *der = NULL;
	EVP_PKEY *key = NULL;
	FILE *fp;
	int len, i;

	if (path == NULL || pubPath == NULL) {
		logError("no configuration directory");
		goto done;
	}
	if ((fp = fopen(path, "r")) != NULL) {
		key = PEM_read_PrivateKey(fp, NULL, NULL, NULL);
		fclose(fp);
		if (key == NULL) {
			logError("cannot read the server key");
			goto done;
		}
	} else if (errno != ENOENT) {
		perror(path);
		goto done;
	} else {
		fprintf(stderr, "utcrypto: making the server key %s\n", path);
		if ((key = makeDsaKey()) == NULL) {
			logError("cannot make the server key");
			goto done;
		}
		if ((fp = createFile(path, 0600)) == NULL) {
			perror(path);
			EVP_PKEY_free(key);
			key = NULL;
			goto done;
		}
		PEM_write_PrivateKey(fp, key, NULL, NULL, 0, NULL, NULL);
		fclose(fp);
	}
	if ((len = i2d_PUBKEY(key, &der)) > 0 &&
	    (fp = createFile(pubPath, 0644)) != NULL) {
		for (i = 0; i < len; i++)
			fprintf(fp, "%02x", der[i]);
		fprintf(fp, "\n");
		fclose(fp);
	}
	OPENSSL_free(der);
	EVP_PKEY_free(serverKey);
	serverKey = key;
done:
	free(path);
	free(pubPath);
}

// ------------------------------------------------------------------------
// -- Natives --
// ------------------------------------------------------------------------

/*
 * String Crypto.genServerRand(): 16 random bytes ("" when none can be had, as serverRandom
 * must not be null).
 */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_genServerRand(JNIEnv *env, jobject obj)
{
	unsigned char b[RANDOM_BYTES];

	if (RAND_bytes(b, sizeof (b)) != 1) {
		logError("no random bytes");
		return (*env)->NewStringUTF(env, "");
	}
	return hexString(env, b, sizeof (b));
}

/*
 * String Crypto.genDHMsg(): the server's DH public value for the exchange of serverRandom ("" on
 * failure: Crypto then offers no exchange and the session is refused at connRsp).
 */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_genDHMsg(JNIEnv *env, jobject obj)
{
	char *serverRand = getStringField(env, obj, "serverRandom");
	BIGNUM *pub = NULL;
	EVP_PKEY *key = dhServerKey(serverRand, &pub);
	unsigned char *b;
	jstring result = NULL;

	free(serverRand);
	if (key == NULL) {
		logError("cannot make the DH value");
		return (*env)->NewStringUTF(env, "");
	}
	if ((b = malloc(BN_num_bytes(pub))) != NULL) {
		result = hexString(env, b, BN_bn2bin(pub, b));
		free(b);
	}
	BN_free(pub);
	EVP_PKEY_free(key);
	return result;
}

/*
 * String Crypto.genMasterKey(clientDH, clientRand, serverRand): the master key, or null when
 * clientDH is not a valid public value.
 */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_genMasterKey(JNIEnv *env, jobject obj,
    jstring clientDH, jstring clientRand, jstring serverRand)
{
	char *peerHex = getBytes(env, clientDH, NULL);
	char *cRand = getBytes(env, clientRand, NULL);
	char *sRand = getBytes(env, serverRand, NULL);
	EVP_PKEY *key = dhServerKey(sRand, NULL), *peer = NULL;
	EVP_PKEY_CTX *ctx = NULL;
	BIGNUM *peerPub = NULL;
	unsigned char *secret = NULL, md[EVP_MAX_MD_SIZE];
	unsigned int mdLen = 0;
	size_t secretLen = 0;
	EVP_MD_CTX *mctx = NULL;
	jstring result = NULL;

	if (key == NULL || peerHex == NULL || cRand == NULL || *peerHex == '\0' ||
	    BN_hex2bn(&peerPub, peerHex) != (int) strlen(peerHex) ||
	    (peer = dhKeyFromData(peerPub, NULL)) == NULL ||
	    (ctx = EVP_PKEY_CTX_new_from_pkey(NULL, key, NULL)) == NULL ||
	    EVP_PKEY_derive_init(ctx) <= 0 ||
	    EVP_PKEY_derive_set_peer(ctx, peer) <= 0 ||
	    EVP_PKEY_derive(ctx, NULL, &secretLen) <= 0 ||
	    (secret = malloc(secretLen)) == NULL ||
	    EVP_PKEY_derive(ctx, secret, &secretLen) <= 0 ||
	    (mctx = EVP_MD_CTX_new()) == NULL ||
	    !EVP_DigestInit_ex(mctx, EVP_sha1(), NULL) ||
	    !EVP_DigestUpdate(mctx, secret, secretLen) ||
	    !EVP_DigestUpdate(mctx, cRand, strlen(cRand)) ||
	    !EVP_DigestUpdate(mctx, sRand, strlen(sRand)) ||
	    !EVP_DigestFinal_ex(mctx, md, &mdLen))
		logError("cannot derive the master key");
	else
		result = hexString(env, md, mdLen);
	if (secret != NULL)
		OPENSSL_cleanse(secret, secretLen);
	free(secret);
	EVP_MD_CTX_free(mctx);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(peer);
	EVP_PKEY_free(key);
	BN_free(peerPub);
	free(peerHex);
	free(cRand);
	free(sRand);
	return result;
}

/*
 * String Crypto.sign(data): the server's signature over the bytes of data, or null.
 */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_sign(JNIEnv *env, jobject obj, jstring data)
{
	size_t n, sigLen = 0;
	char *b = getBytes(env, data, &n);
	unsigned char *sig = NULL;
	EVP_MD_CTX *ctx = NULL;
	jstring result = NULL;

	if (serverKey == NULL || b == NULL ||
	    (ctx = EVP_MD_CTX_new()) == NULL ||
	    EVP_DigestSignInit(ctx, NULL, EVP_sha1(), NULL, serverKey) <= 0 ||
	    EVP_DigestSign(ctx, NULL, &sigLen, (unsigned char *) b, n) <= 0 ||
	    (sig = malloc(sigLen)) == NULL ||
	    EVP_DigestSign(ctx, sig, &sigLen, (unsigned char *) b, n) <= 0)
		logError("cannot sign");
	else
		result = hexString(env, sig, sigLen);
	EVP_MD_CTX_free(ctx);
	free(sig);
	free(b);
	return result;
}

/*
 * void Crypto.appendClientData(data): clientData becomes a longer array ending in data's bytes.
 */
JNIEXPORT void JNICALL
Java_auth_utauthd_Crypto_appendClientData(JNIEnv *env, jobject obj, jstring data)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, "clientData", "[B");
	jbyteArray old = (*env)->GetObjectField(env, obj, fid);
	jsize oldLen = (old == NULL) ? 0 : (*env)->GetArrayLength(env, old);
	size_t n;
	char *b = getBytes(env, data, &n);
	jbyte *all;
	jbyteArray grown;

	if (b == NULL)
		return;
	if ((all = malloc(oldLen + n + 1)) != NULL) {
		if (old != NULL)
			(*env)->GetByteArrayRegion(env, old, 0, oldLen, all);
		memcpy(all + oldLen, b, n);
		grown = (*env)->NewByteArray(env, oldLen + n);
		if (grown != NULL) {
			(*env)->SetByteArrayRegion(env, grown, 0, oldLen + n, all);
			(*env)->SetObjectField(env, obj, fid, grown);
		}
		free(all);
	}
	free(b);
}

/*
 * boolean Crypto.verify(keyType, key, signature): whether signature is key's signature over all
 * of clientData.
 */
JNIEXPORT jboolean JNICALL
Java_auth_utauthd_Crypto_verify(JNIEnv *env, jobject obj,
    jstring keyType, jstring key, jstring signature)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, "clientData", "[B");
	jbyteArray data = (*env)->GetObjectField(env, obj, fid);
	char *type = getBytes(env, keyType, NULL);
	char *keyHex = getBytes(env, key, NULL);
	char *sigHex = getBytes(env, signature, NULL);
	unsigned char *der = NULL, *sig = NULL;
	const unsigned char *p;
	size_t derLen, sigLen;
	jbyte *bytes = NULL;
	EVP_PKEY *pkey = NULL;
	EVP_MD_CTX *ctx = NULL;
	jboolean ok = JNI_FALSE;

	if (data != NULL && type != NULL && keyHex != NULL && sigHex != NULL &&
	    (strcmp(type, "dsa-sha1-x1") == 0 || strcmp(type, "dsa-sha1") == 0) &&
	    (der = fromHex(keyHex, &derLen)) != NULL &&
	    (sig = fromHex(sigHex, &sigLen)) != NULL) {
		p = der;
		pkey = d2i_PUBKEY(NULL, &p, derLen);
		bytes = (*env)->GetByteArrayElements(env, data, NULL);
		if (pkey != NULL && EVP_PKEY_is_a(pkey, "DSA") && bytes != NULL &&
		    (ctx = EVP_MD_CTX_new()) != NULL &&
		    EVP_DigestVerifyInit(ctx, NULL, EVP_sha1(), NULL, pkey) > 0 &&
		    EVP_DigestVerify(ctx, sig, sigLen, (unsigned char *) bytes,
		    (*env)->GetArrayLength(env, data)) == 1)
			ok = JNI_TRUE;
		if (bytes != NULL)
			(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	ERR_clear_error();
	EVP_MD_CTX_free(ctx);
	EVP_PKEY_free(pkey);
	free(der);
	free(sig);
	free(type);
	free(keyHex);
	free(sigHex);
	return ok;
}

// Reads the key and status stored in a client key file; 0 when the file cannot be read
static int
readClientKey(FILE *fp, char **key, char **status)
{
	char *line = NULL;
	size_t size = 0;
	ssize_t len;

	while ((len = getline(&line, &size, fp)) > 0) {
		if (line[len - 1] == '\n')
			line[len - 1] = '\0';
		if (strncmp(line, "key=", 4) == 0 && *key == NULL)
			*key = strdup(line + 4);
		else if (strncmp(line, "status=", 7) == 0 && *status == NULL)
			*status = strdup(line + 7);
	}
	free(line);
	return *key != NULL && *status != NULL;
}

/*
 * boolean Crypto.handleNewKey(terminalId, keyType, key): checks key against the key stored for
 * the terminal, storing it as unconfirmed when there is none, and sets clientKeyStatus and
 * clientKeyID (hex SHA-1 of the key's DER). False only when the store cannot be used.
 */
JNIEXPORT jboolean JNICALL
Java_auth_utauthd_Crypto_handleNewKey(JNIEnv *env, jobject obj,
    jstring terminalId, jstring keyType, jstring key)
{
	char *id = getBytes(env, terminalId, NULL);
	char *type = getBytes(env, keyType, NULL);
	char *keyHex = getBytes(env, key, NULL);
	char *name = NULL, *path = NULL, *storedKey = NULL, *storedStatus = NULL;
	const char *status = NULL;
	unsigned char *der = NULL, md[EVP_MAX_MD_SIZE];
	unsigned int mdLen;
	size_t derLen;
	FILE *fp;
	jboolean ok = JNI_FALSE;

	// The terminal id names a file, so it must not lead out of the directory
	if (id == NULL || type == NULL || keyHex == NULL || strchr(id, '/') != NULL ||
	    strcmp(id, ".") == 0 || strcmp(id, "..") == 0)
		goto done;
	if ((der = fromHex(keyHex, &derLen)) == NULL) {
		setStringField(env, obj, "clientKeyStatus",
		    (*env)->NewStringUTF(env, "invalid"));
		setStringField(env, obj, "clientKeyID", NULL);
		ok = JNI_TRUE;
		goto done;
	}
	if ((name = malloc(strlen("clients/") + strlen(id) + 1)) == NULL)
		goto done;
	sprintf(name, "clients/%s", id);
	if ((path = keysPath(env, name)) == NULL)
		goto done;
	if ((fp = fopen(path, "r")) != NULL) {
		if (readClientKey(fp, &storedKey, &storedStatus))
			status = strcmp(storedKey, keyHex) == 0 ? storedStatus : "conflict";
		fclose(fp);
	} else if (errno == ENOENT && (fp = createFile(path, 0600)) != NULL) {
		fprintf(fp, "keyType=%s\nkey=%s\nstatus=unconfirmed\n", type, keyHex);
		if (fclose(fp) == 0)
			status = "unconfirmed";
	}
	if (status == NULL) {
		fprintf(stderr, "utcrypto: cannot use the key store %s\n", path);
		setStringField(env, obj, "clientKeyStatus",
		    (*env)->NewStringUTF(env, "error"));
		goto done;
	}
	EVP_Digest(der, derLen, md, &mdLen, EVP_sha1(), NULL);
	setStringField(env, obj, "clientKeyStatus", (*env)->NewStringUTF(env, status));
	setStringField(env, obj, "clientKeyID", hexString(env, md, mdLen));
	ok = JNI_TRUE;
done:
	free(storedKey);
	free(storedStatus);
	free(path);
	free(name);
	free(der);
	free(id);
	free(type);
	free(keyHex);
	return ok;
}
