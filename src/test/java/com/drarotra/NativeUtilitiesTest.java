/*
 * Checks that NativeUtilities hands out the launched game activity, routes messages to named game
 * objects, and formats MD5 digests as lowercase hex.
 */
package com.drarotra;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilitiesTest
{
    @Test
    public void messages_reach_the_game_through_the_unity_player()
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        assertSame(activity, NativeUtilities.get_activity());

        NativeUtilities.send_message("Shop", "on_opened", "42");
        // With no object name given, the message goes to NativeUtilitiesCallbackManager.
        NativeUtilities.send_message("onSomething", "7");

        assertEquals(Arrays.asList("Shop.on_opened(42)", "NativeUtilitiesCallbackManager.onSomething(7)"), GameHost.game_messages());
    }

    @Test
    public void md5_hash_is_lowercase_hex_of_all_utf8_bytes_with_every_byte_padded()
    {
        // These are the known MD5 digests of "abc" and the empty string. The bytes 01 and 00
        // inside them show that each byte is padded to two hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NativeUtilities.md5_hash("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", NativeUtilities.md5_hash(""));
        // The input holds characters outside ASCII, so its digest depends on how those characters
        // become bytes.
        assertEquals("ed0c22cc110ede12327851863c078138", NativeUtilities.md5_hash("h\u00e9llo w\u00f6rld"));
    }
}
