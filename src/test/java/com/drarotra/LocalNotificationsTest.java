/*
 * Robolectric tests for LocalNotifications. Scheduling saves each notification to the app's
 * notifications.dat file and sets an alarm; firing an alarm posts the notification, and a tap or
 * launch intent carrying the notification's hash code marks it pressed. set_up starts the activity
 * and schedules two notifications, one whose fire time has passed and one far in the future, so
 * each test begins with both saved and both alarms set. A reboot is simulated with an
 * ACTION_BOOT_COMPLETED broadcast, which SharedBroadcastReceiver hands to
 * NotificationBootReceiver, and that receiver sets the alarms again from the saved file.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Local notifications, their alarms, the reboot through SharedBroadcastReceiver,
 * and a tapped notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
    /**
     * Has a fire time that has already passed, an icon name with no matching drawable, and custom
     * data, so it exercises the fallback icon and the round trip of the data.
     */
    private static final String PAST = "{\"identifier_name\":\"welcome\",\"fire_date\":\"2020-01-02 10:05:00\",\"ticker_text\":\"Hi\","
        + "\"alert_title\":\"Welcome back\",\"alert_body\":\"Your crops are ready\",\"icon_name\":\"no_such_icon\",\"custom_data\":{\"gift\":3}}";
    /**
     * Fires far in the future, so its alarm is set but it never counts as received; it has no icon
     * name and no custom data.
     */
    private static final String FUTURE = "{\"identifier_name\":\"daily\",\"fire_date\":\"2099-06-30 23:59:00\",\"ticker_text\":\"Bonus\","
        + "\"alert_title\":\"Daily bonus\",\"alert_body\":\"Come and get it\"}";

    private ActivityController<GCUnityPlayerActivity> m_controller;
    private ShadowAlarmManager m_alarms;

    @Before
    public void set_up()
    {
        // Clears the remembered tapped identifier so that a tap from an earlier test cannot mark
        // anything pressed.
        GameHost.set_static(LocalNotifications.class, "s_tapped_notification_identifier", "");
        m_controller = GameHost.start(null);
        m_alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        LocalNotifications.schedule_local_notifications(new String[]{ PAST, FUTURE });
    }

    /**
     * Returns the received notification whose identifier_name matches, or null when none does.
     */
    private static JSONObject received(String identifier) throws Exception
    {
        for (String json : LocalNotifications.get_all_received_local_notifications())
        {
            JSONObject notification = new JSONObject(json);
            if (notification.getString("identifier_name").equals(identifier))
            {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void scheduled_notifications_are_saved_and_their_alarm_posts_them() throws Exception
    {
        assertEquals(2, NotificationsFileHelper.get_notifications_from_file(RuntimeEnvironment.getApplication()).length);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = m_alarms.getScheduledAlarms();
        assertEquals(2, alarms.size());

        LocalNotification past = new LocalNotification(PAST);
        // The alarm is found by matching its trigger time to the fire time parsed from the same
        // JSON.
        ShadowAlarmManager.ScheduledAlarm past_alarm = alarms.stream().filter(a -> a.getTriggerAtMs() == past.m_fire_time_ms_since_epoch).findFirst().get();
        past_alarm.operation.send();
        // Idling the main looper lets the alarm's broadcast run and post the notification.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Welcome back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LocalNotification.DEFAULT_CHANNEL_ID, notification.getChannelId());
        // no_such_icon has no drawable, so the default notification icon is used.
        assertEquals(com.drarotra.gcdevicepermissions.R.drawable.default_notification_icon, notification.getSmallIcon().getResId());

        // Only the notification whose time has passed counts as received; it was not tapped.
        assertEquals(1, LocalNotifications.get_all_received_local_notifications().length);
        JSONObject welcome = received("welcome");
        assertEquals("false", welcome.getString("was_pressed"));
        assertEquals("2020-01-02 10:05:00", welcome.getString("fire_date"));
        assertEquals(3, welcome.getJSONObject("custom_data").getInt("gift"));

        // Tapping it brings the game to the front with the notification's intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GCUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // Delivering the tap to the running activity marks the notification pressed.
        m_controller.newIntent(tap);
        assertEquals("true", received("welcome").getString("was_pressed"));
    }

    @Test
    public void a_game_started_from_a_notification_marks_it_pressed() throws Exception
    {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), GCUnityPlayerActivity.class);
        // A LocalNotification built from the same JSON gives the same hash code, and that hash
        // code is how the launch intent names the saved notification.
        tap.putExtra(LocalNotification.JSON_KEY_HASH_CODE, new LocalNotification(PAST).hashCode());
        GameHost.start(tap);

        assertEquals("true", received("welcome").getString("was_pressed"));
    }

    @Test
    public void a_normal_launch_marks_no_notification_pressed() throws Exception
    {
        // A null saved state and an intent without the hash-code extra leave every notification
        // unpressed.
        LocalNotifications.onCreate(null);
        LocalNotifications.onNewIntent(new Intent());
        assertEquals("false", received("welcome").getString("was_pressed"));
    }

    @Test
    public void a_saved_entry_that_cannot_be_read_loses_no_other_notification() throws Exception
    {
        // Cancelling clears the alarms but keeps the saved file, so the boot below is the only
        // thing that sets them again.
        LocalNotifications.cancel_all_local_notifications();
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notifications.dat");
        // The unreadable entry goes first, ahead of the two saved notifications, so reading has to
        // carry on past it.
        JSONArray entries = new JSONArray().put("not json");
        JSONArray stored = new JSONArray(new String(Files.readAllBytes(saved.toPath())));
        for (int i = 0; i < stored.length(); i++)
        {
            entries.put(stored.get(i));
        }
        Files.write(saved.toPath(), entries.toString().getBytes());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only FUTURE's alarm comes back: the bad entry sets nothing and the passed notification
        // is not rescheduled.
        assertEquals(1, m_alarms.getScheduledAlarms().size());

        LocalNotifications.schedule_local_notifications(new String[]{ FUTURE.replace("daily", "weekly") });
        // Three saved entries: the two notifications from set_up and the new weekly one.
        assertEquals(3, NotificationsFileHelper.get_notifications_from_file(RuntimeEnvironment.getApplication()).length);
    }

    @Test
    public void boot_sets_only_the_future_alarms_again() throws Exception
    {
        // Alarms do not survive a reboot.
        LocalNotifications.cancel_all_local_notifications();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = m_alarms.getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The single alarm fires at FUTURE's fire time; the passed notification gets none.
        assertEquals(new LocalNotification(FUTURE).m_fire_time_ms_since_epoch, alarms.get(0).getTriggerAtMs());
    }

    @Test
    public void shared_receiver_starts_only_the_receivers_named_for_the_action()
    {
        SharedBroadcastReceiver shared = new SharedBroadcastReceiver();
        shared.onReceive(RuntimeEnvironment.getApplication(), new Intent("com.drarotra.NOT_NAMED"));
        // An action that no receiver is named for creates no receiver object.
        assertEquals(0, shared.m_receivers.size());

        shared = new SharedBroadcastReceiver();
        shared.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shared.m_receivers.size());
        // The boot action creates exactly one receiver, a NotificationBootReceiver.
        assertTrue(shared.m_receivers.get(0) instanceof NotificationBootReceiver);
    }

    @Test
    public void cancel_stops_the_alarms_and_clear_forgets_the_notifications() throws Exception
    {
        // Marks the passed notification pressed first, then posts an unrelated notification for
        // cancel to remove.
        m_controller.newIntent(new Intent().putExtra(LocalNotification.JSON_KEY_HASH_CODE, new LocalNotification(PAST).hashCode()));
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).notify(1, new Notification());

        // Cancel removes the alarms and the posted notifications but keeps the received records
        // and their pressed flag.
        LocalNotifications.cancel_all_local_notifications();
        assertEquals(0, m_alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
        assertEquals("true", received("welcome").getString("was_pressed"));

        // Clear forgets the received notifications and deletes the saved file.
        LocalNotifications.clear_local_notifications();
        assertEquals(0, LocalNotifications.get_all_received_local_notifications().length);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notifications.dat").exists());

        // The same notification saved again is no longer pressed.
        LocalNotifications.schedule_local_notifications(new String[]{ PAST });
        assertEquals("false", received("welcome").getString("was_pressed"));
    }
}
