/*
 * Stand-in for the Play age-signals service, which no registry reached here serves: hands out the
 * manager that answers for the stand-in account in AgeSignalsManager.
 */
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
