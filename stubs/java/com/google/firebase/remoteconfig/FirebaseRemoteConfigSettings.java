// Stand-in for Firebase Remote Config: the settings FirebaseRemoteConfig.setConfigSettingsAsync takes.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds = FirebaseRemoteConfig.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        /**
         * Negative seconds are kept as given here, while Firebase's builder throws
         * IllegalArgumentException for them.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
