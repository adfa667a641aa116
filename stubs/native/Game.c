/* Stand-in for libGame, the native game engine: it does no engine work and records every call the
 * Java side makes into it. Dump's Native* getters answer from the app's assets and settings, and
 * CCLive's file callbacks serve the file named by the setting libgame.video. */
#include "recorder.h"
#include <string.h>

#define MA(name) Java_com_netease_game_MessiahNativeActivity_##name
#define M(cls, name) Java_com_netease_messiah_##cls##_##name

/* Records "Cls.name(s)" for one string argument. */
static void rec_s(JNIEnv *env, const char *call, jstring s) {
    const char *c = stub_str(env, s);
    stub_record(env, "%s(%s)", call, c);
    stub_release(env, s, c);
}

static void rec_is(JNIEnv *env, const char *call, int i, jstring s) {
    const char *c = stub_str(env, s);
    stub_record(env, "%s(%d, %s)", call, i, c);
    stub_release(env, s, c);
}

/* ---- MessiahNativeActivity ---- */
JNIEXPORT void JNICALL MA(NativeOnPause)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeOnPause()"); }
JNIEXPORT void JNICALL MA(NativeOnStart)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeOnStart()"); }
JNIEXPORT void JNICALL MA(NativeOnStop)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeOnStop()"); }
JNIEXPORT void JNICALL MA(NativeOnResume)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeOnResume()"); }
JNIEXPORT void JNICALL MA(NativeOnSurfaceCreated)(JNIEnv *env, jobject o, jobject surface, jint w, jint h, jint ox, jint oy) {
    stub_record(env, "MessiahNativeActivity.NativeOnSurfaceCreated(%s, %d, %d, %d, %d)", surface ? "surface" : "null", w, h, ox, oy);
}
JNIEXPORT void JNICALL MA(NativeOnSurfaceChanged)(JNIEnv *env, jobject o, jobject surface, jint fmt, jint w, jint h, jint ox, jint oy) {
    stub_record(env, "MessiahNativeActivity.NativeOnSurfaceChanged(%s, %d, %d, %d, %d, %d)", surface ? "surface" : "null", fmt, w, h, ox, oy);
}
JNIEXPORT void JNICALL MA(NativeOnSurfaceDestroyed)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeOnSurfaceDestroyed()"); }
JNIEXPORT void JNICALL MA(NativeOnSurfaceRedrawNeeded)(JNIEnv *env, jobject o, jobject surface, jint w, jint h, jint ox, jint oy) {
    stub_record(env, "MessiahNativeActivity.NativeOnSurfaceRedrawNeeded(%s, %d, %d, %d, %d)", surface ? "surface" : "null", w, h, ox, oy);
}
JNIEXPORT void JNICALL MA(NativeOnWindowFocusChanged)(JNIEnv *env, jobject o, jboolean f) { stub_record(env, "MessiahNativeActivity.NativeOnWindowFocusChanged(%s)", f ? "true" : "false"); }
JNIEXPORT void JNICALL MA(NativeOnMultiWindowModeChanged)(JNIEnv *env, jobject o, jboolean m) { stub_record(env, "MessiahNativeActivity.NativeOnMultiWindowModeChanged(%s)", m ? "true" : "false"); }
JNIEXPORT void JNICALL MA(NativeOnBackPressed)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeOnBackPressed()"); }
JNIEXPORT void JNICALL MA(NativeOnAssertConfirmed)(JNIEnv *env, jobject o, jint op) { stub_record(env, "MessiahNativeActivity.NativeOnAssertConfirmed(%d)", op); }
JNIEXPORT void JNICALL MA(NativeRegisterActivity)(JNIEnv *env, jobject o) { stub_record(env, "MessiahNativeActivity.NativeRegisterActivity()"); }
JNIEXPORT void JNICALL MA(NativeRegisterClass)(JNIEnv *env, jclass c) { stub_record(env, "MessiahNativeActivity.NativeRegisterClass()"); }
JNIEXPORT void JNICALL MA(NativeRedrawCheck)(JNIEnv *env, jobject o, jint w, jint h) { stub_record(env, "MessiahNativeActivity.NativeRedrawCheck(%d, %d)", w, h); }
JNIEXPORT void JNICALL MA(NativeScaleResolution)(JNIEnv *env, jobject o, jfloat rate) { stub_record(env, "MessiahNativeActivity.NativeScaleResolution(%.2f)", rate); }

/* ---- NativeRegisterClass of the modules ---- */
#define REGISTER(cls) JNIEXPORT void JNICALL M(cls, NativeRegisterClass)(JNIEnv *env, jclass c) { stub_record(env, #cls ".NativeRegisterClass()"); }
REGISTER(Channel) REGISTER(Dump) REGISTER(Platform) REGISTER(MessiahWebView) REGISTER(MessiahEditText)
REGISTER(Push) REGISTER(Photo) REGISTER(Social) REGISTER(Photographer) REGISTER(CCChat) REGISTER(Font)
REGISTER(SystemInterface) REGISTER(Sound) REGISTER(Record) REGISTER(MessiahSpeechRecognizer)

/* ---- Channel ---- */
#define CH_S(name) JNIEXPORT void JNICALL M(Channel, name)(JNIEnv *env, jclass c, jstring s) { rec_s(env, "Channel." #name, s); }
#define CH_0(name) JNIEXPORT void JNICALL M(Channel, name)(JNIEnv *env, jclass c) { stub_record(env, "Channel." #name "()"); }
CH_S(NativeOnExtendFunc) CH_S(NativeOnDownloadProgress) CH_S(NativeOnCreateQRCodeCallback) CH_S(NativeOnScanQRCodeCallback)
CH_S(NativeOnQueryAvailableInviteesCallback) CH_S(NativeOnQueryFriendListCallback) CH_S(NativeOnQueryFriendListInGameCallback)
CH_S(NativeOnQueryMyAccountCallback) CH_S(NativeOnPharosHarbor) CH_S(NativeOnPharosProbe) CH_S(NativeOnPharosQos)
CH_S(NativeOnEncodePNGCallback) CH_S(NativeOnQuerySkuDetailCallback)
CH_0(NativeOnLogout) CH_0(NativeOnInitialized) CH_0(NativeOnLogin) CH_0(NativeOnOpenExitViewFail) CH_0(NativeOnDarenUpdated)
JNIEXPORT void JNICALL M(Channel, NativeOnWebViewCallback)(JNIEnv *env, jclass c, jstring id, jstring msg) {
    const char *a = stub_str(env, id), *b = stub_str(env, msg);
    stub_record(env, "Channel.NativeOnWebViewCallback(%s, %s)", a, b);
    stub_release(env, id, a); stub_release(env, msg, b);
}
JNIEXPORT void JNICALL M(Channel, NativeOnMobileVerify)(JNIEnv *env, jclass c, jstring code, jstring msg) {
    const char *a = stub_str(env, code), *b = stub_str(env, msg);
    stub_record(env, "Channel.NativeOnMobileVerify(%s, %s)", a, b);
    stub_release(env, code, a); stub_release(env, msg, b);
}
JNIEXPORT void JNICALL M(Channel, NativeOnLoginDoneWithDetail)(JNIEnv *env, jclass c, jint code) { stub_record(env, "Channel.NativeOnLoginDoneWithDetail(%d)", code); }
JNIEXPORT void JNICALL M(Channel, NativeOnProtocolFinish)(JNIEnv *env, jclass c, jint s) { stub_record(env, "Channel.NativeOnProtocolFinish(%d)", s); }
JNIEXPORT void JNICALL M(Channel, NativeOnReviewResult)(JNIEnv *env, jclass c, jint id, jstring r) { rec_is(env, "Channel.NativeOnReviewResult", id, r); }
JNIEXPORT void JNICALL M(Channel, NativeOnJoystickEvent)(JNIEnv *env, jclass c, jint key, jfloat x, jfloat y) { stub_record(env, "Channel.NativeOnJoystickEvent(%d, %.2f, %.2f)", key, x, y); }
JNIEXPORT void JNICALL M(Channel, NativeOnPaymentClosed)(JNIEnv *env, jclass c, jstring order, jint status, jstring etc) {
    const char *a = stub_str(env, order), *b = stub_str(env, etc);
    stub_record(env, "Channel.NativeOnPaymentClosed(%s, %d, %s)", a, status, b);
    stub_release(env, order, a); stub_release(env, etc, b);
}
JNIEXPORT void JNICALL M(Channel, NativeOnPaymentClosedWithDetail)(JNIEnv *env, jclass c, jstring order, jint status, jstring etc, jstring detail, jstring err) {
    const char *a = stub_str(env, order), *b = stub_str(env, etc), *d = stub_str(env, detail), *e = stub_str(env, err);
    stub_record(env, "Channel.NativeOnPaymentClosedWithDetail(%s, %d, %s, %s, %s)", a, status, b, d, e);
    stub_release(env, order, a); stub_release(env, etc, b); stub_release(env, detail, d); stub_release(env, err, e);
}
JNIEXPORT void JNICALL M(Channel, NativeOnDownloadFinish)(JNIEnv *env, jclass c, jstring json, jint len, jbyteArray bytes) {
    const char *a = stub_str(env, json);
    stub_record(env, "Channel.NativeOnDownloadFinish(%s, %d, %d bytes)", a, len, bytes ? (int) (*env)->GetArrayLength(env, bytes) : 0);
    stub_release(env, json, a);
}

/* ---- Dump: values from the asset Engine/Config/dump.properties, Engine/Config/Built.version and
 * the setting libgame.upload_url ---- */

/* Reads the whole asset into buf (NUL-terminated); returns its length or -1. */
static int read_asset(JNIEnv *env, jobject am, const char *name, char *buf, int size) {
    jclass amc = (*env)->GetObjectClass(env, am);
    jmethodID open = (*env)->GetMethodID(env, amc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject in = (*env)->CallObjectMethod(env, am, open, jname);
    (*env)->DeleteLocalRef(env, jname);
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jclass inc = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inc, "read", "([BII)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 1024);
    int len = 0, n;
    while (len < size - 1 && (n = (*env)->CallIntMethod(env, in, read, chunk, 0, size - 1 - len < 1024 ? size - 1 - len : 1024)) > 0) {
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) buf + len);
        len += n;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inc, "close", "()V"));
    (*env)->ExceptionClear(env);
    buf[len] = 0;
    return len;
}

/* The value of "key=value" in a properties text, or "" when the key is absent. */
static jstring prop_value(JNIEnv *env, const char *text, const char *key) {
    char out[512] = "";
    size_t klen = strlen(key);
    const char *line = text;
    while (line && *line) {
        if (strncmp(line, key, klen) == 0 && line[klen] == '=') {
            const char *v = line + klen + 1;
            size_t n = strcspn(v, "\r\n");
            if (n >= sizeof out) n = sizeof out - 1;
            memcpy(out, v, n);
            out[n] = 0;
            break;
        }
        line = strchr(line, '\n');
        if (line) line++;
    }
    return (*env)->NewStringUTF(env, out);
}

static jstring dump_prop(JNIEnv *env, jobject am, const char *call, const char *key) {
    char buf[4096];
    jstring v = prop_value(env, read_asset(env, am, "Engine/Config/dump.properties", buf, sizeof buf) < 0 ? "" : buf, key);
    rec_s(env, call, v);
    return v;
}

JNIEXPORT jstring JNICALL M(Dump, NativeGetProjectId)(JNIEnv *env, jclass c, jobject am) { return dump_prop(env, am, "Dump.NativeGetProjectId", "project_id"); }
JNIEXPORT jstring JNICALL M(Dump, NativeGetAppKey)(JNIEnv *env, jclass c, jobject am) { return dump_prop(env, am, "Dump.NativeGetAppKey", "app_key"); }
JNIEXPORT jstring JNICALL M(Dump, NativeGetEngineVersion)(JNIEnv *env, jclass c, jobject am) {
    char buf[256];
    if (read_asset(env, am, "Engine/Config/Built.version", buf, sizeof buf) < 0) buf[0] = 0;
    buf[strcspn(buf, "\r\n")] = 0;
    jstring v = (*env)->NewStringUTF(env, buf);
    rec_s(env, "Dump.NativeGetEngineVersion", v);
    return v;
}

/* A Java system property, or NULL when it is not set. */
static jstring system_property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, jname);
    (*env)->DeleteLocalRef(env, jname);
    return v;
}

JNIEXPORT jstring JNICALL M(Dump, NativeGetUploadUrl)(JNIEnv *env, jclass c, jobject am) {
    jstring v = system_property(env, "libgame.upload_url");
    if (v == NULL) v = (*env)->NewStringUTF(env, "");
    rec_s(env, "Dump.NativeGetUploadUrl", v);
    return v;
}
JNIEXPORT void JNICALL M(Dump, NativeSetDumpDirPath)(JNIEnv *env, jclass c, jstring p) { rec_s(env, "Dump.NativeSetDumpDirPath", p); }
/* The stand-in runs no scripts, so its script stack is empty. */
JNIEXPORT jstring JNICALL M(Dump, NativeGetScriptStack)(JNIEnv *env, jclass c) {
    stub_record(env, "Dump.NativeGetScriptStack()");
    return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL M(Dump, NativeEventOccurCallback)(JNIEnv *env, jclass c, jint code, jstring msg) { rec_is(env, "Dump.NativeEventOccurCallback", code, msg); }

/* ---- Platform ---- */
#define PF_I(name) JNIEXPORT void JNICALL M(Platform, name)(JNIEnv *env, jclass c, jint i) { stub_record(env, "Platform." #name "(%d)", i); }
#define PF_Z(name) JNIEXPORT void JNICALL M(Platform, name)(JNIEnv *env, jclass c, jboolean z) { stub_record(env, "Platform." #name "(%s)", z ? "true" : "false"); }
PF_I(SetNetworkType) PF_I(SetVolume) PF_I(SetAudioSessionRouteStatus) PF_I(OnPatcherAlert) PF_I(SetScreenOrientation) PF_I(SetThermalStatus)
PF_Z(OnSystemSilentChanged)
JNIEXPORT void JNICALL M(Platform, SetBatteryInfo)(JNIEnv *env, jclass c, jfloat level, jboolean charging) { stub_record(env, "Platform.SetBatteryInfo(%.1f, %s)", level, charging ? "true" : "false"); }
JNIEXPORT void JNICALL M(Platform, OnVideoPlayEnd)(JNIEnv *env, jclass c, jstring p) { rec_s(env, "Platform.OnVideoPlayEnd", p); }
JNIEXPORT void JNICALL M(Platform, OnFileUnzipped)(JNIEnv *env, jclass c, jstring p, jboolean ok) {
    const char *a = stub_str(env, p);
    stub_record(env, "Platform.OnFileUnzipped(%s, %s)", a, ok ? "true" : "false");
    stub_release(env, p, a);
}
JNIEXPORT void JNICALL M(Platform, OnPatcherRepair)(JNIEnv *env, jclass c) { stub_record(env, "Platform.OnPatcherRepair()"); }
JNIEXPORT void JNICALL M(Platform, OnRequestPermissionsResult)(JNIEnv *env, jclass c, jstring p, jint r) {
    const char *a = stub_str(env, p);
    stub_record(env, "Platform.OnRequestPermissionsResult(%s, %d)", a, r);
    stub_release(env, p, a);
}
JNIEXPORT void JNICALL M(Platform, Exit)(JNIEnv *env, jclass c) { stub_record(env, "Platform.Exit()"); }

/* ---- CCLive: NativeOnGetSize/Read/Close serve the file named by the setting libgame.video ---- */
static FILE *live_file = NULL;

static FILE *open_live_file(JNIEnv *env) {
    if (live_file == NULL) {
        jstring path = system_property(env, "libgame.video");
        if (path != NULL) {
            const char *p = (*env)->GetStringUTFChars(env, path, NULL);
            live_file = fopen(p, "rb");
            (*env)->ReleaseStringUTFChars(env, path, p);
        }
    }
    return live_file;
}

JNIEXPORT void JNICALL M(CCLive, NativeRegisterClass)(JNIEnv *env, jclass c, jboolean underlay) { stub_record(env, "CCLive.NativeRegisterClass(%s)", underlay ? "true" : "false"); }
JNIEXPORT void JNICALL M(CCLive, NativeOnStartupVideoFrame)(JNIEnv *env, jclass c) { stub_record(env, "CCLive.NativeOnStartupVideoFrame()"); }
JNIEXPORT void JNICALL M(CCLive, OnVbrsUpdate)(JNIEnv *env, jclass c, jstring urls, jstring url) {
    const char *a = stub_str(env, urls), *b = stub_str(env, url);
    stub_record(env, "CCLive.OnVbrsUpdate(%s, %s)", a, b);
    stub_release(env, urls, a); stub_release(env, url, b);
}
JNIEXPORT void JNICALL M(CCLive, OnNotify)(JNIEnv *env, jclass c, jstring msg) { rec_s(env, "CCLive.OnNotify", msg); }
JNIEXPORT void JNICALL M(CCLive, NativeOnFrameRawData)(JNIEnv *env, jclass c, jobject y, jint yn, jobject u, jint un, jobject v, jint vn, jint fmt, jint w, jint h) {
    stub_record(env, "CCLive.NativeOnFrameRawData(%d, %d, %d, %d, %d, %d)", yn, un, vn, fmt, w, h);
}
JNIEXPORT void JNICALL M(CCLive, NativeOnClose)(JNIEnv *env, jclass c) {
    stub_record(env, "CCLive.NativeOnClose()");
    if (live_file != NULL) {
        fclose(live_file);
        live_file = NULL;
    }
}
JNIEXPORT jlong JNICALL M(CCLive, NativeOnGetSize)(JNIEnv *env, jclass c) {
    FILE *f = open_live_file(env);
    long size = -1;
    if (f != NULL && fseek(f, 0, SEEK_END) == 0) size = ftell(f);
    stub_record(env, "CCLive.NativeOnGetSize() = %ld", size);
    return size;
}
JNIEXPORT jint JNICALL M(CCLive, NativeOnRead)(JNIEnv *env, jclass c, jlong offset, jbyteArray buffer, jint off, jint size) {
    FILE *f = open_live_file(env);
    if (f == NULL || fseek(f, (long) offset, SEEK_SET) != 0) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t n = fread(b + off, 1, (size_t) size, f);
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
    stub_record(env, "CCLive.NativeOnRead(%lld, %d) = %d", (long long) offset, size, (int) n);
    return n > 0 ? (jint) n : -1;
}

/* ---- MessiahWebView, MessiahWebViewDialog ---- */
JNIEXPORT void JNICALL M(MessiahWebView, onTouch)(JNIEnv *env, jclass c, jint type, jint id, jfloat x, jfloat y) { stub_record(env, "MessiahWebView.onTouch(%d, %d, %.1f, %.1f)", type, id, x, y); }
JNIEXPORT void JNICALL M(MessiahWebView, onJsCallback)(JNIEnv *env, jclass c, jint tag, jstring url) { rec_is(env, "MessiahWebView.onJsCallback", tag, url); }
JNIEXPORT void JNICALL M(MessiahWebView, didFinishLoading)(JNIEnv *env, jclass c, jint tag, jstring url) { rec_is(env, "MessiahWebView.didFinishLoading", tag, url); }
JNIEXPORT void JNICALL M(MessiahWebView, didFailLoading)(JNIEnv *env, jclass c, jint tag, jstring url) { rec_is(env, "MessiahWebView.didFailLoading", tag, url); }
/* The engine lets the web view load every URL it is asked about. */
JNIEXPORT jboolean JNICALL M(MessiahWebView, shouldStartLoading)(JNIEnv *env, jclass c, jint tag, jstring url) {
    rec_is(env, "MessiahWebView.shouldStartLoading", tag, url);
    return url != NULL;
}
JNIEXPORT void JNICALL M(MessiahWebViewDialog, onTouchExt)(JNIEnv *env, jclass c, jint type, jint id, jfloat x, jfloat y) { stub_record(env, "MessiahWebViewDialog.onTouchExt(%d, %d, %.1f, %.1f)", type, id, x, y); }

/* ---- MessiahEditText ---- */
JNIEXPORT void JNICALL M(MessiahEditText, OnHeightChanged)(JNIEnv *env, jclass c, jfloat h, jboolean scroll) { stub_record(env, "MessiahEditText.OnHeightChanged(%.1f, %s)", h, scroll ? "true" : "false"); }
JNIEXPORT void JNICALL M(MessiahEditText, OnInputFinish)(JNIEnv *env, jclass c, jstring t) { rec_s(env, "MessiahEditText.OnInputFinish", t); }
JNIEXPORT void JNICALL M(MessiahEditText, OnTextChanged)(JNIEnv *env, jclass c, jstring t) { rec_s(env, "MessiahEditText.OnTextChanged", t); }

/* ---- Push, Photo, Social, Photographer, CCChat, Font, BGDL ---- */
JNIEXPORT void JNICALL M(Push, NativeOnRegistered)(JNIEnv *env, jclass c, jboolean ok, jstring id) {
    const char *a = stub_str(env, id);
    stub_record(env, "Push.NativeOnRegistered(%s, %s)", ok ? "true" : "false", a);
    stub_release(env, id, a);
}
JNIEXPORT void JNICALL M(Push, NativeOnPushNotification)(JNIEnv *env, jclass c, jstring json) { rec_s(env, "Push.NativeOnPushNotification", json); }
JNIEXPORT void JNICALL M(Photo, OnGetPhotoPathCallback)(JNIEnv *env, jclass c, jstring path, jint w, jint h) {
    const char *a = stub_str(env, path);
    stub_record(env, "Photo.OnGetPhotoPathCallback(%s, %d, %d)", a, w, h);
    stub_release(env, path, a);
}
JNIEXPORT void JNICALL M(Social, NativeOnShareEnd)(JNIEnv *env, jclass c, jint type, jint ret, jstring msg) {
    const char *a = stub_str(env, msg);
    stub_record(env, "Social.NativeOnShareEnd(%d, %d, %s)", type, ret, a);
    stub_release(env, msg, a);
}
JNIEXPORT void JNICALL M(Photographer, NativeOnPreviewFrame)(JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orient) {
    stub_record(env, "Photographer.NativeOnPreviewFrame(%d bytes, %d, %d, %d)", data ? (int) (*env)->GetArrayLength(env, data) : 0, w, h, orient);
}
JNIEXPORT void JNICALL M(CCChat, OnGetJsonDataCallback)(JNIEnv *env, jclass c, jstring json, jint ctx) {
    const char *a = stub_str(env, json);
    stub_record(env, "CCChat.OnGetJsonDataCallback(%s, %d)", a, ctx);
    stub_release(env, json, a);
}
/* Records the bitmap's size and how many of its pixels are not fully transparent. */
JNIEXPORT void JNICALL M(Font, nativeInitBitmapDC)(JNIEnv *env, jclass c, jint w, jint h, jintArray pixels) {
    int inked = 0;
    jsize n = pixels ? (*env)->GetArrayLength(env, pixels) : 0;
    jint *p = n ? (*env)->GetIntArrayElements(env, pixels, NULL) : NULL;
    for (jsize i = 0; i < n; i++) {
        if (((unsigned int) p[i] >> 24) != 0) inked++;
    }
    if (p) (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    stub_record(env, "Font.nativeInitBitmapDC(%d, %d, %d inked)", w, h, inked);
}
JNIEXPORT void JNICALL M(BGDL, OnBgDownloadKeepAliveCallback)(JNIEnv *env, jclass c, jstring data) { rec_s(env, "BGDL.OnBgDownloadKeepAliveCallback", data); }
