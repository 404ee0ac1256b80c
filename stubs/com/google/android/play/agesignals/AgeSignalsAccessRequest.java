/*
 * Stand-in for the Play age-signals service's access request: the activity that asks.
 */
package com.google.android.play.agesignals;

import android.app.Activity;

public record AgeSignalsAccessRequest(Activity activity) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Activity activity;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public AgeSignalsAccessRequest build() {
            return new AgeSignalsAccessRequest(activity);
        }
    }
}
