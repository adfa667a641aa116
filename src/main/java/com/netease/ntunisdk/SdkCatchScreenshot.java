/*
 * Detects system screenshots for a game and reports each one, along with permission and
 * screen-recording events, as JSON through extendFuncCall. A register call from the game starts a
 * preliminary ContentObserver. Once the read permission is granted, startAllObs adds a MediaStore
 * observer, a SCREENSHOT_FINISHED receiver and, below Android Q, FileObservers on fixed folders.
 * Every source funnels a candidate into mHandler as HANDLE_DIRECT_PATH, which can stamp a
 * watermark on a worker thread and then checks the size limit in HANDLE_IMAGE_OUTPUT_SIZE before
 * reporting the path. The flags enable, foreground and delayFinish gate the sources, lifecycle
 * callbacks flip them and stop or restart the observers, and a static set of seen names stops a
 * file from being reported twice.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.catchscreen.RespUtil;
import com.netease.ntunisdk.catchscreen.ScreenCaptureListener;
import com.netease.ntunisdk.catchscreen.ScreenshotImageInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCatchScreenshot extends SdkBase {
    
    private static final String TAG = "SdkCatchScreenshot";

    /**
     * Request code for the system permission dialog. Math.abs and % 65536 keep it within 0..65535,
     * so it is a valid non-negative code. sdkOnRequestPermissionsResult compares against this same
     * value to recognise its own answer.
     */
    private static final int REQ_CODE = Math.abs(-2029068537) % 65536;
    /**
     * Keywords that shouldConsider searches for in the lowercased file path. Any new entry must be
     * lowercase, or it can never match a Latin-letter path.
     */
    private static final String[] KEYWORDS = new String[]{
            "screenshot", "snapshot", "screenrecord", "imagecapture", "截屏", "截图"
    };
    // Huawei model prefixes that are driven by window focus instead of stop/restart
    private static final String[] REDICULOUS_MODELS = new String[]{"NEM", "CAM", "KIW", "RIO"};
    /**
     * Channel name that extendFunc requires on incoming calls and that the callbacks carry back to
     * the game.
     */
    private static final String CHANNEL = "catch_screenshot";

    private static final String METHOD_REGISTER = "registerSystemScreenshot";
    private static final String METHOD_UNREGISTER = "unregisterSystemScreenshot";
    private static final String METHOD_REQUEST_4_CHECK = "request4check";
    private static final String METHOD_CALLBACK = "systemScreenshot";
    private static final String METHOD_ON_CHANGE = "onChange";
    private static final String METHOD_SETDELAY_MILSEC = "setDelayMilsec";
    private static final String METHOD_ENABLE_FILE_FILTER = "enableFileFilter";
    private static final String METHOD_REGISTER_SCREENCAPTURED = "registerSystemScreenCaptured";
    private static final String METHOD_UNREGISTER_SCREENCAPTURED = "unregisterSystemScreenCaptured";
    private static final String METHOD_IS_SCREENCAPTURED = "isSystemScreenCaptured";
    private static final String SDK_VER = "2.9";
    
    /**
     * Names already reported, shared by all sources and all instances: display names from
     * MediaStore and relative file names from FileObserver. Nothing in this class removes entries,
     * so a name is reported at most once while the class stays loaded.
     */
    private static HashSet<String> sSet = new HashSet<>();
    /**
     * Set in init from the running API level. When true, ObserverTask resolves the path through
     * the item's media URI instead of using the DATA column as it stands.
     */
    private static boolean laterThanQ = false;

    /**
     * foreground, delayFinish and enable together gate the observer, receiver and FileObserver
     * callbacks. foreground follows stop/restart, or window focus on some devices. delayFinish is
     * false for delayIntervalMilSec after a restart. enable requires the read permission.
     */
    private boolean foreground = true;
    private boolean delayFinish = true;
    /**
     * Main-looper handler that debounces MediaStore change URIs before an ObserverTask runs.
     * mHandler, created in init, receives the HANDLE_* results and the lifecycle runnables; it is
     * null until init has run.
     */
    private Handler mPipeHandler;
    private Handler mHandler;
    private boolean enable;
    private boolean mObsStarted = false;
    /**
     * Allocated in init only below Android Q, with one slot per OBSERVER_PATHS entry. startAllObs
     * fills the slots with fresh observers each time it runs.
     */
    private ScreenshotFileObserver[] screenshotFileObservers;
    /**
     * preObserver watches images before the permission is granted. registeredPreObserver means the
     * game has registered. alreadyRegisteredPreObserver means preObserver is registered with the
     * resolver right now.
     */
    private ContentObserver preObserver;
    private boolean registeredPreObserver;
    private boolean alreadyRegisteredPreObserver;
    /**
     * Set by a register call that took the MediaStore path, including one deferred to the
     * background. request4check answers with errorCode 3 while it is false.
     */
    private boolean registered;
    private ContentObserver observer;
    private BroadcastReceiver receiver;

    /**
     * Watermark settings copied from register. A null waterMaskFile means images are reported
     * without a watermark. positionMode 0 to 3 picks a corner, and padding is the margin in pixels
     * from both edges.
     */
    private File waterMaskFile = null;
    private int positionMode = 3;
    private int padding = 0;
    private boolean replaceOriginal = false;
    /**
     * Time of the last start or restart, exposed through getOnFrontTime. delayIntervalMilSec is
     * how long delayFinish stays false after sdkOnRestart; only setDelayMilsec with a positive
     * value changes it.
     */
    private long onFrontTime;
    private long delayIntervalMilSec = 5000;

    private boolean isSdkInit = false;
    /**
     * cachedJsonObject is the register request that enableResult echoes back whenever enable
     * changes later. The background copy holds a register call that arrived while the app was not
     * in the foreground.
     */
    private JSONObject cachedJsonObject;
    private JSONObject productRegisterOnBackgroundCachedJsonObject;
    /**
     * Has three states: null when no register was deferred or after unregister, true while a
     * deferred register waits, and false once sdkOnRestart's delayed runnable has completed it.
     */
    private Boolean productRegisterOnBackground;
    /**
     * Size limit in bytes for reported images, compared with File.length(); 0 or less turns the
     * check off.
     */
    private int limitSize;

    /**
     * Cached targetSdkVersion. 0 means it has not been looked up yet, or the lookup failed.
     */
    private int mTargetSdkVersion = 0;

    private static final String[] OBSERVER_PATHS = {
            "/mnt/sdcard/Pictures/Screenshots",
            "/mnt/sdcard2/Pictures/Screenshots",
            "/mnt/sdcard/quicknote/snapshot"
    }; 

    /**
     * The permission to request and the permission to check, both chosen in the constructor from
     * the device API and the target API.
     */
    private final String[] toReqPermissions;
    private final String toCheckPermission;
    private String toReqPermissionsString;

    /**
     * Last URI seen by preObserver. It filters out repeats of the same URI, and handleLastUri
     * replays it once after the permission is granted.
     */
    private String lastUri = "";

    /**
     * Latest screen-recording state from the API 35 callback, which isSystemScreenCaptured returns
     * while a callback is registered.
     */
    private boolean isRecording = false;

    /**
     * True while register chose ScreenCaptureListener instead of the MediaStore observers; the
     * lifecycle methods then only forward to that listener.
     */
    private boolean detectScreenCapture;
    private ScreenCaptureListener screenCaptureListener;
    /**
     * Static brand filter read by isInvalidFilePath. init adds two entries, and enableFileFilter
     * replaces the whole set.
     */
    private final static HashSet<String> fileFilter = new HashSet<>();
    private Consumer<Integer> mScreenRecordingCallback;

    /**
     * Decides whether an image may be reported now. It returns true when no limit is set, when the
     * file fits within limitSize, or when command equals CompressImage.COMPRESSED_TEG. It returns
     * false for an empty path, for an exception, or after handing the image to CompressImage.
     * Example: limitSize 500000 with an 800000-byte file and any other command creates
     * CompressImage with mHandler and returns false, so the caller reports nothing for this
     * message.
     */
    private boolean handleImageOutputSize(int command, ScreenshotImageInfo imageInfo) {
        try {
            String path = imageInfo.path;
            UniSdkUtils.d(TAG, "handleImageOutputSize -> path: " + path);
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            // limitSize <= 0 means no file size handling, the output is returned as it is
            if (limitSize <= 0) {
                return true;
            }
            File chkFile = new File(path);
            // File.length() returns 0 for a file that does not exist, so a missing file counts as
            // fitting any positive limit.
            if (chkFile.length() <= limitSize) {
                return true;
            }
            // command COMPRESSED_TEG skips compression and returns the output directly
            if (command == CompressImage.COMPRESSED_TEG) {
                return true;
            }
            CompressImage compressImageHandler = new CompressImage(limitSize, mHandler);
            compressImageHandler.handle(myCtx, imageInfo);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On API 33+ with a target of 33+, both the request and the check use READ_MEDIA_IMAGES.
     * Otherwise WRITE_EXTERNAL_STORAGE is requested and READ_EXTERNAL_STORAGE is checked.
     */
    public SdkCatchScreenshot(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);

        // getTargetSdkVersion returns 0 if the package lookup fails, and 0 selects the older
        // storage permissions.
        boolean isNewPermission = getTargetSdkVersion(ctx) >= 33 && Build.VERSION.SDK_INT >= 33;
        toReqPermissions = new String[]{
                isNewPermission ?"android.permission.READ_MEDIA_IMAGES" :"android.permission.WRITE_EXTERNAL_STORAGE"
        };
        toCheckPermission = isNewPermission ?"android.permission.READ_MEDIA_IMAGES" :"android.permission.READ_EXTERNAL_STORAGE";
    }

    /**
     * Worker that stamps the watermark onto a screenshot and posts the result to mHandler as
     * HANDLE_IMAGE_OUTPUT_SIZE. It holds the SDK only weakly, so a pending task does not keep it
     * alive. Through TaskInterface it can run either on the AsyncTask pool or on a plain thread.
     */
    private static final class WaterMaskTask extends AsyncTask<Object, Void, String> implements TaskInterface<Object> {

        private final WeakReference<SdkCatchScreenshot> mRef;
        private final Handler handler;

        WaterMaskTask(SdkCatchScreenshot ref, Handler handler) {
            this.mRef = new WeakReference<>(ref);
            this.handler = handler;
        }

        @Override
        protected String doInBackground(Object... objects) {
            SdkCatchScreenshot ref = mRef.get();
            if (ref != null && handler != null && null != objects && objects.length > 0) {
                File imageFile = (File) objects[0];
                File markFile = (File) objects[1];
                int mode = (int) objects[2];
                int padding = (int) objects[3];
                boolean replaceOriginal = (boolean) objects[4];
                ScreenshotImageInfo info = (ScreenshotImageInfo) objects[5];
                Message message = Message.obtain(handler, HANDLE_IMAGE_OUTPUT_SIZE);
                if (imageFile.exists() && markFile.exists()) {
                    String toRet = addWaterMask(ref.myCtx, imageFile, markFile, mode, padding, replaceOriginal);
                    if (!TextUtils.isEmpty(toRet)) {
                        info.path = toRet;
                        message.obj = info;
                    } else {
                        info.path = imageFile.getPath();
                        message.obj = info;
                    }
                } else {
                    info.path = imageFile.getPath();
                    message.obj = info;
                }
                message.sendToTarget();
            }
            return null;
        }

        /**
         * Writes bm at quality 100, which PNG ignores because it is lossless, and returns what
         * compress reported. An IOException is printed and yields false. The bitmap is recycled
         * only when recycle is set and the flush and close succeeded.
         */
        private static boolean save(Bitmap bm, File outFile, Bitmap.CompressFormat format, boolean recycle) {
            boolean result = false;
            try {
                OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
                result = bm.compress(format, 100, os);
                os.flush();
                os.close();
                if (recycle && !bm.isRecycled()) {
                    bm.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Composites markFile over srcFile and returns the path written, or null when either image
         * cannot be decoded. The mark is subsampled by powers of two until it fits within half the
         * screenshot's width and height. It is then drawn at the corner chosen by mode, with
         * padding pixels of margin from both edges.
         */
        private static String addWaterMask(Context context,
                                         File srcFile,
                                         File markFile,
                                         int mode,
                                         int padding,
                                         boolean replaceSrc) {
            Bitmap src = BitmapFactory.decodeFile(srcFile.getPath());
            // retry while the image cannot be decoded yet
            int chance = 5;
            // chance counts down from 5 to 0, so there are up to six more decode attempts, 500 ms
            // apart. That allows about 3 s for a file that the system is still writing.
            while (chance >= 0 && null == src) {
                try {
                    Thread.sleep(500);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                UniSdkUtils.e(TAG, "Retry to decode image: " + srcFile + "(" + chance + ")");
                src = BitmapFactory.decodeFile(srcFile.getPath());
                chance--;
            }
            if (null == src) {
                UniSdkUtils.e(TAG, "Image cannot be decoded: " + srcFile);
                return null;
            }
            int width = src.getWidth();
            int height = src.getHeight();
            UniSdkUtils.i(TAG, "原截图宽: " + width);
            UniSdkUtils.i(TAG, "原截图高: " + height);
            // 比较生硬的方式进行水印图的缩放,假设水印图最多供1/2的宽高显示在截图上
            int maxWidth = width >> 1;
            int maxHeight = height >> 1;
            // 此处读取水印图尺寸信息，判断所需要的缩放比
            BitmapFactory.Options optionsFirst = new BitmapFactory.Options();
            optionsFirst.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(markFile.getPath(), optionsFirst);
            int markOriginalWidth = optionsFirst.outWidth;
            int markOriginalHeight = optionsFirst.outHeight;
            UniSdkUtils.i(TAG, "水印原图宽: " + markOriginalWidth);
            UniSdkUtils.i(TAG, "水印原图高: " + markOriginalHeight);
            // 按缩放比进行二次读取
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example: for a 1080x2400 screenshot and a 1200x300 mark, the limits are 540x1200.
            // The height already fits, so only the width loop runs. The width goes 1200, 600, 300
            // while inSampleSize goes 2, 4, so the mark decodes at about 300x75.
            while (markOriginalHeight > maxHeight) {
                markOriginalWidth >>= 1;
                markOriginalHeight >>= 1;
                options.inSampleSize <<= 1;
            }
            // This loop halves only the tracked width. The height was brought within its limit by
            // the first loop and is not read again.
            while (markOriginalWidth > maxWidth) {
                markOriginalWidth >>= 1;
                options.inSampleSize <<= 1;
            }
            Bitmap mark = BitmapFactory.decodeFile(markFile.getPath(), options);
            if (null == mark) {
                UniSdkUtils.e(TAG, "Water image cannot be decoded: " + markFile);
                return null;
            }
            int markWidth = mark.getWidth();
            int markHeight = mark.getHeight();
            UniSdkUtils.i(TAG, "实际水印图宽: " + markWidth);
            UniSdkUtils.i(TAG, "实际水印图高: " + markHeight);
            // create a bitmap for the compose result
            Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            // prepare canvas for the compose work
            Canvas canvas = new Canvas(output);
            // draw src into
            canvas.drawBitmap(src, 0f, 0f, null);
            // draw mark into
            switch (mode) {
                case 0: // top left
                    canvas.drawBitmap(mark, padding, padding, null);
                    break;
                case 1: // top right
                    canvas.drawBitmap(mark, src.getWidth() - markWidth - padding, padding, null);
                    break;
                case 2: // bottom left
                    canvas.drawBitmap(mark, padding, src.getHeight() - markHeight - padding, null);
                    break;
                case 3: // bottom right
                    canvas.drawBitmap(mark, src.getWidth() - markWidth - padding, src.getHeight() - markHeight - padding, null);
                    break;
                // Any other mode draws no mark, but the copy is still saved and its path returned.
                default:
                    break;
            }
            // save canvas
            canvas.save();
            // restore canvas
            canvas.restore();
            // save
            File newImg;
            // With replaceSrc, the screenshot file itself is overwritten as PNG. Otherwise a new
            // save_<millis>.png is written to the app's external files directory and the original
            // stays untouched.
            if (replaceSrc) {
                newImg = srcFile;
            } else {
                newImg = new File(context.getExternalFilesDir(null), "save_" + System.currentTimeMillis() + ".png");
            }
            save(output, newImg, Bitmap.CompressFormat.PNG, true);
            if (!src.isRecycled()) {
                src.recycle();
            }
            if (!mark.isRecycled()) {
                mark.recycle();
            }
            return newImg.getPath();
        }

        /**
         * Lets TaskOperator run the same work on a plain thread when the executor refuses the
         * task.
         */
        @Override
        public Object processInBackground(Object... objects) {
            return doInBackground(objects);
        }
    }

    /**
     * Watches one folder for CLOSE_WRITE, which marks a writer finishing a file, and posts the
     * full path to the handler. It is used only below Android Q. It is an inner class so that it
     * can read the enable, foreground and delayFinish gates.
     */
    class ScreenshotFileObserver extends FileObserver {
        private final String mPath;
        private final Handler handler;

        ScreenshotFileObserver(String path, Handler handler) {
            super(path, FileObserver.CLOSE_WRITE);
            this.handler = handler;
            this.mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            UniSdkUtils.i(TAG, "onEvent event:" + event + " path:" + path);
            if (enable && foreground && delayFinish && FileObserver.CLOSE_WRITE == event) {
                if (!sSet.contains(path)) {
                    sSet.add(path);
                    Message message = Message.obtain(handler);
                    message.what = HANDLE_DIRECT_PATH;
                    ScreenshotImageInfo info = new ScreenshotImageInfo();
                    info.path = new File(mPath, path).getPath();
                    message.obj = info;
                    handler.removeMessages(HANDLE_DIRECT_PATH);
                    handler.sendMessageDelayed(message, 100);
                }
            }
        }
    }

    /**
     * Main-looper handler for MediaStore change URIs. Each message's what is the URI's hashCode,
     * so callers remove any pending message for the same URI before posting. A burst of changes to
     * one URI therefore starts a single ObserverTask. arg1 111 marks a URI replayed by
     * handleLastUri.
     */
    private final static class PipeHandler extends Handler {

        private final WeakReference<SdkCatchScreenshot> ref;

        public PipeHandler(SdkCatchScreenshot sdkCatchScreenshot) {
            super(Looper.getMainLooper());
            this.ref = new WeakReference<>(sdkCatchScreenshot);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ref.get() == null) {
                UniSdkUtils.w(TAG, "null ref");
                return;
            }
            Uri uri = (Uri) msg.obj;
            // Results go to the SDK's mHandler, so this handler depends on init having created it.
            ObserverTask task = new ObserverTask(ref.get(), ref.get().mHandler);
            if (msg.arg1 == 111) {
                task.isLastUri = true;
            }
            try {
                // If the pool refuses the task, TaskOperator runs the same work on a new thread.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
                TaskOperator<Uri> operator = new TaskOperator<>(task);
                operator.processInBackground(uri);
            }
        }
    }

    /**
     * Fallback runner: starts a new Thread that calls processInBackground with the given
     * arguments, outside AsyncTask's executor. The return value is discarded; the tasks report
     * only through their handlers.
     */
    private final static class TaskOperator<TYPE> {

        private TaskInterface<TYPE> task;

        TaskOperator(TaskInterface<TYPE> task) {
            this.task = task;
        }

        void processInBackground(final TYPE... objects) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.processInBackground(objects);
                }
            }).start();
        }
    }

    /**
     * Common entry point, so that pool execution and TaskOperator threads run the same
     * doInBackground body.
     */
    interface TaskInterface<TYPE> {

        Object processInBackground(TYPE... objects);
    }

    /**
     * Returns true to drop a MediaStore image. An empty fileFilter accepts everything, and an
     * empty path or null context is then dropped. UniSdkUtils.isMuMu() accepts everything. A
     * device whose Build.BRAND equals, ignoring case, one of the two brand strings below, with
     * that string present in fileFilter, goes through checkHuaweiHonor; all other brands are
     * accepted. Any throwable drops the image.
     */
    private static boolean isInvalidFilePath(Context context, String filePath, boolean isLastUri) {
        try {
            if (UniSdkUtils.isDebug) {
                UniSdkUtils.d(TAG, "filePath: " + filePath);
                UniSdkUtils.d(TAG, "fileFilter: " + fileFilter);
            }
            // 如果fileFilter配置为空，则不进行拦截
            if (fileFilter.isEmpty()) {
                UniSdkUtils.d(TAG, "fileFilter is empty");
                return false;
            }
            if (TextUtils.isEmpty(filePath) || context == null) {
                return true;
            }
            //MUMU模拟器的文件不做屏蔽
            if (UniSdkUtils.isMuMu()) {
                return false;
            }

            // 华为： "huawei"
            if ("huawei".equalsIgnoreCase(Build.BRAND) && fileFilter.contains("huawei")) {
                UniSdkUtils.d(TAG, "fileFilter check huawei");
                return checkHuaweiHonor(context, filePath, isLastUri);
            }

            // 荣耀: "honor"
            if ("honor".equalsIgnoreCase(Build.BRAND) && fileFilter.contains("honor")) {
                UniSdkUtils.d(TAG, "fileFilter check honor");
                return checkHuaweiHonor(context, filePath, isLastUri);
            }

            return false;
        } catch (Throwable throwable) {
            if (UniSdkUtils.isDebug) {
                throwable.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Returns false to accept the file and true to drop it. Names ending in .backup, and names not
     * starting with Screenshot or screenshot, are dropped. The first 26 characters must be the
     * prefix plus a date-time stamp. The rest must either contain this app's package name once '-'
     * and '_' become '.', or be only an extension.
     */
    private static boolean checkHuaweiHonor(Context context, String filePath, boolean isLastUri) throws Throwable {
        File screenShotFile = new File(filePath);
        String name = screenShotFile.getName();
        UniSdkUtils.d(TAG, "name: " + name);
        // 非备份文件
        if (name.endsWith(".backup")) {
            return true;
        }

        // 文件名称必须以Screenshot或screenshot开头
        if (!name.startsWith("Screenshot") && !name.startsWith("screenshot")) {
            return true;
        }

        // Screenshot_20230216-193423_GameCenter.png
        //||
        // 1676551992654_iGameCenter.jpg
        boolean isScreenShotFile = true;
        // A replayed URI skips the time window, so a screenshot replayed after the permission
        // prompt is judged by its name alone.
        if (!isLastUri) {
            String standardizeFileTimePrefix;
            String fileTime;
            try {
                // '-'的位置只在前
                fileTime = name.substring(0, 26);
                UniSdkUtils.d(TAG, "fileTime: " + fileTime);
                standardizeFileTimePrefix = fileTime.replaceAll("-", "_").replaceAll("\\.", "_");
                UniSdkUtils.d(TAG, "fileTime: " + standardizeFileTimePrefix);
                // After '-' and '.' become '_', a well-formed prefix splits into exactly three
                // parts: the word, the date and the time. The last two concatenated form a
                // yyyyMMddHHmmss number.
                String[] times = standardizeFileTimePrefix.split("_");
                if (times.length != 3) {
                    return true;
                }
                String theFileTime = times[1] + times[2];
                UniSdkUtils.d(TAG, "theFileTime: " + theFileTime);
                long intervalTime;

                String currentDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                UniSdkUtils.d(TAG, "currentDate: " + currentDate);
                // Both sides are yyyyMMddHHmmss values read as numbers. Example: a file stamped at
                // second 20, checked at second 23 of the same minute, gives 3 and passes. A
                // difference above 5, or a negative one for a stamp in the future, clears
                // isScreenShotFile, and the file is dropped.
                intervalTime = Long.parseLong(currentDate) - Long.parseLong(theFileTime);
                UniSdkUtils.d(TAG, "intervalTime: " + intervalTime);
                if (intervalTime > 5 || intervalTime < 0) {
                    isScreenShotFile = false;
                    UniSdkUtils.e(TAG, "The time interval is more than 5 seconds");
                }
            } catch (Throwable t) {
                return true;
            }
        }
        if (isScreenShotFile) {
            // The remainder after the stamp, for example _com.example.game.png, names the app that
            // was captured. A remainder whose only dot is at index 0 is accepted. One with no dot
            // at all falls through to true and is dropped.
            String screenShotName = name.substring(26);
            UniSdkUtils.d(TAG, "screenShotName: " + screenShotName);
            int lastPointIdx = screenShotName.lastIndexOf(".");
            if (lastPointIdx == 0) {
                return false;
            } else if (lastPointIdx > 0) {
                // 包含'.'的情况继续做判断
                // eg:com.x1.y
                String standardizeScreenShotName = screenShotName.replaceAll("-", ".").replaceAll("_", ".");
                UniSdkUtils.d(TAG, "standardizeScreenShotName: " + standardizeScreenShotName);
                String packageName = context.getPackageName();
                UniSdkUtils.d(TAG, "packageName: " + packageName);
                // Example: _com.example.game.png becomes .com.example.game.png, which contains
                // com.example.game, so the file is accepted. A different package name fails this
                // test and the file is dropped.
                if (standardizeScreenShotName.contains(packageName)) {
                    return false;
                } else {
                    UniSdkUtils.e(TAG, "not this app's screenshot");
                }
            }
        }
        return true;
    }

    /**
     * Decides whether a MediaStore row looks like a screenshot. It accepts a path containing any
     * KEYWORDS entry, or, under UniSdkUtils.isMuMu(), a display name starting with the fixed
     * prefix followed by the file time formatted as yyyyMMddHHmm. Either way, a path with any
     * component starting with '.' is rejected. dateAdded is read as milliseconds; ObserverTask
     * passes the file's lastModified.
     */
    private static boolean shouldConsider(String path, String disName, long dateAdded) {
        boolean should = false;
        if (null != path) {
            // 尽可能覆盖不同机型的系统截图方式
            String lower = path.toLowerCase(Locale.ROOT);
            for (String key : KEYWORDS) {
                if (lower.contains(key)) {
                    should = true;
                    break;
                }
            }
        }

        try {
            if (!should) {
                // MUMU screenshots are matched by their display name prefix
                if (UniSdkUtils.isMuMu() && (0 != dateAdded)) {
                    // The format has minute precision in the default time zone, so the name must
                    // carry the same minute in which the file was last modified.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                    String formated = sdf.format(new Date(dateAdded));
                    String lowerDisName = disName.toLowerCase(Locale.ROOT);
                    should = lowerDisName.startsWith("mumu" + formated);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Found some caches before the photo are saved, ignore them
        // Like "/sdcard/DCIM/Screenshots/.nomedia/.pending-1661337835-WeChat_20220824082352.jpg"
        if (null != path) {
            File f = new File(path);
            // Walks from the file up through its parents. It stops at the root, whose name is
            // empty, or at a "." component. For the .pending example, the file name itself starts
            // with '.', so the very first step rejects it.
            while (null != f && !TextUtils.isEmpty(f.getName()) && !".".equals(f.getName())) {
                if (f.getName().startsWith(".")) {
                    should = false;
                    UniSdkUtils.w(TAG, "ignore hidden file or folder");
                    break;
                }
                f = f.getParentFile();
            }
        }

        return should;
    }

    /**
     * Worker that turns one MediaStore change URI into a report. It queries the row, filters it
     * with shouldConsider, sSet and isInvalidFilePath, and sends an immediate
     * systemScreenshotWithoutFile callback. It then resolves the path and size and posts
     * HANDLE_DIRECT_PATH to mHandler after 100 ms. A failed query posts ILLEGAL_STATE instead.
     */
    private static final class ObserverTask extends AsyncTask<Uri, Void, String> implements TaskInterface<Uri> {

        private final WeakReference<SdkCatchScreenshot> mRef;
        private final Handler handler;
        /**
         * Set by PipeHandler for a URI replayed by handleLastUri; it lifts the brand filter's time
         * window.
         */
        public boolean isLastUri;

        ObserverTask(SdkCatchScreenshot ref, Handler handler) {
            this.mRef = new WeakReference<>(ref);
            this.handler = handler;
        }

        @Override
        protected String doInBackground(Uri... uris) {
            UniSdkUtils.i(TAG, "ObserverTask's doInBackground: " + Arrays.toString(uris));
            SdkCatchScreenshot ref = mRef.get();
            if (null == uris || 0 == uris.length || null == ref || null == handler) {
                return null;
            }
            Uri uri = uris[0];
            String uriStr = uri.toString();
            String uPicturesStr = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
            // Only URIs that start with the external images collection are handled; change
            // notifications for other collections end here.
            if (!uriStr.startsWith(uPicturesStr)) {
                return null;
            }
            Cursor cursor = null;
            try {
                // Querying an item URI returns that image's row. Only the first row is read, so
                // the DATE_ADDED DESC order matters only if several rows come back.
                cursor = ref.myCtx.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.DATE_ADDED,
                                MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.WIDTH,
                                MediaStore.Images.ImageColumns.HEIGHT},
                        null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

                if (null == cursor) {
                    return null;
                }

                if (cursor.moveToFirst()) {
                    int disPlayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    int addedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                    int widthIndex = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
                    int heightIndex = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
                    String disPlayName = cursor.getString(disPlayNameIndex);
                    String path = cursor.getString(dataIndex);
                    long dateAdded = cursor.getLong(addedIndex);
                    int width = cursor.getInt(widthIndex);
                    int height = cursor.getInt(heightIndex);

                    // lastModified, rather than DATE_ADDED, goes to shouldConsider, because that
                    // method reads milliseconds and DATE_ADDED is stored in seconds. A null DATA
                    // value makes new File throw, which ends in the ILLEGAL_STATE report below.
                    File file = new File(path);
                    long lastModified = file.lastModified();

                    UniSdkUtils.d(TAG, "1-got " + disPlayName + " " + path + " " + lastModified + " " + System.currentTimeMillis());

                    if (shouldConsider(path, disPlayName, lastModified)) {
                        // Keyed by display name, so the same image reached through another URI or
                        // a later change is skipped.
                        if (!sSet.contains(disPlayName)) {
                            // 可以多次被查询到
                            if (isInvalidFilePath(ref.myCtx, path, isLastUri)) {
                                UniSdkUtils.e(TAG, "invalid picture");
                                return null;
                            }
                            // The name is recorded only after the brand filter passes, so a
                            // dropped image can still be accepted on a later change.
                            sSet.add(disPlayName);
                            try {
                                SdkCatchScreenshot ref1 = mRef.get();
                                if (null != ref1) {
                                    // This notice goes out before the path is resolved and before
                                    // any watermark or size handling, so the game hears of the
                                    // screenshot even if a later step fails.
                                    JSONObject json = new JSONObject();
                                    json.put("channel", CHANNEL);
                                    json.put("methodId", "systemScreenshotWithoutFile");
                                    json.put("respCode", 0);
                                    json.put("respMsg", "success");
                                    ref1.extendFuncCall(json.toString());
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            // From Android Q, scoped storage limits direct file access, so the
                            // item is addressed by _id and getAndroidQPath supplies the path. If
                            // that throws, the DATA path is kept.
                            if (laterThanQ) {
                                try {
                                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                    Uri mediaUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + id);
                                    //需要做trycatch。可能会崩
                                    path = getAndroidQPath(ref.myCtx, mediaUri, disPlayName);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            ScreenshotImageInfo info = new ScreenshotImageInfo();
                            info.path = path;
                            info.dateAdded = dateAdded;
                            if (0 == width || 0 == height) {
                                // 数据库未提供宽高时，从文件流读取尺寸
                                InputStream is = null;
                                try {
                                    is = ref.myCtx.getContentResolver().openInputStream(uri);
                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeStream(is, null, options);
                                    width = options.outWidth;
                                    height = options.outHeight;
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                } finally {
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            }
                            info.width = width;
                            info.height = height;
                            // removeMessages before posting keeps only the newest
                            // HANDLE_DIRECT_PATH. This covers all sources, because
                            // ScreenshotFileObserver and ReceiverTask post the same what to the
                            // same mHandler.
                            Message message = Message.obtain(handler, HANDLE_DIRECT_PATH, info);
                            handler.removeMessages(HANDLE_DIRECT_PATH);
                            handler.sendMessageDelayed(message, 100);
                        }
                    }
                }
            } catch (Throwable throwable) {
                UniSdkUtils.w(TAG, "get cursor error: " + throwable);
                // The failure reaches the game as an ILLEGAL_STATE callback carrying the
                // throwable's text; only the newest failure within 100 ms is kept.
                Message message = Message.obtain(handler, ILLEGAL_STATE, throwable.toString());
                handler.removeMessages(ILLEGAL_STATE);
                handler.sendMessageDelayed(message, 100);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Waits while MediaStore marks the item IS_PENDING, then resolves a path with
         * AQFileCopyUtil. chance 3 allows three checks, and each pending result is followed by a 1
         * s sleep, so the wait is at most about 3 s. An item still pending after that is resolved
         * anyway. InterruptedException propagates to the caller's catch.
         */
        private static String getAndroidQPath(Context context, Uri uri, String dispName) throws InterruptedException {
            int chance = 3;
            boolean pending;
            do {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.IS_PENDING},
                        null, null, null);
                pending = false;
                if (cursor != null && cursor.moveToFirst()) {
                    pending = (1 == cursor.getInt(0));
                }
                if (cursor != null) {
                    cursor.close();
                }
                chance--;
                if (pending) {
                    UniSdkUtils.i(TAG, "isPending now, wait for a second then try again");
                    Thread.sleep(1000);
                }
            } while (pending && chance > 0);
            return AQFileCopyUtil.getPathFromInputStreamUri(context, uri, dispName);
        }

        @Override
        public Object processInBackground(Uri... uris) {
            return doInBackground(uris);
        }
    }

    /**
     * Worker started by the SCREENSHOT_FINISHED broadcast. It queries the whole external images
     * collection newest first and reads only the top row. Query failures are reported in the same
     * way as in ObserverTask.
     */
    private final static class ReceiverTask extends AsyncTask<Void, Void, String> implements TaskInterface<Void> {

        private final WeakReference<SdkCatchScreenshot> mRef;
        private final Handler handler;

        ReceiverTask(SdkCatchScreenshot ref, Handler handler) {
            this.mRef = new WeakReference<>(ref);
            this.handler = handler;
        }

        @Override
        protected String doInBackground(Void... voids) {
            UniSdkUtils.i(TAG, "ReceiverTask's doInBackground");
            SdkCatchScreenshot ref = mRef.get();
            if (null == ref || null == handler) {
                return null;
            }
            Cursor cursor = null;
            try {
                cursor = ref.myCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.DATE_ADDED},
                        null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

                if (null == cursor) {
                    return null;
                }

                if (cursor.moveToFirst()) {
                    int disPlayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    String disPlayName = cursor.getString(disPlayNameIndex);
                    String path = cursor.getString(dataIndex);
                    File file = new File(path);
                    long lastModified = file.lastModified();

                    UniSdkUtils.d(TAG, "2-got " + disPlayName + " " + path + " " + lastModified + " " + System.currentTimeMillis());

                    // The newest image in the whole collection is taken, with no keyword or file
                    // filter. Only its path is posted, with no add time or size.
                    if (!sSet.contains(disPlayName)) {
                        sSet.add(disPlayName);
                        ScreenshotImageInfo info = new ScreenshotImageInfo();
                        info.path = path;
                        Message message = Message.obtain(handler, HANDLE_DIRECT_PATH, info);
                        handler.removeMessages(HANDLE_DIRECT_PATH);
                        handler.sendMessageDelayed(message, 100);
                    }
                }
            } catch (Throwable throwable) {
                UniSdkUtils.w(TAG, "get cursor error: " + throwable);
                Message message = Message.obtain(handler, ILLEGAL_STATE, throwable.toString());
                handler.removeMessages(ILLEGAL_STATE);
                handler.sendMessageDelayed(message, 100);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        public Object processInBackground(Void... voids) {
            return doInBackground(voids);
        }
    }

    /**
     * Builds the handlers, observers and receiver but registers none of them; registration waits
     * for the register call in extendFunc. It seeds the brand filter, so until enableFileFilter
     * changes it, devices of those two brands go through checkHuaweiHonor. finishInit(0) is called
     * only if setup completes; a throwable skips it.
     */
    @Override
    public void init(final OnFinishInitListener listener) {
        try {

            UniSdkUtils.d(TAG, "SdkCatchScreenshot init");
            
            SdkCatchScreenshot.fileFilter.add("huawei");
            SdkCatchScreenshot.fileFilter.add("honor");
            
            laterThanQ = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
            mPipeHandler = new PipeHandler(this);

            // Main-looper dispatcher for results. HANDLE_DIRECT_PATH either starts WaterMaskTask,
            // which posts HANDLE_IMAGE_OUTPUT_SIZE back, or rewrites what and handles the same
            // message at once. HANDLE_IMAGE_OUTPUT_SIZE reports the path if the size check allows
            // it, and ILLEGAL_STATE reports an error. Runnables posted with DELAY_FINISH and the
            // other lifecycle whats run through their callbacks and never reach this switch.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        UniSdkUtils.i(TAG, "handleMessage: " + msg);
                        switch (msg.what) {
                            case HANDLE_IMAGE_OUTPUT_SIZE: {
                                try {
                                    ScreenshotImageInfo imageInfo = (ScreenshotImageInfo) msg.obj;
                                    String path1 = imageInfo.path;
                                    if (handleImageOutputSize(msg.arg1, imageInfo)) {
                                        JSONObject json = new JSONObject();
                                        json.putOpt("channel", CHANNEL);
                                        json.putOpt("methodId", METHOD_CALLBACK);
                                        // path1 is read before the size check, so the reported
                                        // file is the path as it stood when the message arrived.
                                        json.putOpt("file", path1);
                                        json.putOpt("dateAdded", imageInfo.dateAdded);
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // dateAdded is in seconds, as MediaStore stores it, hence
                                        // * 1000 for the formatter. Infos from ReceiverTask and
                                        // ScreenshotFileObserver never set it.
                                        json.putOpt("formatedDateAdded", dateFormat.format(imageInfo.dateAdded * 1000L));
                                        json.putOpt("width", imageInfo.width);
                                        json.putOpt("height", imageInfo.height);
                                        json.putOpt("respCode", 0);
                                        json.putOpt("respMsg", RespUtil.parseCode(0));
                                        extendFuncCall(json.toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case HANDLE_DIRECT_PATH:
                                if (waterMaskFile != null) {
                                    ScreenshotImageInfo imageInfo = (ScreenshotImageInfo) msg.obj;
                                    WaterMaskTask task = new WaterMaskTask(SdkCatchScreenshot.this, this);
                                    File photo = new File(imageInfo.path);
                                    try {
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo, waterMaskFile, positionMode, padding, replaceOriginal, imageInfo);
                                    } catch (Exception e) {
                                        UniSdkUtils.w(TAG, "" + e.getMessage());
                                        TaskOperator<Object> operator = new TaskOperator<>(task);
                                        operator.processInBackground(photo, waterMaskFile, positionMode, padding, replaceOriginal, imageInfo);
                                    }
                                } else {
                                    // Rewriting what and calling handleMessage directly reports
                                    // synchronously, without a watermark; arg1 keeps whatever
                                    // value the message already had.
                                    msg.what = HANDLE_IMAGE_OUTPUT_SIZE;
                                    handleMessage(msg);
                                }
                                break;
                            case ILLEGAL_STATE: {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.putOpt("channel", CHANNEL);
                                    json.putOpt("methodId", METHOD_CALLBACK);
                                    // respCode stays 0 here; the failure is carried by errorCode 1
                                    // and by errorMsg, which includes the throwable text.
                                    json.putOpt("respCode", 0);
                                    json.putOpt("respMsg", RespUtil.parseCode(0));
                                    json.putOpt("errorCode", 1);
                                    json.putOpt("errorMsg", RespUtil.parseErrorCode(1) + "; " + msg.obj);
                                    extendFuncCall(json.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            };

            // Joins the permission names with commas for the permission kit request. The loop puts
            // ',' before each name, and substring drops the first one. Example: a single name X
            // becomes ",X" and then "X".
            String sep = ",";
            StringBuilder tmp = new StringBuilder();
            for (String s : toReqPermissions) {
                tmp.append(sep).append(s);
            }
            toReqPermissionsString = tmp.substring(sep.length());

            // Registered by the register call, before the permission is granted. A change seen
            // while not enabled either enables the full observers and replays the URI, if the
            // permission has been granted by now, or sends onChange to the game. Repeated
            // notifications for the same URI string are ignored through lastUri.
            preObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    try {
                        if (selfChange) {
                            UniSdkUtils.w(TAG, "preObserver selfChange");
                            return;
                        }
                        super.onChange(selfChange, uri);
                        if (uri == null) {
                            return;
                        }
                        String dup = uri.toString();
                        if (lastUri.equals(dup)) {
                            return;
                        }
                        UniSdkUtils.d(TAG, "init -> preObserver -> onChange " + uri.toString());
                        lastUri = uri.toString();
                        // Acts only in the foreground, after the return delay, and while not yet
                        // enabled. Once enabled, the main observer handles changes.
                        if (foreground && delayFinish && !enable) {
                            // Below Android M, permissions are granted at install time, so the
                            // permission counts as granted.
                            boolean aboveGrunted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || myCtx.checkSelfPermission(toCheckPermission) == PackageManager.PERMISSION_GRANTED;
                            if (aboveGrunted) {
                                enable = true;
                                startAllObs();
                                enableResult(cachedJsonObject);
                                // handleLastUri replays the URI stored just above, so the
                                // screenshot that triggered this change is still processed.
                                handleLastUri();
                            } else try {
                                JSONObject json = new JSONObject();
                                json.put("channel", CHANNEL);
                                json.put("methodId", METHOD_ON_CHANGE);
                                json.put("respCode", 0);
                                json.put("respMsg", RespUtil.parseCode(0));
                                extendFuncCall(json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                UniSdkUtils.e(TAG, "init -> preObserver -> onChange -> e: " + e.getMessage());
                            }
                        }
                    } catch (Throwable throwable) {
                        if (UniSdkUtils.isDebug) {
                            throwable.printStackTrace();
                        }
                    }
                }
            };
            // Main observer, active after startAllObs. Each change goes to mPipeHandler keyed by
            // the URI's hash with a 200 ms delay, replacing any pending message for the same URI,
            // so a burst of updates for one image produces a single query.
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (selfChange) {
                        UniSdkUtils.w(TAG, "observer selfChange");
                        return;
                    }
                    UniSdkUtils.d(TAG, "onChange " + uri.toString());
                    UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: " + foreground + ", delayFinish: " + delayFinish);
                    if (enable && foreground && delayFinish) {
                        int hash = uri.hashCode();
                        mPipeHandler.removeMessages(hash);
                        Message message = Message.obtain(mPipeHandler, hash, uri);
                        mPipeHandler.sendMessageDelayed(message, 200);
                        super.onChange(selfChange, uri);
                    }
                }
            };
            // Answers the SCREENSHOT_FINISHED broadcast with a ReceiverTask on the pool, or on a
            // plain thread if the pool refuses it. It is gated like the observers.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UniSdkUtils.d(TAG, "onReceive: " + intent);
                    UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: " + foreground + ", delayFinish: " + delayFinish);
                    if (enable && foreground && delayFinish) {
                        Handler h = mHandler;
                        ReceiverTask task = new ReceiverTask(SdkCatchScreenshot.this, h);
                        try {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "" + e.getMessage());
                            TaskOperator<Void> operator = new TaskOperator<>(task);
                            operator.processInBackground();
                        }
                    }
                }
            };

            // FileObservers are used only below Android Q; this array holds one per path, and
            // startAllObs fills it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                screenshotFileObservers = new ScreenshotFileObserver[OBSERVER_PATHS.length];
            }

            isSdkInit = true;
            if (listener != null) {
                listener.finishInit(0);
            }
        } catch (Throwable throwable) {
            if (UniSdkUtils.isDebug) {
                throwable.printStackTrace();
            }
        }
    }

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * True when the manufacturer string matches and Build.MODEL starts with one of
     * REDICULOUS_MODELS. On these devices, window focus changes drive the observers instead of
     * stop and restart.
     */
    private boolean isRediculousDevices() {
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            String model = Build.MODEL;
            for (String item : REDICULOUS_MODELS) {
                if (model.startsWith(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same manufacturer below Android M; startAllObs skips the broadcast receiver on these
     * devices.
     */
    private boolean isHw5Device() {
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Registers the full observers once. mObsStarted blocks a second registration until stopAllObs
     * runs, and nothing happens while enable is false, so callers set enable first.
     */
    private void startAllObs() {
        try {
            UniSdkUtils.i(TAG, "startAllObs");
            if (!mObsStarted && enable) {
                UniSdkUtils.i(TAG, "startAllObs indeed");
                mObsStarted = true;
                // notifyForDescendants is true, so changes on individual item URIs under the
                // collection arrive as well.
                myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
                UniSdkUtils.e(TAG, "registerContentObserver observer");
                if (!isHw5Device()) {
                    IntentFilter filter = new IntentFilter("android.intent.action.SCREENSHOT_FINISHED");
                    // When both the device and the target are at API 34+, a context-registered
                    // receiver must state RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. Exported
                    // lets broadcasts from other processes reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && myCtx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        myCtx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        myCtx.registerReceiver(receiver, filter);
                    }
                } else {
                    // Clearing receiver makes stopAllObs skip unregistering it. It stays null for
                    // the rest of this instance's life, because only init creates it.
                    receiver = null;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Fresh observers are created on every start; the stopped ones from an earlier
                    // start are replaced, not restarted.
                    for (int j = 0; j < OBSERVER_PATHS.length; j++) {
                        screenshotFileObservers[j] = new ScreenshotFileObserver(OBSERVER_PATHS[j], mHandler);
                        screenshotFileObservers[j].startWatching();
                    }
                }
            }
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "startAllObs -> e: " + e);
        }
    }

    /**
     * Cancels pending restart work first, even when nothing is started, then unregisters what
     * startAllObs added. Because DELAY_FINISH is removed, a stop during the return delay leaves
     * delayFinish false until the next sdkOnRestart posts it again. enable is left as it is.
     */
    private void stopAllObs() {
        try {
            mHandler.removeMessages(DELAY_FINISH);
            mHandler.removeMessages(START_ALL_OBS);
            mHandler.removeMessages(START_OBS_FROM_BACKGROUND);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            UniSdkUtils.i(TAG, "stopAllObs");
            if (mObsStarted) {
                UniSdkUtils.i(TAG, "stopAllObs indeed");
                mObsStarted = false;
                if (observer != null) {
                    myCtx.getContentResolver().unregisterContentObserver(observer);
                    UniSdkUtils.e(TAG, "unregisterContentObserver observer");
                }
                if (receiver != null) {
                    try {
                        myCtx.unregisterReceiver(receiver);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (screenshotFileObservers != null && screenshotFileObservers.length > 0) {
                        int length = screenshotFileObservers.length;
                        for (int j = 0; j < length; j++) {
                            ScreenshotFileObserver ob = screenshotFileObservers[j];
                            if (ob != null) {
                                ob.stopWatching();
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            if (UniSdkUtils.isDebug) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * In ScreenCaptureListener mode, only that listener is unregistered and the method returns
     * there. Otherwise the observers stop and SdkBase's exit runs.
     */
    @Override
    public void exit() {
        try {
            if (detectScreenCapture) {
                screenCaptureListener.unregisterScreenCapture((Activity) myCtx);
                return;
            } else {
                stopAllObs();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.exit();
    }

    /**
     * After init, a stop closes every gate, drops queued reports and unregisters all observers,
     * including preObserver. registeredPreObserver is kept, so sdkOnRestart can register
     * preObserver again.
     */
    @Override
    public void sdkOnStop() {
        try {
            if (detectScreenCapture) {
                screenCaptureListener.unregisterScreenCapture((Activity) myCtx);
            } else {
                if (isRediculousDevices()) {
                    // handled in sdkOnWindowFocusChanged
                } else if (isSdkInit) {
                    foreground = false;
                    delayFinish = false;
                    if (mHandler != null) {
                        UniSdkUtils.i(TAG, "handler removeMessages");
                        // Queued reports are dropped, so nothing already pending is reported while
                        // the app is in the background.
                        mHandler.removeMessages(HANDLE_DIRECT_PATH);
                        mHandler.removeMessages(ILLEGAL_STATE);
                    }
                    stopAllObs();
                    unregisterPreObserver();
                }
            }
        } catch (Throwable throwable) {
            if (UniSdkUtils.isDebug) {
                throwable.printStackTrace();
            }
        }
    }
    /**
     * Unregisters only when the game has registered and preObserver is currently registered. Only
     * the current-registration flag is cleared.
     */
    private void unregisterPreObserver() {
        try {
            if (registeredPreObserver && alreadyRegisteredPreObserver && preObserver != null) {
                if (myCtx != null) {
                    myCtx.getContentResolver().unregisterContentObserver(preObserver);
                    UniSdkUtils.e(TAG, "unregisterPreObserver");
                    alreadyRegisteredPreObserver = false;
                }
            }
        } catch (Throwable e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-registers preObserver after a restart, only for a game that has registered and only if it
     * is not already registered. This keeps the resolver from holding it twice through this path.
     */
    private void registerPreObserver() {
        try {
            if (!registeredPreObserver) {
                return;
            }

            if (alreadyRegisteredPreObserver) {
                return;
            }
            if (preObserver != null) {
                if (myCtx != null) {
                    myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, preObserver);
                    UniSdkUtils.e(TAG, "registerPreObserver");
                    alreadyRegisteredPreObserver = true;
                }
            }
        } catch (Throwable e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens the gates in stages after the app returns. foreground is set at once. delayFinish
     * returns after delayIntervalMilSec (5000 ms by default), so screenshots taken within that
     * window are ignored. The observers restart after getDelayMilSec. Each runnable carries a
     * what, so stopAllObs can cancel it if the app leaves again first.
     */
    @Override
    public void sdkOnRestart() {
        try {
            onFrontTime = System.currentTimeMillis();
            if (detectScreenCapture) {
                screenCaptureListener.registerScreenCapture((Activity) myCtx);
            } else {
                if (isRediculousDevices()) {
                    // handled in sdkOnWindowFocusChanged
                } else if (isSdkInit) {
                    foreground = true;
                    // Message.obtain with a Runnable sets the message's callback, so the handler
                    // runs the runnable instead of handleMessage. what is set only so the message
                    // can be removed.
                    Message messageA = Message.obtain(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            delayFinish = true;
                        }
                    });
                    messageA.what = DELAY_FINISH;
                    mHandler.sendMessageDelayed(messageA, delayIntervalMilSec);

                    Message messageB = Message.obtain(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            registerPreObserver();
                            // enable survives a stop, so this restarts the observers for a game
                            // that was already enabled, and does nothing otherwise.
                            startAllObs();
                        }
                    });
                    messageB.what = START_ALL_OBS;
                    mHandler.sendMessageDelayed(messageB, getDelayMilSec());

                    // send delay message to open callback when device has returned from background mode
                    if (productRegisterOnBackground != null && productRegisterOnBackground) {
                        Message messageC = Message.obtain(mHandler, new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if (!foreground) {
                                        return;
                                    }
                                    UniSdkUtils.i(TAG, "productRegisterOnBackground, register now");
                                    productRegisterOnBackground = false;
                                    myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, preObserver);
                                    UniSdkUtils.e(TAG, "registerPreObserver");
                                    registeredPreObserver = true;
                                    alreadyRegisteredPreObserver = true;
                                    boolean aboveGrunted = getTargetSdkVersion(myCtx) < Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || myCtx.checkSelfPermission(toCheckPermission) == PackageManager.PERMISSION_GRANTED;
                                    if (aboveGrunted) {
                                        enable = true;
                                        startAllObs();
                                    }
                                    // Reports in either case, so the game learns whether the
                                    // deferred register ended up enabled.
                                    enableResult(productRegisterOnBackgroundCachedJsonObject);
                                } catch (Throwable t) {
                                    if (UniSdkUtils.isDebug) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        });
                        // 102 equals START_OBS_FROM_BACKGROUND, which stopAllObs removes.
                        messageC.what = 102; // obj needn't
                        mHandler.sendMessageDelayed(messageC, 500);
                    }
                }
            }
        } catch (Throwable throwable) {
            if (UniSdkUtils.isDebug) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Acts only in the MediaStore mode and after init. Under UniSdkUtils.isMuMu(), foreground
     * follows focus and queued reports are dropped when focus is lost. On isRediculousDevices(),
     * focus also starts and stops the observers. Both checks can apply to the same device.
     */
    @Override
    public void sdkOnWindowFocusChanged(boolean hasFocus) {
        UniSdkUtils.i(TAG, "sdkOnWindowFocusChanged: " + hasFocus);
        if (!isSdkInit) {
            return;
        }
        try {
            if (!detectScreenCapture) {
                if (UniSdkUtils.isMuMu()){
                    foreground = hasFocus;
                    if (!hasFocus) {
                        if (mHandler != null) {
                            UniSdkUtils.i(TAG, "handler removeMessages");
                            mHandler.removeMessages(HANDLE_DIRECT_PATH);
                            mHandler.removeMessages(ILLEGAL_STATE);
                        }
                    }
                }
                if (isRediculousDevices()) {
                    foreground = hasFocus;
                    if (hasFocus) {
                        startAllObs();
                    } else {
                        if (mHandler != null) {
                            UniSdkUtils.i(TAG, "handler removeMessages");
                            mHandler.removeMessages(HANDLE_DIRECT_PATH);
                            mHandler.removeMessages(ILLEGAL_STATE);
                        }
                        stopAllObs();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Handles only the request that request4check started with REQ_CODE. The permission is checked
     * again instead of reading grantResults. On success, the last URI seen before the grant is
     * replayed.
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQ_CODE == requestCode) {
            boolean aboveGrunted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || myCtx.checkSelfPermission(toCheckPermission) == PackageManager.PERMISSION_GRANTED;
            if (aboveGrunted) {
                enable = true;
                startAllObs();
                enableResult(cachedJsonObject);
                handleLastUri();
            } else {
                doWhenPermissionDenied(permissions);
            }
        }
    }

    /**
     * Disables capture, reports enable false through the cached register request, and shows
     * ScrPermissionUtil's hint with the denied permissions. A context that is not an Activity
     * throws, and the throwable is caught.
     */
    private void doWhenPermissionDenied(String[] permissions) {
        try {
            enable = false;
            enableResult(cachedJsonObject);
            ScrPermissionUtil.showFailureHint((Activity) myCtx, mHandler, getChannel(), permissions);
        } catch (Throwable t) {
            if (UniSdkUtils.isDebug) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Adds enable and respCode to the given request and sends it back. The object is changed in
     * place, so the cached register JSON keeps these keys. A null request, as before any register,
     * sends nothing.
     */
    private void enableResult(JSONObject json) {
        if (json != null) {
            try {
                json.putOpt("enable", enable);
                json.putOpt("respCode", 0);
                json.putOpt("respMsg", RespUtil.parseCode(0));
                extendFuncCall(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {}

    @Override
    public void login() {}

    @Override
    public void logout() {}

    @Override
    public void setFloatBtnVisible(boolean visible) {}

    @Override
    public void upLoadUserInfo() {}

    @Override
    public void openManager() {}

    /**
     * Returns "" unless hasLogin() is true, then the stored UIN property; getLoginSession returns
     * "not_login" in the same case.
     */
    @Override
    public String getLoginUid() {
        if (!hasLogin()) {
            return "";
        }
        return getPropStr("UIN");
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    /**
     * Delay before the restart runnable registers the observers: 600 ms before Lollipop and 0 from
     * Lollipop on.
     */
    private long getDelayMilSec() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 600;
        }
        return 0;
    }

    /**
     * Looks up targetSdkVersion once and caches it. A failed lookup leaves 0, so the next call
     * tries again. The constructor calls this, and the field's 0 initializer has already run by
     * then.
     */
    private int getTargetSdkVersion(Context context) {
        if (mTargetSdkVersion <= 0) {
            try {
                PackageManager manager = context.getPackageManager();
                String pkgName = context.getPackageName();
                PackageInfo packageInfo = manager.getPackageInfo(pkgName, 0);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                mTargetSdkVersion = applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mTargetSdkVersion;
    }

    /**
     * Single entry point for game calls. It parses the JSON, ignores any channel other than
     * CHANNEL, and dispatches on methodId. Several branches echo the request back with respCode
     * added. An unknown methodId gets respCode 1. Any exception, including bad JSON, is answered
     * through createExceptionJsonStr with 998.
     */
    @Override
    public void extendFunc(String paramsJsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + paramsJsonStr);
        try {
            JSONObject json = new JSONObject(paramsJsonStr);
            String channel = json.optString("channel");
            String methodId = json.optString("methodId");

            if (!CHANNEL.equals(channel)) {
                return;
            }

            /**
             * The methodId is as below:
             * {@link #METHOD_REGISTER} to register first
             * {@link #METHOD_REQUEST_4_CHECK} checks whether the permission is granted, if not, will request the permission, else upload enable
             * {@link #METHOD_UNREGISTER} unregister the callback, also stop background monitor
             * {@link #METHOD_CALLBACK} callback to game
             * {@link #METHOD_ON_CHANGE} upload to game without permission granted
             */
            if ("requestPermission".equals(methodId)) {// 请求权限结果
                // result is a comma-separated list of per-permission codes. Any -1 or -2 ends the
                // call with no reply; otherwise all codes count as granted. A non-numeric code
                // throws and ends in the exception reply.
                String result = json.optString("result");//请求结果
                if (json.optInt("respCode", -1) == 0 && !TextUtils.isEmpty(result)) {
                    String[] codes = result.split(",");
                    if (codes.length > 0) {
                        for (String code : codes) {
                            int value = Integer.parseInt(code);
                            if (-1 == value || -2 == value) {
                                return;
                            }
                        }
                        enable = true;
                        startAllObs();
                        enableResult(cachedJsonObject);
                        handleLastUri();
                    }
                }

            } else if (METHOD_REGISTER.equalsIgnoreCase(methodId)) {
                // The assignment sits inside the condition, so below API 34 detectScreenCapture
                // keeps its previous value. When it is true, ScreenCaptureListener replaces the
                // MediaStore path, and the request is echoed with enable set to true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (detectScreenCapture = json.optBoolean("detectScreenCapture"))) {
                    if (screenCaptureListener == null) {
                        screenCaptureListener = new ScreenCaptureListener(this);
                    }
                    // 检测截屏行为
                    screenCaptureListener.registerScreenCapture((Activity) myCtx);
                    json.putOpt("enable", true);
                    json.putOpt("respCode", 0);
                    json.putOpt("respMsg", RespUtil.parseCode(0));
                    extendFuncCall(json.toString());
                    return;
                }
                registered = true;
                // limitSize arrives as a string; an empty or unparsable value gives 0, which turns
                // the size check off.
                String temp = json.optString("limitSize", "");
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        limitSize = Integer.parseInt(temp);
                    } catch (Exception e) {
                        limitSize = 0;
                        UniSdkUtils.e(TAG, "failed to parse limitSize. e: " + e.getMessage());
                    }
                } else {
                    limitSize = 0;
                }

                String maskPath = json.optString("waterMask");
                if (!TextUtils.isEmpty(maskPath)) {
                    waterMaskFile = new File(json.optString("waterMask"));
                    // Defaults are the bottom-right corner (3), no padding, and keeping the
                    // original file.
                    positionMode = json.optInt("positionMode", 3);
                    padding = json.optInt("padding", 0);
                    replaceOriginal = json.optBoolean("replaceOriginal");
                } else {
                    waterMaskFile = null;
                }

                // if the device hasn't returned from background mode when gamer access this method, we will register later
                if (!foreground) {
                    UniSdkUtils.e(TAG, "productRegisterOnBackground, register later");
                    productRegisterOnBackground = true;
                    // The deferred request is completed by the delayed runnable in sdkOnRestart;
                    // registeredPreObserver stays false until then.
                    productRegisterOnBackgroundCachedJsonObject = json;
                    return;
                }
                // preObserver is registered even without the permission, so changes made before
                // the grant still reach it.
                myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, preObserver);
                UniSdkUtils.e(TAG, "registerPreObserver");
                registeredPreObserver = true;
                alreadyRegisteredPreObserver = true;
                // Here a target below M also counts as granted. The checks in preObserver and
                // request4check look only at the device API.
                boolean aboveGrunted = getTargetSdkVersion(myCtx) < Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || myCtx.checkSelfPermission(toCheckPermission) == PackageManager.PERMISSION_GRANTED;
                if (aboveGrunted) {
                    enable = true;
                    startAllObs();
                }
                // Cached so that later grants or denials echo this same request with the new
                // enable value.
                cachedJsonObject = json;
                enableResult(json);

            } else if (METHOD_REQUEST_4_CHECK.equalsIgnoreCase(methodId)) {
                // With the permission held and capture not yet enabled, it enables and replays the
                // last URI; if already enabled, it only echoes. Without the permission, it asks
                // through the system dialog or, when the permission tips feature is on, through
                // the permission kit; the requestPermission branch above handles a result of that
                // form. errorCode 2 marks a missing kit and 3 a call before register. The echo
                // always has respCode 0.
                if (registered) {
                    boolean aboveGrunted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || myCtx.checkSelfPermission(toCheckPermission) == PackageManager.PERMISSION_GRANTED;
                    if (aboveGrunted) {
                        if (!enable) {
                            enable = true;
                            startAllObs();
                            enableResult(cachedJsonObject);
                            handleLastUri(); // supplement a screenshot observed before the permission was granted
                        }
                    } else {
                        // without the permission tips feature the system dialog is used, or else the permission kit is called
                        if (!SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_TIPS")) {
                            // Below M, the check above always passes, so this guard never skips a
                            // request that is needed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Activity activity = (Activity) myCtx;
                                activity.requestPermissions(toReqPermissions, REQ_CODE);
                            }
                        } else {
                            boolean isSupportPermissionDialog = false;
                            try {
                                // The kit's presence is probed by class name. If it is absent,
                                // only errorCode 2 is added to the echo.
                                Class.forName("com.netease.ntunisdk.SdkPermissionKit");
                                isSupportPermissionDialog = true;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (isSupportPermissionDialog) {
                                JSONObject sdkPermissionKitJsonObject = new JSONObject();
                                sdkPermissionKitJsonObject.put("methodId", "requestPermission");
                                sdkPermissionKitJsonObject.put("channel", "netease_permission_kit");
                                sdkPermissionKitJsonObject.put("requestChannel", CHANNEL);
                                sdkPermissionKitJsonObject.put("permissionName", toReqPermissionsString);
                                sdkPermissionKitJsonObject.put("positiveText", myCtx.getString(android.R.string.ok));
                                sdkPermissionKitJsonObject.put("negativeText", myCtx.getString(android.R.string.cancel));
                                sdkPermissionKitJsonObject.put("firstText", SdkMgr.getInst().getPropStr("UNISDK_CSCR_PERMISSION_TIPS", ScrPermissionUtil.getString(myCtx, "unisdk_scr_permission_tips")));
                                sdkPermissionKitJsonObject.put("isCallGame", true);
                                sdkPermissionKitJsonObject.put("shouldRetry", false);
                                sdkPermissionKitJsonObject.put("gotoSetting", true);
                                sdkPermissionKitJsonObject.put("gotoSettingReason", ScrPermissionUtil.getString(myCtx, "unisdk_scr_permission_deny_more"));
                                SdkMgr.getInst().ntExtendFunc(sdkPermissionKitJsonObject.toString());
                            } else {
                                json.put("errorCode", 2);
                                json.put("errorMsg", RespUtil.parseErrorCode(2));
                            }
                        }
                    }
                } else {
                    json.put("errorCode", 3);
                    json.put("errorMsg", RespUtil.parseErrorCode(3));
                }
                json.put("respCode", 0);
                json.put("respMsg", RespUtil.parseCode(0));
                extendFuncCall(json.toString());

            } else if (METHOD_UNREGISTER.equalsIgnoreCase(methodId)) {
                // In ScreenCaptureListener mode, only that listener is removed and no reply is
                // sent. Otherwise all MediaStore state is reset, the game receives enable false,
                // and the observers stop.
                if(detectScreenCapture){
                    screenCaptureListener.unregisterScreenCapture((Activity) myCtx);
                    detectScreenCapture = false;
                }else {
                    myCtx.getContentResolver().unregisterContentObserver(preObserver);
                    registeredPreObserver = false;
                    alreadyRegisteredPreObserver = false;
                    productRegisterOnBackground = null;
                    enable = false;
                    waterMaskFile = null;
                    enableResult(json);
                    stopAllObs();
                }

            } else if (METHOD_SETDELAY_MILSEC.equalsIgnoreCase(methodId)) {
                // Non-positive values keep the previous delay, but the reply still carries
                // respCode 0.
                long delayMilSec = json.optLong("value");
                if (delayMilSec > 0) {
                    delayIntervalMilSec = delayMilSec;
                } else {
                    UniSdkUtils.i(TAG, "value for setDelayMilsec must be larger than 0");
                }
                json.put("respCode", 0);
                json.put("respMsg", RespUtil.parseCode(0));
                extendFuncCall(json.toString());
            } else if (METHOD_ENABLE_FILE_FILTER.equalsIgnoreCase(methodId)) {
                // Replaces the whole static filter, including the defaults from init. A missing or
                // empty types array leaves it empty, which turns the brand check off.
                fileFilter.clear();
                JSONArray jsonArray = json.optJSONArray("types");
                if (null != jsonArray) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String type = jsonArray.optString(i);
                        fileFilter.add(type);
                    }
                }
                json.put("respCode", 0);
                json.put("respMsg", RespUtil.parseCode(0));
                extendFuncCall(json.toString());
            } else if (METHOD_REGISTER_SCREENCAPTURED.equalsIgnoreCase(methodId)) {
                registerSystemScreenCaptured();
            } else if ((METHOD_UNREGISTER_SCREENCAPTURED.equalsIgnoreCase(methodId))) {
                unRegisterSystemScreenCaptured(json);
            }else if ((METHOD_IS_SCREENCAPTURED.equalsIgnoreCase(methodId))) {
                isSystemScreenCaptured();
            }
             else {
                json.putOpt("respCode", 1);
                json.putOpt("respMsg", RespUtil.parseCode(1));
                extendFuncCall(json.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "extendFunc: " + e.getMessage());
            extendFuncCall(createExceptionJsonStr(paramsJsonStr, e));
        }
    }

    /**
     * From API 35, registers one WindowManager screen-recording callback, created once and reused.
     * It reports the current state immediately and again on every change. Below API 35 it replies
     * with respCode 998. A null context returns with no reply.
     */
    private void registerSystemScreenCaptured() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (mScreenRecordingCallback == null) {
                mScreenRecordingCallback = new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        // Only SCREEN_RECORDING_STATE_VISIBLE counts as being recorded.
                        isRecording = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
                        screenCapturedCallback(isRecording);
                    }
                };
            }
            if (myCtx == null) return;
            Activity activity = (Activity) myCtx;
            // addScreenRecordingCallback returns the state at the moment of registration, which is
            // reported at once.
            int state = activity.getWindowManager().addScreenRecordingCallback(
                    activity.getMainExecutor(), mScreenRecordingCallback);
            isRecording = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
            screenCapturedCallback(isRecording);
        }else {
            systemVersionCallback(true);
        }
    }



    /**
     * Returns the cached state if a callback exists; otherwise it registers one, which also
     * reports the current state.
     */
    private void isSystemScreenCaptured() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (mScreenRecordingCallback != null) {
                screenCapturedCallback(isRecording);
            } else {
                registerSystemScreenCaptured();
            }
        }else {
            systemVersionCallback(false);
        }
    }

    /**
     * Reply used below API 35 for both the register call and the query call, with respCode 998.
     */
    private void systemVersionCallback(boolean isRegister) {
        JSONObject json = new JSONObject();
        try {
            if (isRegister) {
                json.put("methodId", "registerSystemScreenCaptured");
            } else {
                json.put("methodId", "isSystemScreenCaptured");
            }
            json.put("channel", "catch_screenshot");
            json.putOpt("respCode", 998);
            json.putOpt("respMsg", "Build.VERSION.SDK_INT < 35");
            extendFuncCall(json.toString());
        }catch (Exception e){
            UniSdkUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Removes the callback and replies. With no callback or no context, it returns silently; below
     * API 35 the callback is always null, so nothing happens.
     */
    private void unRegisterSystemScreenCaptured(JSONObject json) {
        try {
            if (myCtx == null || mScreenRecordingCallback == null){
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Activity activity = (Activity) myCtx;
                activity.getWindowManager().removeScreenRecordingCallback(mScreenRecordingCallback);
                mScreenRecordingCallback = null;
                json.put("respCode", 0);
                json.put("respMsg", RespUtil.parseCode(0));
                extendFuncCall(json.toString());
            }
        }catch (Exception e){
            UniSdkUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Sent both as the answer to a query and on every recording-state change; methodId is
     * isSystemScreenCaptured in both cases.
     */
    private void screenCapturedCallback(boolean isRecording) {
        JSONObject json = new JSONObject();
        try {
            json.put("methodId", "isSystemScreenCaptured");
            json.put("channel", "catch_screenshot");
            json.put("isCaptured", isRecording);
            extendFuncCall(json.toString());
        }catch (Exception e){
            UniSdkUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Adds respCode 998 and the exception message to the original request. If the request is not
     * valid JSON, the raw string is returned unchanged.
     */
    private String createExceptionJsonStr(String jsonStr, Exception e) {
        String ret = jsonStr;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            jsonObject.putOpt("respCode", 998);
            jsonObject.putOpt("respMsg", "exception(" + e.getMessage() + ")");
            ret = jsonObject.toString();
        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
        }
        return ret;
    }

    /**
     * what codes for the switch in mHandler.
     */
    private static final int HANDLE_DIRECT_PATH = 1;
    private static final int HANDLE_IMAGE_OUTPUT_SIZE = 2;
    private static final int ILLEGAL_STATE = -1;

    /**
     * what codes for the runnables that sdkOnRestart posts, so that stopAllObs can remove them.
     */
    private final static int DELAY_FINISH = 100;
    private final static int START_ALL_OBS = 101;
    private final static int START_OBS_FROM_BACKGROUND = 102;

    /**
     * Replays the URI that preObserver saw last through mPipeHandler, marked with arg1 111 so the
     * brand check skips its time window. Clearing lastUri makes the replay happen only once and
     * lets preObserver accept that URI again.
     */
    private void handleLastUri() {
        if (!TextUtils.isEmpty(lastUri)) {
            Uri uri = Uri.parse(lastUri);
            lastUri = "";
            int hash = uri.hashCode();
            mPipeHandler.removeMessages(hash);
            Message message = Message.obtain(mPipeHandler, hash, uri);
            message.arg1 = 111;
            mPipeHandler.sendMessageDelayed(message, 200);
        }
    }

    /**
     * Records when the app came to the front, as sdkOnRestart also does.
     */
    @Override
    public void sdkOnStart() {
        super.sdkOnStart();
        onFrontTime = System.currentTimeMillis();
    }

    public long getOnFrontTime() {
        return onFrontTime;
    }

    public long getDelayIntervalMilSec() {
        return delayIntervalMilSec;
    }

    /**
     * Public entry point that sends a screenCaptureDetected callback with respCode 0; failures are
     * only logged.
     */
    public void handleScreenCapture() {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", "catch_screenshot");
            json.put("methodId", "screenCaptureDetected");
            json.put("respCode", 0);
            json.put("respMsg", RespUtil.parseCode(0));
            extendFuncCall(json.toString());
        } catch (Throwable t) {
            if (UniSdkUtils.isDebug) {
                t.printStackTrace();
            }
            UniSdkUtils.e(TAG, "handleScreenCapture -> t: " + t);
        }
    }
}
