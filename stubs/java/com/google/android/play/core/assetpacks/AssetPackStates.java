// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): the states a fetch answers with.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> states;

    AssetPackStates(Map<String, AssetPackState> states) {
        this.states = states;
    }

    public Map<String, AssetPackState> packStates() {
        return states;
    }
}
