/*
 * Outcome of an operation. Success carries data, with code 0 and message "success"; failure
 * carries a code and a message, and its data is null.
 */
package com.netease.mpay.oversea;

public class Result {
    private int code;
    private Object data;
    private String message;
    private boolean success;

    public Result(Object data) {
        this.data = data;
        this.success = true;
        this.code = 0;
        this.message = "success";
    }

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
        this.success = false;
    }

    public int getCode() {
        return this.code;
    }

    public Object getData() {
        return this.data;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
