/*
 * Checks AndroidBroadcastHandler, GCNetworkState and MarketUtilities, the pieces that connect the
 * game to the platform. Broadcast targets are registered on the handler's single instance and
 * deliver only when the main looper is drained, appearing as "Object.method(payload)" entries in
 * GameHost.game_messages. Network state is driven by setting fake capabilities on the shadow
 * ConnectivityManager, firing its registered callbacks by hand, and polling for the report that
 * follows. The store and launch tests install fake apps in the shadow package manager and read
 * back the intent the activity started.
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Broadcasts to the game, network state and the store links.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest
{
    @Test
    public void broadcasts_reach_the_game_and_single_use_targets_only_once()
    {
        GameHost.launch();
        AndroidBroadcastHandler handler = AndroidBroadcastHandler.instance();
        // SCORE stays registered, while LOGIN, registered with true, reaches its target only once.
        // The empty action registers a target that no broadcast here reaches.
        handler.add_intent_receiver("com.drarotra.SCORE", "Leaderboard", "on_score", false);
        handler.add_intent_receiver("com.drarotra.LOGIN", "Account", "on_login", true);
        handler.add_intent_receiver("", "Account", "on_nothing", false);

        for (int i = 0; i < 2; i++)
        {
            handler.broadcast_intent("com.drarotra.SCORE", "{\"score\":" + i + "}");
            handler.broadcast_intent("com.drarotra.LOGIN", "{\"user\":\"ann\"}");
            // Delivery waits on the main looper, so it is drained each round.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Round 0 delivers both messages and round 1 delivers only SCORE, because the LOGIN target
        // is used up and the empty-action target never fires.
        assertEquals(Arrays.asList("Leaderboard.on_score({\"score\":0})", "Account.on_login({\"user\":\"ann\"})", "Leaderboard.on_score({\"score\":1})"),
            GameHost.game_messages());

        // An action added again, or a used-up single-use one added again, reaches its newest target once per broadcast.
        handler.add_intent_receiver("com.drarotra.SCORE", "Hud", "on_score", false);
        handler.add_intent_receiver("com.drarotra.LOGIN", "Menu", "on_login", false);
        handler.broadcast_intent("com.drarotra.SCORE", "{\"score\":2}");
        handler.broadcast_intent("com.drarotra.LOGIN", "{\"user\":\"bob\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Hud replaces Leaderboard rather than joining it, and Menu replaces the used-up Account.
        // Entries from index 3 onward belong to this round.
        assertEquals(Arrays.asList("Hud.on_score({\"score\":2})", "Menu.on_login({\"user\":\"bob\"})"), GameHost.game_messages().subList(3, GameHost.game_messages().size()));
    }

    @Test
    public void network_state_reports_validated_internet() throws Exception
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(1);
        // A fake wifi network whose capabilities include INTERNET but not VALIDATED.
        shadowOf(connectivity).addNetwork(wifi, connectivity.getActiveNetworkInfo());
        NetworkCapabilities unvalidated = ShadowNetworkCapabilities.newInstance();
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(wifi, unvalidated);
        // Every other network the shadow already lists is given the same unvalidated capabilities,
        // so none of them can make the first report true.
        for (Network network : connectivity.getAllNetworks())
        {
            if (network != wifi)
            {
                shadowOf(connectivity).setNetworkCapabilities(network, unvalidated);
            }
        }

        List<Boolean> reports = Collections.synchronizedList(new ArrayList<>());
        // The first report is made during initialize itself, and it is false.
        GCNetworkState.instance().initialize(reports::add);
        assertEquals(Arrays.asList(false), reports);

        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(wifi, validated);
        // Firing every registered callback reaches the one GCNetworkState registered during
        // initialize.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
        {
            callback.onAvailable(wifi);
        }
        // The report arrives only after the callback, so the test polls until the second one is
        // present. The synchronized list holds reports from whichever thread makes them.
        GameHost.idle_until(() -> reports.size() == 2);
        assertTrue(reports.get(1));

        // Losing the network while only unvalidated capabilities remain yields false.
        shadowOf(connectivity).setNetworkCapabilities(wifi, unvalidated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
        {
            callback.onLost(wifi);
        }
        GameHost.idle_until(() -> reports.size() == 3);
        assertFalse(reports.get(2));
    }

    /**
     * Installs an app whose activity views links of the scheme, as a browser or the store app does.
     */
    private static void add_viewer(ShadowPackageManager packages, String package_name, String scheme)
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity resolve only to activities that declare
        // CATEGORY_DEFAULT, so the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName viewer = new ComponentName(package_name, package_name + ".Viewer");
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void the_store_page_opens_in_the_store_app_or_else_on_the_web()
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        // With activity checks on, starting an intent that nothing resolves fails, so each link
        // must match an installed viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        add_viewer(packages, "com.example.browser", "http");

        // With only a browser installed, the store page opens as the http web address.
        MarketUtilities.open_market("com.drarotra.other");
        assertEquals("http://play.google.com/store/apps/details?id=com.drarotra.other", shadowOf(activity).getNextStartedActivity().getDataString());

        add_viewer(packages, "com.android.vending", "market");
        // Once an app handles market links, that scheme is used instead.
        MarketUtilities.open_market("com.drarotra.other");
        assertEquals("market://details?id=com.drarotra.other", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void applications_launch_when_installed_and_else_only_with_the_store_backup()
    {
        GCUnityPlayerActivity activity = GameHost.launch();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());

        // When the app is not installed, nothing starts without the store backup, and the market
        // link opens with it.
        assertFalse(MarketUtilities.is_application_installed("com.drarotra.other"));
        MarketUtilities.launch_application("com.drarotra.other", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        MarketUtilities.launch_application("com.drarotra.other", true);
        assertEquals("market://details?id=com.drarotra.other", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.drarotra.other";
        // The package is installed with a MAIN/LAUNCHER activity, which gives it a launch intent.
        packages.installPackage(other);
        ComponentName main = new ComponentName("com.drarotra.other", "com.drarotra.other.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        assertTrue(MarketUtilities.is_application_installed("com.drarotra.other"));
        MarketUtilities.launch_application("com.drarotra.other", true);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, launched.getComponent());
        // The launch carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
