/*
 * Robolectric tests that drive GCIronSourceAndroid the way the game does and check what comes
 * back: the game messages read through GameHost.game_messages(), the SDK's debug log and the
 * banner views. set_up marks the SDK as uninitialized with no interstitial ready, launches the
 * activity and sets the callback object, so messages read as
 * "Ads.<event>_listener(IronSource_<placement>)". Most game events arrive in pairs, a listener
 * message followed by a track_ message. expect checks a whole batch in order and then clears the
 * captured log for the next step. Calls made before init show what the wrapper reports while the
 * SDK is not started.
 */
package com.drarotra;

import static org.junit.Assert.*;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * IronSource setup, offerwall, incentivized video, interstitial and banner, as the
 * game drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class IronSourceTest
{
    /**
     * Controller of the launched activity; the tests pause and resume it through this controller
     * and read its content view for the banner overlay.
     */
    private ActivityController<GCUnityPlayerActivity> m_controller;
    /**
     * The shared instance returned by GCIronSourceAndroid.instance(), used for every step of a
     * test.
     */
    private GCIronSourceAndroid m_ads;

    @Before
    public void set_up()
    {
        // A fresh process: the ad network is not initialized and has nothing loaded.
        GameHost.set_static(IronSource.class, "s_is_initialized", false);
        GameHost.set_static(IronSource.class, "s_is_interstitial_ready", false);
        // Starts the game activity with no launch intent; the SDK's onPause and onResume log lines
        // later name this activity.
        m_controller = GameHost.start(null);
        m_ads = GCIronSourceAndroid.instance();
        // The later empty name does not replace "Ads", since every message asserted below still
        // starts with "Ads.".
        m_ads.set_callback_object("Ads");
        m_ads.set_callback_object("");
        // Drops whatever start-up logged, so the first check in each test sees only that test's
        // own messages.
        ShadowLog.clear();
    }

    /**
     * Asserts that the captured game messages are exactly the given ones in this order, then
     * clears the log; with no arguments it asserts that nothing was sent.
     */
    private static void expect(String... messages)
    {
        assertEquals(Arrays.asList(messages), GameHost.game_messages());
        ShadowLog.clear();
    }

    /**
     * Parses the JSON argument of a message: the text after the first '(' up to, but not
     * including, the last character. For "Ads.x_listener({"a":"1"})" that is {"a":"1"}. Gson reads
     * numbers as Double, so the assertions that compare REWARD_AMOUNT to "5" only pass when the
     * value is sent as a string.
     */
    private static Map<?, ?> json(String message)
    {
        return new Gson().fromJson(message.substring(message.indexOf('(') + 1, message.length() - 1), Map.class);
    }

    @Test
    public void setup_calls_and_lifecycle_reach_the_sdk()
    {
        // The DEBUG level lets the SDK's API lines through to the log that the assertion below
        // filters.
        NativeLogger.set_log_level(NativeLogger.LOG_LEVEL.DEBUG.getValue());
        m_ads.enable_sdk_logging();
        // The asserted order shows that init sends the user id before init itself, and that the
        // later set_user_id sends a second setUserId.
        m_ads.init("app_key", "player_1");
        m_ads.set_user_id("player_2");
        m_ads.specify_gdpr_consent(true);
        // Pausing and resuming the activity is passed on to the SDK as onPause and onResume.
        m_controller.pause().resume();

        assertEquals(Arrays.asList("DEBUG: IronSource-SDK: API: setUserId: player_1", "DEBUG: IronSource-SDK: API: init: app_key",
            "DEBUG: IronSource-SDK: API: setUserId: player_2", "DEBUG: IronSource-SDK: API: setConsent: true",
            "DEBUG: IronSource-SDK: API: onPause: GCUnityPlayerActivity", "DEBUG: IronSource-SDK: API: onResume: GCUnityPlayerActivity"),
            GameHost.logs("DraroTra").stream().filter(m -> m.contains("IronSource-SDK")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void offerwall_shows_and_credits_the_game()
    {
        // Before init, enabling, showing and checking the offerwall send nothing to the game.
        m_ads.init_offerwall(true);
        m_ads.show_offerwall("store");
        m_ads.check_offerwall_account();
        expect();

        m_ads.init("app_key", "player_1");
        ShadowLog.clear();
        m_ads.show_offerwall("store");
        // One show gives the displayed message at index 0, the dismissed message at 2 and a JSON
        // tracking event for the dismissal at 3.
        assertEquals("Ads.offerwall_displayed_listener(IronSource_store)", GameHost.game_messages().get(0));
        assertEquals(Map.of("GC_PROVIDER_NAME", "IronSource", "GC_PLACEMENT_ALIAS", "store", "EVENT_NAME", "CoreTech:Monetization:Offerwall:Dismissed"),
            json(GameHost.game_messages().get(3)));
        assertEquals("Ads.offerwall_dismissed_listener(IronSource_store)", GameHost.game_messages().get(2));
        ShadowLog.clear();

        // Checking the account after a show grants the credit under store, the last placement
        // shown, with REWARD_AMOUNT 5, in two messages.
        m_ads.check_offerwall_account();
        assertEquals(2, GameHost.game_messages().size());
        assertTrue(GameHost.game_messages().get(0).startsWith("Ads.offerwall_reward_granted_listener("));
        assertEquals(Map.of("GC_PROVIDER_NAME", "IronSource", "GC_PLACEMENT_ALIAS", "store", "REWARD_AMOUNT", "5"), json(GameHost.game_messages().get(0)));
        ShadowLog.clear();

        // A credit with the total credits flag is not handled and sends nothing.
        assertFalse(m_ads.onOfferwallAdCredited(5, 15, true));
        expect();

        // With client-side rewarding off the game grants nothing; empty credits send nothing.
        m_ads.init_offerwall(false);
        // Returns false, and the only message sent is the track reward-earned one.
        assertFalse(m_ads.onOfferwallAdCredited(5, 15, false));
        assertTrue(GameHost.game_messages().get(0).startsWith("Ads.track_offerwall_reward_earned_listener("));
        ShadowLog.clear();
        // Zero credits return true. The show failure after it is reported as a load failure under
        // store, the alias kept from the last show.
        assertTrue(m_ads.onOfferwallAdCredited(0, 15, false));
        m_ads.onOfferwallShowFailed(new IronSourceError(1, "no offers"));
        assertEquals("Ads.offerwall_failed_to_load_listener(IronSource_store)", GameHost.game_messages().get(0));
    }

    @Test
    public void incentivized_video_plays_and_rewards_the_game()
    {
        // Without init, a request fails at once with the failure pair.
        m_ads.init_incent_video(true);
        m_ads.request_incent_video("bonus", "DefaultRewardedVideo", false);
        expect("Ads.incent_video_failed_to_load_listener(IronSource_bonus)", "Ads.track_incent_video_failed_to_load_listener(IronSource_bonus)");

        // Init alone produces a loaded pair for bonus, the placement of the request made before
        // it.
        m_ads.init("app_key", "player_1");
        expect("Ads.incent_video_loaded_listener(IronSource_bonus)", "Ads.track_incent_video_loaded_listener(IronSource_bonus)");
        // An empty SDK placement name fails the request even after init.
        m_ads.request_incent_video("bonus", "", false);
        expect("Ads.incent_video_failed_to_load_listener(IronSource_bonus)", "Ads.track_incent_video_failed_to_load_listener(IronSource_bonus)");
        // With the last argument true this request sends nothing, while the request with false
        // below plays the video.
        m_ads.request_incent_video("bonus", "DefaultRewardedVideo", true);
        expect();

        // Six messages in pairs: displayed at index 0, reward granted at 2 with REWARD_AMOUNT 10,
        // dismissed at 4.
        m_ads.request_incent_video("bonus", "DefaultRewardedVideo", false);
        assertEquals(6, GameHost.game_messages().size());
        assertEquals("Ads.incent_video_displayed_listener(IronSource_bonus)", GameHost.game_messages().get(0));
        assertTrue(GameHost.game_messages().get(2).startsWith("Ads.incent_video_reward_granted_listener("));
        assertEquals(Map.of("GC_PROVIDER_NAME", "IronSource", "GC_PLACEMENT_ALIAS", "bonus", "REWARD_AMOUNT", "10"), json(GameHost.game_messages().get(2)));
        assertEquals("Ads.incent_video_dismissed_listener(IronSource_bonus)", GameHost.game_messages().get(4));
        ShadowLog.clear();

        // SDK callbacks carry no game alias; the click is reported under bonus, the alias of the
        // last request.
        m_ads.onRewardedVideoAdClicked(new Placement("DefaultRewardedVideo", 10));
        expect("Ads.incent_video_clicked_listener(IronSource_bonus)", "Ads.track_incent_video_clicked_listener(IronSource_bonus)");
        // A placement with reward 0 is refused with a REWARD_FAILED_MESSAGE instead of a grant.
        m_ads.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", 0));
        assertTrue(GameHost.game_messages().get(0).startsWith("Ads.incent_video_reward_failed_listener("));
        assertEquals("Reward Less Then 0", json(GameHost.game_messages().get(0)).get("REWARD_FAILED_MESSAGE"));
        ShadowLog.clear();

        // With client-side rewarding off, the same request sends five messages, one fewer than
        // before, and index 2 holds the track reward-earned message instead of a grant.
        m_ads.init_incent_video(false);
        ShadowLog.clear();
        m_ads.request_incent_video("bonus", "DefaultRewardedVideo", false);
        assertEquals(5, GameHost.game_messages().size());
        assertTrue(GameHost.game_messages().get(2).startsWith("Ads.track_incent_video_reward_earned_listener("));
    }

    @Test
    public void interstitial_loads_shows_and_caches()
    {
        // Before init, the request fails with the failure pair.
        m_ads.init_interstitial();
        m_ads.request_interstitial("level_end", "DefaultInterstitial", false);
        expect("Ads.interstitial_failed_to_load_listener(IronSource_level_end)", "Ads.track_interstitial_failed_to_load_listener(IronSource_level_end)");

        m_ads.init("app_key", "player_1");
        // With false the interstitial loads and shows at once: loaded, displayed and dismissed,
        // each as a listener message and a track_ message.
        m_ads.request_interstitial("level_end", "DefaultInterstitial", false);
        expect("Ads.interstitial_loaded_listener(IronSource_level_end)", "Ads.track_interstitial_loaded_listener(IronSource_level_end)",
            "Ads.interstitial_displayed_listener(IronSource_level_end)", "Ads.track_interstitial_displayed_listener(IronSource_level_end)",
            "Ads.interstitial_dismissed_listener(IronSource_level_end)", "Ads.track_interstitial_dismissed_listener(IronSource_level_end)");

        // With true the ad is only loaded and kept, which has_cached_interstitial confirms.
        m_ads.request_interstitial("pause", "DefaultInterstitial", true);
        expect("Ads.interstitial_loaded_listener(IronSource_pause)", "Ads.track_interstitial_loaded_listener(IronSource_pause)");
        assertTrue(m_ads.has_cached_interstitial());
        // Asking again while an ad is cached reports loaded again without showing it.
        m_ads.request_interstitial("pause", "DefaultInterstitial", true);
        expect("Ads.interstitial_loaded_listener(IronSource_pause)", "Ads.track_interstitial_loaded_listener(IronSource_pause)");
        // Showing the cached ad skips the loaded pair and goes straight to displayed and
        // dismissed.
        m_ads.request_interstitial("pause", "DefaultInterstitial", false);
        expect("Ads.interstitial_displayed_listener(IronSource_pause)", "Ads.track_interstitial_displayed_listener(IronSource_pause)",
            "Ads.interstitial_dismissed_listener(IronSource_pause)", "Ads.track_interstitial_dismissed_listener(IronSource_pause)");

        // An empty placement name fails even with the SDK started.
        m_ads.request_interstitial("pause", "", false);
        expect("Ads.interstitial_failed_to_load_listener(IronSource_pause)", "Ads.track_interstitial_failed_to_load_listener(IronSource_pause)");
        // The click is reported under pause, the alias of the last request.
        m_ads.onInterstitialAdClicked();
        expect("Ads.interstitial_clicked_listener(IronSource_pause)", "Ads.track_interstitial_clicked_listener(IronSource_pause)");
    }

    @Test
    public void banner_moves_into_the_overlay_at_the_position_asked()
    {
        // Position 1 puts the banner at the top; position 0, at the end of the test, puts it at
        // the bottom.
        m_ads.init("app_key", "player_1");
        m_ads.create_banner(1, "top_banner");
        expect("Ads.banner_loaded_listener(IronSource_top_banner)", "Ads.track_banner_loaded_listener(IronSource_top_banner)");

        // The overlay is the last child of the activity's content view and holds the banner view
        // alone.
        ViewGroup content = m_controller.get().findViewById(android.R.id.content);
        RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(1, overlay.getChildCount());
        IronSourceBannerLayout banner = (IronSourceBannerLayout) overlay.getChildAt(0);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, overlay.getGravity());
        // Adding the banner leaves the children of the activity layout visible.
        assertTrue(AdvertisingUtilities.activity_layout_children_visible());

        // Hide and show switch the overlay's visibility, not the banner view's.
        m_ads.hide_banner();
        assertEquals(View.GONE, overlay.getVisibility());
        m_ads.show_banner();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        m_ads.onBannerAdClicked();
        expect("Ads.banner_clicked_listener(IronSource_top_banner)", "Ads.track_banner_clicked_listener(IronSource_top_banner)");

        // Refresh puts a new banner view in the same overlay, keeps the same gravity and sends a
        // fresh loaded pair.
        m_ads.refresh_banner();
        expect("Ads.banner_loaded_listener(IronSource_top_banner)", "Ads.track_banner_loaded_listener(IronSource_top_banner)");
        assertEquals(1, overlay.getChildCount());
        assertNotSame(banner, overlay.getChildAt(0));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, overlay.getGravity());

        // Destroy empties and hides the overlay; a refresh after it sends nothing because no
        // banner is left.
        m_ads.destroy_banner();
        assertEquals(0, overlay.getChildCount());
        assertEquals(View.GONE, overlay.getVisibility());
        m_ads.refresh_banner();
        expect();

        // A new banner reuses the same overlay, now with bottom gravity for position 0.
        m_ads.create_banner(0, "bottom_banner");
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, overlay.getGravity());
    }
}
