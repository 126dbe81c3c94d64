/*
 * Tracks Google Play Services availability and the device's advertising identifier in static
 * fields that other code reads through the getters. onCreate starts a background thread that fills
 * in the advertising ID and tracking flag; until it finishes, the ID reads as null and tracking as
 * false. Each onResume rechecks availability and, for an error the user can resolve, shows the
 * library's recovery dialog tagged with REQUEST_CODE_RECOVER_PLAY_SERVICES. onActivityResult
 * matches that code and, on cancel, sets a flag that stops the dialog from being shown again.
 */
package com.drarotra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

public class GooglePlayServicesActivityListener
{
    /**
     * Passed to getErrorDialog and compared in onActivityResult, so both uses must share this
     * value for the dialog's result to be recognised here.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 648512;

    private static boolean s_is_google_play_installed;
    /**
     * Once set it is never cleared, so a single cancel suppresses the recovery dialog for the rest
     * of the process.
     */
    private static boolean s_has_user_declined_install;

    private static String s_google_advertising_id;
    /**
     * Stays false when the query fails, since the fallback path assigns only the ID.
     */
    private static boolean s_is_ad_tracking_enabled;

    public static void onResume()
    {
        process_google_play_availability();
    }

    public static void onPause()
    {

    }

    public static void onDestroy()
    {

    }

    /**
     * The query runs on its own thread because getAdvertisingIdInfo is a blocking call that the
     * library rejects on the main thread; savedInstanceState is not used.
     */
    public static void onCreate(Bundle savedInstanceState)
    {
        // Query Google Advertising ID and related properties.
        Thread advertising_id_query_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = UnityPlayer.currentActivity.getApplicationContext();

                try
                {
                    AdvertisingIdClient.Info advertising_id_info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    s_google_advertising_id = advertising_id_info.getId();
                    // The library reports whether tracking is limited, so negating it yields true
                    // when tracking is allowed.
                    s_is_ad_tracking_enabled = !advertising_id_info.isLimitAdTrackingEnabled();

                    Log.v("DraroTra", "Google Advertising ID set: " + s_google_advertising_id);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any exception, including Play Services being absent, falls back to the
                    // per-device Android ID, and the tracking flag keeps its previous value.
                    s_google_advertising_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Log.v("DraroTra", "Google Advertising ID unable to be queried; falling back to Android ID: " + s_google_advertising_id);
                }
            }
        });
        advertising_id_query_thread.start();
    }

    public static void onActivityResult(int request_code, int result_code, Intent data)
    {
        Log.v("DraroTra", "GooglePlayServicesActivityListener: Got activity result with code " + request_code);

        // Process activity requests related to Google Play Services.
        //
        // Once the user has canceled the Google Play Services installer, future attempts to install it
        // are skipped.
        if (request_code == REQUEST_CODE_RECOVER_PLAY_SERVICES)
        {
            // Only a cancel counts as a decline; any other result leaves the flag alone, so the
            // dialog can appear again on the next resume.
            if (result_code == Activity.RESULT_CANCELED)
            {
                Log.v("DraroTra", "GooglePlayServicesActivityListener: Google Play Services installer was canceled; will not attempt to install it again.");
                s_has_user_declined_install = true;
            }
        }
    }

    public static void process_google_play_availability()
    {
        Log.v("DraroTra", "Processing Google Play availability for GooglePlayServices.");

        // Check Google Play Services.
        final Activity activity = UnityPlayer.currentActivity;
        final int google_play_services_result_code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());

        if (google_play_services_result_code == ConnectionResult.SUCCESS)
        {
            Log.v("DraroTra", "Google Play was available for GooglePlayServices.");

            s_is_google_play_installed = true;
        }
        else
        {
            Log.w("DraroTra", "Google Play was unavailable. Trying to recover...");

            // Set on every check, so the flag reflects the latest resume rather than the first
            // success.
            s_is_google_play_installed = false;

            // Present the Google Play Services error dialog.
            boolean is_user_resolvable_error = GoogleApiAvailability.getInstance().isUserResolvableError(google_play_services_result_code);
            if (is_user_resolvable_error && (!s_has_user_declined_install))
            {
                // getErrorDialog can return null, which is why the result is checked before
                // showing.
                Dialog error_dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, google_play_services_result_code, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                if (error_dialog != null)
                {
                    error_dialog.show();
                }
            }
        }
    }

    /**
     * Returns false until the first onResume has run the check.
     */
    public static boolean is_google_play_available()
    {
        return s_is_google_play_installed;
    }

    public static boolean has_user_declined_install()
    {
        return s_has_user_declined_install;
    }

    public static String get_google_advertising_id()
    {
        return s_google_advertising_id;
    }

    public static boolean get_is_ad_tracking_enabled()
    {
        return s_is_ad_tracking_enabled;
    }

}
