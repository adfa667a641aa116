/*
 * A WebViewClient that forwards page lifecycle, request interception, load errors and renderer
 * loss to registered contracts through UniWebClientDispatchHolder, logging errors under a common
 * tag. The isPageFinished flag links onPageStarted and onPageFinished, so each started load passes
 * onPageFinished to contracts at most once. destroy is the teardown step: it sends
 * onWebViewDestroy to every contract and then drops them all.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UniWebViewClient extends WebViewClient {

    private static final String TAG = "UniWebViewClient";
    /**
     * Reset by onPageStarted and set by the first onPageFinished that follows it. Later
     * onPageFinished calls before the next start are logged but not forwarded.
     */
    boolean isPageFinished = false;

    /**
     * All defaults are no-ops or return null, so a contract overrides only the events it needs.
     */
    public interface UniWebViewClientContract {

        /**
         * onPageStarted
         *
         * @param view view
         * @param url url
         * @param faviconBitmap faviconBitmap
         */
        default void onPageStarted(WebView view, String url, Bitmap faviconBitmap) {}

        /**
         * onPageCommitVisible
         *
         * @param view view
         * @param url url
         */
        default void onPageCommitVisible(WebView view, String url) {}

        /**
         * onPageFinished
         *
         * @param view view
         * @param url url
         */
        default void onPageFinished(WebView view, String url) {}

        /**
         * shouldInterceptRequest
         *
         * @param view view
         * @param request request
         * @return WebResourceResponse
         */
        default WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returning null means this contract does not supply a response, and the next contract
            // is asked.
            return null;
        }

        /**
         * onReceivedError
         *
         * @param view view
         * @param request request
         * @param error error
         */
        default void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {}

        /**
         * onReceivedError (Deprecated)
         *
         * @param view view
         * @param errorCode errorCode
         * @param description description
         * @param failingUrl failingUrl
         */
        default void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        /**
         * onReceivedHttpError
         *
         * @param view view
         * @param request request
         * @param errorResponse errorResponse
         */
        default void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {}

        /**
         * onReceivedSslError
         *
         * @param view view
         * @param handler handler
         * @param error error
         */
        default void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {}

        /**
         * onRenderProcessGone
         *
         * @param view view
         * @param detail detail
         */
        default void onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {}

        /**
         * onWebViewDestroy
         */
        default void onWebViewDestroy() {}
    }

    private final UniWebClientDispatchHolder<UniWebViewClientContract> clientDispatchHolder = new UniWebClientDispatchHolder<>();

    public UniWebViewClient() {
    }

    public void addClientContract(UniWebViewClientContract clientContract) {
        clientDispatchHolder.addClientContract(clientContract);
    }

    public void removeClientContract(UniWebViewClientContract clientContract) {
        clientDispatchHolder.removeClientContract(clientContract);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap faviconBitmap) {
        super.onPageStarted(view, url, faviconBitmap);
        // Cleared before dispatch, so the coming onPageFinished for this load is forwarded again.
        isPageFinished = false;
        clientDispatchHolder.dispatchToClientContractsVoid("onPageStarted", uniWebViewClientContract -> uniWebViewClientContract.onPageStarted(view, url, faviconBitmap));
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Forwarded without calling super first, unlike the other overrides.
        clientDispatchHolder.dispatchToClientContractsVoid("onPageCommitVisible", uniWebViewClientContract -> uniWebViewClientContract.onPageCommitVisible(view, url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Logged on every call, including repeats that are not forwarded below.
        Log.i(TAG, "[UniWebViewPerformance]onPageFinished, view.getProgress(): " + view.getProgress() + ", url: " + url);
        if (!isPageFinished){
            isPageFinished = true;
            clientDispatchHolder.dispatchToClientContractsVoid("onPageFinished", uniWebViewClientContract -> uniWebViewClientContract.onPageFinished(view, url));
        }

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        // A non-null response from super takes priority, and contracts are asked only when it is
        // null. Otherwise the first contract returning non-null wins, and null lets the WebView
        // load the resource itself.
        WebResourceResponse uniResponse = super.shouldInterceptRequest(view, request);
        if (uniResponse != null) {
            return uniResponse;
        } else {
            return clientDispatchHolder.dispatchToClientContractsResult("shouldInterceptRequest", uniWebViewClientContract -> uniWebViewClientContract.shouldInterceptRequest(view, request));
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // WebResourceError's getErrorCode and getDescription need API 23, so below M neither the
        // log nor the contracts run for this overload.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.e(TAG, "[UniWebViewPerformance]onReceivedError, url: " + request.getUrl() + ", errorCode: " + error.getErrorCode() + ", description: " + error.getDescription());
            clientDispatchHolder.dispatchToClientContractsVoid("onReceivedError", uniWebViewClientContract -> uniWebViewClientContract.onReceivedError(view, request, error));
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(TAG, "[UniWebViewPerformance]onReceivedError (Deprecated), failingUrl: " + failingUrl + ", errorCode: " + errorCode + ", description: " + description);
        // This overload is forwarded on every API level, with no version check.
        clientDispatchHolder.dispatchToClientContractsVoid("onReceivedError (Deprecated)", uniWebViewClientContract -> uniWebViewClientContract.onReceivedError(view, errorCode, description, failingUrl));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Log.e(TAG, "[UniWebViewPerformance]onReceivedHttpError, url: " + request.getUrl() + ", errorResponse.statusCode: " + errorResponse.getStatusCode() + ", errorResponse.reasonPhrase: " + errorResponse.getReasonPhrase());
        clientDispatchHolder.dispatchToClientContractsVoid("onReceivedHttpError", uniWebViewClientContract -> uniWebViewClientContract.onReceivedHttpError(view, request, errorResponse));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // super runs before contracts are notified, and every contract receives the same
        // SslErrorHandler.
        super.onReceivedSslError(view, handler, error);
        Log.e(TAG, "[UniWebViewPerformance]onReceivedSslError, url: " + error.getUrl() + ", error: " + error.getPrimaryError());
        clientDispatchHolder.dispatchToClientContractsVoid("onReceivedSslError", uniWebViewClientContract -> uniWebViewClientContract.onReceivedSslError(view, handler, error));
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // detail.didCrash needs API 26, hence the check. Returning true unconditionally tells the
        // WebView the app handled the loss, so the app process keeps running and contracts must
        // cope with a dead WebView.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.e(TAG, "[UniWebViewPerformance]onRenderProcessGone, didCrash=" + detail.didCrash());
            clientDispatchHolder.dispatchToClientContractsVoid("onRenderProcessGone", uniWebViewClientContract -> uniWebViewClientContract.onRenderProcessGone(view, detail));
        }
        return true;
    }

    public void destroy() {
        Log.i(TAG, "[UniWebViewPerformance]destroy");
        // Contracts are notified before the list is cleared so each receives onWebViewDestroy.
        // After the clear, later events reach no contract until new ones are added.
        clientDispatchHolder.dispatchToClientContractsVoid("onWebViewDestroy", UniWebViewClientContract::onWebViewDestroy);
        clientDispatchHolder.clear();
    }
}
