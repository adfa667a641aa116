/*
 * Shows a single splash dialog over an activity that the user cannot cancel. It is built from a
 * drawable resource scaled to the screen width, and can carry patch progress, hint and repair text
 * views on top. The static showSplash overloads decode and scale the image, record the screen size
 * and their arguments in static fields, then init builds and shows the dialog through Builder.
 * Builder.create publishes the text views into static fields, which showPatcherHint and
 * showPatcherRepair write to while remembering the last strings. onConfigurationChanged compares
 * the current display size with the recorded one and, if it differs, rebuilds the dialog and
 * replays the remembered texts.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class SplashDialog extends Dialog {
    public SplashDialog(Context context) {
        super(context);
    }

    public SplashDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds the do-nothing back callback while the dialog is showing; null means none is
     * registered, so register and unregister each act at most once per show.
     */
    private OnBackInvokedCallback mBackInvokedCallback = null;
    private void registerBackInvokedCallback() {
        // On API 33 and above, a registered callback that does nothing swallows back gestures,
        // matching the empty onBackPressed used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback == null) {
            mBackInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {}
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackInvokedCallback);
        }
    }

    private void unregisterBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackInvokedCallback);
            mBackInvokedCallback = null;
        }
    }

    @Override
    public void show() {
        super.show();
        // Registration follows super.show() and unregistration comes before super.dismiss(), so
        // the callback is attached only while the dialog is up.
        registerBackInvokedCallback();
    }

    @Override
    public void dismiss() {
        unregisterBackInvokedCallback();
        super.dismiss();
    }

    /**
     * The one dialog currently shown; null when no splash is up, which makes
     * onConfigurationChanged and removeSplash do nothing.
     */
    private static SplashDialog instance = null;

    /**
     * Real display size recorded by the last showSplash; it stays 0 if reading the display or
     * scaling throws, and any later size check then differs and triggers a rebuild.
     */
    private static int mScreenWidth = 0;
    private static int mScreenHeight = 0;
    private static int mImageWidth = 0;
    private static int mImageHeight = 0;
    /**
     * Background for the logo layout, read inside Builder.create, so it must be assigned before
     * init runs; the three-argument overload resets it to 0, a transparent colour.
     */
    private static int mBackgroudColor = 0;
    /**
     * Last resource id and layout mode, kept so onConfigurationChanged can rebuild the same
     * splash.
     */
    private static int mSplashRes = 0;
    private static boolean mIsLogo = false;

    /**
     * Text views from the non-logo layout, set by Builder.create and cleared by removeSplash; they
     * are null in logo mode or when no splash is shown.
     */
    private static TextView mPatchprogress = null;
    private static TextView mPatchtip = null;
    private static TextView mPatchrepair = null;
    /**
     * Last texts applied, replayed after a rebuild; unlike the views, removeSplash does not clear
     * them.
     */
    private static String mProgress = null;
    private static String mHint = null;
    private static String mRepairTip = null;

    public static void onConfigurationChanged(final Activity activity)
    {
        if(instance != null)
        {
            // getRealSize includes system bar areas, the same measure showSplash records, so the
            // two sizes are compared like for like.
            final Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            int width = screenSize.x;
            int height = screenSize.y;

            // Only a real size change, such as 1080x2400 turning into 2400x1080 on rotation, tears
            // down and recreates the dialog; other configuration changes leave it alone.
            if(width != mScreenWidth || height != mScreenHeight) {
                removeSplash();
                // Rebuilds through the three-argument overload, so a background colour passed
                // earlier is reset to 0.
                showSplash(activity, mSplashRes, mIsLogo);

                String progress = mProgress;
                String hint = mHint;
                // showPatcherHint stores the texts again only if the new layout has text views,
                // which a logo splash does not.
                if (progress != null && hint != null) {
                    showPatcherHint(hint, progress);
                }

                String repair = mRepairTip;
                if (repair != null) {
                    showPatcherRepair(repair);
                }
            }
        }
    }

    public static void showSplash(final Activity activity, int splash, boolean islogo) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), splash);

        int screenWidth = 0;
        int screenHeight = 0;
        // If anything in this block throws, the exception is swallowed and the bitmap keeps its
        // decoded size while the recorded screen size stays 0x0.
        try {
            final Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Scales to the screen width and keeps the aspect ratio: a 720x1280 resource on a
            // 1080-wide screen becomes 1080x1920.
            bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, (int)(screenWidth*((float) bitmapHeight/(float) bitmapWidth)), true);
        } catch (Exception e) {

        }

        mImageHeight = bitmap.getHeight();
        mImageWidth = bitmap.getWidth();
        mSplashRes = splash;
        mIsLogo = islogo;
        mBackgroudColor = 0;

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        init(activity, bitmap, islogo);
    }

    /**
     * Same as the overload above, except the given colour becomes the logo layout background.
     */
    public static void showSplash(final Activity activity, int splash, boolean islogo, int background) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), splash);

        int screenWidth = 0;
        int screenHeight = 0;
        try {
            final Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, (int)(screenWidth*((float) bitmapHeight/(float) bitmapWidth)), true);
        } catch (Exception e) {

        }

        mImageHeight = bitmap.getHeight();
        mImageWidth = bitmap.getWidth();
        mSplashRes = splash;
        mIsLogo = islogo;
        mBackgroudColor = background;

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        init(activity, bitmap, islogo);
    }

    /**
     * Assigns the static instance but does not dismiss a dialog that is still showing, which is
     * why onConfigurationChanged calls removeSplash first.
     */
    public static void init(Activity activity, Bitmap bitmap, boolean islogo) {
        Builder builder = new Builder(activity);
        builder.setImage(bitmap);

        // fullscreen is passed as false, so the translucent theme is always the one chosen here.
        instance = builder.create(false, islogo);
        instance.setCanceledOnTouchOutside(false);
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        instance.show();
    }

    /**
     * Dismissing also unregisters the back callback; the view references are dropped but the
     * remembered strings are kept.
     */
    public static void removeSplash(){
        if(instance != null) {
            instance.dismiss();
            instance = null;
            mPatchprogress = null;
            mPatchtip = null;
            mPatchrepair = null;
        }
    }

    /**
     * Does nothing and remembers nothing when the text views are absent, for example before a
     * non-logo splash is shown or while a logo splash is up.
     */
    public static void showPatcherHint(String hint, String progress){
        if(mPatchprogress != null && mPatchtip != null) {
            mPatchprogress.setText(progress);
            mPatchtip.setText(hint);
            mHint = hint;
            mProgress = progress;
        }
    }

    public static void showPatcherRepair(String repair){
        if(mPatchrepair != null) {
            mPatchrepair.setText(repair);
            mRepairTip = repair;
        }
    }

    @Override
    public void onBackPressed() {
        // force disable back
    }

    /**
     * Holds the scaled bitmap and inflates one of two layouts into a new SplashDialog.
     */
    public static class Builder {
        private Context context;
        private Bitmap image;

        public Builder(Context context) {
            this.context = context;
        }

        public Bitmap getImage(){
            return this.image;
        }

        public void setImage(Bitmap bitmap) {
            this.image = bitmap;
        }

        /**
         * Logo mode inflates splashlogo, centre-crops the image over mBackgroudColor and publishes
         * no text views; otherwise splashdialog is inflated and its patch text views are placed
         * and published through the static fields.
         */
        public SplashDialog create(boolean fullscreen, boolean islogo) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final SplashDialog dialog;
            if (fullscreen) {
                // full screen
                dialog = new SplashDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            else
            {
                dialog = new SplashDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            }

            Window window = dialog.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // From API 28 the window may extend into display cutouts on the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }

            if(islogo) {
                View layout = inflater.inflate(R.layout.splashlogo, null);
                // -2 is WRAP_CONTENT for both dimensions.
                dialog.addContentView(layout, new WindowManager.LayoutParams(-2, -2));

                ImageView imageView = layout.findViewById(R.id.img_splash);
                layout.setBackgroundColor(mBackgroudColor);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(this.getImage());
            } else {
                View layout = inflater.inflate(R.layout.splashdialog, null);
                dialog.addContentView(layout, new WindowManager.LayoutParams(-2, -2));

                ((ImageView) layout.findViewById(R.id.img_splash)).setImageBitmap(this.getImage());

                // Offsets are fractions of the scaled image height, not of the screen: for h=1920
                // the tip sits 1248 pixels from the top and the progress text 1344.
                int h = image.getHeight();

                TextView tipView = layout.findViewById(R.id.patchtip);
                RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tipParams.setMargins(0, (int)(h * 0.65), 0, 0);
                tipParams.alignWithParent = true;
                tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                tipView.setLayoutParams(tipParams);
                mPatchtip = tipView;

                TextView progressView =  layout.findViewById(R.id.patchprogress);
                RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                progressParams.setMargins(0, (int)(h * 0.7), 0, 0);
                progressParams.alignWithParent = true;
                progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                progressView.setLayoutParams(progressParams);
                mPatchprogress = progressView;

                mPatchrepair = layout.findViewById(R.id.patchrepair);
            }

            return dialog;
        }

    }
}
