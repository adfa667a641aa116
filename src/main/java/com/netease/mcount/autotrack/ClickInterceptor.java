/*
 * Defines the checks a tracker implements to see clicks on plain views and on list items. Two
 * proxy listeners are installed in place of an app's own listeners. Each proxy asks its
 * interceptor first: when the answer is true the wrapped listener is skipped, otherwise the event
 * is forwarded unchanged. Either field may be null; a null interceptor forwards every event, and a
 * null wrapped listener turns the proxy into a pure observer.
 */
package com.netease.mcount.autotrack;

import android.view.View;
import android.widget.AdapterView;

/**
 * 视图点击拦截器的基类
 *
 */
public interface ClickInterceptor {

    /**
     * 是否拦截视图点击事件
     *
     * @param clickProxy 点击代理对象
     * @param view 被点击的视图对象
     * @return 是否拦截
     */
    boolean interceptClick(ViewClickProxy clickProxy, View view);

    /**
     * 是否拦截列表点击事件
     *
     * @param itemClickProxy 项目点击代理对象
     * @param listView 列表对象
     * @param itemView 项目视图
     * @param position 项目位置
     * @return 是否拦截
     */
    boolean interceptItemClick(ItemClickProxy itemClickProxy, AdapterView listView, View itemView, int position);

    /**
     * 列表控件点击事件代理类
     *
     */
    class ItemClickProxy implements AdapterView.OnItemClickListener {
        ClickInterceptor interceptor;
        AdapterView.OnItemClickListener wrappedItemListener;

        public ItemClickProxy(AdapterView.OnItemClickListener wrappedItemListener, ClickInterceptor interceptor) {
            this.wrappedItemListener = wrappedItemListener;
            this.interceptor = interceptor;
        }

        /**
         * The interceptor runs before the app's listener, so it sees every item click even if the
         * wrapped listener later fails.
         */
        @Override
        public void onItemClick(AdapterView listView, View itemView, int position, long id) {

            // 拦截后将不执行其监听器
            if (interceptor != null && interceptor.interceptItemClick(this, listView, itemView, position)) {
                return;
            }

            // 调用被代理的监听器
            if (wrappedItemListener != null) {
                wrappedItemListener.onItemClick(listView, itemView, position, id);
            }
        }
    }

    /**
     * 控件点击事件代理类
     *
     */
    class ViewClickProxy implements View.OnClickListener {
        ClickInterceptor interceptor;
        View.OnClickListener wrappedClickListener;

        public ViewClickProxy(View.OnClickListener wrappedClickListener, ClickInterceptor interceptor) {
            this.wrappedClickListener = wrappedClickListener;
            this.interceptor = interceptor;
        }

        @Override
        public void onClick(View v) {

            // 拦截后将不执行其监听器
            if (interceptor != null && interceptor.interceptClick(this, v)) {
                return;
            }

            // 调用被代理的监听器
            if (wrappedClickListener != null) {
                wrappedClickListener.onClick(v);
            }
        }
    }
}
