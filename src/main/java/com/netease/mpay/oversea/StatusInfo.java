/*
 * Holds a status code, message, detail text and URL; the constructor takes detail before url.
 */
package com.netease.mpay.oversea;

public class StatusInfo extends BaseSerializable {
    public final int code;
    public final String message;
    public final String url;
    public final String detail;

    public StatusInfo(int code, String message, String detail, String url) {
        this.code = code;
        this.message = message;
        this.url = url;
        this.detail = detail;
    }
}
