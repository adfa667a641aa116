/*
 * Applies the same proxy scheme as the click interceptor to focus changes. FocusChangeProxy asks
 * its interceptor about each change, skips the wrapped listener when the answer is true, and
 * otherwise forwards the event. A null interceptor forwards everything, and a null wrapped
 * listener makes the proxy observe only.
 */
package com.netease.mcount.autotrack;

import android.view.View;

/**
 * 视图焦点变化拦截器的基类
 *
 */
public interface FocusInterceptor {

    /**
     * 是否拦截视图焦点变化事件
     *
     * @param focusChangeProxy 焦点变化代理对象
     * @param view 获取焦点的视图对象
     * @param hasFocus 是否有焦点
     * @return 是否拦截
     */
    boolean interceptFocusChange(FocusChangeProxy focusChangeProxy, View view, boolean hasFocus);

    /**
     * 控件焦点变化事件代理类
     *
     */
    class FocusChangeProxy implements View.OnFocusChangeListener {
        FocusInterceptor interceptor;
        View.OnFocusChangeListener wrappedFocusListener;

        public FocusChangeProxy(View.OnFocusChangeListener wrappedFocusListener, FocusInterceptor interceptor) {
            this.interceptor = interceptor;
            this.wrappedFocusListener = wrappedFocusListener;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // 拦截后将不执行其监听器
            if (interceptor != null && interceptor.interceptFocusChange(this, v, hasFocus)) {
                return;
            }

            // 调用被代理的监听器
            if (wrappedFocusListener != null) {
                wrappedFocusListener.onFocusChange(v, hasFocus);
            }
        }
    }
}
