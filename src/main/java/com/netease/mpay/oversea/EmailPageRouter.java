/*
 * Maps an email-flow page key to the class name of the page that handles it and passes any other
 * key to PlatformEntry's own computeHash.
 */
package com.netease.mpay.oversea;

public class EmailPageRouter extends PlatformEntry {
    public EmailPageRouter(String gameId, String serviceZone, String transData, int requestCode, String screen, LoginPlatform platform, ResultCallback2 callback) {
        super(gameId, serviceZone, transData, requestCode, screen, platform, callback);
    }

    @Override
    protected String computeHash() {
        // Keys are compared exactly, so a key that differs in case or spacing falls through to the
        // superclass result.
        if (key.equals("hydra_email_login")){
            return EmailLoginFragment.class.getName();
        } else if (key.equals("hydra_email_register")) {
            return EmailRegisterPage.class.getName();
        } else if (key.equals("hydra_email_password_reset")){
            return EmailLoginFragment2.class.getName();
        } else if (key.equals("hydra_email_password_new")){
            return EmailPasswordNewPage.class.getName();
        } else if (key.equals("hydra_email_verify")){
            return EmailVerifyFragment.class.getName();
        } else if (key.equals("hydra_email_result")){
            return EmailLoginResultFragment.class.getName();
        } else {
            return super.computeHash();
        }
    }
}
