// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not part of this
// plug-in): holds the current activity and writes each message meant for the game to logcat.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String LOG_TAG = "UnityStandIn";

    public static Activity currentActivity;

    public static void UnitySendMessage(String game_object, String method, String message)
    {
        // Only logs; Unity calls the method.
        Log.i(LOG_TAG, game_object + "." + method + "(" + message + ")");
    }
}
