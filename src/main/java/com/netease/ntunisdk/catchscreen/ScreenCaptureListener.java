/*
 * On Android 14 (API 34) and later, registers an Activity screen-capture callback whose events run
 * on the SdkCatchScreenshot handler through a posting executor. Each capture is forwarded to
 * handleScreenCapture unless it falls within the configured delay after the app came to the front.
 * The SdkCatchScreenshot is held weakly, so once it is collected the executor drops commands and
 * the callback returns early. Calls to registerScreenCapture and unregisterScreenCapture should be
 * paired, since one flag tracks registration for the whole listener.
 */
package com.netease.ntunisdk.catchscreen;

import android.app.Activity;
import android.os.Build;

import com.netease.ntunisdk.SdkCatchScreenshot;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * 视 activity 的 registerScreenCapture 接口而定的监听器
 */
public class ScreenCaptureListener {
    private static final String TAG = ScreenCaptureListener.class.getSimpleName();

    private final WeakReference<SdkCatchScreenshot> sdkCatchScreenshotRef;
    private final Executor executor;

    private boolean alreadyRegistered;
    private ScreenCaptureCallbackImpl screenCaptureCallback;

    public ScreenCaptureListener(SdkCatchScreenshot sdkCatchScreenshot) {
        sdkCatchScreenshotRef = new WeakReference<>(sdkCatchScreenshot);
        // Runs each system callback by posting it to SdkCatchScreenshot's handler instead of
        // running it on the calling thread; if the owner is gone, the command is discarded.
        executor = new Executor () {
            @Override
            public void execute(Runnable command) {
                try {
                    SdkCatchScreenshot ref = sdkCatchScreenshotRef.get();
                    if (ref != null) {
                        ref.getmHandler().post(command);
                    }
                } catch (Throwable t) {
                    if (UniSdkUtils.isDebug) {
                        t.printStackTrace();
                    }
                    UniSdkUtils.e(TAG, "execute -> t: " + t);
                }
            }
        };
    }

    public void registerScreenCapture(Activity activity) {
        // 34 以前不处理
        if (Build.VERSION.SDK_INT < 34) {
            return;
        }
        try {
            if (screenCaptureCallback == null) {
                screenCaptureCallback = new ScreenCaptureCallbackImpl();
            }
            // The flag covers one registration only, so a second call, even with another activity,
            // returns here until unregisterScreenCapture clears it.
            if (alreadyRegistered) {
                return;
            }
            activity.registerScreenCaptureCallback(executor, screenCaptureCallback);
            // Set only after the platform call returns, so a registration that throws leaves the
            // listener able to retry.
            alreadyRegistered = true;
        } catch (Throwable t) {
            if (UniSdkUtils.isDebug) {
                t.printStackTrace();
            }
            UniSdkUtils.e(TAG, "registerScreenCapture -> t: " + t);
        }
    }

    public void unregisterScreenCapture(Activity activity) {
        // 34 以前不处理
        if (Build.VERSION.SDK_INT < 34) {
            return;
        }
        try {
            // This is a no-op when register never ran or threw before setting the flag.
            if (screenCaptureCallback != null && alreadyRegistered) {
                activity.unregisterScreenCaptureCallback(screenCaptureCallback);
                alreadyRegistered = false;
            }
        } catch (Throwable t) {
            if (UniSdkUtils.isDebug) {
                t.printStackTrace();
            }
            UniSdkUtils.e(TAG, "unregisterScreenCapture -> t: " + t);
        }
    }

    private class ScreenCaptureCallbackImpl implements Activity.ScreenCaptureCallback {

        @Override
        public void onScreenCaptured() {
            try {
                SdkCatchScreenshot ref = sdkCatchScreenshotRef.get();
                if (ref == null) {
                    return;
                }
                long curTime = System.currentTimeMillis();
                long delay = curTime - ref.getOnFrontTime();
                // Example: front time 10000 ms and interval 1000 ms; a capture at 10500 gives a
                // delay of 500 and is ignored, while one at 11200 gives 1200 and is handled.
                if (delay < ref.getDelayIntervalMilSec()) {
                    return;
                }
                ref.handleScreenCapture();
            } catch (Throwable t) {
                if (UniSdkUtils.isDebug) {
                    t.printStackTrace();
                }
                UniSdkUtils.e(TAG, "onScreenCaptured -> t: " + t);
            }
        }
    }

}
