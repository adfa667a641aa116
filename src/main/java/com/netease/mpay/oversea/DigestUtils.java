/*
 * Small helpers for hashing, hex encoding, random bytes and reading whole streams, each working on
 * byte arrays or strings with no shared state.
 */
package com.netease.mpay.oversea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class DigestUtils {

    public static String sha256Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The string is hashed as UTF-8 bytes; any failure is logged and the method returns
            // null instead of throwing.
            byte[] hashBytes = md.digest(str.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder();

            for (byte b : hashBytes) {
                String hex = Integer.toHexString(0xff & b);
                // Pads single-digit values so each byte is two lowercase hex characters, e.g. 0x0a
                // gives "0a", making the result 64 characters long.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }

    public static byte[] md5(byte[] src) {
        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Returns null when the platform has no MD5 provider, so callers must check the
            // result.
            return null;
        }

        md5.update(src);

        return md5.digest();
    }

    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null) {
            return "".getBytes();
        }

        // Each pair of characters becomes one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; the
        // loop reads two characters per step, so callers pass an even-length string.
        byte[] bytes = new byte[hexStr.length() / 2];

        for (int i = 0; i < hexStr.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4)
                    + Character.digit(hexStr.charAt(i + 1), 16));
        }

        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "ff"
            // and not as a sign-extended value.
            if (Integer.toHexString(bytes[i] & 0xFF).length() == 1) {
                result.append("0");
            }
            result.append(Integer.toHexString(bytes[i] & 0xFF));
        }
        return result.toString();
    }

    public static byte[] randomBytes(int length) {
        // Each call makes a fresh SecureRandom and fills an array of exactly the requested length.
        SecureRandom random = new SecureRandom();
        byte[] nonce = new byte[length];

        random.nextBytes(nonce);
        return nonce;
    }

    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        int readSize;
        // Reads in 16 KB chunks until end of stream; the stream is not closed here, so the caller
        // still owns it.
        while ((readSize = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, readSize);
        }
        output.flush();

        return output.toByteArray();
    }
}
