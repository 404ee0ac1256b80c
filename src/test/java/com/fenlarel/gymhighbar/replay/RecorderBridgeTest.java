/*
 * Runs the recorder from start to save under Robolectric and checks what Unity receives and the
 * MediaStore row that the service writes. RecorderBridge.start opens RecorderPermissionActivity,
 * AndroidSystem answers the screen-capture consent, and the started service Intents go to
 * RecorderService. The test then calls stop and delivers the next Intents to the same controller.
 * This order is required, because stop only reaches the running service through that controller.
 * The tests cover a normal save, each refusal path, a consent without a projection binder, and a
 * projection that the system stops before stop is called.
 */
package com.fenlarel.gymhighbar.replay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.provider.MediaStore.MediaColumns;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RecorderBridgeTest {
    private Activity game;

    @Before
    public void setUp() {
        // messages is a static list, so it is cleared to keep earlier tests' messages out of the
        // exact-list assertions.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    /**
     * Returns the controller so that the later stop Intent reaches this same service instance
     * rather than creating a new one.
     */
    private ServiceController<RecorderService> startWithConsent(Binder projection) {
        RecorderBridge.start("Replay");
        AndroidSystem.answerConsent(AndroidSystem.launch(game), Activity.RESULT_OK, projection);
        return AndroidSystem.deliverServiceIntents(null);
    }

    private Cursor row(Uri uri) {
        // The projection order sets the column indexes that the assertions use: 0 is the name, 1
        // the MIME type, 2 the folder and 3 the pending flag.
        return game.getContentResolver().query(uri, new String[] {
                MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING },
                null, null, null);
    }

    @Test
    public void startThenStopSavesAndPublishesTheRecording() {
        ServiceController<RecorderService> service = startWithConsent(new Binder());
        // The URI is read before stop because the saved message must carry this same URI.
        Uri uri = service.get().outputUri;
        RecorderBridge.stop();
        AndroidSystem.deliverServiceIntents(service);

        assertEquals(List.of("Replay.OnNativeRecordingStarted: ", "Replay.OnNativeRecordingSaved: " + uri),
                UnityPlayer.messages);
        try (Cursor row = row(uri)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).matches("GymHighBar_Replay_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
            assertEquals("video/mp4", row.getString(1));
            assertEquals("Movies/Gym High Bar", row.getString(2));
            // A pending flag of 0 means the entry was published after recording, not left hidden.
            assertEquals(0, row.getInt(3));
        }
        // The service is expected to stop itself after saving, not wait for the system to stop it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusalsAndMissingActivityReportWhy() {
        // This overload takes the activity directly, so these two cases do not depend on
        // UnityPlayer.currentActivity.
        RecorderBridge.start(game, "Replay");
        AndroidSystem.answerConsent(AndroidSystem.launch(game), Activity.RESULT_CANCELED, null);
        // A cancelled consent must start no service.
        assertNull(shadowOf(game.getApplication()).getNextStartedService());

        RecorderBridge.start(game, "Replay");
        // An empty grant result is expected to be reported as a refused storage permission.
        AndroidSystem.launch(game).onRequestPermissionsResult(7202, new String[0], new int[0]);

        UnityPlayer.currentActivity = null;
        // With no current activity, the one-argument start can only report failure.
        RecorderBridge.start("Replay");

        assertEquals(List.of(
                "Replay.OnNativeRecordingFailed: Screen-recording permission was not granted.",
                "Replay.OnNativeRecordingFailed: Storage permission was not granted.",
                "Replay.OnNativeRecordingFailed: Could not obtain Android activity."), UnityPlayer.messages);
    }

    @Test
    public void consentWithoutProjectionAbortsAndDeletesTheEntry() {
        // With consent but no projection binder, the service starts and then fails, sending only a
        // failure message.
        ServiceController<RecorderService> service = startWithConsent(null);

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Replay.OnNativeRecordingFailed: "));
        try (Cursor row = row(service.get().outputUri)) {
            // Either no cursor or an empty one counts as the entry having been deleted.
            assertTrue(row == null || row.getCount() == 0);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void projectionStoppedFromOutsideSavesAndLaterStopSendsNothing() throws Exception {
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        Binder projection = new Binder();
        // The proxy is attached as the binder's IMediaProjection so that the projection's start
        // call hands over its callback, which the test later fires.
        projection.attachInterface((IMediaProjection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IMediaProjection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        callback[0] = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    // Primitive return types get 0 or false, because returning null for them would
                    // fail when the proxy's result is unboxed.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
                }), IMediaProjection.class.getName());
        ServiceController<RecorderService> service = startWithConsent(projection);
        Uri uri = service.get().outputUri;

        // This fires the system's stop as if from outside; idling lets any work posted to the main
        // looper run.
        callback[0].onStop();
        shadowOf(getMainLooper()).idle();
        List<String> saved = List.of("Replay.OnNativeRecordingStarted: ", "Replay.OnNativeRecordingSaved: " + uri);
        assertEquals(saved, UnityPlayer.messages);

        // A stop after the save must add no message, so the list stays exactly as it was.
        RecorderBridge.stop(game);
        AndroidSystem.deliverServiceIntents(service);
        assertEquals(saved, UnityPlayer.messages);
    }
}
