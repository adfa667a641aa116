/*
 * Builds a text locator for a view within its window. getViewPath climbs from the view through
 * each ViewGroup parent and prepends one segment per level: the view's simple class name, an index
 * label, and #name when the id has a resource name. The index label depends on the container:
 * adapter positions for AdapterView, with group, child, header and footer forms for
 * ExpandableListView; adapter positions for RecyclerView; the current page for ViewPager, found
 * through reflected fields; and otherwise the view's rank among siblings of the same class.
 * Canonical class names are kept in a small LRU cache, and matchesRegex offers whole-string
 * pattern matching.
 */
package com.netease.mcount.util;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.regex.Pattern;

public abstract class ViewPaths {

    private static final ClassNameCache classNameCache = new ClassNameCache(255);

    public static String getViewResourceName(View view) {
        String resourceName = null;

        int viewId = view.getId();

        // -1 is the no-id value, so views without an id get null.
        if (-1 == viewId) {
            return null;
        }

        try {
            Resources resources = view.getResources();
            resourceName = resources.getResourceEntryName(viewId);
        } catch (Resources.NotFoundException e) {
            // If the view's own resources lack the id, the application's resources are tried; if
            // that also fails, the name stays null.
            try {
                resourceName = view.getContext().getApplicationContext().getResources().getResourceEntryName(viewId);
            } catch (Resources.NotFoundException nfe) {
                DebugLog.logException(nfe);
            }
        }

        return resourceName;
    }

    /**
     * 获取view在当前页面中得位置
     */
    public static String getViewPath(View v) {
        if (v == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        ViewParent vv = v.getParent();

        // Each pass labels v within its parent vg and then moves one level up, ending when the
        // parent is no longer a ViewGroup.
        while (vv instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) vv;

            String indexObj;

            if (vg instanceof AdapterView) {
                indexObj = getAdapterItemLabel(v, vg);
            } else if (ViewCompatHelper.isRecyclerView(vg)) {
                indexObj = getRecyclerItemLabel(v, vg);
            } else if (ViewCompatHelper.isViewPager(vg)) {
                indexObj = getViewPagerItemLabel(v, (ViewPager) vg);
            } else {
                int childIndex = getChildIndex(vg, v);
                // -1 means the view was not matched among its siblings, and it is shown as [-].
                indexObj = "[" + (childIndex == -1 ? "-" : childIndex) + "]";
            }

            StringBuilder tmp = new StringBuilder();

            tmp.append("/");

            tmp.append(v.getClass().getSimpleName()); // ClassName

            tmp.append(indexObj);

            String resourceName = getViewResourceName(v);

            if (resourceName != null) {
                tmp.append("#").append(resourceName);
            }

            // Prepending keeps the outermost container first. For example, an unnamed Button that
            // follows one other Button sibling contributes "/Button[1]".
            sb.insert(0, tmp.toString());

            if ("android:content".equals(resourceName)) {
                break;
            } else {
                vv = vg.getParent();
                v = vg;
            }
        }

        return sb.toString();
    }

    public static int getRecyclerPosition(View v, ViewGroup vg) {
        if (ViewCompatHelper.recyclerAvailable) {
            if (vg instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) vg;

                // getChildAdapterPosition is used when it is available, otherwise the older
                // getChildPosition; either returns -1 for a view that has no position.
                if (ViewCompatHelper.hasChildAdapterPosition) {
                    return rv.getChildAdapterPosition(v);
                } else {
                    return rv.getChildPosition(v);
                }
            }
        }

        // The result is also -1 when RecyclerView support is absent or vg is another kind of
        // container.
        return -1;
    }

    private static String getAdapterItemLabel(View narrowlyView, ViewGroup vg) {
        AdapterView adapterView = (AdapterView) vg;

        int index = adapterView.getPositionForView(narrowlyView);

        if (vg instanceof ExpandableListView) {
            ExpandableListView expandableListView = (ExpandableListView) vg;
            long expandableListPosition = expandableListView.getExpandableListPosition(index);
            String exListIndicator;
            // A NULL packed type marks a header or footer row rather than group data.
            if (ExpandableListView.getPackedPositionType(expandableListPosition) == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                if (index < expandableListView.getHeaderViewsCount()) {
                    exListIndicator = String.format("[header:%d]", index);
                } else {
                    // Footer numbering starts at the first footer. For example, count 10 with 2
                    // footers turns flat index 9 into footer 1.
                    int footerIndex = index - (expandableListView.getCount() - expandableListView.getFooterViewsCount());
                    exListIndicator = String.format("[footer:%d]", footerIndex);
                }
            } else {
                int group = ExpandableListView.getPackedPositionGroup(expandableListPosition);
                int child = ExpandableListView.getPackedPositionChild(expandableListPosition);
                // A child value of -1 marks the group row itself.
                if (child != -1) {
                    exListIndicator = String.format("[group:%d,child:%d]", group, child);
                } else {
                    exListIndicator = String.format("[group:%d]", group);
                }
            }

            DebugLog.logDebug(String.format("ExpandableListViewItem: @index = %d, @exListIndicator = %s", index,
                    exListIndicator));
            return exListIndicator;
        } else {
            return "[" + index + "]";
        }
    }

    private static String getRecyclerItemLabel(View narrowlyView, ViewGroup vg) {
        return "[" + getRecyclerPosition(narrowlyView, vg) + "]";
    }

    private static String getViewPagerItemLabel(View narrowlyView, ViewPager viewPager) {

        int index = -1;

        try {
            if (!ViewCompatHelper.initialized) {
                ViewCompatHelper.init();
            }

            if (ViewCompatHelper.initialized) {
                // The pager's item list and each item's position and object are read through
                // fields that ViewCompatHelper resolves by reflection.
                List list = (List) ViewCompatHelper.itemsField.get(viewPager);

                final int currentItemIndex = viewPager.getCurrentItem();

                for (int i = 0; null != list && i < list.size(); ++i) {

                    Object itemObj = list.get(i);

                    int itemPosition = (Integer) ViewCompatHelper.positionField.get(itemObj);

                    // Only the item at the current page is checked, and it counts only when the
                    // adapter says narrowlyView belongs to that item's object.
                    if (itemPosition == currentItemIndex) {
                        Object object = ViewCompatHelper.objectField.get(itemObj);

                        PagerAdapter pagerAdapter = viewPager.getAdapter();
                        boolean fromObject = pagerAdapter != null && pagerAdapter.isViewFromObject(narrowlyView, object);

                        if (fromObject) {
                            index = itemPosition;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // If no page matched or reflection failed, the index falls back to the view's rank among
        // the pager's children.
        index = index == -1 ? getChildIndex(viewPager, narrowlyView) : index;
        return "[" + index + "]";
    }

    private static int getChildIndex(ViewGroup parent, View child) {
        if (parent == null) {
            return -1;
        }

        int index = 0;

        String childViewName = getViewResourceName(child);
        boolean result = TextUtils.isEmpty(childViewName);
        if (!result) {
            // A view with a resource name always gets index 0; getViewPath then appends that name
            // as #name.
            return 0;
        }

        // Unnamed views are ranked among siblings whose class, or one of its superclasses, has the
        // same canonical name. For example, with children TextView, Button, Button, the last
        // Button gets 1; an anonymous view class has no canonical name, so nothing matches and the
        // result is -1.
        String childClassName = classNameCache.get(child.getClass());

        for (int i = 0; i < parent.getChildCount(); ++i) {
            View childAt = parent.getChildAt(i);

            if (hasClassInHierarchy(childAt, childClassName)) {
                String className = getViewResourceName(childAt);
                if (childViewName != null && !childViewName.equals(className)) {
                    continue;
                }
                if (childAt == child) {
                    return index;
                } else {
                    ++index;
                }
            }
        }

        return -1;
    }

    public static boolean hasClassInHierarchy(Object o, String className) {

        Class<?> clazz = o.getClass();
        while (clazz != null) {
            // A null canonical name, as for anonymous or local classes, ends the search with false
            // without checking superclasses.
            if (clazz.getCanonicalName() == null) {
                return false;
            }
            if (clazz.getCanonicalName().equals(className)) {
                return true;
            }
            if (clazz == Object.class) {
                break;
            }
            clazz = clazz.getSuperclass();
        }

        return false;
    }

    public static boolean matchesRegex(String value, String pattern) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(pattern)) {
            return false;
        } else {
            try {
                // matches() requires the whole value to match, not just a substring. The pattern
                // is compiled on every call, and an invalid pattern gives false.
                return Pattern.compile(pattern).matcher(value).matches();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private static class ClassNameCache extends LruCache<Class<?>, String> {

        /**
         * The cache holds up to the given number of entries, evicting the least recently used;
         * create fills a miss with the class's canonical name.
         */
        public ClassNameCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected String create(Class<?> key) {
            return key.getCanonicalName();
        }
    }

}
