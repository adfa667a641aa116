/*
 * Static UI helpers for the SDK's activities. They build state-list and ripple backgrounds, switch
 * windows into immersive and cutout-aware modes, hit-test touches, and hand view insets to
 * ImmersiveLayoutManager. Local image loading runs from loadImageDrawable through copyAssetToFiles
 * (bare file names only) to decodeScaledDrawable and computeSampleSize. Files over 6 MB are
 * refused, and images are sampled down by powers of two toward a 2048-pixel side. The mutable
 * static state is cachedAssetPath, written by copyAssetToFiles and read by loadImageDrawable, and
 * the click timestamp shared by every DebouncedClickListener.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class UiUtils {
    // Path of the last asset copied into the app's files directory
    private static String cachedAssetPath = null;

    /**
     * Returns null only when the normal URL is empty or its bitmap cannot be loaded. The pressed
     * and disabled images fall back to the normal bitmap, so a button given only a normal URL
     * still gets a drawable that shows the same image in every state.
     */
    public static StateListDrawable loadStateDrawable(Context context,
                                                      String normalUrl,
                                                      String clickUrl,
                                                      String disabledUrl,
                                                      int width,
                                                      int height) {
        if (TextUtils.isEmpty(normalUrl)) {
            return null;
        }
        Bitmap normalBitmap = ImageLoader.getInstance().getBitmap(normalUrl, width, height);
        if (normalBitmap == null) {
            return null;
        }

        Bitmap clickBitmap = !TextUtils.isEmpty(clickUrl) ? ImageLoader.getInstance().getBitmap(clickUrl, width, height) : null;
        if (clickBitmap == null) {
            clickBitmap = normalBitmap;
        }

        Bitmap disabledBitmap = !TextUtils.isEmpty(disabledUrl) ? ImageLoader.getInstance().getBitmap(disabledUrl, width, height) : null;
        if (disabledBitmap == null) {
            disabledBitmap = normalBitmap;
        }

        return buildStateDrawable(context, normalBitmap, clickBitmap, disabledBitmap);
    }

    /**
     * Hides only the navigation bar; the status bar stays. New flags are OR-ed onto the decor
     * view's current ones, so flags set earlier are kept. On API 28 and up the window may also
     * draw into short-edge display cutouts.
     */
    public static void enableImmersiveWindow(Window window) {
        if (window == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        try {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);
        } catch (Throwable ignore) {
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimen, and that case, like any
     * exception, yields fallback.
     */
    public static int getStatusBarHeight(Context context, int fallback) {
        try {
            Resources resources = context.getResources();
            int result = resources.getIdentifier("status_bar_height", "dimen", "android");
            return result > 0 ? resources.getDimensionPixelSize(result) : fallback;
        } catch (Throwable ignore) {
            return fallback;
        }
    }

    /**
     * Unlike enableImmersiveWindow, this also hides the status bar and lays content out behind
     * both bars, so the layout must apply insets itself, for example through applyLayoutInsets.
     */
    public static void enableStableImmersive(Window window) {
        if (window == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        try {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);
        } catch (Throwable ignore) {
        }
    }

    public static void clearNotFocusable(Window window) {
        if (window == null) {
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void setNotFocusable(Window window) {
        if (window == null) {
            return;
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so the pressed and focused
     * entries must come before the plain enabled one. For example, state {enabled, focused} skips
     * the two pressed entries, matches the focused entry and shows the pressed image. The empty
     * entry last is the catch-all. Any throwable gives null.
     */
    public static StateListDrawable buildStateDrawable(Context context, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3) {
        try {
            StateListDrawable stateDrawable = new StateListDrawable();

            Drawable normalDrawable = toDrawable(context, bitmap1);
            Drawable pressedDrawable = toDrawable(context, bitmap2);
            Drawable disabledDrawable = toDrawable(context, bitmap3);

            stateDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, pressedDrawable);
            stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
            stateDrawable.addState(new int[] { android.R.attr.state_focused }, pressedDrawable);
            stateDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
            stateDrawable.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
            stateDrawable.addState(new int[] {}, normalDrawable);

            return stateDrawable;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * peekDecorView can return null before the window has a decor view; the resulting exception is
     * swallowed, like any other here.
     */
    public static void hideSoftInput(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null activity is treated as landscape.
     */
    public static boolean isLandscape(Activity activity) {
        if (activity == null) {
            return true;
        }
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * rippleColor is an ARGB int, so any color with alpha 0x80 or more is negative. For example,
     * 0xFF000000 is replaced by the default 0x44000000, just as 0 is.
     */
    public static void setRippleBackgroundWithColor(Drawable background, View view, int rippleColor) {
        applyRippleBackground(background, view, rippleColor <= 0 ? 0x44000000 : rippleColor);
    }

    /**
     * Uses window coordinates. Points exactly on the edge count as outside, and a null view counts
     * as not outside.
     */
    public static boolean isTouchOutside(View view, MotionEvent event) {
        if (view != null) {
            int[] loc = {0, 0};
            view.getLocationInWindow(loc);
            int left = loc[0];
            int top = loc[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return !((event.getX() > left && event.getX() < right)
                    && (event.getY() > top && event.getY() < bottom));
        }
        return false;
    }

    public static Drawable toDrawable(Context context, Bitmap bitmapDrawable) {
        return new BitmapDrawable(context.getResources(), bitmapDrawable);
    }

    /**
     * API 23 and up use the theme-aware overload with no theme. Older releases only have the
     * one-argument form.
     */
    public static int getColorCompat(Resources res, int id) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return res.getColor(id, null);
        } else {
            return res.getColor(id);
        }
    }

    /**
     * Tries CustomTabOpener first and falls back to a plain ACTION_VIEW intent only when that
     * fails. The fallback returns true only if an activity started. It is synchronized on the
     * class, so concurrent calls open one at a time.
     */
    public static synchronized boolean openUrlExternally(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean isCustomTabFail = !new CustomTabOpener(url).openBrowser(activity);
        if (isCustomTabFail) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static String sanitizeUrl(String url) {
        return url == null || url.startsWith("http") ? "" : url;
    }

    /**
     * Works on the first child of android.R.id.content and does nothing if it is missing or has no
     * children. Landscape here comes from a resource boolean, not from the current configuration
     * as in isLandscape.
     */
    public static void applyLayoutInsets(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean isOrientationLandscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup contentView = root != null ? (ViewGroup) root.getChildAt(0) : null;
        if (contentView == null || contentView.getChildCount() <= 0) {
            return;
        }
        ImmersiveLayoutManager.getInstance(activity).applyInsets(activity, activity.getWindow(), new ImmersiveLayoutManager.ViewInsetConfig[] {
                new ImmersiveLayoutManager.ViewInsetConfig(contentView.findViewById(R.id.netease_mpay_oversea__web_title_bar), true,
                        true, isOrientationLandscape, 1,
                        activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__icon_22)),
                new ImmersiveLayoutManager.ViewInsetConfig(contentView.findViewById(R.id.netease_mpay_oversea__web_content), false, true, isOrientationLandscape,
                        1)
        });
    }

    /**
     * Same inset setup as applyLayoutInsets, but the title bar and web content are looked up
     * inside the given view instead of the activity's content root.
     */
    public static void applyLayoutInsetsToView(final Activity activity, View content) {
        if (activity == null || activity.isFinishing() || content == null) {
            return;
        }

        boolean isOrientationLandscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);

        ImmersiveLayoutManager.getInstance(activity).applyInsets(activity, activity.getWindow(), new ImmersiveLayoutManager.ViewInsetConfig[] {
                new ImmersiveLayoutManager.ViewInsetConfig(content.findViewById(R.id.netease_mpay_oversea__web_title_bar), true,
                        true, isOrientationLandscape, 1,
                        activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__icon_22)),
                new ImmersiveLayoutManager.ViewInsetConfig(content.findViewById(R.id.netease_mpay_oversea__web_content), false, true, isOrientationLandscape,
                        1)
        });
    }

    /**
     * Only a non-empty name without '/' or '\' counts, so "img/a.png" is treated as a file path
     * rather than an asset.
     */
    private static boolean isPlainFileName(String path) {
        return path != null && !path.isEmpty() && !path.contains("/") && !path.contains("\\");
    }

    /**
     * A bare name is resolved through the assets copy in files/global; anything else is opened
     * directly as a file path. Null, empty input and every failure, including OutOfMemoryError,
     * end in null.
     */
    public static Drawable loadImageDrawable(Activity activity, String pathOrIdentifier) {
        if (activity == null || pathOrIdentifier == null || pathOrIdentifier.isEmpty()) {
            return null;
        }

        try {
            File imageFile;

            if (isPlainFileName(pathOrIdentifier)) {
                Logger2.log("检测到文件名: " + pathOrIdentifier + "，尝试从 assets 加载");

                // The last copied asset's path is reused only for the same file name.
                if (TextUtils.isEmpty(cachedAssetPath)
                        || !new File(cachedAssetPath).getName().equals(pathOrIdentifier)) {
                    imageFile = copyAssetToFiles(activity, pathOrIdentifier);
                } else {
                    imageFile = new File(cachedAssetPath);
                }

                if (imageFile == null) {
                    Logger2.log("从 assets 复制文件失败: " + pathOrIdentifier);
                    return null;
                }
            } else {
                imageFile = new File(pathOrIdentifier);
            }

            // For a reused cachedAssetPath this also catches the case where the copied file was
            // deleted since.
            if (!imageFile.exists()) {
                Logger2.log("图片文件不存在: " + imageFile.getAbsolutePath());
                return null;
            }

            long fileSize = imageFile.length();
            // The limit is 6,291,456 bytes; a file of exactly that size is still decoded.
            if (fileSize > 6 * 1024 * 1024) {
                Logger2.log("图片文件过大: " + (fileSize / 1024 / 1024) + "MB");
                return null;
            }

            return decodeScaledDrawable(activity, imageFile);

        } catch (OutOfMemoryError oom) {
            Logger2.log(oom);
            return null;
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }

    /**
     * Copies an asset into files/global once. If the target already exists it is returned without
     * copying, so a changed asset with the same name is not refreshed. cachedAssetPath is not
     * updated on that path.
     */
    private static File copyAssetToFiles(Context context, String assetFileName) {
        if (context == null || assetFileName == null || assetFileName.isEmpty()) {
            return null;
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            File globalDir = new File(context.getFilesDir(), "global");
            if (!globalDir.exists()) {
                if (globalDir.mkdirs()) {
                    Logger2.log("创建 global 目录: " + globalDir.getAbsolutePath());
                } else {
                    Logger2.log("创建 global 目录失败");
                    return null;
                }
            }

            File targetFile = new File(globalDir, assetFileName);

            if (targetFile.exists()) {
                Logger2.log("文件已存在，跳过复制: " + targetFile.getAbsolutePath());
                return targetFile;
            }

            is = context.getAssets().open(assetFileName);

            // available() is used as the size estimate for the size check.
            int fileSize = is.available();
            if (fileSize > 6 * 1024 * 1024) {
                Logger2.log("assets 文件过大: " + (fileSize / 1024 / 1024) + "MB");
                return null;
            }

            os = new FileOutputStream(targetFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
            os.flush();

            Logger2.log(String.format("从 assets 复制成功: %s -> %s (%.2f KB)",
                    assetFileName, targetFile.getAbsolutePath(), totalBytesRead / 1024.0));

            // Set only after the whole asset was written, so a failed copy leaves the previous
            // cached path in place.
            cachedAssetPath = targetFile.getPath();

            return targetFile;
        } catch (FileNotFoundException e) {
            Logger2.log(e);
            return null;
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        } finally {
            // Both streams are closed here on every exit, including the early returns inside the
            // try.
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions without allocating pixels, the
     * second decodes at the chosen sample size. RGB_565 uses 2 bytes per pixel and drops alpha.
     */
    private static Drawable decodeScaledDrawable(Activity activity, File imageFile) {
        if (activity == null || imageFile == null || !imageFile.exists()) {
            return null;
        }

        try {
            String imagePath = imageFile.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int maxSize = 2048;
            // For a 5000x3000 image: 5000/1 and 5000/2 both exceed 2048, and 5000/4 = 1250 and
            // 3000/4 = 750 do not, so the sample size is 4.
            int sampleSize = computeSampleSize(options.outWidth, options.outHeight, maxSize);

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

            if (bitmap != null) {
                Logger2.log(String.format("图片加载成功: %s (%dx%d, 缩放: 1/%d)",
                        imageFile.getName(), bitmap.getWidth(), bitmap.getHeight(), sampleSize));

                return new BitmapDrawable(activity.getResources(), bitmap);
            } else {
                Logger2.log("图片解码失败: " + imagePath);
                return null;
            }
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }

    /**
     * Doubling keeps the value a power of two. When the bounds decode fails, BitmapFactory reports
     * -1 for both sides, the loop never runs, and 1 is returned.
     */
    private static int computeSampleSize(int width, int height, int maxDimension) {
        int inSampleSize = 1;

        while ((width / inSampleSize) > maxDimension || (height / inSampleSize) > maxDimension) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void setChannelBackground(LoginPlatform platform, Drawable background, View view) {
        // DMM, STEAM and INHERIT buttons get the light ripple 0x44CCCCCC; every other platform
        // gets the dark 0x44000000.
        int pressedColor = LoginPlatform.DMM != platform && LoginPlatform.STEAM != platform && LoginPlatform.INHERIT != platform ? 0x44000000 : 0x44CCCCCC;
        applyRippleBackground(background, view, pressedColor);
    }

    public static void setRippleBackground(Drawable background, View view) {
        applyRippleBackground(background, view, 0x44CCCCCC);
    }

    /**
     * Clears any background resource first. From API 22 the background becomes a RippleDrawable
     * with the same color for pressed and selected and no mask; older releases wrap it in
     * PressedColorDrawable.
     */
    private static void applyRippleBackground(Drawable background, View view, int rippleColor) {
        if (view == null || background == null) {
            return;
        }
        view.setBackgroundResource(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.setBackground(new RippleDrawable(new ColorStateList(new int[][] {
                    new int[] {android.R.attr.state_pressed},
                    new int[] {android.R.attr.state_selected}
            }, new int[] {rippleColor, rippleColor}), background, null));
        } else {
            view.setBackground(new PressedColorDrawable(background));
        }
    }

    /**
     * Opens the system details screen for this package. A failure to start is swallowed, and the
     * result arrives under requestCode.
     */
    public static void openAppSettings(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses screen coordinates and counts points on the edge as inside. view must not be null.
     */
    public static boolean isTouchInside(View view, MotionEvent event) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int leftX = loc[0];
        int topY = loc[1];
        return !(event.getX() < (float) leftX) && !(event.getX() > (float) (leftX + view.getWidth()))
                && !(event.getY() < (float) topY) && !(event.getY() > (float) (topY + view.getHeight()));
    }

    /**
     * Every view gets RTL layout, but text direction is set only on leaf views, not on ViewGroups.
     */
    public static void setRtlRecursively(View view, int textDirection) {
        if (view == null) {
            return;
        }

        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setRtlRecursively(viewGroup.getChildAt(i), textDirection);
            }
        } else {
            view.setTextDirection(textDirection);
        }
    }

    /**
     * lastClickTime is static, so the 300 ms window is shared by all instances. A click on any
     * debounced view is dropped if another debounced click ran less than 300 ms earlier.
     * elapsedRealtime does not jump when the wall clock changes.
     */
    public abstract static class DebouncedClickListener implements View.OnClickListener {
        private static long lastClickTime = 0;

        @Override
        public synchronized void onClick(View v) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            Logger2.log("t:" + (SystemClock.elapsedRealtime() - lastClickTime));
            onDebouncedClick(v);
        }

        protected abstract void onDebouncedClick(View v);
    }

    public abstract static class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (
                    actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                onEditorDone(v);
                return true;
            }
            return false;
        }

        protected abstract void onEditorDone(TextView editView);
    }

    private static final String[] BROWSER_PACKAGES = new String[] {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "org.mozilla.firefox",
            "com.microsoft.emmx"
    };
}
