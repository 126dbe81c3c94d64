/*
 * Rebuilds alarms from the notifications file, the saved store kept so scheduled notifications can
 * be restarted after device boot. Each saved notification whose fire time is still in the future
 * gets a wake-up alarm aimed at NotificationAlarmReceiver. The alarm carries the hash code and
 * target class extras that receiver reads to look the notification up again and open the right
 * activity. Past entries are skipped but stay in the file.
 */
package com.drarotra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarotra.NativeLogger.LOG_LEVEL;

public class NotificationBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{		
		try
		{
			AlarmManager alarm_manager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

			// getSystemService can return null; without an alarm manager nothing can be scheduled.
			if ( alarm_manager == null )
			{
			    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationBootReceiver: onReceive: alarm manager is null" );
			    return;
			}

			// Check if there are notifications to restart.
		    LocalNotification[] notifications = NotificationsFileHelper.get_notifications_from_file( context );

		    // Entries of the saved file that could not be parsed are already left out.
		    for ( int i = 0; i < notifications.length; ++i )
		    {
		    	LocalNotification current_notification = notifications[ i ];
		    	
		    	// Ignore notifications in the past.
		    	if ( current_notification.m_fire_time_ms_since_epoch > System.currentTimeMillis() )
		    	{
			    	// Recreate the alarms.
				    Intent target_intent = new Intent( context, NotificationAlarmReceiver.class );
				    // These two extras must match the names NotificationAlarmReceiver reads.
				    target_intent.putExtra( "hash_code", current_notification.hashCode() );
				    target_intent.putExtra( "context_class_name", current_notification.m_target_class );
	
	        		int pending_intent_flags = ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ) ? 
	    		    		( PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE ) : PendingIntent.FLAG_ONE_SHOT;
				    // The hash code as request code keeps each notification's alarm separate.
				    PendingIntent pending_intent = PendingIntent.getBroadcast( context, current_notification.hashCode(), target_intent, pending_intent_flags );
	
				    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm
				    // fires.
				    alarm_manager.set( AlarmManager.RTC_WAKEUP, current_notification.m_fire_time_ms_since_epoch, pending_intent );
		    	}
		    }
		}
		catch ( Exception e )
		{
		    // The loop sits inside this try, so one exception stops the remaining notifications
		    // from being rescheduled.
		    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationBootReceiver: onReceive: error restarting notifications: " + e.getMessage() );
		}
	}
}
