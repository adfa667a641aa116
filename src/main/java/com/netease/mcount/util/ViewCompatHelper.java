/*
 * Feature flags computed once at class load say whether RecyclerView and ViewPager are on the
 * classpath, and the type checks test the flag before instanceof, so those classes are only
 * touched when present. init, which must run before the fields are read, resolves the ViewPager
 * fields once under the class lock and sets initialized only when all three are ready.
 */
package com.netease.mcount.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Lets the tracker work whether or not the app ships RecyclerView and ViewPager, and reads
 * ViewPager's page records (mItems, ItemInfo.position and .object) by reflection.
 */
public abstract class ViewCompatHelper {
    public static final boolean recyclerAvailable = CommonUtils.isClassPresent("androidx.recyclerview.widget.RecyclerView");
    /**
     * The short-circuit keeps reflection off RecyclerView when it is absent; true only if a public
     * getChildAdapterPosition(View) exists.
     */
    public static final boolean hasChildAdapterPosition = recyclerAvailable && hasAdapterPositionMethod();
    private static final boolean viewPagerAvailable = CommonUtils.isClassPresent("androidx.viewpager.widget.ViewPager");

    /** True once the ViewPager fields below are found. */
    public static volatile boolean initialized;
    /**
     * These stay null until init succeeds; check initialized before using them.
     */
    public static Field itemsField;
    public static Field positionField;
    public static Field objectField;

    public static boolean isRecyclerView(View view) {
        return recyclerAvailable && view instanceof RecyclerView;
    }

    public static boolean isViewPager(View view) {
        return viewPagerAvailable && view instanceof ViewPager;
    }

    public static synchronized void init() {
        // Repeat calls return at once, and a failed attempt leaves initialized false, so a later
        // call tries again.
        if (initialized || !viewPagerAvailable) {
            return;
        }
        try {
            itemsField = ViewPager.class.getDeclaredField("mItems");
            itemsField.setAccessible(true);
            Class<?> itemInfo = Class.forName("androidx.viewpager.widget.ViewPager$ItemInfo");
            positionField = itemInfo.getDeclaredField("position");
            positionField.setAccessible(true);
            objectField = itemInfo.getDeclaredField("object");
            objectField.setAccessible(true);
            // Set last, after every field is accessible, so a reader that sees true can use all
            // three.
            initialized = true;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private static boolean hasAdapterPositionMethod() {
        try {
            RecyclerView.class.getMethod("getChildAdapterPosition", View.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
