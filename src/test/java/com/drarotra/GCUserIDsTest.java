/*
 * Tests how GCUserIDs derives its ids from ANDROID_ID, from the Wi-Fi MAC address, or from a
 * string of zeros when neither is usable. The android id is written into Settings.Secure before
 * the host starts. Expected values are computed with NativeUtilities.md5_hash, so only the hashed
 * input has to match.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's ids.
 */
@RunWith(RobolectricTestRunner.class)
public class GCUserIDsTest
{
    private static void set_android_id(String android_id)
    {
        // Writes straight into Robolectric's settings store, which GCUserIDs reads the id from.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, android_id);
    }

    @Test
    public void ids_of_a_device_with_an_android_id() throws Exception
    {
        set_android_id("ABCDEF0123456789");
        GameHost.launch();

        // The vendor id is the MD5 of "gc_" plus the lowercased android id. The unique device id
        // is the MD5 of the lowercased id alone.
        assertEquals(NativeUtilities.md5_hash("gc_abcdef0123456789"), GCUserIDs.get_vendor_id());
        assertEquals("abcdef0123456789", GCUserIDs.get_android_id(NativeUtilities.get_activity()));
        assertEquals(NativeUtilities.md5_hash("abcdef0123456789"), GCUserIDs.system_info_device_unique_identifier());

        // No Play services here: the advertising id falls back to the android id.
        GameHost.idle_until(() -> GCUserIDs.get_advertiser_id() != null);
        // The advertising id keeps the android id's original case.
        assertEquals("ABCDEF0123456789", GCUserIDs.get_advertiser_id());
        assertFalse(GooglePlayServicesActivityListener.get_is_ad_tracking_enabled());
    }

    @Test
    public void unusable_android_ids_fall_back_to_the_wifi_mac_then_to_zeros()
    {
        set_android_id("0123456789abcd");
        GCUnityPlayerActivity activity = GameHost.launch();
        // Both of these values are rejected, so no android id is returned.
        assertNull(GCUserIDs.get_android_id(activity));
        set_android_id("9774d56d682e549c");
        assertNull(GCUserIDs.get_android_id(activity));

        WifiManager wifi = activity.getSystemService(WifiManager.class);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
        // Without ACCESS_WIFI_STATE the MAC is not read, and the unique id falls back to the MD5
        // of 32 zeros.
        assertNull(GCUserIDs.get_wifi_mac_address(activity));
        assertEquals(NativeUtilities.md5_hash("00000000000000000000000000000000"), GCUserIDs.system_info_device_unique_identifier());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // Once the permission is granted, the MAC is hashed exactly as given, colons included.
        assertEquals(NativeUtilities.md5_hash("02:11:22:33:44:55"), GCUserIDs.system_info_device_unique_identifier());
    }
}
