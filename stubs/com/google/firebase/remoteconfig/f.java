// Stand-in for Firebase Remote Config's settings (FirebaseRemoteConfigSettings), under the one-letter names the app
// calls: new f.a().a(seconds).a() = Builder().setMinimumFetchIntervalInSeconds(seconds).build().
package com.google.firebase.remoteconfig;

public class f {

    final long minimumFetchIntervalSeconds;

    private f(long minimumFetchIntervalSeconds) {
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    public static class a {
        private long minimumFetchIntervalSeconds = 12 * 3600;

        /** setMinimumFetchIntervalInSeconds */
        public a a(long seconds) {
            if (seconds < 0) throw new IllegalArgumentException("Fetch interval must be non-negative");
            minimumFetchIntervalSeconds = seconds;
            return this;
        }

        /** build() */
        public f a() {
            return new f(minimumFetchIntervalSeconds);
        }
    }
}
