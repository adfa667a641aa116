/*
 * Reads a whole input stream into one string using a given charset, or the shared default held in
 * charset.
 */
package com.netease.mcount.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 输入输出流工具类
 */
public abstract class StreamUtils {

    /**
     * Public and mutable, so changing it affects every later readStream call.
     */
    public static String charset = "UTF-8";

    /**
     * 读取流中的内容
     */
    public static String readStream(InputStream inputStream) {
        return readStreamWithCharset(inputStream, charset);
    }

    /**
     * 读取流中的内容
     */
    public static String readStreamWithCharset(InputStream inputStream, String charsetName) {
        // Returns null for a null stream and also when the charset name is unsupported or reading
        // fails.
        if (inputStream == null) {
            return null;
        } else {
            try {
                StringBuilder outputStream = new StringBuilder();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charsetName);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String data = "";
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                while ((data = bufferedReader.readLine()) != null) {
                    outputStream.append(data);
                }
                inputStream.close();
                return new String(outputStream.toString().getBytes(), charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }


}
