/*
 * Stand-in for the Play age-signals service's manager. It answers from the account state that the
 * host's part sets below, through real Play Task objects, and fails a task when told to.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManager {
    /** The signed-in account: its age-signals status, and its age range with the range's source. */
    public static Integer status;
    public static Integer lower;
    public static Integer upper;
    public static Integer source;
    /** When set, the access request or the age check fails as the service's would. */
    public static boolean failAccess;
    public static boolean failCheck;

    AgeSignalsManager() {
    }

    public Task<AgeSignalsAccessResponse> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        if (failAccess) {
            return Tasks.forException(new IllegalStateException("Age signals access failed."));
        }
        return Tasks.forResult(new AgeSignalsAccessResponse(status));
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        if (failCheck) {
            return Tasks.forException(new IllegalStateException("Age signals check failed."));
        }
        return Tasks.forResult(new AgeSignalsResult(lower, upper, source));
    }
}
