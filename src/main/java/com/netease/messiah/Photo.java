/*
 * Lets native game code get a user image from the camera or the gallery, optionally crop it, and
 * receive the saved file's path and pixel size through OnGetPhotoPathCallback. The constructor
 * stores the activity and the singleton. initPath must run next to choose directories and enable
 * the feature. selectPhoto then shows a chooser that launches either the camera intent or the Crop
 * library's picker. The host activity must forward results to onActivityResult, which either saves
 * the image directly or rewrites it to the capture file and starts a Crop activity; that
 * activity's result is scaled, compressed and saved under the pick root. The per-request flags set
 * by selectPhoto (square, no clip, counter) are read later when results arrive, and reported
 * cancels and failures use an empty path with zero size.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.netease.game.MessiahNativeActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Photo {
    /**
     * Singleton set by the constructor; the static entry points initPath and
     * onRequestPhotoPermissionCallback dereference it, so they need a Photo to have been
     * constructed first.
     */
    public static Photo instance=null;
    /**
     * Static so the static methods can reach the activity; each new Photo overwrites it.
     */
    private static Activity m_activity=null;
    /**
     * Directory, below the root passed to initPath, where every final photo-N file and the GIF
     * copy are written, on all SDK levels.
     */
    private String m_pick_root=null;
    /**
     * Camera output target; it is also reused as a scratch PNG when a picked or captured image has
     * to be downsampled or rotated before cropping.
     */
    private File m_captureFile=null;
    /**
     * Crop output target inside the app cache dir; it is deleted when a new chooser opens and
     * after a crop result is saved.
     */
    private File m_cropFile=null;
    /**
     * Only becomes true in initPath, and only when both the capture and cache directories exist;
     * while false, selectPhoto answers with an empty callback.
     */
    private boolean m_enable=false;
    private boolean m_asSquare=true;
    /**
     * Set when selectPhoto receives -1; the result is then saved without opening the crop screen.
     */
    private boolean m_withoutClip=false;
    private boolean m_withGif=false;
    /**
     * Upper bounds for the cropped result and for GIF picks; they also drive the JPEG quality
     * curve in the crop handler.
     */
    private int m_maxWidth=2048;
    private int m_maxHeight=2048;
    /**
     * Request code 4096 for the camera intent, compared in onActivityResult alongside the Crop
     * library's own pick and crop codes.
     */
    private int REQUEST_CAPTURE=1<<12;

    /**
     * Incremented on each shown chooser and used in output names, so the first request writes
     * photo-2.jpg or photo-2.png.
     */
    private int m_no=1;
    // 1: camera only, 2: library only, 3: both
    private int m_Type=3;
    /**
     * Holds the selectPhoto argument while a permission request is pending, so the permission
     * callback can replay the same mode.
     */
    private int m_lastInputType=0;
    public static native void NativeRegisterClass();
    static { System.loadLibrary("Game"); }
    /**
     * Single channel back to native code: a saved file path with its width and height, or "" with
     * 0,0 for cancel and failure.
     */
    public static native void OnGetPhotoPathCallback(String path,int width,int height);

    public Photo(Activity activity){
        m_activity=activity;
        instance=this;
        Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE: %d", REQUEST_CAPTURE));
        // On API 24 and later, for apps targeting N or higher, this replaces the StrictMode VM
        // policy.
        if (Build.VERSION.SDK_INT >= 24 && m_activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N){
            detectFileUriExposure();
        }
    }

    /**
     * Returns null, after logging it, if no Photo has been constructed yet.
     */
    public static Photo getInstance(){
        Log.d("Messiah Photo", "getInstance");
        if (null==instance){
            Log.d("Messiah Photo", "instance is null");
        }
        return instance;
    }
    public void detectFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    public void initialize() {
        NativeRegisterClass();
    }

    private Uri getUriFromFile(File file){
        Uri codeUri = null;
        if(Build.VERSION.SDK_INT >= 24){
            codeUri = FileProvider.getUriForFile(m_activity.getApplicationContext(), m_activity.getPackageName()+".provider", file);
        } else {
            codeUri = Uri.fromFile(file);
        }
        return codeUri;
    }

    /**
     * Must run after construction because it writes through instance and m_activity. It enables
     * the feature, then turns it off again if either directory cannot be created. Below API 30 the
     * camera file lives under the pick root; from API 30 it goes in the public Pictures directory,
     * while results still go under the pick root.
     */
    public static void initPath(String root){
        instance.m_enable=true;
        instance.m_pick_root=root+"/LocalData/capture_img";
        Log.d("Messiah Photo", String.format("Photo m_pick_root: %s", instance.m_pick_root));
        File captureDir=null;
        if(Build.VERSION.SDK_INT<30){
            captureDir=new File(instance.m_pick_root);
        } else {
            captureDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        // mkdirs' return value is not used; the second exists() check decides success instead.
        if (!captureDir.exists()){
            captureDir.mkdirs();
            if (!captureDir.exists()){
                instance.m_enable=false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", captureDir.getPath()));
            }
        }
        // cropFile
        if (!m_activity.getCacheDir().exists()){
            m_activity.getCacheDir().mkdirs();
            if (!m_activity.getCacheDir().exists()){
                instance.m_enable=false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", m_activity.getCacheDir().getPath()));
            }
        }
        // The capture and crop files are only assigned when both directories are present, so a
        // disabled instance keeps them null.
        if (instance.m_enable){
            instance.m_captureFile=new File(captureDir, "messiah_capture.jpg");
            instance.m_cropFile=new File(m_activity.getCacheDir(), "cropped");
            Log.d("Messiah Photo", String.format("Photo capture file: %s", instance.m_captureFile.getPath()));
        }
    }

    // for pick photo return value size clip.
    public void setMaxClipSize(int maxWidth, int maxHeight){
        // Both sizes must be positive, or neither is stored; for example (0, 1024) leaves the
        // previous 2048x2048 in place.
        if (maxWidth > 0 && maxHeight > 0){
            m_maxWidth = maxWidth;
            m_maxHeight = maxHeight;
        }
    }

    public void setSelectPhotoType(int type){
        // Any value outside 1..3 falls back to 3, which shows both buttons.
        if (type >= 1 && type <= 3){
            m_Type=type;
        } else {
            m_Type=3;
        }
    }

    /**
     * Permissions and pm are parallel arrays from the permission request. Each denied entry marks
     * the request as failed. Known permissions add a ';'-terminated message, and on API 34+ a
     * denied READ_MEDIA_IMAGES also adds a tip; a denied unknown permission fails silently with no
     * text. If all were granted, the stored mode is replayed through selectPhoto; otherwise the
     * joined message is shown as a long toast.
     */
    static public void onRequestPhotoPermissionCallback(String [] Permissions, int [] pm) {

        Log.d("Messiah Photo", String.format("onRequestPhotoPermissionCallback: %d", Permissions.length));

        boolean Success=true;
        String Msg = "";
        for (int i=0; i<Permissions.length; ++i){
            Log.d("Messiah Photo", String.format("%s: %d", Permissions[i], pm[i]));
            if (PackageManager.PERMISSION_GRANTED != pm[i]) {
                String tmp = "";
                if (Permissions[i].equals(android.Manifest.permission.CAMERA)){
                    tmp = m_activity.getString(R.string.messiah_pick_camera_no_granted) + ";";

                } else if (Permissions[i].equals(android.Manifest.permission.READ_MEDIA_IMAGES)){
                    tmp = m_activity.getString(R.string.messiah_pick_photo_no_granted) + ";";
                    if (Build.VERSION.SDK_INT >= 34){
                        tmp = tmp + m_activity.getString(R.string.messiah_pick_photo_tip) + ";";
                    }
                } else if (Permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                    tmp = m_activity.getString(R.string.messiah_pick_read_no_granted) + ";";
                }
                if (tmp.length() > 0){
                    Msg = Msg + tmp;
                }
                Success = false;
            }
        }

        // Success stays true when Permissions is empty, so an empty result also replays
        // selectPhoto.
        if (Success){
            // repeat
            instance.selectPhoto(instance.m_lastInputType);
        } else{
            Toast.makeText(m_activity, Msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The argument selects the mode: 1 means a square crop, -1 means no crop, and any other value
     * means a crop locked to the image's own aspect ratio. When the feature is disabled the
     * callback fires at once with an empty result. A nonzero permission status means a request is
     * pending: the mode is saved and this returns, leaving the retry to
     * onRequestPhotoPermissionCallback.
     */
    public void selectPhoto(int asSquare) {
        Log.d("Messiah Photo", String.format("Photo selectPhoto"));
        if (!m_enable) {
            OnGetPhotoPathCallback("",0,0);
            return;
        }
        // request permission for camera and storage
        if (MessiahNativeActivity.requestPhotoPermission() != 0){
            // permission pending, remember the input type to retry from the callback
            m_lastInputType=asSquare;
            return;
        }
        // The counter and mode flags are only updated once permissions are in place, so a deferred
        // call does not change them twice.
        ++m_no;
        m_asSquare = (1 == asSquare);
        m_withoutClip=(asSquare==-1);
        // The dialog is not cancelable, so it closes only through a button; Cancel reports an
        // empty result to native code.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity, R.style.MessiahAlertDialogStyle)
                .setTitle(R.string.messiah_pick_image)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        OnGetPhotoPathCallback("",0,0);
                    }
                });

        // Type 1 or 3 adds the camera button. The camera app writes straight into m_captureFile
        // through EXTRA_OUTPUT, so the capture handler reads that file rather than the returned
        // intent. If no activity can handle the intent, nothing is launched and no callback is
        // sent.
        if (m_Type==1 || m_Type==3){
            builder.setPositiveButton(R.string.messiah_pick_from_camera, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Uri codeUri = getUriFromFile(m_captureFile);
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (camera.resolveActivity(m_activity.getPackageManager()) != null) {
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, codeUri);
                        Log.d("Messiah Photo", String.format("Photo messiah_pick_from_camera: %d", REQUEST_CAPTURE));
                        try {
                            m_activity.startActivityForResult(camera, REQUEST_CAPTURE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Type 2 or 3 adds the gallery button; the picker's result comes back with
        // Crop.REQUEST_PICK.
        if (m_Type==2 || m_Type==3){
            builder.setNeutralButton(R.string.messiah_pick_from_library, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));
                    Crop.pickImage(m_activity);
                }
            });
        }

        // Stale capture and crop files are removed before the dialog appears, so the exists()
        // checks in the result handlers see only files from this request. Creating and showing the
        // dialog runs on the UI thread.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_cropFile.exists()){
                    m_cropFile.delete();
                }
                if (m_captureFile.exists()){
                    m_captureFile.delete();
                }
                AlertDialog dialog = builder.create();
                dialog.show();
            }});
    }

    /**
     * Returns the smallest power of two that brings both sides within the requested size, or stops
     * early once either side would fall to 1 pixel or less. For example, a 5000x3000 image with a
     * 2048x2048 limit tries 1 (too big), then 2 (2500 is still over), then 4 (1250x750 fits) and
     * returns 4. A non-positive limit gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (reqWidth <=0 || reqHeight <=0){
            return 1;
        }
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        while (true) {
            if (height / inSampleSize <= reqHeight && width / inSampleSize <= reqWidth) {
                break;
            }
            if (height / inSampleSize <=1 || width / inSampleSize <=1){
                break;
            }
            inSampleSize *= 2;
        }
        Log.d("Messiah Photo", String.format("inSampleSize: %d", inSampleSize));
        return inSampleSize;
    }

    /**
     * Decodes only the bounds, then applies the image's own width and height as the crop aspect,
     * so the crop frame keeps the source proportions.
     */
    public static Crop cropWithAspect(Context ctx, Uri data, Crop c) throws IOException{
        // check aspect
        Crop nc=null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = ctx.getContentResolver().openInputStream(data);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        // The bounds pass consumes the stream, so it is closed here; nothing else reads it.
        inputStream.close();
        nc=c.withAspect(options.outWidth, options.outHeight);
        return nc;
    }
    /**
     * Two-pass decode: the first pass reads only the dimensions, and the stream is reopened
     * because the first pass has used it up. The second pass decodes at the power-of-two sample
     * size. The result may be null if the data cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context ctx, Uri uri, int reqWidth, int reqHeight) throws IOException{
        Bitmap bitmap = null;
        // first decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        inputStream = ctx.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        return bitmap;
    }

    // try to downsample the image, return null when neither downsampling nor rotation is needed
    public static Bitmap tryDownsampleBitmapFromUri(Context ctx, Uri uri, int reqWidth, int reqHeight) throws IOException{
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
        ExifInterface ei = new ExifInterface(inputStream);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        inputStream.close();
        inputStream = ctx.getContentResolver().openInputStream(uri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Only the 90, 180 and 270 rotation tags force a decode; flip, transpose and undefined
        // values count as no rotation.
        if ( options.inSampleSize <= 1 && orientation != ExifInterface.ORIENTATION_ROTATE_90 && orientation != ExifInterface.ORIENTATION_ROTATE_180 && orientation != ExifInterface.ORIENTATION_ROTATE_270 ) {
            return null;
        }
        options.inJustDecodeBounds = false;
        inputStream = ctx.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        return bitmap;
    }
    /**
     * Reads the EXIF orientation again from the URI and rotates by 90, 180 or 270 degrees. Every
     * other tag value, or a null stream, returns the bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired(Context ctx, Bitmap img, Uri selectedImage) throws IOException {

        InputStream input = ctx.getContentResolver().openInputStream(selectedImage);
        if (input!=null){
            ExifInterface ei = new ExifInterface(input);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            input.close();

            Log.d("Messiah Photo", String.format("rotateImageIfRequired-orientation: %d", orientation));
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    img = rotateImage(img, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    img = rotateImage(img, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    img = rotateImage(img, 270);
                    break;
            }
        }
        return img;
    }
    /**
     * Rotation yields a new bitmap, and the input is recycled, so callers must use only the
     * returned object.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Returns true when the request code belongs to this class and false otherwise, so the host
     * can send other results elsewhere. A capture or pick that is not RESULT_OK, or a crop that is
     * not RESULT_OK including a crop error, reports an empty result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
        if (requestCode == REQUEST_CAPTURE){
            Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE %d", resultCode));
            if (resultCode == Activity.RESULT_OK) {
                return hadleOnActivityResultCapture(intent);
            } else {
                OnGetPhotoPathCallback("",0,0);
                return true;
            }
        } else if (requestCode == Crop.REQUEST_PICK) {
            Log.d("Messiah Photo", String.format("Photo REQUEST_PICK %d", resultCode));
            if (resultCode == Activity.RESULT_OK) {
                return hadleOnActivityResultPick(intent);
            } else { // cancled
                OnGetPhotoPathCallback("",0,0);
                return true;
            }
        } else if (requestCode == Crop.REQUEST_CROP){
            Log.d("Messiah Photo", String.format("Photo REQUEST_CROP %d", resultCode));
            if (resultCode == Activity.RESULT_OK) {
                return hadleOnActivityResultCrop(intent);
            } else if (resultCode== Crop.RESULT_ERROR) {
                Log.d("Messiah Photo", String.format("Photo Crop Error: " + Crop.getError(intent).getMessage()));
                OnGetPhotoPathCallback("", 0, 0);
                return true;
            } else {
                OnGetPhotoPathCallback("", 0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only if the camera actually wrote m_captureFile. In no-clip mode it decodes within
     * 4096x4096, applies EXIF rotation, saves a quality-100 JPEG as photo-N.jpg under the pick
     * root, reports it, and deletes the capture file. Otherwise it may rewrite the capture file
     * and then starts a crop. Any exception is only printed, and the method still returns true.
     */
    private boolean hadleOnActivityResultCapture(Intent intent){
        try {
            if (m_captureFile.exists() && m_cropFile != null) {
                if (m_withoutClip) {
                    Uri uri = Uri.fromFile(m_captureFile);
                    Bitmap bitmap = decodeSampledBitmapFromUri(m_activity, uri, 4096, 4096);
                    // A failed decode returns false and sends no callback to native code.
                    if (null==bitmap){
                        return false;
                    }
                    bitmap = rotateImageIfRequired(m_activity, bitmap, uri);

                    String photoName = String.format("photo-%d.jpg", m_no);
                    File uploadFile = new File(m_pick_root, photoName);
                    // An old file with the same name is removed; otherwise the parent directory is
                    // created if it is missing.
                    if (uploadFile.exists()) {
                        uploadFile.delete();
                    } else {
                        File parent = uploadFile.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                    }
                    String path = uploadFile.getAbsolutePath();
                    int width=bitmap.getWidth();
                    int height=bitmap.getHeight();
                    Log.d("Messiah Photo", String.format("Origin: %d %d %d",width,height,bitmap.getByteCount()));

                    // The scale uses the bitmap's own size. The equals check below keeps the
                    // source from being recycled if the scale call returns that same object.
                    Bitmap decodedOriBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    if (bitmap != null && !bitmap.equals (decodedOriBitmap) && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    FileOutputStream out = new FileOutputStream(uploadFile);
                    decodedOriBitmap.compress( Bitmap.CompressFormat.JPEG, 100,out );

                    if( decodedOriBitmap != null &&!decodedOriBitmap.isRecycled()) {
                        decodedOriBitmap.recycle();
                    }
                    // The logged size comes from the output channel after compress, before the
                    // stream is closed.
                    Log.d("Messiah Photo", String.format("OnGetPhotoPathCallback: %s %d %d %d %d", path, width, height, 100, out.getChannel().size()));
                    out.close();
                    OnGetPhotoPathCallback(path, width, height);
                    if (m_captureFile.exists()){
                        m_captureFile.delete();
                    }
                } else {
                    // new crop to edit
                    Uri uri = Uri.fromFile(m_captureFile);
                    // A non-null result means a downsample or rotation was needed. That bitmap is
                    // rotated and written back over m_captureFile as PNG, and the crop starts from
                    // that file; a null result crops the untouched camera file.
                    Bitmap bitmap = tryDownsampleBitmapFromUri(m_activity, uri, 4096, 4096);
                    if (null != bitmap) {
                        bitmap = rotateImageIfRequired(m_activity, bitmap, uri);
                        if (m_captureFile.exists()){
                            m_captureFile.delete();
                        }
                        FileOutputStream out = new FileOutputStream(m_captureFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        if (!bitmap.isRecycled()){
                            bitmap.recycle();
                        }
                        out.close();
                        uri = Uri.fromFile(m_captureFile);
                    }
                    Uri outputUri = Uri.fromFile(m_cropFile);
                    if (uri != null && outputUri != null) {
                        // Square mode fixes a 1:1 crop; otherwise cropWithAspect reads the bounds
                        // of the file being cropped and uses its ratio. The Crop activity's result
                        // comes back under Crop.REQUEST_CROP.
                        Crop crop = Crop.of(uri, outputUri);
                        if (crop != null) {
                            if (m_asSquare) {
                                crop = crop.asSquare();
                            } else {
                                // need check aspectRatio
                                crop = cropWithAspect(m_activity, uri, crop);
                            }
                        }
                        if (crop != null) {
                            crop.start(m_activity);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The MIME type from the content resolver is checked first; when it is not image/gif, a URI
     * string ending in ".gif" (case-insensitive) still counts.
     */
    private boolean isGifFile(Uri sourceUri) {
        String mimeType = m_activity.getContentResolver().getType(sourceUri);
        boolean isGif = "image/gif".equals(mimeType);
        if(!isGif ){
            isGif= sourceUri.toString().toLowerCase().endsWith(".gif");
        }
        return isGif;
    }

    /**
     * A missing intent or data URI returns true with no callback. A GIF goes to its own handler
     * only when m_withGif is set; every other image uses the normal path.
     */
    public boolean hadleOnActivityResultPick(Intent intent){
        if (intent==null || intent.getData()==null){
            return true;
        }
        Uri sourceUri = intent.getData();
        if (m_withGif && isGifFile(sourceUri)) {
            return hadleOnActivityResultPickGif(sourceUri);
        } else {
            return hadleOnActivityResultPickNormalImage(sourceUri);
        }
    }
    /**
     * The GIF's bounds are read without decoding pixels. When either side exceeds the clip limits,
     * or the stream cannot be opened, it reports an empty result and returns false. Otherwise the
     * target is messiah_gif.gif under the pick root, the callback carries the decoded bounds, and
     * exceptions are only printed.
     */
    private boolean hadleOnActivityResultPickGif(Uri sourceUri){
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // get bounds
            InputStream inputStream = m_activity.getContentResolver().openInputStream(sourceUri);
            if (null == inputStream) {
                Log.d("Messiah Photo", "gif open input stream error.");
                OnGetPhotoPathCallback("",0,0);
                return false;
            }
            BitmapFactory.decodeStream(inputStream, null, options);
            if (null != inputStream){
                inputStream.close();
            }

            int width = options.outWidth;
            int height = options.outHeight;
            if (width > m_maxWidth || height > m_maxHeight){
                Log.d("Messiah Photo", String.format("gif size (%dx%d) too large.", width, height));
                OnGetPhotoPathCallback("",0,0);
                return false;
            }
            String photoName = String.format("messiah_gif.gif");
            File uploadFile = new File(m_pick_root, photoName);
            if (uploadFile.exists()) {
                uploadFile.delete();
            } else {
                File parent = uploadFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            int byteLen;
            byte[] length = new byte[1024];
            try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
                while ((byteLen = inputStream.read(length)) > 0)
                    fos.write(length, 0, byteLen);
            }
            OnGetPhotoPathCallback(uploadFile.getAbsolutePath(), width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Works like the capture handler, but reads the gallery URI directly. In no-clip mode it
     * chooses PNG for a bitmap with alpha and JPEG otherwise, both at quality 100. In crop mode
     * any downsampled or rotated copy is written to m_captureFile, and otherwise the source URI
     * itself is cropped.
     */
    private boolean hadleOnActivityResultPickNormalImage(Uri sourceUri){
        try {
            // m_cropFile is null when initPath did not enable the feature; in that case nothing
            // happens and true is returned.
            if (m_cropFile != null) {
                if (m_withoutClip) {
                    Bitmap bitmap = decodeSampledBitmapFromUri(m_activity, sourceUri, 4096, 4096);
                    if (null == bitmap) {
                        return false;
                    }
                    bitmap = rotateImageIfRequired(m_activity, bitmap, sourceUri);

                    boolean hasAlpha = bitmap.hasAlpha();
                    // The extension follows hasAlpha, and so does the compression format below, so
                    // PNG keeps transparency.
                    String photoName = hasAlpha ? String.format("photo-%d.png", m_no) : String.format("photo-%d.jpg", m_no);
                    File uploadFile = new File(m_pick_root, photoName);
                    if (uploadFile.exists()) {
                        uploadFile.delete();
                    } else {
                        File parent = uploadFile.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                    }

                    String path = uploadFile.getAbsolutePath();
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    Log.d("Messiah Photo", String.format("Origin: %d %d %d", width, height, bitmap.getByteCount()));

                    Bitmap decodedOriBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    if (bitmap != null && !bitmap.equals(decodedOriBitmap) && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    FileOutputStream out = new FileOutputStream(uploadFile);
                    decodedOriBitmap.compress(hasAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);

                    if (decodedOriBitmap != null && !decodedOriBitmap.isRecycled()) {
                        decodedOriBitmap.recycle();
                    }
                    Log.d("Messiah Photo", String.format("OnGetPhotoPathCallback: %s %d %d %d %d", path, width, height, 100, out.getChannel().size()));
                    out.close();
                    OnGetPhotoPathCallback(path, width, height);
                } else {
                    // new crop to edit
                    Bitmap bitmap = tryDownsampleBitmapFromUri(m_activity, sourceUri, 4096, 4096);
                    // When tryDownsampleBitmapFromUri returns null, the crop reads the original
                    // gallery URI.
                    Uri uri = sourceUri;
                    if (null != bitmap) {
                        bitmap = rotateImageIfRequired(m_activity, bitmap, sourceUri);
                        if (m_captureFile.exists()){
                            m_captureFile.delete();
                        }
                        FileOutputStream out = new FileOutputStream(m_captureFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        if (!bitmap.isRecycled()){
                            bitmap.recycle();
                        }
                        out.close();
                        uri = Uri.fromFile(m_captureFile);
                    }
                    Uri outputUri = Uri.fromFile(m_cropFile);
                    if (uri != null && outputUri != null) {
                        Crop crop = Crop.of(uri, outputUri);
                        if (crop != null) {
                            if (m_asSquare) {
                                crop = crop.asSquare();
                            } else {
                                // need check aspectRatio
                                crop = cropWithAspect(m_activity, uri, crop);
                            }
                        }
                        if (crop != null) {
                            crop.start(m_activity);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decodes the cropped output sampled toward the max clip size, applies EXIF rotation, clamps
     * each side to its limit, picks a JPEG quality from the pixel count, saves as photo-N, reports
     * it, and then deletes both the capture and crop scratch files.
     */
    private boolean hadleOnActivityResultCrop(Intent intent){
        try {
            Uri uri = Crop.getOutput(intent);
            Bitmap bitmap = decodeSampledBitmapFromUri(m_activity, uri, m_maxWidth , m_maxHeight);
            if (null == bitmap) {
                return false;
            }
            bitmap = rotateImageIfRequired(m_activity, bitmap, uri);

            boolean hasAlpha=bitmap.hasAlpha();
            String photoName=hasAlpha?String.format("photo-%d.png",m_no):String.format("photo-%d.jpg", m_no);
            File uploadFile = new File(m_pick_root, photoName);
            if (uploadFile.exists()) {
                uploadFile.delete();
            } else {
                File parent = uploadFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }

            String path=uploadFile.getAbsolutePath();
            int width=bitmap.getWidth(),height=bitmap.getHeight();
            Log.d("Messiah Photo", String.format("Origin: %d %d %d",width,height,bitmap.getByteCount()));
            // scale
            if (width>m_maxWidth){
                width=m_maxWidth;
            }
            if (height>m_maxHeight){
                height=m_maxHeight;
            }
            int compress_quality = 100;
            // With the default 2048x2048 limit, the divisor is 4194304-65536=4128768. A 1024x1024
            // result gives 0.3/4128768*(65536-1048576)+1 ≈ 0.93, so quality 92; a full 2048x2048
            // gives exactly 0.7, so quality 70. When either limit is 256 or less, quality stays
            // 100.
            if (m_maxWidth>256 && m_maxHeight>256){
                // quality falls linearly from 100 at 256x256 pixels to 70 at the max clip size
                double minRate=0.7;
                double rate=0.3/(m_maxWidth*m_maxHeight-65536.0)*(65536.0-width*height)+1.0;
                // The clamp holds quality between 70 and 100; images smaller than 256x256 would
                // otherwise rise above 1.0.
                rate=Math.min(1.0,Math.max(minRate,rate));
                compress_quality=(int)(rate*100);
            }
            Bitmap decodedOriBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if( bitmap != null && !bitmap.equals (decodedOriBitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            FileOutputStream out = new FileOutputStream(uploadFile);
            // The crop result is always compressed as JPEG at the computed quality, even when the
            // name chosen above ends in .png.
            decodedOriBitmap.compress( Bitmap.CompressFormat.JPEG, compress_quality,out );

            if( decodedOriBitmap != null &&!decodedOriBitmap.isRecycled()) {
                decodedOriBitmap.recycle();
            }
            Log.d("Messiah Photo", String.format("OnGetPhotoPathCallback: %s %d %d %d %d", path, width, height, compress_quality, out.getChannel().size()));
            out.close();
            OnGetPhotoPathCallback(path, width, height);
            // Both scratch files are deleted only after the callback, and only if no exception
            // occurred earlier.
            if (m_captureFile.exists()){
                m_captureFile.delete();
            }
            if (m_cropFile.exists()){
                m_cropFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
};
