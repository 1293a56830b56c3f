/*
 * Holds one immutable banner duration built through Builder. The builder starts at DURATION_SHORT,
 * so DEFAULT lasts 3000 ms unless setDuration changes it.
 */
package com.meldavo.notifications;

/**
 * How long a Crouton banner stays on screen (ms).
 */
public class Configuration {

    public static final int DURATION_SHORT = 3000;

    /**
     * Package-private so Crouton can read it directly when it schedules removal.
     */
    final int durationInMilliseconds;

    private Configuration(Builder builder) {
        durationInMilliseconds = builder.durationInMilliseconds;
    }

    public static final Configuration DEFAULT = new Builder().build();

    public static class Builder {
        private int durationInMilliseconds = DURATION_SHORT;

        public Builder setDuration(int durationInMilliseconds) {
            this.durationInMilliseconds = durationInMilliseconds;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
