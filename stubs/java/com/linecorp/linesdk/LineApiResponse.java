// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): a call's answer.
package com.linecorp.linesdk;

public class LineApiResponse<T> {
    private final T data;

    public LineApiResponse(T data) {
        this.data = data;
    }

    public T getResponseData() {
        return data;
    }
}
