/*
 * Keeps string values per key for a subclass that decides when the store is ready, and writes them
 * through AutoSyncFile as one encrypted file. Each save or delete first reads the file back with
 * readStored, overlays the in-memory map and encrypts the result under the device UDID, so entries
 * from other sessions are kept. A key not held in memory is looked up by decrypting the file.
 * encryptData wraps the payload in random padding plus an MD5 trailer before Crypto.encrypt2, and
 * decryptData undoes both steps and checks the hash.
 */
package com.netease.ntunisdk.core.storage;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.core.logs.LoggingCore;
import com.netease.ntunisdk.core.others.AppInfo;
import com.netease.ntunisdk.core.security.Crypto;
import com.netease.ntunisdk.core.security.SecurityUtils;
import com.netease.ntunisdk.core.security.UDIDLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps an in-memory, newest-first key order plus a value map, and persists the map, together with
 * the entries the file already holds, as one encrypted JSON object keyed by the device UDID. The key
 * order itself is not written to the file.
 */
public abstract class FileStore implements SecurityApi, Store {
    /**
     * Same value as filePath; every read, write and delete of the file uses this name.
     */
    private final String storageFileName;
    /**
     * One path segment, the hex MD5 of the package name, or null when the package name is empty;
     * ExtraFilePath builds the directory from it.
     */
    protected final String[] dirName;
    protected String gameId;
    protected final String filePath;
    /**
     * Newest key at index 0, held only in memory, so it is empty after construction and lists no
     * file entries until they are saved again.
     */
    private final ArrayList<String> keyList;
    /**
     * Values for the keys in keyList; getAll can drop a key from keyList while its value stays
     * here.
     */
    private final HashMap<String, String> valueMap;
    /**
     * Key for every encrypt and decrypt of the file, fixed once in the constructor.
     */
    private final String udid;

    /**
     * While this is false, save and delete return false and change nothing; get, pop and clear do
     * not check it.
     */
    protected abstract boolean isReady();

    public FileStore(Context ctx, String gameId, String filename, boolean urandomRequired) {
        String appPackage = AppInfo.getInstance().getPackageName();
        if (TextUtils.isEmpty(appPackage)) {
            this.dirName = null;
        } else {
            byte[] pra = SecurityUtils.md5(appPackage.getBytes());
            this.dirName = new String[]{SecurityUtils.hexlify(pra)};
        }
        // The directory is created first, and the file name is then resolved inside it.
        ExtraFilePath.createPath(ctx, this.dirName, urandomRequired);
        this.filePath = ExtraFilePath.getFilename(ctx, this.dirName, filename, urandomRequired);

        this.keyList = new ArrayList<>();
        this.valueMap = new HashMap<>();
        // gameId has to be set before getUDID on the next line, because getUDID reads it.
        this.gameId = gameId;
        this.udid = this.getUDID(ctx);
        this.storageFileName = this.filePath;
    }

    /**
     * Copies from[f..t) into to, starting at destPos, with no bounds adjustment; an empty or
     * reversed range copies nothing.
     */
    private static void copyBytes(byte[] from, int f, int t, byte[] to, int destPos) {
        if (t - f <= 0) return;
        for (int i = f; i < t; i++) {
            to[i - f + destPos] = from[i];
        }
    }

    /**
     * Returns null when Crypto.decrypt2 fails, when the decrypted buffer is 64 bytes or fewer, or
     * when the MD5 trailer does not match; otherwise returns the payload with the padding removed.
     */
    public byte[] decryptData(String key, byte[] data) {

        byte[] buff = Crypto.decrypt2(data, key);
        if (buff == null) {
            return null;
        }

        // 64 is the 15, 17 and 16 random bytes plus the 16-byte MD5, so a payload that was empty
        // decrypts to null.
        int encrypt_length = buff.length - 16 * 4;
        if (encrypt_length <= 0) {
            return null;
        }
        // Example: a 74-byte buffer gives n = 10 and n/3 = 3, so bytes 15..17 and 35..41 are
        // joined into the 10-byte result.
        int sub_encrypt_length = encrypt_length / 3;
        byte[] raw_encrypt_bytes = new byte[encrypt_length];
        /*
            layout (n = data length):
            15 random | first n/3 of data | 17 random | rest of data | 16 random | 16 bytes md5 of data
         */

        // 15 ~ 15 + n/3 is the first part of the data
        copyBytes(buff, 15, 15 + sub_encrypt_length, raw_encrypt_bytes, 0);
        // 32 + n/3 ~ length - 32 is the rest of the data
        copyBytes(buff, 32 + sub_encrypt_length, buff.length - 32, raw_encrypt_bytes, sub_encrypt_length);
        // check
        byte[] check = new byte[16];
        copyBytes(buff, buff.length - 16, buff.length, check, 0);
        // A wrong key or a damaged file fails here, and callers treat that the same as a missing
        // file.
        if (!Arrays.equals(check, SecurityUtils.md5(raw_encrypt_bytes))) {
            return null;
        }

        return raw_encrypt_bytes;
    }

    /**
     * Output is 15 random bytes, the first n/3 bytes, 17 random, the rest, 16 random, then the
     * MD5, n+64 bytes in all, passed to Crypto.encrypt2 with the same key that decryptData uses.
     */
    public byte[] encryptData(String key, byte[] raw_data) {
        byte[] raw_data_hash = SecurityUtils.md5(raw_data);
        byte[] ext_buffer = new byte[raw_data.length + 4 * 16];
        byte[] mem1 = SecurityUtils.random(15);
        byte[] mem2 = SecurityUtils.random(16);
        byte[] mem3 = SecurityUtils.random(17);
        // Integer division: for n = 10 the first chunk is 3 bytes and the other 7 start at offset
        // 35.
        int sub_raw_data_len = raw_data.length / 3;

        copyBytes(mem1, 0, mem1.length, ext_buffer, 0);
        copyBytes(raw_data, 0, sub_raw_data_len, ext_buffer, mem1.length);
        copyBytes(mem3, 0, mem3.length, ext_buffer, mem1.length + sub_raw_data_len);
        copyBytes(raw_data, sub_raw_data_len, raw_data.length, ext_buffer, mem1.length + mem3.length + sub_raw_data_len);
        copyBytes(mem2, 0, mem2.length, ext_buffer, raw_data.length + mem1.length + mem3.length);
        copyBytes(raw_data_hash, 0, raw_data_hash.length, ext_buffer, raw_data.length + mem1.length + mem3.length + mem2.length);

        return Crypto.encrypt2(ext_buffer, key);
    }


    @Override
    public boolean delete(String key) {
        // A store that is not ready reports failure and leaves memory unchanged.
        if (!isReady()) return false;

        // A missing key still triggers a rewrite of the file.
        if (keyList.contains(key)) {
            keyList.remove(key);
            valueMap.remove(key);
        }
        // Each write keeps the entries already in the file, such as those of earlier sessions,
        // overlays the map and drops the deleted key.
        HashMap<String, Object> all = readStored();
        all.putAll(valueMap);
        all.remove(key);
        JSONObject jobj = new JSONObject(all);
        byte[] encrypted = this.encryptData(this.udid, jobj.toString().getBytes());
        // The key has already left memory when encryption fails, so memory and file then differ.
        if (encrypted == null) return false;
        AutoSyncFile.getInstance().writeFile(this.storageFileName, encrypted);
        return true;
    }

    /**
     * Returns the value of the newest key without removing it, or null when the key list is empty.
     */
    public String peak() {
        return pop(false);
    }

    @Override
    public boolean save(String key, String jstr) {
        if (!isReady()) return false;

        // Saving a key that already exists moves it to the front and replaces its value.
        if (keyList.contains(key)) {
            keyList.remove(key);
            valueMap.remove(key);
        }
        keyList.add(0, key);
        valueMap.put(key, jstr);
        HashMap<String, Object> all = readStored();
        all.putAll(valueMap);
        JSONObject jobj = new JSONObject(all);
        byte[] encrypted = this.encryptData(this.udid, jobj.toString().getBytes());

        // On failure the key stays in memory although nothing was written.
        if (encrypted == null) return false;

        LoggingCore.detail("save:" + key);
        AutoSyncFile.getInstance().writeFile(this.storageFileName, encrypted);
        return true;
    }

    /**
     * The entries held in the stored file; empty when there is none or it cannot be read.
     */
    private HashMap<String, Object> readStored() {
        HashMap<String, Object> stored = new HashMap<>();
        byte[] buff = this.decryptData(this.udid, AutoSyncFile.getInstance().readFile(this.storageFileName));
        if (buff == null) return stored;
        try {
            JSONObject jobj = new JSONObject(new String(buff));
            Iterator<String> it = jobj.keys();
            while (it.hasNext()) {
                String key = it.next();
                // opt keeps each value's JSON type, so entries are written back by save and delete
                // with their types unchanged.
                stored.put(key, jobj.opt(key));
            }
        } catch (Exception ignore) {
        }
        // A file that decrypts but does not parse as JSON gives an empty map, so the next write
        // replaces its contents.
        return stored;
    }

    @Override
    public boolean clear() {
        // Runs without checking isReady: it empties memory and removes the file.
        keyList.clear();
        valueMap.clear();
        AutoSyncFile.getInstance().deleteFile(this.storageFileName);
        return true;
    }

    @Override
    public boolean contains(String key) {
        // Checks memory only, so a key that is only in the file reports false although get still
        // finds it.
        return keyList.contains(key);
    }

    /**
     * Works on memory only; a popped entry is not removed from the file, so get can still find it
     * there afterward.
     */
    private String pop(boolean isPop) {
        String key;
        if (keyList.isEmpty()) {
            return null;
        }

        if (isPop) {
            key = keyList.remove(0);
            return valueMap.remove(key);
        } else {
            key = keyList.get(0);
            return valueMap.get(key);
        }
    }


    public String pop() {
        return pop(true);
    }


    @Override
    public String get(String key) {
        // A key held in memory is answered from the map without reading the file.
        if (keyList.contains(key)) {
            return valueMap.get(key);
        } else {
            byte[] master = AutoSyncFile.getInstance().readFile(this.storageFileName);
            byte[] buff = this.decryptData(this.udid, master);

            if (buff == null) return null;

            JSONObject jobj;
            try {
                jobj = new JSONObject(new String(buff));
                // optString gives an empty string when the file lacks the key, while an unreadable
                // file gives null.
                return jobj.optString(key);
            } catch (Exception ignore) {

            }
        }
        return null;
    }

    /**
     * Returns values newest first; keys whose value is null or empty are removed from keyList as
     * it goes.
     */
    public ArrayList<String> getAll() {

        ArrayList<String> allValues = new ArrayList<>();
        Iterator<String> it = keyList.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String jsonStr = valueMap.get(key);
            if (TextUtils.isEmpty(jsonStr)) {
                it.remove();
            } else {
                allValues.add(jsonStr);
            }
        }

        return allValues;
    }

    public ArrayList<String> getAllKeys() {
        // Returns the live list, so changes the caller makes alter the store's key order.
        return this.keyList;
    }

    public int getSize() {
        return this.keyList.size();
    }

    public String getUDID(Context ctx) {
        return UDIDLib.getUDID(ctx, this.gameId);
    }
}
