/*
 * A WebChromeClient that fans three WebView callbacks out to registered contracts through a
 * UniWebClientDispatchHolder. Progress updates reach every contract. Console messages and
 * JavaScript prompts go to contracts in registration order until one returns true; that
 * interception is logged and true is returned to the WebView. Contracts override only the default
 * methods they care about.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.webkit;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class UniWebChromeClient extends WebChromeClient {

    private static final String TAG = "UniWebChromeClient";

    /**
     * Every default here does nothing or returns false, so a contract that does not override a
     * method never intercepts that event.
     */
    public interface UniWebChromeClientContract {

        /**
         * 处理 onProgressChange
         *
         * @param view       view
         * @param newProgress newProgress
         */
        default void onProgressChanged(WebView view, int newProgress) {
        }

        /**
         * 处理 onConsoleMessage
         *
         * @param consoleMessage consoleMessage
         * @return 是否拦截
         */
        default boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }

        /**
         * 处理 onJsPrompt
         *
         * @param view          view
         * @param url           url
         * @param message       message
         * @param defaultValue  defaultValue
         * @param result        result
         * @return 是否拦截
         */
        default boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return false;
        }
    }

    private final UniWebClientDispatchHolder<UniWebChromeClientContract> clientDispatchHolder = new UniWebClientDispatchHolder<>();

    public UniWebChromeClient() {
    }

    public void addClientContract(UniWebChromeClientContract clientContract) {
        clientDispatchHolder.addClientContract(clientContract);
    }

    public void removeClientContract(UniWebChromeClientContract clientContract) {
        clientDispatchHolder.removeClientContract(clientContract);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Runs after super and reaches every contract. An exception in one contract is logged by
        // the holder and does not stop the others.
        clientDispatchHolder.dispatchToClientContractsVoid("onProgressChanged", uniWebChromeClientContract ->
            uniWebChromeClientContract.onProgressChanged(view, newProgress));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // super is not called. When no contract returns true the result is false, which leaves the
        // message to the WebView's default handling.
        return clientDispatchHolder.dispatchToClientContractsBool("onConsoleMessage", uniWebChromeClientContract -> {
            if (uniWebChromeClientContract.onConsoleMessage(consoleMessage)) {
                Log.i(TAG, "[UniWebViewPerformance]onConsoleMessage(message='" + consoleMessage.message() + "') intercept by " + uniWebChromeClientContract.getClass().getSimpleName());
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The first contract returning true stops dispatch and takes over the JsPromptResult, so
        // it must confirm or cancel it. When all return false, the WebView shows its default
        // prompt.
        return clientDispatchHolder.dispatchToClientContractsBool("onJsPrompt", uniWebChromeClientContract -> {
            if (uniWebChromeClientContract.onJsPrompt(view, url, message, defaultValue, result)) {
                Log.i(TAG, "[UniWebViewPerformance]onJsPrompt(message='" + message + "') intercept by " + uniWebChromeClientContract.getClass().getSimpleName());
                return true;
            } else {
                return false;
            }
        });
    }
}
