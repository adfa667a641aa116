// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): a failed request with its error code (-2: the store has no such pack).
package com.google.android.play.core.assetpacks;

public class AssetPackException extends RuntimeException {
    public static final int PACK_UNAVAILABLE = -2;

    public AssetPackException(int errorCode) {
        super("Asset Pack Download Error(" + errorCode + ")");
    }
}
