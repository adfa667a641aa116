package com.netease.mpay.oversea;

/**
 * 持有登录token
 */
public class TokenHolder {
    private String token;
    /**
     * Records whether getBindTicket was ever called; release and discard only clear the token after
     * that.
     */
    private boolean tokenRead = false;

    public String accountId;
    public String accountName;

    public String getBindTicket() {
        tokenRead = true;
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
        // A token that was never read survives release; only the account fields are cleared.
        if (tokenRead) {
            token = null;
            //如果拿出过引用就释放对象
        }
        clearAccount();
    }

    /**
     * 丢弃token
     */
    public void discard() {
        if (tokenRead) {
            // Same rule as release: an unread token is kept.
            token = null;
        }
        clearAccount();
    }

    public void setBindTicket(String token) {
        this.token = token;
    }

}
