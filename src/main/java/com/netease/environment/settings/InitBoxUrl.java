/*
 * Builds the init-box page address from the host, channel and test flag held in SettingsStore, so
 * those values must be set before calling.
 */
package com.netease.environment.settings;

public class InitBoxUrl {
    public static String getInitBoxUrl(){
        String baseUrl = "https://";
        String host = SettingsStore.getHost();
        String channel = SettingsStore.getChannel();
        boolean isTest = SettingsStore.isTestMode();

        String url = baseUrl + host + "/initbox_android_" + channel;
        if(isTest){
            url += "test.html";
        }else{
            url += ".html";
        }
        return url;
    }
}
