/*
 * Builds the step models of the account-security flows as small state machines over integer step
 * types. Each create method makes the first LoginViewModel of a flow from a synthetic EntranceItem
 * and attaches the given click handler. nextStep maps the current step to the next one and carries
 * the model's gameId and channel forward. isValidState accepts every step type that these methods
 * produce.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import com.netease.mpay.oversea.ui.TransmissionData;

public abstract class SecurityFlowFactory {
	/**
	 * Starts the 101 → 102 → 103 flow: enter a code, then show the result once the user store is
	 * marked as security verified.
	 */
	static LoginViewModel createSafeMailSetting(Context context, TransmissionData.LoginData loginData, LoginViewModel.LoginClickHandler clickHandler) {
		EntranceItem item = settingItem(context, "security_email", 101, PluginHelper.getString(context, R.string.netease_mpay_oversea__safe_mail_setting));
		LoginViewModel model = new LoginViewModel(101, item, loginData);
		model.loginHandler = clickHandler;
		return model;
	}

	/**
	 * Starts the 111 → 112 → 113 → 114 → 115 flow: verify a code, enter a new mail, verify a code
	 * again, and show the result.
	 */
	static LoginViewModel createRestoreAccount(Context context, TransmissionData.LoginData loginData, LoginViewModel.LoginClickHandler clickHandler) {
		EntranceItem item = modifyItem(context);
		LoginViewModel model = new LoginViewModel(111, item, loginData);
		model.loginHandler = clickHandler;
		return model;
	}

    public static LoginViewModel createUnbind(Context context, TransmissionData.LoginData loginData, LoginViewModel.LoginClickHandler clickHandler) {
        // Starts the 141 → 143 → 145 flow with a null gameId. Its item type 141 is carried into
        // the code step.
        EntranceItem item = settingItem(context, null, 141, PluginHelper.getString(context, R.string.netease_mpay_oversea__safe_mail_setting));
        LoginViewModel model = new LoginViewModel(141, item, loginData);
        model.loginHandler = clickHandler;
        return model;
    }

    public static LoginViewModel createInheritVerify(Context context, TransmissionData.LoginData loginData, LoginViewModel.LoginClickHandler clickHandler) {
        // Starts the 142 → 144 → 145 flow with a null gameId, which reaches the same result step
        // as the unbind flow.
        EntranceItem item = settingItem(context, null, 142, PluginHelper.getString(context, R.string.netease_mpay_oversea__inherit_verify));
        LoginViewModel model = new LoginViewModel(142, item, loginData);
        model.loginHandler = clickHandler;
        return model;
    }

	/**
	 * Starts the 121 → 122 → 123 flow, which ends at the password step without setting the
	 * verified flag.
	 */
	public static LoginViewModel createRestoreFlow(Context context, TransmissionData.LoginData loginData, LoginViewModel.LoginClickHandler clickHandler) {
		EntranceItem item = restoreAccountItem(context);
		LoginViewModel model = new LoginViewModel(121, item, loginData);
		model.loginHandler = clickHandler;
		return model;
	}

	/**
	 * Starts the 131 → 132 → 133 flow, which marks the user as verified at step 132.
	 */
	static LoginViewModel createUnbindFlow(Context context, TransmissionData.LoginData loginData, LoginViewModel.LoginClickHandler clickHandler) {
		EntranceItem item = unbindItem(context);
		LoginViewModel model = new LoginViewModel(131, item, loginData);
		model.loginHandler = clickHandler;
		return model;
	}



	private static EntranceItem restoreAccountItem(Context context) {
		return createItem("restore_account","security_email", PluginHelper.getString(context, R.string.netease_mpay_oversea__safe_mail_retrieving), 121);
	}

    private static EntranceItem settingItem(Context context, String gameId, int type, String channel) {
        return createItem("setting", gameId, channel, type);
    }

	private static EntranceItem unbindItem(Context context) {
		return createItem("unbind","security_email", PluginHelper.getString(context, R.string.netease_mpay_oversea__safe_mail_unbind), 121);
	}

	private static EntranceItem modifyItem(Context context) {
		return createItem("modify","security_email", PluginHelper.getString(context, R.string.netease_mpay_oversea__safe_mail_edit), 111);
	}

	/**
	 * gameId becomes the item's parentKey and channel becomes its text, with status 1, open method
	 * 2, forceShow true and empty icons and URL.
	 */
	private static EntranceItem createItem(String key, String gameId, String channel, int type) {
		return new EntranceItem(key, gameId, type, channel, 1, 2, "", "", "", "", "", true);
	}

	/**
	 * The new model gets no loginHandler here. Terminal types 103, 115, 123, 133 and 145, and any
	 * unknown type, fall through to null.
	 */
	static LoginViewModel nextStep(LoginViewModel model, TransmissionData.LoginData loginData) {
		switch (model.type) {
			case 101: {
				EntranceItem item = createItem("security_input_code",model.gameId,model.channel,0);
				return new LoginViewModel(102, item, loginData);
			}
			case 102: {
				SdkContext.getUserStore().setSecurityVerified(true);
				EntranceItem item = createItem("security_result",model.gameId,model.channel,0);
				return new LoginViewModel(103, item, loginData);
			}
			case 141:
				// Steps 141 and 142 keep their own number as the item type, while the other code
				// steps use 0.
				return new LoginViewModel(143, createItem("security_input_code",model.gameId, model.channel, 141),loginData);
			case 142:
				return new LoginViewModel(144, createItem("security_input_code",model.gameId, model.channel, 142),loginData);
			// The 141 branch reaches 143 and the 142 branch reaches 144; both lead to the result step.
			case 143:
			case 144: {
				SdkContext.getUserStore().setSecurityVerified(true);
				EntranceItem item = createItem("security_result",model.gameId,model.channel,0);
				return new LoginViewModel(145, item, loginData);
			}
			case 111: {
				EntranceItem item = createItem("security_input_code",model.gameId,model.channel,0);
				return new LoginViewModel(112, item, loginData);
			}
			case 112: {
				EntranceItem item = createItem("security_input_mail",model.gameId,model.channel,0);
				return new LoginViewModel(113, item, loginData);
			}
			case 113:{
				EntranceItem item = createItem("security_input_code",model.gameId,model.channel,0);
				return new LoginViewModel(114, item, loginData);
			}
			case 114: {
				SdkContext.getUserStore().setSecurityVerified(true);
				EntranceItem item = createItem("security_result",model.gameId,model.channel,0);
				return new LoginViewModel(115, item, loginData);
			}
			case 121: {
				EntranceItem item = createItem("security_input_code", model.gameId, model.channel, 0);
				return new LoginViewModel(122, item, loginData);
			}
			case 122: {
				// The password step sets parentKey to security_email instead of carrying
				// model.gameId forward.
				EntranceItem item = createItem("restore_set_pwd","security_email", model.channel, 123);
				return new LoginViewModel(123, item, loginData);
			}
			case 131: {
				EntranceItem item = createItem("security_input_code",model.gameId,model.channel,0);
				return new LoginViewModel(132, item, loginData);
			}
			case 132: {
				SdkContext.getUserStore().setSecurityVerified(true);
				EntranceItem item = createItem("security_result",model.gameId,model.channel,0);
				return new LoginViewModel(133, item, loginData);
			}
		}
		return null;
	}

	/**
	 * A null key or any other key gives 0. The value 100 for security_email is not itself a step
	 * that isValidState accepts.
	 */
	public static int securityTypeOf(String key) {
		if (null != key && key.equals("security_email")) {
			return 100;
		}
		if (null != key && key.equals("restore_account")) {
			return 121;
		}


		return 0;
	}

	/**
	 * Lists every step type of the security flows.
	 */
	public static boolean isValidState(int type) {
		// Terminal result steps count as valid, but 0 and 100 do not.
		switch (type) {
			case 101:
			case 102:
			case 103:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 121:
			case 122:
			case 123:
			case 131:
			case 132:
			case 133:
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
				return true;
			default:
				return false;
		}
	}

}
