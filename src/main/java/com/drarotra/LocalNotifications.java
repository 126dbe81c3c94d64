/*
 * Schedules, lists and cancels local notifications through AlarmManager, storing each one with
 * NotificationsFileHelper so later calls can rebuild matching alarms. The application context and
 * the alarm manager are fetched once and cached in static fields. schedule_local_notifications
 * stores a notification and sets an alarm keyed by its hashCode. cancel_all_local_notifications
 * rebuilds the same pending intents from the store, so it must run before
 * clear_local_notifications deletes that store. onCreate and onNewIntent record which stored
 * notification opened the activity, and get_all_received_local_notifications reports past
 * notifications with that one marked as pressed.
 */
package com.drarotra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.LinkedList;

import org.json.JSONObject;

public class LocalNotifications 
{
  /**
   * The application context, cached on first use so that it holds no reference to the activity
   * itself.
   */
  private static Context              s_context = null;
  private static AlarmManager         s_alarm_manager = null;
  /**
   * Identifier of the notification that launched or resumed the activity. It stays empty until one
   * is found and is reset by clear_local_notifications.
   */
  private static String               s_tapped_notification_identifier = "";
  
  static private AlarmManager get_alarm_manager(Context context)
  {
    // A failed lookup leaves the field null, so the next call tries again.
    if (null == s_alarm_manager)
    {
      if (null == context)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: get_alarm_manager: Can't get alarm manager with null context.");
        return null;
      }
      
      try
      {
        s_alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      }
      catch (Exception e)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: get_alarm_manager: error getting alarm manager: " + e.getMessage());
      }
    }
    
    return s_alarm_manager;
  }
  
  static private Context get_context()
  {
    if (null == s_context)
    {
      try
      {
        // A null activity throws here and the exception is caught, so callers get a null context
        // and log their own error.
        s_context = NativeUtilities.get_activity().getApplicationContext();
      }
      catch (Exception e)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: get_context: error getting application context: " + e.getMessage());
      }
    }
    return s_context;
  }
  
  public static void initialize()
  {
  }
  
  public static void onCreate(Bundle savedInstanceState)
  {
    Activity activity = NativeUtilities.get_activity();
    Intent intent = activity.getIntent();
    Bundle bundle = intent.getExtras();
    // The hash code is 0 when the intent has no extras (a normal launch) or no hash code.
    int hash_code = bundle == null ? 0 : bundle.getInt(LocalNotification.JSON_KEY_HASH_CODE);
    
    // The hash code from the intent extras is used to find the stored notification, and that
    // notification's identifier becomes the tapped one.
    LocalNotification notification = NotificationsFileHelper.get_notification_from_file(hash_code, get_context());
    if(notification != null)
      s_tapped_notification_identifier = notification.m_identifier;
  }
  
  public static void onNewIntent(Intent intent)
  {
    // Repeats the onCreate lookup, using the extras of the activity's current intent.
    Bundle bundle = NativeUtilities.get_activity().getIntent().getExtras();
    int hash_code = bundle == null ? 0 : bundle.getInt(LocalNotification.JSON_KEY_HASH_CODE);
    LocalNotification notification = NotificationsFileHelper.get_notification_from_file(hash_code, get_context());
    if(notification != null)
      s_tapped_notification_identifier = notification.m_identifier;
  }
  
  public static String[] get_all_received_local_notifications()
  {
    Context context = get_context();
    if(context == null)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: get_all_received_local_notifications: error getting application context.");
      return new String[0];
    }
    
    LocalNotification[] notifications = NotificationsFileHelper.get_notifications_from_file(context);
    LinkedList<String> recent_notifications = new LinkedList<String>();
    for(int i = 0; i < notifications.length; i++)
    {
      // Only notifications whose fire time has passed count as received. Each one is marked
      // pressed when its identifier matches the tapped one, so all notifications sharing that
      // identifier are marked.
      if(notifications[i].m_fire_time_ms_since_epoch < System.currentTimeMillis())
      {
        notifications[i].m_was_pressed = notifications[i].m_identifier.equals(s_tapped_notification_identifier);
        recent_notifications.add(notifications[i].to_json());
      }
    }
    return recent_notifications.toArray(new String[recent_notifications.size()]);
  }
  
  public static void schedule_local_notifications(String[] notification_json_array)
  {
    Context context = get_context();
    if (null == context)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: schedule_local_notifications: error getting application context.");
      return;
    }

    AlarmManager alarm_manager = get_alarm_manager(context);
    if (null == alarm_manager)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: schedule_local_notifications: error getting alarm manager.");
      return;
    }

    if (null == notification_json_array || notification_json_array.length == 0)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: schedule_local_notifications: no notification jsons found.");
      return;
    }

    for (int i = 0; i < notification_json_array.length; ++i)
    {
      try
      {
        JSONObject notification_json = new JSONObject(notification_json_array[i]);
        // The current activity's class name is written into the JSON and is also carried in the
        // alarm intent.
        notification_json.put(LocalNotification.JSON_KEY_CONTEXT_CLASS_NAME, NativeUtilities.get_activity().getClass().getName());
        LocalNotification notification = new LocalNotification(notification_json);
        // The notification is stored before its alarm is set, so the entry exists even if
        // scheduling throws afterwards.
        NotificationsFileHelper.add_notification_to_file(notification, context);

        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra(LocalNotification.JSON_KEY_HASH_CODE, notification.hashCode());
        intent.putExtra(LocalNotification.JSON_KEY_CONTEXT_CLASS_NAME, notification.m_target_class);
        // FLAG_IMMUTABLE is added from Android 12 onward, where a pending intent must declare its
        // mutability. cancel_all_local_notifications builds the flags the same way.
        int flagsToUse = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
        {
          flagsToUse |= PendingIntent.FLAG_IMMUTABLE;
        } 
        // hashCode is the request code. Extras do not take part in pending-intent matching, so two
        // notifications with the same hash code share one pending intent, and setting it again
        // replaces the earlier alarm.
        PendingIntent pending_intent = PendingIntent.getBroadcast(context, notification.hashCode(), intent, flagsToUse);
        // RTC_WAKEUP fires at the wall-clock time and wakes the device.
        alarm_manager.set(AlarmManager.RTC_WAKEUP, notification.m_fire_time_ms_since_epoch, pending_intent);
      }
      catch (Exception e)
      {
        // A failure is logged, and the loop continues with the next JSON string.
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: schedule_local_notifications: error scheduling notification: " + e.getMessage());
      }
    } 
  }
  
  /*
  Cancels all notifications that have been scheduled and removes those already shown.
 */
  public static void cancel_all_local_notifications()
  {
    Context context = get_context();
    if(context == null)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: cancel_all_local_notifications: error getting context object.");
      return;
    }
    
    AlarmManager alarm_manager = get_alarm_manager(context);
    if(alarm_manager == null)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: cancel_local_notification: error getting alarm manager.");
      return;
    }
    
    LocalNotification[] notifications = NotificationsFileHelper.get_notifications_from_file(context);
    if(notifications == null || notifications.length == 0)
      return;
    NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "LocalNotifications: cancel_all_local_notifications: cancelling " + notifications.length + " notifications.");
    for(int i = 0; i < notifications.length; i++)
    {
      try
      {
        // The intent and request code must match the ones built when scheduling; otherwise cancel
        // finds no alarm to remove.
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra(LocalNotification.JSON_KEY_HASH_CODE, notifications[i].hashCode());
        intent.putExtra(LocalNotification.JSON_KEY_CONTEXT_CLASS_NAME, notifications[i].m_target_class);
        
        int flagsToUse = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
        {
          flagsToUse |= PendingIntent.FLAG_IMMUTABLE;
        } 
        PendingIntent pending_intent = PendingIntent.getBroadcast(context, notifications[i].hashCode(), intent, flagsToUse);
        alarm_manager.cancel(pending_intent);
      }
      catch (Exception e)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: cancel_local_notification: error cancelling notification: " + e.getMessage());
      }
    }
    
    // Alarms are cancelled once per stored entry, then cancelAll removes every notification this
    // app has already posted; the stored file is kept. When the store is empty the method has
    // already returned, and shown notifications stay.
    NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if(notification_manager != null)
      notification_manager.cancelAll();
  }

  /*
  Clears the stored local notifications and the tapped notification.
   */
  public static void clear_local_notifications()
  {
    s_tapped_notification_identifier = "";
    Context context = get_context();
    if(context == null)
    {
      NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "LocalNotifications: clear_local_notifications: error getting context object.");
      return;
    }
    // After this, cancel_all_local_notifications has no stored entries from which to rebuild
    // alarms.
    NotificationsFileHelper.remove_notification_file(context);
  }
}
