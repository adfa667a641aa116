/*
 * Shows an email entry page. Its submit button trims and checks the address, saves it under the
 * account key, sets it as the tab's credentials and then starts a ModeLoginTask. For bind-type
 * actions the task carries the uid and token of the currently stored login; for any other action
 * it runs in alternate mode. Both paths show a progress dialog while the request runs. On success
 * they navigate to the session built for hydra_email_verify from the tab's server URL, and on
 * error they dismiss the dialog and pass the error to handleResult.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class EmailLoginFragment2 extends BaseFragment {

  private static final String ACCOUNT_KEY = "account";

  /**
   * Both branches build the same callback and differ only in how the task is set up. A bind action
   * needs a stored current login, so when none exists the method returns before showing a dialog
   * or sending a request.
   */
  private void requestTicket(final String account) {
    if (ActionType.isBindAction(loginData.webType)) {
      LoginInfo info = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
      if (info == null) {
        return;
      }

      // The dialog opens before execute, and each callback dismisses it first, so it closes on
      // both success and error.
      ProgressDialogManager.getInstance().getDialog(activity);
      ModeLoginTask modeLoginTask = new ModeLoginTask(activity, account, loginData.webType, true, new RequestCallback<StringResult>() {
        @Override
        public void onSuccess(StringResult loginInfoBase) {
          ProgressDialogManager.getInstance().dismiss();
          pageHost.navigate(LoginSessionBuilder.build(activity, "hydra_email_verify", ((PlatformEntry) tab).getServerUrl(), loginData, ((PlatformEntry) tab)));
        }

        @Override
        public void onError(int retCode, ErrorInfo error) {
          ProgressDialogManager.getInstance().dismiss();
          handleResult(error);
        }
      })
          .withCredentials(info.uid, info.token);
      modeLoginTask.execute();
    } else {
      ProgressDialogManager.getInstance().getDialog(activity);
      ModeLoginTask modeLoginTask = new ModeLoginTask(activity, account, loginData.webType, true, new RequestCallback<StringResult>() {
        @Override
        public void onSuccess(StringResult loginInfoBase) {
          ProgressDialogManager.getInstance().dismiss();
          pageHost.navigate(LoginSessionBuilder.build(activity, "hydra_email_verify", ((PlatformEntry) tab).getServerUrl(), loginData, ((PlatformEntry) tab)));
        }

        @Override
        public void onError(int retCode, ErrorInfo error) {
          ProgressDialogManager.getInstance().dismiss();
          handleResult(error);
        }
      })
          .useAlternateMode();
      modeLoginTask.execute();
    }
  }

  private void submitEmail(String email) {
    requestTicket(email);
  }

  /**
   * Handles back by moving the page host back, and returns true in every case.
   */
  @Override public boolean allowsBack() {
    pageHost.back();
    return true;
  }

  @Override public String getTrackName() {
    return null;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_password, container, false);

    final ImageView btnBack = (ImageView) root.findViewById(R.id.netease_mpay_oversea__title_bar_back);
    btnBack.setOnClickListener(new UiUtils.DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View view) {
        pageHost.back();
      }
    });
    // The back arrow shows only when a previous page tag exists.
    btnBack.setVisibility(pageParam.previousTag == null ? View.GONE : View.VISIBLE);

    final TextView title = (TextView) root.findViewById(R.id.netease_mpay_oversea__title_bar_title);
    title.setText(pageParam.getTitle());

    final EditText emailEdit = (EditText) root.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
    // Prefills the field with the value stored under the account key, which the submit handler
    // writes.
    emailEdit.setText(getString(ACCOUNT_KEY));
    editTexts.add(emailEdit);
    final ImageView deleteButton = (ImageView) root.findViewById(R.id.netease_mpay_oversea__email_delete);
    deleteButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
      @Override
      public void onDebouncedClick(final View view) {
        emailEdit.setText("");
      }
    });
    // Starts hidden, and the watcher below updates it. Typing one character gives length 1 and
    // shows the button, while clearing gives length 0 and hides it. The watcher is attached after
    // the prefill above, so a prefilled address leaves the button hidden until the text next
    // changes.
    deleteButton.setVisibility(View.GONE);
    emailEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          deleteButton.setVisibility(View.VISIBLE);
        } else {
          deleteButton.setVisibility(View.GONE);
        }
      }
    });


    final Button submitButton = (Button) root.findViewById(R.id.netease_mpay_oversea__positive_button);
    submitButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
      @Override
      public void onDebouncedClick(final View view) {
        // Because of the trim, input made only of spaces counts as empty and gets the input-tips
        // toast instead of the format-error toast.
        final String account = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
          showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
          return;
        }
        if (!SdkUtils.isValidEmail(account)) {
          showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
          return;
        }
        // The address is stored and set on the tab, with a null second value, before the request
        // starts, so both are in place whatever the request's outcome.
        putStored(ACCOUNT_KEY, account);
        ((PlatformEntry) tab).setCredentials(account, null);
        submitEmail(account);
      }
    });

    return root;
  }

}
