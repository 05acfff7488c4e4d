/*
 * Stand-in for libUIEStreamer, the native streaming engine behind dalvavan.library.audio.Streamer,
 * which is not in this repository and which no package serves. It plays local file:// URLs only:
 * it hands the file's bytes to Streamer.putStreamingData in chunks, ending with an empty chunk
 * marked complete, and its stream info to Streamer.setStreamerInfo (codec from the file's first
 * bytes, content size = file size). A URL it cannot open gets status 1, which Streamer reports as
 * an error. The build compiles it with gcc into target/native/libUIEStreamer.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define CHUNK_SIZE (64 * 1024)

static volatile int stop_requested;
/* [0] status, [2] codec, [3] stream number, [4] protocol, [5] channels, [7] sample rate,
   [8] content size */
static jint info[9] = { 1 };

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

JNIEXPORT jint JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerStop(JNIEnv *env, jobject self) {
    stop_requested = 1;
    return 0;
}

JNIEXPORT jintArray JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerInfo(JNIEnv *env, jobject self) {
    jintArray result = (*env)->NewIntArray(env, 9);
    (*env)->SetIntArrayRegion(env, result, 0, 9, info);
    return result;
}

/* Returns -1 when the whole file was handed over, 0 when stopped, 1 when the URL can't be played. */
JNIEXPORT jint JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerPlay(JNIEnv *env, jobject self, jstring jurl) {
    static unsigned char buffer[CHUNK_SIZE];
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    FILE *file = strncmp(url, "file://", 7) == 0 ? fopen(url + 7, "rb") : NULL;
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    stop_requested = 0;
    info[0] = 1;
    long size = -1;
    if (file != NULL && fseek(file, 0, SEEK_END) == 0) {
        size = ftell(file);
        rewind(file);
    }
    if (size <= 0) {
        if (file != NULL) fclose(file);
        return 1;
    }
    size_t n = fread(buffer, 1, 64, file);
    detect(buffer, n);
    info[0] = 0;
    info[8] = (jint) size;
    rewind(file);

    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID put = (*env)->GetMethodID(env, cls, "putStreamingData", "([BZ)Z");
    jmethodID setInfo = (*env)->GetMethodID(env, cls, "setStreamerInfo", "([ILjava/lang/String;)I");
    jintArray jinfo = Java_dalvavan_library_audio_Streamer_UIEStreamerInfo(env, self);
    (*env)->CallIntMethod(env, self, setInfo, jinfo, jurl);
    (*env)->DeleteLocalRef(env, jinfo);

    jint result = -1;
    for (;;) {
        n = fread(buffer, 1, CHUNK_SIZE, file);
        jbyteArray chunk = (*env)->NewByteArray(env, (jsize) n);
        (*env)->SetByteArrayRegion(env, chunk, 0, (jsize) n, (const jbyte *) buffer);
        jboolean accepted = (*env)->CallBooleanMethod(env, self, put, chunk, n == 0 ? JNI_TRUE : JNI_FALSE);
        (*env)->DeleteLocalRef(env, chunk);
        if (!accepted || stop_requested) {
            result = 0;
            break;
        }
        if (n == 0) break;
    }
    fclose(file);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerGetMetadata(JNIEnv *env, jobject self) {
    /* title and artist: none */
    return (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), NULL);
}

JNIEXPORT jobjectArray JNICALL Java_dalvavan_library_audio_Streamer_UIEStreamerBuildConfiguration(JNIEnv *env, jobject self) {
    const char *lines[] = { __DATE__, __TIME__, "stand-in: local file:// URLs only" };
    jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 3; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, lines[i]));
    }
    return result;
}
