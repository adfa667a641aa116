package com.netease.rum.plugin;

/**
 *  提供Activity生命周期
 */
public interface AppLifeCallback {

    /**
     * onCreate期间回调
     */
    void onActivityCreate();

    /**
     * start期间回调
     */
    void onActivityStart();

    /**
     * stop期间回调
     */
    void onActivityStop();

    /**
     * destroy期间回调
     */
    void onActivityDestroy();

    /**
     * 是否是前台应用
     * @param alive true -> Activity存在,false-> 后台应用
     */
    void isAppForeground(boolean alive);


}
