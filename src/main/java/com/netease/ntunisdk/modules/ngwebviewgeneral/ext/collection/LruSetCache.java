/*
 * Keeps a bounded set by storing each element as a key in an Android LruCache with a fixed marker
 * value, so once maxSize elements are held, adding a new one evicts the least recently used. Adds
 * and membership checks both read the cache, which also refreshes an element's recency.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.collection;

import android.util.LruCache;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Set-like view over {@link LruCache}.
 */
public class LruSetCache<E> extends AbstractSet<E> {
    private static final Boolean PRESENT = Boolean.TRUE;

    private final LruCache<E, Boolean> mCache;

    public LruSetCache(int maxSize) {
        mCache = new LruCache<>(maxSize);
    }

    @Override
    public boolean add(E object) {
        // Reading first lets the result report whether the element was new, and the put then marks
        // it as most recently used.
        boolean existed = mCache.get(object) != null;
        mCache.put(object, PRESENT);
        return !existed;
    }

    @Override
    public boolean contains(Object o) {
        return mCache.get((E) o) != null;
    }

    @Override
    public boolean remove(Object object) {
        return mCache.remove((E) object) != null;
    }

    @Override
    public void clear() {
        mCache.evictAll();
    }

    @Override
    public int size() {
        return mCache.size();
    }

    @Override
    public Iterator<E> iterator() {
        // Iteration always throws, so inherited methods built on the iterator, such as toString
        // and hashCode, throw too.
        throw new UnsupportedOperationException("LruSetCache does not support iteration");
    }
}
