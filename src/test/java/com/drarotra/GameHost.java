package com.drarotra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game activity the way Android does, and reads what reached the game.
 */
final class GameHost
{
    /**
     * Robolectric keeps static fields from one test to the next, and the plug-in caches its first
     * activity, context, singletons and settings in them; each test starts on a fresh device, so
     * they are set back first.
     */
    static ActivityController<GCUnityPlayerActivity> start(Intent intent)
    {
        // A new plug-in static that caches an activity, a context or a singleton must be reset
        // here too, or it leaks into the next test.
        set_static(NativeUtilities.class, "s_activity", null);
        set_static(NativeLogger.class, "s_activity", null);
        set_static(QAToolkitBridge.class, "s_activity", null);
        set_static(LocalNotifications.class, "s_context", null);
        set_static(LocalNotifications.class, "s_alarm_manager", null);
        set_static(AdvertisingUtilities.class, "s_activity_layout", null);
        set_static(GCIronSourceAndroid.class, "s_instance", null);
        set_static(GCIAPPlugin.class, "s_instance", null);
        set_static(BillingDataSource.class, "s_instance", null);
        set_static(GCNetworkState.class, "s_instance", null);
        set_static(AndroidBroadcastHandler.class, "s_instance", null);
        // Field.set unboxes for primitive fields. Passing null instead of false would throw.
        set_static(GooglePlayServicesActivityListener.class, "s_has_user_declined_install", false);
        set_static(GooglePlayServicesActivityListener.class, "s_google_advertising_id", null);
        set_static(GooglePlayServicesActivityListener.class, "s_is_ad_tracking_enabled", false);
        NativeLogger.set_log_level(NativeLogger.LOG_LEVEL.ERROR.getValue());
        NativeLogger.update_system_statuses(new String[0], new String[0]);
        // Built after the resets so the new activity is the one cached.
        return Robolectric.buildActivity(GCUnityPlayerActivity.class, intent).setup();
    }

    static GCUnityPlayerActivity launch()
    {
        return start(null).get();
    }

    static void set_static(Class<?> type, String name, Object value)
    {
        try
        {
            // getDeclaredField sees only fields declared on that class. A renamed field fails the
            // test through the AssertionError below.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Each message UnityPlayer.UnitySendMessage received, as "object.method(message)".
     */
    static List<String> game_messages()
    {
        return logs(UnityPlayer.LOG_TAG);
    }

    static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs the main thread's queue until the condition holds, for work that other threads hand
     * back to it.
     */
    static void idle_until(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1000 turns of 10 ms, about ten seconds. After that the assert fails instead of
        // hanging.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
