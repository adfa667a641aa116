/*
 * Helpers for requests to the framework's servers. getSignSrc builds the text a signature covers,
 * hmacSHA256Signature signs it through CommonUtils, and rsaEncrypt encrypts small data under a
 * Base64 public key.
 */
package com.netease.ntunisdk.base.utils;

import android.net.Uri;
import android.util.Base64;

import com.netease.mcount.util.CommonUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Request signing and encryption for the framework's servers.
 */
public class Crypto {
    /** HMAC-SHA256 of src under key, as lower-case hex: the signature the client-log library makes. */
    public static String hmacSHA256Signature(String key, String src) throws Exception {
        return CommonUtils.signHmacSha256(key, src);
    }

    /** What a request's signature covers: METHOD, the url's path and query, and the body. */
    public static String getSignSrc(String method, String url, String body) {
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        return method.toUpperCase(Locale.US) + (query == null ? path : path + "?" + query) + (body == null ? "" : body);
    }

    /** RSA (PKCS#1) encryption under a Base64 X.509 public key, as Base64. */
    public static String rsaEncrypt(byte[] data, String publicKey) throws Exception {
        // PKCS#1 padding limits one call to the key size minus 11 bytes, e.g. 245 bytes for a
        // 2048-bit key; longer data makes doFinal throw.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
