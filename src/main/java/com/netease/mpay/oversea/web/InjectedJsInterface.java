/*
 * Receives page script requests: InjectedBridgeApi maps each bridge method name to the member of
 * the same name and passes the message's data string as the argument, while onProgress carries
 * load progress from the owner.
 */
package com.netease.mpay.oversea.web;

/** What a page's script asks of the app through the bridge, and the page's load progress. */
public interface InjectedJsInterface {
    void alert(String message);

    void saveToClipboard(String text);

    void screenShot();

    void closeWindow();

    void openLinkInNativeBrowser(String link);

    void toast(String message);

    void saveMigrateCode(String code);

    void getSDKToken();

    void postMsgToNative(String value);

    void onProgress(int progress);

    void onVerify(String token);

    void onUserLogin(String account);

    void onSetSpwd(String spwd);

    void onPNLogin(String pnInfo);

    void onReady();

    void onError(int errorCode, String message);
}
