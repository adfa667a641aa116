/*
 * Sends a GET request with the given headers, an empty Host and no body, and turns its response
 * into a handler callback. On status 200 the whole body is read into a string and passed with code
 * 10. A 200 with no stream, or a read failure, reports 6. Any other status is passed through as
 * its own code, and a null response reports 6.
 */
package com.netease.ntunisdk.httpdns.net;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class DohRequest extends NetRequest {

    public DohRequest(String mUrl, HashMap<String, Object> mHeaderMap) {
        super(mUrl, "", "GET", mHeaderMap, null);
    }

    @Override
    public void handle(final NetResponse response) {
        // The base handle has an empty body, so this call adds nothing before the handling below.
        super.handle(response);
        LogUtil.i("DohRequest [handle] start");
        if (response != null) {
            int code = response.getmStatusCode();
            LogUtil.i("DohRequest [handle] code=" + code);
            NetRequest requestCallback = response.getmRequest();
            if (HttpURLConnection.HTTP_OK == code) {
                try {
                    InputStream inputStream = response.getmInputStream();
                    if (inputStream != null) {
                        // The bytes are decoded with the platform default charset.
                        String result = new String(inputStreamToByteArray(inputStream));
                        LogUtil.i("DohRequest[response.content]:" + new String(result));
                        getmNetResponseHandler().onHandle(10, result);
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.e("DohRequest [response Exception]:" + e.getMessage());
                }
                getmNetResponseHandler().onHandle(6, null);
            } else {
                // The status goes to the handler of the request that the response carries, with
                // null content.
                requestCallback.getmNetResponseHandler().onHandle(code, null);
            }

        } else {
            LogUtil.i("NetStringRequest [handle] response is null");
            getmNetResponseHandler().onHandle(6, null);
        }
    }

    /**
     * Copies the stream two bytes per read until read returns -1 and leaves the stream open.
     */
    static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[2];
        int len = 0;
        while((len=in.read(buffer, 0, buffer.length)) != -1){
            byteStream.write(buffer, 0, len);
        }
        byteStream.flush();
        return byteStream.toByteArray();
    }
}
