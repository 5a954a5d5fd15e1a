/*
 * Stand-in for the old player's native library (the natives of
 * tv.velbedex.library.player.impl.PLNative), for development and tests. The real library fetched,
 * decoded and drew the stream itself; this one decodes nothing. It keeps the one player of the
 * process: createPlayer remembers the PLManager to call back and marks the player created,
 * startStreaming reports that no data is buffered yet (PLManager.bufferingProgress(0)), and
 * stopPlayer/release end the player. The surface, quality, seek, pause and 3D calls are accepted
 * and ignored. plInit answers an rpin of the form "rpin.<16 digits>", made once per process.
 * Built with the machine's gcc.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject listener;
static int created;
static char rpin[32];

JNIEXPORT jstring JNICALL Java_tv_velbedex_library_player_impl_PLNative_plInit(JNIEnv *env, jclass cls, jint sdkVersion, jstring dataDir) {
    pthread_mutex_lock(&lock);
    if (rpin[0] == 0) {
        srand((unsigned) time(NULL) ^ (unsigned) (size_t) &lock);
        snprintf(rpin, sizeof rpin, "rpin.%d%07d%08d", 1 + rand() % 9, rand() % 10000000, rand() % 100000000);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, rpin);
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_createPlayer(JNIEnv *env, jclass cls, jstring userId, jstring sessionId,
        jlong channelId, jint channelType, jstring channelPass, jobject manager, jboolean softwareAudioDecode, jboolean softwareVideoDecode,
        jint networkType, jint invitationType) {
    pthread_mutex_lock(&lock);
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = (*env)->NewGlobalRef(env, manager);
    created = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_tv_velbedex_library_player_impl_PLNative_playerCreated(JNIEnv *env, jclass cls) {
    return created ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_startStreaming(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jobject manager = listener == NULL ? NULL : (*env)->NewLocalRef(env, listener);
    pthread_mutex_unlock(&lock);
    if (manager == NULL) return;
    jclass type = (*env)->GetObjectClass(env, manager);
    jmethodID progress = (*env)->GetMethodID(env, type, "bufferingProgress", "(I)V");
    if (progress != NULL) (*env)->CallVoidMethod(env, manager, progress, 0);
    (*env)->DeleteLocalRef(env, type);
    (*env)->DeleteLocalRef(env, manager);
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_stopPlayer(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    created = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_release(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    created = 0;
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_stopStreaming(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_setSurfaceSize(JNIEnv *env, jclass cls, jint width, jint height, jint orientation) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_setTargetPointer(JNIEnv *env, jclass cls, jobject pointer) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_setSurfaceReady(JNIEnv *env, jclass cls, jboolean ready) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_pauseVideo(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_switchStreamToHigherQuality(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_switchStreamToLowerQuality(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_disableAndSwitchStream(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_seekTo(JNIEnv *env, jclass cls, jint position) {
}

JNIEXPORT void JNICALL Java_tv_velbedex_library_player_impl_PLNative_set3Dto2Dconversion(JNIEnv *env, jclass cls, jboolean enable) {
}
