/*
 * Turns close-button artwork into per-state bitmaps and installs them on an ImageView. Images come
 * from file paths or Base64 text, or are captured from what the button shows now. Each source is
 * decoded, sized to the button's explicit layout size or measured size, and gathered in a
 * StateImages holder. Holders can be merged so that states left empty keep an earlier bitmap.
 * applyStateImages then builds a StateListDrawable from the holder, while applyBounds separately
 * rewrites the button's FrameLayout size and left/top margins.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.BitmapUtil;

/** 关闭按钮样式管理 */
public final class CloseButtonStyler {

    private static final String TAG = "CloseButtonStyler";

    private CloseButtonStyler() {
    }

    /**
     * Applies config page button background images (from files)
     */
    public static void applyConfigImages(ImageView btn, String local_normalImg, String local_hoverImg, String local_pressedImg) {
        // Decoding happens first and the drawable is replaced only afterwards, so a set of paths
        // that decodes to nothing leaves the current icon in place.
        applyStateImages(btn, resolveConfigImages(btn, local_normalImg, local_hoverImg, local_pressedImg));
    }

    /**
     * Resolves config page button background images without touching the current View state.
     */
    public static StateImages resolveConfigImages(ImageView btn, String local_normalImg, String local_hoverImg, String local_pressedImg) {
        // Both dimensions are read before decoding. If either is 0 (no button, or no explicit size
        // before the first layout), the decoder loads each file without size hints.
        int targetWidth = resolveTargetWidth(btn);
        int targetHeight = resolveTargetHeight(btn);
        StateImages result = new StateImages();
        // An empty or unreadable path yields null for that state, which applyStateImages and
        // mergeNonNullImages treat as nothing new for that state.
        result.normal = decodeFileSafe(local_normalImg, targetWidth, targetHeight);
        result.hover = decodeFileSafe(local_hoverImg, targetWidth, targetHeight);
        result.pressed = decodeFileSafe(local_pressedImg, targetWidth, targetHeight);
        return result;
    }

    /**
     * Resolves config page button background images without touching the current View state.
     */
    public static StateImages resolveConfigImages(String local_normalImg, String local_hoverImg, String local_pressedImg) {
        // With no view there is no target size, so every image is decoded at its own size.
        return resolveConfigImages(null, local_normalImg, local_hoverImg, local_pressedImg);
    }

    /**
     * Captures the currently rendered bitmap as the normal state.
     */
    public static StateImages captureCurrentImages(ImageView btn) {
        StateImages result = new StateImages();
        // A null button gives an empty holder rather than null, so the result can go straight to
        // the merge methods.
        if (btn == null) {
            return result;
        }
        // Only the normal state is captured; hover and pressed stay null because the ImageView
        // exposes a single current drawable.
        result.normal = drawableToBitmap(
                btn.getDrawable(),
                resolveTargetWidth(btn),
                resolveTargetHeight(btn)
        );
        return result;
    }

    /**
     * Reuses the previous bitmap for every state the update leaves null.
     */
    public static StateImages mergeNonNullImages(StateImages previous, StateImages updates) {
        // Copying first leaves the caller's previous holder unmodified; a null previous starts
        // from an empty holder.
        StateImages result = copyState(previous);
        if (updates == null) {
            return result;
        }
        // Example: previous {A, B, C} and updates {X, null, null} give {X, B, C}. Unlike
        // mergeDynamicImages, a null update never clears a state.
        if (updates.getNormal() != null) {
            result.normal = updates.getNormal();
        }
        if (updates.getHover() != null) {
            result.hover = updates.getHover();
        }
        if (updates.getPressed() != null) {
            result.pressed = updates.getPressed();
        }
        return result;
    }

    /**
     * Applies dynamic config page button background images (from Base64)
     */
    public static void applyDynamicImages(ImageView btn, String local_normalImg, String local_hoverImg, String local_pressedImg) {
        applyStateImages(btn, resolveDynamicImages(btn, local_normalImg, local_hoverImg, local_pressedImg));
    }

    /**
     * Resolves dynamic config page button background images without mutating the current drawable.
     */
    public static StateImages resolveDynamicImages(ImageView btn, String local_normalImg, String local_hoverImg, String local_pressedImg) {
        // The file variant's sizing rule applies here too: both target dimensions must be positive
        // for a sized decode.
        int targetWidth = resolveTargetWidth(btn);
        int targetHeight = resolveTargetHeight(btn);
        StateImages result = new StateImages();
        // An empty string yields null without reaching the decoder; a decoding exception is logged
        // and also becomes null.
        result.normal = base64Safe(local_normalImg, targetWidth, targetHeight);
        result.hover = base64Safe(local_hoverImg, targetWidth, targetHeight);
        result.pressed = base64Safe(local_pressedImg, targetWidth, targetHeight);
        return result;
    }

    /**
     * Resolves dynamic config page button background images without mutating the current drawable.
     */
    public static StateImages resolveDynamicImages(String local_normalImg, String local_hoverImg, String local_pressedImg) {
        return resolveDynamicImages(null, local_normalImg, local_hoverImg, local_pressedImg);
    }

    /**
     * Builds a result from an explicit fallback snapshot.
     * Each state flagged for update is replaced by its decoded bitmap (null if decoding fails);
     * the other states keep the fallback bitmap.
     */
    public static StateImages mergeDynamicImages(
            ImageView btn,
            StateImages fallback,
            boolean applyNormal,
            String normalBase64,
            boolean applyHover,
            String hoverBase64,
            boolean applyPressed,
            String pressedBase64
    ) {
        int targetWidth = resolveTargetWidth(btn);
        int targetHeight = resolveTargetHeight(btn);
        // A flagged state with empty data also becomes null, because base64Safe returns null for
        // it. Example: fallback {A, B, C} with only applyHover set and "" as hover data gives {A,
        // null, C}.
        StateImages result = copyState(fallback);
        if (applyNormal) {
            result.normal = base64Safe(normalBase64, targetWidth, targetHeight);
        }
        if (applyHover) {
            result.hover = base64Safe(hoverBase64, targetWidth, targetHeight);
        }
        if (applyPressed) {
            result.pressed = base64Safe(pressedBase64, targetWidth, targetHeight);
        }
        return result;
    }

    /**
     * Builds a result from an explicit fallback snapshot.
     * Each state flagged for update is replaced by its decoded bitmap (null if decoding fails);
     * the other states keep the fallback bitmap.
     */
    public static StateImages mergeDynamicImages(
            StateImages fallback,
            boolean applyNormal,
            String normalBase64,
            boolean applyHover,
            String hoverBase64,
            boolean applyPressed,
            String pressedBase64
    ) {
        return mergeDynamicImages(null, fallback, applyNormal, normalBase64, applyHover, hoverBase64, applyPressed, pressedBase64);
    }

    /**
     * Creates empty state container.
     */
    public static StateImages emptyState() {
        return new StateImages();
    }

    /**
     * Applies prepared state bitmaps to the button.
     */
    public static void applyStateImages(ImageView btn, StateImages stateImages) {
        if (btn == null) {
            NgWebviewLog.d(TAG, "applyStateImages btn is null");
            return;
        }
        if (stateImages == null) {
            NgWebviewLog.d(TAG, "applyStateImages stateImages is null");
            return;
        }
        // The holder itself is only read; the private overload decides the hover and pressed
        // fallbacks.
        applyStateImages(btn, stateImages.getNormal(), stateImages.getHover(), stateImages.getPressed());
    }

    /**
     * Applies close button bounds.
     */
    public static void applyBounds(ImageView close_btn, Integer marginLeft, Integer marginTop, Integer width, Integer height) {
        if (close_btn == null) {
            NgWebviewLog.d(TAG, "applyBounds btn is null");
            return;
        }
        try {
            // Only FrameLayout.LayoutParams are handled; any other type, including null, is logged
            // and the button is left unchanged.
            ViewGroup.LayoutParams params = close_btn.getLayoutParams();
            if (!(params instanceof FrameLayout.LayoutParams)) {
                NgWebviewLog.e(TAG, "applyBounds unexpected LayoutParams: " + params);
                return;
            }
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) params;
            // A null width or height keeps the current value, so callers can change a single
            // dimension.
            if (width != null) {
                buttonParams.width = width;
            }
            if (height != null) {
                buttonParams.height = height;
            }
            // setMargins replaces all four margins. A null left or top keeps its old value, but
            // right and bottom always become 0. Example: marginLeft 10, marginTop null and an old
            // topMargin of 5 give margins (10, 5, 0, 0).
            if (marginLeft != null || marginTop != null) {
                buttonParams.setMargins(
                        marginLeft != null ? marginLeft : buttonParams.leftMargin,
                        marginTop != null ? marginTop : buttonParams.topMargin,
                        0,
                        0
                );
            }
            // Setting the params back makes the view request a new layout with the changed size.
            close_btn.setLayoutParams(buttonParams);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "applyBounds Exception: " + e.getMessage());
        }
    }

    /**
     * Applies state-based background images to a button using framework StateListDrawable.
     * Falls back to existing normal image when hover/pressed are null.
     */
    private static void applyStateImages(ImageView btn, Bitmap normal, Bitmap hover, Bitmap pressed) {
        try {
            // When nothing was decoded, the existing drawable is kept rather than replaced by an
            // empty StateListDrawable.
            if (normal == null && hover == null && pressed == null) {
                NgWebviewLog.d(TAG, "applyStateImages all bitmaps null, keep default icon");
                return;
            }

            // Example: normal N, hover null and pressed P give pressed→P, hovered→N and default→N.
            // If normal is also null, hover stays null and buildStateListDrawable leaves that
            // state out.
            Bitmap finalHover = hover == null ? normal : hover;
            Bitmap finalPressed = pressed == null ? normal : pressed;

            btn.setImageDrawable(buildStateListDrawable(btn.getResources(), normal, finalHover, finalPressed));
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "applyStateImages Exception: " + e.getMessage());
        }
    }

    private static StateListDrawable buildStateListDrawable(Resources resources, Bitmap normal,
                                                            Bitmap hover, Bitmap pressed) {
        // StateListDrawable uses the first entry whose state set matches. Pressed is therefore
        // added before hovered, and the empty state set, which matches any state, comes last as
        // the default.
        StateListDrawable drawable = new StateListDrawable();
        if (pressed != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, toDrawable(resources, pressed));
        }
        if (hover != null) {
            drawable.addState(new int[]{android.R.attr.state_hovered}, toDrawable(resources, hover));
        }
        if (normal != null) {
            drawable.addState(new int[]{}, toDrawable(resources, normal));
        }
        return drawable;
    }

    private static Drawable toDrawable(Resources resources, Bitmap bitmap) {
        // Passing the resources lets BitmapDrawable scale the bitmap for the screen density.
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * Safe wrapper for file bitmap decoding.
     * If path is empty, keeps current icon.
     */
    private static Bitmap decodeFileSafe(String path, int targetWidth, int targetHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // Sized decoding is used only when both target dimensions are positive; otherwise
            // BitmapUtil decodes at its own size.
            Bitmap bitmap = (targetWidth > 0 && targetHeight > 0)
                    ? BitmapUtil.decodeFile(path, targetWidth, targetHeight)
                    : BitmapUtil.decodeFile(path);
            if (bitmap == null) {
                // A null result is logged with its path and passed on, and callers treat it the
                // same as an empty path.
                NgWebviewLog.e(TAG, "decodeFile returned null for path: " + path);
            }
            return bitmap;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "decodeFileSafe Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Safe wrapper for base64 bitmap decoding.
     * If data is empty, keeps current icon.
     */
    private static Bitmap base64Safe(String base64Data, int targetWidth, int targetHeight) {
        if (TextUtils.isEmpty(base64Data)) {
            return null;
        }
        // Exceptions from BitmapUtil become null, so one bad state image does not stop the others
        // from being decoded.
        try {
            return (targetWidth > 0 && targetHeight > 0)
                    ? BitmapUtil.base64ToBitmap(base64Data, targetWidth, targetHeight)
                    : BitmapUtil.base64ToBitmap(base64Data);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "base64Safe Exception: " + e.getMessage());
            return null;
        }
    }

    private static StateImages copyState(StateImages stateImages) {
        // A null input becomes an empty holder, so callers never need to check for null before
        // merging.
        return stateImages == null ? new StateImages() : stateImages.copy();
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int targetWidth, int targetHeight) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is reused and only scaled down if it exceeds the target. A
        // BitmapDrawable without a bitmap falls through to drawing.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return scaleBitmapIfNeeded(bitmap, targetWidth, targetHeight);
            }
        }
        try {
            // Other drawables are drawn onto a new bitmap at the target size, or at their
            // intrinsic size when no target is known. Math.max(1, ...) keeps the size valid for
            // drawables with no intrinsic size, which report -1, so these become 1 pixel wide or
            // high.
            int width = Math.max(1, targetWidth > 0 ? targetWidth : drawable.getIntrinsicWidth());
            int height = Math.max(1, targetHeight > 0 ? targetHeight : drawable.getIntrinsicHeight());
            // ARGB_4444 keeps transparency with 4 bits per channel, half the memory of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            // The bounds cover the whole canvas, so the drawable is stretched to fill the new
            // bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "drawableToBitmap Exception: " + e.getMessage());
            return null;
        }
    }

    private static Bitmap scaleBitmapIfNeeded(Bitmap bitmap, int targetWidth, int targetHeight) {
        if (bitmap == null || targetWidth <= 0 || targetHeight <= 0) {
            return bitmap;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // A bitmap already within the target in both dimensions is returned unscaled, so this
        // method only ever shrinks.
        if (srcWidth <= targetWidth && srcHeight <= targetHeight) {
            return bitmap;
        }
        // Taking the smaller ratio keeps the aspect ratio. Example: 200x100 into 80x80 gives scale
        // min(0.4, 0.8) = 0.4 and an 80x40 result.
        float scale = Math.min((float) targetWidth / srcWidth, (float) targetHeight / srcHeight);
        if (scale >= 1f) {
            return bitmap;
        }
        // Math.max(1, ...) stops a very thin image from rounding to a zero dimension, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(srcWidth * scale)),
                Math.max(1, Math.round(srcHeight * scale)),
                true
        );
    }

    private static int resolveTargetWidth(ImageView btn) {
        if (btn == null) {
            return 0;
        }
        ViewGroup.LayoutParams params = btn.getLayoutParams();
        // A positive width in the LayoutParams is an explicit pixel size. MATCH_PARENT and
        // WRAP_CONTENT are negative, so they fall back to the measured width, which is 0 before
        // the first layout.
        if (params != null && params.width > 0) {
            return params.width;
        }
        return Math.max(0, btn.getWidth());
    }

    private static int resolveTargetHeight(ImageView btn) {
        if (btn == null) {
            return 0;
        }
        ViewGroup.LayoutParams params = btn.getLayoutParams();
        // The width rule applies here too: explicit pixel height first, then measured height,
        // never negative.
        if (params != null && params.height > 0) {
            return params.height;
        }
        return Math.max(0, btn.getHeight());
    }

    /**
     * Normal, hover and pressed state bitmaps of a button.
     */
    public static final class StateImages {
        /**
         * Any state may be null, meaning no bitmap for that state; the outer class sets these
         * fields directly.
         */
        private Bitmap normal;
        private Bitmap hover;
        private Bitmap pressed;

        public StateImages() {
        }

        private StateImages(Bitmap normal, Bitmap hover, Bitmap pressed) {
            this.normal = normal;
            this.hover = hover;
            this.pressed = pressed;
        }

        /**
         * Shallow copy: the new holder refers to the same three Bitmap objects.
         */
        public StateImages copy() {
            return new StateImages(normal, hover, pressed);
        }

        /**
         * The getters are package-private, so code outside this package can create and copy
         * holders but cannot read their bitmaps.
         */
        Bitmap getNormal() {
            return normal;
        }

        Bitmap getHover() {
            return hover;
        }

        Bitmap getPressed() {
            return pressed;
        }
    }
}
