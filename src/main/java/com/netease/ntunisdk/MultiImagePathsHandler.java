/*
 * Shares several images or videos at once, given as one ';'-separated string in the ShareInfo
 * image or video field, for the channels listed in supportMultiPathMap. hasMultiImageOrVideoPaths
 * decides whether a request belongs here. The task then shows a cancelable progress dialog and
 * turns each path into a FileProvider URI on a background thread, downloading remote ones first.
 * On the UI thread it builds a SEND or SEND_MULTIPLE intent aimed at the channel's installed app.
 * The context and SdkNGShareCompat are held weakly, and canceled links the dialog's cancel
 * listener with onPostExecute.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.core.content.FileProvider;
import android.text.TextUtils;

import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.sharecompat.DownloadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MultiImagePathsHandler extends AsyncTask<Void, Integer, ArrayList<Uri>> {
   private static final String TAG = MultiImagePathsHandler.class.getSimpleName();
   /**
    * Maps a channel number to the share types that accept several paths: 313 takes images only,
    * 314 takes images and videos.
    */
   private static final HashMap<Integer, HashSet<String>> supportMultiPathMap = new HashMap<>();
   static {
      supportMultiPathMap.put(313, new HashSet<String>(Collections.singletonList("TYPE_IMAGE")));
      supportMultiPathMap.put(314, new HashSet<String>(Arrays.asList("TYPE_IMAGE", "TYPE_VIDEO")));
   }

   private final WeakReference<Context> contextRef;
   private final ShareInfo shareInfo;
   private final WeakReference<SdkNGShareCompat> sdkNGShareCompatRef;

   private ProgressDialog progressDialog;
   /**
    * Set on the UI thread when the dialog is cancelled; onPostExecute checks it, so a cancelled
    * share is neither reported a second time nor launched.
    */
   private boolean canceled = false;

   public MultiImagePathsHandler(Context context, ShareInfo shareInfo, SdkNGShareCompat sdkNGShareCompat) {
      this.contextRef = new WeakReference<>(context);
      this.shareInfo = shareInfo;
      this.sdkNGShareCompatRef = new WeakReference<>(sdkNGShareCompat);
   }

   /**
    * True only when the channel is in the map, the type matches one of its entries exactly, and
    * the matching field holds a ';'. E.g. channel 313, TYPE_IMAGE and "a.png;b.png" give true;
    * channel 313 with TYPE_VIDEO, or a single path without ';', give false.
    */
   public static boolean hasMultiImageOrVideoPaths(ShareInfo shareInfo) {
      HashSet<String> types = supportMultiPathMap.get(shareInfo.getShareChannel());
      //noinspection ConstantConditions
      return types != null && types.contains(shareInfo.getType()) && (("TYPE_IMAGE".equalsIgnoreCase(shareInfo.getType()) && shareInfo.getImage() != null && shareInfo.getImage().contains(";")) || ("TYPE_VIDEO".equalsIgnoreCase(shareInfo.getType()) && shareInfo.getVideoUrl() != null && shareInfo.getVideoUrl().contains(";")));
   }

   @Override
   protected void onPreExecute() {
      Context context = contextRef.get();
      if (context != null) {
         // No dialog is created if the context is already gone; the task still runs, and
         // onPostExecute tolerates a null dialog.
         progressDialog = new ProgressDialog(context);
         progressDialog.setIndeterminate(true);
         progressDialog.setCanceledOnTouchOutside(false);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               UniSdkUtils.w(TAG, "onCancel");
               // The failure is reported here, at cancel time, and the flag keeps the result
               // handling from acting afterwards.
               canceled = true;
               cancel(true);
               SdkNGShareCompat sdkNGShareCompat = sdkNGShareCompatRef.get();
               if (sdkNGShareCompat != null) {
                  sdkNGShareCompat.shareFinished(false);
               }
            }
         });
         progressDialog.show();
      }
   }

   @Override
   protected ArrayList<Uri> doInBackground(Void... voids) {
      try {
         UniSdkUtils.i(TAG, "doInBackground");
         ArrayList<Uri> uris = new ArrayList<>();
         String type = this.shareInfo.getType();
         String[] sharedPaths;
         if ("TYPE_IMAGE".equalsIgnoreCase(type)) {
            // split drops trailing empty parts, so "a.png;" yields one path and leads to a
            // single-item SEND. An empty middle part, as in "a.png;;b.png", becomes a path that
            // does not exist and fails the whole batch.
            sharedPaths = shareInfo.getImage().split(";");
         } else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {
            sharedPaths = shareInfo.getVideoUrl().split(";");
         } else {
            UniSdkUtils.i(TAG, "doInBackground -> invalid type");
            return null;
         }
         // If the context has been collected, building a URI with it throws and the outer catch
         // returns null.
         Context context = contextRef.get();
         DownloadUtil downloadUtil = null;
         for (String sharedPath : sharedPaths) {
            // Any failing path returns null at once, so the batch is all-or-nothing and URIs
            // already built are dropped.
            if (sharedPath.startsWith("http") || sharedPath.startsWith("ftp")) {
               // remote image: download, decode and cache as a local file
               File file = null;
               boolean success = true;
               if (!"TYPE_VIDEO".equalsIgnoreCase(type)) {
                  UniSdkUtils.i(TAG, "doInBackground -> http image, download");
                  Bitmap bitmap = null;
                  FileOutputStream fos = null;
                  try {
                     File dir = context.getExternalFilesDir(null);
                     // The name joins the current time with the URL's suffix from getSuffix; the
                     // bytes written are PNG whatever that suffix is.
                     String name = "uni_share_compat_image_cached_" + System.currentTimeMillis() + getSuffix(sharedPath);
                     file = new File(dir, name);
                     UniSdkUtils.d(TAG, "doInBackground -> file path: " + file.getAbsolutePath());
                     URL url = new URL(sharedPath);
                     HttpURLConnection connect = (HttpURLConnection) url.openConnection();
                     connect.setDoInput(true);
                     connect.connect();
                     InputStream is = connect.getInputStream();
                     // If the stream cannot be decoded, bitmap is null and compress throws; that
                     // is caught and marks this path as failed.
                     bitmap = BitmapFactory.decodeStream(is);
                     fos = new FileOutputStream(file);
                     bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                     fos.flush();
                  } catch (Exception e) {
                     if (UniSdkUtils.isDebug) {
                        e.printStackTrace();
                     }
                     UniSdkUtils.e(TAG, "execute -> e: " + e.getMessage());
                     success = false;
                  } finally {
                     // close can throw here; that escapes to the outer catch, which also returns
                     // null.
                     if (fos != null) fos.close();
                     if (bitmap != null) bitmap.recycle();
                  }
               } else {
                  UniSdkUtils.i(TAG, "doInBackground -> http video, download");
                  // One DownloadUtil is created lazily and reused for every remote video in the
                  // batch.
                  if (downloadUtil == null) {
                     downloadUtil = new DownloadUtil(context);
                  }
                  String path = downloadUtil.downloadVideo(sharedPath);
                  if (path != null) {
                     file = new File(path);
                     success = file.exists();
                  } else {
                     success = false;
                  }
               }
               if (!success) return null;
               // The authority is the package name plus ".compat.fileprovider". A file outside
               // that provider's configured paths makes getUriForFile throw into the outer catch.
               uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".compat.fileprovider", file));
            } else {
               File file = new File(sharedPath);
               boolean b = file.exists() || file.length() > 0;
               if (b) {
                  Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".compat.fileprovider", file);
                  uris.add(uri);
               } else {
                  UniSdkUtils.e(TAG, "doInBackground -> " + sharedPath + " is invalid");
                  return null;
               }
            }
         }
         return uris;
      } catch (Exception e) {
         if (UniSdkUtils.isDebug) {
            e.printStackTrace();
         }
         UniSdkUtils.e(TAG, "execute -> e: " + e.getMessage());
         return null;
      }
   }

   @Override
   protected void onPostExecute(ArrayList<Uri> uris) {
      try {
         // The dialog is dismissed before any early return so it does not stay on screen.
         if (progressDialog != null) progressDialog.dismiss();
         if (canceled) {
            return;
         }
         final SdkNGShareCompat sdkNGShareCompat = sdkNGShareCompatRef.get();
         // Null covers every failure from doInBackground; an empty list comes from a field such as
         // ";" that splits into no paths at all.
         if (uris == null || uris.size() == 0) {
            if (sdkNGShareCompat != null) {
               sdkNGShareCompat.shareFinished(false);
            }
            return;
         }
         final Context context = contextRef.get();
         // Without the context or the share object there is nothing to launch or report to, so the
         // task ends silently.
         if (context == null) return;
         if (sdkNGShareCompat == null) return;
         Intent intent = new Intent();
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(Intent.EXTRA_TITLE, this.shareInfo.getTitle());
         intent.putExtra(Intent.EXTRA_SUBJECT, this.shareInfo.getDesc());
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         final String type = shareInfo.getType();
         if ("TYPE_IMAGE".equalsIgnoreCase(type)) {
            intent.setType("image/*");
         } else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {
            intent.setType("video/*");
         }

         // One URI uses SEND with a single stream and plain text. Several URIs use SEND_MULTIPLE,
         // where the text is also wrapped in a one-element list.
         if (uris.size() == 1) {
            intent.setAction("android.intent.action.SEND");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            intent.putExtra(Intent.EXTRA_TEXT, this.shareInfo.getText());
         } else {
            intent.setAction("android.intent.action.SEND_MULTIPLE");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            ArrayList<CharSequence> charSequenceList = new ArrayList<>(1);
            charSequenceList.add(this.shareInfo.getText());
            intent.putExtra(Intent.EXTRA_TEXT, charSequenceList);
         }

         int shareChannel = this.shareInfo.getShareChannel();
         List<String> targetPackageNameList = PackageTable.getPackageSet(shareChannel);
         String targetAppName = PackageTable.getAppName(shareChannel);
         String targetClassName = PackageTable.getClassName(shareChannel);
         UniSdkUtils.i(TAG, "appName=" + targetAppName + " / className=" + targetClassName + " / packageNameList=" + targetPackageNameList);

         // The first installed package in list order is chosen. With no class name the intent is
         // limited to that package; otherwise it is pointed at the given class. Each URI gets read
         // permission for that package.
         if (targetPackageNameList != null) {
            boolean hasInstalled = false;
            String firstPackageName = null;
            for (String pkgName : targetPackageNameList) {
               if (firstPackageName == null) {
                  firstPackageName = pkgName;
               }
               if (AppPackageUtil.hasPackageInstalled(context, pkgName)) {
                  UniSdkUtils.i(TAG, "has installed");
                  if (TextUtils.isEmpty(targetClassName)) {
                     intent.setPackage(pkgName);
                  } else {
                     intent.setClassName(pkgName, targetClassName);
                  }
                  if (!"TYPE_LINK".equalsIgnoreCase(this.shareInfo.getType())) {
                     for (Uri uri : uris) {
                        context.grantUriPermission(pkgName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     }
                  }
                  hasInstalled = true;
                  break;
               }
            }
            // If no listed package is installed, the share fails and MarketJumper is given the app
            // name and the list's first package.
            if (!hasInstalled && !TextUtils.isEmpty(firstPackageName)) {
               UniSdkUtils.i(TAG, "app for sharing is not installed?");
               sdkNGShareCompat.shareFinished(false);
               MarketJumper.onNoAppInstalledProcess((Activity)context, targetAppName, firstPackageName);
               return;
            }
         } else if (99 == shareChannel) {
            UniSdkUtils.i(TAG, "no specific package");
         } else {
            UniSdkUtils.e(TAG, "no package list");
            // Other channels without a list get a fixed package name, so the intent is not left
            // open to any app.
            intent.setPackage("has.no.this.package");
         }

         // getIdentifier returns 0 when app_name is not defined, which selects the literal
         // fallback title.
         int titleRes = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
         String title = titleRes == 0 ? "Share to ..." : context.getString(titleRes);
         try {
            // Without a class name the user picks from a chooser; with one, the explicit component
            // is started directly. The Activity cast and the launch can throw, which is caught
            // below and reported as failure.
            if (TextUtils.isEmpty(targetClassName)) {
               ((Activity)context).startActivityForResult(Intent.createChooser(intent, title), SdkNGShareCompat.REQ_CODE_COPY);
            } else {
               ((Activity)context).startActivityForResult(intent, SdkNGShareCompat.REQ_CODE_COPY);
            }
            // Marked only after the launch call returned without throwing.
            sdkNGShareCompat.setmShareStarted(true);
         } catch (Throwable e) {
            UniSdkUtils.e(TAG, "" + e.getMessage());
            sdkNGShareCompat.shareFinished(false);
         }
      } catch (Exception e) {
         if (UniSdkUtils.isDebug) {
            e.printStackTrace();
         }
         UniSdkUtils.e(TAG, "onPostExecute -> e: " + e.getMessage());
      }
   }

   /**
    * "dir/pic.png" gives ".png". With no dot after the last slash, or a dot only at index 0, it
    * gives ".jpg"; "pic." gives ".".
    */
   private static String getSuffix(String image) {
      if (TextUtils.isEmpty(image)) return "";
      int idx = image.lastIndexOf(".");
      // Query strings stay attached: ".../pic.png?x=1" gives ".png?x=1".
      if (idx > 0 && idx > image.lastIndexOf("/") && idx < image.length()) return image.substring(idx);
      return ".jpg";
   }
}
