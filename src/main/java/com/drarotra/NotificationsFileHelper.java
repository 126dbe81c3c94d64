package com.drarotra;

import android.content.Context;

import com.drarotra.NativeLogger.LOG_LEVEL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Persists scheduled notifications in app-private storage as a JSON array of strings, each read
 * back through the LocalNotification constructor.
 */
public class NotificationsFileHelper
{
    private static final String STORAGE_FILE_NAME = "notifications.dat";

    public static LocalNotification[] get_notifications_from_file( Context calling_context )
    {
	    // Attempt to get the notification.
	    LocalNotification[] notifications = null;
	    if ( calling_context == null )
	    {
		    NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "NotificationsFileHelper: get_notification_from_file: null context provided." );
		    notifications = new LocalNotification[0];
	    }
	    else
	    {
	    	JSONArray jsons = get_jsons_from_file( calling_context );
	    	// An entry that fails to parse is left out; the others are still returned.
	    	LinkedList<LocalNotification> read_notifications = new LinkedList<LocalNotification>();
	    	for ( int i = 0; i < jsons.length(); ++i )
	    	{
	    		try
	    		{
	    			read_notifications.add( new LocalNotification( jsons.getString( i ) ) );
	    		}
			    catch ( Exception e )
			    {
				    NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "NotificationsFileHelper: get_notifications_from_file: error getting notification from file:  " + e.getMessage() );
			    }
	    	}
	    	notifications = read_notifications.toArray( new LocalNotification[0] );
	    }	    

	    return notifications;
    }

    /**
     * Returns the first stored notification whose hashCode equals the given value, or null if none
     * matches or parsing fails.
     */
    public static LocalNotification get_notification_from_file( int hashcode, Context calling_context )
    {
	    // Attempt to get the notification.
	    LocalNotification notification = null;
	    if ( calling_context == null )
	    {
		    NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "NotificationsFileHelper: get_notification_from_file: null context provided." );
	    }
	    else
	    {
	    	JSONArray jsons = get_jsons_from_file( calling_context );
	    	for ( int i = 0; i < jsons.length(); ++i )
	    	{
	    		try
	    		{
	    			LocalNotification current_notification = new LocalNotification( jsons.getString( i ) );
	    			if ( current_notification.hashCode() == hashcode )
	    			{
	    				notification = current_notification;
	    				break;
	    			}
	    		}
			    catch ( Exception e )
			    {
				    NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "NotificationsFileHelper: get_notification_from_file: error getting notification from file:  " + e.getMessage() );
			    }
	    	}
	    }	    

	    return notification;
    }

    public static void add_notification_to_file( LocalNotification notification, Context calling_context )
    {
	    // Save the scheduled local notification to the notifications file so that it
	    // can be restarted upon device boot. 
    	if ( calling_context != null )
    	{
		    if ( notification != null )
		    {
		    	// Get the current json objects out of the file if it exists.
		        LinkedList<LocalNotification> notifications = new LinkedList<LocalNotification>();
		    	try
		    	{
				    File notifications_file = new File( calling_context.getFilesDir(), STORAGE_FILE_NAME );
				    if ( notifications_file.exists() )
				    {
					    // Unpack them all; an entry that fails to parse is logged and left out.
					    Collections.addAll( notifications, get_notifications_from_file( calling_context ) );
				    }
		    	}
			    catch ( Exception e )
			    {
				    NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "NotificationsFileHelper: add_notification_to_file: error getting list of current file notifications: " + e.getMessage() );
			    }

			    // Add the new json object to the list.
		    	try
		    	{
		    		// Uses LocalNotification equality, so a duplicate leaves the file unchanged.
		    		if ( notifications.contains( notification ) == false )
		    		{
		    			notifications.add( notification );

		    			// Place the list of json objects back in the file, overwriting the current file.
		    			JSONArray notification_array = new JSONArray();
					    for ( int i = 0; i < notifications.size(); ++i )
					    {
					    	notification_array.put( notifications.get( i ).to_json() );
					    }

					    // MODE_PRIVATE truncates the file, so the whole array is rewritten each
					    // time.
					    FileOutputStream fos = calling_context.openFileOutput( STORAGE_FILE_NAME, Context.MODE_PRIVATE );
					    fos.write( notification_array.toString().getBytes() );
			            fos.close();
		    		}
		    	}
			    catch ( Exception e )
			    {
				    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationsFileHelper: add_notification_to_file: error adding notification to file: " + e.getMessage() );
			    }		    
		    }
		    else
		    {
			    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationsFileHelper: add_notification_to_file: null notification provided." );
		    }
    	}
    	else
    	{
		    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationsFileHelper: add_notification_to_file: null context provided." );
    	}
    }

    /**
     * Removes every stored notification at once; there is no removal of a single entry.
     */
    public static void remove_notification_file( Context calling_context )
    {
    	// Make sure that a file store exists to be removed.
    	if ( calling_context != null )
    	{
    	    // Attempt to remove the file from disk.
            try
            {
            	calling_context.deleteFile( STORAGE_FILE_NAME );
	        }
            catch ( Exception e )
            {
			    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationsFileHelper: remove_notification_file: error removing the file: " + e.getMessage() );
            }
    	}
    	else
    	{
		    NativeLogger.log( LOG_LEVEL.ERROR, "NotificationsFileHelper: remove_notification_file: null context provided." );
    	}
    }

    private static JSONArray get_jsons_from_file( Context calling_context )
    {
        JSONArray json_array = new JSONArray();
        if ( calling_context == null )
        {
	    NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "NotificationsFileHelper: get_jsons_from_file: null context provided." );
        }
        else
        {
	        // Read the file to a raw String.
	        try
	        {
		        FileInputStream file_input_stream     = calling_context.openFileInput( STORAGE_FILE_NAME );
		
		        BufferedReader reader = new BufferedReader( new InputStreamReader( file_input_stream ) );
		        String buffered_line  = "";
		        String file_as_string = "";
		
		        while ( ( buffered_line = reader.readLine() ) != null )
		        {
		            // Lines are joined without newlines. JSON whitespace makes no difference, but
		            // newlines inside string values would be lost.
		            file_as_string += buffered_line;
		        }
		
		        reader.close();
		        file_input_stream.close();
		
		        // Check if there is data in the file before parsing it.
		        if ( file_as_string.length() > 0 )
		        {
			        // Convert the data read from the file into a JSON object.
			        JSONTokener json_tokener = new JSONTokener( file_as_string );
				    // If the top-level value is not an array, the cast throws. The warning is
				    // logged and an empty array is returned.
				    json_array = ( JSONArray ) json_tokener.nextValue();
		        }
	        }
	        catch ( Exception e )
	        {
			    NativeLogger.log( LOG_LEVEL.WARNING, "NotificationsFileHelper: get_jsons_from_file: error reading notifications from file: " + e.getMessage() );
	        }
        }

        return json_array;
    }
}
