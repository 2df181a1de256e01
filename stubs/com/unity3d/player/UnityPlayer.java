// Stand-in for Unity's UnityPlayer, the engine that loads this plug-in in a game; not the real engine.
// Whoever plays the game's part sets currentActivity; UnitySendMessage only logs what the plug-in sends to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String message) {
        Log.i(TAG, obj + "." + method + "(" + message + ")");
    }
}
