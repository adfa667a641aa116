/*
 * Internal helpers for BaseHttpClient: form-encoding a list of name/value pairs and draining an
 * input stream into a byte array.
 */
package com.netease.mcount.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 封装的内部工具类
 */
public abstract class UrlCodec {
    static String buildQuery(ArrayList params) {
        try {
            return buildQuery(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Null is returned only when the charset is unsupported; every Java platform is
            // required to support UTF-8.
            return null;
        }
    }

    static String buildQuery(ArrayList params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Each element must be a NameValuePair, or the cast fails. URLEncoder turns spaces into
        // "+" and escapes reserved characters, so pairs (a,"1 2"),(b,"&") give "a=1+2&b=%26".
        for (int i = 0; i < params.size(); i++) {
            NameValuePair param = (NameValuePair) params.get(i);
            if (i != 0)
                sb.append("&");
            sb.append(URLEncoder.encode(param.getName(), charset));
            sb.append("=");
            sb.append(URLEncoder.encode(param.getValue(), charset));
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Reads in 16 KiB chunks until read returns -1. The stream is not closed here.
        byte[] buffer = new byte[1024 * 16];
        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, len);
        }
        os.flush();
        byte[] data = os.toByteArray();
        return data;
    }
}
