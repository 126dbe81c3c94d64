/*
 * Tests GCUnityPlayerActivity under Robolectric. Setup should find the Activity proxy classes,
 * pass results on to GooglePlayServicesActivityListener and go full screen on resume. A rotation
 * should keep the same activity instance. The Play services error dialog should return on each
 * resume until the recovery request comes back cancelled. Each test starts through GameHost so the
 * cached statics are cleared first.
 */
package com.drarotra;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game activity, its lifecycle proxies and the Play services check.
 */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest
{
    @Test
    public void lifecycle_calls_reach_the_manifest_proxies_and_resume_goes_full_screen()
    {
        GCUnityPlayerActivity activity = GameHost.launch();

        // The activity logs one "Found Activity proxy class" line under this tag for each proxy it
        // loads, and seven must be found.
        long proxies = GameHost.logs("DraroTra").stream().filter(m -> m.startsWith("Found Activity proxy class")).count();
        assertEquals(7, proxies);

        // RESULT_CANCELED for the recover request code records that the user declined the install.
        activity.onActivityResult(GooglePlayServicesActivityListener.REQUEST_CODE_RECOVER_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        assertTrue(GooglePlayServicesActivityListener.has_user_declined_install());

        int full_screen = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masked so that extra visibility flags do not matter; all five full-screen flags must be
        // set.
        assertEquals(full_screen, activity.getWindow().getDecorView().getSystemUiVisibility() & full_screen);
    }

    @Test
    public void rotation_keeps_the_game_activity()
    {
        ActivityController<GCUnityPlayerActivity> controller = GameHost.start(null);
        GCUnityPlayerActivity activity = controller.get();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // Robolectric keeps the instance only when the activity handles this change itself. A
        // recreate would give a new activity and fail both assertSame checks.
        controller.configurationChange(rotated);

        assertSame(activity, controller.get());
        assertSame(activity, NativeUtilities.get_activity());
    }

    @Test
    public void play_services_error_dialog_shows_on_resume_until_the_installer_is_cancelled()
    {
        ActivityController<GCUnityPlayerActivity> controller = GameHost.start(null);
        // Robolectric has no Play services, so the availability check fails and setup leaves the
        // error dialog showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(GooglePlayServicesActivityListener.is_google_play_available());

        // Another result code leaves the prompt in place.
        controller.get().onActivityResult(1, Activity.RESULT_CANCELED, null);
        dialog.dismiss();
        // Clears the latest-dialog record, so the next check only sees dialogs shown after this
        // point.
        ShadowDialog.reset();
        // Going through pause and resume runs onResume again, which shows the dialog once more.
        controller.pause().resume();
        assertNotNull(ShadowDialog.getLatestDialog());

        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        // The cancelled recovery result marks the install as declined, so the next resume shows no
        // dialog.
        controller.get().onActivityResult(GooglePlayServicesActivityListener.REQUEST_CODE_RECOVER_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
