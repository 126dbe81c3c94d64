/*
 * Drives NativeLogger through its static API and checks both what lands in Robolectric's log and
 * what reaches the game callback. Each test starts from set_up, which clears the logger's
 * initialization flag and stored callback and then calls initialize with a list-backed callback,
 * so every test sees only its own callback strings. Log output is compared per tag through
 * GameHost.logs, after ShadowLog.clear has dropped earlier lines. fatal_assert is checked by
 * draining the main looper once its calling thread has finished.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * NativeLogger's filters, its callback to the game, chunks and fatal_assert.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLoggerTest
{
    /**
     * Collects each string the logger hands to the game callback, in order of delivery.
     */
    private final List<String> m_callback_data = new ArrayList<>();

    @Before
    public void set_up()
    {
        // Clears the initialized flag and the stored callback before initialize runs, so this
        // test's list is the one that gets registered.
        GameHost.set_static(NativeLogger.class, "s_is_native_logger_initialized", false);
        GameHost.set_static(NativeLogger.class, "s_callback_object", null);
        NativeLogger.initialize(m_callback_data::add);
        ShadowLog.clear();
    }

    @Test
    public void warnings_and_errors_reach_the_game_callback_as_json()
    {
        NativeLogger.set_log_level(NativeLogger.LOG_LEVEL.VERBOSE.getValue());
        // Cleared after set_log_level, so any line that call writes stays out of the comparison
        // below.
        ShadowLog.clear();
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.DEBUG.getValue(), "Audio", "loaded");
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.WARNING.getValue(), "Audio", "slow");
        NativeLogger.log_msg_from_game(NativeLogger.LOG_LEVEL.ERROR.getValue(), "Audio", "from game");

        // Only the WARNING reaches the callback. DEBUG is not forwarded, and the ERROR sent with
        // log_msg_from_game is written to the log but not echoed back to the game.
        assertEquals(1, m_callback_data.size());
        Map<?, ?> data = new Gson().fromJson(m_callback_data.get(0), Map.class);
        // The level arrives as the string "3" for WARNING, not as a number.
        assertEquals("3", data.get("GC_LOG_LEVEL"));
        assertEquals("slow", data.get("GC_ERROR_MESSAGE"));
        assertEquals("Audio", data.get("GC_SYSTEM_IDENTIFIER"));
        assertEquals(Arrays.asList("DEBUG: Audio: loaded", "WARNING: Audio: slow", "ERROR: Audio: from game"), GameHost.logs("DraroTra"));
    }

    @Test
    public void global_and_per_system_levels_both_filter()
    {
        NativeLogger.set_log_level(NativeLogger.LOG_LEVEL.WARNING.getValue());
        // Net gets level 4 and Ui gets a value that cannot be parsed as a level.
        NativeLogger.update_system_statuses(new String[]{ "Net", "Ui" }, new String[]{ "4", "not a level" });
        ShadowLog.clear();

        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.DEBUG.getValue(), "debug dropped");
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.WARNING.getValue(), "", "kept");
        // Net's level 4 drops a WARNING (sent as "3" above) but lets the ERROR through, so a
        // per-system level can be stricter than the global one.
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.WARNING.getValue(), "Net", "net warning dropped");
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.ERROR.getValue(), "Net", "net error");
        // An unparsable level takes the global level of the moment: WARNING.
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.WARNING.getValue(), "Ui", "ui warning");
        // A level of 7 lies outside the known levels and is dropped.
        NativeLogger.log_msg(7, "out of range dropped");

        // A message with an empty system name is written without the system part.
        assertEquals(Arrays.asList("WARNING: kept", "ERROR: Net: net error", "WARNING: Ui: ui warning"), GameHost.logs("DraroTra"));

        NativeLogger.set_log_level(NativeLogger.LOG_LEVEL.NONE.getValue());
        ShadowLog.clear();
        NativeLogger.log_msg(NativeLogger.LOG_LEVEL.ERROR.getValue(), "silenced");
        // log_raw is written even though the level is NONE.
        NativeLogger.log_raw("raw always written");
        assertEquals(Arrays.asList("raw always written"), GameHost.logs("DraroTra"));
    }

    @Test
    public void long_messages_are_written_in_chunks_and_trim_strips_both_ends()
    {
        // 9000 characters in chunks of 4000 give 4000, 4000 and 1000, which is three chunks, each
        // prefixed with its index and the total count.
        String message = String.join("", Collections.nCopies(9000, "x"));
        NativeLogger.log_raw(message, "Chunks");

        List<String> chunks = GameHost.logs("Chunks");
        assertEquals(3, chunks.size());
        assertEquals("[Message 1/3]: " + message.substring(0, 4000), chunks.get(0));
        assertEquals("[Message 3/3]: " + message.substring(8000), chunks.get(2));

        // trim strips the given character from both ends, and a string made only of that character
        // becomes empty.
        assertEquals("ab", NativeLogger.trim("--ab-", "-"));
        assertEquals("", NativeLogger.trim("---", "-"));
    }

    @Test
    public void fatal_assert_crashes_on_the_ui_thread_after_the_caller_returns() throws Exception
    {
        GameHost.launch();
        // fatal_assert returns normally on the background thread. The exception, carrying the
        // given message, surfaces only when the main looper is drained.
        Thread caller = new Thread(() -> NativeLogger.fatal_assert("broken state"));
        caller.start();
        caller.join();

        RuntimeException crash = assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals("broken state", crash.getMessage());
    }
}
