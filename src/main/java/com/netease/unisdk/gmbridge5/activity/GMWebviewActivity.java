package com.netease.unisdk.gmbridge5.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.loader.content.CursorLoader;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.FileUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UriUtil;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.aidl.GMRemoteService;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.device.BatteryInfo;
import com.netease.unisdk.gmbridge5.device.DeviceInfo;
import com.netease.unisdk.gmbridge5.device.DeviceUtil;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.provider.GmFileProvider;
import com.netease.unisdk.gmbridge5.receiver.BatteryReceiver;
import com.netease.unisdk.gmbridge5.receiver.IBatteryChangeListener;
import com.netease.unisdk.gmbridge5.utils.BitmapUtil;
import com.netease.unisdk.gmbridge5.utils.imgupload.IUploadFinishListener;
import com.netease.unisdk.gmbridge5.utils.imgupload.ImgManager;
import com.netease.unisdk.gmbridge5.utils.imgupload.UploadInfo;
import com.netease.unisdk.gmbridge5.view.SaveImageConfirmDialog;
import com.netease.unisdk.gmbridgelib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GMWebviewActivity extends Activity implements ActivityResultRegistryOwner {

    /**
     * Intent extra keys. The page URL is read in initWebView and again by isGmPage, which takes
     * the allowed host from it. The cutout flag and the cutout size in pixels are read in onCreate
     * and passed to initBlackBorder.
     */
    public static final String GM_WEBVIEW_URL = "GM_WEBVIEW_URL";
    public static final String GM_HASCUTOUT = "GM_HASCUTOUT";
    public static final String CUTOUT_WIDTH = "CUTOUT_WIDTH";
    public static final String CUTOUT_HEIGHT = "CUTOUT_HEIGHT";
    private static final String TAG = "gm_bridge";

    /**
     * Set at the start of onCreate and cleared as the last step of onDestroy, so getInstance
     * returns null outside that window. It is also the Context that onPageStarted and
     * onPageFinished pass to getJS.
     */
    private static GMWebviewActivity sInstance;
    /**
     * The latest WebView permission request. Static so modulesCallbackImp can grant or deny it
     * once the record-audio permission result arrives. On older platforms onPermissionRequest
     * grants it directly.
     */
    private static PermissionRequest mRequest;
    /**
     * True while a page file input is waiting for a file; openImageChooser sets it and
     * uploadResultMessage clears it. It picks the HTML request codes and sends results to
     * uploadResultMessage instead of startUpload. Static because modulesCallbackImp reads it when
     * a camera permission is refused.
     */
    private static boolean mPickImgByHtml = false;
    /**
     * URL of the last long-pressed image. Static because the image is downloaded later, either on
     * a background thread right away or from modulesCallbackImp after storage permission is
     * granted.
     */
    private static String imagePath = "";
    /**
     * Pending answers for the page's file input; uploadResultMessage answers one of them and then
     * nulls it. The array form set by onShowFileChooser takes priority over the single-Uri form
     * set by the openFileChooser overloads.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageAboveL;
    /**
     * The album and camera codes serve the csa/upload/image flow, and the HTML codes serve page
     * file inputs; onActivityResult tells them apart. The permission codes are only passed to
     * getPermissionText to choose which texts it loads.
     */
    public static final int REQUEST_CODE_PICK_FROM_ALBUM = 323;
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = 324;
    public static final int REQUEST_CODE_PICK_FROM_ALBUM_HTML = 325;
    public static final int REQUEST_CODE_PICK_FROM_CAMERA_HTML = 326;
    private static final int REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE = 327;
    private static final int REQUEST_PERMISSIONS_RECORD_AUDIO = 328;
    private static final int REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE = 329;
    private static final String PHOTO_PICKER_KEY = "gm_photo_picker";

    /**
     * Created in onCreate from mResultRegistry and nulled in onDestroy; pick uses it only when it
     * is non-null.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPhotoPickerLauncher;

    /**
     * Activity has no result registry of its own, so this one turns launches into
     * startActivityForResult with the code the registry assigns. onActivityResult gives every
     * result to dispatchResult first, which is how the photo picker's Uri reaches
     * onPhotoPickerResult.
     */
    private final ActivityResultRegistry mResultRegistry = new ActivityResultRegistry() {
        @Override
        @SuppressLint("RestrictedApi")
        public <I, O> void onLaunch(
                int requestCode,
                @NonNull ActivityResultContract<I, O> contract,
                @SuppressLint("UnknownNullness") I input,
                @Nullable ActivityOptionsCompat options) {
            Intent intent = contract.createIntent(GMWebviewActivity.this, input);
            if (options != null) {
                startActivityForResult(intent, requestCode, options.toBundle());
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    };

    /**
     * Implements ActivityResultRegistryOwner by returning the hand-built registry above.
     */
    @NonNull
    @Override
    public ActivityResultRegistry getActivityResultRegistry() {
        return mResultRegistry;
    }

    /**
     * Filled by getTargetSdkVersion in onCreate. The permission module is used only when both the
     * device and this target are at Android M or later; a lookup failure leaves 0, which skips the
     * module.
     */
    private int mTargetSdkVersion = 0;
    /**
     * Page scroll offsets keyed by page URL. shouldOverrideUrlLoading stores an offset when
     * leaving mCurPageUrl with a positive scroll, and onPageFinished replays it with scrollBy when
     * that URL finishes loading again. Both maps are cleared in onDestroy.
     */
    private Map<String, Integer> mPagescrollXMap = new HashMap<>();
    private Map<String, Integer> mPagescrollYMap = new HashMap<>();
    /**
     * Maps a method name sent by a page to the JavaScript callback name the page gave for it.
     * interceptUrl fills it and getJScallback reads it, so a later call for the same method
     * replaces the earlier callback.
     */
    private Map<String, String> neteaseMethodMaps = new HashMap<>();

    /**
     * Public and static so other classes can reach the live WebView. onDestroy nulls it, which is
     * why callbacks that may fire late check it for null.
     */
    public static WebView mWebView;
    /**
     * Holds the page's full-screen video view. The flag below is true while it is shown; the
     * sensor listener and onConfigurationChanged skip their layout work during that time.
     */
    private FrameLayout mFullscreenVideoView;
    private boolean mFullscreenVideoViewShowing;

    /**
     * The content container, the two navigation bar variants (top for portrait, side for
     * landscape) and the cutout borders, all found by id after setContentView.
     */
    private RelativeLayout mContentView;
    private RelativeLayout mTopNavigationBar;
    private RelativeLayout mRightNavigationBar;

    private LinearLayout mBlackBorderRight;
    private LinearLayout mBlackBorderTop;

    /**
     * Supplied by onShowCustomView; showWebView calls it so the WebView knows its full-screen view
     * was closed.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * True only when the intent reports a cutout and the platform is below API 28. fitContentView
     * then adds 90-pixel margins on the long sides instead of using the system cutout modes.
     */
    private boolean mSetContentMarginFlag;
    /**
     * Screen size in pixels, refreshed by getScreenSize and showWebView. Used to choose the bar
     * side and as the base for csa/set_window_size fractions.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * The page's choice from the navigation_bar_func show and hide actions. Rotation and leaving
     * full-screen video bring back a bar only while this is true.
     */
    public boolean isShowNavigationBar = true;

    private ProgressBar progressBar;
    private SensorManager mSensorManager;

    /**
     * Set when the user picks a row in the image dialog, so the dialog's dismiss listener can tell
     * a selection from a cancel; uploadResultMessage resets it.
     */
    private boolean mImgPickDialogOnClick;

    /**
     * Non-null while a refresh spin is running. It blocks another refresh, keeps the animation
     * restarting itself, and is cancelled and nulled when onPageFinished sees progress at 100.
     */
    private RotateAnimation mRefreshRotateAnimation;

    /**
     * Set by onPause when the WebView was paused. onResume resumes the WebView only if this is
     * set, which skips the first onResume after onCreate.
     */
    private boolean mOnPause;

    /**
     * Localized texts from I18nManager. When it is present it overrides the resource strings for
     * dialog items, toasts and permission texts.
     */
    private I18nInfo mI18n;

    /**
     * Permission dialog texts that getPermissionText fills just before a request. They are copied
     * into the JSON sent to the permission module.
     */
    private String msg = "";
    private String sure = "";
    private String cancel = "";
    private String settingTip = "";
    private String refuseTip = "";
    private String cameraTip = "";

    /**
     * Kept as the string "true" or "false" because it is sent as the showDialog value in the
     * permission JSON. onCreate sets it to "true" when ENABLE_UNISDK_PERMISSION_TIPS is non-zero.
     */
    private String enablePermissionTip = "false";

    /**
     * A one-shot receiver. registerBatteryReceiver creates it, and it unregisters itself on its
     * first broadcast after storing the reading in mBatteryInfo, which the csa/info reply adds to
     * the device info.
     */
    private BatteryReceiver mBatteryReceiver;

    private BatteryInfo mBatteryInfo;

    /**
     * The module manager used for permissions, and the id of the callback registered in onCreate;
     * onDestroy removes the callback by this id.
     */
    ModulesManager modulesManagerInstance = null;
    private int modulesCallbackID = -1;

    /**
     * rotation stores the last display rotation the sensor listener acted on; it starts at 999 so
     * the first sensor event always counts as a change. isSensorChanged turns true on the first
     * such change, and the keyboard listener in onCreate acts only while it is false.
     */
    private boolean isSensorChanged;
    private int rotation;

    /**
     * The confirm dialog shown when the user long-presses an image; created in onCreate and used
     * by the long-click listener.
     */
    SaveImageConfirmDialog saveImageConfirmDialog;

    /**
     * Accelerometer events only prompt a check of the display rotation; the sensor values
     * themselves are ignored. When the rotation differs from the cached one and no full-screen
     * video is showing, the border, side bar and WebView are rearranged for the new rotation.
     */
    SensorEventListener mSensorEventListener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {
        // getRotation returns the Surface rotation constants 0, 1, 2 or 3, so the cached starting
        // value 999 never matches and the first event always runs the layout.
        if (rotation != ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() && !mFullscreenVideoViewShowing) {
          NgLog.d(TAG, "onSensorChanged success ");
          NgLog.d(TAG, "current rotation: " + ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() + " previously rotation: " +rotation);
          isSensorChanged = true;
          rotation = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
          // Rotation 3 (ROTATION_270): the cutout border is aligned to the right edge, the side
          // bar to the left, and the WebView between them. RelativeLayout treats any non-zero rule
          // value as true, so passing a view id works as true here, and passing 0 clears the
          // opposite alignment.
          if (rotation == 3){
            RelativeLayout.LayoutParams blackBorderRightLayoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
            blackBorderRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            blackBorderRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.black_border_right);
            mBlackBorderRight.setLayoutParams(blackBorderRightLayoutParams);
            RelativeLayout.LayoutParams mRightNavigationBarLayoutParams = (RelativeLayout.LayoutParams)mRightNavigationBar.getLayoutParams();
            mRightNavigationBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            mRightNavigationBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.right_navigation_bar);
            mRightNavigationBar.setLayoutParams(mRightNavigationBarLayoutParams);

            RelativeLayout.LayoutParams mWebViewLayoutParams = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
            mWebViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.black_border_right);
            mWebViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.right_navigation_bar);
            mWebView.setLayoutParams(mWebViewLayoutParams);
            showRightBlackBorder();

          }else if (rotation == 1){
            // Rotation 1 (ROTATION_90) mirrors the case above: the border goes on the left, the
            // side bar on the right, and the WebView between them.
            RelativeLayout.LayoutParams blackBorderRightLayoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
            blackBorderRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            blackBorderRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.black_border_right);
            mBlackBorderRight.setLayoutParams(blackBorderRightLayoutParams);
            RelativeLayout.LayoutParams mRightNavigationBarLayoutParams = (RelativeLayout.LayoutParams)mRightNavigationBar.getLayoutParams();
            mRightNavigationBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            mRightNavigationBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.right_navigation_bar);
            mRightNavigationBar.setLayoutParams(mRightNavigationBarLayoutParams);

            RelativeLayout.LayoutParams mWebViewLayoutParams = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
            mWebViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.right_navigation_bar);
            mWebViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.black_border_right);
            mWebView.setLayoutParams(mWebViewLayoutParams);
            showRightBlackBorder();
          } else if (rotation == 0){
            // Rotations 0 and 2 are the portrait ones, so the top border is used and the side
            // border is hidden.
            showTopBlackBorder();
          }else if (rotation == 2){
            showTopBlackBorder();
          }
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {

      }
    };

    /**
     * Order matters here. The photo picker must be registered before any launch, modules must be
     * set up before their callback is added, the content view must be set before views are looked
     * up, and initWebView runs before the orientation test because it measures the screen through
     * fitContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NgLog.d(TAG, "onCreate...");
        sInstance = this;
        // Any value that is not a Surface rotation works, so the sensor listener lays out the
        // screen on its first event.
        rotation = 999;
        // Registers the photo picker under a fixed key. Its launch goes through
        // mResultRegistry.onLaunch, and its result comes back through dispatchResult in
        // onActivityResult to onPhotoPickerResult.
        mPhotoPickerLauncher = mResultRegistry.register(
                PHOTO_PICKER_KEY,
                new ActivityResultContracts.PickVisualMedia(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        onPhotoPickerResult(uri);
                    }
                });
        NgLog.d(TAG, "GmSettings.IS_ENABLE_RTL: " + GmSettings.IS_ENABLE_RTL);
        modulesManagerInstance = ModulesManager.getInst();
        mTargetSdkVersion = getTargetSdkVersion(this);
        if(GmSettings.ENABLE_UNISDK_PERMISSION_TIPS != 0){
            enablePermissionTip = "true";
        }

        // A GM_WEBVIEW_SINGLE_PROCESS value of 1 calls init; any other value calls reInit.
        // handleIPC reads the same setting to decide whether messages go to the remote service.
        if(GmSettings.GM_WEBVIEW_SINGLE_PROCESS != 1){
            modulesManagerInstance.reInit(this);
        }else{
            modulesManagerInstance.init(this);
        }
        modulesManagerInstance.onCreate(savedInstanceState);

        // Permission results for camera, microphone and storage come back through this callback.
        // It holds the activity only weakly, and onDestroy removes it by the stored id.
        modulesCallbackID = modulesManagerInstance.addModuleCallback("gmbridgeGeneral", "permission", new modulesCallbackImp(this));

        // Registered only when the setting allows a sensor. onDestroy unregisters it under the
        // same condition.
        if (mSensorManager == null && !GmSettings.IS_TURN_OFF_SENSOR) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }


        // Without these extras there is no cutout and the size is 0 by 0, which initBlackBorder
        // turns into zero-width borders.
        boolean hasCutout = getIntent().getBooleanExtra(GMWebviewActivity.GM_HASCUTOUT, false);

        int cutoutWidth = getIntent().getIntExtra(GMWebviewActivity.CUTOUT_WIDTH, 0);

        int cutoutHeight = getIntent().getIntExtra(GMWebviewActivity.CUTOUT_HEIGHT, 0);

        saveImageConfirmDialog = new SaveImageConfirmDialog(GMWebviewActivity.this);

        NgLog.d(TAG, "SetContentMarginFlag = " + mSetContentMarginFlag);
        NgLog.d(TAG, "hasCutout = " + hasCutout);
        NgLog.d(TAG, "cutoutWidth = " + cutoutWidth);
        NgLog.d(TAG, "cutoutHeight = " + cutoutHeight);
        NgLog.d(TAG, "GmSettings.ORIENTATION = " + GmSettings.ORIENTATION);

        // The GMWebviewActivityEx subclass keeps its own orientation. The same check appears
        // before the video orientation changes and in csa/set_screen_orientation.
        if (!(this instanceof GMWebviewActivityEx)) {
            setScreenOrientation();
        }

        mI18n = I18nManager.getI18nInfo();

        setContentView(R.layout.uni_gm_web_act);

        mTopNavigationBar = findViewById(R.id.top_navigation_bar);
        mRightNavigationBar = findViewById(R.id.right_navigation_bar);
        mContentView = findViewById(R.id.content_view);
        mFullscreenVideoView = findViewById(R.id.full_video);

        initWebView();
        initNavigationView();
        initBlackBorder(hasCutout, cutoutWidth, cutoutHeight);

        // Below API 28 the cutout is handled with margins through mSetContentMarginFlag. From 28
        // the window lays out into the cutout: ALWAYS mode from API 30, SHORT_EDGES before it,
        // plus fullscreen layout flags on the content view.
        if (hasCutout) {
            if (Build.VERSION.SDK_INT < 28) {
                mSetContentMarginFlag = true;
            } else {
                mSetContentMarginFlag = false;
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                NgLog.d(TAG, "CUTOUT_BLACK_BORDER: " + GmSettings.CUTOUT_BLACK_BORDER);
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                if (Build.VERSION.SDK_INT >= 30) {
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                } else {
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                this.getWindow().setAttributes(layoutParams);
            }
        } else {
            mSetContentMarginFlag = false;
        }

        // ORIENTATION 0 sets no orientation in setScreenOrientation and 4 follows the sensor, so
        // for those the measured size decides; for example 2400 by 1080 counts as landscape. Other
        // codes use isLandscape. The result is stored in the static orientationVar.
        if (GmSettings.ORIENTATION == 0 || GmSettings.ORIENTATION == 4) {
            orientationVar = mScreenWidth > mScreenHeight;
        } else {
            orientationVar = isLandscape();
        }
        if (orientationVar) {
            NgLog.d(TAG, "LANDSCAPE");
            if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
                showRightBlackBorder();
            }
            showRightNavigationBar();

        } else {
            NgLog.d(TAG, "PORTRAIT");
            if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
                showTopBlackBorder();
            }
            showTopNavigationBar();
        }
        // Reads the battery state once, so csa/info can report the level and status.
        registerBatteryReceiver();

        // The up and down callbacks hide and show the side close button; down also hides the
        // system navigation again. Both do nothing once a sensor rotation change has set
        // isSensorChanged.
        GMActivityOnGlobalLayoutListener.assistActivity(this, new KeyboardListener() {
          @Override
          public void up() {
            if (isSensorChanged == false) {
              isSensorChanged = false;
              NgLog.d(TAG, "up()...");
              ImageView ivClose = (ImageView) findViewById(R.id.r_close);
              ivClose.setVisibility(View.GONE);
            }
          }

          @Override
          public void down() {
            if (isSensorChanged == false) {
              isSensorChanged = false;
              NgLog.d(TAG, "down()...");

              ImageView ivClose = (ImageView) findViewById(R.id.r_close);
              ivClose.setVisibility(View.VISIBLE);
              hideVirtualNavigationBar();
            }
          }
        });
    }

    /**
     * The border thickness is the smaller cutout dimension; for example 80 by 120 gives 80. When a
     * cutout is reported with a size of 0 the thickness defaults to 90 pixels, and with no cutout
     * and no size it is 0.
     */
    private void initBlackBorder(boolean hasCutout, int cutoutWidth, int cutoutHeight) {

        mBlackBorderRight = (LinearLayout) findViewById(ResIdReader.getId(this, "black_border_right"));
        mBlackBorderTop = (LinearLayout) findViewById(ResIdReader.getId(this, "black_border_top"));

        int realCutoutWidth;

        if(cutoutWidth < cutoutHeight){
          realCutoutWidth = cutoutWidth;
        } else{
          realCutoutWidth = cutoutHeight;
        }

        // a cutout of unknown size gets a default border width
        boolean useDefaultWidth = realCutoutWidth == 0 && hasCutout;

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
        // exception would escape onCreate. An empty setting keeps the layout's own background.
        String color = GmSettings.CUTOUT_BLACK_BORDER_COLOR;
        NgLog.d(TAG, "CUTOUT_BLACK_BORDER_COLOR: " + color);
        NgLog.d(TAG, "GM_USE_FONTS: " + GmSettings.GM_USE_FONTS);
        if (!TextUtils.isEmpty(color)) {
            mBlackBorderRight.setBackgroundColor(Color.parseColor(color));
            mBlackBorderTop.setBackgroundColor(Color.parseColor(color));
        }
        // Both borders get new RelativeLayout params, which replaces any rules from the layout
        // file. The sensor listener later adds its alignment rules to these params objects.
        mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(useDefaultWidth ? 90 : realCutoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, useDefaultWidth ? 90 : realCutoutWidth));
    }

    /**
     * Reads the current display size in pixels into mScreenWidth and mScreenHeight.
     */
    private void getScreenSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        NgLog.d(TAG, "Screen [%d,%d]", mScreenWidth, mScreenHeight);
    }


    // GmSettings.ORIENTATION uses its own codes, mapped here to the system orientations
    private void setScreenOrientation(){
        // Codes map as 1 portrait, 7 sensor portrait, 2 landscape, 4 sensor, 5 sensor landscape, 3
        // reverse portrait and 6 reverse landscape. Any other value, such as 0, requests nothing
        // and leaves the current orientation in place.
        if (1 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (7 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (2 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (4 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        } else if (5 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (3 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (6 == GmSettings.ORIENTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * Public static result of the landscape test made once in onCreate; rotations later in the
     * session do not update it.
     */
    public static boolean orientationVar;
    /**
     * Codes 2, 5 and 6 are the landscape codes from setScreenOrientation; every other code,
     * including 4 (sensor), counts as portrait here.
     */
    private boolean isLandscape() {
        NgLog.d(TAG, "isLandscape() orientation: " + GmSettings.ORIENTATION);
        if (2 == GmSettings.ORIENTATION ||
                5 == GmSettings.ORIENTATION ||
                6 == GmSettings.ORIENTATION) {
            return true;
        }
        return false;
    }

    /**
     * Returns null before onCreate and after onDestroy. postMsgToNative passes this value to the
     * SDK for the ngshare channel.
     */
    public static GMWebviewActivity getInstance() {
        return sInstance;
    }

    /**
     * The top bar and the side bar each carry their own close, back, forward and refresh views;
     * both sets get the same handlers, so either bar behaves the same.
     */
    private void initNavigationView() {
        ImageView tClose = (ImageView) findViewById(R.id.t_close);
        ImageView tBack = (ImageView) findViewById(R.id.t_back);
        ImageView tForward = (ImageView) findViewById(R.id.t_forward);
        ImageView tRefresh = (ImageView) findViewById(R.id.t_refresh);
        initNavigationItem(tClose, tBack, tForward, tRefresh);

        ImageView rClose = (ImageView) findViewById(R.id.r_close);
        ImageView rBack = (ImageView) findViewById(R.id.r_back);
        ImageView rForward = (ImageView) findViewById(R.id.r_forward);
        ImageView rRefresh = (ImageView) findViewById(R.id.r_refresh);
        initNavigationItem(rClose, rBack, rForward, rRefresh);
    }

    /**
     * Each view may be missing from the layout, so each listener is attached only when its view
     * was found. Every action first tells the page through jsCallback with a gmbridge_ function
     * name.
     */
    private void initNavigationItem(ImageView close, ImageView back, ImageView forward, ImageView refresh) {
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jsCallback("", "gmbridge_close");
                    // The short delay gives the page's gmbridge_close handler time to run before
                    // finish starts tearing down the WebView.
                    new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    GMWebviewActivity.this.finish();
                                }
                            }
                            , 100);
                }
            });
        }

        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With RTL on, the button in the back position navigates forward and reports
                    // gmbridge_forward; the forward button below is swapped the same way, and
                    // refreshNavigationBar swaps the icons to match.
                    if (GmSettings.IS_ENABLE_RTL) {
                        jsCallback("", "gmbridge_forward");
                        if (mWebView != null && mWebView.canGoForward()) {
                            mWebView.goForward();
                            refreshNavigationBar();
                        }
                    } else {
                        jsCallback("", "gmbridge_back");
                        if (mWebView != null && mWebView.canGoBack()) {
                            mWebView.goBack();
                            refreshNavigationBar();
                        }
                    }
                }
            });
        }

        if (forward != null) {
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GmSettings.IS_ENABLE_RTL) {
                        jsCallback("", "gmbridge_back");
                        if (mWebView != null && mWebView.canGoBack()) {
                            mWebView.goBack();
                            refreshNavigationBar();
                        }
                    } else {
                        jsCallback("", "gmbridge_forward");
                        if (mWebView != null && mWebView.canGoForward()) {
                            mWebView.goForward();
                            refreshNavigationBar();
                        }
                    }
                }
            });
        }
        if (refresh != null) {
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns early while a refresh spin is running. The listener below restarts
                    // the animation each time it ends, so the icon keeps turning until
                    // onPageFinished cancels it and nulls the field.
                    if (mRefreshRotateAnimation != null) return;
                    jsCallback("", "gmbridge_refresh");
                    mRefreshRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    mRefreshRotateAnimation.setDuration(1000);
                    mRefreshRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mRefreshRotateAnimation != null) {
                                refresh.startAnimation(mRefreshRotateAnimation);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    refresh.setAnimation(mRefreshRotateAnimation);
                    refresh.startAnimation(mRefreshRotateAnimation);

                    if (mWebView != null) {
                        mWebView.reload();
                    }
                }
            });
        }
    }

    /**
     * The show and hide helpers switch which bar variant is visible; each one sets both bars so
     * only one can show at a time.
     */
    private void showTopNavigationBar() {
        mTopNavigationBar.setVisibility(View.VISIBLE);
        mRightNavigationBar.setVisibility(View.GONE);
    }

    private void showRightNavigationBar() {
        mTopNavigationBar.setVisibility(View.GONE);
        mRightNavigationBar.setVisibility(View.VISIBLE);
    }

    private void hideNavigationBar() {
        mTopNavigationBar.setVisibility(View.GONE);
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /**
     * Shows the side border only when CUTOUT_BLACK_BORDER is 1, and always hides the top border;
     * showTopBlackBorder below does the reverse.
     */
    private void showRightBlackBorder() {
        if(GmSettings.CUTOUT_BLACK_BORDER == 1){
            mBlackBorderRight.setVisibility(View.VISIBLE);
        } else {
            mBlackBorderRight.setVisibility(View.GONE);
        }
        mBlackBorderTop.setVisibility(View.GONE);
    }

    private void showTopBlackBorder() {
        if(GmSettings.CUTOUT_BLACK_BORDER == 1){
            mBlackBorderTop.setVisibility(View.VISIBLE);
        }else {
            mBlackBorderTop.setVisibility(View.GONE);
        }
        mBlackBorderRight.setVisibility(View.GONE);
    }

    /**
     * Replaces any receiver still registered, then registers a new one. ACTION_BATTERY_CHANGED is
     * a sticky broadcast, so the receiver normally gets the current state at once, stores it and
     * unregisters itself.
     */
    private void registerBatteryReceiver() {

        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }

        mBatteryReceiver = new BatteryReceiver(new IBatteryChangeListener() {
            @Override
            public void onBatteryChanged(BatteryInfo batteryInfo) {
                if (mBatteryReceiver != null) {
                    unregisterReceiver(mBatteryReceiver);
                    mBatteryReceiver = null;
                }
                NgLog.d(TAG, batteryInfo.toString());
                mBatteryInfo = batteryInfo;
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, filter);
    }

    private boolean isGmSupportScheme(String url) {
        String PREFIX = GmSettings.GM_SCHEME_PFEFIX;
        NgLog.d(TAG, "isGmSupportScheme() GM_SCHEME_PFEFIX: " + PREFIX);
        NgLog.d(TAG, "isGmSupportScheme() url: " + url);
        boolean isScheme = false;
        if (!TextUtils.isEmpty(PREFIX)) {
            String[] prefixs = PREFIX.split(";");
            if (prefixs != null && prefixs.length > 0) {
                for (String prefix : prefixs) {
                    NgLog.d(TAG, "isGmSupportScheme() scheme: " + prefix);
                    isScheme = url.startsWith(prefix);
                    if(isScheme){
                        return isScheme;
                    }
                }
            }
        }
        return isScheme;
    }


    /**
     * Sets up the WebView, its user agent, its download, long-press, page and chrome handlers,
     * then loads the intent URL. It returns early if the layout has no WebView; later code in
     * onCreate still expects mWebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.web);
        if (mWebView == null) {
            return;
        }
        try {
            // From Android P a WebView data directory cannot be shared between processes, so a
            // process other than the main package process gets a suffix taken from its process
            // name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!getPackageName().equals(Application.getProcessName())) {
                    WebView.setDataDirectorySuffix(Application.getProcessName());
                }
            }
        } catch (Exception e){
            NgLog.e(TAG, "initWebView Exception: " + e.getMessage());
        }

        if (!TextUtils.isEmpty(GmSettings.WEBVIEW_BACKGROUND_COLOR)) {
            mWebView.setBackgroundColor(Color.parseColor(GmSettings.WEBVIEW_BACKGROUND_COLOR));
        } else {
            mWebView.setBackgroundColor(Color.parseColor("#000000"));
        }

        // The progress bar shows only when GM_SHOW_LOADING is 1; onPageFinished hides it once
        // loading reaches 100.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (GmSettings.GM_SHOW_LOADING == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }


        fitContentView();

        // The system user agent is extended with tokens for OS level, bridge, package, udid, game
        // id, ticket support and login channel. Pages can read these from navigator.userAgent.
        String uaName = mWebView.getSettings().getUserAgentString() + " os/android" + Build.VERSION.SDK_INT + " gmbridge/6.0.4 package_name/" + getApplicationContext().getPackageName() + " udid/" + GmSettings.USERAGENT_UDID + " jf_game_id/" + GmSettings.USERAGENT_JF_GAME_ID + " getUserTicket/1 Unisdk/2.1 unisdkloginchannel/" + GmSettings.USERAGENT_CHANNEL;
        mWebView.getSettings().setUserAgentString(uaName);

        // webview_orbit is appended once: the extension string is used as given if it already
        // contains the token, and the token is added otherwise.
        if(!TextUtils.isEmpty(GmSettings.USERAGENT_EXTEND)){
            if(GmSettings.USERAGENT_EXTEND.contains("webview_orbit/")){
                mWebView.getSettings().setUserAgentString(uaName + " " + GmSettings.USERAGENT_EXTEND);
            } else{
                mWebView.getSettings().setUserAgentString(uaName + " " + GmSettings.USERAGENT_EXTEND + " webview_orbit/" + GmSettings.WEBVIEW_ORBIT_VERSION);
            }
        } else {
            mWebView.getSettings().setUserAgentString(uaName + " webview_orbit/" + GmSettings.WEBVIEW_ORBIT_VERSION);
        }

        NgLog.d(TAG, "UserAgent : " + mWebView.getSettings().getUserAgentString());

        // Downloads are not handled inside the WebView; the URL goes to a browsable VIEW intent,
        // and a missing handler is only logged.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                NgLog.d(TAG, "onDownloadStart : " + url);
                NgLog.d(TAG, "userAgent : " + userAgent);
                NgLog.d(TAG, "contentDisposition : " + contentDisposition);
                NgLog.d(TAG, "mimetype : " + mimetype);
                NgLog.d(TAG, "contentLength : " + contentLength);

                Intent intent = new Intent(
                        "android.intent.action.VIEW");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    NgLog.w(TAG, "onDownloadStart startActivity Exception : " + e.getMessage());
                }

            }
        });

        // A long press on an image, or on a link wrapping one, opens the save dialog and consumes
        // the press; other long presses return false so the default handling runs.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                WebView.HitTestResult htr = mWebView.getHitTestResult();
                if (htr.getType() == WebView.HitTestResult.IMAGE_TYPE || htr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                    saveImageConfirmDialog.showOfSaveImageDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stored in the static field so both the background thread and a later
                            // permission callback can download the same image.
                            imagePath = htr.getExtra();
                            // From Android Q, save2AlbumViaMediaStore writes through MediaStore
                            // and needs no storage permission. From M with a target of M or later,
                            // the storage permission is requested first and modulesCallbackImp
                            // starts the save when it is granted. Older setups save at once.
                            // Downloads run off the UI thread.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
                                    }
                                }).start();

                            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
                                // Loads the storage texts into the shared fields before they are
                                // copied into the request JSON.
                                getPermissionText(REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE);
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("methodId", "requestPermission");
                                    params.put("permissionName", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    params.put("firstText",  msg);
                                    params.put("retryText", msg);
                                    params.put("positiveText", sure);
                                    params.put("negativeText", cancel);
                                    params.put("refuseTip", refuseTip);
                                    params.put("firstTwoBtn", "true");
                                    params.put("shouldRetry", "true");
                                    params.put("showDialog", enablePermissionTip);
                                    params.put("gotoSetting", "true");
                                    params.put("gotoSettingReason", settingTip);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                modulesManagerInstance.extendFunc("gmbridgeGeneral", "permission", params.toString());
                            } else{
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
                                    }
                                }).start();

                            }

                            saveImageConfirmDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveImageConfirmDialog.dismiss();
                        }
                    });

                    return true;
                }
                return false;
            }
        });



        // JavaScript and DOM storage are needed by the bridge script and by pages. Media may
        // autoplay without a user gesture. Mixed content uses compatibility mode from Lollipop on.
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setSupportZoom(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLightTouchEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The activity itself is exposed under two names, so a page can call the
        // @JavascriptInterface method postMsgToNative through either window.AndroidJSBridge or
        // window.$CallbackInterface.
        mWebView.addJavascriptInterface(this, "AndroidJSBridge");
        mWebView.addJavascriptInterface(this, "$CallbackInterface");
        mWebView.setWebViewClient(new WebViewClient() {

            // Records the URL now loading, which isGmPage checks against the launch host, and
            // injects the NTWKJSBridge.js asset early so the page can call native code during
            // load.
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                NgLog.d(TAG, "onPageStarted : "+ s);
                super.onPageStarted(webView, s, bitmap);
                mPageUrl = s;

                String funJs = getJS(sInstance, "NTWKJSBridge.js");

                // getJS may have taken time, and onDestroy can null the WebView in between, so it
                // is checked again here.
                if (mWebView == null) {
                    return;
                }
                if (!TextUtils.isEmpty(funJs)) {
                    mWebView.evaluateJavascript(funJs.toString(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            NgLog.d(TAG, "onReceiveValue: " + s);
                        }
                    });
                }
            }

            // Ignored until progress reaches 100, because onPageFinished can fire for partial
            // loads. Then the loading indicator and refresh spin stop, the finished URL becomes
            // the key for saved scroll offsets, and the navigation icons are updated.
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                if(mWebView == null || mWebView.getProgress() < 100){
                    return ;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                NgLog.d(TAG, "onPageFinished : "+ s);
                if (mRefreshRotateAnimation != null) {
                    mRefreshRotateAnimation.cancel();
                    mRefreshRotateAnimation = null;
                }
                mCurPageUrl = s;

                // Replays an offset saved when the user left this URL; only positive offsets are
                // stored, so a page left at the top is not moved.
                if (mPagescrollXMap != null && mPagescrollXMap.containsKey(s)) {
                    Integer pagescrollX = mPagescrollXMap.get(s);
                    if (pagescrollX > 0) {
                        NgLog.d(TAG, "scrollBy [%d,0]", pagescrollX);
                        mWebView.scrollBy(pagescrollX, 0);
                    }
                }

                if (mPagescrollYMap != null && mPagescrollYMap.containsKey(s)) {
                    Integer pagescrollY = mPagescrollYMap.get(s);
                    if (pagescrollY > 0) {
                        NgLog.d(TAG, "scrollBy [0,%d]", pagescrollY);
                        mWebView.scrollBy(0, pagescrollY);
                    }
                }
                refreshNavigationBar();

                String funJs = getJS(sInstance, "NTWKJSBridge.js");
                if (mWebView == null) {
                    return;
                }
                // Asks the page whether window.postMsgToNative exists. If it does not, for example
                // because a page script replaced the window state, the bridge asset is injected
                // again.
                mWebView.evaluateJavascript("typeof(window.postMsgToNative)", value -> {
                    NgLog.d("onPageFinished onReceiveValue", value);
                    if (!"function".equals(value) && mWebView != null) {
                        if (!TextUtils.isEmpty(funJs)) {
                            mWebView.evaluateJavascript(funJs.toString(), new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    NgLog.d(TAG, "onReceiveValue: " + s);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                NgLog.d(TAG, "shouldInterceptRequest: shouldInterceptRequest url >> %s", url);
                WebResourceResponse webResourceResponse = super.shouldInterceptRequest(webView,url);
                if(GmSettings.GM_USE_FONTS == 1) {
                    if ( url != null && (url.endsWith(".ttf") || url.endsWith(".TTF"))) {
                        String fontFileName = url.substring(url.indexOf("gmbridgefonts/"));
                        try {
                            webResourceResponse = new WebResourceResponse("application/javascript", "UTF8", getAssets().open(fontFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
                return webResourceResponse;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                NgLog.d(TAG, "shouldOverrideUrlLoading: shouldOverrideUrlLoading url >> %s", url);
                boolean intercepted;
                if (url.contains("cc://")) {
                    if (!isApplicationAvilible("com.netease.cc")) {
                        return false;
                    }
                    try {
                        String content = "action=cc://";
                        if (url.contains(content)) {
                            url = UriUtil.getQueryParameter(url, "action");
                        }
                        NgLog.d(TAG, "cc action = " + url);

                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        NgLog.w(TAG, "open cc Exception : " + e.getMessage());
                    }
                    return true;
                } else if (url.startsWith("neteasegl://") || url.startsWith("mimarket://") || url.startsWith("appmarket://") || url.startsWith("market://") || isGmSupportScheme(url)) {
                    // These schemes always go to an external VIEW intent in a new task; a failure
                    // is only logged, and true is still returned so the WebView does not try to
                    // load them.
                    NgLog.d(TAG, "filter scheme: tartActivity url : " + Uri.parse(url));
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        NgLog.w(TAG, "filter scheme: open app Exception : " + e.getMessage());
                    }
                    return true;
                } else {
                    // interceptUrl returns true for every non-empty URL, including ones it did not
                    // act on, so the branches below run for nearly every URL. An http(s) URL that
                    // reaches them returns false and loads in the WebView.
                    intercepted = interceptUrl(url);
                    NgLog.e(TAG, "intercepted: " + intercepted);
                    if (intercepted) {

                        if(url.startsWith("intent://")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent == null) return false;
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                // If no activity handles the intent, the page may load its
                                // browser_fallback_url, but only when the intent's data scheme is
                                // http or https; otherwise false is returned.
                                if (getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    startActivity(intent);
                                } else {
                                    if (!"https".equals(intent.getScheme()) && !"http".equals(intent.getScheme())) {
                                        return false;
                                    }
                                    String packageUrl = intent.getStringExtra("browser_fallback_url");
                                    if (!TextUtils.isEmpty(packageUrl)) {
                                        mWebView.loadUrl(packageUrl);
                                    }
                                }
                                return true;
                            } catch (Exception e) {
                            }
                            return false;
                        } else if (!url.startsWith("http")) {
                            // Any other non-http scheme is sent to an external app in a new task;
                            // a missing handler is logged and true is still returned.
                            NgLog.d(TAG, "intercept http...");
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                NgLog.d(TAG, "filter http: " + "startActivity failed with url=" + url);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // Reached only when interceptUrl returned false, which happens for an
                        // empty URL. Before leaving the current page, its scroll offsets are saved
                        // under its URL for onPageFinished to restore.
                        if (!url.equals(mCurPageUrl)) {
                            int pagescrollX = mWebView.getScrollX();
                            if (pagescrollX > 0) {
                                mPagescrollXMap.put(mCurPageUrl, pagescrollX);
                            }
                            int pagescrollY = mWebView.getScrollY();
                            if (pagescrollY > 0) {
                                mPagescrollYMap.put(mCurPageUrl, pagescrollY);
                            }
                        }
                        return !intercepted;
                    }
                }
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }
        });

        // Full-screen video and file inputs are handled here, along with microphone requests,
        // which the permission module may need to approve before access is granted.
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Hides the WebView and bars and shows the video view. Unless the setting or the
            // subclass prevents it, rotation is freed to the sensor after 500 ms; onHideCustomView
            // undoes this.
            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                NgLog.d(TAG, " onShowCustomView");
                mWebView.setVisibility(View.GONE);
                mFullscreenVideoView.setVisibility(View.VISIBLE);
                mFullscreenVideoView.addView(view);
                mCustomViewCallback = callback;
                hideNavigationBar();
                mFullscreenVideoViewShowing = true;
                if (GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO == 0 && !(GMWebviewActivity.this instanceof GMWebviewActivityEx)) {
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 500);
                }
            }

            // showWebView restores the page and bars. The configured orientation is applied again
            // after the same 500 ms delay, and the video flag is cleared at once so rotation
            // handling resumes.
            @Override
            public void onHideCustomView() {
                NgLog.d(TAG, " onHideCustomView");
                showWebView();
                if (GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO == 0 && !(GMWebviewActivity.this instanceof GMWebviewActivityEx)) {
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NgLog.d(TAG, "setRequestedOrientation(GmSettings.ORIENTATION): " + GmSettings.ORIENTATION);
                            setScreenOrientation();
                        }
                    }, 500);

                }
                mFullscreenVideoViewShowing = false;
            }

            // The openFileChooser variants keep the single-Uri callback. acceptType and capture
            // are only logged, so every variant opens the same chooser dialog.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                NgLog.d(TAG, "openFileChooser");

                mUploadMessage = uploadMsg;
                openImageChooser();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                NgLog.d(TAG, "openFileChooser,acceptType : " + acceptType);

                mUploadMessage = uploadMsg;

                openImageChooser();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                NgLog.d(TAG, "openFileChooser,capture: " + capture);

                mUploadMessage = uploadMsg;
                openImageChooser();
            }

            // Keeps the array callback and returns true, which means the callback must be answered
            // later; uploadResultMessage answers it, passing null on cancel so the page can open
            // the chooser again.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                NgLog.d(TAG, "onShowFileChooser");

                mUploadMessageAboveL = filePathCallback;
                openImageChooser();
                return true;
            }

            // Stored in the static mRequest on the UI thread. Only RESOURCE_AUDIO_CAPTURE is acted
            // on: from M with a target of M or later the microphone permission goes through the
            // module, otherwise every requested resource is granted at once. A request without
            // audio is neither granted nor denied here.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                NgLog.d(TAG, "onPermissionRequest ++");
                GMWebviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mRequest = request;
                        String[] resources = request.getResources();
                        if (resources == null) {
                            return;
                        }
                        for (String r : resources) {
                            NgLog.d(TAG, "@" + r);
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
                                    getPermissionText(REQUEST_PERMISSIONS_RECORD_AUDIO);
                                    JSONObject params = new JSONObject();
                                    try {
                                        params.put("methodId", "requestPermission");
                                        params.put("permissionName", Manifest.permission.RECORD_AUDIO);
                                        params.put("firstText",  msg);
                                        params.put("retryText", msg);
                                        params.put("positiveText", sure);
                                        params.put("negativeText", cancel);
                                        params.put("refuseTip", refuseTip);
                                        params.put("firstTwoBtn", "true");
                                        params.put("shouldRetry", "true");
                                        params.put("showDialog", enablePermissionTip);
                                        params.put("gotoSetting", "true");
                                        params.put("gotoSettingReason", settingTip);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The result comes back to modulesCallbackImp, which grants or
                                    // denies the stored mRequest.
                                    modulesManagerInstance.extendFunc("gmbridgeGeneral", "permission", params.toString());
                                } else {
                                    if (mRequest != null) {
                                        mRequest.grant(mRequest.getResources());
                                        NgLog.d(TAG, "url origin: " + mRequest.getOrigin());
                                        NgLog.d(TAG, "less than or equal to android 6 no need to PermissionRequest" );
                                    }
                                }

                            }
                        }
                    }
                });
            }

        });

        String url = getIntent().getStringExtra(GMWebviewActivity.GM_WEBVIEW_URL);
        NgLog.d(TAG, "loadUrl : " + url);

        // An empty or missing URL leaves the WebView blank, and isGmPage then finds no launch host
        // to match.
        if (!TextUtils.isEmpty(url)) {
            mPageUrl = url;
            mWebView.loadUrl(url);
        }

    }

    // Native extend functions run only for pages on the host of the GM URL the page opened with.
    private boolean isGmPage() {
        String host = mPageUrl == null ? null : Uri.parse(mPageUrl).getHost();
        return host != null && host.equals(Uri.parse(getIntent().getStringExtra(GM_WEBVIEW_URL)).getHost());
    }

    /**
     * Runs on the WebView's JavaScript thread, not the UI thread, so UI work is posted with
     * runOnUiThread. Messages are dispatched on methodId; the two SDK-bound kinds need isGmPage. A
     * message that is not valid JSON is only printed and otherwise ignored.
     */
    @JavascriptInterface
    public void postMsgToNative(String msg) {
        NgLog.d(TAG, "postMsgToNative, json=" + msg);
        try {
            JSONObject json = new JSONObject(msg);
            String methodId = json.optString("methodId");
            JSONObject reqData = json.optJSONObject("reqData");
            String reqMethodId = "";
            if(reqData != null){
                reqMethodId = reqData.optString("methodId");
            }

            // SdkMgr returns no instance when this activity runs in a process without the SDK;
            // those calls then go through handleIPC to the remote service.
            SdkBase sdkBase = (SdkBase) SdkMgr.getInst();

            // reqData must contain a methodId, or nothing is sent. It gets the message's
            // identifier as callback_id, and source gmbridge, so the SDK can address the answer.
            // The ngshare channel also receives this activity.
            if ("execute_extend_func".equalsIgnoreCase(methodId) && isGmPage()) {
                if(reqData == null){
                    return;
                }
                String channel = reqData.optString("channel");
                reqData.put("callback_id", json.optString("identifier"));
                reqData.put("source", "gmbridge");
                if (!TextUtils.isEmpty(reqMethodId)) {
                    if (sdkBase != null) {
                        if("ngshare".equals(channel)){
                            sdkBase.ntExtendFunc(reqData.toString(), GMWebviewActivity.getInstance());
                        }else {
                            sdkBase.ntExtendFunc(reqData.toString());
                        }
                    } else {
                        // The original message text is forwarded here, not the reqData with
                        // callback_id added.
                        handleIPC(msg);
                    }
                }
            }else if ("ngwebview_notify_native".equalsIgnoreCase(methodId) && isGmPage()) {
                // For notify messages the whole envelope, with callback_id added, is sent: to
                // ntExtendFunc when reqData carries a methodId, and to extendFuncCall otherwise.
                json.put("callback_id", json.optString("identifier"));
                if (!TextUtils.isEmpty(reqMethodId)) {
                    if (sdkBase != null) {
                        NgLog.d(TAG, "sdkBase.ntExtendFunc: " + json.toString());
                        sdkBase.ntExtendFunc(json.toString());

                    } else {
                        NgLog.d(TAG, "sdkBase is null");
                        handleIPC(json.toString());
                    }
                } else {
                    if (sdkBase != null) {
                        NgLog.d(TAG, "sdkBase.extendFuncCall: " + json.toString());
                        sdkBase.extendFuncCall(json.toString());

                    } else {
                        NgLog.d(TAG, "sdkBase is null");
                        handleIPC(json.toString());
                    }
                }

            } else if ("navigation_bar_func".equalsIgnoreCase(methodId)) {
                // Navigation actions are accepted from any page, not only pages on the launch
                // host. An unknown action does nothing.
                if(reqData == null){
                    return;
                }
                String action = reqData.optString("action");
                if ("goBack".equals(action)) {
                    GMWebviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallback("", "gmbridge_back");
                            if (mWebView != null && mWebView.canGoBack()) {
                                mWebView.goBack();
                                refreshNavigationBar();
                            }
                        }
                    });

                } else if ("goForward".equals(action)) {
                    GMWebviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallback("", "gmbridge_forward");
                            if (mWebView != null && mWebView.canGoForward()) {
                                mWebView.goForward();
                                refreshNavigationBar();
                            }
                        }
                    });

                } else if ("close".equals(action)) {
                    GMWebviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallback("", "gmbridge_close");
                            new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            GMWebviewActivity.this.finish();
                                        }
                                    }
                                    , 100);
                        }
                    });
                } else if ("show".equals(action)) {
                    GMWebviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isShowNavigationBar = true;
                            // Chooses the bar from the cached screen size, so the side bar appears
                            // when the last measurement was wider than tall.
                            if (mScreenWidth > mScreenHeight) {
                                showRightNavigationBar();
                            } else {
                                showTopNavigationBar();
                            }
                            mContentView.invalidate();
                        }
                    });
                } else if ("hide".equals(action)) {
                    GMWebviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            isShowNavigationBar = false;
                            hideNavigationBar();
                            mContentView.invalidate();
                        }
                    });
                } else if ("refresh".equals(action)) {
                    GMWebviewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh started from the page waits while a button refresh is
                            // spinning, but starts no spin of its own.
                            if (mRefreshRotateAnimation != null) return;
                            jsCallback("", "gmbridge_refresh");
                            if (mWebView != null) {
                                mWebView.reload();
                            }
                        }
                    });
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the back and forward icons to the _s or _d drawable depending on canGoBack and
     * canGoForward. With RTL the roles of the two positions are swapped, matching the swapped
     * click handlers.
     */
    private void refreshNavigationBar() {
        NgLog.d(TAG, "refreshNavigationBar...");
        ImageView tBack = (ImageView) findViewById(R.id.t_back);
        ImageView tForward = (ImageView) findViewById(R.id.t_forward);
        ImageView rBack = (ImageView) findViewById(R.id.r_back);
        ImageView rForward = (ImageView) findViewById(R.id.r_forward);
        // Views are looked up first and the WebView is checked afterwards; a null WebView leaves
        // the icons as they are.
        if(mWebView == null) {
            return;
        }

        NgLog.d(TAG, "isCanGoBack : " + mWebView.canGoBack());
        NgLog.d(TAG, "isCanGoForward : " + mWebView.canGoForward());
        if (mWebView.canGoBack()) {
            if (GmSettings.IS_ENABLE_RTL) {
                tForward.setImageResource(R.drawable.uni_gm_p_q_s);
                rForward.setImageResource(R.drawable.uni_gm_p_q_s);
            } else {
                tBack.setImageResource(R.drawable.uni_gm_p_b_s);
                rBack.setImageResource(R.drawable.uni_gm_p_b_s);
            }
        } else {
            if (GmSettings.IS_ENABLE_RTL) {
                tForward.setImageResource(R.drawable.uni_gm_p_q_d);
                rForward.setImageResource(R.drawable.uni_gm_p_q_d);
            } else {
                tBack.setImageResource(R.drawable.uni_gm_p_b_d);
                rBack.setImageResource(R.drawable.uni_gm_p_b_d);
            }
        }
        if (mWebView.canGoForward()) {
            if (GmSettings.IS_ENABLE_RTL) {
                tBack.setImageResource(R.drawable.uni_gm_p_b_s);
                rBack.setImageResource(R.drawable.uni_gm_p_b_s);
            } else {
                tForward.setImageResource(R.drawable.uni_gm_p_q_s);
                rForward.setImageResource(R.drawable.uni_gm_p_q_s);
            }
        } else {
            if (GmSettings.IS_ENABLE_RTL) {
                tBack.setImageResource(R.drawable.uni_gm_p_b_d);
                rBack.setImageResource(R.drawable.uni_gm_p_b_d);
            } else {
                tForward.setImageResource(R.drawable.uni_gm_p_q_d);
                rForward.setImageResource(R.drawable.uni_gm_p_q_d);
            }
        }

    }

    /**
     * Hides the system navigation and status bars with sticky immersive mode; onResume and the
     * keyboard-down callback call it again.
     */
    private void hideVirtualNavigationBar() {
        NgLog.d(TAG, "hideVirtualNavigationBar...");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Runs on a background thread. A null bitmap, such as from a failed download, reports failure,
     * and the toast is always shown on the UI thread.
     */
    private void save2Album(Bitmap bmp) {
        if (bmp == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showIsSaveImageSuccessTip(false);
                }
            });
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            save2AlbumViaMediaStore(bmp);
        } else {
            save2AlbumLegacy(bmp);
        }
    }

    /**
     * The row is inserted with IS_PENDING set to 1, so other apps do not see a half-written file.
     * The JPEG is written at quality 100, then IS_PENDING is set to 0 to publish it. A failed
     * write deletes the row.
     */
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.Q)
    private void save2AlbumViaMediaStore(Bitmap bmp) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Names carry the current time in milliseconds, so repeated saves do not overwrite each
        // other.
        String fileName = "gmbridge_" + System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = null;
        OutputStream fos = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                notifySaveResult(false);
                return;
            }
            fos = resolver.openOutputStream(uri);
            if (fos != null && bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                notifySaveResult(true);
            } else {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignore) {
                }
                notifySaveResult(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignore) {
                }
            }
            notifySaveResult(false);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Below Q, the file is written directly into the public DCIM directory, then the media scanner
     * is asked to index it so galleries show it.
     */
    private void save2AlbumLegacy(Bitmap bmp) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "gmbridge_"
                + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        boolean success = false;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            success = true;
            MediaScannerConnection.scanFile(GMWebviewActivity.this,
                    new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        notifySaveResult(success);
    }

    /**
     * Posts the toast to the UI thread, because the save methods run on a background thread.
     */
    private void notifySaveResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showIsSaveImageSuccessTip(success);
            }
        });
    }

    /**
     * Measures the screen again, then for cutout devices below API 28 adds 90-pixel margins on the
     * long sides: left and right in landscape, top and bottom in portrait. Margins set for one
     * orientation are not cleared when switching to the other.
     */
    private void fitContentView() {
        getScreenSize();
        if (mSetContentMarginFlag) {
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.content_view)).getLayoutParams();
            if (mScreenWidth > mScreenHeight) {
                contentParams.rightMargin = 90;
                contentParams.leftMargin = 90;
            } else {
                contentParams.topMargin = 90;
                contentParams.bottomMargin = 90;
            }
        }
    }


    /**
     * Tells the WebView through the stored callback that its custom view is gone, removes the
     * video view, and brings back the page. A bar reappears only if the page had not hidden it,
     * chosen from a fresh size measurement.
     */
    private void showWebView() {

        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }

        mWebView.setVisibility(View.VISIBLE);
        mFullscreenVideoView.removeAllViews();
        mFullscreenVideoView.setVisibility(View.GONE);
        if(isShowNavigationBar){
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            mScreenWidth = displayMetrics.widthPixels;
            mScreenHeight = displayMetrics.heightPixels;

            if (mScreenWidth > mScreenHeight) {
                showRightNavigationBar();
            } else {
                showTopNavigationBar();
            }
        }

    }

    /**
     * Matches by substring anywhere in the URL, and the first matching branch wins. Branches that
     * send data to the SDK also require isGmPage. Any non-empty URL that matches nothing still
     * returns true.
     */
    private boolean interceptUrl(String remoteUrl) {
        NgLog.d(TAG, "interceptUrl...");
        if (TextUtils.isEmpty(remoteUrl)) {
            return false;
        }
        // The upload URL is stored; startUpload later reads its parameters through UploadInfo, and
        // the chooser dialog starts picking in the upload mode because mPickImgByHtml is false.
        if (remoteUrl.contains("csa/upload/image")) {
            mRemoteUrl = remoteUrl;
            showImgPickDialog();
            return true;
        } else if (remoteUrl.contains("csa/info")) {
            // Returns device info JSON to the function named in the callback parameter, with
            // battery level and status added once the one-shot battery receiver has reported.
            String callback = UriUtil.getQueryParameter(remoteUrl, "callback");
            NgLog.d(TAG, "info callback = " + callback);
            DeviceInfo deviceInfo = DeviceUtil.getDeviceInfo(GMWebviewActivity.this);
            if(mBatteryInfo != null){
                deviceInfo.batteryLevel = mBatteryInfo.batteryLevel;
                deviceInfo.batteryStatus = mBatteryInfo.batteryStatus;
            }
            jsCallback(deviceInfo.toJson(), callback);
            return true;
        } else if (remoteUrl.contains("csa/start_record")) {
            // The recording and playback commands are accepted and consumed, and no native action
            // is taken.
            return true;
        } else if (remoteUrl.contains("csa/stop_record")) {
            return true;
        } else if (remoteUrl.contains("csa/cancel_record")) {
            return true;
        } else if (remoteUrl.contains("csa/play_record")) {
            return true;
        } else if (remoteUrl.contains("csa/stop_play")) {
            return true;
        } else if (remoteUrl.contains("csa/set_window_size")) {
            // w and h are fractions of the screen size. If parsing fails, including a missing
            // parameter, whatever has not been parsed stays at 1. For example, on 2400 by 1080
            // with w=0.5, h=1 and align=right, the width is 1200 and the height 1080, the left
            // margin is 1200, and the other margins are 0.
            float widthPercentage = 1f, heightPercentage = 1f;
            try {
                widthPercentage = Float.valueOf(UriUtil.getQueryParameter(remoteUrl, "w"));
                heightPercentage = Float.valueOf(UriUtil.getQueryParameter(remoteUrl, "h"));
            } catch (Exception e) {
                NgLog.e(TAG, "interceptUrl csa/set_window_size Exception: " + e.getMessage());
            }
            String align = UriUtil.getQueryParameter(remoteUrl, "align");
            int width = (int) (mScreenWidth * widthPercentage);
            int height = (int) (mScreenHeight * heightPercentage);
            updateViewSizeAndPosition(width, height, align);
            return true;
        } else if (remoteUrl.contains("csa/play_video")) {
            // The link parameter is opened with an external video player as video/mp4.
            Uri downloadUri = Uri.parse(UriUtil.getQueryParameter(remoteUrl, "link"));
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setDataAndType(downloadUri, "video/mp4");
            this.startActivity(localIntent);
            return true;
        } else if (remoteUrl.contains("//extend") && isGmPage()) {
            NgLog.d(TAG, "extend func");

            int extendIndex = remoteUrl.indexOf("//extend");
            int endIndex = remoteUrl.indexOf("?");
            if (endIndex < 0) {
                endIndex = remoteUrl.length();
            }
            // skip "//extend/" to reach the function name
            String functionName = remoteUrl.substring(extendIndex + 9, endIndex);
            NgLog.d(TAG, "func : " + functionName);

            Uri uri = Uri.parse(remoteUrl);
            String value = uri.getQueryParameter("params");
            NgLog.d(TAG, "params : " + value);

            if (value == null) {
                return true;
            }

            try {

                JSONObject json = new JSONObject(value);
                String method = "gm" + functionName;
                json.put("methodId", method);

                String jsonStrArgs = json.toString();
                NgLog.d(TAG, "json : " + jsonStrArgs);

                SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
                if (sdkBase != null) {
                    sdkBase.extendFuncCall(jsonStrArgs);
                } else {
                    handleIPC(jsonStrArgs);
                }
            } catch (Exception e) {
                // If params is not a JSON object, every query parameter, including params itself,
                // is copied in as a string value next to the methodId.
                try {
                    JSONObject json = new JSONObject();
                    String method = "gm" + functionName;
                    json.put("methodId", method);
                    Set<String> paramsSet = uri.getQueryParameterNames();
                    if (paramsSet != null && paramsSet.size() > 0) {
                        for (String key : paramsSet) {
                            String valueForJSon = uri.getQueryParameter(key);
                            json.put(key, valueForJSon);
                        }
                    }
                    String jsonStrArgs = json.toString();
                    NgLog.d(TAG, "json : " + jsonStrArgs);

                    SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
                    if (sdkBase != null) {
                        sdkBase.extendFuncCall(jsonStrArgs);
                    } else {
                        handleIPC(jsonStrArgs);
                    }
                } catch (Exception e2) {
                    NgLog.e(TAG, "extend func Exception : " + e2.getMessage());
                }
            }
            return true;
        } else if (remoteUrl.contains("csa/market")) {
            String marketUrl = UriUtil.getQueryParameter(remoteUrl, "url");
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
            return true;
        } else if (remoteUrl.contains("csa/set_screen_orientation")) {
            // Page codes differ from GmSettings codes: page 1 means landscape and is stored as 2,
            // page 2 means portrait and is stored as 1, page 3 is stored as 6, page 6 is stored as
            // 3, and 4, 5 and 7 stay the same. Storing the code lets setScreenOrientation apply it
            // again after full-screen video. The subclass ignores this command but still consumes
            // the URL.
            if (!(this instanceof GMWebviewActivityEx)) {
                String orientation = UriUtil.getQueryParameter(remoteUrl, "orientation");
                if ("1".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    GmSettings.ORIENTATION = 2;
                } else if ("2".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    GmSettings.ORIENTATION = 1;
                } else if ("5".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    GmSettings.ORIENTATION = 5;
                } else if ("7".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    GmSettings.ORIENTATION = 7;
                } else if ("4".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    GmSettings.ORIENTATION = 4;
                } else if ("3".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    GmSettings.ORIENTATION = 6;
                } else if ("6".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    GmSettings.ORIENTATION = 3;
                }
            }
            return true;
        } else if(remoteUrl.contains("getUserTicket") && isGmPage()){
            String callback = UriUtil.getQueryParameter(remoteUrl, "callback");
            NgLog.d(TAG, "getUserTicket callback = " + callback);
            if(!TextUtils.isEmpty(callback)){
                // Kept in the public static field so the code that receives the SDK's ticket
                // answer knows which page function to call. An empty callback sends nothing.
                getUserTicketCallbackFunc = callback;
                JSONObject json = new JSONObject();
                try {
                    json.put("methodId", "getUserTicket");
                    json.put("source", "gmbridge");
                    String argJson = json.toString();
                    SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
                    if (sdkBase != null) {
                        sdkBase.ntExtendFunc(argJson);
                    } else {
                        handleIPC(argJson);
                    }
                } catch (Exception e) {
                    NgLog.e(TAG, "getUserTicket Exception: " + e.getMessage());
                }
            }
            return true;
        } else if(remoteUrl.contains("callNeteaseMethod") && isGmPage()){
            String method = UriUtil.getQueryParameter(remoteUrl, "method");
            NgLog.d(TAG, "callNeteaseMethod method = " + method);
            String callback = UriUtil.getQueryParameter(remoteUrl, "callback");
            NgLog.d(TAG, "callNeteaseMethod callback = " + callback);
            if(!TextUtils.isEmpty(method) && !TextUtils.isEmpty(callback)){
                // Remembers which page function answers this method; getJScallback looks it up
                // when the SDK replies. Both the method and the callback must be non-empty.
                neteaseMethodMaps.put(method, callback);
                JSONObject json = new JSONObject();
                try {
                    json.put("methodId", method);
                    json.put("source", "gmbridge");
                    String argJson = json.toString();
                    SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
                    if (sdkBase != null) {
                        sdkBase.ntExtendFunc(argJson);
                    } else {
                        handleIPC(argJson);
                    }
                } catch (Exception e) {
                    NgLog.e(TAG, "callNeteaseMethod Exception: " + e.getMessage());
                }
            }
            return true;
        } else if(remoteUrl.contains("cbgAuthReq")){
            // Only the openBrowser action does anything: it opens the webUrl parameter in an
            // external app. This branch has no isGmPage check.
            String action = UriUtil.getQueryParameter(remoteUrl, "action");
            if("openBrowser".equalsIgnoreCase(action)){
                String webUrl = UriUtil.getQueryParameter(remoteUrl, "webUrl");
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(webUrl));
                startActivity(intent);
            }
            return true;
        }
        return true;
    }

    /**
     * Offers album and, when CAMERA_PERMISSION is 0, camera; localized titles are used if present.
     * The resource array must hold at least two items for the fallback.
     */
    private void showImgPickDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = getResources().getStringArray(R.array.uni_gm_img_pick_dlg_items);
        CharSequence[] mdlgItems;
        if (GmSettings.CAMERA_PERMISSION == 0) {
            mdlgItems = new CharSequence[2];
            if (mI18n != null) {
                mdlgItems[0] = mI18n.mASButtonTitleLibrary;
                mdlgItems[1] = mI18n.mASButtonTitleCamera;
            } else {
                mdlgItems[0] = items[0];
                mdlgItems[1] = items[1];
            }
        } else {
            mdlgItems = new CharSequence[1];
            if (mI18n != null) {
                mdlgItems[0] = mI18n.mASButtonTitleLibrary;
            } else {
                mdlgItems[0] = items[0];
            }
        }
        builder.setItems(mdlgItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 opens the picker. Row 1 opens the camera, first through the permission
                // module from M with a target of M or later; modulesCallbackImp calls capture when
                // the permission is granted.
                switch (which) {
                    case 0:
                        mImgPickDialogOnClick = true;
                        pick();
                        break;
                    case 1:
                        mImgPickDialogOnClick = true;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
                            getPermissionText(REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE);
                            NgLog.d(TAG, "refuseTip: " + refuseTip);
                            JSONObject params = new JSONObject();
                            try {
                                params.put("methodId", "requestPermission");
                                params.put("permissionName", Manifest.permission.CAMERA);
                                params.put("firstText",  msg);
                                params.put("retryText", msg);
                                params.put("positiveText", sure);
                                params.put("negativeText", cancel);
                                params.put("refuseTip", refuseTip);
                                params.put("firstTwoBtn", "true");
                                params.put("shouldRetry", "true");
                                params.put("showDialog", enablePermissionTip);
                                params.put("gotoSetting", "true");
                                params.put("gotoSettingReason", settingTip);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            modulesManagerInstance.extendFunc("gmbridgeGeneral", "permission", params.toString());
                        }else{
                            capture();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismiss also fires after a selection, so the flag makes sure only a real cancel
                // answers a page file input with null, which frees the page's chooser.
                if (mPickImgByHtml && !mImgPickDialogOnClick) {
                    uploadResultMessage(null);
                }
            }
        });
        AlertDialog mImgPickDialog = builder.create();
        mImgPickDialog.setCanceledOnTouchOutside(true);
        mImgPickDialog.show();
    }

    /**
     * Reads a whole asset into a String using the platform default charset, in 2048-byte chunks.
     * Returns null if the asset cannot be opened or read, so callers check for empty before
     * injecting.
     */
    private String getJS(Context context, String fileName) {
        NgLog.d(TAG, "getJS, fileName=" + fileName);
        String result = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);

            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();

                int i = -1;
                byte[] b = new byte[2048];
                while ((i = in.read(b)) != -1) {
                    baos.write(b, 0, i);
                }
                result = new String(baos.toByteArray());

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Uses the localized text when I18n is loaded, and the resource string otherwise. An empty
     * text shows no toast.
     */
    private void showIsSaveImageSuccessTip(boolean isSuccess) {
        String tip;
        if (isSuccess) {
            if (mI18n != null) {
                tip = mI18n.mSaveImageSuccessTip;
            } else {
                tip = getResources().getString(R.string.uni_gm_save_image_success_tip);
            }
        } else {
            if (mI18n != null) {
                tip = mI18n.mSaveImageFailTip;
            } else {
                tip = getResources().getString(R.string.uni_gm_save_image_fail_tip);
            }
        }
        if (!TextUtils.isEmpty(tip)) {
            Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Texts are filled in three layers, each overriding the last: resource strings, then I18n
     * texts, then GmSettings overrides (UNISDK_PERMISSION_TIPS for camera and storage, the record
     * tip for audio, TIPS2 for refuseTip on all). Only I18n or TIPS2 set refuseTip, so without
     * them it keeps its previous value.
     */
    private void getPermissionText(int permissionCode) {
        switch (permissionCode){
            case REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE: {
                msg = getResources().getString(R.string.uni_gm_need_camera_permission);
                settingTip = getResources().getString(R.string.uni_gm_camera_permission_tip);
            }
            break;
            case REQUEST_PERMISSIONS_RECORD_AUDIO: {
                msg = getResources().getString(R.string.uni_gm_need_record_permission);
                settingTip = getResources().getString(R.string.uni_gm_record_tip);
            }
            break;
            case REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE: {
                msg = getResources().getString(R.string.uni_gm_need_storage_permission);
                settingTip = getResources().getString(R.string.uni_gm_storage_permission_tip);
            }
            break;
            default:
                msg = "";
                break;
        }
        NgLog.d(TAG, "getPermissionReason--local msg: " + msg);
        NgLog.d(TAG, "getPermissionSettingTip--local msg: " + settingTip);
        sure = getResources().getString(R.string.uni_gm_permission_sure);
        cancel = getResources().getString(R.string.uni_gm_permission_cancel);


        if (mI18n != null) {
            switch (permissionCode){
                case REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE: {
                    msg = mI18n.mNeedCameraPermission;
                    settingTip = mI18n.mSetCameraPermissionInAppTip;
                    refuseTip = mI18n.mCameraPermissionInAppTip;
                }
                break;
                case REQUEST_PERMISSIONS_RECORD_AUDIO: {
                    msg = mI18n.mNeedRecordPermission;
                    settingTip = mI18n.mSetRecordPermissionInAppTip;
                    refuseTip = mI18n.mRecordPermissionInAppTip;
                }
                break;
                case REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE: {
                    msg = mI18n.mNeedStoragePermission;
                    settingTip = mI18n.mSetStoragePermissionInAppTip;
                    refuseTip = mI18n.mStoragePermissionInAppTip;
                }
                break;
                default:
                    msg = "";
                    break;
            }
            NgLog.d(TAG, "getPermissionReason--file msg: " + msg);
            NgLog.d(TAG, "getPermissionSettingTip--file msg: " + settingTip);
            NgLog.d(TAG, "getPermissionRefuseTip--file msg: " + refuseTip);
            sure = mI18n.mFloatAlertOk;
            cancel = mI18n.mFloatAlertCancel;
        }

        if(!TextUtils.isEmpty(GmSettings.UNISDK_PERMISSION_TIPS)){
            if(permissionCode == REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE || permissionCode == REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE) {
                msg = GmSettings.UNISDK_PERMISSION_TIPS;
            }
        }

        if(!TextUtils.isEmpty(GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS)){
            if(permissionCode == REQUEST_PERMISSIONS_RECORD_AUDIO) {
                msg = GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS;
            }
        }
        if(!TextUtils.isEmpty(GmSettings.UNISDK_PERMISSION_TIPS2)){
            refuseTip = GmSettings.UNISDK_PERMISSION_TIPS2;
        }
    }

    /**
     * Only starts when some app handles ACTION_IMAGE_CAPTURE. The photo is written to a file under
     * FileUtil's path, passed as EXTRA_OUTPUT. If no Uri can be made for that path, nothing is
     * launched.
     */
    private void capture() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
       if (intent.resolveActivity(getPackageManager() )!=null) {
            NgLog.d(TAG, "camera has installed");
            mCameraImgPath = FileUtil.getImgSavePath(GMWebviewActivity.this, null);
            NgLog.d(TAG, "mCameraImgPath = " + mCameraImgPath);
            Uri imgUri = getFileUri(mCameraImgPath);
            if (null != imgUri) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                // The request code follows mPickImgByHtml, so onActivityResult knows whether the
                // photo goes to the page's file input or to startUpload.
                startActivityForResult(intent, mPickImgByHtml ? REQUEST_CODE_PICK_FROM_CAMERA_HTML : REQUEST_CODE_PICK_FROM_CAMERA);
            }
        } else {
            NgLog.d(TAG, "camera is not install");
            if (mI18n != null) {
                cameraTip = mI18n.mOpenCameraFailTip;
            } else {
                cameraTip = getResources().getString(R.string.uni_gm_open_camera_fail_tip);
            }
            Toast.makeText(this, cameraTip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Path of the pending camera photo. capture sets it, the camera results read it, and
     * startUpload's finish callback and uploadResultMessage clear it.
     */
    private String mCameraImgPath;
    /**
     * The system photo picker is preferred when available, going through the result registry. If
     * launching it throws, or it is unavailable, ACTION_GET_CONTENT for images and videos is used
     * instead.
     */
    private void pick() {
        if (null != mPhotoPickerLauncher
                && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
            try {
                mPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                        .build());
                return;
            } catch (Exception e) {
                NgLog.e(TAG, "Photo Picker launch fail, fallback to ACTION_GET_CONTENT: " + e.getMessage());
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, mPickImgByHtml ? REQUEST_CODE_PICK_FROM_ALBUM_HTML : REQUEST_CODE_PICK_FROM_ALBUM);
    }

    /**
     * A null Uri means the picker was cancelled; only a page file input needs an answer then. The
     * Uri is wrapped in an Intent so uploadResultMessage treats it exactly like a content-picker
     * result.
     */
    private void onPhotoPickerResult(Uri uri) {
        NgLog.d(TAG, "onPhotoPickerResult uri = " + uri + ", mPickImgByHtml = " + mPickImgByHtml);
        if (uri == null) {
            if (mPickImgByHtml) {
                uploadResultMessage(null);
            }
            return;
        }
        Intent data = new Intent();
        data.setData(uri);
        if (mPickImgByHtml) {
            uploadResultMessage(data);
        } else {
            startUpload(data.getData());
        }
    }

    /**
     * Marks the pick as coming from a page file input before showing the same dialog that
     * csa/upload/image uses.
     */
    private void openImageChooser() {
        mPickImgByHtml = true;
        showImgPickDialog();
    }

    private Uri getFileUri(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }

        File file = new File(imagePath);
        Uri uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                uri = Uri.fromFile(file);
            } catch (Exception e) {
                NgLog.e(TAG, "fromFile Exception : " + e.getMessage());
            }
        } else {
            String authority = getPackageName() + ".gmbridge.fileprovider";
            NgLog.d(TAG, "authority = " + authority);
            try {
                uri = GmFileProvider.getUriForFile(this, authority, file);
            } catch (Exception e) {
                NgLog.e(TAG, "getUriForFile Exception : " + e.getMessage());
            }
            if (null == uri) {
                try {
                    uri = Uri.fromFile(file);
                } catch (Exception e) {
                    NgLog.e(TAG, "fromFile Exception : " + e.getMessage());
                }
            }
        }
        return uri;
    }

    /**
     * Always centers vertically; for example a screen height of 1080 and a height of 540 gives 270
     * at top and bottom. Horizontally it uses left, right or centered alignment. A fraction above
     * 1 gives negative margins.
     */
    private void updateViewSizeAndPosition(int width, int height, String align) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = (mScreenHeight - height) / 2;
        lp.topMargin = lp.bottomMargin = margin;
        if ("left".equals(align)) {
            lp.leftMargin = 0;
            lp.rightMargin = mScreenWidth - width;
        } else if ("right".equals(align)) {
            lp.rightMargin = 0;
            lp.leftMargin = mScreenWidth - width;
        } else {
            margin = (mScreenWidth - width) / 2;
            lp.rightMargin = lp.leftMargin = margin;
        }
        mContentView.setLayoutParams(lp);
    }


    /**
     * Builds a guarded call such as javascript:typeof gmbridge_close !== 'undefined' &&
     * gmbridge_close(''), so a page without that function gets no error. The JSON is placed inside
     * single quotes as given.
     */
    public void jsCallback(final String json, final String function) {

        if (mWebView == null) {
            return;
        }

        final String js = String.format("javascript:typeof %s !== 'undefined' && %s('%s')", function, function, json);
        NgLog.d(TAG, "call js  :  %s", js);
        mWebView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Public entry point that may be called from any thread. It posts to the UI thread and calls
     * window.UniSDKNativeCallback with the identifier and the response text, each in single
     * quotes.
     */
    public void onJsCallback(final String identifier, final String respJSONString) {
        GMWebviewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String func = "window.UniSDKNativeCallback";
                evaluateJavascript(func, "'" + identifier + "', '" + respJSONString + "'");
            }
        });
    }

    /**
     * params is inserted as a raw argument list, so the caller supplies quoting; an empty params
     * calls the method with no arguments. Nothing is sent when the method is empty or the WebView
     * is gone.
     */
    public void evaluateJavascript(final String method, final String params){
        NgLog.d(TAG, "evaluateJavascript method:" + method + ",params:" + params);
        if (TextUtils.isEmpty(method) || mWebView == null) {
            NgLog.e(TAG, "evaluateJavascript method nullor mWebView is null");
            return;
        }
        String javascript = "javascript:" + method + "()";
        if (!TextUtils.isEmpty(params)) {
            javascript = "javascript:" + method + "(" + params + ")";
        }

        mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                NgLog.d(TAG, "value:" + value);
            }
        });
    }


    /**
     * Results go to the module manager, whose permission module then reports through
     * modulesCallbackImp.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NgLog.d(TAG,"onRequestPermissionsResult, "+ requestCode + " | " + Arrays.toString(permissions) + " | " + Arrays.toString(grantResults));
        modulesManagerInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The module manager sees every result first. Then the registry claims codes it issued, such
     * as the photo picker's. Remaining codes are this class's own; resultCode is not checked, so a
     * cancelled camera still goes on to the upload or answer step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        NgLog.d(TAG, "ntOnActivityResult requestCode = %d,resultCode = %d", requestCode, resultCode);
        modulesManagerInstance.onActivityResult(requestCode, resultCode, data);
        if (mResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            return;
        }
        if (REQUEST_CODE_PICK_FROM_ALBUM == requestCode) {
            if (null != data) {
                Uri uri = data.getData();
                startUpload(uri);
            }
        } else if (REQUEST_CODE_PICK_FROM_CAMERA == requestCode) {
            // The camera wrote to mCameraImgPath, so the path rather than the Intent data is
            // uploaded.
            startUpload(mCameraImgPath);
        } else if (REQUEST_CODE_PICK_FROM_ALBUM_HTML == requestCode) {
            uploadResultMessage(data);
        } else if (REQUEST_CODE_PICK_FROM_CAMERA_HTML == requestCode) {
            // Passing null makes uploadResultMessage take the image from mCameraImgPath.
            uploadResultMessage(null);
        }
    }

    /**
     * Needs the URL stored by csa/upload/image; without it nothing happens. file is either a
     * content Uri or a path string. The page is told "uploading" first, then gets the result, or
     * "cancel" when the result is empty.
     */
    private void startUpload(Object file) {
        if (TextUtils.isEmpty(mRemoteUrl)) {
            return;
        }
        final UploadInfo info = UploadInfo.obtain(mRemoteUrl);
        NgLog.d(TAG, info.toString());
        jsCallback("uploading", info.callback);
        ImgManager.uploadImg(this, info, file, new IUploadFinishListener() {
            @Override
            public void onFinish(String result, String callback) {
                mCameraImgPath = null;
                if (TextUtils.isEmpty(result)) {
                    jsCallback("cancel", callback);
                } else {
                    jsCallback(result, callback);
                }
            }
        });
    }


    /**
     * Returns the app's own targetSdkVersion, or 0 if the lookup fails, which turns off the
     * permission-module paths that compare against M.
     */
    private static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        NgLog.d(TAG, "targetSdkVersion: " + targetSdkVersion);
        NgLog.d(TAG, "Build.VERSION: " + Build.VERSION.SDK_INT);

        return targetSdkVersion;
    }


    /**
     * mRemoteUrl is the last csa/upload/image URL. mCurPageUrl is the last fully loaded page,
     * which is used as the scroll-offset key.
     */
    private String mRemoteUrl;
    private String mCurPageUrl;
    // The page now loading or shown, read by the JS bridge's own thread.
    private volatile String mPageUrl;

    /**
     * Answers the pending page file input once, then resets the pick state. A video Uri is passed
     * through as it is. An image is re-encoded by createSuitableImgFile with a limit of
     * 1024*1024*2 = 2,097,152 bytes. Null data means a camera photo at mCameraImgPath.
     */
    private void uploadResultMessage(Intent data) {
        NgLog.d(TAG, "uploadResultMessage >> ");
        String okPath = null;
        Uri videoUri = null;
        if (null != data) {
            Uri uri = data.getData();
            if (uri != null) {
                String mimeType = getContentResolver().getType(uri);
                // The type comes from the content resolver; an unknown or non-image, non-video
                // type gives no file, so the page receives null.
                boolean isVideo = mimeType == null ? false : mimeType.startsWith("video");
                if (isVideo) {
                    videoUri = uri;
                } else if (mimeType != null && mimeType.startsWith("image")) {
                    okPath = ImgManager.createSuitableImgFile(GMWebviewActivity.this, uri, 1024 * 1024 * 2);
                    NgLog.d(TAG, "okPath(image): " + okPath);

                }
            }

        } else {
            if (!TextUtils.isEmpty(mCameraImgPath)) {
                okPath = ImgManager.createSuitableImgFile(GMWebviewActivity.this, mCameraImgPath, 1024 * 1024 * 2);
                NgLog.d(TAG, "okPath(camera): " + okPath);
            }
        }
        Uri imgUri = null;
        if (!TextUtils.isEmpty(okPath)) {
            imgUri = getFileUri(okPath);
        }
        // The array callback prefers a video over an image. The single-Uri callback can only carry
        // the image Uri, so a chosen video gives it null.
        if (null != mUploadMessageAboveL) {
            if (null != videoUri) {
                mUploadMessageAboveL.onReceiveValue(new Uri[]{videoUri});
            } else if (null != imgUri) {
                mUploadMessageAboveL.onReceiveValue(new Uri[]{imgUri});
            } else {
                mUploadMessageAboveL.onReceiveValue(null);
            }
            mUploadMessageAboveL = null;
        } else {
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(imgUri);
                mUploadMessage = null;
            }
        }
        mCameraImgPath = null;
        mPickImgByHtml = false;
        mImgPickDialogOnClick = false;
    }



    /**
     * Reads the DATA column for a video Uri; loadInBackground runs the query on the calling
     * thread. Returns "" when the query gives no cursor.
     */
    private String handleVideoUri(Uri uri) {
        String fileName = "";
        String[] proj = new String[]{MediaStore.Video.Media.DATA};
        CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            fileName = cursor.getString(column_index);
            cursor.close();
        }


        return fileName;
    }


    /**
     * Teardown order: tell the SDK to re-initialize its base module, drop the module callback and
     * manager, stop the sensor and battery receivers, report the close, destroy the WebView after
     * removing it from its parent, and clear sInstance last.
     */
    @Override
    protected void onDestroy() {
        NgLog.d(TAG, "onDestroy....");
        mPhotoPickerLauncher = null;
        // Cleared before it is sent, so the SDK receives isHasStartUp as false with the
        // ModuleBaseReInit request.
        GmSettings.IS_HAS_START_UP = false;
        JSONObject json = new JSONObject();
        try {
            json.put("methodId", "ModuleBaseReInit");
            json.put("source", "gmbridge");
            json.put("isHasStartUp", GmSettings.IS_HAS_START_UP);
            String argJson = json.toString();
            SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
            if (sdkBase != null) {
                sdkBase.ntExtendFunc(argJson);
            } else {
                handleIPC(argJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(modulesManagerInstance != null){
            modulesManagerInstance.removeModuleCallback(modulesCallbackID);
            modulesManagerInstance.onDestroy();
            modulesManagerInstance = null;
        }

        if (mSensorManager != null && !GmSettings.IS_TURN_OFF_SENSOR) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", "onWebClose");
            SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
            // The close listener is used only when this process has the SDK; otherwise onWebClose
            // is sent over IPC.
            if (sdkBase != null && GmBridge.sWebCloseListener != null) {
                NgLog.d(TAG, "sWebCloseListener.onWebClose()...");
                GmBridge.sWebCloseListener.onWebClose();
            } else {
                handleIPC(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Removed from the layout before destroy, then nulled so late callbacks that check
        // mWebView do nothing.
        if (mWebView != null) {
            mContentView.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
            NgLog.d(TAG, "mWebView.destroy2");
        }
        mPagescrollXMap.clear();
        mPagescrollYMap.clear();
        super.onDestroy();
        sInstance = null;
    }

    /**
     * Called only for changes the manifest declares this activity handles. Unless video is
     * full-screen, it adjusts margins, moves the bar, and tells the page "2" for portrait or "1"
     * for landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!mFullscreenVideoViewShowing) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                fitContentView();
                if (isShowNavigationBar) {
                    showTopNavigationBar();
                }
                jsCallback("2", "gmbridge_screen_changed");
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fitContentView();
                if (isShowNavigationBar) {
                    showRightNavigationBar();
                }
                jsCallback("1", "gmbridge_screen_changed");
            }
        }

        NgLog.d(TAG, "onConfigurationChanged, orientation = " + newConfig.orientation);
        View decorView = getWindow().getDecorView();
        // Below Android R the immersive flags are set again after every configuration change,
        // because rotation can bring the system bars back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Regaining focus, for example after a dialog or the keyboard closes, sets the same immersive
     * flags again below Android R.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NgLog.d(TAG, "onWindowFocusChanged, hasFocus = " + hasFocus);
        View decorView = getWindow().getDecorView();
        if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Pauses the WebView and tells the page it went to the background; mOnPause lets onResume pair
     * with it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();

            NgLog.d(TAG, "mWebView.onPause()");
            jsCallback("", "gmbridge_enterbackground");
            mOnPause = true;
        }
    }

    /**
     * The system bars are hidden before super.onResume. The page hears gmbridge_onresume only
     * after a real pause.
     */
    @Override
    protected void onResume() {
        hideVirtualNavigationBar();
        super.onResume();
        if (mWebView != null && mOnPause) {
            mWebView.onResume();
            NgLog.d(TAG, "mWebView.onResume()");
            jsCallback("", "gmbridge_onresume");
            mOnPause = false;
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, and that case returns false.
     */
    private boolean isApplicationAvilible(String appPackageName) {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(appPackageName, 0);
        } catch (Exception e) {
        }
        return (packageInfo != null);
    }

    /**
     * Looks up the page callback stored for a method name; returns null when that method was never
     * called.
     */
    public String getJScallback(String appPackageName) {
        return neteaseMethodMaps.get(appPackageName);
    }

    /**
     * A message is forwarded only when GM_WEBVIEW_SINGLE_PROCESS is non-zero and the remote
     * service has a callback. Otherwise it is dropped, and a RemoteException is only logged.
     */
    private void handleIPC(String json){
        NgLog.d(TAG,"handleIPC...");
        if(GmSettings.GM_WEBVIEW_SINGLE_PROCESS!= 0){
            if(GMRemoteService.callback != null){
                try {
                    GMRemoteService.callback.call(json);
                } catch (RemoteException e) {
                    NgLog.e(TAG,"RemoteException >> " +  e.getMessage());

                }
            }

        }
    }


    /**
     * The page function named by the last getUserTicket URL. Public static so code outside this
     * activity can answer it.
     */
    public static String getUserTicketCallbackFunc;

    /**
     * Receives permission results from the module. It holds the activity weakly so the module
     * manager does not keep a destroyed activity alive.
     */
    static class modulesCallbackImp implements ModulesCallback {

        private WeakReference<GMWebviewActivity> activityWeakReference;

        modulesCallbackImp(GMWebviewActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void extendFuncCallback(String source, String target, String callbackParam) {
            NgLog.d(TAG, "Source: " + source);
            NgLog.d(TAG, "Target: " + target);
            NgLog.d(TAG, "permission extendFuncCallback: " + callbackParam);
            final GMWebviewActivity innerActivity = activityWeakReference.get();

            try {
                JSONObject jsonObject = new JSONObject(callbackParam);
                String result = jsonObject.optString("result");
                String permissionName = jsonObject.optString("permissionName");
                // result is a comma-separated list in which "0" counts as granted. Storage checks
                // only the first entry; camera and microphone require exactly one entry, equal to
                // "0".
                String[] res = result.split(",");

                // When storage is granted, the static imagePath is downloaded and saved on a new
                // thread, as the long-press path does on newer platforms.
                if(permissionName.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if("0".equals(res[0])){
                        NgLog.d(TAG, "request storage Permission success...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                innerActivity.save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
                            }
                        }).start();
                    }else{
                        NgLog.d(TAG, "request storage Permission fail...");
                    }

                }else if(permissionName.contains(Manifest.permission.CAMERA)){
                    if(res.length == 1 && "0".equals(res[0])){
                        NgLog.d(TAG, "request camera Permission success...");
                        innerActivity.capture();
                    }else{
                        NgLog.d(TAG, "request camera Permission fail...");
                        // When the camera is refused, a waiting page file input is answered with
                        // null so the page can choose again.
                        if(mPickImgByHtml) {
                            innerActivity.uploadResultMessage(null);
                        }
                    }

                }else if(permissionName.contains(Manifest.permission.RECORD_AUDIO)){
                    // Grants or denies the WebView's stored microphone request so the page learns
                    // the outcome.
                    if(res.length == 1 && "0".equals(res[0])){
                        NgLog.d(TAG, "request record_audio Permission success...");
                        if(mRequest != null) {
                            mRequest.grant(mRequest.getResources());
                            NgLog.d(TAG, "url origin: " + mRequest.getOrigin());
                            NgLog.d(TAG, "onPermissionRequest grant");
                        }
                    }else{
                        NgLog.d(TAG, "request record_audio Permission fail...");
                        if(mRequest != null) {
                            mRequest.deny();
                            NgLog.d(TAG, "url origin: " + mRequest.getOrigin());
                            NgLog.d(TAG, "onPermissionRequest deny");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



        }
    }

    /**
     * Callbacks given to GMActivityOnGlobalLayoutListener.assistActivity in onCreate; there down
     * shows the side close button and up hides it.
     */
    public interface KeyboardListener {
        void down();

        void up();
    }

}
