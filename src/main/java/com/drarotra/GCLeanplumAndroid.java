/*
 * Wraps the Leanplum SDK for a managed C# caller. onCreate prepares the SDK context and lifecycle
 * callbacks, init_variables defines A/B test variables, and init configures and starts the SDK on
 * the UI thread. Variables must be queued through init_variables before init, because init sets
 * m_has_inited and any later init_variables call only logs an error. Start and variable-change
 * events go to the two callback interfaces, and get_current_variable_values returns the defined
 * variables as JSON. Several methods pick a Leanplum overload depending on which optional
 * arguments are non-empty.
 */
package com.drarotra;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.Var;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GCLeanplumAndroid
{
	private static GCLeanplumAndroid s_instance;

	/**
	 * Separates a variable name from its C# type name in init_variables keys, for example
	 * "speed~~System.Single".
	 */
	private final String NAME_DATA_TYPE_SPLIT_FORMAT = "~~";
	/**
	 * These are the C# type names accepted after the separator; each one selects the Java type the
	 * value is cast to.
	 */
	private final String SYSTEM_TYPE_INT = "System.Int32";
	private final String SYSTEM_TYPE_FLOAT = "System.Single";
	private final String SYSTEM_TYPE_BOOL = "System.Boolean";
	private final String SYSTEM_TYPE_STRING = "System.String";

	// Filled on the UI thread and read from the caller's thread.
	private static Map<String, Object> s_variables_map = new ConcurrentHashMap<String, Object>();
	/**
	 * Never reset once init sets it, so init_variables is refused for the rest of the instance's
	 * life.
	 */
	private boolean m_has_inited = false;

	private GCLeanplumAndroidCallback m_c_sharp_callback_object = null;
	private GCLeanplumABTestAndroidCallback m_ab_test_c_sharp_callback_object = null;

	/**
	 * Returns the shared instance and creates it on the first call.
	 */
	public static GCLeanplumAndroid instance()
	{
		if ( s_instance == null )
		{
			s_instance = new GCLeanplumAndroid();
		}

		return s_instance;
	}

	/**
	 * Static, so it can run before instance(); it takes the activity from NativeUtilities at call
	 * time, so that activity must already be available.
	 */
	public static void onCreate( Bundle savedInstanceState )
	{
		Log.v( "DraroTra", "GCLeanplumAndroid: onCreate: Setting up initial Leanplum SDK." );

		Activity activity = NativeUtilities.get_activity();
		Leanplum.setApplicationContext( activity.getApplicationContext() );

		LeanplumActivityHelper.enableLifecycleCallbacks( activity.getApplication() );
		Parser.parseVariables( GCLeanplumAndroid.class );
	}

	/**
	 * All SDK setup runs on the UI thread. m_has_inited is set at once, since variables that
	 * init_variables queued after this would be defined after start.
	 */
	public void init( final String app_id, final String production_type_key, final boolean is_dev_build, final String extra_config, final String device_id, final String user_id, final HashMap user_attributes, final GCLeanplumAndroidCallback callback_object )
	{
		m_c_sharp_callback_object = callback_object;
		m_has_inited = true;
        NativeUtilities.get_activity().runOnUiThread( new Runnable()
        {
            public void run()
            {
                // Dev builds get verbose logging and the development-mode app id; other builds use
                // the production-mode setter with the same key argument.
                if ( is_dev_build )
                {
                    Leanplum.enableVerboseLoggingInDevelopmentMode();
                }

                // The device id, app id and both handlers are all set before start is called, so
                // they are in place before start runs.
                Leanplum.setDeviceId( device_id );
                if ( is_dev_build )
                {
                    Leanplum.setAppIdForDevelopmentMode( app_id, production_type_key );
                }
                else
                {
                    Leanplum.setAppIdForProductionMode( app_id, production_type_key );
                }

                Leanplum.addStartResponseHandler( new StartCallback()
                {
                    @Override
                    public void onResponse( boolean success )
                    {
                        NativeLogger.log( NativeLogger.LOG_LEVEL.DEBUG, "GCLeanplumAndroid: Leanplum start finished. Success: " + success );
                        // The callback field is read when the response arrives, so a callback
                        // passed to a later init call replaces the earlier one.
                        if ( m_c_sharp_callback_object != null )
                        {
                            m_c_sharp_callback_object.on_system_initialized_event();
                        }
                    }
                } );

                Leanplum.addVariablesChangedAndNoDownloadsPendingHandler( new VariablesChangedCallback()
                {
                    @Override
                    public void variablesChanged()
                    {
                        on_variables_updated();
                    }
                } );

                NativeLogger.log( NativeLogger.LOG_LEVEL.DEBUG, "GCLeanplumAndroid: Leanplum start calling." );

                // Picks the start overload by which optional values are present, leaving out a
                // null or empty user id and a null or empty attribute map; for example, a user id
                // with no attributes calls start(activity, user_id).
                if ( TextUtils.isEmpty( user_id ) )
                {
                    if ( user_attributes != null && !user_attributes.isEmpty() )
                    {
                        Leanplum.start( NativeUtilities.get_activity(), user_attributes );
                    }
                    else
                    {
                        Leanplum.start( NativeUtilities.get_activity() );
                    }
                }
                else
                {
                    if ( user_attributes != null && !user_attributes.isEmpty() )
                    {
                        Leanplum.start( NativeUtilities.get_activity(), user_id, user_attributes );
                    }
                    else
                    {
                        Leanplum.start( NativeUtilities.get_activity(), user_id );
                    }
                }
            }
        } );

	}

	public void set_user_id( String user_id )
	{
		// Skips the SDK call and the content refresh when the id is unchanged.
		if ( TextUtils.equals( Leanplum.getUserId(), user_id ) )
		{
			return;
		}

		Leanplum.setUserId( user_id );
		Leanplum.forceContentUpdate();
	}

	public void set_user_attributes( HashMap attributes_map )
	{
		// ignore empty data
		if ( attributes_map == null || attributes_map.isEmpty() )
		{
			return;
		}

		Leanplum.setUserAttributes( attributes_map );
	}

	public void advance_to_state( String state_name, String info, HashMap params )
	{
		// Empty info and a null or empty params map both count as absent, and the overload taking
		// only the present arguments is called; for example, info "" with params {level=3} calls
		// advanceTo(state_name, params).
		boolean has_info = !TextUtils.isEmpty( info );
		boolean has_params = params != null && !params.isEmpty();

		if ( has_info && has_params )
		{
			Leanplum.advanceTo( state_name, info, params );
		}
		else if ( has_info )
		{
			Leanplum.advanceTo( state_name, info );
		}
		else if ( has_params )
		{
			Leanplum.advanceTo( state_name, params );
		}
		else
		{
			Leanplum.advanceTo( state_name );
		}
	}

	public void set_pause_state( boolean pause )
	{
		if ( pause )
		{
			Leanplum.pauseState();
		}
		else
		{
			Leanplum.resumeState();
		}
	}

	/**
	 * Variables must be defined before start; once init has been called this only logs, but the
	 * callback object is still replaced.
	 */
	public void init_variables( final HashMap<String, ?> ab_variables, GCLeanplumABTestAndroidCallback ab_test_callback_object )
	{
		m_ab_test_c_sharp_callback_object = ab_test_callback_object;

		if ( m_has_inited )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCLeanplumAndroid: init_variables: Cannot set new variables after Leanplum has been Inited." );
		}
		else if ( ab_variables != null && !ab_variables.isEmpty() )
		{
			NativeUtilities.get_activity().runOnUiThread( new Runnable()
			{
				public void run()
				{

					for ( Map.Entry<String, ?> entry : ab_variables.entrySet() )
					{
						// The key is 'name~~system type'
						String key = entry.getKey();

						// The limit of 2 splits at the first separator only, so
						// "speed~~System.Single" gives the name speed and the type System.Single.
						String[] name_and_data_type = key.split( NAME_DATA_TYPE_SPLIT_FORMAT, 2 );
						String variable_name = name_and_data_type[ 0 ];
						String system_data_type = name_and_data_type[ 1 ];
						Var variable_object;

						if ( s_variables_map.containsKey( variable_name ) )
						{
							NativeLogger.log( NativeLogger.LOG_LEVEL.WARNING, "GCLeanplumAndroid: init_variables: Setting a variable that has already been created: " + variable_name );
							continue;
						}

						// Each case casts the value, so its runtime type must match the declared
						// C# type; unknown type names are logged and skipped.
						switch ( system_data_type )
						{
							case SYSTEM_TYPE_INT:
								variable_object = Var.define( variable_name, ( Integer ) entry.getValue() );
								break;
							case SYSTEM_TYPE_FLOAT:
								variable_object = Var.define( variable_name, ( Float ) entry.getValue() );
								break;
							case SYSTEM_TYPE_BOOL:
								variable_object = Var.define( variable_name, ( Boolean ) entry.getValue() );
								break;
							case SYSTEM_TYPE_STRING:
								variable_object = Var.define( variable_name, ( String ) entry.getValue() );
								break;
							default:
								NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCLeanplumAndroid: set_variables: Unknown data type for variable: " + variable_name + " - " + system_data_type );
								continue;
						}

						// Only variables that were defined are stored, and this map is what
						// get_current_variable_values reads.
						s_variables_map.put( variable_name, variable_object );
					}
				}
			} );

		}
	}

	public void request_new_values_from_server()
	{
		NativeLogger.log( NativeLogger.LOG_LEVEL.VERBOSE, "GCLeanplumAndroid: request_new_values_from_server: Requesting new variable values from Leanplum." );
		Leanplum.forceContentUpdate();
	}

	public String get_current_variable_values()
	{
		NativeLogger.log( NativeLogger.LOG_LEVEL.VERBOSE, "GCLeanplumAndroid: get_variable_values: Getting current variable state." );

		// Returns an empty string rather than "{}" when no variables are defined; otherwise it
		// returns a JSON object of each name and its current value, such as {"speed":1.5}.
		String new_data = "";
		if ( s_variables_map != null && !s_variables_map.isEmpty() )
		{
			HashMap<String, Object> var_values_map = new HashMap<>();
			for ( Map.Entry<String, Object> entry : s_variables_map.entrySet() )
			{
				// The cast holds because init_variables stores only Var objects in this map.
				var_values_map.put( entry.getKey(), ( ( Var )entry.getValue() ).value() );
			}

			Gson gson_object = new Gson();
			new_data = gson_object.toJson( var_values_map );
		}

		return new_data;
	}

	public void set_variable_download_network_timeout( int connect_timeout_seconds, int response_timeout_seconds )
	{
		// Negative timeouts are clamped to 0 before they reach Leanplum; for example, (-5, 10)
		// becomes (0, 10).
		if ( connect_timeout_seconds < 0 )
		{
			connect_timeout_seconds = 0;
		}

		if ( response_timeout_seconds < 0 )
		{
			response_timeout_seconds = 0;
		}

		Leanplum.setNetworkTimeout( connect_timeout_seconds, response_timeout_seconds );
	}

	/**
	 * Called from the variables-changed handler registered in init; if no A/B callback was given,
	 * it only logs.
	 */
	private void on_variables_updated()
	{
		NativeLogger.log( NativeLogger.LOG_LEVEL.VERBOSE, "GCLeanplumAndroid: on_variables_updated: New variable values downloaded." );

		if ( m_ab_test_c_sharp_callback_object != null )
		{
			m_ab_test_c_sharp_callback_object.on_variables_updated_event();
		}
	}

	public void track_event( final String event_name, final double numeric_value, final HashMap event_params )
	{
		// The event is tracked on the UI thread, so the caller returns before the event is
		// recorded.
		NativeUtilities.get_activity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				Leanplum.track( event_name, numeric_value, event_params );
			}
		} );
	}
}
