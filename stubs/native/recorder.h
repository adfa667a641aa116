/* Stand-in support shared by the C stand-ins in stubs/native: hands one line per native call to nativestub.NativeRecorder. */
#ifndef STUB_RECORDER_H
#define STUB_RECORDER_H
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void stub_record(JNIEnv *env, const char *fmt, ...) {
    char buf[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->FindClass(env, "nativestub/NativeRecorder");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "[engine] %s\n", buf);
        return;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticVoidMethod(env, cls, mid, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

/* A Java string as UTF-8 for recording; release with stub_release. NULL becomes "null". */
static const char *stub_str(JNIEnv *env, jstring s) {
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void stub_release(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}
#endif
