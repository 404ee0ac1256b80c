/*
 * Stand-in for the Play age-signals service's answer to an access request.
 */
package com.google.android.play.agesignals;

public record AgeSignalsAccessResponse(Integer ageSignalsStatus) {
}
