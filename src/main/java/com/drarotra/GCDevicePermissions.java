/*
 * Maps integer permission IDs to Android runtime permissions and checks, requests and reports
 * their state. is_permission_granted and get_permission_state query the OS through ContextCompat;
 * AD_TRACKING is the exception and is answered by GooglePlayServicesActivityListener.
 * can_request_permission reads the manifest's requested permissions once, caches them in static
 * fields, and answers true only for a listed permission that is not yet granted.
 * request_permission either starts the system prompt, using the integer ID as the request code, or
 * reports the outcome immediately through the single static PermissionRequestCallback.
 */
package com.drarotra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class GCDevicePermissions
{
	/**
	 * State codes handed to the callback and returned by get_permission_state. The numbers do not
	 * follow the order of the names, so compare against the fields. Within this class only
	 * UNKNOWN, DENIED and AUTHORIZED are ever produced.
	 */
	public static int PERMISSION_STATE_NOT_DETERMINED = 0;
	public static int PERMISSION_STATE_AUTHORIZED = 2;
	public static int PERMISSION_STATE_UNKNOWN = -1;
	public static int PERMISSION_STATE_DENIED = 1;
	public static int PERMISSION_STATE_UNAVAILABLE = 3;
	public static int PERMISSION_STATE_RESTRICTED = 4;
	
	/**
	 * One listener shared by all requests; set_request_callback replaces it. While it is null, the
	 * immediate results in request_permission are dropped.
	 */
	static private PermissionRequestCallback s_callback_object;
	
	public static PermissionRequestCallback get_callback_object()
	{
		return s_callback_object;
	}

	public static boolean is_permission_granted(int req_perm)
	{
		// ad tracking (24) is handled separately from regular device permissions
		if (req_perm == AndroidDangerousPermissions.AD_TRACKING) {
			return GooglePlayServicesActivityListener.get_is_ad_tracking_enabled();
		}
		// all other permissions are checked against the OS
		String android_perm = AndroidDangerousPermissions.get_permission_id(req_perm);
		return is_permission_granted(android_perm);
	}

	public static boolean is_permission_granted(String android_perm)
	{
		try {
			NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "GCDevicePermissions: is_permission_granted: checking permission: " +
					android_perm);
			// Any exception raised while checking is logged and reported as not granted, so
			// callers cannot tell a failed check from a denial.
			int permission_result = ContextCompat.checkSelfPermission(NativeUtilities.get_activity(), android_perm);
			return permission_result == PackageManager.PERMISSION_GRANTED;
		}
		catch(Exception e) {
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCDevicePermissions: is_permission_granted: Error checking permission: " +
					android_perm + " Exception: " + e.toString());
			return false;
		}
	}

	/**
	 * Cache of the manifest lookup. The flag is set only after a successful lookup, so a failed
	 * lookup is tried again on the next can_request_permission call.
	 */
	private static boolean s_loaded_definition = false;
	private static String[] s_defined_permissions = null;

	public static boolean can_request_permission(int req_perm)
	{
		// Only check define permissions once
		if(!s_loaded_definition)
		{
			load_defined_permissions();
		}

		// When the manifest requests no permissions or could not be read, the list is null or
		// empty and nothing can be requested.
		if(s_defined_permissions != null && s_defined_permissions.length > 0)
		{
			String android_perm = AndroidDangerousPermissions.get_permission_id(req_perm);
			// The first matching manifest entry decides the result. Example: the ID maps to CAMERA
			// and the manifest lists INTERNET and CAMERA; the result is true if CAMERA is not
			// granted and false if it is. If the permission is not listed, the loop ends and false
			// is returned.
			for(int i = 0; i < s_defined_permissions.length; ++i)
			{
				// If this permission is not defined in the AndroidManifest, then it cannot be requested.
				if(s_defined_permissions[i].equals(android_perm) == false)
				{
					continue;
				}
				// If this permission is already granted, it cannot be requested.
				if(is_permission_granted(req_perm))
				{
					return false;
				}
				// The permission was found in the AndroidManifest and is not yet granted.
				return true;
			}
		}
		return false;
	}

	public static void set_request_callback(PermissionRequestCallback r)
	{
		s_callback_object = r;
	}
	
	//========================================================================== request_permission
	/**
	 * @param req_perm Integer ID corresponding to the permission to request.
	 * @return Nothing; will asynchronously call onRequestPermissionsResult after user makes a choice.
	 */
	public static void request_permission(int req_perm)
	{
		String android_perm = AndroidDangerousPermissions.get_permission_id(req_perm);
		
		if (!is_permission_granted(req_perm))
		{
			try
			{
				final String fmt = "GCDevicePermissions: request_permission: Now requesting permission '%s', request code: %d";
				NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, String.format(fmt, android_perm, req_perm));
				String[] perms = { android_perm };
				// req_perm doubles as the request code, so the asynchronous result carries the
				// same integer ID; for example, a request for ID 5 comes back with requestCode 5.
				ActivityCompat.requestPermissions(NativeUtilities.get_activity(), perms, req_perm);
			}
			catch (Exception e)
			{
				final String fmt = "GCDevicePermissions: request_permission: Error requesting permission '%s', request code: %d. Exception: %s";
				NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, String.format(fmt, android_perm, req_perm, e.toString()));
				if(s_callback_object != null)
				{
					// A request that could not be started is reported synchronously as UNKNOWN
					// rather than DENIED.
					s_callback_object.request_permission_result_callback(req_perm, PERMISSION_STATE_UNKNOWN);
				}
			}
		}
		else
		{
			final String fmt = "GCDevicePermissions: request_permission: Permission '%s' already granted! Request code: %d";
			NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, String.format(fmt, android_perm, req_perm));
			if(s_callback_object != null)
			{
				// No prompt is shown; the callback fires before this method returns.
				s_callback_object.request_permission_result_callback(
						req_perm, PERMISSION_STATE_AUTHORIZED);
			}
		}
	}
	
	//========================================================================== get_permission_state
	/**
	 * @param perm Integer ID corresponding to the permission to check for.
	 * @return Permission state: -1 unknown, 1 denied, 2 authorized.
	 */
	public static int get_permission_state(int perm)
	{
		// NOTE: No PERMISSION_STATE_NOT_DETERMINED state existing on Android
		
		String android_perm = AndroidDangerousPermissions.get_permission_id(perm);
		
		try
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "GCDevicePermissions: is_permission_granted: checking permission: " + android_perm);
			int permission_result = ContextCompat.checkSelfPermission(NativeUtilities.get_activity(),
					android_perm);
			// Result codes other than granted or denied fall through to UNKNOWN, as exceptions do.
			// The log text reuses the is_permission_granted prefix.
			switch (permission_result)
			{
				case PackageManager.PERMISSION_GRANTED:
					return PERMISSION_STATE_AUTHORIZED;
				case PackageManager.PERMISSION_DENIED:
					return PERMISSION_STATE_DENIED;
			}
		}
		catch(Exception e)
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCDevicePermissions: is_permission_granted: Error checking permission: " +
					android_perm + " Exception: " + e.toString());
		}
		
		return PERMISSION_STATE_UNKNOWN;
	}

	//========================================================================== load_defined_permissions
	private static void load_defined_permissions()
	{
		if(s_loaded_definition)
		{
			return;
		}

		try
		{
			Activity activity = NativeUtilities.get_activity();
			PackageInfo package_info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

			if(package_info != null)
			{
				// Holds only the names the manifest requests; the field stays null if package_info
				// is null.
				s_defined_permissions = package_info.requestedPermissions;
			}

			s_loaded_definition = true;
		}
		catch (Exception e)
		{
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCDevicePermissions: load_defined_permissions: Exception loading permissions defined in AndroidManifest: " + e.toString());
		}
	}

	//========================================================================== open_device_settings
	public static void open_device_settings(int req_perm)
	{
		// Only ad tracking (24) has a settings option
		if (req_perm == AndroidDangerousPermissions.AD_TRACKING) {
			// The activity from NativeUtilities launches the system privacy settings screen
			// directly; the method does not wait for or report any result.
			Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
			NativeUtilities.get_activity().startActivity(intent);
		} else {
			// Permissions that are accessible via the Settings app are handled above.
			NativeLogger.log(NativeLogger.LOG_LEVEL.ERROR, "GCDevicePermissions: open_device_settings: Requested permission not provided with settings option. Permission: " + req_perm);
		}
	}
}
