/*
 * Immutable set of update options, filled through the nested Builder: each setter stores one value
 * and returns the same builder so calls chain, and build copies the five values into final fields.
 * An option never set stays null in the built config.
 */
package com.netease.mcount;

/**
 * Options for MCountAgent.updateConfig; an option left unset keeps the agent's current value.
 */
public class MCountConfig {
    public final String subAppKey;
    public final String appUniqueId;
    public final String appChannel;
    public final String loginChannel;
    /** An asset naming the click events of each page, plain JSON. */
    public final String mapFileName;

    /**
     * Private, so configs come only from Builder.build; the builder's values are copied, so
     * changing the builder afterwards does not reach an already built config.
     */
    private MCountConfig(Builder builder) {
        this.subAppKey = builder.subAppKey;
        this.appUniqueId = builder.appUniqueId;
        this.appChannel = builder.appChannel;
        this.loginChannel = builder.loginChannel;
        this.mapFileName = builder.mapFileName;
    }

    public static class Builder {
        private String subAppKey;
        private String appUniqueId;
        private String appChannel;
        private String loginChannel;
        private String mapFileName;

        public Builder subAppKey(String subAppKey) {
            this.subAppKey = subAppKey;
            return this;
        }

        public Builder appUniqueId(String appUniqueId) {
            this.appUniqueId = appUniqueId;
            return this;
        }

        public Builder appChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        public Builder loginChannel(String loginChannel) {
            this.loginChannel = loginChannel;
            return this;
        }

        public Builder mapFileName(String mapFileName) {
            this.mapFileName = mapFileName;
            return this;
        }

        /**
         * Each call makes a new config, so one builder can produce several configs, each with the
         * values set at that moment.
         */
        public MCountConfig build() {
            return new MCountConfig(this);
        }
    }
}
