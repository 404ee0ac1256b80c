/*
 * Asks the Play age-signals service for access and reports the outcome to a Unity object as one
 * pipe-delimited string "state|lower|upper|source". `request` returns at once, and the reply comes
 * later from the task listeners. If access is granted, a second query fetches the age range, and
 * `value` and `declaration` turn its boxed fields into text. Every path ends in exactly one `send`
 * call, which reaches UnitySendMessage by reflection.
 */
package com.fenlarel.gymhighbar;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.unity3d.player.UnityPlayer;

public final class AgeSignalsBridge {
    private static final String TAG = "AgeSignalsBridge";

    private AgeSignalsBridge() {
    }

    /**
     * Maps the range-source code to a label: 1 gives self-declared, 2 guardian-declared, 3
     * id-assessed and 4 verified. Null and 0 both give an empty field, and any other code, such as
     * 7, gives "unrecognized-7", so a code not listed here still reaches Unity.
     */
    private static String declaration(Integer source) {
        if (source == null) {
            return "";
        }
        if (source == 1) {
            return "self-declared";
        }
        if (source == 2) {
            return "guardian-declared";
        }
        if (source == 3) {
            return "id-assessed";
        }
        if (source == 4) {
            return "verified";
        }
        if (source == 0) {
            return "";
        }
        return "unrecognized-" + source;
    }

    /**
     * Reads the static UnityPlayer.currentActivity field by reflection. Any failure, such as a
     * missing field or a failed cast, is logged and becomes null, so callers report an error
     * instead of throwing.
     */
    private static Activity getActivityFallback() {
        try {
            java.lang.reflect.Field f = UnityPlayer.class.getField("currentActivity");
            return (Activity) f.get(null);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get UnityPlayer.currentActivity via reflection: " + t.getMessage());
            return null;
        }
    }

    /**
     * Results arrive asynchronously through the Play task listeners, so Unity must wait for the
     * message rather than a return value.
     */
    public static void request(final String gameObjectName, final String methodName) {
        final Activity activity = getActivityFallback();
        if (activity == null) {
            // Three pipes keep the four-field shape, so the Unity side can always split into four
            // parts, with the last three left empty.
            send(gameObjectName, methodName, "Error|||");
            return;
        }

        // The manager gets the application context, and the activity itself goes only into the
        // access request below.
        AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());

        AgeSignalsAccessRequest accessRequest = AgeSignalsAccessRequest
                .builder()
                .setActivity(activity)
                .build();

        ageSignalsManager
                .requestAgeSignalsAccess(accessRequest)
                .addOnSuccessListener(response -> {
                    // The status is boxed and may be null; null fails both checks below and ends
                    // as NotShared.
                    Integer status = response.ageSignalsStatus();

                    if (status != null && status == 1) {
                        // Shared - fetch the age range and declaration source.
                        AgeSignalsRequest signalsRequest = AgeSignalsRequest.builder().build();
                        ageSignalsManager
                                .checkAgeSignals(signalsRequest)
                                .addOnSuccessListener(result -> {
                                    // Null bounds become empty fields. For example, lower 18,
                                    // upper null and source 1 produce "Shared|18||self-declared".
                                    String lower = value(result.ageLower());
                                    String upper = value(result.ageUpper());
                                    String source = declaration(result.ageRangeSource());
                                    send(gameObjectName, methodName, "Shared|" + lower + "|" + upper + "|" + source);
                                })
                                .addOnFailureListener(_e -> send(gameObjectName, methodName, "Error|||"));
                        return;
                    }

                    // Only status 3 asks for verification. Every other value, including null, 0
                    // and 2, falls through to NotShared.
                    if (status != null && status == 3) {
                        send(gameObjectName, methodName, "VerificationRequired|||");
                        return;
                    }

                    send(gameObjectName, methodName, "NotShared|||");
                })
                .addOnFailureListener(_e -> send(gameObjectName, methodName, "Error|||"));
    }

    /**
     * A null payload is sent as an empty string. Exceptions are logged and not rethrown, so a
     * failed delivery leaves Unity with no reply at all.
     */
    private static void send(String gameObjectName, String methodName, String payload) {
        try {
            java.lang.reflect.Method m = UnityPlayer.class.getMethod(
                    "UnitySendMessage",
                    String.class,
                    String.class,
                    String.class);
            m.invoke(null, gameObjectName, methodName, payload == null ? "" : payload);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to send message to Unity (" + methodName + "): " + t.getMessage(), t);
        }
    }

    private static String value(Integer value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }
}
