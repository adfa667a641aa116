/*
 * Shows a dialog that names the missing app and has download and cancel buttons; only the download
 * button has a listener, and it opens the app's store listing.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.netease.newspikeme.R;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.sharecompat.Alerter;

/** The share app is missing: a prompt that offers its store page. */
final class MarketJumper {
    private static final String TAG = "UniSDK share_compat";

    private MarketJumper() {
    }

    /**
     * appName is formatted into the message string; packageName is used only when the player taps
     * download.
     */
    static void onNoAppInstalledProcess(final Activity activity, String appName, final String packageName) {
        new Alerter(activity).showDialog(
                activity.getString(R.string.unishare_compat_noapp_title),
                activity.getString(R.string.unishare_compat_noapp_message, appName),
                activity.getString(R.string.unishare_compat_noapp_btn_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        open(activity, packageName);
                    }
                },
                activity.getString(R.string.unishare_compat_noapp_btn_cancel), null, null);
    }

    /** The store app's page, else the store's web page. */
    private static void open(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            UniSdkUtils.w(TAG, "no market app: " + e.getMessage());
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
