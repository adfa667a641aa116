/* Stand-in for libOrbitSDK, the Orbit downloader core: does no download work and records that the Java side loaded it. */
#include "recorder.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    stub_record(env, "OrbitSDK.load()");
    return JNI_VERSION_1_6;
}
