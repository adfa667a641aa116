/*
 * Requests a security email ticket from the email, password and captcha given to setCredentials,
 * which must be called before the task runs.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class EmailLoginTask extends LoginTask3 {

    private String email;
    private String password;
    private String captcha;

    public EmailLoginTask(Activity activity, String appId, String baseUrl, RequestCallback callback) {
        super(activity, appId, baseUrl, callback);
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public EmailLoginTask setCredentials(String email, String password, String captcha){
        this.email = email;
        this.password = password;
        this.captcha = captcha;
        return this;
    }

    @Override
    protected StringResult doRequest(RequestContext context) throws ActionException {
        RequestExecutor requestExecutor = new RequestExecutor(activity, appId, context);
        // The device user id is taken from the request context, and the reply is cast to a
        // StringResult.
        SecurityEmailTicketRequest request = new SecurityEmailTicketRequest( captcha, context.fetchDevice().userId, email, password );
        return (StringResult) requestExecutor.execute(request);
    }
}
