/*
 * Base for one server API call: a subclass passes in its HTTP method code and path, supplies its
 * own form parameters through buildParams and turns the server's JSON into a result in
 * parseResponse. getUrl, getHttpMethod, buildHeaders and getParams give what is needed to send the
 * request, and execute takes the HTTP response afterwards. execute first passes the body to
 * parseResult, which reads the server's code field, may run a verification page and re-check its
 * answer, and throws for error codes. Only a body that passes is parsed as a JSON object and
 * handed to parseResponse. getCommonParams builds a separate list of shared device, game and
 * tracking fields.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;
import com.netease.mpay.oversea.trackers.TrackerConsts;
import com.netease.mpay.oversea.ui.VerifyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ApiRequest2 {

    protected int httpMethod;
    protected String apiPath;

    public ApiRequest2(int method, String apiPath) {
        this.httpMethod = method;
        this.apiPath = apiPath;
    }

    /**
     * Strict readers: getJsonObject and getString throw JSONException when the key is missing, and
     * neither they nor getJsonArray or optJsonObject accept a null root.
     */
    protected static JSONObject getJsonObject(JSONObject root, String key) throws JSONException {
        return root.getJSONObject(key);
    }

    protected static String getString(JSONObject root, String key) throws JSONException {
        return root.getString(key);
    }

    /**
     * A null root or a missing key gives false.
     */
    protected static boolean getBoolean(JSONObject root, String key) {
        return root != null && root.optBoolean(key, false);
    }

    protected static JSONArray getJsonArray(JSONObject root, String key) {
        return root.optJSONArray(key);
    }

    protected static JSONObject optJsonObject(JSONObject root, String key) {
        return root.optJSONObject(key);
    }

    /**
     * Returns null, not an empty string, for a null root or a missing key, so callers must
     * null-check the result.
     */
    protected static String optString(JSONObject root, String key) {
        if (root == null) {
            return null;
        }
        return root.optString(key, null);
    }

    /**
     * These three return the given default when the root is null or the key is absent; parseResult
     * uses optIntOrDefault with -1 for a missing alert_type.
     */
    protected static String optStringOrDefault(JSONObject root, String key, String defaultValue) {
        if (root == null) {
            return defaultValue;
        }
        return root.optString(key, defaultValue);
    }

    protected static int optIntOrDefault(JSONObject root, String key, int defaultValue) {
        if (root == null) {
            return defaultValue;
        }
        return root.optInt(key, defaultValue);
    }

    protected static boolean optBooleanOrDefault(JSONObject root, String key, boolean defaultValue) {
        if (root == null) {
            return defaultValue;
        }
        return root.optBoolean(key, defaultValue);
    }

    /**
     * Hook for subclasses; when it returns true, execute skips the code check in parseResult and
     * hands parseResponse an empty JSON object instead of the body.
     */
    protected boolean shouldSkipRequest() {
        return false;
    }


    /**
     * Sets the form-encoded content type, the locale tag and a user agent of package/version, the
     * fixed SDK tag and (model;API level). If reading the build or package details throws, the
     * user agent falls back to the fixed tag alone.
     */
    public HashMap buildHeaders(Context context) {
        HashMap map = new HashMap();
        map.put("Content-Type", "application/x-www-form-urlencoded");
        map.put("Accept-Language", getLanguageTag());

        try {
            String modelName = Build.MODEL;
            String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
            String packageInfo = SdkContext.getInstance().getActivityHelper().getPackageName() + "/" +
                    SdkContext.getInstance().getActivityHelper().getVersionName();
            String extInfo = "ExampleMobileGame/a3.19.1";
            // Model names longer than 50 characters are cut to their first 50, so a 60-character
            // model keeps characters 0 to 49.
            String phoneInfo = "(" + (modelName.length() > 50 ? modelName.substring(0, 50) : modelName) + ";" + sdkVersion + ")";
            map.put("User-agent", packageInfo + " " + extInfo + " " + phoneInfo);
        } catch (Exception e) {
            map.put("User-agent", "ExampleMobileGame/a3.19.1");
        }
        return map;
    }

    /**
     * Trims and lower-cases the default locale's language and country into language-country, so
     * en_US gives en-us; if either part is empty, as for a locale with only a language, the fixed
     * zh-cn is returned.
     */
    protected String getLanguageTag() {
        Locale locale = Locale.getDefault();
        String result = "zh-cn";
        if (locale == null) {
            return result;
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if ((language != null) && (country != null)) {
            String l = language.trim().toLowerCase();
            String c = country.trim().toLowerCase();
            if ((l != null) && (!l.equals("")) && (c != null) && (!c.equals(""))) {
                result = l + "-" + c;
            }
        }
        return result;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public String getUrl() {
        // Plain concatenation with no separator added, so the path must carry its own leading
        // slash, as in /api/users/roles.
        return SdkContext.getSettings().host + apiPath;
    }

    /**
     * Returns only the subclass's own parameters; the shared fields from getCommonParams are not
     * merged here.
     */
    public ArrayList getParams(Context context) {
        return buildParams(context);
    }

    /**
     * Exceptions from parseResult propagate unchanged; a body that is not a JSON object, or one
     * that parseResponse cannot read, becomes RequestException 10004.
     */
    public Object execute(Activity activity, HttpResponse response) throws ActionException, HttpRequestHelper.RequestException {
        ErrorInfo error = new ErrorInfo();
        try {
            String cerResult = shouldSkipRequest() ? "{}" : parseResult(activity, new String(response.body));
            String result;
            // Falls back to the raw body if parseResult yields an empty string.
            if (TextUtils.isEmpty(cerResult)) {
                result = new String(response.body);
            } else {
                result = cerResult;
            }

            // The cast throws ClassCastException when the top-level value is an array or a bare
            // value, which the catch below maps to 10004.
            JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
            return parseResponse(activity, json);
        } catch (ClassCastException e) {
            throw new HttpRequestHelper.RequestException(10004, null);
        } catch (JSONException e) {
            throw new HttpRequestHelper.RequestException(10004, null);
        }
    }

    /**
     * Fields are added in a fixed order; game_id, cp, debug_mode, cv, time_offset, lang, ci,
     * ext_ci and ci_code are always present, while the others are added only when their value is
     * non-empty.
     */
    public ArrayList getCommonParams(Context context, String gameId) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("game_id", gameId));
        params.add(new NameValuePair("cp", "a"));
        params.add(new NameValuePair("debug_mode", BooleanFormat.toFlag(SdkContext.getInstance().isDebug())));
        params.add(new NameValuePair("cv", "3.19.1"));
        String version = SdkContext.getInstance().getActivityHelper().getVersionName();
        if (SdkContext.getInstance().isTestEnv()) {
            params.add(new NameValuePair("gas_env", "test"));
        }
        if (!TextUtils.isEmpty(version)) {
            params.add(new NameValuePair("gv", version));
        }
        String jfGameId = SdkContext.getInstance().getJfGameId();
        if (!TextUtils.isEmpty(jfGameId)) {
            params.add(new NameValuePair("jf_game_id", jfGameId));
        }
        String timeZone = SdkUtils.getTimeZoneId();
        if (!TextUtils.isEmpty(timeZone)) {
            params.add(new NameValuePair("time_zone", timeZone));
        }
        params.add(new NameValuePair("time_offset", SdkUtils.getTimeZoneOffset()));
        params.add(new NameValuePair("lang", LoginAvailability.getLanguageRegion2()));
        String channel = SdkContext.getInstance().getChannel();
        if (!TextUtils.isEmpty(channel)) {
            params.add(new NameValuePair("app_channel", channel));
        }
        // Uses the stored UDID as ci, or the channel fallback when it is null or empty.
        String ci = SdkContext.getInstance().getUdid();
        if (TextUtils.isEmpty(ci)) {
            ci = ChannelUtils.getFallbackCi(context);
        }
        params.add(new NameValuePair("ci", ci));
        params.add(new NameValuePair("ext_ci", SdkContext.getInstance().getActivityHelper().getExtCi()));
        params.add(new NameValuePair("ci_code", SdkContext.getInstance().getActivityHelper().getCiCode()));
        String mcountAppKey = ClientLogAgent.getInst().getUniTransactionId();
        // Both tracker fields are added together, and only when a transaction id exists; the app
        // key sent is the tracker constant, not the value read here.
        if (!TextUtils.isEmpty(mcountAppKey)) {
            params.add(new NameValuePair("mcount_app_key", TrackerConsts.TRACKER_APP_KEY));
            params.add(new NameValuePair("mcount_transaction_id", mcountAppKey));
        }
        String transId = ClientLogAgent.getInst().getTransId();
        if (!TextUtils.isEmpty(transId)) {
            params.add(new NameValuePair("transid", transId));
        }
        String isoCode = SdkContext.getSettings().getGameIsoCode();
        if (!TextUtils.isEmpty(isoCode)) {
            params.add(new NameValuePair("game_iso_code", isoCode));
        }
        String channelExtInfo = SdkContext.getInstance().getChannelExt();

        // Extra channel info is forwarded only if it parses as a JSON object; anything else is
        // logged and dropped instead of failing the request.
        if (!TextUtils.isEmpty(channelExtInfo)) {
            if (isJsonValid(channelExtInfo)) {
                params.add(new NameValuePair("channel_ext_info", channelExtInfo));
            } else {
                Logger2.debug("channelExtInfo is not valid JSON, ignored: " + channelExtInfo);
            }
        }

        return params;
    }

    /**
     * True only for a non-empty string that parses as a JSON object; an array such as [1] or plain
     * text gives false.
     */
    public static boolean isJsonValid(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    protected abstract ArrayList buildParams(Context context);

    /**
     * Default returns null; subclasses override it to turn the checked JSON body into their
     * result.
     */
    protected Object parseResponse(Context context, JSONObject target) throws JSONException {
        return null;
    }

    /**
     * Returns the body when code is 0. Codes 4000 and 4010 run verification and check the new
     * response again, so repeated verify codes keep recursing. Any other code throws ServerErrorException.
     */
    public static String parseResult(Activity activity, String resultStr) throws ActionException {
        ErrorInfo error = new ErrorInfo();
        try {
            JSONObject root = (JSONObject) new JSONTokener(resultStr).nextValue();
            // Optional list of bound account type codes; when absent it stays empty, and a
            // non-integer entry makes getInt throw JSONException.
            JSONArray arr = getJsonArray(root, "bound_account_types");
            ArrayList<Integer> bindList = new ArrayList<Integer>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); ++i) {
                    bindList.add(Integer.valueOf(arr.getInt(i)));
                }
            }
            // The code field is required: a missing key gives JSONException and non-numeric text
            // gives NumberFormatException, both reported as 10001.
            int code = Integer.parseInt(ApiRequest2.getString(root, "code"));

            // The ErrorInfo is built before the code is checked, so both the verification page and
            // ServerErrorException receive msg, alert_type (-1 when missing), verify_url, the
            // bound types and the whole JSON.
            error = new ErrorInfo(ServerErrorException.fromCode(code),
                    ApiRequest2.optString(root, "msg"),
                    AlertType.fromCode(ApiRequest2.optIntOrDefault(root, "alert_type", -1)),
                    ApiRequest2.optString(root, "verify_url"),
                    bindList).withJson(root);

            if (code == 0) {
                return resultStr;
            } else if (code == 4000 || code == 4010) {
                // security check required or expired: verify, then parse the new response
                VerifyPage page = new VerifyPage(error, activity);
                resultStr = page.verifyDynamic(error.action);
                return parseResult(activity, resultStr);
            } else {
                throw new ServerErrorException(code, error);
            }
        } catch (ClassCastException e) {
            error.code = 10001;
            throw new ActionException(error);
        } catch (JSONException e) {
            error.code = 10001;
            throw new ActionException(error);
        } catch (NumberFormatException e) {
            error.code = 10001;
            throw new ActionException(error);
        } catch (NullPointerException e) {
            error.code = 10001;
            throw new ActionException(error);
        }
    }
}
