/*
 * Turns a role info map into log text, one line per entry.
 */
package com.netease.mpay.oversea;

import java.util.Map;
import java.util.TreeMap;

/** The role info the game syncs, as text for the debug log: one "key: value" line per key, in key order. */
final class RoleInfoKeys {
    private RoleInfoKeys() {
    }

    static String getRoleInfo(Map<String, String> roleInfo) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap orders the entries by key, so the text does not depend on the
        // map's own order. For example, {b=2, a=1} gives "a: 1\nb: 2\n". An empty map gives "".
        for (Map.Entry<String, String> e : new TreeMap<>(roleInfo).entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
