/*
 * Handles permission request results that the host activity passes in. Each result is logged, and
 * the first grant value is mapped to an authorized or denied state for the permissions callback
 * object, if one is set. For the coarse location request code, a denial that still allows a
 * rationale opens a rationale activity and reports nothing yet. For every other code, a grant also
 * sends a "onRequestPermissionsResultGranted" message carrying the request code.
 */
package com.drarotra;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

public class RequestPermissionActivityListener
{
  public static void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_result)
  {
    // Boxed so TextUtils.join can treat each result as one element; a primitive int array would
    // not join element by element.
    Integer[] int_grant_results = new Integer[grant_result.length];
    for(int i = 0; i < grant_result.length; i++)
    {
      int_grant_results[i] = grant_result[i];
    }

    NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, String.format("RequestPermissionActivityListener: onRequestPermissionsResult: request_code: %s, permissions: %s, grant_results: %s", request_code, TextUtils.join(",", permissions), TextUtils.join(",", int_grant_results)));

    // Request code 7 is the one whose denial may show the coarse location rationale dialog
    if(request_code == AndroidDangerousPermissions.ACCESS_COARSE_LOCATION)
    {
      // An empty result array, as with a cancelled request, counts as a denial; only the first
      // entry is checked.
      if(grant_result.length <= 0 || grant_result[0] != PackageManager.PERMISSION_GRANTED)
      {
        // No callback is sent on this path; the result is left to the rationale activity.
        if(ActivityCompat.shouldShowRequestPermissionRationale(NativeUtilities.get_activity(), Manifest.permission.ACCESS_COARSE_LOCATION))
        {
          show_rationale_dialog_activity(request_code);
        }
        else
        {
          NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "RequestPermissionActivityListener: onRequestPermissionsResult: Denied " + AndroidDangerousPermissions.get_permission_id(request_code));

          // The callback object is optional, so every report is guarded against null.
          if(GCDevicePermissions.get_callback_object() != null)
          {
            GCDevicePermissions.get_callback_object().request_permission_result_callback(request_code, GCDevicePermissions.PERMISSION_STATE_DENIED);
          }
        }
      }
      else
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "RequestPermissionActivityListener: onRequestPermissionsResult: Granted " + AndroidDangerousPermissions.get_permission_id(request_code));

        if(GCDevicePermissions.get_callback_object() != null)
        {
          GCDevicePermissions.get_callback_object().request_permission_result_callback(request_code, GCDevicePermissions.PERMISSION_STATE_AUTHORIZED);
        }
      }
    }
    else
    {
      // The same first-entry rule applies: an empty result array goes to the denied branch.
      if(grant_result.length > 0 && grant_result[0] == PackageManager.PERMISSION_GRANTED)
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "RequestPermissionActivityListener: onRequestPermissionsResult: Granted " + AndroidDangerousPermissions.get_permission_id(request_code));
        NativeUtilities.send_message("onRequestPermissionsResultGranted", String.valueOf(request_code));

        if(GCDevicePermissions.get_callback_object() != null)
        {
          GCDevicePermissions.get_callback_object().request_permission_result_callback(request_code, GCDevicePermissions.PERMISSION_STATE_AUTHORIZED);
        }
      }
      else
      {
        NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "RequestPermissionActivityListener: onRequestPermissionsResult: Denied " + AndroidDangerousPermissions.get_permission_id(request_code));

        if(GCDevicePermissions.get_callback_object() != null)
        {
          GCDevicePermissions.get_callback_object().request_permission_result_callback(request_code, GCDevicePermissions.PERMISSION_STATE_DENIED);
        }
      }
    }
  }

  /**
   * Passes the request code to the rationale activity under the extra
   * "com.drarotra.permission_code".
   */
  private static void show_rationale_dialog_activity(int permission_request_code)
  {
    Activity current_activity = NativeUtilities.get_activity();
    Intent i = new Intent(current_activity, DialogPermissionRationaleActivity.class);
    i.putExtra("com.drarotra.permission_code", permission_request_code);

    current_activity.startActivity(i);
  }
}
