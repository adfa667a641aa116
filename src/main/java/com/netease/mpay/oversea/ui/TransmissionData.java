/*
 * Parcelable payloads passed between screens for login, payment, feedback, API login and
 * verification. Callbacks are not parcelled. Each payload stores its callback in a static map
 * keyed by the callback's hashCode and parcels only that integer id. The receiving side looks the
 * callback up again with getCallback. The ids resolve only in the process that registered them,
 * since the maps are static fields. Login, payment and feedback lookups leave the entry in place,
 * while ApiLoginData and VerifyWebData remove it on lookup.
 */
package com.netease.mpay.oversea.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.ActionType;
import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.LoginCallbackAdapter2;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Abstract, and with no members of its own besides the static callback maps, it groups the nested
 * payload types.
 */
public abstract class TransmissionData implements Serializable {

    /*login*/
    private static HashMap<Integer, LoginCallbackAdapter2> loginCallbacks
            = new HashMap<Integer, LoginCallbackAdapter2>();

    /**
     * A login request: action type, optional account, game parameter, login platform and flags.
     * Its setters return this for chaining.
     */
    public static class LoginData extends BaseData implements Parcelable {
        public final ActionType webType;
        public String account;
        public String gameParam;

        public LoginData(ActionType webType, LoginCallbackAdapter2 callback) {
            this(webType, null, callback);
        }

        public LoginData setGameParam(String gameParam) {
            this.gameParam = gameParam;
            return this;
        }

        public LoginData setRetryable(boolean status) {
            retryable = status;
            return this;
        }

        public static final Parcelable.Creator<LoginData> CREATOR
                = new Parcelable.Creator<LoginData>() {
            public LoginData createFromParcel(Parcel in) {
                return new LoginData(in);
            }

            public LoginData[] newArray(int size) {
                return new LoginData[size];
            }
        };

        /**
         * The write order must match the Parcel constructor exactly: base callbackId, account,
         * gameParam, webType, loginType, the three flags as 1/0 ints, then preferredType. The
         * enums go through writeSerializable, so they are read back by the cast in the
         * constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(account);
            dest.writeString(gameParam);
            dest.writeSerializable(webType);
            dest.writeSerializable(loginType);
            dest.writeInt(retryable ? 1 : 0);
            dest.writeInt(dialogEnabled ? 1 : 0);
            dest.writeInt(silent ? 1 : 0);
            dest.writeSerializable(preferredType);
        }

        /**
         * A null callback gives id -1. The field initializers declared further down (UNKNOWN
         * platforms, retryable true, dialogEnabled true, silent false) also apply here, because
         * Java runs them before the constructor body wherever they are declared.
         */
        public LoginData(ActionType webType, String account, LoginCallbackAdapter2 callback) {
            this.callbackId = registerCallback(callback);
            this.webType = webType;
            this.account = account;
        }

        /**
         * Reads in the same order writeToParcel writes. Every value read here replaces the
         * matching field initializer.
         */
        public LoginData(Parcel in) {
            super(in);
            account = in.readString();
            gameParam = in.readString();
            webType = (ActionType) in.readSerializable();
            loginType = (LoginPlatform) in.readSerializable();
            retryable = in.readInt() != 0;
            dialogEnabled = in.readInt() != 0;
            silent = in.readInt() != 0;
            preferredType = (LoginPlatform) in.readSerializable();
        }

        public LoginData setPreferredType(LoginPlatform type) {
            this.preferredType = type;
            return this;
        }

        public LoginPlatform getLoginType() {
            return loginType;
        }

        /**
         * Both true and false also turn dialogEnabled off, so this setter can never re-enable the
         * dialog.
         */
        public LoginData setSilent(boolean status) {
            silent = status;
            dialogEnabled = false;
            return this;
        }


        public LoginData setLoginType(LoginPlatform loginType) {
            this.loginType = loginType;
            return this;
        }

        public LoginPlatform loginType = LoginPlatform.UNKNOWN;
        public boolean retryable = true;
        public boolean dialogEnabled = true;
        public boolean silent = false;
        public LoginPlatform preferredType = LoginPlatform.UNKNOWN;

        /**
         * Looks up without removing, so repeated calls return the same callback while its entry
         * stays in the static map.
         */
        public LoginCallbackAdapter2 getCallback() {
            if (loginCallbacks != null) {
                return loginCallbacks.get(callbackId);
            }
            return null;
        }

        /**
         * The key is the callback's hashCode. Registering the same callback again overwrites its
         * own entry rather than adding a second one.
         */
        private int registerCallback(LoginCallbackAdapter2 callback) {
            if (callback != null) {
                loginCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }
    }
    /*}login*/

    /*payment*/
    private static HashMap<Integer, PaymentCallback> paymentCallbacks = new HashMap<Integer, PaymentCallback>();

    /**
     * A payment page URL plus the id of its payment callback.
     */
    public static class PaymentWebData extends BaseData implements Parcelable {
        public String url;

        public static final Parcelable.Creator<PaymentWebData> CREATOR
                = new Parcelable.Creator<PaymentWebData>() {
            public PaymentWebData createFromParcel(Parcel in) {
                return new PaymentWebData(in);
            }

            public PaymentWebData[] newArray(int size) {
                return new PaymentWebData[size];
            }
        };

        /**
         * callbackId is written twice, once by BaseData and once here. The Parcel constructor
         * reads both in the same order, and its second read sets the final value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(url);
            dest.writeInt(callbackId);
        }

        /**
         * Gets id -1 for a null callback, as in the other payload types.
         */
        public PaymentWebData(String url, PaymentCallback callback) {
            this.url = url;
            callbackId = registerCallback(callback);
        }

        public PaymentWebData(Parcel in) {
            super(in);
            url = in.readString();
            callbackId = in.readInt();
        }

        public PaymentCallback getCallback() {
            if (paymentCallbacks != null) {
                return paymentCallbacks.get(callbackId);
            }
            return null;
        }

        private int registerCallback(PaymentCallback callback) {
            if (callback != null) {
                paymentCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }
    }
    /*}payment*/

    /*feedback*/
    private static HashMap<Integer, FeedbackCallback> feedbackCallbacks = new HashMap<Integer, FeedbackCallback>();

    /**
     * Carries only a feedback callback id.
     */
    public static class FeedbackData extends BaseData implements Parcelable {

        public static final Parcelable.Creator<FeedbackData> CREATOR
                = new Parcelable.Creator<FeedbackData>() {
            public FeedbackData createFromParcel(Parcel in) {
                return new FeedbackData(in);
            }

            public FeedbackData[] newArray(int size) {
                return new FeedbackData[size];
            }
        };

        /**
         * Same double write of callbackId as PaymentWebData, and the Parcel constructor reads
         * both.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(callbackId);
        }

        public FeedbackCallback getCallback() {
            if (feedbackCallbacks != null) {
                return feedbackCallbacks.get(callbackId);
            }
            return null;
        }

        public FeedbackData(FeedbackCallback callback) {
            callbackId = registerCallback(callback);
        }

        private int registerCallback(FeedbackCallback callback) {
            if (callback != null) {
                feedbackCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        public FeedbackData(Parcel in) {
            super(in);
            callbackId = in.readInt();
        }
        /*}feedback*/
    }

    /**
     * Common base that parcels callbackId first. Every subclass's Parcel constructor must
     * therefore call super(in) before reading its own fields.
     */
    public static class BaseData implements Parcelable {
        protected int callbackId;

        public static final Parcelable.Creator<BaseData> CREATOR
                = new Parcelable.Creator<BaseData>() {
            public BaseData createFromParcel(Parcel in) {
                return new BaseData(in);
            }

            public BaseData[] newArray(int size) {
                return new BaseData[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        protected BaseData(Parcel in) {
            callbackId = in.readInt();
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(callbackId);
        }

        /**
         * Used by subclass constructors that set callbackId themselves. Without that, the id stays
         * 0.
         */
        public BaseData() {

        }
    }

    /**
     * Carries the id of a SyncApiAuthCallback from ApiLoginHandler.start to its onCreate.
     */
    public static class ApiLoginData extends BaseData implements Parcelable {
        public static final Parcelable.Creator<ApiLoginData> CREATOR
                = new Parcelable.Creator<ApiLoginData>() {
            public ApiLoginData createFromParcel(Parcel in) {
                return new ApiLoginData(in);
            }

            public ApiLoginData[] newArray(int size) {
                return new ApiLoginData[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Writes callbackId a second time after the BaseData copy. The Parcel constructor
            // reads both.
            dest.writeInt(callbackId);

        }

        /**
         * Removes the entry while returning it, so only the first call gets the callback and later
         * calls return null. ApiLoginHandler.onCreate calls it once per launch.
         */
        public SyncApiAuthCallback getCallback() {
            if (apiLoginCallbacks != null) {
                return apiLoginCallbacks.remove(callbackId);
            }
            return null;
        }

        public ApiLoginData(SyncApiAuthCallback callback) {
            callbackId = registerCallback(callback);
        }

        private int registerCallback(SyncApiAuthCallback callback) {
            if (callback != null) {
                apiLoginCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        /**
         * A map of its own, separate from the outer login map, so API login ids and LoginData ids
         * are looked up in different tables.
         */
        private static HashMap<Integer, SyncApiAuthCallback> apiLoginCallbacks = new HashMap<Integer, SyncApiAuthCallback>();


        protected ApiLoginData(Parcel in) {
            super(in);
            callbackId = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A verification page URL, its action type and the id of a VerifyPage callback.
     */
    public static class VerifyWebData extends BaseData implements Parcelable {
        public String url;
        public final ActionType webType;

        public VerifyWebData(String url, ActionType webType, VerifyPage.VerifyCallback callback) {
            this.url = url;
            // A null action type defaults to DYNAMIC_WEB, so this constructor never leaves webType
            // null.
            this.webType = webType == null ? ActionType.DYNAMIC_WEB : webType;
            callbackId = registerCallback(callback);
        }

        public static final Parcelable.Creator<VerifyWebData> CREATOR
                = new Parcelable.Creator<VerifyWebData>() {
            public VerifyWebData createFromParcel(Parcel in) {
                return new VerifyWebData(in);
            }

            public VerifyWebData[] newArray(int size) {
                return new VerifyWebData[size];
            }
        };

        /**
         * Only BaseData writes callbackId here. The Parcel constructor mirrors this by reading url
         * and then webType.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(url);
            dest.writeSerializable(webType);
        }


        public VerifyWebData(Parcel in) {
            super(in);
            url = in.readString();
            webType = (ActionType) in.readSerializable();
        }

        /**
         * Removes on lookup, so the callback is handed out once. It is package-private, unlike the
         * other getters.
         */
        VerifyPage.VerifyCallback getCallback() {
            if (verifyWebCallbacks != null) {
                return verifyWebCallbacks.remove(callbackId);
            }
            return null;
        }

        private static HashMap<Integer, VerifyPage.VerifyCallback> verifyWebCallbacks = new HashMap<Integer, VerifyPage.VerifyCallback>();

        private int registerCallback(VerifyPage.VerifyCallback callback) {
            if (callback != null) {
                verifyWebCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }
    }
}
