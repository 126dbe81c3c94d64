/*
 * Posts a system notification when a scheduled alarm broadcast arrives. The broadcast carries a
 * "hash_code" extra that picks the matching saved LocalNotification out of the notifications file,
 * and a "context_class_name" extra naming the activity that tapping the notification opens. The
 * code builds a PendingIntent for that activity and resolves the notification's icon name to a
 * drawable, falling back to a default icon. On Android O and later it first creates the
 * notification's channel, then posts through NotificationManager. A missing file entry or any
 * exception while building is logged at error level, and nothing is shown.
 */
package com.drarotra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.drarotra.NativeLogger.LOG_LEVEL;

public class NotificationAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Unpack the notification from the intent and the file.
		LocalNotification notification = NotificationsFileHelper.get_notification_from_file( intent.getIntExtra( "hash_code", 0 ), context );
		if ( notification != null )
		{
			try
			{
				// Create an intent to launch the activity that matches the given class name.
				Intent                  target_intent = null;
				Bundle                  extras        = intent.getExtras();
				// Only the class name is stored in the broadcast; the package is always this app's
				// own, taken from the context.
				String                  class_name    = extras.getString( "context_class_name" );
				PendingIntent           pending_intent   = null;

				ComponentName cn   = new ComponentName( context.getPackageName(), class_name );
				target_intent      = new Intent().setComponent( cn );
				// The launch intent carries the same "hash_code" extra as the alarm, so the opened
				// activity receives the identity of the notification.
				target_intent.putExtra( "hash_code", notification.hashCode() );					 


				// Build the pending intent using the built up target intent above.
				int pending_intent_flags = ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ) ? 
					( PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE ) : 0;
				// The hash code serves as request code, so PendingIntents for different
				// notifications stay apart instead of one replacing another; from Android S a
				// mutability flag is required, hence FLAG_IMMUTABLE there and no flags below.
				pending_intent = PendingIntent.getActivity( context, notification.hashCode(), target_intent, pending_intent_flags );

				// See if we can find a matching icon resource for the icon given.
				Resources         res  = context.getResources();
				int icon_identifier    = res.getIdentifier( notification.m_icon_name, "drawable", context.getPackageName() );
				// getIdentifier returns 0 when no drawable has that name in this package.
				if ( icon_identifier == 0 )
				{
					NativeLogger.log( LOG_LEVEL.ERROR, "NotificationAlarmReceiver: onReceive: could not find matching icon resource for identifier: " + notification.m_icon_name );
					// Use the default icon instead since none was found.
					icon_identifier  = res.getIdentifier( "default_notification_icon", "drawable", context.getPackageName() );
				}

				NotificationManager notification_manager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
				Notification.Builder  builder            = null;

				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
				{					
					// From Android O a notification must belong to a channel; the builder below is
					// tied to the same channel id.
					NotificationChannel notification_channel = new NotificationChannel( notification.m_channel_id, notification.m_channel_title, NotificationManager.IMPORTANCE_HIGH );

					notification_manager.createNotificationChannel( notification_channel );
					builder = new Notification.Builder( context, notification.m_channel_id );
				}
				else
				{
					builder = new Notification.Builder( context );
				}

				builder.setContentTitle( notification.m_alert_title );
				builder.setTicker( notification.m_ticker_text );
				builder.setContentText( notification.m_alert_body );
				builder.setSmallIcon( icon_identifier );
				builder.setContentIntent( pending_intent );
				// DEFAULT_ALL applies the system default sound, vibration and lights.
				builder.setDefaults( Notification.DEFAULT_ALL );
				// Tapping the notification dismisses it as well as firing the PendingIntent.
				builder.setAutoCancel( true );

				// Posting with an id already in use replaces the notification shown under that id.
				notification_manager.notify( notification.id(), builder.build() );
			}
			catch( Exception e )
			{
				// A missing extras bundle, a bad class name or a failed post all end here.
				NativeLogger.log( LOG_LEVEL.ERROR, "NotificationAlarmReceiver: onReceive: error sending notification: " + e );
				e.printStackTrace();
			}
		}
		else
		{
			NativeLogger.log( LOG_LEVEL.ERROR, "NotificationAlarmReceiver: onReceive: couldn't get notification from file for hash code: " + intent.getIntExtra( "hash_code", 0 ) );
		}
	}
}
