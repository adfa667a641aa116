/*
 * Single static entry point; every call throws, whatever the input or key, so a caller must catch
 * the exception to carry on.
 */
package com.netease.mcount.util;

/**
 * Decryption of encrypted mapping assets. The cipher of such assets is not part of this program,
 * so they are refused (the asset is then skipped) and only plain JSON assets load.
 */
public abstract class CryptoUtils {
    public static byte[] decrypt(byte[] encrypted, String key) {
        throw new UnsupportedOperationException("encrypted mapping assets are not supported");
    }
}
