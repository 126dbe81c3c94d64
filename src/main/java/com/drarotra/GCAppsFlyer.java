/*
 * Starts the AppsFlyer SDK with a development key read from an app string resource, then forwards
 * named events with optional JSON parameters to it. onCreate creates the listener instance,
 * initializes the SDK, turns off IMEI and Android ID collection, and starts tracking; only after
 * all of that does it set s_initialized, which track_event checks first. If the key is missing,
 * the flag stays false, and every event is logged and dropped. The conversion and attribution
 * callbacks are received but do nothing.
 */
package com.drarotra;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GCAppsFlyer implements AppsFlyerConversionListener
{
	private static GCAppsFlyer s_instance;
	/**
	 * Set only at the end of a successful onCreate and never cleared in this class.
	 */
	private static boolean s_initialized;	
	
	public static void onCreate(Bundle savedInstanceState) {
		Activity activity = NativeUtilities.get_activity();
		// The key is read from a string resource by name; getIdentifier returns 0 if there is none.
		int devKeyId = activity.getResources().getIdentifier("AppsFlyerDevelopmentKey", "string", activity.getPackageName());
		// A resource id of 0 becomes null, so the isEmpty check below handles both a missing
		// resource and a blank key.
		String devKey = devKeyId == 0 ? null : activity.getString(devKeyId);
		if (TextUtils.isEmpty(devKey)) {
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "Initializing GCAppsFlyer failed!  AppsFlyerDevelopmentKey could not be read.");
			return;
		}
		
		s_instance = new GCAppsFlyer();
		AppsFlyerLib.getInstance().init(devKey, s_instance, NativeUtilities.get_activity().getApplicationContext());
		
		// IMEI and Android ID collection is turned off.
		AppsFlyerLib.getInstance().setCollectIMEI(false);
		AppsFlyerLib.getInstance().setCollectAndroidID(false);
		
		AppsFlyerLib.getInstance().startTracking(NativeUtilities.get_activity().getApplication());
		
		s_initialized = true;
	}
	
	/**
	 * Null or empty ids are ignored; unlike track_event, this method does not check s_initialized
	 * before calling the SDK.
	 */
	public static void set_customer_id(String customer_id) {
		if (TextUtils.isEmpty(customer_id))
			return;
		
		AppsFlyerLib.getInstance().setCustomerUserId(customer_id);
	}
	
	public static void track_event(String event_name, String json_parameters) {
		if (!s_initialized) {
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCAppsFlyer: track_event: System not initialized before attempting to track an event; dropping event. Is your activity set up correctly?");
			return;
		}
		
		if (TextUtils.isEmpty(event_name)) {
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCAppsFlyer: track_event: Could not track event; event_name was null or empty!");
			return;
		}
		
		NativeLogger.log(NativeLogger.LOG_LEVEL.VERBOSE, String.format("GCAppsFlyer: track_event: tracking event_name: %s, parameters: %s", event_name, json_parameters));

		// The map is sent even when json_parameters is empty or fails to parse, so the event is
		// still tracked, just without parameters; e.g. {"level":3} becomes one entry, level,
		// mapped to the parsed number.
		Map<String, Object> eventValue = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(json_parameters)) {
			try {
				JSONObject jsonobj = new JSONObject(json_parameters);
				Iterator<String> keys = jsonobj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					eventValue.put(k, jsonobj.get(k));
				}
			} catch (Exception e) {
				NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCAppsFlyer: track_event: error parsing parameters_json: " + e.getMessage());
			}
		}
		
		AppsFlyerLib.getInstance().trackEvent(NativeUtilities.get_activity().getApplicationContext(), 
				event_name,
                eventValue);
	}
	
	// AppsFlyerConversionListener Implementation methods
	@Override
	public void onAppOpenAttribution(Map<String, String> attributionData) {
	}

	/**
	 * This callback, the one above and the two below have empty bodies, so attribution and
	 * conversion data arriving here are discarded.
	 */
	@Override
	public void onAttributionFailure(String errorMessage) {
	}

	@Override
	public void onConversionDataFail(String errorMessage) {
	}

	@Override
	public void onConversionDataSuccess(Map<String, Object> conversionData) {
	}
	
}
