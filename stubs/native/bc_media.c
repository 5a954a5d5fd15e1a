/*
 * Stand-in for the broadcaster's native media library (libvelbedex23), for development and tests:
 * the natives of velbedex.bc.recorder.NativeMediaRecorder (one recorder at a time; while it is
 * started, the encoded H.264 and AAC frames go to the publishing RTMP session of bc_rtmp.c, and it
 * answers the encoder's bitrate) and velbedex.bc.encode.video.ColorSpaceConv.convertFrame (camera
 * YV12/NV21 to the encoder's planar/semi-planar YUV 4:2:0, cropped to the target's aspect ratio and
 * scaled). The software encoder path (previewCallback with raw camera frames) has no encoder here:
 * those frames are taken and not sent.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "bc.h"

/* velbedex.bc.NetworkType ordinals */
enum { NETWORK_NONE, NETWORK_MOBILE, NETWORK_WIFI };

typedef struct {
    int network_type;
    int preview_width, preview_height, encoded_width, encoded_height, frame_rate;
    int started;
    int muted;
} recorder_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* The live recorder; frames for any other handle are dropped. */
static recorder_t *current;

#define RECORDER(obj) ((recorder_t *) (intptr_t) (obj))

JNIEXPORT jlong JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_createNativeMediaRecorder(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    recorder_t *r = calloc(1, sizeof *r);
    pthread_mutex_lock(&lock);
    current = r;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_releaseNativeMediaRecorder(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    if (current == RECORDER(obj)) current = NULL;
    free(RECORDER(obj));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_setNetworkType(JNIEnv *env, jobject self, jlong obj, jint type) {
    (void) env;
    (void) self;
    if (obj) RECORDER(obj)->network_type = type;
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_setPreviewFrameParams(JNIEnv *env, jobject self, jlong obj,
        jint previewWidth, jint previewHeight, jint encodedWidth, jint encodedHeight, jint frameRate, jboolean useNewMediaApi) {
    (void) env;
    (void) self;
    (void) useNewMediaApi;
    if (!obj) return;
    recorder_t *r = RECORDER(obj);
    r->preview_width = previewWidth;
    r->preview_height = previewHeight;
    r->encoded_width = encodedWidth;
    r->encoded_height = encodedHeight;
    r->frame_rate = frameRate;
}

/*
 * The encoder's bitrate: about 0.1 bit per pixel of the encoded frames, capped by what the network
 * type carries.
 */
JNIEXPORT jint JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_getBitrate(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (!obj) return 0;
    recorder_t *r = RECORDER(obj);
    int cap = r->network_type == NETWORK_WIFI ? 2 * 1024 * 1024 : r->network_type == NETWORK_MOBILE ? 768 * 1024 : 256 * 1024;
    int64_t wanted = (int64_t) r->encoded_width * r->encoded_height * (r->frame_rate > 0 ? r->frame_rate : 25) / 10;
    return (jint) (wanted > 0 && wanted < cap ? wanted : cap);
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_muteAudioNative(JNIEnv *env, jobject self, jlong obj, jboolean mute) {
    (void) env;
    (void) self;
    if (obj) RECORDER(obj)->muted = mute ? 1 : 0;
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_startNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    if (obj) RECORDER(obj)->started = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_stopNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    if (obj) RECORDER(obj)->started = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_previewCallback(JNIEnv *env, jobject self, jlong obj, jbyteArray data) {
    (void) env;
    (void) self;
    (void) obj;
    (void) data;
}

static void post(JNIEnv *env, jlong obj, jbyteArray input, jint length, jlong timeStamp, int video) {
    if (!obj || !input) return;
    pthread_mutex_lock(&lock);
    int started = current == RECORDER(obj) && current->started;
    pthread_mutex_unlock(&lock);
    if (!started) return;
    jsize size = (*env)->GetArrayLength(env, input);
    if (length > size) length = size;
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    if (!bytes) return;
    if (video)
        bc_publish_h264((const uint8_t *) bytes, length, timeStamp);
    else
        bc_publish_aac((const uint8_t *) bytes, length, timeStamp);
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_postH264Frame(JNIEnv *env, jobject self, jlong obj,
        jbyteArray input, jint length, jlong timeStamp) {
    (void) self;
    post(env, obj, input, length, timeStamp, 1);
}

JNIEXPORT void JNICALL Java_velbedex_bc_recorder_NativeMediaRecorder_postAACFrame(JNIEnv *env, jobject self, jlong obj,
        jbyteArray input, jint length, jlong timeStamp) {
    (void) self;
    post(env, obj, input, length, timeStamp, 0);
}

/* ---- ColorSpaceConv: rows of its Table */

enum { YV12_TO_TI_SEMIPLANAR, YV12_TO_PLANAR, NV21_TO_PLANAR, NV21_TO_SEMIPLANAR };

#define ALIGN16(x) (((x) + 15) & ~15)

/*
 * Converts one camera frame; returns 0, or -1 for an unknown conversion or buffers too small. The
 * source is cropped to the middle part with the destination's aspect ratio, then scaled (nearest
 * pixel). YV12 rows are 16-byte aligned as the camera gives them.
 */
JNIEXPORT jint JNICALL Java_velbedex_bc_encode_video_ColorSpaceConv_convertFrame(JNIEnv *env, jclass cls, jbyteArray src,
        jbyteArray dst, jint csIdx, jint srcw, jint srch, jint dstw, jint dsth) {
    (void) cls;
    if (!src || !dst || csIdx < 0 || csIdx > NV21_TO_SEMIPLANAR || srcw < 2 || srch < 2 || dstw < 2 || dsth < 2) return -1;
    int yv12 = csIdx == YV12_TO_TI_SEMIPLANAR || csIdx == YV12_TO_PLANAR;
    int planar = csIdx == YV12_TO_PLANAR || csIdx == NV21_TO_PLANAR;
    int64_t ystride = yv12 ? ALIGN16(srcw) : srcw;
    int64_t cstride = yv12 ? ALIGN16(ystride / 2) : srcw;
    int64_t src_size = ystride * srch + (yv12 ? 2 * cstride * (srch / 2) : cstride * (srch / 2));
    int64_t dst_size = (int64_t) dstw * dsth + 2 * (int64_t) (dstw / 2) * (dsth / 2);
    if ((*env)->GetArrayLength(env, src) < src_size || (*env)->GetArrayLength(env, dst) < dst_size) return -1;

    /* crop window with the destination's aspect ratio */
    int cw = srcw, ch = srch;
    if ((int64_t) srcw * dsth > (int64_t) dstw * srch)
        cw = (int) ((int64_t) srch * dstw / dsth);
    else
        ch = (int) ((int64_t) srcw * dsth / dstw);
    int cx = (srcw - cw) / 2 & ~1, cy = (srch - ch) / 2 & ~1;

    uint8_t *s = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *d = s ? (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, dst, NULL) : NULL;
    if (!d) {
        if (s) (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
        return -1;
    }
    for (int y = 0; y < dsth; y++) {
        const uint8_t *row = s + (cy + (int64_t) y * ch / dsth) * ystride + cx;
        for (int x = 0; x < dstw; x++) d[(int64_t) y * dstw + x] = row[(int64_t) x * cw / dstw];
    }
    const uint8_t *chroma = s + ystride * srch;
    uint8_t *du = d + (int64_t) dstw * dsth;
    uint8_t *dv = du + (int64_t) (dstw / 2) * (dsth / 2);
    for (int y = 0; y < dsth / 2; y++) {
        int64_t sy = (cy + (int64_t) 2 * y * ch / dsth) / 2;
        for (int x = 0; x < dstw / 2; x++) {
            int64_t sx = (cx + (int64_t) 2 * x * cw / dstw) / 2;
            uint8_t u, v;
            if (yv12) { /* V plane, then U plane */
                v = chroma[sy * cstride + sx];
                u = chroma[cstride * (srch / 2) + sy * cstride + sx];
            } else { /* interleaved V,U */
                v = chroma[sy * cstride + 2 * sx];
                u = chroma[sy * cstride + 2 * sx + 1];
            }
            int64_t i = (int64_t) y * (dstw / 2) + x;
            if (planar) {
                du[i] = u;
                dv[i] = v;
            } else { /* interleaved U,V */
                du[2 * i] = u;
                du[2 * i + 1] = v;
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return 0;
}
