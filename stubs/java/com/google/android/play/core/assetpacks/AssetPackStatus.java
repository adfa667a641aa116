// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): pack status codes.
package com.google.android.play.core.assetpacks;

public final class AssetPackStatus {
    public static final int DOWNLOADING = 2;
    public static final int COMPLETED = 4;
    public static final int FAILED = 6;

    private AssetPackStatus() {
    }
}
