package com.netease.mpay.oversea;

public final class WebPage {
    public Object data;

    public ErrorInfo errorInfo;

    public int errorCode;

    public boolean success;

    public WebPage() {
    }

    /**
     * Marks success but leaves any earlier errorCode and errorInfo in place. Returns this for
     * chaining.
     */
    public WebPage withData(Object data) {
        this.success = true;
        this.data = data;
        return this;
    }

    /**
     * Marks failure without clearing data.
     */
    public WebPage withError(int errorCode, ErrorInfo errorInfo) {
        this.success = false;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        return this;
    }
}
