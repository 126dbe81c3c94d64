/*
 * Drives the plug-in end to end under Robolectric, acting as the game's C# side. It builds and
 * sets up GCUnityPlayerActivity, then calls the plug-in's entry points in turn: native utilities,
 * device queries, a local notification, IronSource ads, and Leanplum. Each result is printed as it
 * comes back. Leanplum is pointed at a LeanplumServerStandIn before init, and the main looper is
 * pumped until its start callback fires. It ends by printing every entry logged under
 * UnityPlayer.LOG_TAG.
 */
package com.drarotra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumServerStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the plug-in and starts GCUnityPlayerActivity from the manifest, and
 * this example plays the game's C# side, printing what its calls return and every message that
 * reaches the Unity stand-in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void play_the_game() throws Exception
    {
        // setup() runs the activity through create, start and resume, so the next line can read it
        // back through NativeUtilities.get_activity().
        GCUnityPlayerActivity activity = Robolectric.buildActivity(GCUnityPlayerActivity.class).setup().get();
        System.out.println("Started: " + NativeUtilities.get_activity().getLocalClassName());

        NativeUtilities.send_message("GameManager", "on_native_ready", "hello");
        System.out.println("Internal storage path: " + DeviceUtilities.get_internal_storage_path());
        System.out.println("Network type: " + DeviceUtilities.get_current_network_type());
        System.out.println("Device unique id: " + GCUserIDs.system_info_device_unique_identifier());

        // Each array element is one notification written as a JSON object. The alarm count printed
        // next shows whether it reached the AlarmManager.
        LocalNotifications.schedule_local_notifications(new String[]{
            "{\"identifier_name\":\"daily_bonus\",\"fire_date\":\"2099-01-01 09:05:00\",\"ticker_text\":\"Bonus\",\"alert_title\":\"Daily bonus\",\"alert_body\":\"Your bonus is waiting\"}" });
        // Robolectric's AlarmManager shadow records alarms without firing them, so the size is the
        // number scheduled so far.
        System.out.println("Alarms set: " + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        GCIronSourceAndroid ads = GCIronSourceAndroid.instance();
        // Sets the Unity object that ad results are sent to; it is set before init.
        ads.set_callback_object("AdsManager");
        ads.init("example_app_key", "player_1");
        ads.init_interstitial();
        ads.request_interstitial("level_end", "DefaultInterstitial", false);

        LeanplumServerStandIn leanplum_server = new LeanplumServerStandIn();
        // Points Leanplum's API at the local server before init, so the start request goes there;
        // false turns SSL off.
        Leanplum.setApiConnectionSettings(leanplum_server.get_host(), "api", false);
        // A one-element array, because the lambda may only capture an effectively final local but
        // still has to flip the flag.
        final boolean[] leanplum_started = { false };
        GCLeanplumAndroid.instance().init("example_app", "example_key", false, "", "device_1", "player_1", new HashMap(), () -> leanplum_started[0] = true);
        // Leanplum's start work hands back to the main looper, and Robolectric only runs that
        // looper when idled. The loop allows up to 500 rounds of 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && !leanplum_started[0]; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Leanplum started: " + leanplum_started[0] + ", calls received by the server stand-in: " + leanplum_server.get_received_calls().size());
        // Stopped only after the received calls have been counted.
        leanplum_server.stop();

        System.out.println("Messages that reached UnityPlayer.UnitySendMessage:");
        // Every message sent to the game is logged under this tag, so the loop lists them in the
        // order they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
        {
            System.out.println("  " + item.msg);
        }
    }
}
