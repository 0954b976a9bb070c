/*
 * libwatchio: the natives of WatchIO (a self-pipe to wake its thread) and of Poller (poll(2)).
 */

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void
throwIOException(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "java/io/IOException");

	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

/*
 * int[] WatchIO.pipe(): [0] is the read end, [1] the write end. The read end does not block, so
 * clearAlert can drain it.
 */
JNIEXPORT jintArray JNICALL
Java_auth_utauthd_WatchIO_pipe(JNIEnv *env, jclass cls)
{
	int fds[2];
	jint out[2];
	jintArray result;

	if (pipe(fds) != 0) {
		throwIOException(env, strerror(errno));
		return NULL;
	}
	fcntl(fds[0], F_SETFL, fcntl(fds[0], F_GETFL) | O_NONBLOCK);
	out[0] = fds[0];
	out[1] = fds[1];
	result = (*env)->NewIntArray(env, 2);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, 2, out);
	return result;
}

/*
 * void WatchIO.clearAlert(int fd): reads the pending alert bytes.
 */
JNIEXPORT void JNICALL
Java_auth_utauthd_WatchIO_clearAlert(JNIEnv *env, jclass cls, jint fd)
{
	char buf[256];
	ssize_t n;

	for (;;) {
		n = read(fd, buf, sizeof (buf));
		if (n > 0)
			continue;
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK)
			throwIOException(env, strerror(errno));
		return;
	}
}

/*
 * int Poller.poll(int[] fds, short[] events, short[] revents, int timeout)
 */
JNIEXPORT jint JNICALL
Java_auth_utauthd_Poller_poll(JNIEnv *env, jclass cls, jintArray fds,
    jshortArray events, jshortArray revents, jint timeout)
{
	jsize n = (*env)->GetArrayLength(env, fds);
	struct pollfd *pfd;
	jint *f;
	jshort *ev, *rev;
	int i, rc;

	pfd = calloc(n > 0 ? n : 1, sizeof (struct pollfd));
	if (pfd == NULL)
		return (-1);
	f = (*env)->GetIntArrayElements(env, fds, NULL);
	ev = (*env)->GetShortArrayElements(env, events, NULL);
	for (i = 0; i < n; i++) {
		pfd[i].fd = f[i];
		pfd[i].events = ev[i];
	}
	(*env)->ReleaseIntArrayElements(env, fds, f, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, events, ev, JNI_ABORT);

	rc = poll(pfd, n, timeout);
	if (rc < 0 && errno == EINTR)
		rc = 0;
	if (rc > 0) {
		rev = (*env)->GetShortArrayElements(env, revents, NULL);
		for (i = 0; i < n; i++)
			rev[i] = pfd[i].revents;
		(*env)->ReleaseShortArrayElements(env, revents, rev, 0);
	}
	free(pfd);
	return (rc);
}
