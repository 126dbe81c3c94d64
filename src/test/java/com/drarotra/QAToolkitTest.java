/*
 * Checks QAToolkitBridge, GCAutomation and QAToolkitFileHandler against the launched game
 * activity. set_up clears every cached toolkit check and the map of permitted files, so each test
 * judges the toolkit afresh. The refusal tests write a settings file that enables automation, then
 * confirm the toolkit still counts as absent when no toolkit package is installed or the installed
 * one has another signature. The file tests play the toolkit app: each request goes out as an
 * explicit intent for result. The test answers by calling onActivityResult with content URIs in
 * the reply's clip data and by registering streams for those URIs on the shadow content resolver.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The QA toolkit bridge and GCAutomation behind the toolkit's signature check, and
 * the file exchange with the toolkit app, whose replies the test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class QAToolkitTest
{
    /**
     * Intent actions of the toolkit's file exchange, matched against each request the handler
     * starts.
     */
    private static final String GET_ALL_FILES = "com.drarotra.qatoolkit.ACTION_GET_ALL_FILES";
    private static final String CREATE_FILE = "com.drarotra.qatoolkit.ACTION_CREATE_FILE";
    private static final String GET_FILE = "com.drarotra.qatoolkit.ACTION_GET_FILE";
    private static final String DELETE_FILE = "com.drarotra.qatoolkit.ACTION_DELETE_FILE";
    /**
     * A file in the toolkit's QAToolkit folder, which the handler lists by its bare name.
     */
    private static final Uri SAVE = Uri.parse("content://com.drarotra.qatoolkit.files/QAToolkit/save.dat");

    private GCUnityPlayerActivity m_activity;

    @Before
    public void set_up()
    {
        // The bridge and GCAutomation cache their checks in statics, so both are reset, and the
        // version name goes back to "0.00".
        GameHost.set_static(QAToolkitBridge.class, "s_have_checked_for_qa_toolkit", false);
        GameHost.set_static(QAToolkitBridge.class, "s_qa_toolkit_version_name", "0.00");
        GameHost.set_static(GCAutomation.class, "s_have_checked_for_qatoolkit", false);
        GameHost.set_static(GCAutomation.class, "s_has_automation_enabled_been_cached", false);
        // An empty map means no file is known before initialize lists them.
        GameHost.set_static(QAToolkitFileHandler.class, "s_permitted_files", new HashMap<String, Uri>());
        m_activity = GameHost.launch();
    }

    private void check_that_the_toolkit_is_refused() throws Exception
    {
        // The settings file enables automation, so any refusal below comes from the toolkit check
        // and not from missing settings.
        File settings = new File(GCAutomation.get_qatoolkit_path(), "QAToolkit.settings");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "{\"AutomationEnabled\":true}".getBytes());

        assertFalse(QAToolkitBridge.is_qatoolkit_available());
        QAToolkitBridge.log("hello");
        // Logging through the bridge writes nothing while the toolkit is refused.
        assertEquals(Collections.emptyList(), GameHost.logs(QAToolkitBridge.QA_TOOLKIT_TAG));
        assertFalse(GCAutomation.is_enabled());
        GCAutomation.log("step");
        // GCAutomation.log writes this warning instead of the step.
        assertEquals(Collections.singletonList("Automation is NOT enabled!"), GameHost.logs("GCAutomation"));
    }

    @Test
    public void without_the_toolkit_nothing_is_logged_and_automation_stays_off() throws Exception
    {
        check_that_the_toolkit_is_refused();
        // The version name stays at its default when the toolkit is not found.
        assertEquals("0.00", QAToolkitBridge.get_qatoolkit_version_name());
    }

    @Test
    public void before_the_game_activity_can_be_had_the_toolkit_counts_as_absent()
    {
        // Every route to the activity is cleared. The calls must not fail, and both checks report
        // the toolkit absent.
        UnityPlayer.currentActivity = null;
        GameHost.set_static(QAToolkitBridge.class, "s_activity", null);
        GameHost.set_static(NativeUtilities.class, "s_activity", null);
        QAToolkitBridge.log("early");
        assertFalse(QAToolkitBridge.is_qatoolkit_available());
        GCAutomation.log("early");
        assertFalse(GCAutomation.is_enabled());
    }

    @Test
    public void a_toolkit_signed_by_another_key_is_refused() throws Exception
    {
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = QAToolkitBridge.QA_TOOLKIT_PACKAGE_NAME;
        impostor.versionName = "9.9";
        // An arbitrary signature, not the expected key's.
        impostor.signatures = new Signature[]{ new Signature("0102030405") };
        shadowOf(m_activity.getPackageManager()).installPackage(impostor);

        check_that_the_toolkit_is_refused();
    }

    @Test
    public void files_are_listed_read_written_and_created_through_the_toolkit()
    {
        List<String[]> loaded = new ArrayList<>();
        QAToolkitFileHandler.initialize("game_1", loaded::add);
        // initialize asks the toolkit for the game's file list with an explicit intent for result.
        ShadowActivity.IntentForResult request = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(GET_ALL_FILES, request.intent.getAction());
        assertEquals(new ComponentName("com.drarotra.qatoolkit", "com.drarotra.qatoolkit.activities.FileProviderActivity"), request.intent.getComponent());
        assertEquals("game_1", request.intent.getStringExtra("GAME_ID"));

        Intent reply = new Intent(GET_ALL_FILES);
        ClipData files = ClipData.newRawUri("files", SAVE);
        files.addItem(new ClipData.Item(Uri.parse("content://com.drarotra.qatoolkit.files/shared/config.json")));
        reply.setClipData(files);
        // A reply under another request code and then a cancelled reply are both ignored.
        m_activity.onActivityResult(request.requestCode + 1, Activity.RESULT_OK, reply);
        m_activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, reply);
        assertTrue(loaded.isEmpty());
        m_activity.onActivityResult(request.requestCode, Activity.RESULT_OK, reply);
        // Files in the QAToolkit folder are listed by bare name, so /QAToolkit/save.dat gives
        // save.dat, while any other path is kept whole from its first slash.
        assertArrayEquals(new String[]{ "save.dat", "/shared/config.json" }, loaded.get(0));

        ShadowContentResolver toolkit_files = shadowOf(m_activity.getContentResolver());
        // As from a provider's pipe, the stream counts nothing as available ahead of a read.
        toolkit_files.registerInputStreamSupplier(SAVE, () -> new ByteArrayInputStream("level=3".getBytes())
        {
            @Override
            public synchronized int available()
            {
                return 0;
            }
        });
        // Both reads return the whole content, so they read until the end of the stream rather
        // than trusting available().
        assertEquals("level=3", QAToolkitFileHandler.read_file("save.dat"));
        assertArrayEquals("level=3".getBytes(), QAToolkitFileHandler.read_file_as_bytes("save.dat"));
        // A name that was never listed reads as empty text and as zero bytes.
        assertEquals("", QAToolkitFileHandler.read_file("unknown.dat"));
        assertEquals(0, QAToolkitFileHandler.read_file_as_bytes("unknown.dat").length);

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        toolkit_files.registerOutputStream(SAVE, written);
        // A listed file is written straight through its content URI.
        QAToolkitFileHandler.write_data_to_file("save.dat", "level=4");
        assertEquals("level=4", written.toString());

        // An unknown name instead asks the toolkit to create the file, passing the name, and the
        // data is held until the reply arrives.
        QAToolkitFileHandler.write_data_to_file("new.dat", "fresh");
        request = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(CREATE_FILE, request.intent.getAction());
        assertEquals("new.dat", request.intent.getStringExtra("FILE_NAME"));
        Uri created = Uri.parse("content://com.drarotra.qatoolkit.files/QAToolkit/new.dat");
        ByteArrayOutputStream created_contents = new ByteArrayOutputStream();
        toolkit_files.registerOutputStream(created, created_contents);
        reply = new Intent(CREATE_FILE);
        reply.setClipData(ClipData.newRawUri("file", created));
        // On the reply, the held data is written to the new URI and no further request follows.
        m_activity.onActivityResult(request.requestCode, Activity.RESULT_OK, reply);
        assertEquals("fresh", created_contents.toString());
        assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
    }

    @Test
    public void a_loaded_file_becomes_readable_and_a_deleted_one_is_created_again()
    {
        List<String[]> loaded = new ArrayList<>();
        QAToolkitFileHandler.initialize("game_1", loaded::add);
        // Discards the initial file-list request so that the next lookup sees the one from
        // load_file.
        shadowOf(m_activity).getNextStartedActivityForResult();
        Uri extra = Uri.parse("content://com.drarotra.qatoolkit.files/QAToolkit/extra.txt");
        shadowOf(m_activity.getContentResolver()).registerInputStreamSupplier(extra, () -> new ByteArrayInputStream("bonus".getBytes()));

        // load_file asks the toolkit for a single file by name.
        QAToolkitFileHandler.load_file("extra.txt");
        ShadowActivity.IntentForResult request = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(GET_FILE, request.intent.getAction());
        Intent reply = new Intent(GET_FILE);
        reply.setClipData(ClipData.newRawUri("file", extra));
        // The reply makes the file readable and reports it to the callback as a one-name list.
        m_activity.onActivityResult(request.requestCode, Activity.RESULT_OK, reply);
        assertArrayEquals(new String[]{ "extra.txt" }, loaded.get(0));
        assertEquals("bonus", QAToolkitFileHandler.read_file("extra.txt"));

        QAToolkitFileHandler.delete_file("extra.txt");
        request = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(DELETE_FILE, request.intent.getAction());
        reply = new Intent(DELETE_FILE);
        reply.setClipData(ClipData.newRawUri("file", extra));
        // After the delete reply the name is forgotten, so writing to it again asks for the file
        // to be created.
        m_activity.onActivityResult(request.requestCode, Activity.RESULT_OK, reply);
        QAToolkitFileHandler.write_data_to_file("extra.txt", "again");
        assertEquals(CREATE_FILE, shadowOf(m_activity).getNextStartedActivityForResult().intent.getAction());
    }
}
