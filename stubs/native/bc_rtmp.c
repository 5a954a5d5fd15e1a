/*
 * Stand-in for the broadcaster's native RTMP library (libvelbedex23), for development and tests:
 * the natives of velbedex.bc.rtmp.RTMPSession and velbedex.bc.rtmp.RtmpC, and the sending side of
 * the recorder's media (bc.h).
 *
 * Each session publishes to the RTMP ingest of the replacement server (stubs/server RtmpIngest)
 * with plain RTMP: handshake, chunk stream, the AMF0 commands connect (app "live", the session id as
 * extra argument), createStream and publish (stream name = channel id), then FLV audio and video
 * messages. The broadcast and record controls are AMF0 commands on the stream: startBroadcast,
 * stopBroadcast, startRecord, stopRecord, saveRecord(fileName, user, title, description) and
 * dropRecord(fileName). The server answers with _result/_error, onStatus and the commands
 * onRecordStarted(fileName), onRecordReady(fileName), onRecordSaved(fileName),
 * onRecordDropped(fileName) and onViewerCountChanged(broadcasting, count), which are called back
 * on the Java session from the connection's own thread.
 *
 * The host comes from setFlashServerNative; the port is the system property tv.velbedex.rtmp.port
 * (default 1935).
 */
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "bc.h"

#define DEFAULT_PORT 1935
#define OUT_CHUNK 4096
#define MAX_CSID 128
#define MAX_MESSAGE (16 * 1024 * 1024)
#define RECORD_WAIT_SECONDS 5
#define HANDSHAKE 1536

#define CSID_CONTROL 2
#define CSID_COMMAND 3
#define CSID_AUDIO 4
#define CSID_VIDEO 6
#define CSID_STREAM 8

/* ---- byte buffer and AMF0 writers */

typedef struct {
    uint8_t *p;
    size_t len, cap;
    int oom;
} buf_t;

static void buf_put(buf_t *b, const void *d, size_t n) {
    if (b->oom || n == 0) return;
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n) cap *= 2;
        uint8_t *p = realloc(b->p, cap);
        if (!p) {
            b->oom = 1;
            return;
        }
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->len, d, n);
    b->len += n;
}

static void buf_u8(buf_t *b, unsigned v) {
    uint8_t c = (uint8_t) v;
    buf_put(b, &c, 1);
}

static void buf_be16(buf_t *b, unsigned v) {
    buf_u8(b, v >> 8);
    buf_u8(b, v);
}

static void buf_be24(buf_t *b, uint32_t v) {
    buf_u8(b, v >> 16);
    buf_u8(b, v >> 8);
    buf_u8(b, v);
}

static void buf_be32(buf_t *b, uint32_t v) {
    buf_be16(b, v >> 16);
    buf_be16(b, v & 0xffff);
}

static void buf_free(buf_t *b) {
    free(b->p);
    memset(b, 0, sizeof *b);
}

static void amf_num(buf_t *b, double d) {
    uint64_t u;
    memcpy(&u, &d, 8);
    buf_u8(b, 0);
    for (int i = 7; i >= 0; i--) buf_u8(b, (unsigned) (u >> (i * 8)));
}

static void amf_key(buf_t *b, const char *s) {
    size_t n = strlen(s);
    if (n > 0xffff) n = 0xffff;
    buf_be16(b, (unsigned) n);
    buf_put(b, s, n);
}

static void amf_str(buf_t *b, const char *s) {
    buf_u8(b, 2);
    amf_key(b, s ? s : "");
}

static void amf_null(buf_t *b) {
    buf_u8(b, 5);
}

static void amf_obj_end(buf_t *b) {
    buf_be16(b, 0);
    buf_u8(b, 9);
}

/* ---- AMF0 reader */

typedef struct {
    const uint8_t *p, *end;
} rd_t;

static int rd_str(rd_t *r, char *out, size_t cap) {
    if (r->end - r->p < 3 || r->p[0] != 2) return -1;
    size_t n = ((size_t) r->p[1] << 8) | r->p[2];
    if ((size_t) (r->end - r->p - 3) < n) return -1;
    if (out && cap) {
        size_t m = n < cap - 1 ? n : cap - 1;
        memcpy(out, r->p + 3, m);
        out[m] = 0;
    }
    r->p += 3 + n;
    return 0;
}

static int rd_num(rd_t *r, double *d) {
    if (r->end - r->p < 9 || r->p[0] != 0) return -1;
    uint64_t u = 0;
    for (int i = 1; i <= 8; i++) u = (u << 8) | r->p[i];
    memcpy(d, &u, 8);
    r->p += 9;
    return 0;
}

static int rd_bool(rd_t *r, int *v) {
    if (r->end - r->p < 2 || r->p[0] != 1) return -1;
    *v = r->p[1] != 0;
    r->p += 2;
    return 0;
}

static int rd_skip(rd_t *r, int depth);

/* Object members up to the end marker; the string value of member key (if given) goes to out. */
static int rd_members(rd_t *r, int depth, const char *key, char *out, size_t cap) {
    for (;;) {
        if (r->end - r->p < 2) return -1;
        size_t n = ((size_t) r->p[0] << 8) | r->p[1];
        r->p += 2;
        if (n == 0 && r->p < r->end && *r->p == 9) {
            r->p++;
            return 0;
        }
        if ((size_t) (r->end - r->p) < n) return -1;
        int wanted = key && strlen(key) == n && memcmp(r->p, key, n) == 0;
        r->p += n;
        if (wanted && r->p < r->end && *r->p == 2) {
            if (rd_str(r, out, cap)) return -1;
        } else if (rd_skip(r, depth + 1)) {
            return -1;
        }
    }
}

static int rd_skip(rd_t *r, int depth) {
    if (depth > 16 || r->p >= r->end) return -1;
    int type = *r->p++;
    size_t left = (size_t) (r->end - r->p);
    switch (type) {
        case 0: /* number */
            if (left < 8) return -1;
            r->p += 8;
            return 0;
        case 1: /* boolean */
            if (left < 1) return -1;
            r->p += 1;
            return 0;
        case 2: { /* string */
            if (left < 2) return -1;
            size_t n = ((size_t) r->p[0] << 8) | r->p[1];
            if (left - 2 < n) return -1;
            r->p += 2 + n;
            return 0;
        }
        case 3: /* object */
            return rd_members(r, depth, NULL, NULL, 0);
        case 5: /* null */
        case 6: /* undefined */
            return 0;
        case 8: /* ECMA array */
            if (left < 4) return -1;
            r->p += 4;
            return rd_members(r, depth, NULL, NULL, 0);
        case 10: { /* strict array */
            if (left < 4) return -1;
            uint32_t n = ((uint32_t) r->p[0] << 24) | ((uint32_t) r->p[1] << 16) | ((uint32_t) r->p[2] << 8) | r->p[3];
            r->p += 4;
            for (uint32_t i = 0; i < n; i++)
                if (rd_skip(r, depth + 1)) return -1;
            return 0;
        }
        case 11: /* date */
            if (left < 10) return -1;
            r->p += 10;
            return 0;
        case 12: { /* long string */
            if (left < 4) return -1;
            uint32_t n = ((uint32_t) r->p[0] << 24) | ((uint32_t) r->p[1] << 16) | ((uint32_t) r->p[2] << 8) | r->p[3];
            if (left - 4 < n) return -1;
            r->p += 4 + n;
            return 0;
        }
        default:
            return -1;
    }
}

/* ---- sessions and connections
 *
 * One global lock guards the reference counts, the session state and the connection flags; socket
 * writes have a lock per connection. A connection belongs to its reader thread and is freed (its
 * socket closed) when the last reference goes.
 */

typedef struct session session_t;

typedef struct conn {
    session_t *s;
    int refs;
    int fd;
    int stopped;   /* stopped from Java: no more callbacks */
    int reported;  /* an error was already called back */
    int published;
    uint32_t stream_id;
    pthread_mutex_t send_lock;
    char host[256];
    int port;
    char session_id[256];
    char stream_name[128];
} conn_t;

struct session {
    int refs;
    jobject self;
    char host[256];
    conn_t *conn;
    int broadcasting;
    int recording;
    int connection_status;
    int soft_reconnect, hard_reconnect;
    char file_name[256];
    int record_waiting; /* stopRecordAndWaitNative waits for the server's onRecordReady */
    int record_ready;
    /* media */
    uint8_t avc_config[1024];
    int avc_config_len;
    int video_header_sent;
    uint8_t asc[16];
    int asc_len;
    int audio_header_sent;
    int64_t ts_base;
};

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
/* The newest session: the one the recorder's media goes to. */
static session_t *publisher;
/* Client identity from RtmpC.init, sent in the connect command's flashVer. */
static char flash_ver[256] = "VELBEDEX";

static JNIEnv *env_of_thread(void) {
    JNIEnv *env = NULL;
    if (vm) (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

/* Call with lock held. */
static void session_unref_locked(session_t *s) {
    if (--s->refs > 0) return;
    if (publisher == s) publisher = NULL;
    JNIEnv *env = env_of_thread();
    if (env && s->self) (*env)->DeleteGlobalRef(env, s->self);
    free(s);
}

/* Call with lock held. */
static void conn_unref_locked(conn_t *c) {
    if (--c->refs > 0) return;
    if (c->fd >= 0) close(c->fd);
    pthread_mutex_destroy(&c->send_lock);
    session_unref_locked(c->s);
    free(c);
}

static void conn_unref(conn_t *c) {
    pthread_mutex_lock(&lock);
    conn_unref_locked(c);
    pthread_mutex_unlock(&lock);
}

/* The session's connection if it is published, with a reference; call with lock held. */
static conn_t *published_conn_locked(session_t *s) {
    conn_t *c = s->conn;
    if (!c || c->stopped || !c->published) return NULL;
    c->refs++;
    return c;
}

static int send_all(int fd, const uint8_t *p, size_t n) {
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        p += k;
        n -= (size_t) k;
    }
    return 0;
}

static int read_full(int fd, void *p, size_t n) {
    uint8_t *q = p;
    while (n > 0) {
        ssize_t k = recv(fd, q, n, 0);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        q += k;
        n -= (size_t) k;
    }
    return 0;
}

/* One RTMP message: a type-0 chunk header, then type-3 continuation chunks. */
static int conn_send(conn_t *c, int csid, int type, uint32_t sid, uint32_t ts, const uint8_t *payload, size_t len) {
    buf_t b = {0};
    int ext = ts >= 0xffffff;
    buf_u8(&b, (unsigned) csid);
    buf_be24(&b, ext ? 0xffffff : ts);
    buf_be24(&b, (uint32_t) len);
    buf_u8(&b, (unsigned) type);
    buf_u8(&b, sid);
    buf_u8(&b, sid >> 8);
    buf_u8(&b, sid >> 16);
    buf_u8(&b, sid >> 24);
    if (ext) buf_be32(&b, ts);
    for (size_t off = 0; off < len;) {
        if (off) {
            buf_u8(&b, 0xc0 | (unsigned) csid);
            if (ext) buf_be32(&b, ts);
        }
        size_t n = len - off < OUT_CHUNK ? len - off : OUT_CHUNK;
        buf_put(&b, payload + off, n);
        off += n;
    }
    int r = -1;
    if (!b.oom) {
        pthread_mutex_lock(&c->send_lock);
        r = send_all(c->fd, b.p, b.len);
        pthread_mutex_unlock(&c->send_lock);
    }
    buf_free(&b);
    return r;
}

static int send_command(conn_t *c, uint32_t sid, buf_t *body) {
    int r = body->oom ? -1 : conn_send(c, sid ? CSID_STREAM : CSID_COMMAND, 20, sid, 0, body->p, body->len);
    buf_free(body);
    return r;
}

/* A command on the published stream of the session: name(0, null, args...). */
static void stream_command(session_t *s, const char *name, int argc, const char **argv) {
    pthread_mutex_lock(&lock);
    conn_t *c = published_conn_locked(s);
    pthread_mutex_unlock(&lock);
    if (!c) return;
    buf_t b = {0};
    amf_str(&b, name);
    amf_num(&b, 0);
    amf_null(&b);
    for (int i = 0; i < argc; i++) amf_str(&b, argv[i]);
    send_command(c, c->stream_id, &b);
    conn_unref(c);
}

/* ---- calls back into the Java session */

static void callback(JNIEnv *env, conn_t *c, const char *name, const char *sig, ...) {
    pthread_mutex_lock(&lock);
    int stopped = c->stopped;
    jobject self = c->s->self;
    pthread_mutex_unlock(&lock);
    if (stopped || !env) return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, self, mid, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void callback_string(JNIEnv *env, conn_t *c, const char *name, const char *value) {
    if (!env) return;
    jstring s = (*env)->NewStringUTF(env, value);
    callback(env, c, name, "(Ljava/lang/String;)V", s);
    if (s) (*env)->DeleteLocalRef(env, s);
}

/* An error ends the connection; it is called back once, unless Java stopped the connection. */
static void report_error(JNIEnv *env, conn_t *c, int code) {
    pthread_mutex_lock(&lock);
    int report = !c->reported;
    c->reported = 1;
    int published = c->published;
    pthread_mutex_unlock(&lock);
    if (!report) return;
    if (published)
        callback(env, c, "onStreamError", "()V");
    else
        callback(env, c, "onConnectionError", "(I)V", (jint) code);
}

/* ---- the connection's thread */

static int open_socket(conn_t *c) {
    char port[16];
    snprintf(port, sizeof port, "%d", c->port);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(c->host, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (struct addrinfo *a = res; a; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        pthread_mutex_lock(&lock);
        int stopped = c->stopped;
        c->fd = fd;
        pthread_mutex_unlock(&lock);
        if (stopped) break;
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        pthread_mutex_lock(&lock);
        c->fd = -1;
        pthread_mutex_unlock(&lock);
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int handshake(conn_t *c) {
    uint8_t *out = calloc(1, 1 + HANDSHAKE);
    uint8_t *in = malloc(1 + 2 * HANDSHAKE);
    int r = -1;
    if (out && in) {
        out[0] = 3;
        uint32_t t = (uint32_t) time(NULL);
        out[1] = t >> 24;
        out[2] = t >> 16;
        out[3] = t >> 8;
        out[4] = t;
        for (int i = 9; i < 1 + HANDSHAKE; i++) out[i] = (uint8_t) rand();
        if (send_all(c->fd, out, 1 + HANDSHAKE) == 0 && read_full(c->fd, in, 1 + 2 * HANDSHAKE) == 0 && in[0] == 3)
            r = send_all(c->fd, in + 1, HANDSHAKE); /* C2 echoes S1 */
    }
    free(out);
    free(in);
    return r;
}

static int send_connect(conn_t *c) {
    uint8_t size[4] = {OUT_CHUNK >> 24, (OUT_CHUNK >> 16) & 0xff, (OUT_CHUNK >> 8) & 0xff, OUT_CHUNK & 0xff};
    if (conn_send(c, CSID_CONTROL, 1, 0, 0, size, 4)) return -1;
    char tc_url[400];
    snprintf(tc_url, sizeof tc_url, "rtmp://%s:%d/live", c->host, c->port);
    buf_t b = {0};
    amf_str(&b, "connect");
    amf_num(&b, 1);
    buf_u8(&b, 3);
    amf_key(&b, "app");
    amf_str(&b, "live");
    amf_key(&b, "type");
    amf_str(&b, "nonprivate");
    amf_key(&b, "flashVer");
    pthread_mutex_lock(&lock);
    amf_str(&b, flash_ver);
    pthread_mutex_unlock(&lock);
    amf_key(&b, "tcUrl");
    amf_str(&b, tc_url);
    amf_obj_end(&b);
    amf_str(&b, c->session_id);
    return send_command(c, 0, &b);
}

/* publish(0, null, stream name, "live"); the ingest answers onStatus NetStream.Publish.Start. */
static int send_publish(conn_t *c) {
    buf_t b = {0};
    amf_str(&b, "publish");
    amf_num(&b, 0);
    amf_null(&b);
    amf_str(&b, c->stream_name);
    amf_str(&b, "live");
    return send_command(c, c->stream_id, &b);
}

/* Returns non-zero when the connection is to end. */
static int on_command(JNIEnv *env, conn_t *c, const uint8_t *p, size_t len) {
    rd_t r = {p, p + len};
    char name[64];
    double txn = 0;
    if (rd_str(&r, name, sizeof name) || rd_num(&r, &txn)) return 0;
    session_t *s = c->s;

    if (strcmp(name, "_result") == 0) {
        if (txn == 1) {
            callback(env, c, "onConnectionSuccess", "()V");
            buf_t b = {0};
            amf_str(&b, "createStream");
            amf_num(&b, 2);
            amf_null(&b);
            return send_command(c, 0, &b);
        }
        if (txn == 2) {
            double id = 0;
            if (rd_skip(&r, 0) || rd_num(&r, &id)) return 1;
            c->stream_id = (uint32_t) id;
            return send_publish(c);
        }
    } else if (strcmp(name, "_error") == 0) {
        report_error(env, c, (int) txn);
        return 1;
    } else if (strcmp(name, "onStatus") == 0) {
        char code[128] = "";
        if (rd_skip(&r, 0) || r.p >= r.end || *r.p != 3) return 0;
        r.p++;
        rd_members(&r, 0, "code", code, sizeof code);
        if (strcmp(code, "NetStream.Publish.Start") == 0) {
            pthread_mutex_lock(&lock);
            c->published = 1;
            s->video_header_sent = 0;
            s->audio_header_sent = 0;
            pthread_mutex_unlock(&lock);
            callback(env, c, "onStreamPublished", "()V");
        } else if (strncmp(code, "NetStream.Publish.", 18) == 0) {
            report_error(env, c, 2);
            return 1;
        }
    } else if (strcmp(name, "onRecordStarted") == 0) {
        char file[256];
        if (rd_skip(&r, 0) || rd_str(&r, file, sizeof file)) return 0;
        pthread_mutex_lock(&lock);
        snprintf(s->file_name, sizeof s->file_name, "%s", file);
        pthread_mutex_unlock(&lock);
        callback_string(env, c, "onRecordStarted", file);
    } else if (strcmp(name, "onRecordReady") == 0) {
        /* a waiting stopRecordAndWaitNative calls back itself, before it returns */
        pthread_mutex_lock(&lock);
        int waiting = s->record_waiting;
        s->record_ready = 1;
        pthread_cond_broadcast(&cond);
        pthread_mutex_unlock(&lock);
        if (!waiting) callback(env, c, "onRecordReady", "()V");
    } else if (strcmp(name, "onRecordSaved") == 0) {
        char file[256];
        if (rd_skip(&r, 0) || rd_str(&r, file, sizeof file)) return 0;
        callback_string(env, c, "onRecordSaved", file);
    } else if (strcmp(name, "onRecordDropped") == 0) {
        callback(env, c, "onRecordDropped", "()V");
    } else if (strcmp(name, "onViewerCountChanged") == 0) {
        int broadcasting = 0;
        double count = 0;
        if (rd_skip(&r, 0) || rd_bool(&r, &broadcasting) || rd_num(&r, &count)) return 0;
        callback(env, c, "onViewerCountChanged", "(ZI)V", (jboolean) broadcasting, (jint) count);
    }
    return 0;
}

typedef struct {
    uint32_t len, type, cap, got;
    int ext;
    uint8_t *buf;
} chunk_state_t;

static void read_messages(JNIEnv *env, conn_t *c) {
    chunk_state_t *cs = calloc(MAX_CSID, sizeof *cs);
    uint32_t in_chunk = 128;
    if (!cs) return;
    for (;;) {
        uint8_t h, m[11];
        if (read_full(c->fd, &h, 1)) break;
        int fmt = h >> 6;
        uint32_t csid = h & 0x3f;
        if (csid == 0) {
            if (read_full(c->fd, m, 1)) break;
            csid = 64 + m[0];
        } else if (csid == 1) {
            if (read_full(c->fd, m, 2)) break;
            csid = 64 + m[0] + 256u * m[1];
        }
        if (csid >= MAX_CSID) break;
        chunk_state_t *st = &cs[csid];
        static const int header_len[4] = {11, 7, 3, 0};
        if (header_len[fmt] && read_full(c->fd, m, (size_t) header_len[fmt])) break;
        if (fmt < 3) st->ext = ((uint32_t) m[0] << 16 | (uint32_t) m[1] << 8 | m[2]) == 0xffffff;
        if (fmt < 2) {
            st->len = (uint32_t) m[3] << 16 | (uint32_t) m[4] << 8 | m[5];
            st->type = m[6];
            st->got = 0;
        }
        if (st->ext && read_full(c->fd, m, 4)) break;
        if (st->len > MAX_MESSAGE) break;
        if (st->cap < st->len) {
            uint8_t *p = realloc(st->buf, st->len);
            if (!p) break;
            st->buf = p;
            st->cap = st->len;
        }
        uint32_t n = st->len - st->got < in_chunk ? st->len - st->got : in_chunk;
        if (n && read_full(c->fd, st->buf + st->got, n)) break;
        st->got += n;
        if (st->got < st->len) continue;
        st->got = 0;
        if (st->type == 1 && st->len >= 4) {
            in_chunk = ((uint32_t) st->buf[0] << 24 | (uint32_t) st->buf[1] << 16 | (uint32_t) st->buf[2] << 8 | st->buf[3]) & 0x7fffffff;
            if (in_chunk == 0) break;
        } else if (st->type == 20) {
            if (on_command(env, c, st->buf, st->len)) break;
        }
    }
    for (int i = 0; i < MAX_CSID; i++) free(cs[i].buf);
    free(cs);
}

static void *connection_main(void *arg) {
    conn_t *c = arg;
    JNIEnv *env = NULL;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    if (open_socket(c) < 0 || handshake(c) || send_connect(c))
        report_error(env, c, 1);
    else
        read_messages(env, c);
    report_error(env, c, 0);
    pthread_mutex_lock(&lock);
    session_t *s = c->s;
    if (s->conn == c) {
        s->conn = NULL;
        pthread_cond_broadcast(&cond);
    }
    conn_unref_locked(c);
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Ends the session's connection without callbacks; call with lock held. */
static void stop_connection_locked(session_t *s) {
    conn_t *c = s->conn;
    if (!c) return;
    s->conn = NULL;
    c->stopped = 1;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_cond_broadcast(&cond);
}

static void stop_connection(jlong obj) {
    if (!obj) return;
    pthread_mutex_lock(&lock);
    stop_connection_locked((session_t *) (intptr_t) obj);
    pthread_mutex_unlock(&lock);
}

static void copy_jstring(JNIEnv *env, jstring js, char *out, size_t cap) {
    out[0] = 0;
    if (!js) return;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    if (!s) return;
    snprintf(out, cap, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

static int port_setting(JNIEnv *env) {
    int port = DEFAULT_PORT;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (!sys) {
        (*env)->ExceptionClear(env);
        return port;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "tv.velbedex.rtmp.port");
    jstring value = get && key ? (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (value) {
        char text[16];
        copy_jstring(env, value, text, sizeof text);
        int p = atoi(text);
        if (p > 0 && p < 65536) port = p;
        (*env)->DeleteLocalRef(env, value);
    }
    if (key) (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return port;
}

/* ---- media from the recorder (bc.h) */

/* The running publisher with a reference to its published connection, or NULL; call with lock held. */
static conn_t *media_conn_locked(session_t **out) {
    session_t *s = publisher;
    *out = s;
    if (!s || !s->broadcasting) return NULL;
    return published_conn_locked(s);
}

/* Milliseconds since the first frame of this broadcast; call with lock held. */
static uint32_t stream_time_locked(session_t *s, int64_t ts_ms) {
    if (s->ts_base < 0 || ts_ms < s->ts_base) s->ts_base = ts_ms;
    return (uint32_t) (ts_ms - s->ts_base);
}

/* The NAL at p ends before the next start code (00 00 01 or 00 00 00 01), or at end; next is set past that start code. */
static const uint8_t *nal_end(const uint8_t *p, const uint8_t *end, const uint8_t **next) {
    for (const uint8_t *q = p; q + 3 <= end; q++) {
        if (q[0] == 0 && q[1] == 0 && q[2] == 1) {
            *next = q + 3;
            return q > p && q[-1] == 0 ? q - 1 : q;
        }
    }
    *next = end;
    return end;
}

void bc_publish_h264(const uint8_t *data, int len, int64_t ts_ms) {
    const uint8_t *end = data + len, *p, *sps = NULL, *pps = NULL;
    size_t sps_len = 0, pps_len = 0;
    buf_t frame = {0};
    int key = 0;
    /* a buffer without a start code is a single NAL */
    const uint8_t *first = data;
    nal_end(data, end, &first);
    p = first < end ? first : data;
    while (p < end) {
        const uint8_t *next = end;
        const uint8_t *e = first < end ? nal_end(p, end, &next) : end;
        size_t n = (size_t) (e - p);
        if (n > 0) {
            int type = p[0] & 0x1f;
            if (type == 7) {
                sps = p;
                sps_len = n;
            } else if (type == 8) {
                pps = p;
                pps_len = n;
            } else if (type != 9) {
                if (type == 5) key = 1;
                buf_be32(&frame, (uint32_t) n);
                buf_put(&frame, p, n);
            }
        }
        p = next;
    }

    buf_t header = {0}, tag = {0};
    session_t *s;
    pthread_mutex_lock(&lock);
    if (publisher && sps && pps && sps_len >= 4 && 11 + sps_len + pps_len <= sizeof publisher->avc_config) {
        /* AVCDecoderConfigurationRecord */
        uint8_t *a = publisher->avc_config;
        size_t i = 0;
        a[i++] = 1;
        a[i++] = sps[1];
        a[i++] = sps[2];
        a[i++] = sps[3];
        a[i++] = 0xff;
        a[i++] = 0xe1;
        a[i++] = (uint8_t) (sps_len >> 8);
        a[i++] = (uint8_t) sps_len;
        memcpy(a + i, sps, sps_len);
        i += sps_len;
        a[i++] = 1;
        a[i++] = (uint8_t) (pps_len >> 8);
        a[i++] = (uint8_t) pps_len;
        memcpy(a + i, pps, pps_len);
        i += pps_len;
        publisher->avc_config_len = (int) i;
        publisher->video_header_sent = 0;
    }
    conn_t *c = media_conn_locked(&s);
    uint32_t ts = 0;
    if (c) {
        ts = stream_time_locked(s, ts_ms);
        if (!s->video_header_sent && s->avc_config_len) {
            buf_u8(&header, 0x17);
            buf_u8(&header, 0);
            buf_be24(&header, 0);
            buf_put(&header, s->avc_config, (size_t) s->avc_config_len);
            s->video_header_sent = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (c) {
        if (header.len) conn_send(c, CSID_VIDEO, 9, c->stream_id, ts, header.p, header.len);
        if (frame.len) {
            buf_u8(&tag, key ? 0x17 : 0x27);
            buf_u8(&tag, 1);
            buf_be24(&tag, 0);
            buf_put(&tag, frame.p, frame.len);
            if (!tag.oom) conn_send(c, CSID_VIDEO, 9, c->stream_id, ts, tag.p, tag.len);
        }
        conn_unref(c);
    }
    buf_free(&header);
    buf_free(&tag);
    buf_free(&frame);
}

void bc_publish_aac(const uint8_t *data, int len, int64_t ts_ms) {
    buf_t tag = {0};
    session_t *s;
    int config = len == 2;
    pthread_mutex_lock(&lock);
    if (publisher && config) {
        memcpy(publisher->asc, data, 2);
        publisher->asc_len = 2;
        publisher->audio_header_sent = 0;
    }
    conn_t *c = media_conn_locked(&s);
    uint32_t ts = 0;
    if (c) {
        ts = stream_time_locked(s, ts_ms);
        if (!s->audio_header_sent && s->asc_len) {
            buf_u8(&tag, 0xaf);
            buf_u8(&tag, 0);
            buf_put(&tag, s->asc, (size_t) s->asc_len);
            s->audio_header_sent = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (c) {
        if (tag.len) conn_send(c, CSID_AUDIO, 8, c->stream_id, ts, tag.p, tag.len);
        if (!config && len > 0) {
            buf_free(&tag);
            buf_u8(&tag, 0xaf);
            buf_u8(&tag, 1);
            buf_put(&tag, data, (size_t) len);
            if (!tag.oom) conn_send(c, CSID_AUDIO, 8, c->stream_id, ts, tag.p, tag.len);
        }
        conn_unref(c);
    }
    buf_free(&tag);
}

/* ---- velbedex.bc.rtmp.RTMPSession natives */

#define SESSION(obj) ((session_t *) (intptr_t) (obj))

JNIEXPORT jlong JNICALL Java_velbedex_bc_rtmp_RTMPSession_createNativeRtmpSession(JNIEnv *env, jobject self, jboolean hls) {
    (void) hls;
    if (!vm) (*env)->GetJavaVM(env, &vm);
    session_t *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->refs = 1;
    s->self = (*env)->NewGlobalRef(env, self);
    s->ts_base = -1;
    pthread_mutex_lock(&lock);
    publisher = s;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_releaseNativeRtmpSession(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (!obj) return;
    pthread_mutex_lock(&lock);
    session_t *s = SESSION(obj);
    stop_connection_locked(s);
    if (publisher == s) publisher = NULL;
    session_unref_locked(s);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_setFlashServerNative(JNIEnv *env, jobject self, jlong obj, jstring host) {
    (void) self;
    if (!obj) return;
    char h[256];
    copy_jstring(env, host, h, sizeof h);
    pthread_mutex_lock(&lock);
    snprintf(SESSION(obj)->host, sizeof SESSION(obj)->host, "%s", h);
    pthread_mutex_unlock(&lock);
}

/* Starts connecting in the background; the outcome comes as onConnectionSuccess/onStreamPublished or onConnectionError. */
JNIEXPORT jboolean JNICALL Java_velbedex_bc_rtmp_RTMPSession_initRtmpClientNative(JNIEnv *env, jobject self, jlong obj,
        jstring sessionId, jstring streamName, jboolean enableReconnect, jboolean force) {
    (void) self;
    (void) enableReconnect;
    (void) force;
    if (!obj) return JNI_FALSE;
    session_t *s = SESSION(obj);
    conn_t *c = calloc(1, sizeof *c);
    if (!c) return JNI_FALSE;
    c->fd = -1;
    c->refs = 1;
    c->port = port_setting(env);
    copy_jstring(env, sessionId, c->session_id, sizeof c->session_id);
    copy_jstring(env, streamName, c->stream_name, sizeof c->stream_name);
    pthread_mutex_init(&c->send_lock, NULL);
    pthread_mutex_lock(&lock);
    if (!s->host[0]) {
        pthread_mutex_unlock(&lock);
        pthread_mutex_destroy(&c->send_lock);
        free(c);
        return JNI_FALSE;
    }
    snprintf(c->host, sizeof c->host, "%s", s->host);
    stop_connection_locked(s);
    c->s = s;
    s->refs++;
    s->conn = c;
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int failed = pthread_create(&thread, &attr, connection_main, c);
    pthread_attr_destroy(&attr);
    if (failed) {
        s->conn = NULL;
        conn_unref_locked(c);
    }
    pthread_mutex_unlock(&lock);
    return failed ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_stopRtmpClientNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    stop_connection(obj);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_releaseRtmpClientNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    stop_connection(obj);
}

/* The connection is dropped; RTMPSession connects again itself. */
JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_forceReconnectNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    stop_connection(obj);
}

static void set_flag(jlong obj, size_t offset, jboolean value) {
    if (!obj) return;
    pthread_mutex_lock(&lock);
    *(int *) ((char *) SESSION(obj) + offset) = value ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_setSoftReconnectStatusNative(JNIEnv *env, jobject self, jlong obj, jboolean on) {
    (void) env;
    (void) self;
    set_flag(obj, offsetof(session_t, soft_reconnect), on);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_setHardReconnectStatusNative(JNIEnv *env, jobject self, jlong obj, jboolean on) {
    (void) env;
    (void) self;
    set_flag(obj, offsetof(session_t, hard_reconnect), on);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_setRecordingStatusNative(JNIEnv *env, jobject self, jlong obj, jboolean on) {
    (void) env;
    (void) self;
    set_flag(obj, offsetof(session_t, recording), on);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_setConnectionStatusNative(JNIEnv *env, jobject self, jlong obj, jboolean on) {
    (void) env;
    (void) self;
    set_flag(obj, offsetof(session_t, connection_status), on);
}

/* Media reaches the server only while broadcasting; a new broadcast starts its clock and headers anew. */
JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_setBroadcastingStatusNative(JNIEnv *env, jobject self, jlong obj, jboolean on) {
    (void) env;
    (void) self;
    if (!obj) return;
    pthread_mutex_lock(&lock);
    session_t *s = SESSION(obj);
    if (on && !s->broadcasting) {
        s->ts_base = -1;
        s->video_header_sent = 0;
        s->audio_header_sent = 0;
    }
    s->broadcasting = on ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_startBroadcastNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (obj) stream_command(SESSION(obj), "startBroadcast", 0, NULL);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_stopBroadcastNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (obj) stream_command(SESSION(obj), "stopBroadcast", 0, NULL);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_startRecordNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (obj) stream_command(SESSION(obj), "startRecord", 0, NULL);
}

/*
 * Waits (at most RECORD_WAIT_SECONDS) until the server reports the record ready, and then calls
 * onRecordReady on this thread, so the session knows the record is ready when this returns.
 */
JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_stopRecordAndWaitNative(JNIEnv *env, jobject self, jlong obj) {
    if (!obj) return;
    session_t *s = SESSION(obj);
    pthread_mutex_lock(&lock);
    conn_t *c = published_conn_locked(s);
    s->record_ready = 0;
    s->record_waiting = c != NULL;
    pthread_mutex_unlock(&lock);
    if (!c) return;
    conn_unref(c);
    stream_command(s, "stopRecord", 0, NULL);
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += RECORD_WAIT_SECONDS;
    pthread_mutex_lock(&lock);
    while (!s->record_ready && s->conn && !s->conn->stopped && pthread_cond_timedwait(&cond, &lock, &until) == 0) {
    }
    int ready = s->record_ready;
    s->record_waiting = 0;
    pthread_mutex_unlock(&lock);
    if (!ready) return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onRecordReady", "()V");
    if (mid) (*env)->CallVoidMethod(env, self, mid);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_saveRecordNative(JNIEnv *env, jobject self, jlong obj,
        jstring userName, jstring title, jstring description) {
    (void) self;
    if (!obj) return;
    session_t *s = SESSION(obj);
    char file[256], user[256], t[1024], d[4096];
    copy_jstring(env, userName, user, sizeof user);
    copy_jstring(env, title, t, sizeof t);
    copy_jstring(env, description, d, sizeof d);
    pthread_mutex_lock(&lock);
    snprintf(file, sizeof file, "%s", s->file_name);
    pthread_mutex_unlock(&lock);
    const char *args[] = {file, user, t, d};
    stream_command(s, "saveRecord", 4, args);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_dropRecordNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (!obj) return;
    session_t *s = SESSION(obj);
    char file[256];
    pthread_mutex_lock(&lock);
    snprintf(file, sizeof file, "%s", s->file_name);
    pthread_mutex_unlock(&lock);
    const char *args[] = {file};
    stream_command(s, "dropRecord", 1, args);
}

/*
 * The next record gets its own file from the server's onRecordStarted; the old name is done with.
 * The stream is published again, as at first, and onStreamPublished gives the screen its start back.
 */
JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RTMPSession_restartStreamNative(JNIEnv *env, jobject self, jlong obj) {
    (void) env;
    (void) self;
    if (!obj) return;
    pthread_mutex_lock(&lock);
    SESSION(obj)->file_name[0] = 0;
    conn_t *c = published_conn_locked(SESSION(obj));
    pthread_mutex_unlock(&lock);
    if (!c) return;
    send_publish(c);
    conn_unref(c);
}

/* ---- velbedex.bc.rtmp.RtmpC natives: the client's identity */

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RtmpC_init(JNIEnv *env, jobject self, jint appCode, jint appFlavor, jint appVersion,
        jint brandId, jstring buildNumber, jstring deviceDescription, jstring deviceUdid) {
    (void) self;
    (void) deviceUdid;
    char build[64], device[128];
    copy_jstring(env, buildNumber, build, sizeof build);
    copy_jstring(env, deviceDescription, device, sizeof device);
    pthread_mutex_lock(&lock);
    snprintf(flash_ver, sizeof flash_ver, "VELBEDEX %d,%d,%d,%d %s (%s)", (int) appCode, (int) appFlavor, (int) appVersion,
            (int) brandId, build, device);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_velbedex_bc_rtmp_RtmpC_releaseNative(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    snprintf(flash_ver, sizeof flash_ver, "VELBEDEX");
    pthread_mutex_unlock(&lock);
}
