/*
 * Stand-in for the Play age-signals service's age range; each bound and the source may be null.
 */
package com.google.android.play.agesignals;

public record AgeSignalsResult(Integer ageLower, Integer ageUpper, Integer ageRangeSource) {
}
