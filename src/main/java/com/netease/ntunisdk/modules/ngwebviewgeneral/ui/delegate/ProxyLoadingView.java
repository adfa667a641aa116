/*
 * Shows one of three loading indicators over a web view, chosen once in init from the config in a
 * fixed order: a survey panel, a GIF overlay or a native progress bar. Only the chosen form's
 * fields are set. The hide methods each null-check their own view, so callers can hide every form
 * whatever init chose. The GIF form loads its image through Glide and may own a decoded background
 * Bitmap, which destroy releases.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LanguageUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UIUtils;

import java.io.File;

/**
 * loading 视图辅助类：管理问卷 loading / GIF loading / 原生 progressbar 三种形态。
 */
public class ProxyLoadingView {

    private static final String TAG = "ProxyLoadingView";

    private final Activity context;

    /**
     * Set only when a background file decodes. This class owns it and recycles it when it is
     * replaced or on destroy.
     */
    private Bitmap loadingBackgroundBitmap;
    private RequestManager gifRequestManager;
    private RelativeLayout qstLoadingView;
    private FrameLayout gifLoadingLayout;
    private ImageView gifImageView;
    private ProgressBar nativeProgressBar;

    public ProxyLoadingView(Activity context) {
        this.context = context;
    }

    public void init(View windowRootView, View fullScreenView, WebViewConfig config) {
        NgWebviewLog.d(TAG, "initLoadingView...");

        // Survey wins over the GIF option, which wins over the progress bar. If none is enabled,
        // nothing is shown.
        if (config.isSurvey()) {
            qstLoadingView = windowRootView.findViewById(R.id.qst_loading_view);
            // If the survey panel is absent from this layout, nothing is shown and hideQstLoading
            // stays a no-op.
            if (qstLoadingView != null) {
                NgWebviewLog.d(TAG, "qstLoadingView: VISIBLE");

                ImageView qstLoadingClose = windowRootView.findViewById(R.id.qst_loading_close);
                qstLoadingClose.setVisibility(View.GONE);

                TextView qstLoadingTV = windowRootView.findViewById(R.id.qst_loading_text);
                qstLoadingTV.setText(LanguageUtil.getStringForLanguageCode(context, R.string.uni_wv_loading));

                qstLoadingView.setVisibility(View.VISIBLE);
            }
        } else if (config.isShowGifLoading()) {
            NgWebviewLog.d(TAG, "gifLoadingLayout: VISIBLE");
            gifLoadingLayout = windowRootView.findViewById(R.id.loading_content_view);
            // An empty click listener makes the overlay consume taps, so touches do not reach the
            // web view beneath while loading.
            gifLoadingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 禁止触摸底下的webview
                }
            });
            gifImageView = windowRootView.findViewById(R.id.gif_loading);
            // Kept hidden until the posted task has sized it, so the image never appears at its
            // layout default size.
            gifImageView.setVisibility(View.INVISIBLE);

            // Posted so the overlay has been laid out, and getWidth and getHeight return real
            // sizes rather than zero.
            UIUtils.postSafely(gifImageView, new Runnable() {
                @Override
                public void run() {
                    try {
                        int frameLayoutWidth = gifLoadingLayout.getWidth();
                        int frameLayoutHeight = gifLoadingLayout.getHeight();

                        double loadingScale = 0.3;
                        int gifImageWidth = (int) (frameLayoutWidth * loadingScale);
                        // The default is 30% of each side; a 1000 by 600 overlay gives a 300 by
                        // 180 image.
                        int gifImageHeight = (int) (frameLayoutHeight * loadingScale);

                        // A positive configured scale replaces the default, so 0.5 on the same
                        // overlay gives 500 by 300. Zero or a negative value keeps 30%.
                        if (config.getLoadingScale() > 0) {
                            gifImageWidth = (int) (frameLayoutWidth * config.getLoadingScale());
                            gifImageHeight = (int) (frameLayoutHeight * config.getLoadingScale());
                        }

                        NgWebviewLog.d(TAG, "frameLayoutWidth: " + frameLayoutWidth);
                        NgWebviewLog.d(TAG, "frameLayoutHeight: " + frameLayoutHeight);
                        NgWebviewLog.d(TAG, "loadingScale(): " + config.getLoadingScale());

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gifImageView.getLayoutParams();
                        layoutParams.width = gifImageWidth;
                        layoutParams.height = gifImageHeight;
                        gifImageView.setLayoutParams(layoutParams);

                        gifImageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        NgWebviewLog.e(TAG, "GifLoadingDialog Exception: " + e.getMessage());
                    }
                }
            });

            // A custom GIF file is used only for an independent web view with a non-empty path. A
            // missing file logs an error and leaves the image empty rather than falling back to
            // the bundled GIF.
            if (config.isIndependentWebview() && !TextUtils.isEmpty(config.getAnimationPath())) {
                File gifFile = new File(config.getAnimationPath());
                if (gifFile.exists()) {
                    gifRequestManager = Glide.with(context);
                    gifRequestManager.load(gifFile).into(gifImageView);
                } else {
                    NgWebviewLog.e(TAG, "get animationPath error!!!!");
                }
            } else {
                // Looks up the bundled drawable by name. A non-positive id means it is absent, and
                // no GIF is loaded.
                int mGIFResourceId =
                        ResIdReader.getDrawableId(context, "ng_wv_gif_loading");
                NgWebviewLog.d(TAG, "mGIFResourceId: " + mGIFResourceId);
                if (mGIFResourceId > 0) {
                    gifRequestManager = Glide.with(context);
                    gifRequestManager.load(mGIFResourceId).into(gifImageView);
                } else {
                    NgWebviewLog.e(TAG, "get mGIFResourceId error!!!!");
                }
            }

            int mBGResourceId =
                    ResIdReader.getDrawableId(context, "ng_wv_loading_bg");

            // The custom background follows the same independent-and-non-empty-path rule. A file
            // that fails to decode falls back to the bundled drawable, then to the platform dark
            // color.
            if (config.isIndependentWebview() && !TextUtils.isEmpty(config.getLoadingBackgroundPath())) {
                Bitmap bitmap = BitmapFactory.decodeFile(config.getLoadingBackgroundPath());
                if (bitmap != null) {
                    // Recycles any bitmap from an earlier init before the field is overwritten.
                    recycleLoadingBackgroundBitmap();
                    loadingBackgroundBitmap = bitmap;
                    gifLoadingLayout.setBackground(new BitmapDrawable(context.getResources(), loadingBackgroundBitmap));
                } else if (mBGResourceId > 0) {
                    NgWebviewLog.e(TAG, "decode loading background failed: " + config.getLoadingBackgroundPath());
                    gifLoadingLayout.setBackgroundResource(mBGResourceId);
                } else {
                    NgWebviewLog.e(TAG, "decode loading background failed: " + config.getLoadingBackgroundPath());
                    gifLoadingLayout.setBackgroundResource(android.R.color.background_dark);
                }
            } else if (mBGResourceId > 0) {
                NgWebviewLog.d(TAG, "mBGResourceId: " + mBGResourceId);
                gifLoadingLayout.setBackgroundResource(mBGResourceId);
            } else {
                gifLoadingLayout.setBackgroundResource(android.R.color.background_dark);
            }
            gifLoadingLayout.setVisibility(View.VISIBLE);
        } else if (config.isShowProgressbBar()) {
            // The progress bar is looked up by name in the full-screen view, not the window root.
            nativeProgressBar = fullScreenView.findViewById(ResIdReader.getId(context, "native_progressBar"));
            if (nativeProgressBar != null) {
                nativeProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null unless init took the GIF branch.
     */
    public FrameLayout getGifLoadingLayout() {
        return gifLoadingLayout;
    }

    public void hideQstLoading() {
        if (qstLoadingView != null) {
            qstLoadingView.setVisibility(View.GONE);
        }
    }

    public void hideGifLoading() {
        if (gifLoadingLayout != null) {
            gifLoadingLayout.setVisibility(View.GONE);
        }
    }

    public void hideProgressBar() {
        if (nativeProgressBar != null) {
            nativeProgressBar.setVisibility(View.GONE);
        }
    }

    public void destroy() {
        // Clearing the image view through Glide cancels its load and frees its resources. The
        // manager is then dropped, so a second destroy skips this step.
        if (gifRequestManager != null) {
            if (gifImageView != null) {
                gifRequestManager.clear(gifImageView);
            }
            gifRequestManager = null;
        }

        // The background is detached before recycling, so the layout no longer holds the bitmap it
        // would draw.
        if (gifLoadingLayout != null && loadingBackgroundBitmap != null) {
            gifLoadingLayout.setBackground(null);
        }

        recycleLoadingBackgroundBitmap();
    }

    /**
     * The isRecycled check makes repeated calls harmless, and the field is nulled either way.
     */
    private void recycleLoadingBackgroundBitmap() {
        if (loadingBackgroundBitmap != null && !loadingBackgroundBitmap.isRecycled()) {
            loadingBackgroundBitmap.recycle();
        }
        loadingBackgroundBitmap = null;
    }
}
