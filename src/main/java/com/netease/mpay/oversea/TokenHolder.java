/*
 * Keeps a bind ticket together with an account id and name. release and discard both clear the
 * ticket and the account fields, while clearAccount leaves the ticket in place.
 */
package com.netease.mpay.oversea;

/**
 * 持有登录token
 */
public class TokenHolder {
    private String token;

    public String accountId;
    public String accountName;

    public String getBindTicket() {
        return token;
    }

    public void clearAccount() {
        accountId = null;
        accountName = null;
    }

    /**
     * 释放不再使用的token
     */
    public void release() {
        token = null;
        clearAccount();
    }

    /**
     * 丢弃token
     */
    public void discard() {
        token = null;
        clearAccount();
    }

    public void setBindTicket(String token) {
        this.token = token;
    }

}
