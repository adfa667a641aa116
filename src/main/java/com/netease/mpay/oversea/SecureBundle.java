/*
 * Holds a user id, token, encryption key and extra string entries. It converts to and from bytes
 * through a MapCodec string map, with the key stored as hex. fromBytes never returns null, and
 * keys it does not recognise survive a round trip as extras.
 */
package com.netease.mpay.oversea;

import java.util.Arrays;
import java.util.HashMap;

public class SecureBundle {

    public String userId;
    public String token;
    public byte[] encKey;
    public HashMap extras;

    public byte[] toBytes() {
        HashMap map = new HashMap();
        map.put("0", userId);
        map.put("1", token);
        // The key is written as hex and decoded back to bytes by fromBytes.
        map.put("2", DigestUtils.bytesToHex(encKey));
        if (extras != null) {
            // Extras are added after the core fields, so an extra under "0", "1" or "2" replaces
            // that field.
            map.putAll(extras);
        }
        return MapCodec.encode(map);
    }

    /**
     * True for any non-empty key, including the one-byte "0" marker that isUnencrypted treats as
     * unencrypted.
     */
    public boolean hasEncKey() {
        return encKey != null && encKey.length > 0;
    }

    /*token存储加密密钥为“0”或未曾返回密钥*/
    public boolean isUnencrypted() {
        return encKey == null || Arrays.equals("0".getBytes(), encKey);
    }

    public static SecureBundle fromBytes(byte[] payload) {
        HashMap map = null;
        try {
            map = MapCodec.castMap((HashMap) MapCodec.decode(payload), String.class, String.class);
        } catch (ClassCastException e) {
            // A wrong map type or an empty map gives an empty bundle with every field null, which
            // isUnencrypted reports as unencrypted.
            return new SecureBundle();
        }
        if (map != null && !map.isEmpty()) {
            SecureBundle bundle = new SecureBundle();
            bundle.userId = (String) map.remove("0");
            bundle.token = (String) map.remove("1");
            bundle.encKey = DigestUtils.hexToBytes((String) map.remove("2"));
            // Whatever remains after removing "0", "1" and "2" becomes extras. The decoded map
            // itself is kept, not copied.
            bundle.extras = map;
            return bundle;
        }
        return new SecureBundle();
    }
}
