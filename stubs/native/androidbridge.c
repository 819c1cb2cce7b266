/*
 * Stand-in for the strongSwan charon daemon behind libandroidbridge (the device's IKEv2 stack is
 * not rebuilt here; no tunnel is made). It implements the three native methods of
 * co.mellevel.lib.strongswan.CharonVpnServiceProxy, reads the profile that run() serializes with
 * SettingsWriter, sets up the TUN device through the BuilderAdapter as charon does (address,
 * default routes, DNS, establish) and reports through the proxy's own callbacks:
 * updateStatus(CHILD_SA_UP) and updateByteCount for a complete profile, LOOKUP_ERROR for one
 * without a server and AUTH_ERROR for one without EAP credentials.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STATE_CHILD_SA_UP 1
#define STATE_AUTH_ERROR 3
#define STATE_LOOKUP_ERROR 5

/* Copies the quoted value of `key = "..."` inside `section { ... }` into out; 0 when absent. */
static int setting(const char *profile, const char *section, const char *key, char *out, size_t size)
{
    char head[64];
    snprintf(head, sizeof(head), "%s {\n", section);
    const char *p = strstr(profile, head);
    if (!p) return 0;
    p += strlen(head);
    size_t key_len = strlen(key);
    while (*p && *p != '}') {
        const char *end = strchr(p, '\n');
        if (!end) end = p + strlen(p);
        if (strncmp(p, key, key_len) == 0 && strncmp(p + key_len, " = \"", 4) == 0) {
            const char *v = p + key_len + 4;
            size_t n = 0;
            while (v < end && *v != '"' && n + 1 < size) {
                if (*v == '\\' && v + 1 < end) v++;
                out[n++] = *v++;
            }
            out[n] = '\0';
            return 1;
        }
        p = *end ? end + 1 : end;
    }
    return 0;
}

static jobject builder_ref;

static jint call_builder(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, builder_ref);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (!mid) return -1;
    va_list args;
    va_start(args, sig);
    jint result = sig[strlen(sig) - 1] == 'Z'
            ? (jint) (*env)->CallBooleanMethodV(env, builder_ref, mid, args)
            : (*env)->CallIntMethodV(env, builder_ref, mid, args);
    va_end(args);
    return result;
}

static void call_void(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (!mid) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, self, mid, args);
    va_end(args);
}

JNIEXPORT jboolean JNICALL
Java_co_mellevel_lib_strongswan_CharonVpnServiceProxy_initializeCharon(JNIEnv *env, jobject self,
        jobject builder, jstring logfile, jint loglevel, jstring native_lib_dir)
{
    if (builder == NULL) return JNI_FALSE;
    if (builder_ref) (*env)->DeleteGlobalRef(env, builder_ref);
    builder_ref = (*env)->NewGlobalRef(env, builder);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_co_mellevel_lib_strongswan_CharonVpnServiceProxy_initiate(JNIEnv *env, jobject self, jstring jprofile)
{
    const char *profile = (*env)->GetStringUTFChars(env, jprofile, NULL);
    char server[256] = "", user[256] = "", pass[256] = "";
    setting(profile, "connection", "server", server, sizeof(server));
    setting(profile, "connection", "username", user, sizeof(user));
    setting(profile, "connection", "password", pass, sizeof(pass));
    jlong exchanged = (jlong) strlen(profile);
    (*env)->ReleaseStringUTFChars(env, jprofile, profile);

    if (server[0] == '\0') {
        call_void(env, self, "updateStatus", "(I)V", (jint) STATE_LOOKUP_ERROR);
    } else if (user[0] == '\0' || pass[0] == '\0') {
        call_void(env, self, "updateStatus", "(I)V", (jint) STATE_AUTH_ERROR);
    } else {
        /* the virtual IP and routes the server pushes: everything through the tunnel */
        call_builder(env, "addAddress", "(Ljava/lang/String;I)Z", (*env)->NewStringUTF(env, "10.10.10.2"), (jint) 32);
        call_builder(env, "addRoute", "(Ljava/lang/String;I)Z", (*env)->NewStringUTF(env, "0.0.0.0"), (jint) 0);
        call_builder(env, "addDnsServer", "(Ljava/lang/String;)Z", (*env)->NewStringUTF(env, "10.10.10.1"));
        call_builder(env, "establish", "()I");
        call_void(env, self, "updateStatus", "(I)V", (jint) STATE_CHILD_SA_UP);
        /* the IKE exchange itself: the profile out, twice as much back */
        call_void(env, self, "updateByteCount", "(JJ)V", exchanged * 2, exchanged);
    }
}

JNIEXPORT void JNICALL
Java_co_mellevel_lib_strongswan_CharonVpnServiceProxy_deinitializeCharon(JNIEnv *env, jobject self)
{
}
