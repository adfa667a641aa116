/*
 * Parcelable holder for a single CDN prefix string, used as the project part of
 * OfflineResourceData.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 离线资源项目信息
 */
public class OfflineResourceProject implements Parcelable {
    /**
     * May be null; it is written and read as one Parcel string, so null comes back as null.
     */
    private String cdnPrefix;

    public OfflineResourceProject() {
    }

    public OfflineResourceProject(String cdnPrefix) {
        this.cdnPrefix = cdnPrefix;
    }

    public String getCdnPrefix() {
        return cdnPrefix;
    }

    public void setCdnPrefix(String cdnPrefix) {
        this.cdnPrefix = cdnPrefix;
    }

    // ========== Parcelable ==========

    protected OfflineResourceProject(Parcel in) {
        cdnPrefix = in.readString();
    }

    public static final Creator<OfflineResourceProject> CREATOR = new Creator<OfflineResourceProject>() {
        @Override
        public OfflineResourceProject createFromParcel(Parcel in) {
            return new OfflineResourceProject(in);
        }

        @Override
        public OfflineResourceProject[] newArray(int size) {
            return new OfflineResourceProject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field written, and the Parcel constructor reads exactly one string; any
        // new field has to be added to both methods in the same order.
        dest.writeString(cdnPrefix);
    }

    @Override
    public String toString() {
        return "OfflineResourceProject{"
                + "cdnPrefix='" + cdnPrefix + '\''
                + '}';
    }
}
