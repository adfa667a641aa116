// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): where an installed pack's files lie.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String path;

    AssetPackLocation(String path) {
        this.path = path;
    }

    public String assetsPath() {
        return path + "/assets";
    }
}
