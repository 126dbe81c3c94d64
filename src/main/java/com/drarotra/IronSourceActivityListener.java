/*
 * Forwards the activity's resume and pause events to the IronSource SDK, using the activity from
 * NativeUtilities.
 */
package com.drarotra;

import com.ironsource.mediationsdk.IronSource;

public class IronSourceActivityListener
{
    public static void onResume()
    {
        IronSource.onResume(NativeUtilities.get_activity());
    }

    public static void onPause()
    {
        IronSource.onPause(NativeUtilities.get_activity());
    }
}
