/*
 * Exercises GCDevicePermissions against the launched game activity, calling its
 * onRequestPermissionsResult directly to play the system's answer. The request callback set in
 * set_up records each result as "code:result", with 1 for denied and 2 for granted.
 * GameHost.game_messages shows what is passed on to the game. When a refused permission has a
 * rationale to show, it is diverted to DialogPermissionRationaleActivity, whose buttons either
 * report the refusal to the game or ask again through the game activity. The remaining tests cover
 * device settings and the two-way map between request codes and permission strings.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * GCDevicePermissions, the permission results and the rationale dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

    /**
     * Results from the request callback, stored as "request_code:result_code" in arrival order.
     */
    private final List<String> m_results = new ArrayList<>();
    private GCUnityPlayerActivity m_activity;

    @Before
    public void set_up()
    {
        m_activity = GameHost.launch();
        GCDevicePermissions.set_request_callback((request_code, result_code) -> m_results.add(request_code + ":" + result_code));
    }

    @Test
    public void a_request_reaches_the_activity_and_its_result_the_callback_and_the_game()
    {
        // Notifications can still be requested here, unlike CAMERA, and they start out denied.
        assertTrue(GCDevicePermissions.can_request_permission(AndroidDangerousPermissions.POST_NOTIFICATIONS));
        assertFalse(GCDevicePermissions.can_request_permission(AndroidDangerousPermissions.CAMERA));
        assertEquals(GCDevicePermissions.PERMISSION_STATE_DENIED, GCDevicePermissions.get_permission_state(AndroidDangerousPermissions.POST_NOTIFICATIONS));

        GCDevicePermissions.request_permission(AndroidDangerousPermissions.POST_NOTIFICATIONS);
        // The request uses the permission's enum code as its request code, together with the
        // Android permission string.
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(AndroidDangerousPermissions.POST_NOTIFICATIONS, request.requestCode);
        assertArrayEquals(new String[]{ NOTIFY }, request.requestedPermissions);

        // An empty grant array counts as denied, just like an explicit refusal. 25 is the
        // notifications code, as the callback entry after the later prompt-free request confirms.
        m_activity.onRequestPermissionsResult(25, new String[]{ NOTIFY }, new int[]{ PackageManager.PERMISSION_DENIED });
        m_activity.onRequestPermissionsResult(25, new String[]{ NOTIFY }, new int[0]);
        m_activity.onRequestPermissionsResult(25, new String[]{ NOTIFY }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals(Arrays.asList("25:1", "25:1", "25:2"), m_results);
        // Only the grant is sent to the game. The two refusals, with no rationale to show, reach
        // only the callback.
        assertEquals(Arrays.asList("NativeUtilitiesCallbackManager.onRequestPermissionsResultGranted(25)"), GameHost.game_messages());

        // Granted already: no prompt, the callback hears at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFY);
        // Once granted, the permission can no longer be requested and reads as authorized.
        assertFalse(GCDevicePermissions.can_request_permission(AndroidDangerousPermissions.POST_NOTIFICATIONS));
        assertEquals(GCDevicePermissions.PERMISSION_STATE_AUTHORIZED, GCDevicePermissions.get_permission_state(AndroidDangerousPermissions.POST_NOTIFICATIONS));
        GCDevicePermissions.request_permission(AndroidDangerousPermissions.POST_NOTIFICATIONS);
        // The fourth entry is added by request_permission itself, before it returns.
        assertEquals("25:2", m_results.get(3));
    }

    @Test
    public void coarse_location_reports_to_the_callback_only()
    {
        // For coarse location, both answers go to the callback only, and with no rationale set no
        // dialog activity is started.
        m_activity.onRequestPermissionsResult(7, new String[]{ COARSE }, new int[]{ PackageManager.PERMISSION_GRANTED });
        m_activity.onRequestPermissionsResult(7, new String[]{ COARSE }, new int[]{ PackageManager.PERMISSION_DENIED });

        assertEquals(Arrays.asList("7:2", "7:1"), m_results);
        assertEquals(Collections.emptyList(), GameHost.game_messages());
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }

    @Test
    public void a_refused_coarse_location_with_rationale_opens_the_rationale_dialog()
    {
        // With a rationale to show, the refusal goes to the dialog instead of the callback.
        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        m_activity.onRequestPermissionsResult(7, new String[]{ COARSE }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals(Collections.emptyList(), m_results);

        Intent dialog_intent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(DialogPermissionRationaleActivity.class.getName(), dialog_intent.getComponent().getClassName());
        // The dialog receives the request code through an int extra.
        assertEquals(7, dialog_intent.getIntExtra(DialogPermissionRationaleActivity.PERMISSION_CODE_KEY, -1));

        DialogPermissionRationaleActivity dialog = Robolectric.buildActivity(DialogPermissionRationaleActivity.class, dialog_intent).setup().get();
        // Back is ignored, so the player has to choose one of the two buttons.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        // No thanks closes the dialog and tells the game about the refusal.
        dialog.findViewById(com.drarotra.gcdevicepermissions.R.id.button_no_thanks).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Arrays.asList("NativeUtilitiesCallbackManager.onRequestPermissionsResultDenied(7)"), GameHost.game_messages());

        dialog = Robolectric.buildActivity(DialogPermissionRationaleActivity.class, dialog_intent).setup().get();
        // Try again closes the dialog and requests the permission again through the game activity,
        // using the same code.
        dialog.findViewById(com.drarotra.gcdevicepermissions.R.id.button_try_again).performClick();
        assertTrue(dialog.isFinishing());
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{ COARSE }, request.requestedPermissions);
    }

    @Test
    public void only_ad_tracking_opens_device_settings()
    {
        // Settings for CAMERA open nothing.
        GCDevicePermissions.open_device_settings(AndroidDangerousPermissions.CAMERA);
        assertNull(shadowOf(m_activity).getNextStartedActivity());

        GCDevicePermissions.open_device_settings(AndroidDangerousPermissions.AD_TRACKING);
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());
        // is_permission_granted for ad tracking reports granted once the listener's tracking flag
        // is set.
        GameHost.set_static(GooglePlayServicesActivityListener.class, "s_is_ad_tracking_enabled", true);
        assertTrue(GCDevicePermissions.is_permission_granted(AndroidDangerousPermissions.AD_TRACKING));
    }

    @Test
    public void permission_codes_map_both_ways()
    {
        assertEquals(COARSE, AndroidDangerousPermissions.get_permission_id(AndroidDangerousPermissions.ACCESS_COARSE_LOCATION));
        // AD_TRACKING has a code but no Android permission string, and an unknown string maps back
        // to UNKNOWN_PERMISSION.
        assertEquals("UNKNOWN_PERMISSION", AndroidDangerousPermissions.get_permission_id(AndroidDangerousPermissions.AD_TRACKING));
        assertEquals(AndroidDangerousPermissions.UNKNOWN_PERMISSION, AndroidDangerousPermissions.get_request_code("android.permission.NOT_A_PERMISSION"));
        // Each code in the map round-trips through its permission string, so no two codes share
        // the same string.
        for (Integer code : AndroidDangerousPermissions.REQUEST_CODE_TO_PERMISSION_ID_MAP.keySet())
        {
            assertEquals(code.intValue(), AndroidDangerousPermissions.get_request_code(AndroidDangerousPermissions.get_permission_id(code)));
        }
    }
}
