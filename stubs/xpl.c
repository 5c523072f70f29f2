/*
 * Stand-in for libxpl, the native cloud game player behind com.xxx.game.XPlayer.
 * The real player and the game's server can't be had: this one reads a local FLV file
 * (a path or a file:// URL) in place of the server's stream, on a thread of its own, and
 * hands each whole video (type 9) or audio (type 8) tag to VideoEngine.decode or
 * AudioEngine.decode. It keeps the surfaces and the device id, and draws nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { IDLE = 0, PLAYING = 1, ENDED = 2, STOPPED = 3, FAILED = -1 };

static JavaVM *vm;
static jclass video_engine, audio_engine;
static jmethodID video_decode, audio_decode;
static jobject video_surface, info_surface;
static char *device_id;
static pthread_t play_thread;
static int thread_running;
static volatile int stop_requested;
static volatile int status = IDLE;

/* Looked up here, in the class loader that loads XPlayer: the play thread's FindClass would not see it. */
JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    video_engine = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/xxx/game/VideoEngine"));
    audio_engine = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/xxx/game/AudioEngine"));
    video_decode = (*env)->GetStaticMethodID(env, video_engine, "decode", "([B)V");
    audio_decode = (*env)->GetStaticMethodID(env, audio_engine, "decode", "([B)V");
    return JNI_VERSION_1_6;
}

static void *play(void *arg) {
    FILE *flv = arg;
    JNIEnv *env;
    unsigned char header[11];
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    /* each tag follows the PreviousTagSize of the one before it */
    while (!stop_requested && fseek(flv, 4, SEEK_CUR) == 0 && fread(header, 1, 11, flv) == 11) {
        int type = header[0] & 0x1F;
        int size = header[1] << 16 | header[2] << 8 | header[3];
        if (type != 8 && type != 9) {
            fseek(flv, size, SEEK_CUR);
            continue;
        }
        unsigned char *tag = malloc(11 + size);
        memcpy(tag, header, 11);
        if (fread(tag + 11, 1, size, flv) != (size_t) size) {
            free(tag);
            break;
        }
        jbyteArray data = (*env)->NewByteArray(env, 11 + size);
        (*env)->SetByteArrayRegion(env, data, 0, 11 + size, (jbyte *) tag);
        free(tag);
        if (type == 9) (*env)->CallStaticVoidMethod(env, video_engine, video_decode, data);
        else (*env)->CallStaticVoidMethod(env, audio_engine, audio_decode, data);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, data);
    }
    fclose(flv);
    if (!stop_requested) status = ENDED;
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void end_play(void) {
    if (thread_running) {
        stop_requested = 1;
        pthread_join(play_thread, NULL);
        thread_running = 0;
    }
}

static void keep_surface(JNIEnv *env, jobject *kept, jobject surface) {
    if (*kept) (*env)->DeleteGlobalRef(env, *kept);
    *kept = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
}

JNIEXPORT void JNICALL Java_com_xxx_game_XPlayer_nativeStop(JNIEnv *env, jclass cls) {
    end_play();
    status = STOPPED;
}

JNIEXPORT void JNICALL Java_com_xxx_game_XPlayer_nativeSetVideoSurface(JNIEnv *env, jclass cls, jobject surface) {
    keep_surface(env, &video_surface, surface);
}

JNIEXPORT void JNICALL Java_com_xxx_game_XPlayer_nativeSetInfoSurface(JNIEnv *env, jclass cls, jobject surface) {
    keep_surface(env, &info_surface, surface);
}

JNIEXPORT void JNICALL Java_com_xxx_game_XPlayer_nativePlay(JNIEnv *env, jclass cls, jstring url) {
    end_play();
    status = FAILED;
    if (url == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    const char *path = strncmp(chars, "file://", 7) == 0 ? chars + 7 : chars;
    FILE *flv = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, url, chars);
    if (flv == NULL) return;
    /* FLV header: "FLV", version, flags, then the big-endian DataOffset of the first PreviousTagSize */
    unsigned char header[9];
    if (fread(header, 1, 9, flv) != 9 || memcmp(header, "FLV", 3) != 0
            || fseek(flv, (long) header[5] << 24 | header[6] << 16 | header[7] << 8 | header[8], SEEK_SET) != 0) {
        fclose(flv);
        return;
    }
    stop_requested = 0;
    status = PLAYING;
    thread_running = pthread_create(&play_thread, NULL, play, flv) == 0;
}

JNIEXPORT void JNICALL Java_com_xxx_game_XPlayer_nativeSetDeviceId(JNIEnv *env, jclass cls, jstring did) {
    free(device_id);
    device_id = NULL;
    if (did == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, did, NULL);
    device_id = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, did, chars);
}

JNIEXPORT jint JNICALL Java_com_xxx_game_XPlayer_nativeGetStatusCode(JNIEnv *env, jclass cls) {
    return status;
}
