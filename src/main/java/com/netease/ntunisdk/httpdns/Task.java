/*
 * Task describes one HTTP DNS resolution request: a project code, token, source and a list of
 * domains. addToHttpdnsQueue splits it into one Call per domain and hands each Call to the
 * Dispatcher singleton. Each Call keeps a reference back to this task. Each result comes back
 * through mTaskCallback, which caches it in the Filter singleton and then passes the result string
 * to mCallBack if one is set. The callback reads project code, token and source from the parent
 * task when each result arrives, so values changed after queuing still affect the cache key.
 */
package com.netease.ntunisdk.httpdns;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.callback.TaskCallback;
import com.netease.ntunisdk.httpdns.dispatcher.Dispatcher;
import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class Task {

    public static final String TAG = "Task";

    private String mTaskId = null;

    //URL对应的projectCode
    private String mProjectCode = null;

    //URL对应的Token
    private String mToken = null;

    //URL对应的域名
    private String mDoamin = null;

    private String mAppid = null;

    /**
     * Default source tag; it becomes the last part of the cache key built in mTaskCallback.
     */
    private String mSource = "app";

    private String mHttpDnsOnly = "false";

    private int mTimeout = 10;

    private JSONObject mDiagnoseParams = null;

    private String mOversea = "0";

    //待解析的域名数组
    private ArrayList<String> mDomainArray = new ArrayList<String>();

    //网络请求返回结果数组
    private ArrayList<Result> mResultArray = new ArrayList<Result>();

    public ArrayList<String> getmDomainArray() {
        return mDomainArray;
    }

    /**
     * Replaces the list outright; with null, addToHttpdnsQueue queues nothing, but addDomain would
     * throw NullPointerException.
     */
    public void setmDomainArray(ArrayList<String> mDomainArray) {
        this.mDomainArray = mDomainArray;
    }

    /**
     * Returns the live list that addResult appends to, not a copy.
     */
    public ArrayList<Result> getmResultArray() {
        return mResultArray;
    }

    /**
     * Later addResult calls write into the list given here; a null list makes them throw
     * NullPointerException.
     */
    public void setmResultArray(ArrayList<Result> mResultArray) {
        this.mResultArray = mResultArray;
    }

    public void addResult(Result result) {
        mResultArray.add(result);
    }

    public String getmTaskId() {
        return mTaskId;
    }

    public void setmTaskId(String mTaskId) {
        this.mTaskId = mTaskId;
    }

    public String getmProjectCode() {
        return mProjectCode;
    }

    public void setmProjectCode(String mProjectCode) {
        this.mProjectCode = mProjectCode;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmDoamin() {
        return mDoamin;
    }

    public String getmAppid() {
        return mAppid;
    }

    public void setmAppid(String mAppid) {
        this.mAppid = mAppid;
    }

    public void setmDoamin(String mDoamin) {
        this.mDoamin = mDoamin;
    }

    public String getmSource() {
        return mSource;
    }

    public void setmSource(String mSource) {
        this.mSource = mSource;
    }

    public String getmHttpDnsOnly() {
        return mHttpDnsOnly;
    }

    public void setmHttpDnsOnly(String mHttpDnsOnly) {
        this.mHttpDnsOnly = mHttpDnsOnly;
    }

    public int getmTimeout() {
        return mTimeout;
    }

    public void setmTimeout(int mTimeout) {
        this.mTimeout = mTimeout;
    }

    public String getmOversea() {
        return mOversea;
    }

    public void setmOversea(String mOversea) {
        this.mOversea = mOversea;
    }

    public TaskCallback getmTaskCallback() {
        return mTaskCallback;
    }

    /**
     * Replacing this drops the built-in callback, so results are no longer cached in Filter or
     * forwarded to mCallBack by this class.
     */
    public void setmTaskCallback(TaskCallback mTaskCallback) {
        this.mTaskCallback = mTaskCallback;
    }

    public HttpDnsCallBack getmCallBack() {
        return mCallBack;
    }

    public void setmCallBack(HttpDnsCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    private HttpDnsCallBack mCallBack = null;

    //添加到队列中去
    public void addToHttpdnsQueue() {
        // A null or empty domain list queues no Call, so neither callback ever fires for this
        // task.
        if (mDomainArray != null && !mDomainArray.isEmpty()) {
            // One Call is queued per entry in the domain list, each pointing back to this task and
            // resolving its own entry.
            for (String domain : mDomainArray) {
                Call call = new Call();
                call.setmParentTask(this);
                call.setmDomain(domain);
                Dispatcher.getInstance().put(call);
            }
        }
    }

    /**
     * Default per-call callback: it caches the result first and only then notifies mCallBack, so a
     * user callback that reads the cache already sees the new entry.
     */
    private TaskCallback mTaskCallback = new TaskCallback() {
        @Override
        public void onResult(int code, Call call, Result result) {
            try {
                // When result is null, toString throws here and the empty catch drops only this
                // log line; caching below still runs with the null result.
                LogUtil.i("Task [onResult] code=" + code + ", mTaskId=" + mTaskId + ", result=" + result.toString() + ", 收到回调=" + call.toString());
            } catch (Exception e) {
            }
            String projectCode = call.getmParentTask().getmProjectCode();
            String token = call.getmParentTask().getmToken();
            String source = call.getmParentTask().getmSource();

            // The cache key uses the domain that the call resolved; e.g. project "p1", domain
            // "a.com", source "app" gives "pj__p1__dm__a.com__src__app".
            String key = "pj__" + projectCode + "__dm__" + call.getmDomain() + "__src__" + source;
            Filter.getInstance().cacheResult(key, result);

            // A null result is still cached under the key, but the user callback is skipped.
            if (mCallBack != null && result != null) {
                mCallBack.onResult(code, result.getResult());
            }
        }
    };

    public void addDomain(String domain) {
        // Null or empty names are skipped; duplicates are kept, so a repeated domain is resolved
        // by two separate Calls.
        if (!TextUtils.isEmpty(domain)) {
            mDomainArray.add(domain);
        }
    }

    public JSONObject getDiagnoseParams() {
        return mDiagnoseParams;
    }

    public void setDiagnoseParams(JSONObject mDiagnoseParams) {
        this.mDiagnoseParams = mDiagnoseParams;
    }

    @Override
    public String toString() {
        // The token appears in plain form in this string and in any log that prints the task.
        return "mTaskId=" + mTaskId + ", mProjectCode=" + mProjectCode + ", mToken=" + mToken + ", mDoamin=" + mDoamin
                + ", mDomainArray=" + mDomainArray + ", mResultArray=" + mResultArray;
    }
}
