/*
 * Shows short messages one at a time in a non-touchable dialog near the top of an Activity, fading
 * each in, holding it and fading it out. One instance per Activity is cached by hashCode through
 * soft references. While a dialog is on screen, further messages queue and play in order inside
 * the same dialog. When the queue empties, the dialog is dismissed and the cached instance
 * dropped, so the next getInstance builds a fresh one.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class MessageToast {
    /**
     * Maps an Activity's hashCode to a SoftReference of its toast. The soft reference lets an idle
     * instance be collected, after which getInstance recreates it.
     */
    private static SparseArray instances = new SparseArray();

    private View messageRoot;
    private TextView messageText;

    private Handler handler;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;

    private Activity activity;
    private int key;

    /**
     * True from a successful dialog.show() until the fade-out of the last queued message ends;
     * while it is true, show only enqueues.
     */
    private boolean showing;
    /**
     * FIFO queue of messages waiting for the current one to fade out.
     */
    private LinkedList pending = new LinkedList();

    private MessageToast(Activity activity) {
        this.activity = activity;
        this.key = activity.hashCode();
    }

    public synchronized static MessageToast getInstance(Activity activity) {
        SoftReference ref = (SoftReference) instances.get(activity.hashCode());
        MessageToast toast = null;
        if (ref != null) {
            toast = (MessageToast) ref.get();
        }

        // An instance whose messageRoot is null has either not shown anything yet or has finished
        // its queue. In both cases it is replaced and the cache entry overwritten.
        if (toast == null || toast.messageRoot == null) {
            toast = new MessageToast(activity);
            instances.put(toast.key, new SoftReference(toast));
        }

        return toast;
    }

    /**
     * Null or empty text is ignored. The first call opens a dialog; calls made while it is showing
     * are queued and shown later in the same dialog.
     */
    public synchronized void show(CharSequence msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (showing) {
            pending.add(msg);
            return;
        }

        AlertDialog dialog = new MessageDialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();

        // The dialog is shown before its content is set. If show fails, for example because the
        // Activity's window is gone, showing stays false and this message is dropped.
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            showing = true;
        } catch (WindowManager.BadTokenException e) {
            Logger2.log(e);
            showing = false;
            return;
        } catch (Throwable e) {
            Logger2.log(e);
            showing = false;
            return;
        }

        try {
            final View view = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__welcome_layout, null, false);
            int dialog_width = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__welcome_width);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            boolean rtl = SdkContext.getSettings().isRtl();
            if (rtl) {
                UiUtils.setRtlRecursively(view , 4);
            }

            dialog.setContentView(view, params);

            // Zero dim and a transparent background leave only the message visible. The
            // not-focusable and not-touchable flags let input pass to the Activity underneath.
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.dimAmount = 0f;
                lp.y = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_40);
                window.setAttributes(lp);
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(dialog_width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            showNext(dialog, view, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays one message, then after 2500 ms starts a 600 ms fade-out. When the fade-out ends,
     * it either shows the next queued message in the same dialog or tears everything down, so
     * three queued messages take about 3.1 s each.
     */
    private void showNext(final Dialog dialog, final View root, CharSequence msg) {
        // The view lookups run once per dialog and are reused for every queued message.
        if (messageRoot == null) {
            messageRoot = root.findViewById(R.id.netease_mpay_oversea__message_root);
        }
        if (messageText == null) {
            messageText = root.findViewById(R.id.netease_mpay_oversea__message_text);
        }

        handler = new Handler();
        messageText.setText(msg);

        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(600);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Messages are taken from the head of the queue, so they appear in the order show
                // received them.
                CharSequence msg = (CharSequence) pending.poll();
                if (msg != null) {
                    showNext(dialog, root, msg);
                } else {
                    // Clearing messageRoot and the cache entry makes the next getInstance create a
                    // new toast and dialog.
                    messageRoot = null;
                    messageText = null;
                    instances.remove(key);
                    dialog.dismiss();
                    showing = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        messageRoot.startAnimation(fadeIn);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageRoot.startAnimation(fadeOut);
            }
        }, 2500);
    }
}
