/*
 * Holds the settings read by the copy manager: identifiers sent in the config check URL, the
 * service base URL, the language used for text lookup, and two flags. Instances come only from
 * Builder.build, which copies every builder field, so the builder's defaults are the ones that
 * count and the field initializers here are overwritten. build does no validation, so project,
 * appId and clientVersion stay null unless set. After construction only language and enableUI can
 * change.
 */
package com.netease.ntunisdk.order_assistant;

/**
 * 用户指引SDK配置类
 * 包含所有配置参数，通过Builder模式进行构建
 */
public class GuideConfig {

    // 基础参数
    private String project;
    private String appId;
    private String clientVersion;

    // 可选参数（提供默认值）
    private String clientPlatform = "a";              // 客户端平台
    private int appMode = 2;                          // 应用模式
    private String language = "en-us";                // 语言代码
    private boolean enableUI = true;                  // 是否启用UI功能
    private String configBaseUrl = "https://config.host.example";  // 配置服务地址
    private boolean domestic = false;                 // 是否国内服务

    /**
     * Private, so Builder is the only way to create an instance; values are copied, so later
     * builder calls do not change a built config.
     */
    private GuideConfig(Builder builder) {
        this.project = builder.project;
        this.appId = builder.appId;
        this.clientVersion = builder.clientVersion;
        this.clientPlatform = builder.clientPlatform;
        this.appMode = builder.appMode;
        this.language = builder.language;
        this.enableUI = builder.enableUI;
        this.configBaseUrl = builder.configBaseUrl;
        this.domestic = builder.domestic;
    }

    public String getProject() {
        return project;
    }

    public String getAppId() {
        return appId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getClientPlatform() {
        return clientPlatform;
    }

    public int getAppMode() {
        return appMode;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isEnableUI() {
        return enableUI;
    }

    public String getConfigBaseUrl() {
        return configBaseUrl;
    }

    public boolean isDomestic() {
        return domestic;
    }

    /**
     * A manager holding this config reads the language at each lookup, so a change here affects
     * later getCopywriting(key) calls.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEnableUI(boolean enableUI) {
        this.enableUI = enableUI;
    }

    /**
     * Builder类，用于构建GuideConfig实例
     */
    public static class Builder {
        private String project;
        private String appId;
        private String clientVersion;
        private String clientPlatform = "a";
        /**
         * Sent as a plain integer in the config check URL.
         */
        private int appMode = 2;
        /**
         * Passed through the manager's mapLanguageCode, so both SDK names such as ZH_CN and codes
         * such as zh-cn work.
         */
        private String language = "en-us";
        private boolean enableUI = true;
        private String configBaseUrl = "https://config.host.example";
        private boolean domestic = false;

        public Builder project(String project) {
            this.project = project;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public Builder clientPlatform(String clientPlatform) {
            this.clientPlatform = clientPlatform;
            return this;
        }

        public Builder appMode(int appMode) {
            this.appMode = appMode;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder enableUI(boolean enableUI) {
            this.enableUI = enableUI;
            return this;
        }

        public Builder configBaseUrl(String configBaseUrl) {
            this.configBaseUrl = configBaseUrl;
            return this;
        }

        public Builder domestic(boolean domestic) {
            this.domestic = domestic;
            return this;
        }

        public GuideConfig build() {
            // The builder can be reused; each build makes an independent snapshot of its current
            // values.
            return new GuideConfig(this);
        }
    }
}
