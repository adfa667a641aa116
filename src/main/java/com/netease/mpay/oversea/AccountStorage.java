/*
 * Process-wide singleton that reads earlier logged-in accounts from two history stores, one in the
 * app and one on the SD card, and turns them into HistoryAccount objects. init must run before any
 * other method because it sets the context and creates both stores. hasAccounts and clearAccounts
 * work only through the stores' transferred flags, while getHistoryAccounts reads the in-app store
 * first.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AccountStorage {

	public static AccountStorage getInstance() {
		return InstanceHolder.instance;
	}

	public void init(Context context) {
		// The application context is preferred so the singleton does not keep a short-lived
		// context; the given context is used only when that returns null.
		mCtx = context.getApplicationContext();
		if (mCtx == null) {
			mCtx = context;
		}
		mAccountStoreApp = new HistoryAccountStore();
		mAccountStoreSdcard = new SdcardHistoryStore();
	}

	public boolean hasAccounts() {
		// Either store not yet transferred counts as having accounts.
		return (!mAccountStoreApp.hasTransferred(mCtx) || !mAccountStoreSdcard
				.hasTransferred(mCtx));
	}

	/**
	 * Nothing is deleted here: marking both stores transferred is what makes hasAccounts return
	 * false afterwards.
	 */
	public void clearAccounts() {
		mAccountStoreApp.setTransferred(mCtx);
		mAccountStoreSdcard.setTransferred(mCtx);
	}

	private AccountStorage() {
	}

	private abstract static class InstanceHolder {

		private final static AccountStorage instance = new AccountStorage();
	}

	private Context mCtx;
	private HistoryAccountStore mAccountStoreApp;
	private SdcardHistoryStore mAccountStoreSdcard;

	public List getHistoryAccounts() {
		Logger2.log("Boltrend_Storage Enter getHistoryAccounts...");
		List accounts = new ArrayList();
		List mAccountInfoInApp = mAccountStoreApp
				.getHistoryAccounts(mCtx);
		Logger2.log("Boltrend_Storage mAccountInfoInApp = "
				+ mAccountInfoInApp);
		// The SD-card store is read only when the in-app list is empty, so the two sources are
		// never merged.
		if (mAccountInfoInApp.isEmpty()) {
			List mAccountInfoInSdcard = mAccountStoreSdcard
					.getHistoryAccounts(mCtx);
			Logger2.log("Boltrend_Storage mAccountInfoInSdcard = "
					+ mAccountInfoInSdcard);
			mAccountInfoInApp = mAccountInfoInSdcard;
		}

		for (Iterator iterator = mAccountInfoInApp.iterator(); iterator
				.hasNext();) {
			LoginHistory.UserInfo ui = (LoginHistory.UserInfo) iterator
					.next();
			HistoryAccount account = new HistoryAccount(ui.uid, ui.token);
			// Entries whose uid/token pair fails isValid are dropped, so the result can be shorter
			// than the store's list.
			if (account.isValid()) {
				accounts.add(account);
			}
		}

		return accounts;
	}
}
