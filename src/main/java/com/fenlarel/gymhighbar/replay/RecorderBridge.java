/*
 * Gives Unity its entry points for starting and stopping screen recording. `start` stores the
 * target game object in the static `receiver`, then opens RecorderPermissionActivity, which
 * gathers consent and starts RecorderService. `stop` sends ACTION_STOP to that service. The
 * permission activity and the service report back through `send`, which always targets the
 * `receiver` stored by the most recent `start`.
 */
package com.fenlarel.gymhighbar.replay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class RecorderBridge {
    private static final String TAG = "RecorderBridge";
    /**
     * Set on each start and never cleared; it is null until the first start.
     */
    static String receiver;

    private RecorderBridge() {
    }

    private static Activity getActivityFallback() {
        try {
            java.lang.reflect.Field f = UnityPlayer.class.getField("currentActivity");
            return (Activity) f.get(null);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get UnityPlayer.currentActivity via reflection: " + t.getMessage());
            return null;
        }
    }

    public static void send(String methodName, String payload) {
        try {
            java.lang.reflect.Method m = UnityPlayer.class.getMethod(
                    "UnitySendMessage",
                    String.class,
                    String.class,
                    String.class);
            m.invoke(null, receiver, methodName, payload == null ? "" : payload);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to send message to Unity (" + methodName + "): " + t.getMessage(), t);
        }
    }

    public static void start(Activity activity, String gameObjectName) {
        // Stored before the activity check so that the failure message below already reaches the
        // right object.
        receiver = gameObjectName;
        if (activity == null) {
            activity = getActivityFallback();
        }
        if (activity == null) {
            send("OnNativeRecordingFailed", "Could not obtain Android activity.");
            return;
        }
        // Only opens the permission flow; recording itself begins later in RecorderService once
        // consent is given.
        activity.startActivity(new Intent(activity, RecorderPermissionActivity.class));
    }

    public static void start(String gameObjectName) {
        start(getActivityFallback(), gameObjectName);
    }

    public static void stop() {
        stop(getActivityFallback());
    }

    /**
     * Without any context it returns silently. If no recording is running, the service's
     * finishRecording returns early because its recorder is null, and stops the service.
     */
    public static void stop(Context context) {
        if (context == null) {
            context = getActivityFallback();
        }
        if (context == null) {
            return;
        }
        Intent stopIntent = new Intent(context, RecorderService.class);
        stopIntent.setAction(RecorderService.ACTION_STOP);
        context.startService(stopIntent);
    }
}
