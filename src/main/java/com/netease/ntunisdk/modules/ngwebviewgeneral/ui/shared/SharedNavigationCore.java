/*
 * Sets the navigation button images from the WebView's history state, choosing enabled or disabled
 * drawables for each pair of views. The isQuick flag swaps the roles: when false the b views
 * reflect going back and the q views going forward, and when true the q views reflect going back
 * and the b views going forward. Any view may be null and is then skipped; without a WebView
 * nothing changes.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.widget.ImageView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

/**
 * Shared navigation-bar button state logic.
 */
public class SharedNavigationCore {
    private static final String TAG = "SharedNavigationCore";

    private final WebViewHost host;

    public SharedNavigationCore(WebViewHost host) {
        this.host = host;
    }

    public void refreshNavigationBar(ImageView bButtonView, ImageView qButtonView,
                                     ImageView bButtonAltView, ImageView qButtonAltView, boolean isQuick) {
        UniWebView uniWv = host.getWebView();
        if (uniWv == null) {
            NgWebviewLog.d(TAG, "refreshNavigationBar: uniWv is null");
            return;
        }
        NgWebviewLog.d(TAG, "isCanGoBack: " + uniWv.canGoBack());
        NgWebviewLog.d(TAG, "isCanGoForward: " + uniWv.canGoForward());
        // Each pair gets its s drawable when the move is possible and its d drawable otherwise;
        // for example, with isQuick false and history that can go back but not forward, the b
        // views get ng_wv_p_b_s and the q views get ng_wv_p_q_d.
        if (uniWv.canGoBack()) {
            if (isQuick) {
                setImageResource(qButtonAltView, R.drawable.ng_wv_p_q_s);
                setImageResource(qButtonView, R.drawable.ng_wv_p_q_s);
            } else {
                setImageResource(bButtonAltView, R.drawable.ng_wv_p_b_s);
                setImageResource(bButtonView, R.drawable.ng_wv_p_b_s);
            }
        } else {
            if (isQuick) {
                setImageResource(qButtonAltView, R.drawable.ng_wv_p_q_d);
                setImageResource(qButtonView, R.drawable.ng_wv_p_q_d);
            } else {
                setImageResource(bButtonAltView, R.drawable.ng_wv_p_b_d);
                setImageResource(bButtonView, R.drawable.ng_wv_p_b_d);
            }
        }
        if (uniWv.canGoForward()) {
            if (isQuick) {
                setImageResource(bButtonAltView, R.drawable.ng_wv_p_b_s);
                setImageResource(bButtonView, R.drawable.ng_wv_p_b_s);
            } else {
                setImageResource(qButtonAltView, R.drawable.ng_wv_p_q_s);
                setImageResource(qButtonView, R.drawable.ng_wv_p_q_s);
            }
        } else {
            if (isQuick) {
                setImageResource(bButtonAltView, R.drawable.ng_wv_p_b_d);
                setImageResource(bButtonView, R.drawable.ng_wv_p_b_d);
            } else {
                setImageResource(qButtonAltView, R.drawable.ng_wv_p_q_d);
                setImageResource(qButtonView, R.drawable.ng_wv_p_q_d);
            }
        }
    }

    /**
     * Skips null views, so any of the four views passed in may be absent.
     */
    private static void setImageResource(ImageView view, int resId) {
        if (view != null) {
            view.setImageResource(resId);
        }
    }
}
