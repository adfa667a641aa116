/* Stand-in for libpharos, the native network probe behind com.netease.pharos.Pharos: probes nothing; each call is recorded, and each request is answered at once through the callback the Java side set, with a result built from the request itself. */
#include <stdlib.h>
#include <string.h>
#include "recorder.h"

static jobject default_cb, harbor_cb, netlag_cb, qos_cb, netchanged_cb;
static char last_qos[4096] = "{}";

static void keep(JNIEnv *env, jobject *slot, jobject cb) {
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = cb == NULL ? NULL : (*env)->NewGlobalRef(env, cb);
}

/* The string value of "key" in a flat JSON text, copied into out ("" when absent). */
static void json_str(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    const char *p = strstr(json, pattern);
    out[0] = 0;
    if (p == NULL) {
        return;
    }
    p += strlen(pattern);
    size_t n = 0;
    while (p[n] != 0 && p[n] != '"' && n + 1 < size) {
        n++;
    }
    memcpy(out, p, n);
    out[n] = 0;
}

static void call_string(JNIEnv *env, jobject cb, const char *sig_name, const char *text) {
    if (cb == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID mid = (*env)->GetMethodID(env, cls, sig_name, "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, cb, mid, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

#define SETTER(name, slot) \
    JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_##name(JNIEnv *env, jobject thiz, jobject cb) { \
        keep(env, &slot, cb); \
        stub_record(env, "Pharos." #name "(%s)", cb == NULL ? "null" : "set"); \
    }

SETTER(setCallback, default_cb)
SETTER(setHarborCallback, harbor_cb)
SETTER(setNetlagCallback, netlag_cb)
SETTER(setQosCallback, qos_cb)
SETTER(setNetWorkChangedCallback, netchanged_cb)

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_nativeInit(JNIEnv *env, jobject thiz) {
    stub_record(env, "Pharos.nativeInit()");
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_setProperty(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    const char *k = stub_str(env, key), *v = stub_str(env, value);
    stub_record(env, "Pharos.setProperty(%s, %s)", k, v);
    stub_release(env, key, k);
    stub_release(env, value, v);
}

/* A probe (methodId pharosprobe) answers with its policy, a QoS request (pharosqos) with its qos,
 * anything else with the harbor server; each carries the request it answers. */
JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_harbor(JNIEnv *env, jobject thiz, jstring json) {
    const char *j = stub_str(env, json);
    char method[64], project[128];
    json_str(j, "methodId", method, sizeof method);
    json_str(j, "project", project, sizeof project);
    stub_record(env, "Pharos.harbor(%s)", j);
    const char *key = strcmp(method, "pharosprobe") == 0 ? "policy" : strcmp(method, "pharosqos") == 0 ? "qos" : "server";
    size_t size = strlen(j) + 256;
    char *result = malloc(size);
    snprintf(result, size, "{\"methodId\":\"%s\",\"project\":\"%s\",\"%s\":%s}", method, project, key, j);
    if (harbor_cb != NULL) {
        jclass cls = (*env)->GetObjectClass(env, harbor_cb);
        jmethodID mid = (*env)->GetMethodID(env, cls, "onFinish", "(ZLjava/lang/String;Ljava/lang/String;)V");
        jstring r = (*env)->NewStringUTF(env, result), extra = (*env)->NewStringUTF(env, "{}");
        (*env)->CallVoidMethod(env, harbor_cb, mid, JNI_TRUE, r, extra);
        (*env)->DeleteLocalRef(env, r);
        (*env)->DeleteLocalRef(env, extra);
        (*env)->DeleteLocalRef(env, cls);
    }
    free(result);
    stub_release(env, json, j);
}

static void answer_qos(JNIEnv *env, const char *name, const char *request) {
    size_t size = strlen(request) + 64;
    char *result = malloc(size);
    snprintf(result, size, "{\"methodId\":\"%s\",\"qos\":%s}", name, request);
    call_string(env, qos_cb, "onFinish", result);
    free(result);
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_startQos(JNIEnv *env, jobject thiz, jstring json) {
    const char *j = stub_str(env, json);
    stub_record(env, "Pharos.startQos(%s)", j);
    strncpy(last_qos, j, sizeof last_qos - 1);
    answer_qos(env, "startqos", j);
    stub_release(env, json, j);
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_reqQos(JNIEnv *env, jobject thiz) {
    stub_record(env, "Pharos.reqQos()");
    answer_qos(env, "reqqos", last_qos);
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_queryQos(JNIEnv *env, jobject thiz, jstring json) {
    const char *j = stub_str(env, json);
    stub_record(env, "Pharos.queryQos(%s)", j);
    answer_qos(env, "queryqos", j);
    stub_release(env, json, j);
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_stopQos(JNIEnv *env, jobject thiz, jstring json) {
    const char *j = stub_str(env, json);
    stub_record(env, "Pharos.stopQos(%s)", j);
    strcpy(last_qos, "{}");
    stub_release(env, json, j);
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_netlag(JNIEnv *env, jobject thiz, jstring json) {
    const char *j = stub_str(env, json);
    stub_record(env, "Pharos.netlag(%s)", j);
    if (netlag_cb != NULL) {
        size_t size = strlen(j) + 64;
        char *result = malloc(size);
        snprintf(result, size, "{\"methodId\":\"pharosnetlag\",\"netlag\":%s}", j);
        jclass cls = (*env)->GetObjectClass(env, netlag_cb);
        jmethodID mid = (*env)->GetMethodID(env, cls, "onFinish", "(ZLjava/lang/String;)V");
        jstring r = (*env)->NewStringUTF(env, result);
        (*env)->CallVoidMethod(env, netlag_cb, mid, JNI_TRUE, r);
        (*env)->DeleteLocalRef(env, r);
        (*env)->DeleteLocalRef(env, cls);
        free(result);
    }
    stub_release(env, json, j);
}

JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_cancelNetlag(JNIEnv *env, jobject thiz) {
    stub_record(env, "Pharos.cancelNetlag()");
}

/* A diagnose answers through the default callback, under the request's methodId and requestId. */
JNIEXPORT void JNICALL Java_com_netease_pharos_Pharos_diagnose(JNIEnv *env, jobject thiz, jstring json) {
    const char *j = stub_str(env, json);
    char method[64], request_id[128];
    json_str(j, "methodId", method, sizeof method);
    json_str(j, "requestId", request_id, sizeof request_id);
    stub_record(env, "Pharos.diagnose(%s)", j);
    size_t size = strlen(j) + 256;
    char *result = malloc(size);
    snprintf(result, size, "{\"methodId\":\"%s\",\"requestId\":\"%s\",\"status\":0,\"request\":%s}", method, request_id, j);
    call_string(env, default_cb, "onFinish", result);
    free(result);
    stub_release(env, json, j);
}
