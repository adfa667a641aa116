/*
 * Pairs an OfflineResourceProject with a list of OfflineFile entries and carries both through
 * Android Parcels. OfflineFile holds a url and an md5. It computes its local path from a base
 * directory through OfflineResourcePathUtil and caches the result until setUrl clears it. The
 * cached path is also written to the Parcel, so a receiver gets the path the sender computed. The
 * getters and setters store and return the caller's objects directly.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.util.OfflineResourcePathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * OfflineResourceData — 离线资源数据实体（Parcelable）
 * <p>
 * 内含项目信息和离线文件列表，是离线资源管理的基础数据结构。
 */
public class OfflineResourceData implements Parcelable {
    /**
     * May be null; getCdnPrefix and writeParcelable both accept that.
     */
    private OfflineResourceProject project;
    private List<OfflineFile> fileList;

    public OfflineResourceData() {
    }

    public OfflineResourceData(OfflineResourceProject project, List<OfflineFile> fileList) {
        this.project = project;
        // The list is stored as given, so later changes by the caller show through getFileList.
        this.fileList = fileList;
    }

    public OfflineResourceProject getProject() {
        return project;
    }

    public void setProject(OfflineResourceProject project) {
        this.project = project;
    }

    public List<OfflineFile> getFileList() {
        // May be null; callers that iterate should use getFileListOrEmpty.
        return fileList;
    }

    public List<OfflineFile> getFileListOrEmpty() {
        // When the list is null, returns a new empty list that is not stored, so adding to it
        // changes nothing here.
        return fileList != null ? fileList : new ArrayList<>();
    }

    public void setFileList(List<OfflineFile> fileList) {
        this.fileList = fileList;
    }

    /**
     * 获取项目的 CDN 前缀。
     * <p>
     * 委托到内部 {@link #project} 的 cdnPrefix 字段，project 为 null 时返回 null。
     *
     * @return CDN 前缀，project 为 null 时返回 null
     */
    public String getCdnPrefix() {
        return project != null ? project.getCdnPrefix() : null;
    }

    // ========== Parcelable ==========

    protected OfflineResourceData(Parcel in) {
        // Read order must match writeToParcel: the project first, then the typed file list.
        project = in.readParcelable(OfflineResourceProject.class.getClassLoader());
        // Returns null when writeTypedList was given null, so a null file list stays null after
        // unparceling.
        fileList = in.createTypedArrayList(OfflineFile.CREATOR);
    }

    public static final Creator<OfflineResourceData> CREATOR = new Creator<OfflineResourceData>() {
        @Override
        public OfflineResourceData createFromParcel(Parcel in) {
            return new OfflineResourceData(in);
        }

        @Override
        public OfflineResourceData[] newArray(int size) {
            return new OfflineResourceData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(project, flags);
        dest.writeTypedList(fileList);
    }

    @Override
    public String toString() {
        return "OfflineResourceData{"
                + "project=" + project
                + ", fileList=" + (fileList != null ? fileList.size() + " files" : "null")
                + '}';
    }

    // ========== 内部类：OfflineFile ==========

    /**
     * 离线资源文件实体（Parcelable）
     */
    public static class OfflineFile implements Parcelable {
        private String url;
        private String md5;
        /**
         * Cache filled by getFilePath, cleared by setUrl, and carried through the Parcel.
         */
        private String filePath;

        public OfflineFile() {
        }

        public OfflineFile(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
            // Clears the cached path so the next getFilePath recomputes it from the new URL;
            // setMd5 leaves it alone because the path depends only on url and baseDir.
            this.filePath = null;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        /**
         * 获取本地文件路径。
         * <p>
         * filePath 通过 url + baseDir 懒加载并缓存，不由外部设置。
         *
         * @param baseDir 基础目录
         * @return 本地文件路径；url 为 null 或空时返回 null
         */
        public synchronized String getFilePath(File baseDir) {
            // baseDir is used only on the first computation; later calls with a different baseDir
            // return the cached path. A null result from the utility is not cached, so the next
            // call tries again. synchronized makes a single computation visible to all callers.
            if (filePath == null && url != null && !url.isEmpty()) {
                filePath = OfflineResourcePathUtil.urlToLocalFilePath(baseDir, url);
            }
            return filePath;
        }

        // ========== Parcelable ==========

        protected OfflineFile(Parcel in) {
            url = in.readString();
            md5 = in.readString();
            // The sender's computed path is restored as is, so getFilePath on the receiver returns
            // it without using its own baseDir.
            filePath = in.readString();
        }

        public static final Creator<OfflineFile> CREATOR = new Creator<OfflineFile>() {
            @Override
            public OfflineFile createFromParcel(Parcel in) {
                return new OfflineFile(in);
            }

            @Override
            public OfflineFile[] newArray(int size) {
                return new OfflineFile[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor: url, md5, filePath.
            dest.writeString(url);
            dest.writeString(md5);
            dest.writeString(filePath);
        }

        @Override
        public String toString() {
            return "OfflineFile{"
                    + "url='" + url + '\''
                    + ", md5='" + md5 + '\''
                    + ", filePath='" + filePath + '\''
                    + '}';
        }
    }
}
