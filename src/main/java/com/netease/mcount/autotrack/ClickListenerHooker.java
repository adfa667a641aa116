/*
 * Wraps the click, item-click and focus listeners of views in a tree with proxies that report to a
 * registered ViewEventInterceptor before the original listener runs. One shared instance keeps
 * interceptors keyed by appKey and libTag. registerHook stores an interceptor and prepares
 * reflection on View's hidden listener holder, so it must run before hookView can do anything for
 * that pair. hookView then walks the tree recursively. Click and EditText focus listeners are
 * replaced through the reflected ListenerInfo fields, and AdapterView item listeners through the
 * public setter. Lists also get a scroll or child-attach listener, once per list, so that rows
 * shown later are hooked too.
 */
package com.netease.mcount.autotrack;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.ViewCompatHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * View监听器反射辅助器
 *
 */
public class ClickListenerHooker {

    /**
     * 已注册的拦截器列表: key由appKey和libTag组成, value为事件拦截器
     */
    private Map hookedListeners;
    /**
     * View.getListenerInfo
     */
    private Method getListenerInfoMethod;

    /**
     * ListenerInfo.mOnClickListener
     */
    private Field onClickListenerField;
    /**
     * ListenerInfo.mOnFocusChangeListener
     */
    private Field onFocusChangeListenerField;

    /**
     * 已添加滚动或子视图附加监听器的列表
     */
    private final Set<View> listenedGroups = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));

    /**
     * 获取实例对象
     *
     * @return 返回当前实例
     */
    public static ClickListenerHooker getInstance() {
        return ClickListenerHooker.SingletonHolder.INSTANCE;
    }
    /**
     * 单例模式的持有者
     *
     */
    private static abstract class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, so the instance is
         * created lazily, and class initialisation creates it only once across threads.
         */
        private static final ClickListenerHooker INSTANCE = new ClickListenerHooker();
    }

    /**
     * ClickListenerHooker的构造方法
     */
    private ClickListenerHooker() {
        // 创建HOOK列表
        hookedListeners = new ConcurrentHashMap();
    }

    /**
     * 注册HOOK
     *
     * @param appKey 移动性能应用的APP KEY
     * @param libTag 移动性能标签名称
     */
    public void registerHook(String appKey, String libTag, ViewEventInterceptor interceptor) {
        // 注册HOOK列表
        hookedListeners.put(CommonUtils.joinKeys(appKey, libTag), interceptor);

        // 初始化View的ListenerInfo属性
        ensureReflectionReady();
    }


    /**
     * HOOK布局的监听事件(外部实现)
     *
     * @param appKey 移动性能应用的APP KEY
     * @param libTag 移动性能标签名称
     * @param view 要HOOK的视图
     */
    public void hookView(final String appKey, final String libTag, final View view) {

        // 校验已进行HOOK操作
        ViewEventInterceptor interceptor = (ViewEventInterceptor) hookedListeners.get(CommonUtils.joinKeys(appKey, libTag));
        // The key is built with CommonUtils.joinKeys both here and in registerHook, so both calls
        // must pass identical strings or the tree is left unhooked.
        if (interceptor == null) {
            DebugLog.logDebug(appKey, libTag, "ViewEventsTriggeredHooker尚未进行初始化");
            return;
        }

        // 校验HOOK的方法
        if (!ensureReflectionReady()) {
            // Lookups that failed are retried on every call; while any lookup is still missing,
            // the whole walk is skipped.
            DebugLog.logDebug(appKey, libTag, "mHookMethod或mHookField初始化失败");
            return;
        }

        // 不可见时, 不HOOK
        if (view.getVisibility() != View.VISIBLE) {
            // Checked before recursion, so an invisible group keeps its whole subtree unhooked,
            // not just itself.
            return;
        }

        // 点击监听器
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;

            // List rows are recycled while scrolling, so each scroll rehooks the current children;
            // a scroll listener is added once per list.
            if (group instanceof AdapterView<?>) {
                // 将监听器绑定到列表的项目上
                hookAdapterView((AdapterView<?>)group, interceptor);
                // 设置Hook滚动事件
                if (listenedGroups.add(group)) {
                // listenedGroups.add returns false for a list already present, so each list gets
                // one scroll listener at most; the set holds views weakly, so it does not keep
                // detached lists alive.
                group.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // On each scroll change reported by the observer, the list's children that
                        // exist at that moment are walked again.
                        hookChildren(appKey, libTag, group);
                    }
                });
                }
            } else if (ViewCompatHelper.isRecyclerView(group)) {
                // 子视图附加到窗口时进行HOOK
                if (listenedGroups.add(group)) {
                ((RecyclerView)group).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    // Each row is hooked, with its subtree, when it attaches. Detach needs no
                    // work, because wrappers stay on the row view and are skipped if the row is
                    // hooked again.
                    @Override
                    public void onChildViewAttachedToWindow(View view) {
                        // 单项HOOK
                        hookView(appKey, libTag, view);
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View view) {
                    }
                });
                }
            } else {
                // 将监听器绑定到布局自身上
                hookClickListener(view, interceptor);
            }

            // 将监听器绑定到所有子视图上
            hookChildren(appKey, libTag, group);
        } else {
            // 将监听器绑定到控件上
            hookClickListener(view, interceptor);
            // EditText also gets a focus proxy, which lets the interceptor react when the field
            // gains focus, as well as a click proxy.
            if (view instanceof EditText) {
                hookFocusListener(view, interceptor);
            }
        }
    }

    /**
     * 对输入框自动进行 焦点变化监听 回调
     *
     * @param view 当前HOOK的输入框
     * @param interceptor 事件拦截器
     */
    private void hookFocusListener(View view, ViewEventInterceptor interceptor) {
        // A null listener holder is treated as no listener, so the public setter installs the
        // proxy.
        try {
            Object listenerInfo = getListenerInfoMethod.invoke(view);
            View.OnFocusChangeListener oldListener = null;
            if (listenerInfo != null) {
                oldListener = (View.OnFocusChangeListener) onFocusChangeListenerField.get(listenerInfo);
            }
            // 未设置过监听器, 创建一个监听器, 并置入
            if (oldListener == null) {
                view.setOnFocusChangeListener(new FocusInterceptor.FocusChangeProxy(null, interceptor));
                return;
            }
            // 替换已设置的监听器
            if (!(oldListener instanceof FocusInterceptor.FocusChangeProxy)) {
                FocusInterceptor.FocusChangeProxy proxyFocusListener = new FocusInterceptor.FocusChangeProxy(oldListener, interceptor);
                onFocusChangeListenerField.set(listenerInfo, proxyFocusListener);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * 对子项进行Hook
     *
     * @param appKey 移动性能应用的APP KEY
     * @param libTag 移动性能标签名称
     * @param viewGroup 当前视图的父视图
     */
    private void hookChildren(String appKey, String libTag, ViewGroup viewGroup) {
        // Recurses through hookView, so every visible descendant is visited depth first.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            hookView(appKey, libTag, viewGroup.getChildAt(i));
        }
    }

    /**
     * 对列表项目进行HOOK操作
     *
     * @param listView 当前Hook的列表
     * @param interceptor 事件拦截器
     */
    private void hookAdapterView(AdapterView<?> listView, ViewEventInterceptor interceptor) {
        // Only lists that already have an item listener are wrapped. A listener set later is
        // wrapped on a later layout pass or scroll, when hookView runs again.
        AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
        // 尚未设置列表监听器, 或已经HOOK过了, 忽略
        if (listener == null || listener instanceof ClickInterceptor.ItemClickProxy) {
            return;
        }
        listView.setOnItemClickListener(new ClickInterceptor.ItemClickProxy(listener, interceptor));
    }

    /**
     * 点击事件HOOK (同样的监听器, 中间只HOOK一次)
     *
     * @param view 当前HOOK的布局
     * @param interceptor 事件拦截器
     */
    private void hookClickListener(View view, ViewEventInterceptor interceptor) {
        // 非可点击控件, 直接放弃
        if (!view.isClickable()) {
            // setOnClickListener marks a view clickable, so a view with a click listener normally
            // passes this check.
            return;
        }

        try {
            Object li = getListenerInfoMethod.invoke(view);

            View.OnClickListener oldListener = null;
            if (li != null) {
                oldListener = (View.OnClickListener) onClickListenerField.get(li);
            }
            // 未设置过监听器, 创建一个监听器, 并置入(只针对EditText)
            if (oldListener == null) {
                // Only EditText receives a proxy without an existing listener, with a null wrapped
                // listener. Other listener-less views are left untouched.
                if (view instanceof EditText) {
                    view.setOnClickListener(new ClickInterceptor.ViewClickProxy(oldListener, interceptor));
                }
                return;
            }

            // 已经HOOK过的监听器, 忽略
            if (oldListener instanceof ClickInterceptor.ViewClickProxy) {
                return;
            }

            // 将新的监听器设到view
            ClickInterceptor.ViewClickProxy newListener = new ClickInterceptor.ViewClickProxy(oldListener, interceptor);
            // The field is written directly, so the app's listener is replaced in place without
            // going through setOnClickListener.
            onClickListenerField.set(li, newListener);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * 确保反射辅助已经准备好
     *
     * @return 成功返回true, 失败返回false.
     */
    private boolean ensureReflectionReady() {
        // 尚未取得getListenerInfo函数时, 去获取
        if (getListenerInfoMethod == null) {
            // Results are cached in fields, so reflection runs only until it succeeds once.
            // setAccessible is needed because getListenerInfo is not public.
            try {
                Class viewClass = Class.forName("android.view.View");
                getListenerInfoMethod = viewClass.getDeclaredMethod("getListenerInfo");
                getListenerInfoMethod.setAccessible(true);
            } catch (Exception e) {
                DebugLog.logException(e);
                return false;
            }
        }

        // 尚未取得ListenerInfo的数据项时, 去获取
        if (onClickListenerField == null || onFocusChangeListenerField == null) {
            try {
                // 通过View.ListenerInfo的方式取得
                Class listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
                // Each field is looked up only while it is still missing, so a field found on an
                // earlier call is reused.
                if (onClickListenerField == null) {
                    onClickListenerField = listenerInfoClass.getDeclaredField("mOnClickListener");
                    onClickListenerField.setAccessible(true);
                }
                if (onFocusChangeListenerField == null) {
                    onFocusChangeListenerField = listenerInfoClass.getDeclaredField("mOnFocusChangeListener");
                    onFocusChangeListenerField.setAccessible(true);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
                return false;
            }
        }


        return true;
    }
}
