// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): what a fetch succeeds with.
package com.google.android.play.core.assetpacks;

/**
 * Carries no per-pack states or byte totals here, unlike the library's result.
 */
public class AssetPackStates {
    AssetPackStates() {
    }
}
