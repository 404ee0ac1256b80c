/*
 * Stand-in for the Unity engine's UnityPlayer, which the game brings: only the two members that the
 * bridges use. Each message is printed, so that a run shows what Unity would get, and kept in
 * `messages` for the tests to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
