/*
 * Declares a keyed store: list its names or entries, test a key, and match or remove a key-value
 * pair.
 */
package com.netease.mpay.oversea;

import java.util.List;

public interface AccountStore {
    public List getAllNames();

    public boolean contains(String key);

    public boolean matches(String key, String value);

    public boolean remove(String key, String value);

    public List getAll();
}
