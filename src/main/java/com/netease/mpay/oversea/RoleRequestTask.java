/*
 * Creates a universal order for a game role. The constructor copies the role, account and payment
 * details and attaches the shared progress dialog. doRequest sends these details as a
 * CreateUniversalOrder request and returns the resulting StringResult.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import org.json.JSONObject;

public class RoleRequestTask extends LoginTask3 {
    String roleId;
    String accountId;
    int zoneType;
    String userId;
    String roleName;
    String roleLevel;
    String serverName;
    String extraInfo;
    int amount;
    float rate;
    JSONObject extraJson;

    /**
     * account must be non-null, because its uid and token are read at once.
     */
    public RoleRequestTask(Activity activity, String gameId, String roleId, LoginInfo account, int zoneType, String roleName, String roleLevel, String serverName, String useruid, int money, float currencyRate, JSONObject extraJson, RequestCallback callback) {
        super(activity, gameId, null, callback);
        setProgressCallback(ProgressDialogManager.getInstance().getDialog(activity));
        this.roleId = roleId;
        this.accountId = account.uid;
        this.zoneType = zoneType;
        // userId holds account.token and extraInfo holds the useruid argument, and both are passed
        // to CreateUniversalOrder in this order.
        this.userId = account.token;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverName = serverName;
        this.extraInfo = useruid;
        this.amount = money;
        this.rate = currencyRate;
        this.extraJson = extraJson;
    }

    @Override
    protected StringResult doRequest(RequestContext rc) throws ActionException {
        return (StringResult) new RequestExecutor(activity, appId, rc).execute(
                new CreateUniversalOrder(roleId,accountId,userId, zoneType, roleName,roleLevel, serverName, extraInfo, amount, rate, extraJson));
    }

}
