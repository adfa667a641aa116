/*
 * Persists one guest JSON document for a GuestStore, encrypted with a key derived from the package
 * name. init must run first: it builds that key, fixes storage at the app's external files
 * directory and sets up GuestPreferences. The read, write and archive paths all dereference
 * storageFile. Writes go to the file and then also to preferences; reads prefer the file and fall
 * back to preferences.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游客数据存储：私有pref/外部数据文件
 */
abstract class ModelStorage {

    private enum StorageType {
        SP,
        ANDROID_DATA
    }

    /**
     * Relative path; prepareExternalStorage resolves it under getExternalFilesDir(null).
     */
    private static File guestFile = new File("UniSDK", "guest.json");
    private static File storageFile;
    private static StorageType storageType = StorageType.SP;

    private static String packageKey;

    static void init(Context context) {
        Logger2.log("ModelStorage", "init");

        // 初始加密（包名）
        String packageName = context.getPackageName();
        try {
            // The Base64 of the UTF-8 package name is the key handed to GuestCrypto in both
            // directions; Base64.DEFAULT appends a trailing newline, which stays part of the key.
            packageKey = Base64.encodeToString(packageName.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            packageKey = Base64.encodeToString(packageName.getBytes(), Base64.DEFAULT);
        }

        setupStorage(context);
    }

    private static void prepareExternalStorage(Context context) {
        switch (storageType) {
            case ANDROID_DATA: {
                storageFile = new File(context.getExternalFilesDir(null), guestFile.getPath());
                ensureDirectory(storageFile.getParentFile());
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void writeGuest(String data) {
        switch (storageType) {
            case ANDROID_DATA: {
                // No break: the ANDROID_DATA case falls through into SP, so the data is saved to
                // the file and to preferences.
                writeFile(storageFile.getPath(), data);
            }
            case SP: {
                GuestPreferences.saveValue("ModelStorage", data);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void setupStorage(Context context) {
        // Always ANDROID_DATA, overriding the field's SP default.
        storageType = StorageType.ANDROID_DATA;
        Logger2.log("ModelStorage", "guest storage type: " + storageType);
        prepareExternalStorage(context);
        GuestPreferences.initPreferences(context);
    }

    static void loadStore(GuestStore store) {

        String data = readGuest();

        Logger2.log("ModelStorage", "" + data);
        Logger2.log("ModelStorage", "" + packageKey);

        // 解密
        if (!isJsonText(data)) {
            data = GuestCrypto.decrypt(data, packageKey);
            Logger2.log("ModelStorage", "" + data);
        }

        store.write(data);
    }

    private static void ensureDirectory(File file) {
        if (file.exists())
            return;

        // Recurses to create missing ancestors first, outermost down, since mkdir makes only one
        // level; it stops at the first ancestor that exists.
        ensureDirectory(file.getParentFile());

        boolean ret = file.mkdir();
        Logger2.log("ModelStorage", "mkdir " + file + "-" + ret);
    }

    static void saveStore(GuestStore store) {
        String data = store.read();

        // 加密
        data = GuestCrypto.encrypt(data, packageKey);

        Logger2.log("ModelStorage", "" + data);
        Logger2.log("ModelStorage", "" + packageKey);

        writeGuest(data);
    }

    private static boolean isJsonText(String text) {
        boolean result = true;

        try {
            new JSONObject(text);
        } catch (JSONException e) {
            result = false;
        }

        Logger2.log("ModelStorage", "likeJson: " + result);
        return result;
    }

    private static String readGuest() {
        String content = readFile(storageFile.getPath());
        // A missing or empty file falls back to the stored preference, and if that too is empty
        // the result is "{}", so loadStore never receives null or empty text.
        if (TextUtils.isEmpty(content)) {
            content = GuestPreferences.loadValue("ModelStorage", "{}");
        }

        return !TextUtils.isEmpty(content) ? content : "{}";
    }

    private static String readFile(String file) {

        String content = null;

        try {
            File targetFile = new File(file);
            if (!targetFile.exists())
                return null;

            StringBuilder builder = new StringBuilder();
            BufferedReader buffRead = new BufferedReader(new InputStreamReader(new FileInputStream(targetFile), "UTF-8"));
            String line;
            while ((line = buffRead.readLine()) != null) {
                // readLine drops line breaks, so a multi-line file is joined into one line; JSON
                // stays valid because raw breaks can only be whitespace there.
                builder.append(line);
            }
            content = builder.toString();
            buffRead.close();
        } catch (Exception e) {
            Logger2.log(e);
        }

        return content;
    }

    private static void saveHistory(String data) {
        // A millisecond timestamp makes each archive a new entry, saved as history-<millis>.json
        // beside the guest file and, through the fall-through, under the same key in preferences.
        String key = "history-" + System.currentTimeMillis();
        switch (storageType) {
            case ANDROID_DATA: {
                writeFile(new File(storageFile.getParentFile(), key + ".json").getPath(), data);
            }
            case SP: {
                GuestPreferences.saveValue(key, data);
                break;
            }
            default: {
                break;
            }
        }
    }

    interface GuestStore {
        String read();

        void write(String data);
    }

    static void archive(GuestStore store) {
        // Archives the store's current text as read, without the encryption saveStore applies.
        String data = store.read();
        saveHistory(data);
    }

    private static void writeFile(String file, String data) {
        try {
            File targetFile = new File(file);
            Writer writer = new FileWriter(targetFile);
            writer.write(data);
            writer.close();
        } catch (Exception e) {
            Logger2.log(e);
        }
    }
}
