// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): the listener of pack state updates.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
