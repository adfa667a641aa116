// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): one pack's state.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long bytes;
    private final long total;

    AssetPackState(String name, int status, int errorCode, long bytes, long total) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.bytes = bytes;
        this.total = total;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytes;
    }

    public long totalBytesToDownload() {
        return total;
    }
}
