/*
 * Stand-in for the closed native P2P engine "native" that android.os.enginep2p.p2p.BinP2PEngine
 * and com.example.binp2p.BinP2P load. It joins no peers: it keeps the settings it is given,
 * answers the calls, and reports the engine's events back to the Java objects. An http or https
 * target is "prepared" as itself, so the player reads it directly.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------- android.os.enginep2p.p2p.BinP2PEngine ---------- */

typedef struct {
    int play_port, serv_port, running_mode, peer_key_mode;
    jboolean identity_mode, tcp_only, kcp_only, diagnostics;
    char *domain_suffix, *auth_url, *username, *password, *app_package;
    jobject listener;
} engine_t;

static engine_t *engine(jlong handle) { return (engine_t *) (intptr_t) handle; }

static void keep(JNIEnv *env, char **field, jstring value) {
    free(*field);
    *field = NULL;
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    *field = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void emit(JNIEnv *env, jobject thiz, const char *method, const char *payload) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
    if (id == NULL) return;
    jstring text = (*env)->NewStringUTF(env, payload);
    (*env)->CallVoidMethod(env, thiz, id, text);
    (*env)->DeleteLocalRef(env, text);
}

#define ENGINE(name) Java_android_os_enginep2p_p2p_BinP2PEngine_##name

JNIEXPORT jlong JNICALL ENGINE(nativeCreate)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(engine_t));
}

JNIEXPORT void JNICALL ENGINE(nativeDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    engine_t *e = engine(handle);
    if (e == NULL) return;
    if (e->listener != NULL) (*env)->DeleteGlobalRef(env, e->listener);
    free(e->domain_suffix); free(e->auth_url); free(e->username); free(e->password); free(e->app_package);
    free(e);
}

JNIEXPORT jstring JNICALL ENGINE(nativeConfigureEngineLog)(JNIEnv *env, jclass cls, jstring dir) {
    return dir;
}

JNIEXPORT void JNICALL ENGINE(nativeShutdownEngineLog)(JNIEnv *env, jclass cls) {}

JNIEXPORT jint JNICALL ENGINE(nativeInit)(JNIEnv *env, jobject thiz, jlong h, jobject ctx) { return 0; }

JNIEXPORT jint JNICALL ENGINE(nativeRun)(JNIEnv *env, jobject thiz, jlong h) {
    emit(env, thiz, "emitInited", "{\"inited\":true}");
    emit(env, thiz, "emitAuthOk", "{\"auth\":\"ok\"}");
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeSetPlayPort)(JNIEnv *env, jobject thiz, jlong h, jint v) { engine(h)->play_port = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetServPort)(JNIEnv *env, jobject thiz, jlong h, jint v) { engine(h)->serv_port = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetRunningMode)(JNIEnv *env, jobject thiz, jlong h, jint v) { engine(h)->running_mode = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetPeerKeyMode)(JNIEnv *env, jobject thiz, jlong h, jint v) { engine(h)->peer_key_mode = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetIdentityMode)(JNIEnv *env, jobject thiz, jlong h, jboolean v) { engine(h)->identity_mode = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetTCPOnly)(JNIEnv *env, jobject thiz, jlong h, jboolean v) { engine(h)->tcp_only = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetKCPOnly)(JNIEnv *env, jobject thiz, jlong h, jboolean v) { engine(h)->kcp_only = v; return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetDomainSuffix)(JNIEnv *env, jobject thiz, jlong h, jstring v) { keep(env, &engine(h)->domain_suffix, v); return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetAuthUrl)(JNIEnv *env, jobject thiz, jlong h, jstring v) { keep(env, &engine(h)->auth_url, v); return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetUsername)(JNIEnv *env, jobject thiz, jlong h, jstring v) { keep(env, &engine(h)->username, v); return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetPassword)(JNIEnv *env, jobject thiz, jlong h, jstring v) { keep(env, &engine(h)->password, v); return 0; }
JNIEXPORT jint JNICALL ENGINE(nativeSetAppPackage)(JNIEnv *env, jobject thiz, jlong h, jstring v) { keep(env, &engine(h)->app_package, v); return 0; }

JNIEXPORT jint JNICALL ENGINE(nativeSetAuthSession)(JNIEnv *env, jobject thiz, jlong h,
        jstring token, jstring login, jstring user, jstring role) { return 0; }

JNIEXPORT jint JNICALL ENGINE(nativeStart)(JNIEnv *env, jobject thiz, jlong h, jstring url) {
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    int http = strncmp(chars, "http://", 7) == 0 || strncmp(chars, "https://", 8) == 0;
    if (http) {
        size_t size = strlen(chars) + 16;
        char *payload = malloc(size);
        emit(env, thiz, "emitStart", chars);
        snprintf(payload, size, "{\"http\":\"%s\"}", chars);
        emit(env, thiz, "emitPrepared", payload);
        free(payload);
    }
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return http ? 0 : -1;
}

JNIEXPORT jint JNICALL ENGINE(nativeSetP2pDiagnosticsEnabled)(JNIEnv *env, jobject thiz, jlong h, jboolean v) {
    engine(h)->diagnostics = v;
    return 0;
}

JNIEXPORT jstring JNICALL ENGINE(nativeGetP2pDiagnosticsSnapshotJson)(JNIEnv *env, jobject thiz, jlong h) {
    return NULL;
}

JNIEXPORT jint JNICALL ENGINE(nativeAuth)(JNIEnv *env, jobject thiz, jlong h,
        jstring id, jstring pw, jstring cid, jstring stream, jstring lang) {
    emit(env, thiz, "emitInited", "{\"inited\":true}");
    emit(env, thiz, "emitAuthOk", "{\"auth\":\"ok\"}");
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeStartTvbus)(JNIEnv *env, jobject thiz, jlong h,
        jstring user, jstring player, jstring number) { return -1; }

JNIEXPORT jint JNICALL ENGINE(nativeSetTVListener)(JNIEnv *env, jobject thiz, jlong h, jobject listener) {
    engine_t *e = engine(h);
    if (e->listener != NULL) (*env)->DeleteGlobalRef(env, e->listener);
    e->listener = listener == NULL ? NULL : (*env)->NewGlobalRef(env, listener);
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeStartPeerP2P)(JNIEnv *env, jobject thiz, jlong h,
        jstring sharer, jstring password, jint local_port, jint remote_port) { return -1; }

JNIEXPORT jint JNICALL ENGINE(nativeStop)(JNIEnv *env, jobject thiz, jlong h) {
    emit(env, thiz, "emitStop", "{\"stop\":true}");
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeQuit)(JNIEnv *env, jobject thiz, jlong h) {
    emit(env, thiz, "emitQuit", "{\"quit\":true}");
    return 0;
}

/* ---------- com.example.binp2p.BinP2P ---------- */

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t quit_signal;
    int quit;
} session_t;

static session_t *session(jlong handle) { return (session_t *) (intptr_t) handle; }

#define SESSION(name) Java_com_example_binp2p_BinP2P_##name

JNIEXPORT jlong JNICALL SESSION(nativeCreate)(JNIEnv *env, jobject thiz) {
    session_t *s = calloc(1, sizeof(session_t));
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->quit_signal, NULL);
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL SESSION(nativeInit)(JNIEnv *env, jobject thiz, jlong h, jstring config,
        jstring active, jlong active_length, jlong cache_size, jint play_cache_size, jint players) {
    emit(env, thiz, "onInited", "{\"inited\":true}");
    return 0;
}

JNIEXPORT jint JNICALL SESSION(nativeRun)(JNIEnv *env, jobject thiz, jlong h) {
    session_t *s = session(h);
    emit(env, thiz, "onStart", "{\"start\":true}");
    pthread_mutex_lock(&s->lock);
    while (!s->quit) pthread_cond_wait(&s->quit_signal, &s->lock);
    s->quit = 0;
    pthread_mutex_unlock(&s->lock);
    emit(env, thiz, "onStop", "{\"stop\":true}");
    return 0;
}

JNIEXPORT void JNICALL SESSION(nativeQuit)(JNIEnv *env, jobject thiz, jlong h) {
    session_t *s = session(h);
    if (s == NULL) return;
    pthread_mutex_lock(&s->lock);
    s->quit = 1;
    pthread_cond_broadcast(&s->quit_signal);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL SESSION(nativeDestroy)(JNIEnv *env, jobject thiz, jlong h) {
    session_t *s = session(h);
    pthread_mutex_destroy(&s->lock);
    pthread_cond_destroy(&s->quit_signal);
    free(s);
}

JNIEXPORT jint JNICALL SESSION(nativeGetPlayPort)(JNIEnv *env, jobject thiz, jlong h) { return 0; }
