/*
 * Stand-in for libUIEStreamer, the native streaming engine behind dalvavan.library.audio.Streamer,
 * which is not in this repository and which no package serves. It streams what Streamer hands it:
 * - a playlist URL (a path ending in .m3u8): one chunk "HLS" and the HLS-detected result, so
 *   Streamer's own HLS path fetches the playlist and its segments;
 * - file:// URLs (the path percent-decoded): the file's bytes; content size = file size;
 * - http:// URLs: a plain HTTP/1.0 GET over a socket that asks for ICY metadata (Icy-MetaData: 1);
 *   the body's bytes, with the metadata blocks taken out when the server answers icy-metaint;
 *   content size = Content-Length, or 0 when the server gives none (a live stream).
 * The bytes go to Streamer.putStreamingData in chunks, ending with an empty chunk marked complete,
 * after the stream info has gone to Streamer.setStreamerInfo (codec from the first bytes).
 * UIEStreamerPlay returns -1 when the stream was handed over whole, -2 for a playlist, 0 when
 * stopped, 4 when the server can't be reached after 3 tries 100 ms apart (Streamer retries) and 1
 * for any other failure (a file that can't be read, another scheme, an HTTP status other than 200).
 * UIEStreamerGetMetadata gives the latest StreamTitle as the title, and no artist. The build
 * compiles it with gcc into target/native/libUIEStreamer.so.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define CHUNK_SIZE (64 * 1024)
#define META_SIZE (16 * 255)
#define CONNECT_TRIES 3
#define CONNECT_RETRY_DELAY_US 100000
#define RESULT_COMPLETED (-1)
#define RESULT_HLS_DETECTED (-2)
#define RESULT_STOPPED 0
#define RESULT_ERROR 1
#define RESULT_UNREACHABLE 4

static volatile int stop_requested;
static volatile int current_socket = -1;
/* [0] status, [2] codec, [3] stream number, [4] protocol, [5] channels, [7] sample rate,
   [8] content size */
static jint info[9] = { 1 };

/* the latest StreamTitle of the stream playing; length -1: none */
static pthread_mutex_t title_lock = PTHREAD_MUTEX_INITIALIZER;
static char title[META_SIZE];
static int title_length = -1;

/* Where a stream's bytes come from: a file, or a socket with the body's first bytes in raw. */
struct source {
    FILE *file;
    int socket;
    unsigned char raw[CHUNK_SIZE];
    size_t raw_start, raw_end;
    long remaining;            /* body bytes still to come; -1: until the server closes */
    long metaint, audio_left;  /* ICY: audio bytes between metadata blocks, and before the next */
    int meta_left, meta_length;
    char meta[META_SIZE];
};

static int le(const unsigned char *p, int n) {
    int v = 0;
    while (n-- > 0) v = (v << 8) | p[n];
    return v;
}

/* Codec ids as in AudioFormatNames: 1 PCM (WAVE), 12 MP3, 16 AAC (ADTS), 17 MPEG4, else 0. */
static void detect(const unsigned char *h, size_t n) {
    info[2] = info[5] = info[7] = 0;
    if (n >= 28 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        info[2] = 1;
        info[5] = le(h + 22, 2);
        info[7] = le(h + 24, 4);
    } else if (n >= 3 && !memcmp(h, "ID3", 3)) {
        info[2] = 12;
    } else if (n >= 2 && h[0] == 0xFF && (h[1] & 0xE0) == 0xE0) {
        info[2] = (h[1] & 0x06) == 0 ? 16 : 12;
    } else if (n >= 8 && !memcmp(h + 4, "ftyp", 4)) {
        info[2] = 17;
    }
}

static int hex(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

static void percent_decode(char *s) {
    char *out = s;
    for (; *s; s++) {
        if (*s == '%' && hex(s[1]) >= 0 && hex(s[2]) >= 0) {
            *out++ = (char) (hex(s[1]) * 16 + hex(s[2]));
            s += 2;
        } else {
            *out++ = *s;
        }
    }
    *out = 0;
}

/* Keeps the StreamTitle of a metadata block such as "StreamTitle='A - B';StreamUrl='';". */
static void take_title(const char *meta, int length) {
    const char *key = "StreamTitle='";
    char text[META_SIZE + 1];
    memcpy(text, meta, length);
    text[length] = 0;
    char *start = strstr(text, key);
    if (start == NULL) return;
    start += strlen(key);
    char *end = strstr(start, "';");
    if (end == NULL) end = strrchr(start, '\'');
    if (end == NULL) end = start + strlen(start);
    pthread_mutex_lock(&title_lock);
    title_length = (int) (end - start);
    memcpy(title, start, title_length);
    pthread_mutex_unlock(&title_lock);
}

/* Moves the body's audio bytes from src to out, taking the ICY metadata blocks out; returns the
   count moved. */
static size_t demux(struct source *s, const unsigned char *src, size_t n, unsigned char *out) {
    size_t count = 0;
    for (size_t i = 0; i < n; i++) {
        if (s->metaint == 0 || s->audio_left > 0) {
            out[count++] = src[i];
            s->audio_left--;
        } else if (s->meta_left < 0) {
            /* the length byte, in 16-byte units */
            s->meta_left = src[i] * 16;
            s->meta_length = 0;
            if (s->meta_left == 0) {
                s->meta_left = -1;
                s->audio_left = s->metaint;
            }
        } else {
            s->meta[s->meta_length++] = (char) src[i];
            if (--s->meta_left == 0) {
                take_title(s->meta, s->meta_length);
                s->meta_left = -1;
                s->audio_left = s->metaint;
            }
        }
    }
    return count;
}

/* Reads up to CHUNK_SIZE audio bytes into out; 0 at the end of the stream. */
static size_t read_audio(struct source *s, unsigned char *out) {
    if (s->file != NULL) {
        return fread(out, 1, CHUNK_SIZE, s->file);
    }
    for (;;) {
        if (s->raw_start == s->raw_end) {
            if (s->remaining == 0) return 0;
            size_t want = s->remaining > 0 && s->remaining < CHUNK_SIZE ? (size_t) s->remaining : CHUNK_SIZE;
            ssize_t got = recv(s->socket, s->raw, want, 0);
            if (got <= 0) return 0;
            s->raw_start = 0;
            s->raw_end = (size_t) got;
            if (s->remaining > 0) s->remaining -= got;
        }
        size_t n = demux(s, s->raw + s->raw_start, s->raw_end - s->raw_start, out);
        s->raw_start = s->raw_end;
        if (n > 0) return n;
    }
}

static int header_value(const char *headers, const char *name, long *value) {
    size_t length = strlen(name);
    for (const char *line = headers; line != NULL; line = strchr(line, '\n')) {
        while (*line == '\n' || *line == '\r') line++;
        if (strncasecmp(line, name, length) == 0 && line[length] == ':') {
            *value = atol(line + length + 1);
            return 1;
        }
    }
    return 0;
}

/* Connects to an http:// URL and reads the response's head; RESULT_COMPLETED when the body is
   ready to read. */
static int open_http(struct source *s, const char *url) {
    char host[256], port[8] = "80";
    const char *rest = url + 7;
    const char *path = strchr(rest, '/');
    size_t authority = path != NULL ? (size_t) (path - rest) : strlen(rest);
    if (path == NULL) path = "/";
    if (authority == 0 || authority >= sizeof(host)) return RESULT_ERROR;
    memcpy(host, rest, authority);
    host[authority] = 0;
    char *colon = strchr(host, ':');
    if (colon != NULL) {
        *colon = 0;
        snprintf(port, sizeof(port), "%s", colon + 1);
    }

    struct addrinfo hints = { 0 }, *addresses, *a;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addresses) != 0) return RESULT_UNREACHABLE;
    /* a refused connection is tried again, as streaming engines do, before the server counts as
       unreachable */
    for (int tries = 0; tries < CONNECT_TRIES && s->socket < 0 && !stop_requested; tries++) {
        if (tries > 0) usleep(CONNECT_RETRY_DELAY_US);
        for (a = addresses; a != NULL; a = a->ai_next) {
            s->socket = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (s->socket >= 0 && connect(s->socket, a->ai_addr, a->ai_addrlen) == 0) break;
            if (s->socket >= 0) close(s->socket);
            s->socket = -1;
        }
    }
    freeaddrinfo(addresses);
    if (s->socket < 0) return RESULT_UNREACHABLE;
    current_socket = s->socket;

    char request[4096];
    int length = snprintf(request, sizeof(request),
            "GET %s HTTP/1.0\r\nHost: %s\r\nIcy-MetaData: 1\r\nConnection: close\r\n\r\n", path, host);
    if (length >= (int) sizeof(request) || send(s->socket, request, length, 0) != length) return RESULT_ERROR;

    /* the head ends at the first empty line; what follows it is the body's beginning */
    char *end = NULL;
    while (end == NULL) {
        if (s->raw_end == sizeof(s->raw) - 1) return RESULT_ERROR;
        ssize_t got = recv(s->socket, s->raw + s->raw_end, sizeof(s->raw) - 1 - s->raw_end, 0);
        if (got <= 0) return stop_requested ? RESULT_STOPPED : RESULT_ERROR;
        s->raw_end += (size_t) got;
        s->raw[s->raw_end] = 0;
        end = strstr((char *) s->raw, "\r\n\r\n");
    }
    *end = 0;
    /* "HTTP/1.x 200 ..." or a Shoutcast server's "ICY 200 OK" */
    const char *status = strchr((char *) s->raw, ' ');
    if (status == NULL || atoi(status + 1) != 200) return RESULT_ERROR;
    s->remaining = -1;
    info[8] = header_value((char *) s->raw, "Content-Length", &s->remaining) ? (jint) s->remaining : 0;
    header_value((char *) s->raw, "icy-metaint", &s->metaint);
    s->audio_left = s->metaint;
    s->meta_left = -1;
    s->raw_start = (size_t) (end + 4 - (char *) s->raw);
    if (s->remaining > 0) s->remaining -= (long) (s->raw_end - s->raw_start);
    return RESULT_COMPLETED;
}

JNIEXPORT jint JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerStop(JNIEnv *env, jobject self) {
    stop_requested = 1;
    int socket = current_socket;
    if (socket >= 0) shutdown(socket, SHUT_RDWR);
    return 0;
}

JNIEXPORT jintArray JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerInfo(JNIEnv *env, jobject self) {
    jintArray result = (*env)->NewIntArray(env, 9);
    (*env)->SetIntArrayRegion(env, result, 0, 9, info);
    return result;
}

/* Hands n bytes to Streamer.putStreamingData; last marks the end of the stream. */
static jboolean put_chunk(JNIEnv *env, jobject self, const unsigned char *bytes, size_t n, jboolean last) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID put = (*env)->GetMethodID(env, cls, "putStreamingData", "([BZ)Z");
    jbyteArray chunk = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, chunk, 0, (jsize) n, (const jbyte *) bytes);
    jboolean accepted = (*env)->CallBooleanMethod(env, self, put, chunk, last);
    (*env)->DeleteLocalRef(env, chunk);
    return accepted;
}

/* Hands the source's bytes to Streamer: the first chunk after the stream info. */
static jint stream(JNIEnv *env, jobject self, jstring jurl, struct source *s) {
    static unsigned char buffer[CHUNK_SIZE];
    size_t n = read_audio(s, buffer);
    if (n == 0) return stop_requested ? RESULT_STOPPED : RESULT_ERROR;
    detect(buffer, n);
    info[0] = 0;

    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID setInfo = (*env)->GetMethodID(env, cls, "setStreamerInfo", "([ILjava/lang/String;)I");
    jintArray jinfo = Java_dalvavan_library_audio_Streamer_UIEStreamerInfo(env, self);
    (*env)->CallIntMethod(env, self, setInfo, jinfo, jurl);
    (*env)->DeleteLocalRef(env, jinfo);

    for (;;) {
        jboolean accepted = put_chunk(env, self, buffer, n, n == 0 ? JNI_TRUE : JNI_FALSE);
        if (!accepted || stop_requested) return RESULT_STOPPED;
        if (n == 0) return RESULT_COMPLETED;
        n = read_audio(s, buffer);
    }
}

JNIEXPORT jint JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerPlay(JNIEnv *env, jobject self, jstring jurl) {
    static struct source s;
    const char *chars = (*env)->GetStringUTFChars(env, jurl, NULL);
    char *url = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, jurl, chars);
    stop_requested = 0;
    info[0] = 1;
    pthread_mutex_lock(&title_lock);
    title_length = -1;
    pthread_mutex_unlock(&title_lock);
    memset(&s, 0, sizeof(s));
    s.socket = -1;

    jint result;
    size_t path_end = strcspn(url, "?#");
    if (path_end >= 5 && strncasecmp(url + path_end - 5, ".m3u8", 5) == 0) {
        put_chunk(env, self, (const unsigned char *) "HLS", 3, JNI_FALSE);
        result = RESULT_HLS_DETECTED;
    } else if (strncmp(url, "file://", 7) == 0) {
        percent_decode(url + 7);
        s.file = fopen(url + 7, "rb");
        result = RESULT_ERROR;
        if (s.file != NULL && fseek(s.file, 0, SEEK_END) == 0) {
            info[8] = (jint) ftell(s.file);
            rewind(s.file);
            if (info[8] > 0) result = stream(env, self, jurl, &s);
        }
        if (s.file != NULL) fclose(s.file);
    } else if (strncmp(url, "http://", 7) == 0) {
        result = open_http(&s, url);
        if (result == RESULT_COMPLETED) result = stream(env, self, jurl, &s);
        current_socket = -1;
        if (s.socket >= 0) close(s.socket);
    } else {
        result = RESULT_ERROR;
    }
    free(url);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerGetMetadata(JNIEnv *env, jobject self) {
    /* title and artist */
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), NULL);
    pthread_mutex_lock(&title_lock);
    if (title_length >= 0) {
        jbyteArray bytes = (*env)->NewByteArray(env, title_length);
        (*env)->SetByteArrayRegion(env, bytes, 0, title_length, (const jbyte *) title);
        (*env)->SetObjectArrayElement(env, result, 0, bytes);
    }
    pthread_mutex_unlock(&title_lock);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerBuildConfiguration(JNIEnv *env, jobject self) {
    const char *lines[] = { __DATE__, __TIME__, "stand-in: file://, http:// (ICY metadata) and .m3u8 playlists" };
    jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 3; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, lines[i]));
    }
    return result;
}
