/*
 * Tests for Logger's static settings: the minimum level, the per-system switches that accept
 * patterns with a leading or trailing *, and the splitting of long raw messages into numbered
 * chunks. set_up turns every system back on and sets the lowest level, because these settings are
 * static and carry over from one test to the next. Output is read back through GameHost.logs for
 * each tag, and log_msg lines take the form "LEVEL: system: message".
 */
package com.drarotra;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Logger's level, its system switches with * wildcards, and chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
    @Before
    public void set_up()
    {
        Logger.enable_system_logging(null);
        Logger.set_log_level(Logger.LOG_LEVEL.VERBOSE.getValue());
        ShadowLog.clear();
    }

    @Test
    public void wildcard_patterns_disable_and_enable_systems()
    {
        // *Net matches names ending in Net, Core* names starting with Core, *Audio* names
        // containing Audio, and Save only Save itself; SaveGame and NetGame match none of them and
        // still log.
        Logger.disable_system_logging(new String[]{ "*Net", "Core*", "*Audio*", "Save" });
        for (String system : new String[]{ "GameNet", "CoreTech", "MyAudioMixer", "Save", "SaveGame", "NetGame" })
        {
            Logger.log_msg(Logger.LOG_LEVEL.ERROR.getValue(), system, "on");
        }
        assertEquals(Arrays.asList("ERROR: SaveGame: on", "ERROR: NetGame: on"), GameHost.logs("DraroTra"));

        ShadowLog.clear();
        // Enabling *Net turns GameNet back on but leaves the Core* switch in force.
        Logger.enable_system_logging(new String[]{ "*Net" });
        Logger.log_msg(Logger.LOG_LEVEL.ERROR.getValue(), "GameNet", "back");
        Logger.log_msg(Logger.LOG_LEVEL.ERROR.getValue(), "CoreTech", "still off");
        assertEquals(Arrays.asList("ERROR: GameNet: back"), GameHost.logs("DraroTra"));
    }

    @Test
    public void level_filters_log_msg_but_not_log_raw()
    {
        Logger.set_log_level(Logger.LOG_LEVEL.WARNING.getValue());
        ShadowLog.clear();
        Logger.log_msg(Logger.LOG_LEVEL.DEBUG.getValue(), "dropped");
        Logger.log_msg(Logger.LOG_LEVEL.WARNING.getValue(), "kept");
        assertEquals(Arrays.asList("WARNING: kept"), GameHost.logs("DraroTra"));

        Logger.set_log_level(Logger.LOG_LEVEL.NONE.getValue());
        ShadowLog.clear();
        Logger.log_msg(Logger.LOG_LEVEL.ERROR.getValue(), "silenced");
        // At NONE, log_msg prints nothing even at ERROR, while log_raw ignores the level.
        Logger.log_raw("raw");
        assertEquals(Arrays.asList("raw"), GameHost.logs("DraroTra"));
    }

    @Test
    public void an_exact_multiple_of_the_limit_gives_only_full_chunks()
    {
        // 8000 characters make two full chunks of 4000 and no empty third one, and each chunk
        // carries a [Message i/n] prefix.
        String message = String.join("", Collections.nCopies(8000, "y"));
        Logger.log_raw(message, "Chunks");

        List<String> chunks = GameHost.logs("Chunks");
        assertEquals(2, chunks.size());
        assertEquals("[Message 2/2]: " + message.substring(4000), chunks.get(1));
    }
}
