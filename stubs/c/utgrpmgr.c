/*
 * Stand-in for the group manager library libutgrpmgr: the natives of auth.utauthd.GroupManager
 * for a group of one host, this machine. The host's interfaces come from getifaddrs, its load
 * from getloadavg; the tokens that have a session here are kept in a table of this library.
 */
#define _DEFAULT_SOURCE

#include <jni.h>

#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

// Tokens that have a session on this host, guarded by the monitor of the GroupManager class
static char **tokens = NULL;
static int ntokens = 0;

// Copies a Java string into buf; null gives ""
static void get(JNIEnv *env, jstring js, char *buf, size_t size)
{
	const char *s;

	buf[0] = '\0';
	if (js == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, js, NULL);
	if (s == NULL)
		return;
	snprintf(buf, size, "%s", s);
	(*env)->ReleaseStringUTFChars(env, js, s);
}

// Parses a numeric address (an IPv6 zone is dropped) into bytes; returns its family, or 0
static int parse(const char *s, unsigned char *bytes)
{
	char buf[64];
	char *zone;

	snprintf(buf, sizeof buf, "%s", s);
	zone = strchr(buf, '%');
	if (zone != NULL)
		*zone = '\0';
	if (inet_pton(AF_INET, buf, bytes) == 1)
		return AF_INET;
	if (inet_pton(AF_INET6, buf, bytes) == 1)
		return AF_INET6;
	return 0;
}

// The address bytes of a socket address of the family
static const unsigned char *bytes(const struct sockaddr *sa, int family)
{
	if (family == AF_INET)
		return (const unsigned char *) &((const struct sockaddr_in *) sa)->sin_addr;
	return (const unsigned char *) &((const struct sockaddr_in6 *) sa)->sin6_addr;
}

// Whether an interface entry has an IPv4 or IPv6 address and a netmask
static int usable(const struct ifaddrs *ifa)
{
	return ifa->ifa_addr != NULL && ifa->ifa_netmask != NULL &&
		(ifa->ifa_addr->sa_family == AF_INET || ifa->ifa_addr->sa_family == AF_INET6);
}

// The usable interface entry number n of the list, or NULL
static struct ifaddrs *nth(struct ifaddrs *list, int n)
{
	for (; list != NULL; list = list->ifa_next) {
		if (usable(list) && n-- == 0)
			return list;
	}
	return NULL;
}

// Whether the address a of the family lies in the subnet of the interface entry
static int on_subnet(const struct ifaddrs *ifa, int family, const unsigned char *a)
{
	const unsigned char *ia, *m;
	int i, n = family == AF_INET ? 4 : 16;

	if (!usable(ifa) || ifa->ifa_addr->sa_family != family)
		return 0;
	ia = bytes(ifa->ifa_addr, family);
	m = bytes(ifa->ifa_netmask, family);
	for (i = 0; i < n; i++) {
		if ((a[i] & m[i]) != (ia[i] & m[i]))
			return 0;
	}
	return 1;
}

// Whether the address text is one of this host's addresses
static int is_own(const char *addr)
{
	struct ifaddrs *list, *ifa;
	unsigned char a[16];
	int family = parse(addr, a), own = 0;

	if (family == 0 || getifaddrs(&list) != 0)
		return 0;
	for (ifa = list; ifa != NULL && !own; ifa = ifa->ifa_next) {
		if (usable(ifa) && ifa->ifa_addr->sa_family == family)
			own = memcmp(bytes(ifa->ifa_addr, family), a, family == AF_INET ? 4 : 16) == 0;
	}
	freeifaddrs(list);
	return own;
}

/*
 * Writes into buf this host's address on the subnet of addr, else its first IPv4 address that
 * is not a loopback one, else 127.0.0.1.
 */
static void local_addr(const char *addr, char *buf, size_t size)
{
	struct ifaddrs *list, *ifa, *facing = NULL, *first = NULL;
	unsigned char a[16];
	int family = parse(addr, a);

	snprintf(buf, size, "127.0.0.1");
	if (getifaddrs(&list) != 0)
		return;
	for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
		if (facing == NULL && family != 0 && on_subnet(ifa, family, a))
			facing = ifa;
		if (first == NULL && usable(ifa) && ifa->ifa_addr->sa_family == AF_INET &&
		    !(ifa->ifa_flags & IFF_LOOPBACK))
			first = ifa;
	}
	if (facing == NULL)
		facing = first;
	if (facing != NULL)
		inet_ntop(facing->ifa_addr->sa_family,
			  bytes(facing->ifa_addr, facing->ifa_addr->sa_family), buf, size);
	freeifaddrs(list);
}

// Index of the token in the table, or -1
static int find_token(const char *token)
{
	int i;

	for (i = 0; i < ntokens; i++) {
		if (strcmp(tokens[i], token) == 0)
			return i;
	}
	return -1;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupManager(JNIEnv *env, jclass cls)
{
	char host[256], line[320];

	gethostname(host, sizeof host);
	host[sizeof host - 1] = '\0';
	snprintf(line, sizeof line, "GroupManager: group of one host, %s", host);
	return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumHosts(JNIEnv *env, jclass cls)
{
	return 1;
}

// Every host index is this host
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupHostLine(JNIEnv *env, jclass cls, jint host)
{
	char name[256], line[320];

	gethostname(name, sizeof name);
	name[sizeof name - 1] = '\0';
	snprintf(line, sizeof line, "host %s\n", name);
	return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumIfs(JNIEnv *env, jclass cls, jint host)
{
	struct ifaddrs *list;
	int n = 0;

	if (getifaddrs(&list) != 0)
		return 0;
	while (nth(list, n) != NULL)
		n++;
	freeifaddrs(list);
	return n;
}

// "intf <name> <address>/<prefix length>"
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupIntfLine(JNIEnv *env, jclass cls, jint host, jint iface)
{
	struct ifaddrs *list, *ifa;
	char addr[INET6_ADDRSTRLEN], line[128];
	const unsigned char *m;
	int i, family, prefix = 0;

	line[0] = '\0';
	if (getifaddrs(&list) != 0)
		return (*env)->NewStringUTF(env, line);
	ifa = nth(list, iface);
	if (ifa != NULL) {
		family = ifa->ifa_addr->sa_family;
		inet_ntop(family, bytes(ifa->ifa_addr, family), addr, sizeof addr);
		m = bytes(ifa->ifa_netmask, family);
		for (i = 0; i < (family == AF_INET ? 4 : 16); i++)
			prefix += __builtin_popcount(m[i]);
		snprintf(line, sizeof line, "intf %s %s/%d\n", ifa->ifa_name, addr, prefix);
	}
	freeifaddrs(list);
	return (*env)->NewStringUTF(env, line);
}

// "load <1 min> <5 min> <15 min>"
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupLoadLine(JNIEnv *env, jclass cls, jint host)
{
	double load[3] = { 0, 0, 0 };
	char line[96];

	getloadavg(load, 3);
	snprintf(line, sizeof line, "load %.2f %.2f %.2f\n", load[0], load[1], load[2]);
	return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_isNetworkAllowed(JNIEnv *env, jclass cls, jstring jaddr)
{
	struct ifaddrs *list, *ifa;
	unsigned char a[16];
	char addr[128];
	int family, allowed = 0;

	get(env, jaddr, addr, sizeof addr);
	family = parse(addr, a);
	if (family == 0 || getifaddrs(&list) != 0)
		return JNI_FALSE;
	for (ifa = list; ifa != NULL && !allowed; ifa = ifa->ifa_next)
		allowed = on_subnet(ifa, family, a);
	freeifaddrs(list);
	return allowed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_claimToken(JNIEnv *env, jclass cls, jstring jtoken)
{
	char token[1024];
	char **grown;

	get(env, jtoken, token, sizeof token);
	(*env)->MonitorEnter(env, cls);
	if (find_token(token) < 0) {
		grown = realloc(tokens, (ntokens + 1) * sizeof *tokens);
		if (grown != NULL) {
			tokens = grown;
			tokens[ntokens++] = strdup(token);
		}
	}
	(*env)->MonitorExit(env, cls);
	return JNI_TRUE;
}

// False when the token had no session here
JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_disclaimToken(JNIEnv *env, jclass cls, jstring jtoken)
{
	char token[1024];
	int i;

	get(env, jtoken, token, sizeof token);
	(*env)->MonitorEnter(env, cls);
	i = find_token(token);
	if (i >= 0) {
		free(tokens[i]);
		tokens[i] = tokens[--ntokens];
	}
	(*env)->MonitorExit(env, cls);
	return i >= 0 ? JNI_TRUE : JNI_FALSE;
}

/*
 * One line "<token> <host address>" for the token and for the insert token when it has a
 * session here; the host address is the one on the subnet of addr (the terminal's).
 */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_sessionList(JNIEnv *env, jclass cls, jstring jtoken,
					   jstring jinsert, jstring jaddr)
{
	char token[1024], insert[1024], addr[128], local[INET6_ADDRSTRLEN];
	char lines[2 * 1024 + 2 * INET6_ADDRSTRLEN + 8];
	size_t n = 0;

	get(env, jtoken, token, sizeof token);
	get(env, jinsert, insert, sizeof insert);
	get(env, jaddr, addr, sizeof addr);
	local_addr(addr, local, sizeof local);
	lines[0] = '\0';
	(*env)->MonitorEnter(env, cls);
	if (find_token(token) >= 0)
		n += snprintf(lines + n, sizeof lines - n, "%s %s\n", token, local);
	if (strcmp(insert, token) != 0 && find_token(insert) >= 0)
		snprintf(lines + n, sizeof lines - n, "%s %s\n", insert, local);
	(*env)->MonitorExit(env, cls);
	return (*env)->NewStringUTF(env, lines);
}

/*
 * "<address>:<trusted>:<age>" of the server for a redirect: a requested address is trusted when
 * it is one of this host's; with none requested, the server is this host, at its address on the
 * terminal's subnet.
 */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_whichServer(JNIEnv *env, jclass cls, jstring jtoken,
					   jstring jinsert, jstring jaddr, jstring jrequested)
{
	char addr[128], requested[256], line[320];

	get(env, jaddr, addr, sizeof addr);
	get(env, jrequested, requested, sizeof requested);
	if (requested[0] == '\0') {
		local_addr(addr, requested, sizeof requested);
		snprintf(line, sizeof line, "%s:true:0", requested);
	} else {
		snprintf(line, sizeof line, "%s:%s:0", requested, is_own(requested) ? "true" : "false");
	}
	return (*env)->NewStringUTF(env, line);
}

// The primary terminal is not on this host, and the group has no other
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_findPrimary(JNIEnv *env, jclass cls, jstring jprimary,
					   jstring jaddr)
{
	char primary[1024], line[1100];

	get(env, jprimary, primary, sizeof primary);
	snprintf(line, sizeof line, "error: primary %s is on no host of the group", primary);
	return (*env)->NewStringUTF(env, line);
}
