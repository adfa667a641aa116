/*
 * Keeps one shared proxy whose callback forwards a web page's native calls to the current main
 * channel.
 */
package com.netease.ntunisdk.base;

/**
 * Hands a web page's native call to the game's OnWebViewListener (set on the main channel).
 */
public class WebViewProxy {
    public interface CallbackInterface {
        void nativeCall(String action, String data);
    }

    /**
     * Created eagerly, so getInstance needs no lock.
     */
    private static final WebViewProxy sInstance = new WebViewProxy();

    private final CallbackInterface callback = new CallbackInterface() {
        @Override
        public void nativeCall(String action, String data) {
            // Looks up the main channel at call time, so a channel replaced by a later SdkMgr.init
            // still gets the call. With no main channel, or one that is not a SdkBase, the call is
            // dropped.
            GamerInterface inst = SdkMgr.getInst();
            if (inst instanceof SdkBase) {
                ((SdkBase) inst).webViewNativeCall(action, data);
            }
        }
    };

    public static WebViewProxy getInstance() {
        return sInstance;
    }

    /** Null while there is no main channel to answer. */
    public CallbackInterface getCallbackInterface() {
        return SdkMgr.getInst() == null ? null : callback;
    }
}
