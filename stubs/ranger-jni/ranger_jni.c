/*
 * Stand-in for the native Ranger engine (libranger-jni), which can't be had here. The build compiles
 * it with the machine's gcc and the JDK's JNI headers (pom.xml, execution "ranger-jni"), so that the
 * project's own com.bratedex.ranger.NativeJni loads it on Arm and x86 alike.
 *
 * It answers NativeJni.Call(catE, data) for the calls that com.privonia.data.session.RangerNative
 * makes, always with {"err":N,"res":"..."} (err 0 = done):
 *   init                        starts the engine
 *   entries   <entries JSON>    takes the portal's entry points; the first "addr" serves the programs
 *   setPlayer, playBuffer, seek, playerOperation   accepted once started
 *   liveProgram <JSON>          the program descriptor for a live channel (it needs a "lic")
 *   prepare   {"name","type"}   prepares a program: its play URL is <addr>/<type>/<name>/index.m3u8 (16 at
 *                               once; when all are taken, an earlier one gives way)
 *   playUrl   <name>            the play URL of a prepared program, "" while there is none
 *   stop      <name>            forgets a prepared program
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_PROGRAMS 16

static int started;
static char addr[512];
static char names[MAX_PROGRAMS][128];
static char types[MAX_PROGRAMS][16];
static unsigned evict;

/* Copies the string value of "key" in a flat JSON text into out (JSON escapes undone); 0 if absent. */
static int field(const char *json, const char *key, char *out, size_t n) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p = strchr(p + strlen(pattern), ':');
    if (!p) return 0;
    while (*++p == ' ') {}
    if (*p != '"') return 0;
    size_t i = 0;
    for (p++; *p && *p != '"' && i + 1 < n; p++) {
        if (*p == '\\' && p[1]) p++;
        out[i++] = *p;
    }
    out[i] = 0;
    return i > 0;
}

static int find(const char *name) {
    for (int i = 0; i < MAX_PROGRAMS; i++) if (names[i][0] && strcmp(names[i], name) == 0) return i;
    return -1;
}

static jstring answer(JNIEnv *env, int err, const char *res) {
    char buf[1024];
    snprintf(buf, sizeof buf, "{\"err\":%d,\"res\":\"", err);
    size_t len = strlen(buf);
    for (const char *p = res; *p && len + 4 < sizeof buf; p++) {
        if (*p == '"' || *p == '\\') buf[len++] = '\\';
        buf[len++] = *p;
    }
    snprintf(buf + len, sizeof buf - len, "\"}");
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_bratedex_ranger_NativeJni_Call(JNIEnv *env, jobject self, jstring jcat, jstring jdata) {
    const char *cat = (*env)->GetStringUTFChars(env, jcat, NULL);
    const char *data = jdata ? (*env)->GetStringUTFChars(env, jdata, NULL) : "";
    char name[128] = "", type[16] = "", res[640] = "";
    int err = 0;
    if (strcmp(cat, "init") == 0) {
        started = 1;
    } else if (!started) {
        err = 1;
    } else if (strcmp(cat, "entries") == 0) {
        err = field(data, "addr", addr, sizeof addr) ? 0 : 2;
    } else if (strcmp(cat, "liveProgram") == 0) {
        if (field(data, "lic", res, sizeof res)) snprintf(res, sizeof res, "%s", data); else err = 3;
    } else if (strcmp(cat, "prepare") == 0) {
        if (!addr[0]) err = 2;
        else if (!field(data, "name", name, sizeof name) || !field(data, "type", type, sizeof type)) err = 3;
        else {
            int i = find(name);
            for (int j = 0; i < 0 && j < MAX_PROGRAMS; j++) if (!names[j][0]) i = j;
            /* With every slot taken (VOD programs are never stopped), the slots give way in turn. */
            if (i < 0) i = evict++ % MAX_PROGRAMS;
            snprintf(names[i], sizeof names[i], "%s", name);
            snprintf(types[i], sizeof types[i], "%s", type);
        }
    } else if (strcmp(cat, "playUrl") == 0) {
        int i = find(data);
        if (i >= 0) snprintf(res, sizeof res, "%s/%s/%s/index.m3u8", addr, types[i], names[i]);
    } else if (strcmp(cat, "stop") == 0) {
        int i = find(data);
        if (i >= 0) names[i][0] = 0;
    } else if (strcmp(cat, "setPlayer") && strcmp(cat, "playBuffer") && strcmp(cat, "seek") && strcmp(cat, "playerOperation")) {
        err = 9;
    }
    (*env)->ReleaseStringUTFChars(env, jcat, cat);
    if (jdata) (*env)->ReleaseStringUTFChars(env, jdata, data);
    return answer(env, err, res);
}
