/*
 * Stores values in an account store in encrypted form, keeping a separate store for each domain.
 * The inner PreferenceAccountStore is named from a hash of keyBase plus the domain. Values are
 * encrypted with a per-domain key from ChannelUtils and kept as hex text. matches and remove
 * encrypt the plain value before asking the inner store. getAll decrypts each stored name back to
 * text, while contains and getAllNames pass through unchanged.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class EncryptedStore extends BaseValue implements AccountStore {

    private AccountStore delegate;
    private final String storeKey;

    public EncryptedStore(Context context, String domain, String keyBase) {
        super(domain);
        String storeName = buildKey(domain, keyBase);
        delegate = new PreferenceAccountStore(context, storeName);
        storeKey = ChannelUtils.getStoreKey(context, domain);
    }

    /**
     * The hex MD5 of keyBase is followed by the domain, so the same keyBase in two domains opens
     * two separate stores.
     */
    private String buildKey(String domain, String keyBase) {
        return DigestUtils.bytesToHex(DigestUtils.md5(keyBase.getBytes())) + domain;
    }

    protected byte[] decrypt(String key, byte[] value) {
        return MapCodec.decrypt(value, key);
    }

    protected byte[] encrypt(String key, byte[] value) {
        return MapCodec.encrypt(value, key);
    }

    @Override
    public List getAll() {
        List<String> allNames = delegate.getAll();
        List<String> result = new ArrayList<>();
        for (String name : allNames) {
            if (TextUtils.isEmpty(name)) continue;
            String item = getDecrypted(name);
            if (!TextUtils.isEmpty(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns "" when decryption gives null or no bytes, which getAll then filters out.
     */
    private String getDecrypted(String name) {
        String result = "";
        byte[] decrypted = decrypt(this.storeKey, DigestUtils.hexToBytes(name));
        if (decrypted != null && decrypted.length != 0) {
            result = (String) MapCodec.bytesToString(decrypted);
        }
        return result;
    }

    /**
     * Reverses getDecrypted: text to bytes, encrypt with the store key, then hex. Callers of
     * matches and remove therefore pass the plain value.
     */
    private String encryptKey(String name) {
        return DigestUtils.bytesToHex(encrypt(this.storeKey, MapCodec.stringToBytes(name)));
    }

    @Override
    public boolean matches(final String name, final String value) {
        return delegate.matches(name, encryptKey(value));
    }

    @Override
    public boolean contains(String name) {
        return delegate.contains(name);
    }

    @Override
    public List getAllNames() {
        return delegate.getAllNames();
    }

    @Override
    public boolean remove(String name, final String value) {
        return delegate.remove(name, encryptKey(value));
    }
}
