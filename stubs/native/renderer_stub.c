/*
 * Stand-in for the renderer's JNI library (the second one MerlinApp.loadLibraries loads), which is not rebuilt: it implements
 * the native methods the Java side declares, draws nothing and answers what callers read with
 * empty values (nothing picked, false, zero; a depth read answers the far plane; the proxy query
 * answers "direct").
 *
 * Native.dispatch gets the command buffer written by melvotra.io.nativexfer.Native and the
 * offsets of the command headers in it:
 *   CMD_CLASS   int 1, int id, int length, UTF-16 name
 *   CMD_UPDATE  int 2, int class id, int key, object data
 *   CMD_CALL    int 3, int class id, int key, int method, int argument count, arguments
 *   CMD_RELEASE int 4, int key
 * Values are in the machine's byte order. Replies of the calls of one buffer follow each other
 * in the read buffer from its start.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <float.h>

#define CMD_CLASS   1
#define CMD_UPDATE  2
#define CMD_CALL    3
#define CMD_RELEASE 4

/* what a call answers with */
#define REPLY_ZERO  0   /* reply_size zero bytes */
#define REPLY_FAR   1   /* one float, the far plane depth 1.0 */
#define REPLY_EMPTY_BOX 2 /* six floats, an empty box: min +FLT_MAX, max -FLT_MAX */

struct reply {
	const char *class_name;
	int method;
	int reply_size;
	int kind;
};

/* The calls that answer, with the size of their answer (see the Java callers). */
static const struct reply s_replies[] = {
	{ "melvotra.scene3d.nativebuffered.ConcreteRenderSurface", 1, 4, REPLY_FAR },  /* getZValue: float */
	{ "melvotra.scene3d.nativebuffered.SceneLayout", 3, 1, REPLY_ZERO },           /* removeLayer: boolean */
	{ "merlin.mv.displays.AgentRenderer", 7, 12, REPLY_ZERO },                     /* pickAgent: key, double */
	{ "merlin.mv.displays.AgentRenderer", 8, 4, REPLY_ZERO },                      /* pickAgents: count 0 */
	{ "merlin.mv.displays.AgentRenderer", 9, 4, REPLY_ZERO },                      /* pickAgentsBox: count 0 */
	{ "merlin.mv.displays.AgentRenderer", 10, 24, REPLY_EMPTY_BOX },               /* getAgentBoundingBox: 6 floats */
};

/* class names by the ids Native gives them */
static char **s_classes = NULL;
static int s_numClasses = 0;

static char *s_installDir = NULL;

static int get_int(const unsigned char *buf, jint length, jint pos, int *ok) {
	int v = 0;
	if (pos < 0 || pos + 4 > length) {
		*ok = 0;
		return 0;
	}
	memcpy(&v, buf + pos, 4);
	return v;
}

static void set_class(int id, const unsigned char *buf, jint length, jint pos) {
	int ok = 1;
	int len = get_int(buf, length, pos, &ok);
	char *name;
	int i;
	if (!ok || id <= 0 || len < 0 || pos + 4 + 2 * len > length)
		return;
	if (id >= s_numClasses) {
		int n = id + 16;
		char **grown = realloc(s_classes, n * sizeof(char *));
		if (grown == NULL)
			return;
		memset(grown + s_numClasses, 0, (n - s_numClasses) * sizeof(char *));
		s_classes = grown;
		s_numClasses = n;
	}
	name = malloc(len + 1);
	if (name == NULL)
		return;
	for (i = 0; i < len; ++i) {
		unsigned short c;
		memcpy(&c, buf + pos + 4 + 2 * i, 2);
		name[i] = (c < 128) ? (char) c : '?';
	}
	name[len] = 0;
	free(s_classes[id]);
	s_classes[id] = name;
}

static const struct reply *find_reply(int classId, int method) {
	size_t i;
	if (classId <= 0 || classId >= s_numClasses || s_classes[classId] == NULL)
		return NULL;
	for (i = 0; i < sizeof(s_replies) / sizeof(s_replies[0]); ++i) {
		if (s_replies[i].method == method && strcmp(s_replies[i].class_name, s_classes[classId]) == 0)
			return &s_replies[i];
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_melvotra_io_nativexfer_Native_dispatch(JNIEnv *env, jclass cls,
		jobject writeBuff, jint length, jintArray cmdOffsets, jint numCmds, jobject readBuff) {
	const unsigned char *buf = (*env)->GetDirectBufferAddress(env, writeBuff);
	unsigned char *reply = (*env)->GetDirectBufferAddress(env, readBuff);
	jlong replyCap = (*env)->GetDirectBufferCapacity(env, readBuff);
	jint *offsets;
	jlong replyPos = 0;
	int cleared = 0;
	jint i;
	(void) cls;
	if (buf == NULL || numCmds <= 0)
		return;
	offsets = (*env)->GetIntArrayElements(env, cmdOffsets, NULL);
	if (offsets == NULL)
		return;
	for (i = 0; i < numCmds; ++i) {
		jint pos = offsets[i];
		int ok = 1;
		int cmd = get_int(buf, length, pos, &ok);
		if (!ok)
			continue;
		if (cmd == CMD_CLASS) {
			int id = get_int(buf, length, pos + 4, &ok);
			if (ok)
				set_class(id, buf, length, pos + 8);
		} else if (cmd == CMD_CALL) {
			int classId = get_int(buf, length, pos + 4, &ok);
			int method = get_int(buf, length, pos + 12, &ok);
			const struct reply *r;
			if (!ok)
				continue;
			/* a buffer with calls answers from a cleared read buffer: empty values */
			if (!cleared && reply != NULL && replyCap > 0) {
				memset(reply, 0, (size_t) replyCap);
				cleared = 1;
			}
			r = find_reply(classId, method);
			if (r == NULL || reply == NULL)
				continue;
			if (replyPos + r->reply_size <= replyCap && r->kind == REPLY_FAR) {
				float far = 1.0f;
				memcpy(reply + replyPos, &far, 4);
			}
			/* no agents are drawn, so they bound nothing (zeros would be a box at the origin) */
			if (replyPos + r->reply_size <= replyCap && r->kind == REPLY_EMPTY_BOX) {
				float box[6] = { FLT_MAX, FLT_MAX, FLT_MAX, -FLT_MAX, -FLT_MAX, -FLT_MAX };
				memcpy(reply + replyPos, box, sizeof box);
			}
			replyPos += r->reply_size;
		}
		/* CMD_UPDATE and CMD_RELEASE: nothing is drawn, so no state is kept */
	}
	(*env)->ReleaseIntArrayElements(env, cmdOffsets, offsets, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir) {
	const char *chars;
	(void) cls;
	if (dir == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, dir, NULL);
	if (chars == NULL)
		return;
	free(s_installDir);
	s_installDir = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, dir, chars);
}

JNIEXPORT void JNICALL Java_melvotra_util_Win32Native_allowSetForegroundWindow(JNIEnv *env, jclass cls,
		jint processId) {
	/* no window manager hand-over to do here */
	(void) env;
	(void) cls;
	(void) processId;
}

JNIEXPORT jobject JNICALL Java_melvotra_util_Win32Native_jniGetProxyConfig(JNIEnv *env, jclass cls) {
	jclass cfgClass;
	jmethodID ctor;
	jfieldID typeField;
	jobject cfg;
	(void) cls;
	cfgClass = (*env)->FindClass(env, "melvotra/util/Win32Native$ProxyConfig");
	if (cfgClass == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cfgClass, "<init>", "()V");
	typeField = (*env)->GetFieldID(env, cfgClass, "type", "I");
	if (ctor == NULL || typeField == NULL)
		return NULL;
	cfg = (*env)->NewObject(env, cfgClass, ctor);
	if (cfg == NULL)
		return NULL;
	/* Win32Native.PROXY_CONFIG_DIRECT; the proxy field keeps its empty string */
	(*env)->SetIntField(env, cfg, typeField, 0);
	return cfg;
}
