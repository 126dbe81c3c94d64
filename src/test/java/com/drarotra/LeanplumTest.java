/*
 * Robolectric tests for GCLeanplumAndroid: they point the Leanplum SDK at a local
 * LeanplumServerStandIn, call the wrapper as the game would, and check both the callbacks the game
 * gets and the requests the server records. set_up clears the wrapper's singleton and its variable
 * map and launches the game, so each test builds a new wrapper, while the SDK keeps its started
 * state within the process. Server calls arrive asynchronously, so find keeps idling through
 * GameHost.idle_until until a recorded call matches.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumServerStandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Leanplum start, A/B variables and the calls that reach its server. The SDK
 * starts once per process, so one test runs the started flow.
 */
@RunWith(RobolectricTestRunner.class)
public class LeanplumTest
{
    /**
     * One-element arrays let the lambdas passed to init and init_variables set a flag that the
     * test then reads.
     */
    private final boolean[] m_started = { false };
    private final boolean[] m_variables_updated = { false };

    @Before
    public void set_up()
    {
        // Clearing the singleton and the variable map makes instance() build a new wrapper with no
        // variables defined.
        GameHost.set_static(GCLeanplumAndroid.class, "s_instance", null);
        GameHost.set_static(GCLeanplumAndroid.class, "s_variables_map", new ConcurrentHashMap<String, Object>());
        GameHost.launch();
    }

    /**
     * Waits until some recorded server call satisfies the condition, then returns the first call
     * that does; each call is a JSON object with fields such as action.
     */
    private static JSONObject find(LeanplumServerStandIn server, Predicate<JSONObject> condition) throws Exception
    {
        GameHost.idle_until(() -> server.get_received_calls().stream().anyMatch(condition));
        return server.get_received_calls().stream().filter(condition).findFirst().get();
    }

    @Test
    public void start_variables_and_calls_reach_the_game_and_the_server() throws Exception
    {
        LeanplumServerStandIn server = new LeanplumServerStandIn();
        // Sends the SDK's API requests to the local server's host under the api path; the false
        // flag turns off SSL.
        Leanplum.setApiConnectionSettings(server.get_host(), "api", false);
        GCLeanplumAndroid leanplum = GCLeanplumAndroid.instance();
        // Before start the SDK has no user id to compare with.
        leanplum.set_user_id("player_0");

        HashMap<String, Object> variables = new HashMap<>();
        // Keys take the form name~~type. The value map asserted below holds the four basic types
        // but not colour, whose type is System.Drawing.Color.
        variables.put("lives~~System.Int32", 3);
        variables.put("speed~~System.Single", 1.5f);
        variables.put("hard_mode~~System.Boolean", true);
        variables.put("greeting~~System.String", "hi");
        variables.put("colour~~System.Drawing.Color", "red");
        leanplum.init_variables(variables, () -> m_variables_updated[0] = true);
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("country", "NZ");
        // The attributes reach the server inside the start request as a JSON string, and the last
        // argument is the callback that runs once the SDK has started.
        leanplum.init("app_id", "production_key", false, "", "device_1", "player_1", attributes, () -> m_started[0] = true);

        // Both callbacks must have run before the start request and the variable values are
        // checked.
        GameHost.idle_until(() -> m_started[0] && m_variables_updated[0]);
        JSONObject start = find(server, call -> call.optString("action").equals("start"));
        assertEquals("player_1", start.getString("userId"));
        assertEquals("device_1", start.getString("deviceId"));
        assertEquals("{\"country\":\"NZ\"}", start.getString("userAttributes"));
        // Gson reads numbers as Double, so lives 3 compares as 3.0 and speed 1.5f compares as 1.5.
        assertEquals(Map.of("lives", 3.0, "speed", 1.5, "hard_mode", true, "greeting", "hi"),
            new Gson().fromJson(leanplum.get_current_variable_values(), Map.class));

        m_variables_updated[0] = false;
        // The server now returns only lives and greeting; the other two variables keep their
        // defaults.
        server.set_variables(new JSONObject().put("lives", 5).put("greeting", "hello"));
        leanplum.request_new_values_from_server();
        GameHost.idle_until(() -> m_variables_updated[0]);
        assertEquals(Map.of("lives", 5.0, "speed", 1.5, "hard_mode", true, "greeting", "hello"),
            new Gson().fromJson(leanplum.get_current_variable_values(), Map.class));

        HashMap<String, Object> level = new HashMap<>();
        level.put("level", 4);
        // An empty attribute map is not sent: only one setUserAttributes call that carries
        // userAttributes is counted below.
        leanplum.set_user_attributes(new HashMap());
        leanplum.set_user_attributes(level);
        leanplum.advance_to_state("Shop", "from_menu", null);
        leanplum.set_pause_state(true);
        leanplum.set_pause_state(false);
        leanplum.track_event("bought_gems", 4.99, level);
        // player_1 is already the user id, so only the change to player_2 reaches the server,
        // once, as newUserId.
        leanplum.set_user_id("player_1");
        leanplum.set_user_id("player_2");

        assertEquals("{\"level\":4}", find(server, call -> call.optString("action").equals("setUserAttributes") && call.has("userAttributes")).getString("userAttributes"));
        JSONObject advance = find(server, call -> call.optString("action").equals("advance"));
        assertEquals("Shop", advance.getString("state"));
        assertEquals("from_menu", advance.getString("info"));
        find(server, call -> call.optString("action").equals("pauseState"));
        find(server, call -> call.optString("action").equals("resumeState"));
        // A tracked event is found by its event name rather than by action; its value and params
        // are sent with it.
        JSONObject track = find(server, call -> call.optString("event").equals("bought_gems"));
        assertEquals("bought_gems", track.getString("event"));
        assertEquals(4.99, track.getDouble("value"), 0.0001);
        assertEquals("{\"level\":4}", track.getString("params"));
        assertEquals("player_2", find(server, call -> call.has("newUserId")).getString("newUserId"));
        List<JSONObject> calls = server.get_received_calls();
        assertEquals(1, calls.stream().filter(call -> call.has("newUserId")).count());
        assertEquals(1, calls.stream().filter(call -> call.has("userAttributes") && call.optString("action").equals("setUserAttributes")).count());

        // Variables are defined before start only, also when the game's thread calls
        // init_variables while init's start still waits for the UI thread.
        leanplum.init_variables(new HashMap<>(Map.of("late~~System.Int32", 1)), null);
        assertFalse(leanplum.get_current_variable_values().contains("late"));
        // Dropping only the wrapper makes the next instance() build a new one while the SDK stays
        // started.
        GameHost.set_static(GCLeanplumAndroid.class, "s_instance", null);
        Thread game = new Thread(() ->
        {
            GCLeanplumAndroid.instance().init("app_id", "production_key", false, "", "device_1", "player_2", null, null);
            GCLeanplumAndroid.instance().init_variables(new HashMap<>(Map.of("later~~System.Int32", 1)), null);
        });
        game.start();
        // Joining first means both calls from the game thread have returned before the main looper
        // is idled and the start work waiting for the UI thread runs.
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        // No log line may warn about creating variables after start.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg != null && item.msg.contains("should not create new variables")));
        server.stop();
    }

    @Test
    public void without_variables_the_values_are_empty()
    {
        // With no variables defined, the values string is empty rather than an empty JSON object.
        assertEquals("", GCLeanplumAndroid.instance().get_current_variable_values());
    }
}
