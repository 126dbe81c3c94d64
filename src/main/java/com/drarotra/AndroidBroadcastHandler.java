package com.drarotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Forwards in-app broadcasts, keyed by action, to a Unity game object method together with the
 * JSON_DATA extra.
 */
public class AndroidBroadcastHandler extends BroadcastReceiver
{
	/**
	 * Extra key used by both broadcast_intent and onReceive; both sides have to agree on it.
	 */
	public static final String JSON_DATA_KEY = "JSON_DATA";

	private static AndroidBroadcastHandler s_instance = null;

	private class BroadcastResultTarget
	{
		public String m_target_game_object;
		public String m_target_method;
		public boolean m_single_use;

		public BroadcastResultTarget(String target_game_object, String target_method, boolean single_use)
		{
			m_target_game_object = target_game_object;
			m_target_method = target_method;
			m_single_use = single_use;
		}
	}

	private HashMap<String, BroadcastResultTarget> m_result_targets;
	private HashSet<String> m_registered_actions;

	//=================================================================================================================
	// Instance Related Methods
	//=================================================================================================================
	public static AndroidBroadcastHandler instance()
	{
		// Lazy singleton with no locking; it expects to be called from a single thread.
		if(s_instance == null)
		{
			s_instance = new AndroidBroadcastHandler();
		}

		return s_instance;
	}

	//=================================================================================================================
	// Constructor
	//=================================================================================================================
	public AndroidBroadcastHandler()
	{
		m_result_targets = new HashMap<String, BroadcastResultTarget>();
		m_registered_actions = new HashSet<String>();
	}

	//=================================================================================================================
	// This method adds an Intent receiver given the Action name, the target Game Object, Target Method and if it's a
	// single use response that will auto clear itself or not.
	//=================================================================================================================
	public void add_intent_receiver(String action, String target_game_object, String target_method, boolean single_use)
	{
		if(TextUtils.isEmpty(action))
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "AndroidBroadcastHandler: add_intent_receiver: Intent action is missing.");
		}
		else if(TextUtils.isEmpty(target_game_object))
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "AndroidBroadcastHandler: add_intent_receiver: Response target game object is missing.");
		}
		else if(TextUtils.isEmpty(target_method))
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "AndroidBroadcastHandler: add_intent_receiver: Response target method is missing.");
		}
		else
		{
			// One map entry is kept per action, so a second registration replaces the earlier
			// target.
			if(m_result_targets.containsKey(action))
			{
				NativeLogger.log(NativeLogger.LOG_LEVEL.WARNING, "AndroidBroadcastHandler: add_intent_receiver: Intent with Action: " + action + " already exists.  Will be overwritten.");
			}

			// Add the receiver and then register it
			BroadcastResultTarget target = new BroadcastResultTarget(target_game_object, target_method, single_use);
			m_result_targets.put(action, target);

			// The receiver is registered once per action; a later add only replaces the target.
			if(!m_registered_actions.add(action))
			{
				return;
			}

			IntentFilter intent_filter = new IntentFilter();
			intent_filter.addAction(action);
			// Registered with the application, as the handler outlives any one activity. From API 33
			// a receiver registered at runtime must say whether it is exported; NOT_EXPORTED limits
			// it to broadcasts from this app. Below API 33 the signature permission that the
			// manifest declares does the same.
			Context context = NativeUtilities.get_activity().getApplicationContext();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				context.registerReceiver(this, intent_filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				context.registerReceiver(this, intent_filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
		}
	}

	//=================================================================================================================
	// This method broadcasts an intent to all receivers that have registered for it
	//=================================================================================================================
	public void broadcast_intent(String action, String json_data)
	{
		NativeLogger.log(NativeLogger.LOG_LEVEL.VERBOSE, "AndroidBroadcastHandler: broadcast_intent: Sending Intent with Action: " + action + " and data: " + json_data);
		Intent intent = new Intent();
		intent.setAction(action);
		// Setting the package keeps the broadcast inside this app, which lets the not-exported
		// receiver get it on API 33 and above.
		intent.setPackage(NativeUtilities.get_activity().getPackageName());
		intent.putExtra(JSON_DATA_KEY, json_data);
		NativeUtilities.get_activity().sendBroadcast(intent);
	}

	//=================================================================================================================
	// On Receive override that will take the passed in intent action only and forward it to the registered target method
	// with it's designated data
	//=================================================================================================================
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Actions with no target, including single-use ones already used up, are ignored.
		BroadcastResultTarget target = m_result_targets.get(action);
		if(target != null)
		{
			// Retrieve the passed data and forward it with a message
			String json_data = intent.getStringExtra(JSON_DATA_KEY);
			NativeLogger.log(NativeLogger.LOG_LEVEL.VERBOSE, "AndroidBroadcastHandler: Received Intent from Broadcast with Action: " + action + ", forwarding on to method: " + target.m_target_method + " with data: " + json_data);
			NativeUtilities.send_message(target.m_target_game_object, target.m_target_method, json_data);

			// If this is a single use, then remove it from the map
			if(target.m_single_use)
			{
				// Only the map entry is removed; the receiver stays registered, and later
				// broadcasts with this action match no target and are ignored.
				m_result_targets.remove(action);
			}
		}
	}
}
