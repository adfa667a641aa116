/*
 * Encodes and decodes text with a key string. encrypt puts the trimmed key in front of the Base64
 * of the UTF-8 text, and simpleDecrypt reverses that. decrypt first tries another layout. It
 * rebuilds the padding, cuts a prefix sized from the key, reverses the rest and Base64-decodes it.
 * If that gives no JSON object, decrypt falls back to simpleDecrypt. Empty or null input decodes
 * to "{}".
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

abstract class GuestCrypto {
    static String decrypt(String str, String str2) {
        String str3;
        if (TextUtils.isEmpty(str)) {
            Logger2.log("decrypt error");
            return "{}";
        }
        try {
            // Input layout: "<count of '=' to insert>+<insert position>+<body>"
            StringBuilder sb = new StringBuilder();
            // One less than the key's length. The prefix dropped below is this many characters
            // plus the digit count of this number; a 9-character key gives 8 + 1 = 9 characters.
            int length = str2.length() - 1;
            String substring = str.substring(0, str.indexOf("+"));
            // The loop runs as many times as the number before the first '+'. A non-numeric value
            // throws and is caught below.
            for (int i = 0; i != Integer.parseInt(substring); i++) {
                sb.append("=");
            }
            String substring2 = str.substring(str.indexOf("+") + 1);
            String substring3 = substring2.substring(0, substring2.indexOf("+"));
            String substring4 = substring2.substring(substring2.indexOf("+") + 1);
            int parseInt = Integer.parseInt(substring3);
            // Splits the body at the second number and puts the padding there; "2+3+abcdef"
            // becomes "abc==def".
            String substring5 = substring4.substring(0, parseInt);
            String substring6 = substring4.substring(parseInt);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(substring5);
            sb2.append((Object) sb);
            sb2.append(substring6);
            // Drops the key-sized prefix from the rebuilt text and prepends a newline, which
            // becomes the last character once the text is reversed.
            String str4 = "\n" + sb2.toString().substring(length + String.valueOf(length).length());
            StringBuilder sb3 = new StringBuilder(str4);
            sb3.reverse();
            try {
                // If Base64 decoding throws, the reversed text itself is kept, and it still has to
                // pass the JSON check below.
                str3 = new String(Base64.decode(sb3.toString(), 0), "UTF-8");
            } catch (Throwable th) {
                th.printStackTrace();
                str3 = sb3.toString();
            }
        } catch (Throwable th2) {
            th2.printStackTrace();
            // Any parse failure, such as a missing '+' or an index out of range, leaves null, and
            // the input then goes to simpleDecrypt.
            str3 = null;
        }
        if (!TextUtils.isEmpty(str3) && isJson(str3)) {
            return str3;
        }
        return simpleDecrypt(str, str2);
    }

    static String encrypt(String str, String str2) {
        String str3 = str.trim();
        try {
            // The untrimmed text is encoded. Default flags wrap the Base64 into lines, and trim
            // only removes the trailing newline. If encoding throws, the trimmed input is returned
            // without the key.
            String encodeToString = Base64.encodeToString(str.getBytes("UTF-8"), 0);
            str3 = str2.trim() + encodeToString.trim();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return str3;
    }

    static String simpleDecrypt(String str, String str2) {
        String str3;
        if (str != null) {
            str3 = str.trim();
        } else {
            str3 = "";
        }
        String trim = str2.trim();
        // A null input, or one that does not contain the trimmed key, gives "{}".
        if (TextUtils.isEmpty(str3) || !str3.contains(trim)) {
            Logger2.log("simpleDecrypt error");
            return "{}";
        }
        try {
            int indexOf = str3.indexOf(trim);
            if (indexOf >= 0) {
                // Removes the first key-length characters, the prefix that encrypt writes. If
                // decoding throws, the trimmed input is returned unchanged.
                String substring = str3.substring(trim.length());
                try {
                    str3 = new String(Base64.decode(substring, 0), "UTF-8");
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            } else {
                str3 = "{}";
            }
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
        return str3;
    }

    /**
     * True only for text that parses as a JSON object; arrays and plain values give false.
     */
    private static boolean isJson(String str) {
        boolean z;
        try {
            new JSONObject(str);
            z = true;
        } catch (JSONException unused) {
            z = false;
        }
        Logger2.log("GuestEncryptment", "likeJson: " + z);
        return z;
    }
}
