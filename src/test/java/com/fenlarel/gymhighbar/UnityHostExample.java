/*
 * The start: plays the hosts' part once, as Unity and Android would, under Robolectric. The game's
 * activity is Unity's current activity; the age-signals stand-in's account is an adult's. Run with
 * the README's example command; the Unity stand-in prints each message that Unity gets.
 */
package com.fenlarel.gymhighbar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;

import com.fenlarel.gymhighbar.replay.AndroidSystem;
import com.fenlarel.gymhighbar.replay.RecorderBridge;
import com.fenlarel.gymhighbar.replay.RecorderPermissionActivity;
import com.fenlarel.gymhighbar.replay.RecorderService;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        AgeSignalsManager.status = 1;
        AgeSignalsManager.lower = 18;
        AgeSignalsManager.source = 1;

        AgeSignalsBridge.request("AgeGate", "OnAgeSignals");
        shadowOf(getMainLooper()).idle();

        RecorderBridge.start("ReplayRecorder");
        RecorderPermissionActivity permission = AndroidSystem.launch(game);
        AndroidSystem.answerConsent(permission, Activity.RESULT_OK, new Binder());
        ServiceController<RecorderService> service = AndroidSystem.deliverServiceIntents(null);
        RecorderBridge.stop();
        AndroidSystem.deliverServiceIntents(service);
    }
}
