/* Stand-in for libOrbitSDKAndroidSupport: initOrbit reads the device facts back through the Java getters, as the real library does, and records them with the class loader it was handed. */
#include "recorder.h"

static jstring call_getter(JNIEnv *env, jclass cls, const char *name) {
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, "()Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT void JNICALL
Java_com_netease_orbitsdk_OrbitSDKAndroidSupport_initOrbit(JNIEnv *env, jclass cls, jobject classLoader) {
    jstring bundle = call_getter(env, cls, "getBundleName");
    jstring os = call_getter(env, cls, "getOSVersion");
    jstring model = call_getter(env, cls, "getDeviceModel");
    const char *b = stub_str(env, bundle), *o = stub_str(env, os), *m = stub_str(env, model);
    stub_record(env, "OrbitSDKAndroidSupport.initOrbit(classLoader=%s, bundle=%s, os=%s, model=%s)",
                classLoader == NULL ? "null" : "set", b, o, m);
    stub_release(env, bundle, b);
    stub_release(env, os, o);
    stub_release(env, model, m);
}
