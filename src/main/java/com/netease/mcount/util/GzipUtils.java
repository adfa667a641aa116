/*
 * Compresses a string into an in-memory GZIP byte array.
 */
package com.netease.mcount.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP压缩数据工具类
 */
public abstract class GzipUtils {

    /**
     * 压缩GZIP文本
     */
    public static byte[] gzip(String input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // GZIP writes its trailer only on close, so toByteArray must run after the try block ends.
        try (OutputStream gout = new GZIPOutputStream(out)) {
            gout.write(input.getBytes());
        }
        return out.toByteArray();
    }

}
