/* Stand-in for libspdloglib (the native remote logger behind com.netease.ntunisdk.spdloglib.RemoteLogger): keeps one handle per logger, writes and uploads nothing, and records each call. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "recorder.h"

typedef struct {
    char name[256];
    long logged;
} stub_logger;

static const char *logger_name(jlong handle) {
    return handle == 0 ? "null" : ((stub_logger *) (intptr_t) handle)->name;
}

JNIEXPORT jlong JNICALL Java_com_netease_ntunisdk_spdloglib_RemoteLogger_nativeCreate(JNIEnv *env, jclass cls,
        jstring loggerName, jstring filename, jstring serverUrl, jstring authKey, jstring gameId,
        jstring globalHeaders, jstring globalPayload, jlong batchSize, jlong maxFileSize, jlong maxFiles,
        jboolean truncate, jlong rotateHour, jlong rotateMinute, jlong baseInterval, jlong maxRetryInterval,
        jdouble decayFactor, jlong maxSizePerReq, jlong maxLogCntOneRound, jlong maxSizePerLog, jlong maxQueueMemSize) {
    stub_logger *logger = calloc(1, sizeof(stub_logger));
    const char *name = stub_str(env, loggerName);
    const char *file = stub_str(env, filename);
    const char *url = stub_str(env, serverUrl);
    const char *game = stub_str(env, gameId);
    strncpy(logger->name, name, sizeof(logger->name) - 1);
    stub_record(env, "RemoteLogger.nativeCreate(%s, %s, %s, %s)", name, file, url, game);
    stub_release(env, loggerName, name);
    stub_release(env, filename, file);
    stub_release(env, serverUrl, url);
    stub_release(env, gameId, game);
    return (jlong) (intptr_t) logger;
}

JNIEXPORT void JNICALL Java_com_netease_ntunisdk_spdloglib_RemoteLogger_nativeRelease(JNIEnv *env, jclass cls, jlong handle) {
    stub_record(env, "RemoteLogger.nativeRelease(%s)", logger_name(handle));
    free((void *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_spdloglib_RemoteLogger_nativeLog(JNIEnv *env, jclass cls, jlong handle, jint level, jstring message) {
    const char *msg = stub_str(env, message);
    ((stub_logger *) (intptr_t) handle)->logged++;
    stub_record(env, "RemoteLogger.nativeLog(%s, %d, %s)", logger_name(handle), (int) level, msg);
    stub_release(env, message, msg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_spdloglib_RemoteLogger_nativeFlush(JNIEnv *env, jclass cls, jlong handle) {
    stub_record(env, "RemoteLogger.nativeFlush(%s, %ld)", logger_name(handle), ((stub_logger *) (intptr_t) handle)->logged);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_spdloglib_RemoteLogger_nativeSetFlushEvery(JNIEnv *env, jclass cls, jlong handle, jlong interval) {
    stub_record(env, "RemoteLogger.nativeSetFlushEvery(%s, %lld)", logger_name(handle), (long long) interval);
    return 0;
}

