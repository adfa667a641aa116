/*
 * A plain holder that is filled in place: both lists are final and start empty, and addTab appends
 * keys in call order, duplicates included.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

/** The user centre's tab config (TabConfigRequest): its entrances, its tabs' keys and whether the logo shows. */
public class LoginConfig {
    public final ArrayList<EntranceItem> entrances = new ArrayList<>();
    public final ArrayList<String> tabs = new ArrayList<>();
    public boolean disableLogo;

    public void addTab(String key) {
        tabs.add(key);
    }
}
