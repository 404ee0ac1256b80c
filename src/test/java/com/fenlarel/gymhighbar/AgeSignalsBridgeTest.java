/*
 * Drives AgeSignalsBridge.request the way Unity calls it and checks the one pipe-separated reply
 * that Unity receives: status, lower bound, upper bound and a source label. Each test first resets
 * the static account fields that AgeSignalsManager answers from. It then changes the status,
 * bounds, source or failure flags and drains the main looper before reading UnityPlayer.messages.
 */
package com.fenlarel.gymhighbar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsBridgeTest {
    @Before
    public void setUp() {
        // A real activity is needed here, because the last test expects the bridge to reply Error
        // once currentActivity is null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Status 1 with source 1 is the baseline that the first test expects as Shared with the
        // self-declared label; upper stays null, so the upper field is empty.
        AgeSignalsManager.status = 1;
        AgeSignalsManager.lower = 18;
        AgeSignalsManager.upper = null;
        AgeSignalsManager.source = 1;
        AgeSignalsManager.failAccess = false;
        AgeSignalsManager.failCheck = false;
    }

    /** Makes the request as Unity does and returns the one reply that Unity gets. */
    private static String reply() {
        UnityPlayer.messages.clear();
        AgeSignalsBridge.request("AgeGate", "OnAgeSignals");
        // Anything the bridge posts to the main looper must run before the check, and requiring
        // exactly one message also catches a second reply.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0).replace("AgeGate.OnAgeSignals: ", "");
    }

    @Test
    public void sharedAccountRepliesWithItsAgeRange() {
        assertEquals("Shared|18||self-declared", reply());
    }

    @Test
    public void statusesOtherThanSharedCarryNoRange() {
        AgeSignalsManager.status = 3;
        assertEquals("VerificationRequired|||", reply());
        AgeSignalsManager.status = 2;
        assertEquals("NotShared|||", reply());
        // A null status is expected to map to NotShared, the same as status 2, not to Error.
        AgeSignalsManager.status = null;
        assertEquals("NotShared|||", reply());
    }

    @Test
    public void failuresAndMissingActivityReplyError() {
        AgeSignalsManager.failCheck = true;
        assertEquals("Error|||", reply());
        // failCheck stays set here, so this case has both the access request and the age check
        // failing.
        AgeSignalsManager.failAccess = true;
        assertEquals("Error|||", reply());
        UnityPlayer.currentActivity = null;
        assertEquals("Error|||", reply());
    }

    @Test
    public void rangeSourcesWithoutLabel() {
        AgeSignalsManager.source = 0;
        assertEquals("Shared|18||", reply());
        // An unknown source is labelled unrecognized- plus its number, so 7 gives unrecognized-7,
        // while source 0 gives an empty label.
        AgeSignalsManager.source = 7;
        AgeSignalsManager.upper = 20;
        assertEquals("Shared|18|20|unrecognized-7", reply());
    }
}
