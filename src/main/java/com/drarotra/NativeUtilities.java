/*
 * Reaches the Unity player runtime through reflection: it loads the UnityPlayer class by name
 * once, then reads its static currentActivity field and looks up its UnitySendMessage method,
 * caching each result in a static field. send_message forwards an object name, method name and
 * string argument to that method; the two-argument form always targets the NativeUtilities
 * callback object. Reflection failures are logged at error level through NativeLogger rather than
 * passed to callers. md5_hash separately turns a string into a lowercase hexadecimal MD5 digest.
 */
package com.drarotra;

import android.app.Activity;

import com.drarotra.NativeLogger.LOG_LEVEL;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NativeUtilities
{
	////////////////////////////////////////////////////////////////////////
	// Constants
	private static final String PLAYER_CLASS_NAME            = "com.unity3d.player.UnityPlayer";

	/**
	 * Receiver object name that the two-argument send_message fills in.
	 */
	public  static final String NATIVE_UTILITIES_CALLBACK_OBJECT = "NativeUtilitiesCallbackManager";


	////////////////////////////////////////////////////////////////////////
	// Members
	private static Method s_send_message_method = null;

	/**
	 * Set on the first successful lookup; a failed lookup leaves it null, so the next call tries
	 * again.
	 */
	private static Class<?>                    s_unity_player_class = null;

	private static Activity  s_activity = null;


	////////////////////////////////////////////////////////////////////////
	// Methods
	public static void send_message( String object_name, String method_name, String subject )
	{
		// Cache method.
		if ( s_send_message_method == null )
		{
			try
			{
				// The Method is cached after the first lookup; the three String parameter types
				// must match the signature of UnitySendMessage.
				s_send_message_method = NativeUtilities.get_player_class().getMethod( "UnitySendMessage", new Class[]{ String.class, String.class, String.class } );
			}
			catch ( Exception e )
			{
				NativeLogger.log( LOG_LEVEL.ERROR, "Native Utilities: Error retrieving send message method: " + e.getMessage() );
			}
		}

		NativeLogger.log( LOG_LEVEL.VERBOSE, "Native Utilities: Sending message to \"" + object_name + "\" : \"" + method_name + "\", with parameter: \"" + subject + "\"" );

		try
		{
			// UnitySendMessage is static, so invoke gets a null receiver; reflection errors and
			// exceptions thrown inside the call are both caught below.
			s_send_message_method.invoke( null, object_name, method_name, subject );
		}
		catch ( Exception e )
		{
			NativeLogger.log( LOG_LEVEL.ERROR, "Native Utilities: Error sending message: " + e.toString() );
		}
	}

	public static void send_message( String method_name, String subject )
	{
	    NativeUtilities.send_message( NATIVE_UTILITIES_CALLBACK_OBJECT, method_name, subject );
	}

	public static Activity get_activity()
	{
		if ( s_activity == null )
		{
			try
			{
				Class<?> player_class         = get_player_class();
				Field current_activity_field  = player_class.getField( "currentActivity" );

				// For a static field the argument to Field.get is ignored; once non-null, the
				// cached activity is returned without the field being read again.
				s_activity                    = ( Activity )current_activity_field.get( player_class );
			}
			catch( Exception e )
			{
				NativeLogger.log( LOG_LEVEL.ERROR, "Native Utilities: Error getting currentActivity: " + e.getMessage() );
			}
		}

		return s_activity;
	}

	private static Class<?> get_player_class()
	{
		if ( s_unity_player_class == null )
		{
			try
			{
				s_unity_player_class = Class.forName( PLAYER_CLASS_NAME );
			}
			catch ( ClassNotFoundException e )
			{
				NativeLogger.log( LOG_LEVEL.ERROR, "Native Utilities: Error getting player class: " + e.getMessage()  );
			}
		}

		return s_unity_player_class;
	}

	// Create MD5 Hash from string, returned as a lowercase hex string.
	public static String md5_hash( String string )
	{
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{}

        md5.update(string.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] md5_bytes = md5.digest();

		String hex_string = "";

		// A digest is 16 bytes, giving 32 characters; the byte -6 masks to 250 and becomes "fa",
		// while 5 is padded to "05".
		for ( int i = 0; i < md5_bytes.length; ++i )
		{
			// Mask to the unsigned byte value and pad single hex digits with a leading zero.
			int current_byte = md5_bytes[ i ] & 0xff;
			if (current_byte <= 0xf)
			{
				hex_string += "0";
			}
			hex_string += Integer.toHexString(current_byte);
		}
		return hex_string;
	}
}
