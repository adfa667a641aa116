package com.netease.mpay.oversea;

public final class WebPage {
    public Object value;

    public ErrorInfo error;

    public int errorCode;

    public boolean success;

    public WebPage() {
    }

    /**
     * Marks success but leaves any earlier errorCode and error in place. Returns this for
     * chaining.
     */
    public WebPage setValue(Object value) {
        this.success = true;
        this.value = value;
        return this;
    }

    /**
     * Marks failure without clearing value.
     */
    public WebPage setError(int errorCode, ErrorInfo error) {
        this.success = false;
        this.errorCode = errorCode;
        this.error = error;
        return this;
    }
}
