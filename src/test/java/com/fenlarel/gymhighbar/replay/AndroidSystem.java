/*
 * Android's part in a recording, which Robolectric leaves to its caller: launching the activity
 * that the game started, answering the screen-capture consent as the system would, and handing
 * each started service Intent to one RecorderService.
 */
package com.fenlarel.gymhighbar.replay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class AndroidSystem {
    private AndroidSystem() {
    }

    public static RecorderPermissionActivity launch(Activity game) {
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(RecorderPermissionActivity.class, started).setup().get();
    }

    /** A null projection leaves the consent's data without a MediaProjection binder. */
    public static void answerConsent(RecorderPermissionActivity activity, int resultCode, IBinder projection) {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, resultCode, new Intent().putExtras(extras));
    }

    /** Starts the service on its first Intent; pass the returned controller to the next call. */
    public static ServiceController<RecorderService> deliverServiceIntents(ServiceController<RecorderService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service = service == null
                    ? Robolectric.buildService(RecorderService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, 1);
        }
        return service;
    }
}
