/*
 * Login task that sends an EmailVerifyRequest built from the user name, role name, session,
 * platform, an operation mode and two credential strings. The mode comes from whichever setter was
 * called last: setPlatform picks the reset type, setDefaultMode the bind type, and setCredentials
 * the verify type along with the credentials. doRequest adds the device user id and casts the
 * executor's result to StringResult.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class OrderRequestTask extends LoginTask3 {
    private String userName;
    private ActionType session;
    private String primary;
    private String secondary;
    private String platform;
    /**
     * Stays 0 if no mode setter runs before execution.
     */
    private int useMode;
    private String roleName;

    public OrderRequestTask(Activity activity, String username, String areaName, ActionType session,
                            RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);
        this.userName = username;
        this.roleName = areaName;
        this.session = session;
    }

    public OrderRequestTask setPlatform(String platform) {
        this.useMode = UpdatePasswordRequest.getOpTypeReset();
        this.platform = platform;
        return this;
    }

    @Override
    protected StringResult doRequest(RequestContext requestContext) throws ActionException {
        String uuid = requestContext.fetchDevice().userId;
        return (StringResult) new RequestExecutor(activity, appId, requestContext).execute(new EmailVerifyRequest(uuid, userName, platform,
                this.useMode, this.roleName, this.primary, this.secondary, this.session));
    }

    public OrderRequestTask setDefaultMode() {
        this.useMode = UpdatePasswordRequest.getOpTypeBind();
        return this;
    }

    /**
     * Changes only the mode and the credentials. The platform set earlier is kept, and a later
     * setPlatform replaces the mode.
     */
    public OrderRequestTask setCredentials(String username, String password) {
        this.useMode = UpdatePasswordRequest.getOpTypeVerify();
        this.primary = username;
        this.secondary = password;
        return this;
    }
}
