/*
 * encode and decode turn objects into Java serialization bytes and back, and castMap and castList
 * re-type decoded collections one element at a time. encrypt and decrypt run AES/ECB/PKCS5Padding
 * with a key made by DigestUtils.md5 from the key text's UTF-8 bytes. Serialization and cipher
 * failures are logged through Logger2 and returned as null, so callers check for null. Only the
 * cast helpers throw, with ClassCastException.
 */
package com.netease.mpay.oversea;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stores' byte format: maps and lists of strings and byte arrays in Java serialization, and
 * AES with a key made from the store's key text. The same input gives the same bytes, so an
 * encrypted name can be looked up.
 */
public final class MapCodec {
    private MapCodec() {
    }

    /**
     * Gives null for a value that cannot be serialized. The stream is closed before toByteArray,
     * so all of its buffered bytes are included.
     */
    public static byte[] encode(Object value) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(value);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }

    /** The value, or null for missing or unreadable bytes. */
    public static Object decode(byte[] data) {
        // An empty array gives null, like null, without logging.
        if (data == null || data.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }

    /** The map with its key and value types checked; a wrong entry throws ClassCastException. */
    public static <K, V> HashMap<K, V> castMap(HashMap map, Class<K> keyType, Class<V> valueType) {
        if (map == null) {
            return null;
        }
        // A new map is built rather than the old one being cast, so every entry is checked now.
        // The first mismatch throws, and the partly built copy is dropped.
        HashMap<K, V> result = new HashMap<>();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            result.put(keyType.cast(e.getKey()), valueType.cast(e.getValue()));
        }
        return result;
    }

    public static <E> ArrayList<E> castList(ArrayList list, Class<E> type) {
        if (list == null) {
            return null;
        }
        // Keeps the list's order. A null element passes Class.cast and stays null.
        ArrayList<E> result = new ArrayList<>();
        for (Object o : list) {
            result.add(type.cast(o));
        }
        return result;
    }

    /**
     * The value comes before the key here.
     */
    public static byte[] encrypt(byte[] value, String key) {
        return crypt(Cipher.ENCRYPT_MODE, value, key);
    }

    /** The plain bytes, or null when the key does not fit them. */
    public static byte[] decrypt(byte[] value, String key) {
        return crypt(Cipher.DECRYPT_MODE, value, key);
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] value, String key) {
        // A null value or key gives null without logging.
        if (value == null || key == null) {
            return null;
        }
        try {
            // ECB takes no IV, which is what makes equal plain bytes under one key give equal
            // cipher bytes, the property the lookup by encrypted name depends on.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(DigestUtils.md5(stringToBytes(key)), "AES"));
            return cipher.doFinal(value);
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }
}
