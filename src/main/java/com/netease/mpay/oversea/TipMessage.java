/*
 * Builds a tip message with an optional account suffix. The Builder takes the message text or a
 * string resource, and setSuffix forms "(#account-lifespan)" from the device store of the
 * builder's user id. build stores the message with the suffix appended, and also keeps the suffix
 * on its own.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.text.TextUtils;

public class TipMessage {
    private String message;
    private String suffix;

    public String getSuffix() {
        return suffix;
    }

    private TipMessage(String m) {
        this.message = m;
    }

    public String getMessage() {
        return this.message;
    }

    static public class Builder {
        private String userId;

        private String message;
        private String suffix;

        public Builder(String userId) {
            this.userId = userId;
            this.message = "";
            this.suffix = "";
        }

        /**
         * An empty message gives "" even when a suffix is set. Otherwise the two are joined:
         * "Failed" with "(#abc-30)" gives "Failed(#abc-30)".
         */
        private String buildMessage() {
            if (TextUtils.isEmpty(this.message)) {
                return "";
            } else {
                return this.message + this.suffix;
            }
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null or finishing activity leaves the current message unchanged.
         */
        public Builder setMessageRes(Activity activity, int res) {
            if (activity == null || activity.isFinishing()) {
                return this;
            }

            this.message = PluginHelper.getString(activity, res);
            return this;
        }

        /**
         * Account "abc" with lifespan 30 gives "(#abc-30)", the account alone gives "(#abc)", and
         * the lifespan alone gives "(#30)". With neither, the suffix is left as it was, empty by
         * default. The device store is read only when the builder's userId is non-empty.
         */
        public Builder setSuffix(Activity activity, Integer usefulLifeSpan) {
            if (activity == null || activity.isFinishing()) {
                return this;
            }

            SecureBundle bundle = null;
            if (!TextUtils.isEmpty(userId)) {
                bundle = new AccountInfoRequest(activity, this.userId).getDeviceStore().loadDevice();
            }

            String accountId = (bundle != null && !TextUtils.isEmpty(bundle.userId)) ? bundle.userId : "";

            if (usefulLifeSpan == null && TextUtils.isEmpty(accountId)) {
                return this;
            }

            StringBuilder sb = new StringBuilder("(#");

            if (!TextUtils.isEmpty(accountId)) {
                sb.append(accountId);
            }

            if (usefulLifeSpan != null) {
                if (!TextUtils.isEmpty(accountId)) {
                    sb.append("-");
                }

                sb.append(String.valueOf(usefulLifeSpan));
            }

            sb.append(")");

            this.suffix = sb.toString();
            return this;
        }

        /**
         * The built object gets the suffix built here placed in its suffix field.
         */
        public TipMessage build() {
            // getSuffix returns the suffix even when it was left out of the message because the
            // message was empty.
            TipMessage tipMessage = new TipMessage(this.buildMessage());
            tipMessage.suffix = this.suffix;
            return tipMessage;
        }
    }
}
