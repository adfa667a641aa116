/*
 * Outcome of a request. Instances are only made through success, which sets success to true and
 * the message to "success". code and requestType are filled in afterwards through setters.
 */
package com.netease.ntunisdk.order_assistant;

/**
 * The host's answer to a NetworkRequest: the body, the HTTP status code and, on failure, a message.
 */
public class NetworkResponse {

    private final boolean success;
    private final String data;
    private final String message;
    /**
     * The factory does not set this, so it stays 0 until setCode is called.
     */
    private int code;
    /**
     * Only written here, to carry the requestType of the NetworkRequest this answers.
     */
    private String requestType;

    private NetworkResponse(boolean success, String data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static NetworkResponse success(String data) {
        return new NetworkResponse(true, data, "success");
    }

    public boolean isSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
