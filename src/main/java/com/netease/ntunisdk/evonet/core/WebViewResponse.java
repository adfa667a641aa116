/*
 * Plain mutable holder for an HTTP response's status, reason phrase, content type, encoding,
 * headers and body stream.
 */
package com.netease.ntunisdk.evonet.core;

import java.io.InputStream;
import java.util.HashMap;

class WebViewResponse {
    public String contentType;
    public String encoding;
    public String reasonPhrase;
    public int    code;
    public InputStream inputStream;
    public HashMap<String, String> headers;
}
