/*
 * Stand-in for part of the app's native library "Native" (libNative), for development and tests:
 * tv.velbedex.recordtest.RecordTester.parseConfigFrames. It reads the MP4/3GP file a test
 * recording wrote and sets RecordTester.avc to the H.264 decoder configuration (the avcC record)
 * and RecordTester.asc to the AAC AudioSpecificConfig (from esds); each stays null when the file,
 * or that track, is missing. Linked into libNative together with the chat natives (chat.c).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static uint32_t be32(const uint8_t *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

/* The first box of the given type in [p, end), searched through the container boxes. */
static const uint8_t *find_box(const uint8_t *p, const uint8_t *end, const char *type, size_t *size, int depth) {
    static const char *containers[] = {"moov", "trak", "mdia", "minf", "stbl", NULL};
    while (depth < 8 && end - p >= 8) {
        uint64_t n = be32(p);
        size_t header = 8;
        if (n == 1 && end - p >= 16) {
            n = (uint64_t) be32(p + 8) << 32 | be32(p + 12);
            header = 16;
        } else if (n == 0) {
            n = (uint64_t) (end - p);
        }
        if (n < header || n > (uint64_t) (end - p)) return NULL;
        if (memcmp(p + 4, type, 4) == 0) {
            *size = (size_t) n - header;
            return p + header;
        }
        const uint8_t *found = NULL;
        if (memcmp(p + 4, "stsd", 4) == 0 && n >= header + 8) {
            /* sample descriptions: version/flags, count, then entries whose children follow the
             * fixed fields (78 bytes for video, 28 for audio) */
            const uint8_t *e = p + header + 8, *stop = p + n;
            while (!found && stop - e >= 8) {
                uint32_t en = be32(e);
                if (en < 8 || en > (uint64_t) (stop - e)) break;
                size_t skip = memcmp(e + 4, "avc1", 4) == 0 ? 78 : memcmp(e + 4, "mp4a", 4) == 0 ? 28 : 0;
                if (skip && en >= 8 + skip) found = find_box(e + 8 + skip, e + en, type, size, depth + 1);
                e += en;
            }
        } else {
            for (int i = 0; containers[i]; i++)
                if (memcmp(p + 4, containers[i], 4) == 0) found = find_box(p + header, p + n, type, size, depth + 1);
        }
        if (found) return found;
        p += n;
    }
    return NULL;
}

/* MPEG-4 descriptor: tag, length in up to 4 bytes of 7 bits. */
static const uint8_t *descriptor(const uint8_t *p, const uint8_t *end, int *tag, size_t *len) {
    if (end - p < 2) return NULL;
    *tag = *p++;
    *len = 0;
    for (int i = 0; i < 4 && p < end; i++) {
        uint8_t b = *p++;
        *len = *len << 7 | (b & 0x7f);
        if (!(b & 0x80)) break;
    }
    return *len <= (size_t) (end - p) ? p : NULL;
}

/* The DecoderSpecificInfo in an esds box body (after version/flags). */
static const uint8_t *audio_specific_config(const uint8_t *p, size_t size, size_t *len) {
    const uint8_t *end = p + size;
    int tag;
    if (size < 4 || !(p = descriptor(p + 4, end, &tag, len)) || tag != 3) return NULL;
    end = p + *len;
    if (end - p < 3) return NULL;
    uint8_t flags = p[2];
    p += 3;
    if (flags & 0x80) p += 2;
    if ((flags & 0x40) && p < end) p += 1 + *p;
    if (flags & 0x20) p += 2;
    if (p >= end || !(p = descriptor(p, end, &tag, len)) || tag != 4 || *len < 13) return NULL;
    end = p + *len;
    if (!(p = descriptor(p + 13, end, &tag, len)) || tag != 5) return NULL;
    return p;
}

static void set_field(JNIEnv *env, jclass cls, const char *name, const uint8_t *data, size_t len) {
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, "[B");
    if (!field) return;
    jbyteArray array = NULL;
    if (data && len > 0) {
        array = (*env)->NewByteArray(env, (jsize) len);
        if (!array) return;
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
    }
    (*env)->SetStaticObjectField(env, cls, field, array);
    if (array) (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL Java_tv_velbedex_recordtest_RecordTester_parseConfigFrames(JNIEnv *env, jclass cls, jstring fileName) {
    uint8_t *data = NULL;
    size_t size = 0;
    const char *path = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (f) {
        if (fseek(f, 0, SEEK_END) == 0) {
            long n = ftell(f);
            if (n > 0 && fseek(f, 0, SEEK_SET) == 0 && (data = malloc((size_t) n)) && fread(data, 1, (size_t) n, f) == (size_t) n)
                size = (size_t) n;
        }
        fclose(f);
    }
    size_t avc_len = 0, esds_len = 0, asc_len = 0;
    const uint8_t *avc = size ? find_box(data, data + size, "avcC", &avc_len, 0) : NULL;
    const uint8_t *esds = size ? find_box(data, data + size, "esds", &esds_len, 0) : NULL;
    const uint8_t *asc = esds ? audio_specific_config(esds, esds_len, &asc_len) : NULL;
    set_field(env, cls, "avc", avc, avc_len);
    set_field(env, cls, "asc", asc, asc_len);
    free(data);
}
