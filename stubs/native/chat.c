/*
 * Stand-in for the tablet chat's part of the native library "Native" (libNative), for development
 * and tests: the natives of tv.velbedex.velbedex.chat.IRCClient. A small IRC client on POSIX
 * sockets: startIrcNative connects to the server and port on a reader thread, registers (PASS when a
 * password is given, NICK, USER), joins the room after the end of the MOTD, answers PING, takes
 * another nick (user-N) when the first is in use, and hands every PRIVMSG of the room to
 * IRCClient.onChatMessage(message, nick). sendIrcChatMsgNative sends a PRIVMSG to the room and
 * shows it under our own nick, since the server does not echo it; its result is the index of
 * IRCClient.IRCChatMessageSendResult. A failed or lost connection calls IRCClient.onIrcError(0)
 * (IRCConnectionError), a refused password onIrcError(1), a refused join onIrcError(3).
 * Built with the machine's gcc.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

enum { SEND_CONNECTION_ERROR, SEND_NOT_CONNECTED, SEND_MESSAGE_NULL, SEND_NOT_JOINED, SEND_OK };
enum { IRC_CONNECTION_ERROR, IRC_AUTHENTICATION_ERROR, IRC_NICK_TAKEN, IRC_ROOM_JOIN_ERROR };

/* One connection, from startIrcNative to its end; shared by the chat and its reader thread. */
typedef struct session {
    pthread_mutex_t lock;
    int refs;
    int fd;
    volatile int stop;
    int registered, joined;
    char host[256], room[256], user[128], pwd[256], nick[160];
    int port;
    jobject self;
} session_t;

typedef struct chat {
    pthread_mutex_t lock;
    char server[256], room[256];
    session_t *session;
} chat_t;

/* Set by the first startIrcNative; the reader threads attach to it. */
static JavaVM *vm;

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void session_release(session_t *s) {
    pthread_mutex_lock(&s->lock);
    int left = --s->refs;
    pthread_mutex_unlock(&s->lock);
    if (left == 0) {
        pthread_mutex_destroy(&s->lock);
        free(s);
    }
}

/* Writes one line plus CRLF; the session's lock keeps lines whole. */
static int send_line(session_t *s, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

static int send_line(session_t *s, const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 2, fmt, ap);
    va_end(ap);
    if (n < 0) return -1;
    if (n > (int) sizeof line - 3) n = (int) sizeof line - 3;
    line[n++] = '\r';
    line[n++] = '\n';
    int ok = 0;
    pthread_mutex_lock(&s->lock);
    for (int off = 0; off < n && s->fd >= 0;) {
        ssize_t w = send(s->fd, line + off, (size_t) (n - off), MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) {
            ok = -1;
            break;
        }
        off += (int) w;
    }
    if (s->fd < 0) ok = -1;
    pthread_mutex_unlock(&s->lock);
    return ok;
}

/* A Java String from UTF-8 bytes (new String(bytes, "UTF-8")), so any text the server sends is kept. */
static jstring utf8_string(JNIEnv *env, const char *text) {
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring result = (jstring) (*env)->NewObject(env, string_class, ctor, bytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, string_class);
    return result;
}

static void call_message(JNIEnv *env, jobject self, const char *message, const char *nick) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onChatMessage", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring m = utf8_string(env, message), n = utf8_string(env, nick);
    (*env)->CallVoidMethod(env, self, mid, m, n);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, m);
    (*env)->DeleteLocalRef(env, n);
}

static void call_error(JNIEnv *env, jobject self, int error) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onIrcError", "(I)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->CallVoidMethod(env, self, mid, (jint) error);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int connect_to(const char *host, int port) {
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = -1;
    for (struct addrinfo *a = res; a != NULL; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Splits "[:prefix] COMMAND p1 p2 :trailing" in place; returns the number of params. */
static int parse_line(char *line, char **prefix, char **command, char **params, int max) {
    *prefix = NULL;
    if (*line == ':') {
        *prefix = line + 1;
        line = strchr(line, ' ');
        if (line == NULL) return -1;
        *line++ = 0;
    }
    while (*line == ' ') line++;
    *command = line;
    line = strchr(line, ' ');
    int n = 0;
    if (line != NULL) *line++ = 0;
    while (line != NULL && *line && n < max) {
        if (*line == ' ') {
            line++;
            continue;
        }
        if (*line == ':') {
            params[n++] = line + 1;
            break;
        }
        params[n++] = line;
        line = strchr(line, ' ');
        if (line != NULL) *line++ = 0;
    }
    return n;
}

static void handle_line(JNIEnv *env, session_t *s, char *line) {
    char *prefix, *command, *p[16];
    int n = parse_line(line, &prefix, &command, p, 16);
    if (n < 0) return;
    char nick[160] = "";
    if (prefix != NULL) {
        size_t len = strcspn(prefix, "!@");
        if (len >= sizeof nick) len = sizeof nick - 1;
        memcpy(nick, prefix, len);
        nick[len] = 0;
    }
    if (strcmp(command, "PING") == 0) {
        send_line(s, "PONG :%s", n > 0 ? p[n - 1] : "");
    } else if (strcmp(command, "001") == 0) {
        if (n > 0) snprintf(s->nick, sizeof s->nick, "%s", p[0]);
        s->registered = 1;
    } else if (strcmp(command, "376") == 0 || strcmp(command, "422") == 0) {
        send_line(s, "JOIN :%s", s->room);
    } else if (strcmp(command, "433") == 0) {
        if (!s->registered) {
            snprintf(s->nick, sizeof s->nick, "%.120s-%d", s->user, rand() % 9999 + 1);
            send_line(s, "NICK :%s", s->nick);
        }
    } else if (strcmp(command, "464") == 0) {
        call_error(env, s->self, IRC_AUTHENTICATION_ERROR);
    } else if (strcmp(command, "403") == 0 || strcmp(command, "471") == 0 || strcmp(command, "473") == 0
               || strcmp(command, "474") == 0 || strcmp(command, "475") == 0) {
        call_error(env, s->self, IRC_ROOM_JOIN_ERROR);
    } else if (strcmp(command, "JOIN") == 0) {
        if (n > 0 && strcasecmp(nick, s->nick) == 0 && strcasecmp(p[0], s->room) == 0) s->joined = 1;
    } else if (strcmp(command, "NICK") == 0) {
        if (n > 0 && strcasecmp(nick, s->nick) == 0) snprintf(s->nick, sizeof s->nick, "%s", p[0]);
    } else if (strcmp(command, "PRIVMSG") == 0) {
        if (n >= 2 && strcasecmp(p[0], s->room) == 0 && !s->stop) call_message(env, s->self, p[1], nick);
    }
}

static void *reader(void *arg) {
    session_t *s = (session_t *) arg;
    JNIEnv *env = NULL;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) {
        session_release(s);
        return NULL;
    }
    int fd = connect_to(s->host, s->port);
    pthread_mutex_lock(&s->lock);
    if (s->stop && fd >= 0) {
        close(fd);
        fd = -1;
    }
    s->fd = fd;
    pthread_mutex_unlock(&s->lock);
    if (fd >= 0) {
        if (s->pwd[0]) send_line(s, "PASS :%s", s->pwd);
        send_line(s, "NICK :%s", s->nick);
        send_line(s, "USER %s 0 * :%s", s->user, s->user);
        char buf[8192];
        size_t used = 0;
        for (;;) {
            ssize_t r = recv(fd, buf + used, sizeof buf - 1 - used, 0);
            if (r < 0 && errno == EINTR) continue;
            if (r <= 0) break;
            used += (size_t) r;
            buf[used] = 0;
            char *start = buf, *end;
            while ((end = strchr(start, '\n')) != NULL) {
                *end = 0;
                if (end > start && end[-1] == '\r') end[-1] = 0;
                handle_line(env, s, start);
                start = end + 1;
            }
            used = (size_t) (buf + used - start);
            memmove(buf, start, used);
            if (used == sizeof buf - 1) used = 0; /* a line too long for the buffer is dropped */
        }
    }
    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0) close(s->fd);
    s->fd = -1;
    s->registered = s->joined = 0;
    int stopped = s->stop;
    pthread_mutex_unlock(&s->lock);
    if (!stopped) call_error(env, s->self, IRC_CONNECTION_ERROR);
    (*env)->DeleteGlobalRef(env, s->self);
    session_release(s);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Ends the session without waiting for its thread, which may be waiting for the Java object's lock. */
static void stop_session(chat_t *chat) {
    pthread_mutex_lock(&chat->lock);
    session_t *s = chat->session;
    chat->session = NULL;
    pthread_mutex_unlock(&chat->lock);
    if (s == NULL) return;
    if (s->fd >= 0) send_line(s, "QUIT :Leaving");
    pthread_mutex_lock(&s->lock);
    s->stop = 1;
    if (s->fd >= 0) shutdown(s->fd, SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
    session_release(s);
}

static chat_t *chat_of(jlong handle) {
    return (chat_t *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL Java_tv_velbedex_velbedex_chat_IRCClient_createNativeChat(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    chat_t *chat = calloc(1, sizeof *chat);
    if (chat == NULL) return 0;
    pthread_mutex_init(&chat->lock, NULL);
    return (jlong) (intptr_t) chat;
}

JNIEXPORT void JNICALL Java_tv_velbedex_velbedex_chat_IRCClient_setIrcNative(JNIEnv *env, jobject self, jlong handle, jstring server, jstring room) {
    (void) self;
    chat_t *chat = chat_of(handle);
    if (chat == NULL) return;
    char r[255];
    pthread_mutex_lock(&chat->lock);
    copy_jstring(env, server, chat->server, sizeof chat->server);
    copy_jstring(env, room, r, sizeof r);
    snprintf(chat->room, sizeof chat->room, "%s%s", r[0] == '#' ? "" : "#", r);
    pthread_mutex_unlock(&chat->lock);
}

JNIEXPORT void JNICALL Java_tv_velbedex_velbedex_chat_IRCClient_startIrcNative(JNIEnv *env, jobject self, jlong handle, jstring user, jstring pwd, jint port) {
    chat_t *chat = chat_of(handle);
    if (chat == NULL) return;
    if (vm == NULL) (*env)->GetJavaVM(env, &vm);
    stop_session(chat);
    session_t *s = calloc(1, sizeof *s);
    if (s == NULL) return;
    pthread_mutex_init(&s->lock, NULL);
    s->refs = 2; /* the chat and the reader thread */
    s->fd = -1;
    s->port = port;
    pthread_mutex_lock(&chat->lock);
    snprintf(s->host, sizeof s->host, "%s", chat->server);
    snprintf(s->room, sizeof s->room, "%s", chat->room);
    pthread_mutex_unlock(&chat->lock);
    copy_jstring(env, user, s->user, sizeof s->user);
    copy_jstring(env, pwd, s->pwd, sizeof s->pwd);
    snprintf(s->nick, sizeof s->nick, "%s", s->user);
    s->self = (*env)->NewGlobalRef(env, self);
    pthread_t thread;
    if (pthread_create(&thread, NULL, reader, s) != 0) {
        (*env)->DeleteGlobalRef(env, s->self);
        pthread_mutex_destroy(&s->lock);
        free(s);
        call_error(env, self, IRC_CONNECTION_ERROR);
        return;
    }
    pthread_detach(thread);
    pthread_mutex_lock(&chat->lock);
    chat->session = s;
    pthread_mutex_unlock(&chat->lock);
}

JNIEXPORT jint JNICALL Java_tv_velbedex_velbedex_chat_IRCClient_sendIrcChatMsgNative(JNIEnv *env, jobject self, jlong handle, jstring user, jstring pwd, jstring msg) {
    (void) user;
    (void) pwd;
    chat_t *chat = chat_of(handle);
    if (msg == NULL) return SEND_MESSAGE_NULL;
    if (chat == NULL) return SEND_CONNECTION_ERROR;
    pthread_mutex_lock(&chat->lock);
    session_t *s = chat->session;
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->refs++;
        pthread_mutex_unlock(&s->lock);
    }
    pthread_mutex_unlock(&chat->lock);
    if (s == NULL) return SEND_CONNECTION_ERROR;
    int result;
    char text[900];
    copy_jstring(env, msg, text, sizeof text);
    text[strcspn(text, "\r\n")] = 0;
    if (s->fd < 0 || !s->registered) {
        result = s->stop ? SEND_CONNECTION_ERROR : SEND_NOT_CONNECTED;
    } else if (!s->joined) {
        result = SEND_NOT_JOINED;
    } else if (send_line(s, "PRIVMSG %s :%s", s->room, text) != 0) {
        result = SEND_CONNECTION_ERROR;
    } else {
        call_message(env, self, text, s->nick);
        result = SEND_OK;
    }
    session_release(s);
    return result;
}

JNIEXPORT void JNICALL Java_tv_velbedex_velbedex_chat_IRCClient_stopIrcNative(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    chat_t *chat = chat_of(handle);
    if (chat != NULL) stop_session(chat);
}

JNIEXPORT void JNICALL Java_tv_velbedex_velbedex_chat_IRCClient_releaseNativeChat(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    chat_t *chat = chat_of(handle);
    if (chat == NULL) return;
    stop_session(chat);
    pthread_mutex_destroy(&chat->lock);
    free(chat);
}
