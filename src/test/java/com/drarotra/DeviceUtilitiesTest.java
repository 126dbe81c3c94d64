/*
 * Robolectric tests for DeviceUtilities; most of them start from GameHost.launch so the plug-in
 * holds a fresh activity. They cover several areas: the generic dialog's buttons and the messages
 * those buttons send to the game, the JSON form of the player prefs, and copying an internal
 * folder tree to external storage. They also cover the free-space check and the network type,
 * media volume and pixel-to-dip queries. Device state is set through Robolectric shadows, and what
 * reached the game is read back with GameHost.game_messages.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * DeviceUtilities.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest
{
    @Test
    public void generic_dialog_buttons_send_their_request_code_to_the_game()
    {
        GameHost.launch();
        // With an empty positive label the button reads "OK", and the trailing true makes the
        // dialog non-cancelable, as the two asserts below check.
        DeviceUtilities.show_generic_dialog_activity(12, "Title", "Body", "", "Later", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The five-argument overload, without the flag; its negative button sends request code 13.
        DeviceUtilities.show_generic_dialog_activity(13, "Title", "Body", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idled before reading the messages, so any send posted to the main looper has already
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("NativeUtilitiesCallbackManager.onGenericDialogButtonClickedPositive(12)",
            "NativeUtilitiesCallbackManager.onGenericDialogButtonClickedNegative(13)"), GameHost.game_messages());
    }

    @Test
    public void player_prefs_come_back_typed_with_decoded_keys()
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        // With no prefs written yet the result is an empty string, not an empty JSON object.
        assertEquals("", DeviceUtilities.get_player_prefs_and_metadata());

        // The prefs file DeviceUtilities reads. The key is stored URL-encoded and comes back
        // decoded as "player name".
        activity.getSharedPreferences("com.drarotra.v2.playerprefs", Context.MODE_PRIVATE).edit()
            .putString("player%20name", "Ann").putInt("level", 7).putFloat("volume", 0.5f).putBoolean("skipped", true).commit();

        Map<?, ?> prefs = new Gson().fromJson(DeviceUtilities.get_player_prefs_and_metadata(), Map.class);
        // Four entries are written but three come back, because the boolean is not reported. The
        // int and float values come back as strings.
        assertEquals(3, prefs.size());
        assertEquals(Map.of("type", "string", "value", "Ann"), prefs.get("player name"));
        assertEquals(Map.of("type", "int", "value", "7"), prefs.get("level"));
        assertEquals(Map.of("type", "float", "value", "0.5"), prefs.get("volume"));
    }

    @Test
    public void internal_files_are_copied_to_external_storage_as_a_tree() throws Exception
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        File saves = new File(activity.getFilesDir(), "saves");
        new File(saves, "slots").mkdirs();
        Files.write(new File(saves, "a.txt").toPath(), "first".getBytes());
        Files.write(new File(saves, "slots/b.txt").toPath(), "second".getBytes());

        // Read-only media counts as unavailable, so the first copy writes nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // The source is relative to the parent of getFilesDir(), so "files/saves" means
        // getFilesDir()/saves. The target names a getExternalFilesDir subfolder.
        DeviceUtilities.copy_internal_files_to_external_storage("files/saves", "backup");
        File backup = activity.getExternalFilesDir("backup");
        assertFalse(new File(backup, "a.txt").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceUtilities.copy_internal_files_to_external_storage("files/saves", "backup");
        assertEquals("first", new String(Files.readAllBytes(new File(backup, "a.txt").toPath())));
        // Subfolders are copied too, keeping their relative paths.
        assertEquals("second", new String(Files.readAllBytes(new File(backup, "slots/b.txt").toPath())));
        // The external storage path is the parent of getExternalFilesDir results.
        assertEquals(backup.getParent(), DeviceUtilities.get_external_storage_path());
        assertEquals(activity.getFilesDir().getAbsolutePath(), DeviceUtilities.get_internal_storage_path());
    }

    @Test
    public void space_must_exceed_the_bytes_asked_for()
    {
        // registerStats takes the path, block count, free blocks and available blocks. With
        // Robolectric's 4096-byte blocks the total is 100 × 4096 = 409600 bytes.
        ShadowStatFs.registerStats("/data", 100, 20, 10);
        long available = DeviceUtilities.get_available_space_in_bytes("/data");
        assertEquals(100L * 4096, DeviceUtilities.get_total_space_in_bytes("/data"));
        // The comparison is strict: asking for available − 1 bytes passes, and asking for exactly
        // the available bytes fails.
        assertTrue(DeviceUtilities.is_enough_space_available("/data", available - 1));
        assertFalse(DeviceUtilities.is_enough_space_available("/data", available));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void device_state_queries()
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // An active mobile network maps to NETWORK_TYPE_MOBILE, and any other type, such as Wi-Fi,
        // maps to NETWORK_TYPE_NON_MOBILE.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(DeviceUtilities.NETWORK_TYPE_MOBILE, DeviceUtilities.get_current_network_type());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(DeviceUtilities.NETWORK_TYPE_NON_MOBILE, DeviceUtilities.get_current_network_type());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The music stream's volume over its maximum, as a fraction: 5 / 15 ≈ 0.333.
        assertEquals(5f / 15f, DeviceUtilities.get_media_volume_percentage(), 0.0001f);

        // xhdpi has density 2.0, so 10 px / 2.0 = 5 dip.
        assertEquals(5, DeviceUtilities.convert_pixel_to_dip(10));
    }
}
