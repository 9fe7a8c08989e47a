/*
 * Stand-in for the vendor's native player (libJNImv2_playerbase.so), not the real one. It decodes
 * and draws nothing: it reads an MP4 source, a local file or an http URL, far enough to know its
 * duration (moov/mvhd) and picture size (moov/trak/tkhd), then plays it on a clock that reports the
 * position to ArcAMMPJNI.Java_AMMP_Player_Notify until the end. Every report is made from a timer
 * of ArcAMMPJNI (ARCTimerCreate/ARCTimerSetEx/ARCTimerCancel), which fires on the main looper and
 * calls back ARCTimerCallback. Only the natives the app calls are here.
 *
 * Notify(handle, p1, p2, p3, p4): p1 1 opened (p3 duration in ms), 2 position (p2 in ms),
 * 3 paused, 6 played to the end, 10 error (p4 the code, as in ArcAMMPDef).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI(name) Java_arcsoft_android_ArcAMMPJNI_ArcAMMPJNI_##name
#define TIMER "Larcsoft/android/ArcAMMPJNI/ArcAMMPJNI$ARCTimer;"

/* error codes, as in ArcAMMPDef */
#define ERR_INVALID_PARAM	2
#define ERR_NOT_FOUND		6
#define ERR_HTTP_NETWORK	18
#define ERR_S_BAD_REQUEST	0x401
#define ERR_S_FORBIDDEN		0x402
#define ERR_S_NOT_FOUND		0x403
#define ERR_S_SERVER_ERROR	0x404
#define ERR_NOTSUPPORT_FILE	0x4006
#define ERR_WRONG_STATE		0x1001

#define TICK_MS 500
#define MAX_PLAYERS 16

enum { IDLE, OPENING, OPENED, PLAYING, PAUSED };	/* player states */
enum { PROC_OPEN = 1, PROC_TICK, PROC_PAUSED };		/* timer procedures */

struct player
{
	jobject timer;		/* global ref to its ARCTimer; NULL when the slot is free */
	int state;
	char url[2048];
	char agent[512];	/* User-Agent for http */
	int duration;		/* ms; -1 until an mvhd is read */
	int width, height;
	int pos;		/* ms */
	int sock;		/* http body still arriving, or -1 */
	long long received, total;	/* http body bytes; total 0 when the server gave no length */
};

/* The handle is the slot number + 1; it is also the timer's user data. */
static struct player players[MAX_PLAYERS];

static struct player *get(jlong h)
{
	if (h < 1 || h > MAX_PLAYERS || !players[h - 1].timer)
		return NULL;
	return &players[h - 1];
}

static int handle(struct player *p)
{
	return (int)(p - players) + 1;
}

static void arm(JNIEnv *env, jobject jni, struct player *p, int ms, int repeat, int proc)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, jni), "ARCTimerSetEx", "(" TIMER "IZII)I");
	(*env)->CallIntMethod(env, jni, m, p->timer, ms, (jboolean)repeat, proc, handle(p));
}

static void cancel(JNIEnv *env, jobject jni, struct player *p)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, jni), "ARCTimerCancel", "(" TIMER ")I");
	(*env)->CallIntMethod(env, jni, m, p->timer);
}

static void notify(JNIEnv *env, jobject jni, struct player *p, int p1, int p2, int p3, int p4)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, jni), "Java_AMMP_Player_Notify", "(IIIII)I");
	(*env)->CallIntMethod(env, jni, m, handle(p), p1, p2, p3, p4);
}

static void set_int(JNIEnv *env, jobject o, const char *field, int v)
{
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "I"), v);
}

static unsigned long long be(const unsigned char *b, int n)
{
	unsigned long long v = 0;
	while (n--)
		v = v << 8 | *b++;
	return v;
}

/* Reads n bytes, fewer only at the end of the data; counts what comes off the http socket. */
static long long read_n(struct player *p, int fd, void *buf, long long n)
{
	long long got = 0;
	ssize_t r;
	while (got < n && (r = read(fd, (char *)buf + got, n - got)) > 0)
		got += r;
	if (fd == p->sock)
		p->received += got;
	return got;
}

static int skip(struct player *p, int fd, long long n)
{
	char buf[8192];
	if (fd != p->sock && lseek(fd, n, SEEK_CUR) >= 0)
		return 0;
	for (long long r; n > 0; n -= r)
		if ((r = read_n(p, fd, buf, n < (long long)sizeof buf ? n : (long long)sizeof buf)) <= 0)
			return -1;
	return 0;
}

/*
 * Reads the MP4 boxes in the next len bytes of fd, or at the top (len -1) up to the end of moov
 * or of the data. Takes the duration from mvhd and the first picture size from a tkhd.
 * Returns -1 when the data ends inside a box.
 */
static int read_boxes(struct player *p, int fd, long long len)
{
	unsigned char b[96];
	while (len < 0 || len >= 8)
	{
		long long got = read_n(p, fd, b, 8), size = be(b, 4), body = size - 8;
		if (got == 0 && len < 0)
			return 0;
		if (got != 8)
			return -1;
		if (size == 1)
		{
			if (read_n(p, fd, b + 8, 8) != 8)
				return -1;
			size = be(b + 8, 8);
			body = size - 16;
		}
		if (size == 0 && len < 0)	/* a last box running to the end: nothing we need follows */
			return 0;
		if (body < 0 || (len >= 0 && size > len))
			return -1;

		if (!memcmp(b + 4, "moov", 4) || !memcmp(b + 4, "trak", 4))
		{
			if (read_boxes(p, fd, body) < 0)
				return -1;
			if (len < 0 && !memcmp(b + 4, "moov", 4))
				return 0;
		}
		else if (!memcmp(b + 4, "mvhd", 4) || !memcmp(b + 4, "tkhd", 4))
		{
			int mvhd = b[4] == 'm', v1, n = body < (long long)sizeof b ? (int)body : (int)sizeof b;
			if (read_n(p, fd, b, n) != n || skip(p, fd, body - n) < 0)
				return -1;
			v1 = b[0] == 1;		/* version 1 has 64-bit times */
			if (mvhd && n >= (v1 ? 32 : 20))
			{
				unsigned long long scale = be(b + (v1 ? 20 : 12), 4), d = be(b + (v1 ? 24 : 16), v1 ? 8 : 4);
				if (scale)
					p->duration = (int)(d * 1000 / scale);
			}
			else if (!mvhd && n >= (v1 ? 96 : 84) && !p->height)
			{
				p->width = (int)(be(b + (v1 ? 88 : 76), 4) >> 16);	/* 16.16 fixed point */
				p->height = (int)(be(b + (v1 ? 92 : 80), 4) >> 16);
			}
		}
		else if (skip(p, fd, body) < 0)
			return -1;
		if (len >= 0)
			len -= size;
	}
	return skip(p, fd, len);
}

/* Sends a GET and reads the head of the reply. Returns the socket with the body to come, or -1
 * with *err set. */
static int http_get(struct player *p, int *err)
{
	char host[256], *port, head[4096];
	const char *h = p->url + 7, *path = strchr(h, '/');
	size_t hlen = path ? (size_t)(path - h) : strlen(h);
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	int fd = -1, len, status = 0;
	const char *cl;

	*err = ERR_HTTP_NETWORK;
	if (hlen >= sizeof host)
		return -1;
	memcpy(host, h, hlen);
	host[hlen] = 0;
	if ((port = strchr(host, ':')))
		*port++ = 0;
	if (getaddrinfo(host, port ? port : "80", &hints, &ai) != 0)
		return -1;
	if ((fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol)) >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0)
	{
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	if (fd < 0)
		return -1;

	len = snprintf(head, sizeof head, "GET %s HTTP/1.0\r\nHost: %.*s\r\nUser-Agent: %s\r\nConnection: close\r\n\r\n",
			path ? path : "/", (int)hlen, h, p->agent);
	if (len >= (int)sizeof head || send(fd, head, len, MSG_NOSIGNAL) != len)
		goto fail;
	/* the status line and headers, up to the blank line */
	for (len = 0; len < 4 || memcmp(head + len - 4, "\r\n\r\n", 4); len++)
		if (len == sizeof head - 1 || recv(fd, head + len, 1, 0) != 1)
			goto fail;
	head[len] = 0;
	if (sscanf(head, "HTTP/%*s %d", &status) != 1)
		goto fail;
	if (status / 100 != 2)
	{
		*err = status == 403 ? ERR_S_FORBIDDEN : status == 404 ? ERR_S_NOT_FOUND
			: status >= 500 ? ERR_S_SERVER_ERROR : ERR_S_BAD_REQUEST;
		goto fail;
	}
	cl = strcasestr(head, "\r\nContent-Length:");
	p->total = cl ? atoll(cl + 17) : 0;
	*err = 0;
	return fd;
fail:
	close(fd);
	return -1;
}

/* Takes in the part of the http body that has arrived. */
static void take_in(struct player *p)
{
	char buf[16384];
	ssize_t n;
	while ((n = recv(p->sock, buf, sizeof buf, MSG_DONTWAIT)) > 0)
		p->received += n;
	if (n == 0 || (errno != EAGAIN && errno != EWOULDBLOCK))
	{
		close(p->sock);
		p->sock = -1;
	}
}

static void open_source(JNIEnv *env, jobject jni, struct player *p)
{
	int err = 0, http = !strncmp(p->url, "http://", 7);
	int fd = http ? http_get(p, &err) : open(p->url, O_RDONLY);
	if (fd < 0 && !http)
		err = ERR_NOT_FOUND;
	if (http)
		p->sock = fd;
	if (fd >= 0 && (read_boxes(p, fd, -1) < 0 || p->duration < 0))
		err = ERR_NOTSUPPORT_FILE;
	/* the rest of an http body keeps arriving while it plays */
	if (fd >= 0 && (err || !http))
	{
		close(fd);
		p->sock = -1;
	}

	if (err)
	{
		p->state = IDLE;
		notify(env, jni, p, 10, 0, 0, err);
	}
	else
	{
		p->state = OPENED;
		notify(env, jni, p, 1, 0, p->duration, 0);
	}
}

static void tick(JNIEnv *env, jobject jni, struct player *p)
{
	if (p->sock >= 0)
		take_in(p);
	p->pos += TICK_MS;
	if (p->pos < p->duration)
	{
		notify(env, jni, p, 2, p->pos, 0, 0);
		return;
	}
	cancel(env, jni, p);
	p->state = OPENED;
	p->pos = 0;
	notify(env, jni, p, 6, 0, 0, 0);
}

JNIEXPORT jint JNICALL JNI(ARCTimerCallback)(JNIEnv *env, jobject jni, jint proc, jint data)
{
	struct player *p = get(data);
	if (!p)
		return ERR_INVALID_PARAM;
	switch (proc)
	{
	case PROC_OPEN:
		open_source(env, jni, p);
		break;
	case PROC_TICK:
		tick(env, jni, p);
		break;
	case PROC_PAUSED:
		notify(env, jni, p, 3, p->pos, 0, 0);
		break;
	}
	return 0;
}

JNIEXPORT jlong JNICALL JNI(Native_1AMMP_1Player_1Create)(JNIEnv *env, jobject jni, jstring cfg)
{
	int i = 0;
	jobject t;
	while (i < MAX_PLAYERS && players[i].timer)
		i++;
	if (i == MAX_PLAYERS)
		return 0;
	t = (*env)->CallObjectMethod(env, jni, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, jni), "ARCTimerCreate", "()" TIMER));
	if (!t)
		return 0;
	memset(&players[i], 0, sizeof players[i]);
	players[i].timer = (*env)->NewGlobalRef(env, t);
	players[i].sock = -1;
	return i + 1;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Close)(JNIEnv *env, jobject jni, jlong h)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	cancel(env, jni, p);
	if (p->sock >= 0)
		close(p->sock);
	p->sock = -1;
	p->state = IDLE;
	return 0;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Destroy)(JNIEnv *env, jobject jni, jlong h)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	JNI(Native_1AMMP_1Player_1Close)(env, jni, h);
	(*env)->DeleteGlobalRef(env, p->timer);
	p->timer = NULL;
	return 0;
}

/* Answers at once; the source is read when the timer fires, and reported opened or failed then. */
JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Open)(JNIEnv *env, jobject jni, jlong h, jstring url)
{
	struct player *p = get(h);
	const char *s;
	int n;
	if (!p || !url)
		return ERR_INVALID_PARAM;
	if (p->state != IDLE)
		return ERR_WRONG_STATE;
	s = (*env)->GetStringUTFChars(env, url, NULL);
	n = snprintf(p->url, sizeof p->url, "%s", s);
	(*env)->ReleaseStringUTFChars(env, url, s);
	if (n >= (int)sizeof p->url)
		return ERR_INVALID_PARAM;
	p->duration = -1;
	p->width = p->height = p->pos = 0;
	p->received = p->total = 0;
	p->state = OPENING;
	arm(env, jni, p, 0, 0, PROC_OPEN);
	return 0;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Play)(JNIEnv *env, jobject jni, jlong h)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	if (p->state < OPENED)
		return ERR_WRONG_STATE;
	p->state = PLAYING;
	arm(env, jni, p, TICK_MS, 1, PROC_TICK);
	return 0;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Pause)(JNIEnv *env, jobject jni, jlong h)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	if (p->state < OPENED)
		return ERR_WRONG_STATE;
	p->state = PAUSED;
	arm(env, jni, p, 0, 0, PROC_PAUSED);	/* replaces the clock */
	return 0;
}

/* Back to the start of the opened source; nothing is reported. */
JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Stop)(JNIEnv *env, jobject jni, jlong h)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	if (p->state > OPENED)
	{
		cancel(env, jni, p);
		p->state = OPENED;
	}
	p->pos = 0;
	return 0;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Seek)(JNIEnv *env, jobject jni, jlong h, jint ms)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	if (p->state < OPENED)
		return ERR_WRONG_STATE;
	p->pos = ms < 0 ? 0 : ms > p->duration ? p->duration : ms;
	return 0;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1GetVideoInfo)(JNIEnv *env, jobject jni, jlong h, jobject info)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	set_int(env, info, "nPicWidth", p->width);
	set_int(env, info, "nPicHeight", p->height);
	return 0;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Set_1Http_1Info)(JNIEnv *env, jobject jni, jlong h, jobject info)
{
	struct player *p = get(h);
	jstring ua;
	if (!p)
		return ERR_INVALID_PARAM;
	ua = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "strHttpUserAgent", "Ljava/lang/String;"));
	p->agent[0] = 0;
	if (ua)
	{
		const char *s = (*env)->GetStringUTFChars(env, ua, NULL);
		snprintf(p->agent, sizeof p->agent, "%s", s);
		(*env)->ReleaseStringUTFChars(env, ua, s);
	}
	return 0;
}

/* The percent of the http body received; 100 once it is all in (and for files). */
JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Query_1Http_1Info)(JNIEnv *env, jobject jni, jlong h, jobject info)
{
	struct player *p = get(h);
	if (!p)
		return ERR_INVALID_PARAM;
	if (p->sock >= 0)
		take_in(p);
	set_int(env, info, "nHttpDownloadPercent",
			p->sock < 0 ? 100 : p->total > 0 ? (int)(p->received * 100 / p->total) : 0);
	return 0;
}

/* Nothing is drawn and nothing is logged, so these settings have no effect. */
JNIEXPORT void JNICALL JNI(Native_1AMMP_1Player_1SetSurface)(JNIEnv *env, jobject jni, jlong h, jobject surface, jint mode)
{
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1Refresh)(JNIEnv *env, jobject jni, jlong h)
{
	return get(h) ? 0 : ERR_INVALID_PARAM;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1SetDisplayRect)(JNIEnv *env, jobject jni, jlong h,
		jint sl, jint st, jint sr, jint sb, jint dl, jint dt, jint dr, jint db)
{
	return get(h) ? 0 : ERR_INVALID_PARAM;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1SetLogOptions)(JNIEnv *env, jobject jni, jlong h, jobject opts)
{
	return get(h) ? 0 : ERR_INVALID_PARAM;
}

JNIEXPORT jint JNICALL JNI(Native_1AMMP_1Player_1SetTempFilePath)(JNIEnv *env, jobject jni, jlong h, jstring path)
{
	return get(h) ? 0 : ERR_INVALID_PARAM;
}

JNIEXPORT void JNICALL JNI(Native_1AMMP_1Player_1SetStreamingParam)(JNIEnv *env, jobject jni, jlong h, jobject param)
{
}
