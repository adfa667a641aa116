/*
 * Turns the asynchronous web verification into a blocking call. verifyDynamic posts a
 * VerifyRunnable to the UI thread, which launches WebVerifyPage with a VerifyCallback, and the
 * calling thread waits on lock until a callback method notifies it. The callbacks record
 * succeeded, result or error under the same lock, and verifyDynamic then returns the result or
 * throws ServerErrorException.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.AlertType;
import com.netease.mpay.oversea.ServerErrorException;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.Logger2;

public class VerifyPage {

    /**
     * Implemented here and carried inside VerifyWebData; WebVerifyPage calls one of its methods
     * before it finishes.
     */
    public interface VerifyCallback {
        void onSuccess(String result);

        void onCancel();

        void onError(ErrorInfo info);
    }

    private ErrorInfo error;
    private Activity activity;
    /**
     * The monitor shared by the waiting caller and the callbacks, which write succeeded, result
     * and error under it.
     */
    private final Boolean lock;
    private boolean succeeded;
    private String result;

    public VerifyPage(ErrorInfo error, Activity activity) {
        this.activity = activity;
        this.lock = true;
        this.succeeded = false;
        this.result = null;
        // The given error is what a cancel reports; onError replaces it with the page's own error.
        this.error = error;
    }

    /**
     * Must be called from a thread other than the UI thread, because the runnable and the web
     * activity need that thread, which the wait below would hold. An empty url makes the caller
     * receive a NullPointerException.
     */
    public String verifyDynamic(String url) {
        // startup web
        try{
            if (TextUtils.isEmpty(url))
                throw new NullPointerException();

            VerifyRunnable verifyRunnable = new VerifyRunnable(url);
            activity.runOnUiThread(verifyRunnable);

            // blocks until the web page reports back through the callback
            synchronized (lock) {
                try {
                    lock.wait();
                }catch (InterruptedException ex){
                    Logger2.log(ex);
                }
            }

            if (succeeded) {
                return result;
            } else {
                // Failure covers both cancel and error. For example, a cancel leaves succeeded
                // false and throws the constructor's error, now marked NO_ALERTER.
                this.error.alertType = AlertType.NO_ALERTER;
                throw new ServerErrorException(error);
            }
        }catch (Throwable ex){
            // Rethrows the caught exception unchanged, so ServerErrorException and checked ones reach the
            // caller as they are.
            throw VerifyPage.<RuntimeException>sneakyThrow(ex);
        }
    }

    // rethrows the original exception unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Runs on the UI thread, so the web page is launched from there.
     */
    private class VerifyRunnable implements Runnable {
        private String url;

        public VerifyRunnable(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            WebVerifyPage.launch(
                    activity,
                    new TransmissionData.VerifyWebData(url,
                            ActionType.DYNAMIC_WEB, new VerifyCallback() {
                        @Override
                        public void onSuccess(
                                String result) {
                            synchronized (lock) {
                                succeeded = true;
                                VerifyPage.this.result = result;
                                lock.notify();
                            }
                        }

                        // A cancel only wakes the caller; succeeded stays false, so verifyDynamic
                        // throws.
                        @Override
                        public void onCancel() {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }

                        @Override
                        public void onError(ErrorInfo error) {
                            synchronized (lock) {
                                succeeded = false;
                                VerifyPage.this.error = error;
                                lock.notify();
                            }
                        }
                    }));
        }
    }
}
