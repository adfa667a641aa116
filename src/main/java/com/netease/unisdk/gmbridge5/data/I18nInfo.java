/*
 * Carries the prompt strings as public String fields and serializes them by reflection. The Parcel
 * constructor and writeToParcel walk the same name-sorted field list, and toJsonStr maps each
 * field to a JSON key. Adding a public String field is enough for it to travel both ways, because
 * the field list alone defines the format.
 */
package com.netease.unisdk.gmbridge5.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The texts of the GM page's prompts in the player's language. It goes to the page's activity as
 * a Parcelable and to the general web view as JSON whose keys are the field names without their
 * "m" ("needCameraPermission").
 */
public class I18nInfo implements Parcelable {
    /**
     * Every public instance field is serialized, so each must be a String; any other type would
     * fail the String reads and casts below.
     */
    public String mASButtonTitleCamera, mASButtonTitleLibrary;
    public String mNeedCameraPermission, mSetCameraPermissionInAppTip, mCameraPermissionInAppTip;
    public String mNeedStoragePermission, mSetStoragePermissionInAppTip, mStoragePermissionInAppTip;
    public String mNeedRecordPermission, mSetRecordPermissionInAppTip, mRecordPermissionInAppTip;
    public String mFloatAlertOk, mFloatAlertCancel, mOpenCameraFailTip;
    public String mSaveImageSuccessTip, mSaveImageFailTip, mSaveImageTittle, mSaveImageOk, mSaveImageCancel;

    public I18nInfo() {
    }

    protected I18nInfo(Parcel in) {
        try {
            // Reads the strings in the same sorted order writeToParcel wrote them. Static fields
            // such as CREATOR are skipped on both sides, so the counts agree.
            for (Field f : fields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.set(this, in.readString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field[] fields() {
        // getFields returns public fields, inherited ones included, in no guaranteed order.
        // Sorting by name makes the order the same in the writing process and the reading process.
        Field[] fields = I18nInfo.class.getFields();
        Arrays.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return fields;
    }

    public String toJsonStr() {
        JSONObject json = new JSONObject();
        try {
            for (Field f : fields()) {
                String name = f.getName();
                // The key drops the leading m and lowers the next letter, so mFloatAlertOk becomes
                // "floatAlertOk". A null field adds no key, because JSONObject.put with null
                // removes the name.
                json.put(Character.toLowerCase(name.charAt(1)) + name.substring(2), f.get(this));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // A null string is written as null and read back as null, so unset texts survive the
            // trip.
            for (Field f : fields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                dest.writeString((String) f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; getParcelableExtra uses it to rebuild the object in the receiving
     * process.
     */
    public static final Creator<I18nInfo> CREATOR = new Creator<I18nInfo>() {
        @Override
        public I18nInfo createFromParcel(Parcel in) {
            return new I18nInfo(in);
        }

        @Override
        public I18nInfo[] newArray(int size) {
            return new I18nInfo[size];
        }
    };
}
