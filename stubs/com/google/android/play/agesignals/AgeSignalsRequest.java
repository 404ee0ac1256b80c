/*
 * Stand-in for the Play age-signals service's age check request, which carries nothing.
 */
package com.google.android.play.agesignals;

public record AgeSignalsRequest() {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
