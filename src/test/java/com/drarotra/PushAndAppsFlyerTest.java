/*
 * Checks that GCCustomPushListener stores a push's reward for GCPushNotifications until it is
 * cleared. Also checks that GCAppsFlyer starts AppsFlyer with the key resource, sends events,
 * keeps the first customer id, and refuses events when it is not set up. AppsFlyer's behaviour is
 * observed through AppsFlyerProperties and through log lines, which logs_containing counts.
 */
package com.drarotra;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The push reward, and AppsFlyer.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndAppsFlyerTest
{
    /**
     * A game whose resources hold no AppsFlyer key: its package names none of this build's.
     */
    public static class GameWithoutKey extends Activity
    {
        @Override
        public String getPackageName()
        {
            // Differs from this build's package, which is what makes the key lookup fail in the
            // last test.
            return "com.example.nokey";
        }
    }

    private static long logs_containing(String text)
    {
        // Counts Robolectric log entries whose message contains the text. Entries without a
        // message are skipped.
        return ShadowLog.getLogs().stream().filter(item -> item.msg != null && item.msg.contains(text)).count();
    }

    @Test
    public void a_push_reward_is_kept_until_the_game_clears_it()
    {
        GameHost.launch();
        Intent push = new Intent().putExtra("REWARD", "{\"gems\":5}").putExtra("lp_message", "A gift for you");
        // Calling create and then startCommand hands the intent to the service.
        Robolectric.buildService(GCCustomPushListener.class, push).create().startCommand(0, 1);

        assertEquals("{\"gems\":5}", GCPushNotifications.get_push_notification_reward_information());
        GCPushNotifications.clear_reward_information();
        assertEquals("", GCPushNotifications.get_push_notification_reward_information());

        // A push without a reward leaves "no reward", as at start.
        Robolectric.buildService(GCCustomPushListener.class, new Intent().putExtra("lp_message", "Hello")).create().startCommand(0, 1);
        assertEquals("", GCPushNotifications.get_push_notification_reward_information());
    }

    @Test
    public void appsflyer_starts_with_the_key_resource_and_tracks_events() throws Exception
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        assertEquals(activity.getString(com.drarotra.gcdevicepermissions.R.string.AppsFlyerDevelopmentKey),
            AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

        // Debug logging makes the SDK log each event it sends, and the assertions count those
        // lines.
        AppsFlyerLib.getInstance().setDebugLog(true);
        GCAppsFlyer.track_event("level_up", "{\"level\":3,\"reward\":{\"gems\":2}}");
        GCAppsFlyer.track_event("bad_params", "not json");
        GCAppsFlyer.track_event("", "{}");
        // The SDK's lines are awaited by polling. bad_params is still sent even though its
        // parameters are not JSON.
        GameHost.idle_until(() -> logs_containing("sendTrackingWithEvent: level_up") == 1 && logs_containing("sendTrackingWithEvent: bad_params") == 1);
        // The empty event name is refused, with a single log line of its own.
        assertEquals(1, logs_containing("event_name was null or empty"));

        GCAppsFlyer.set_customer_id("customer_1");
        // An empty id leaves the earlier one in place.
        GCAppsFlyer.set_customer_id("");
        assertEquals("customer_1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        // Before the activity has started AppsFlyer, events are dropped.
        GameHost.set_static(GCAppsFlyer.class, "s_initialized", false);
        GCAppsFlyer.track_event("too_early", "{}");
        assertEquals(1, logs_containing("System not initialized before attempting to track an event"));
    }

    @Test
    public void a_game_without_the_key_resource_skips_appsflyer()
    {
        // The activity that NativeUtilities holds is swapped for the keyless one before onCreate
        // runs.
        GameHost.set_static(NativeUtilities.class, "s_activity", Robolectric.buildActivity(GameWithoutKey.class).get());
        GCAppsFlyer.onCreate(null);
        assertEquals(1, logs_containing("AppsFlyerDevelopmentKey could not be read"));
    }
}
