/*
 * Every method builds a LoginViewModel whose first argument is 0. create wraps the key in a plain
 * EntranceItem and attaches the listener, and createViewModel wraps it in an EmailPageRouter that
 * carries the callback and loginData's login type. createWithToken copies loginData into a
 * TOKEN-type LoginData that holds the token and sends it through create to the "loading" page.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.ui.LoginChannelFragment;
import com.netease.mpay.oversea.ui.TransmissionData;

/**
 * The models of the login pages that LoginChannelFragment shows: a page is named by its key
 * (PageClassResolver) and reports the user's choice to the channel listener.
 */
public abstract class LoginPageFactory {

    /**
     * Only pageKey varies in the EntranceItem. The listener is set on the model after it is built
     * rather than passed in.
     */
    public static LoginViewModel create(String pageKey, TransmissionData.LoginData loginData,
                                        LoginChannelFragment.LoginChannelListener listener) {
        LoginViewModel model = new LoginViewModel(0, new EntranceItem(pageKey, "", -1, "", 1, 2, "", "", "", "", "", true), loginData);
        model.channelListener = listener;
        return model;
    }

    /**
     * A login page whose entry carries the flow's callback: the e-mail pages by their hydra_email_*
     * key, any other key as PageClassResolver names it.
     */
    public static LoginViewModel createViewModel(String pageKey, TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return new LoginViewModel(0, new EmailPageRouter(pageKey, "", "", -1, "", loginData.getLoginType(), callback), loginData);
    }

    /** The loading page that logs in with the given token. */
    public static LoginViewModel createWithToken(TransmissionData.LoginData loginData, String token,
                                                 LoginChannelFragment.LoginChannelListener listener) {
        TransmissionData.LoginData tokenLogin = new TransmissionData.LoginData(loginData.webType, token, loginData.getCallback())
                .setLoginType(LoginPlatform.TOKEN);
        return create("loading", tokenLogin, listener);
    }
}
