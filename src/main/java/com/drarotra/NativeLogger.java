package com.drarotra;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Static-only logger. A message is written only if its level passes the global minimum and, when
 * its system identifier has an entry in s_system_statuses, that entry's level as well.
 */
public class NativeLogger
{
	////////////////////////////////////////////////////////////////////////
	// Constants
	public static final String  DEFAULT_SYSTEM_IDENTIFIER    = "Default";
	public static final String  CORE_TECH_SYSTEM_IDENTIFIER  = "CoreTech";
	public static final String  SYSTEM_IDENTIFIER            = CORE_TECH_SYSTEM_IDENTIFIER + ".DebugManager";

	private static final String PLAYER_CLASS_NAME            = "com.unity3d.player.UnityPlayer";

	public static final String JSON_KEY_LOG_LEVEL          = "GC_LOG_LEVEL";
	public static final String JSON_KEY_ERROR_MESSAGE      = "GC_ERROR_MESSAGE";
	public static final String JSON_KEY_SYSTEM_IDENTIFIER  = "GC_SYSTEM_IDENTIFIER";

	public static final String MESSAGE_TAG                 = "DraroTra";

	/** The maximum number of characters the target device will display before clipping a log message */
	private static final int LOGCAT_MESSAGE_LIMIT = 4000;

	////////////////////////////////////////////////////////////////////////
	// Enums
	public enum LOG_LEVEL
	{
		/**
		 * The ordinals must equal the level values, because set_log_level, log_msg and log_raw
		 * index s_logging_levels (values()) with the raw integer.
		 */
		NONE    ( 0 ),
		VERBOSE ( 1 ),
		DEBUG   ( 2 ),
		WARNING ( 3 ),
		ERROR   ( 4 );

		private int level;
		LOG_LEVEL( int level ) { this.level = level; }

		public int getValue()
		{
			return this.level;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Members
	private static LOG_LEVEL                   s_log_level   = LOG_LEVEL.ERROR;
	/**
	 * Cached copy of LOG_LEVEL.values(), so integer levels can be mapped to enums by index without
	 * making a new array on each call.
	 */
	private static LOG_LEVEL[]                 s_logging_levels;

	/** Map to keep track of the various system identifiers and their respective logging levels. */
	private static HashMap<String, Integer>    s_system_statuses = new HashMap<String, Integer>();

	private static Activity                    s_activity = null;
	private static Class<?>                    s_unity_player_class = null;

	private static GCNativeLoggerAndroidCallback    s_callback_object = null;
	private static boolean                          s_is_native_logger_initialized = false;


	////////////////////////////////////////////////////////////////////////
	// Methods
    static
    {
    	NativeLogger.s_logging_levels = LOG_LEVEL.values();
    }

	/**
	 * Only a non-null callback marks the logger initialized, so a later call with a valid callback
	 * can still succeed after a null one.
	 */
	public static void initialize( GCNativeLoggerAndroidCallback callback_object )
	{
		if ( s_is_native_logger_initialized )
		{
			log( LOG_LEVEL.DEBUG, "NativeLogger has already been initialized.");
		}
		else
		{
			log( LOG_LEVEL.DEBUG, "NativeLogger initialize call received.");

			if ( callback_object != null )
			{
				s_callback_object = callback_object;

				s_is_native_logger_initialized = true;
			}
			else
			{
				log( LOG_LEVEL.ERROR, "NativeLogger initialize received a null callback_object.  Native level errors will not be displayed through the in game error display without it.");
			}
		}
	}

	/**
	 * Values outside 0..4 are ignored and the current level is kept. 0 (NONE) silences log_msg and
	 * log_msg_from_game but not log_raw.
	 */
	public static void set_log_level( int new_min_logging_level )
	{
		if ( new_min_logging_level > -1 && new_min_logging_level < s_logging_levels.length )
		{
			LOG_LEVEL new_level = s_logging_levels[ new_min_logging_level ];

			if ( new_level != s_log_level )
			{
				Log.i( MESSAGE_TAG, "NativeLogger: set_log_level: Replacing Native Logger level:" + s_log_level.toString() + " with " + new_level.toString() );

				s_log_level = new_level;
			}
		}
	}

	/**
	 * Method called from native code, assumes the incoming string is already formatted correctly and
	 * only needs to be sent out to the unity ui for scene logger entry or to logcat for error display.
	 */
	public static void log_msg( int log_level, String error_message )
	{
		log_msg( log_level, NativeLogger.DEFAULT_SYSTEM_IDENTIFIER, error_message );
	}

	/**
	 * Method called from native code, assumes the incoming string is already formatted correctly and
	 * only needs to be sent out to the unity ui for scene logger entry or to logcat for error display.
	 */
	public static void log_msg( int log_level, String system_identifier, String error_message )
	{
		// Out-of-range levels are dropped silently. With the minimum at NONE nothing passes, even
		// though NONE's value 0 would otherwise let every level through.
		if ( s_log_level != LOG_LEVEL.NONE
			 && ( log_level > -1 && log_level < s_logging_levels.length ) )
		{
			// Get the system identifier for the log message.
			if ( TextUtils.isEmpty( system_identifier ) )
			{
				system_identifier = DEFAULT_SYSTEM_IDENTIFIER;
			}

			// Check if the message meets the current max logging levels.
			if ( log_level >= s_log_level.getValue() )
			{
				// Check if the message meets the system specific logging level if there is one.
				boolean should_print = true;
				// A per-system level replaces nothing; it adds a second filter. With a global
				// WARNING(3) and a system at DEBUG(2), a DEBUG message is still dropped by the
				// global check.
				if ( s_system_statuses.containsKey( system_identifier ) )
				{
					// The current system identifier has a custom status, see if it lets this log message through.
					int current_level = s_system_statuses.get( system_identifier );

					// If this is false then the system is silenced or the message level is too low to reach the debug window.
					should_print = ( current_level != LOG_LEVEL.NONE.getValue() && log_level >= current_level );
				}

				// Continue processing the log message if appropriate.
				if ( should_print )
				{
					// Check if we need to log this to the Unity UI, only warnings and above get logged to the scene logs.
					if ( s_callback_object != null
						 && log_level >= LOG_LEVEL.WARNING.getValue() )
					{
						// Only WARNING and ERROR reach the callback, as a JSON object with the
						// level value, message and identifier. For example:
						// {"GC_LOG_LEVEL":"4",...}.
						HashMap<String, String> error_data   = new HashMap<String, String>();
						error_data.put( JSON_KEY_LOG_LEVEL        , String.valueOf( log_level ) );
						error_data.put( JSON_KEY_ERROR_MESSAGE    , error_message );
						error_data.put( JSON_KEY_SYSTEM_IDENTIFIER, system_identifier );
						String json_error_data   = new Gson().toJson( error_data );

						s_callback_object.native_logic_error_log_callback( json_error_data );
					}

					// Prepare the output that will be displayed through logcat.
					String display_message = system_identifier.equals( DEFAULT_SYSTEM_IDENTIFIER ) ? s_logging_levels[ log_level ].toString() + ": " + error_message
																									: s_logging_levels[ log_level ].toString() + ": " + system_identifier + ": " + error_message;
					
					// Send the message to logcat.
					process_log_msg( s_logging_levels[ log_level ], display_message, MESSAGE_TAG );
				}
			}
		}
	}

	/**
	 * Method called from the game, assumes the incoming string is already formatted correctly and
	 * only needs to be sent out to the unity ui for scene logger entry or to logcat for error display.
	 */
	public static void log_msg_from_game( int log_level, String system_identifier, String error_message )
	{
		// Same filtering as log_msg, but messages from the game never go to the callback; they are
		// only written to logcat.
		if ( s_log_level != LOG_LEVEL.NONE
			 && ( log_level > -1 && log_level < s_logging_levels.length ) )
		{
			// Get the system identifier for the log message.
			if ( TextUtils.isEmpty( system_identifier ) )
			{
				system_identifier = DEFAULT_SYSTEM_IDENTIFIER;
			}

			// Check if the message meets the current max logging levels.
			if ( log_level >= s_log_level.getValue() )
			{
				// Check if the message meets the system specific logging level if there is one.
				boolean should_print = true;
				if ( s_system_statuses.containsKey( system_identifier ) )
				{
					// The current system identifier has a custom status, see if it lets this log message through.
					int current_level = s_system_statuses.get( system_identifier );

					// If this is false then the system is silenced or the message level is too low to reach the debug window.
					should_print = ( current_level != LOG_LEVEL.NONE.getValue() && log_level >= current_level );
				}

				// Continue processing the log message if appropriate.
				if ( should_print )
				{
					// Prepare the output that will be displayed through logcat.
					String display_message = system_identifier.equals( DEFAULT_SYSTEM_IDENTIFIER ) ? s_logging_levels[ log_level ].toString() + ": " + error_message
					                                                                                : s_logging_levels[ log_level ].toString() + ": " + system_identifier + ": " + error_message;

					// Send the message to logcat.
					process_log_msg( s_logging_levels[ log_level ], display_message, MESSAGE_TAG );
				}
			}
		}
	}	

	/**
	 * Used to update the logging levels for all native systems.
	 * @param integer_string_array An array of integer logging levels represented as strings.
	 * @param system_identifiers An array of system identifiers.
	 */
	public static void update_system_statuses( String[] system_identifiers, String[] integer_string_array )
	{
		// Mismatched or null arrays leave the existing statuses untouched. Valid arrays replace
		// every previous entry, not just the named ones.
		if ( system_identifiers != null
			 && integer_string_array != null
			 && ( system_identifiers.length == integer_string_array.length ) )
		{
			// Remove any existing system statuses from the hash map.
			s_system_statuses.clear();

			// Store the system identifiers and their respective logging level statuses in the system_statuses  hash map.
			for ( int i = 0; i < system_identifiers.length; ++i )
			{
				// Empty identifiers are skipped, so they can never match the default identifier
				// that empty names are mapped to in log_msg.
				if ( TextUtils.isEmpty( system_identifiers[ i ] ) == false )
				{
					// When a level cannot be parsed, the global level at the moment of the update
					// is stored. A later set_log_level call does not change that stored value.
					int level = 0;
					try
					{
						level = Integer.parseInt( integer_string_array[ i ] );
					}
					catch( NumberFormatException e )
					{
						NativeLogger.log( LOG_LEVEL.ERROR, "NativeLogger: update_system_statuses: Could not parse log level int value from: " + integer_string_array[ i ] );

						// Set the logging level for the system to defaut to the current level.
						level = s_log_level.getValue();
					}

					// If an identifier appears twice, the last entry wins.
					s_system_statuses.put( system_identifiers[ i ], level );
				}
			}
		}
	}

	// Strips every leading and trailing character of str that appears in lead_trail.
	public static String trim( String str, String lead_trail )
	{
	    // For example, trim("--ab-", "-") gives "ab", and a string made only of characters from
	    // lead_trail gives "".
	    if ( str == null || str.length() == 0 || lead_trail == null || lead_trail.length() == 0 )
	    {
	        return str;
	    }
	    int lead_idx = 0;
	    int trail_idx = str.length();
	    while ( lead_idx != trail_idx && lead_trail.indexOf( str.charAt( lead_idx ) ) != -1 )
	    {
	        lead_idx++;
	    }
	    if ( lead_idx==trail_idx )
	    {
	        return "";
	    }
	    while ( trail_idx != 0 && lead_trail.indexOf( str.charAt( trail_idx - 1 ) ) != -1 )
	    {
	        trail_idx--;
	    }
	    return str.substring( lead_idx, trail_idx );
	}

	/**
	 * Log method used primarily internally, forwards the message to NativeLogger.log_msg
	 * under the default system identifier at the given log level.
	 */
	public static void log( LOG_LEVEL type, String error_message )
	{
		log_msg(type.getValue(), error_message);
	}

	/** Method exposed to allow access to the same functionality as Log.e/d, etc. */
	public static void log_raw( String error_message )
	{
		// log_raw bypasses the global and per-system filters completely; it always writes to
		// logcat.
		log_raw( LOG_LEVEL.VERBOSE.getValue(), error_message, null );
	}


	/** Method exposed to allow access to the same functionality as Log.e/d, etc. */
	public static void log_raw( String error_message, String logger_tag )
	{
		log_raw( LOG_LEVEL.VERBOSE.getValue(), error_message, logger_tag );
	}

	/** Method exposed to allow access to the same functionality as Log.e/d, etc. */
	public static void log_raw( int log_level_value, String error_message, String logger_tag )
	{
		// The minimum logging level of NONE is used as an escape hatch for this method obviously.
		if ( log_level_value <= -1 || log_level_value >= s_logging_levels.length )
		{
			// Default to Verbose if the parm is bad.
			log_level_value = LOG_LEVEL.VERBOSE.getValue();
		}

		if ( TextUtils.isEmpty( logger_tag ) )
		{
			logger_tag = MESSAGE_TAG;
		}

		// Send the message to the process_log_message method.
		LOG_LEVEL level = s_logging_levels[ log_level_value ];

		process_log_msg( level, error_message, logger_tag );
	}

	/**
	 * Processes a message to be logged, breaking up message that exceed logcat
	 * size limits into separate messages.
	 */
	private static void process_log_msg( LOG_LEVEL level, String message, String tag )
	{
		// Break up any messages that are longer than logcat can display into chunks and log each one.
		if ( message.length() > NativeLogger.LOGCAT_MESSAGE_LIMIT )
		{
			// The extra 20 characters leave room for the "[Message n/m]: " prefix.
			StringBuilder sb = new StringBuilder( NativeLogger.LOGCAT_MESSAGE_LIMIT + 20 );

			// Rounds up. A 9000-character message gives 3 chunks: 4000, 4000 and 1000; an
			// 8000-character message gives 2.
			int number_of_loops     = ( message.length() + NativeLogger.LOGCAT_MESSAGE_LIMIT - 1 ) / NativeLogger.LOGCAT_MESSAGE_LIMIT;
			int starting_point      = 0;
			int ending_point        = 0;
			int current_loop_number = 0;

			while ( current_loop_number < number_of_loops )
			{ 
				ending_point = ( ++current_loop_number ) * NativeLogger.LOGCAT_MESSAGE_LIMIT;

				sb.append( "[Message " + current_loop_number + "/" + number_of_loops + "]: " );
				sb.append( ( ending_point < message.length() ? message.substring( starting_point, ending_point ) 
				                                             : message.substring( starting_point ) ) );

				log_internal( level, sb.toString(), tag );

				sb.setLength( 0 );

				starting_point = ending_point;
			}
		}
		else
		{
			log_internal( level, message, tag );
		}
	}

	/** 
	 * The actual logging function, this method determines the correct log level
	 * to use and logs the given parameters to logcat.
	 */
	private static void log_internal( LOG_LEVEL type, String error_message, String tag )
	{
		// NONE reaches the default branch and writes nothing.
		switch( type )
		{
			case VERBOSE:
				Log.v( tag, error_message );
				break;

			case DEBUG:
				Log.d( tag, error_message );
				break;

			case WARNING:
				Log.w( tag, error_message );
				break;

			case ERROR:
				Log.e( tag, error_message );
				break;

			default:
				// Nothing to do here.
				break;
		}
	}

	/**
	 * The activity is cached after the first successful lookup. If the lookup fails, null is
	 * returned and the lookup is tried again on the next call.
	 */
	public static Activity get_activity()
	{
		if ( s_activity == null )
		{
			try
			{
				Class<?> player_class         = get_player_class();
				Field current_activity_field  = player_class.getField( "currentActivity" );

				// currentActivity is read as a static field; the argument passed to get is ignored
				// for static fields.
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
				NativeLogger.log( LOG_LEVEL.ERROR, "NativeLogger: get_player_class: Error getting player class: " + e.getMessage()  );
			}
		}

		return s_unity_player_class;
	}

	/**
	 * Throws on the UI thread, not on the calling thread, so the caller returns normally and the
	 * app crashes afterwards. If no activity is available, get_activity returns null and this call
	 * throws NullPointerException in the caller.
	 */
	public static void fatal_assert( final String message )
	{
		// Programmatically crashes the app by throwing on the Android UI thread.

		NativeLogger.get_activity().runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Determine what message to throw on the current assert.
					String display_message = message == null ? "NativeLogger: fatal_assert: Assertion failed with an unknown error; null string passed to NativeLogger.fatal_assert" : message;

					// Throw up!
					throw new RuntimeException( display_message );
				}
			}
		);
	}
}
