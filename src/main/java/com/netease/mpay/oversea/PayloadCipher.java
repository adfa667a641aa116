/*
 * Wraps data in a padded packet with an integrity hash, then encrypts it with MapCodec. decrypt
 * undoes the encryption and checks the hash.
 */
package com.netease.mpay.oversea;

import java.util.Arrays;

abstract class PayloadCipher extends BaseValue {

    public PayloadCipher(String secureCode) {
        super(secureCode);
    }

    /**
     * Copies src[from, to) into dest starting at start. An empty or reversed range copies nothing
     * and returns null; otherwise dest is returned.
     */
    private byte[] copyRange(byte[] src, int from, int to, byte[] dest, int start) {
        byte[] result;
        if (to - from > 0) {
            result = dest;
        } else {
            return null;
        }
        for (int i = from; i < to; ++i) {
            dest[(i - from) + start] = src[i];
        }
        return result;
    }

    // Layout: 15 random bytes, first third of data, 17 random bytes, rest of data, 16 random bytes, 16-byte hash.
    protected byte[] encrypt(String key, byte[] data) {
        // The packet always adds 64 bytes. For 9 data bytes, splitIndex is 3: data[0..3) goes to
        // 15..17, data[3..9) to 35..40, and the hash to 57..72, giving 73 bytes.
        int packetSize = data.length + 64;
        byte[] hash = DigestUtils.md5(data);
        byte[] packet = new byte[packetSize];
        byte[] head = DigestUtils.randomBytes(15);
        byte[] tailA = DigestUtils.randomBytes(16);
        byte[] tailB = DigestUtils.randomBytes(17);
        int splitIndex = data.length / 3;
        int tailAIndex = 32 + data.length;
        copyRange(head, 0, 15, packet, 0);
        copyRange(data, 0, splitIndex, packet, 15);
        int splitIndexAfterTailB = splitIndex + 32;
        copyRange(tailB, 0, 17, packet, 15 + splitIndex);
        copyRange(data, splitIndex, data.length, packet, splitIndexAfterTailB);
        copyRange(tailA, 0, 16, packet, tailAIndex);
        copyRange(hash, 0, 16, packet, tailAIndex + 16);
        return MapCodec.encrypt(packet, key);
    }

    protected byte[] decrypt(String key, byte[] data) {
        byte[] packet = MapCodec.decrypt(data, key);
        // A null result, or a packet of 64 bytes or fewer, returns null, so an empty payload never
        // decrypts.
        if (packet == null || (packet.length - 64) <= 0) {
            return null;
        }
        int contentLength = packet.length - 64;
        byte[] content = new byte[contentLength];
        // contentLength / 3 gives the same split that encrypt used, since contentLength equals the
        // original data length.
        int splitIndex = contentLength / 3;
        copyRange(packet, 15, splitIndex + 15, content, 0);
        copyRange(packet, splitIndex + 32, packet.length - 32, content, splitIndex);
        byte[] hash = new byte[16];
        int tailIndex = packet.length - 16;
        copyRange(packet, tailIndex, packet.length, hash, 0);
        // Content is returned only if its digest matches the stored 16 bytes; any mismatch returns
        // null.
        if (Arrays.equals(hash, DigestUtils.md5(content))) {
            return content;
        }
        return null;
    }
}
