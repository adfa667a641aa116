/*
 * Shows the result page after an email flow, picking its tip text from the action type in
 * loginData. On confirm it closes the page host with the tab's server URL. For non-bind actions it
 * then calls the tab config's onSuccess with the tab's app id and app secret. For bind actions it
 * sends a close-view event to the dialog, but only when the server URL is empty or equals the
 * literal text loading.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginResultHandler;

public class EmailLoginResultFragment extends BaseFragment {

  private void onConfirmClick() {
    checkLoginResult();
  }

  /**
   * finish runs first on every path, so the page is closed before the success or close-view call.
   */
  private void checkLoginResult() {
    String serverUrl = ((PlatformEntry) tab).getServerUrl();
    pageHost.finish(serverUrl);
    if (!ActionType.isBindAction(loginData.webType)) {
      ((PlatformEntry) tab).getConfig().onSuccess(((PlatformEntry) tab).getAppId(), ((PlatformEntry) tab).getAppSecret(), null);
    } else {
      if (TextUtils.isEmpty(serverUrl) || serverUrl.equals("loading")) {
        dialog.handleCloseView(new LoginResultHandler.CloseViewEvent(true), loginData.getCallback());
      }
    }
  }

  @Override
  public String getTrackName() {
    return null;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_login_result, container, false);

    final TextView title = (TextView) root.findViewById(R.id.netease_mpay_oversea__title_bar_title);
    title.setText(pageParam.getTitle());

    final TextView tips = (TextView) root.findViewById(R.id.netease_mpay_oversea__tips);
    // A disabled BIND_USER gets the upgrade text. The reset text covers the reset, ticket, switch,
    // login-bind and login types. Any other type is first marked enabled here, as a side effect,
    // and then given the generic success text.
    if (ActionType.BIND_USER == loginData.webType && !loginData.webType.enabled) {
      tips.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__security_email_upgrade_success));
    } else if (ActionType.BIND_RESET_PWD == loginData.webType || ActionType.BIND_WITH_TICKET == loginData.webType
        || ActionType.SWITCH_ACCOUNT == loginData.webType) {
      tips.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_reset_success));
    } else if(ActionType.LOGIN_BIND == loginData.webType || ActionType.LOGIN == loginData.webType){
      tips.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_reset_success));
    } else {
      loginData.webType.setEnabled(true);
      tips.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_success));
    }

    final Button positive = (Button)root.findViewById(R.id.netease_mpay_oversea__positive_button);
    // Bind actions relabel the button with the confirm text, and other actions keep the label from
    // the layout.
    if(ActionType.isBindAction(loginData.webType)){
      positive.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure));
    }
    positive.setOnClickListener(new UiUtils.DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View view) {
        onConfirmClick();
      }
    });
    return root;
  }

}
