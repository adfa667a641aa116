/*
 * Shows the start-a-new-game page for guest play and, on confirm, sends a guest login request with
 * request code 27 through the presenter. The tap handler reads the login stored for the current
 * game to pick a path. With no stored account the request is sent at once. A guest or unknown-type
 * account goes through runAction, and any other account type goes through showConfirmDialog first.
 * The result of that request comes back in onActivityResult under the same code 27, where a
 * successful login moves the page host to a login model flagged as a new guest.
 */
package com.netease.mpay.oversea;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;

public class CreateNewGuestFragment extends BaseFragment {
    private LoginInfo guestInfo;

    @Override
    public String getTrackName() {
        return "create_new_guest";
    }

    @Override
    public void onPause() {
        // Refreshed on pause; the click handler reads the stored login again when tapped.
        guestInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__new_guest, container, false);
        ((TextView)view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(pageParam.getTitle());

        // Read here so the field holds a value as soon as the view exists; the click handler reads
        // it again before using it.
        guestInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();

        ((TextView)view.findViewById(R.id.netease_mpay_oversea__new_guest_tips)).setText(PluginHelper.getString(activity,
                R.string.netease_mpay_oversea__start_new_game_tips));

        Button confirmBtn = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        UiUtils.setRippleBackground(confirmBtn.getBackground(), confirmBtn);
        confirmBtn.setText(PluginHelper.getString(activity,
                R.string.netease_mpay_oversea__confirm_continue));
        // Debounced so a quick double tap does not send two login requests.
        confirmBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // Re-read on each tap so that an account switched or removed since the view was
                // built decides the path.
                guestInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Request code 27 must match the check in onActivityResult, or the result
                        // of this request is not handled there.
                        presenter.send(new LoginRequestConfig(27, LoginPlatform.GUEST,
                                new TransmissionData.LoginData(ActionType.START_NEW_GAME, null)));
                    }
                };
                // An account with neither uid nor token counts as no account, so the new game
                // starts without any prompt.
                if(guestInfo == null ||
                    (TextUtils.isEmpty(guestInfo.uid) && TextUtils.isEmpty(guestInfo.token))) {
                    runnable.run();
                    return;
                }

                if (LoginPlatform.GUEST == guestInfo.type || LoginPlatform.UNKNOWN == guestInfo.type) {
                    runAction(runnable, ActionType.START_NEW_GAME);
                } else {
                    // An account of another platform is stored, so the request waits on
                    // showConfirmDialog, which is also given that account.
                    showConfirmDialog(runnable, guestInfo);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the guest request sent from the click handler are handled here.
        if(27 == requestCode) {
            LoginResultHandler.ResultEvent result = dialog.parseResult(data);
            // A missing or cancelled result leaves the page as it is; any other result is passed
            // to the callback, and a login success navigates first.
            if(result != null && LoginResultHandler.EventType.CANCEL != result.type) {
                if(LoginResultHandler.EventType.LOGIN_SUCCESS == result.type) {
                    LoginViewModel model = LoginViewModel.newLoginModel(loginData);
                    model.setNewGuest(true);
                    pageHost.navigate(model);
                }
                dialog.finishWithResult(result, loginData.getCallback());
            }
        }
    }
}
