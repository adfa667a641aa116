/*
 * Holds a top-level key/value pair plus a list of key/value entries that each carry a priority;
 * nothing here sorts or filters entries by priority.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

public class ConfigEntries {
    public String key;
    public String value;
    public ArrayList<Entry> entries = new ArrayList<ConfigEntries.Entry>();

    public static class Entry {
        public String key;
        public String value;
        public int priority;

        public Entry(String key, String value, int priority) {
            this.key = key;
            this.value = value;
            this.priority = priority;
        }
    }
}
