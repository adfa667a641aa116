package com.netease.mcount.autotrack;

/**
 * View事件拦截器的原型
 *
 */
public interface ViewEventInterceptor extends ClickInterceptor, FocusInterceptor {

}
