/*
 * Turns intercepted clicks, list-item clicks and EditText focus gains into named events passed to
 * a ViewClickListener. For each event it gets the page name and track properties from the tracker
 * helper for the view's context. It then resolves a name for the view and calls the listener only
 * when the page, the name and the listener are all non-null. Names come, in order, from a prefixed
 * plain tag, an explicit name tag, a per-list name list stored as a tag, and finally the click
 * paths configured for the page. Every intercept method returns false, so the app's own listener
 * always runs afterwards.
 */
package com.netease.mcount.autotrack;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mcount.ViewClickListener;
import com.netease.mcount.clientlog.ClientLogAssetCache;
import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.tracker.TrackerManager;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.ViewCompatHelper;
import com.netease.mcount.util.ViewPaths;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视图跟踪辅助器
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ViewTrackHelper implements ViewEventInterceptor {

    private String appKey;
    private String libTag;
    // A plain tag that starts with this prefix is a name with the prefix removed; for example, tag
    // "mcount_login" resolves to "login".
    private String tagPrefix = "mcount_";
    // Null until setClickListener is called; names resolved before then are dropped.
    private ViewClickListener clickListener;

    /**
     * 视图跟踪辅助器的构造方法
     *
     * @param appKey 性能组件的appKey
     * @param libTag 性能组件的libTag
     */
    public ViewTrackHelper(String appKey, String libTag) {
        this.appKey = appKey;
        this.libTag = libTag;
    }

    /**
     * 点击拦截
     */
    @Override
    public boolean interceptClick(ClickInterceptor.ViewClickProxy clickProxy, View view) {
        // 开始处理
        logMessage("onProxyClick: " + ViewPaths.getViewPath(view));

        // 获取Activity的名称
        String pageName = fetchPageName(view.getContext());
        // 获取追踪属性
        Map trackProperties = fetchTrackProperties(view.getContext());

        // Without a page name no lookup runs, because the configured paths are stored per page.
        if (pageName != null) {
            // 获取视图的名称
            String clickName = resolveClickName(view, pageName);
            if (clickName != null && clickListener != null) {
                // 执行回调事件
                clickListener.onViewClicked(pageName, clickName, trackProperties);
            }
        }

        // Returning false keeps this an observer; the wrapped listener always runs next.
        return false;
    }
    /**
     * 项目点击拦截
     */
    @Override
    public boolean interceptItemClick(ClickInterceptor.ItemClickProxy itemProxy, AdapterView listView, View view, int position) {

        // 开始处理
        logMessage("onProxyItemClick: " + ViewPaths.getViewPath(view));

        // 获取Activity的名称
        String pageName = fetchPageName(view.getContext());
        // 获取追踪属性
        Map trackProperties = fetchTrackProperties(view.getContext());

        if (pageName != null) {
            // 获取视图的名称
            String itemName = resolveItemName(listView, view, position, pageName);
            if (itemName != null && clickListener != null) {
                // 执行回调事件
                clickListener.onViewClicked(pageName, itemName, trackProperties);
            }
        }
        return false;
    }

    /**
     * 项目焦点变化拦截
     */
    @Override
    public boolean interceptFocusChange(FocusInterceptor.FocusChangeProxy focusProxy, View view, boolean hasFocus) {
        // 对于编辑框, 获取焦点时进行点击通知
        if (view instanceof EditText && hasFocus) {
            // Focus gain on an EditText is reported through the click path with a null proxy,
            // which interceptClick never reads. Focus loss and other views report nothing.
            return interceptClick(null, view);
        }

        return false;
    }

    /**
     * 设置视图项目列表
     *
     * @param listView 要设置的AdapterView
     * @param items 与列表卡片一一对应的项目名称
     */
    public void setAdapterItems(AdapterView listView, List items) {
        // 如果是非法情况, 则不予处理
        if (listView == null || items == null || items.isEmpty() || items.size() != listView.getCount()) {
            // An empty list or a count mismatch is rejected; for example, 5 rows with 4 names
            // leaves any earlier tag in place.
            logMessage("AdapterView的item数量和List的大小不一致或为Null");
            return;
        }

        // 生成ID
        int viewId = -65533;
        // 设置Tag
        listView.setTag(viewId, items);
    }
    /**
     * 设置RecyclerView项目列表
     *
     * @param recyclerView 要设置的RecyclerView
     * @param items 与列表卡片一一对应的项目名称
     */
    public void setRecyclerItems(RecyclerView recyclerView, List items) {
        // 如果是非法情况, 则不予处理
        if (recyclerView == null || items == null || items.isEmpty() ||
                recyclerView.getAdapter() == null || items.size() != recyclerView.getAdapter().getItemCount()) {
            // findRecyclerItemName compares the counts again at click time, so the stored list is
            // ignored once the adapter size changes.
            logMessage("RecyclerView的item数量和List的大小不一致或为Null");
            return;
        }

        // 生成ID
        int viewId = -65533;
        // 设置Tag
        recyclerView.setTag(viewId, items);
    }
    // Stores the name under tag key -65534, which resolveClickName reads as its second choice. A
    // null view or an empty name is ignored and leaves any earlier name in place.
    public void setViewClickName(View view, String name) {
        // 如果是非法的控件按钮名称, 则不予处理
        if (view == null || TextUtils.isEmpty(name)) {
            return;
        }

        // 生成ID
        int viewId = -65534;
        // 设置Tag
        view.setTag(viewId, name);
    }


    /**
     * 找视图的点击名称
     *
     * @param view 点击的视图
     * @param pageName 当前页面名称
     * @return 成功时返回名称
     */
    private String resolveClickName(View view, String pageName) {
        // 第1优先级: 尝试从控件的tag属性中, 查找是否以tagPrefix为开头的字符串
        Object tag = view.getTag();
        // A prefixed plain tag wins over everything else, including a name set by
        // setViewClickName.
        if (tag != null && tag.toString().startsWith(tagPrefix)) {
            return tag.toString().substring(tagPrefix.length());
        }
        // 第2优先级: 尝试从控件的tag属性中显式获取性能组件的视图名
        int viewId = -65534;
        // Same key that setViewClickName writes.
        tag = view.getTag(viewId);
        if (tag instanceof String) {
            return (String) tag;
        }

        // 第3优先级: 尝试在列表中获取item名称
        ClickTarget clickTarget = findClickTarget(view);
        // Non-null only for a view inside an AdapterView or RecyclerView; childView is then the
        // row that contains the clicked view.
        if (clickTarget != null) {
            String itemName = null;
            if (clickTarget.parentView instanceof AdapterView) {
                itemName = findAdapterItemName((AdapterView)clickTarget.parentView, clickTarget.childView);
            } else if (ViewCompatHelper.isRecyclerView(clickTarget.parentView)) {
                itemName = findRecyclerItemName((RecyclerView)clickTarget.parentView, clickTarget.childView);
            }
            // When the list gives no name, resolution falls through to the configured paths.
            if (itemName != null) {
                return itemName;
            }
        }

        // 第4优先级: 在地址配置中查找
        return findConfiguredClickName(view, pageName);
    }
    /**
     * 找视图的项目名称
     *
     * @param listView 点击视图的列表
     * @param itemView 被点击的项目
     * @param position 项目所在的位置
     * @param pageName 当前页面的名称
     * @return 成功时返回项目名称
     */
    private String resolveItemName(AdapterView listView, View itemView, int position, String pageName) {
        // 在Tag中查找
        int viewId = -65533;
        // Tag key -65533 is the one setAdapterItems writes.
        Object tag = listView.getTag(viewId);
        if (tag instanceof List) {
            List items = (List) tag;
            // Counts are compared again because the list may have changed since the names were
            // set; for example, 10 rows and 10 names at position 3 yield items.get(3).toString().
            if (listView.getCount() == items.size() && items.get(position) != null) {
                return items.get(position).toString();
            }
        }
        // 在地址配置中查找
        return findConfiguredClickName(itemView, pageName);
    }
    /**
     * 在AdapterView中找子视图点击名称
     *
     * @param listView 点击视图的列表
     * @param itemView 被点击的项目
     * @return 成功时返回项目的名称
     */
    private String findAdapterItemName(AdapterView listView, View itemView) {
        // 获取子项位置
        int position = listView.getPositionForView(itemView);
        // getPositionForView returns a negative value when the view is not currently a row of the
        // list.
        if (position < 0) {
            return null;
        }

        // 获取ID
        int viewId = -65533;
        Object tag = listView.getTag(viewId);
        if (tag instanceof List) {
            // 获取子项的列表
            List items = (List) tag;
            // 判断列表对齐
            Adapter adapter = listView.getAdapter();
            // The stored names are used only while their count still equals the adapter's count.
            if (adapter == null || adapter.getCount() != items.size()) {
                return null;
            }
            // 查找子对象的性能名称
            Object item = items.get(position);
            if (item != null) {
                return item.toString();
            }
        }
        // 函数失败
        return null;
    }
    /**
     * 在RecyclerView中寻找被点击子项的项目名称
     *
     * @param recyclerView 点击视图的列表
     * @param itemView 被点击的列表项
     * @return 成功时返回项目的名称
     */
    private String findRecyclerItemName(RecyclerView recyclerView, View itemView) {
        // 获取子项位置
        int position = ViewPaths.getRecyclerPosition(itemView, recyclerView);
        // A negative position from ViewPaths.getRecyclerPosition means the row has no position to
        // look up.
        if (position < 0) {
            return null;
        }

        // 获取ID
        int viewId = -65533;
        Object tag = recyclerView.getTag(viewId);
        if (tag instanceof List) {
            // 获取子项的列表
            List items = (List) tag;
            // 判断列表对齐
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null || adapter.getItemCount() != items.size()) {
                return null;
            }
            // 查找子对象的性能名称
            Object item = items.get(position);
            if (item != null) {
                return item.toString();
            }
        }
        // 函数失败
        return null;
    }
    /**
     * 在预置地址中查找视图名称
     *
     * @param view 被点击的视图
     * @param pageName 当前页面名称
     * @return 返回视图名称
     */
    private String findConfiguredClickName(View view, String pageName) {
        // 获取视图地址
        String viewPath = ViewPaths.getViewPath(view);

        // 获取事件名称
        ClientLogAssetCache assetCache = ClientLogAssetCache.getInstance(appKey, libTag);
        // Events are kept per page name; each page maps "click" to a JSONArray of objects carrying
        // viewPath and clickName.
        Map pageEvents = (Map) assetCache.getEvents().get(pageName);
        if (pageEvents != null) {
            JSONArray clickEvents = (JSONArray) pageEvents.get("click");
            if (clickEvents != null) {
                for (int i = 0; i < clickEvents.length(); i++) {
                    try {
                        JSONObject clickEvent = clickEvents.getJSONObject(i);
                        String clickPath = clickEvent.getString("viewPath");
                        // An exact path match is tried before the regex match, and the first
                        // matching entry in array order wins.
                        if (viewPath.equals(clickPath) || ViewPaths.matchesRegex(viewPath, clickPath)) {
                            return clickEvent.getString("clickName");
                        }
                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, and the scan goes on to the
                        // next one.
                        DebugLog.logException(e);
                    }
                }
            }
        }

        // 查找失败时, 返回空
        return null;
    }
    /**
     * 获取可视化追踪的页面名称
     *
     * @param context 上下文
     * @return 页面名称
     */
    private String fetchPageName(Context context) {
        // The helper is looked up again on each call; a context without a helper yields null,
        // which suppresses the event.
        ITrackerHelper pageHelper = TrackerManager.getInstance().getHelper(context);
        return pageHelper != null ? pageHelper.getTrackName(context) : null;
    }
    /**
     * 通过当前的上下文获取跟踪器的追踪属性
     * @param context android上下文对象
     * @return 返回追踪属性
     */
    private Map fetchTrackProperties(Context context) {
        ITrackerHelper pageHelper = TrackerManager.getInstance().getHelper(context);
        return pageHelper != null ? pageHelper.getTrackProperties(context) : null;
    }
    /**
     * 设置点击事件回调函数
     * @param clickListener 回调函数的实例
     */
    public void setClickListener(ViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 输出日志
     * @param message 消息
     */
    private void logMessage(String message) {
        DebugLog.logDebug(this.appKey, this.libTag, message);
    }
    /**
     * 点击对象描述
     *
     */
    private class ClickTarget {
        /**
         * The nearest list ancestor of the clicked view.
         */
        public ViewGroup parentView;
        /**
         * The direct child of parentView on the path to the clicked view, that is, the row.
         */
        public View childView;

        public ClickTarget(ViewGroup parentView, View childView) {
            this.parentView = parentView;
            this.childView = childView;
        }
    }

    /**
     * 向上查找包含点击视图的列表控件
     */
    private ClickTarget findClickTarget(View clickView) {
        // 在所有父节点中, 向上查找AdapterView/RecyclerView
        ViewParent viewParent = clickView.getParent();
        // Stops at the first ancestor that is not a ViewGroup, such as the top of the window, and
        // then returns null.
        while (viewParent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewParent;

            // 尝试寻找列表控件
            if (viewGroup instanceof AdapterView || ViewCompatHelper.isRecyclerView(viewGroup)) {
                return new ClickTarget(viewGroup, clickView);
            }

            // clickView climbs along with the parent, so on a match it is the list's direct child.
            // For a button in a LinearLayout row of a ListView, the result is ListView with
            // LinearLayout.
            clickView = viewGroup;
            viewParent = viewGroup.getParent();
        }

        // 函数失败
        return null;
    }
}
