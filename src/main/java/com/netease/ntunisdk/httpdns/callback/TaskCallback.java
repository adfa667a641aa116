/*
 * A completion listener that also receives the Call itself, so one callback can serve many calls.
 */
package com.netease.ntunisdk.httpdns.callback;

import com.netease.ntunisdk.httpdns.Call;
import com.netease.ntunisdk.httpdns.Result;

/**
 * Called by a finished Call with its final code and result.
 */
public interface TaskCallback {
    void onResult(int code, Call call, Result result);
}
