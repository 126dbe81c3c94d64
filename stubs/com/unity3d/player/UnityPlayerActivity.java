// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity: a plain activity that
// registers itself as UnityPlayer.currentActivity and takes each new intent as its own.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Creates no UnityPlayer view, unlike Unity's.
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
