/*
 * Turns the raw device key into a hex string and uses that string as the MapCodec key in both
 * directions.
 */
package com.netease.mpay.oversea;

/**
 * The cipher of the device's account list that the account server keeps for a restore
 * (DeviceAccountUploadRequest, DeviceListRequest): AES with a key made from the device's key.
 */
public final class AccountCrypto {
    private AccountCrypto() {
    }

    public static byte[] encrypt(byte[] data, byte[] deviceKey) {
        return MapCodec.encrypt(data, DigestUtils.bytesToHex(deviceKey));
    }

    /** The plain bytes, or null when the key does not fit them. */
    public static byte[] decrypt(byte[] data, byte[] deviceKey) {
        // A null key returns null without calling MapCodec, while encrypt has no such check.
        return deviceKey == null ? null : MapCodec.decrypt(data, DigestUtils.bytesToHex(deviceKey));
    }
}
