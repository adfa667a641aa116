/*
 * Runs Play's in-app review in two asynchronous steps. requestReviewFlow obtains a ReviewInfo,
 * then launchReviewFlow shows it on the activity context. The game gets exactly one reply per
 * requestReview call.
 */
package com.netease.ntunisdk.func;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

/** In-app review: "requestReview" asks Play for a review flow and shows it. */
public class FuncReview implements FuncInterface {
    private static final String TAG = "SdkPlayCore Review";
    private SdkBase sdk;
    /**
     * Cast to Activity when the flow is launched, so it must be one.
     */
    private Context context;
    private ReviewManager manager;

    @Override
    public void onCreate(SdkBase sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
        manager = ReviewManagerFactory.create(context);
    }

    @Override
    public void extendFunc(final JSONObject json) {
        // Other methodIds are ignored without a reply.
        if (!"requestReview".equals(json.optString("methodId"))) {
            return;
        }
        manager.requestReviewFlow().addOnCompleteListener((Task<ReviewInfo> request) -> {
            if (!request.isSuccessful()) {
                UniSdkUtils.w(TAG, "requestReviewFlow: " + request.getException());
                // A failed request answers respCode 1 with the exception string, and the flow is
                // never shown.
                FuncInterface.reply(sdk, json, 1, String.valueOf(request.getException()));
                return;
            }
            // Play does not tell whether the user reviewed: the flow's end is the answer.
            manager.launchReviewFlow((Activity) context, request.getResult())
                    .addOnCompleteListener(flow -> FuncInterface.reply(sdk, json, 0, "review flow finished"));
        });
    }
}
