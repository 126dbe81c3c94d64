// Stand-in for the IronSource ad network SDK (not served by any registry): no network and no ads
// drawn; it answers the way the network does in test mode, synchronously, through the listeners
// it was given.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Plays IronSource's ad flows in process: a static initialized flag, set by init, gates loading
 * and showing, and each call answers at once by invoking the registered listener's callbacks in
 * the order a finished ad reports them, unlike the real SDK, which reports them later from network
 * work. Listeners registered after init are told at once that rewarded video and offerwall are
 * available.
 */
public class IronSource
{
    // What a test-mode placement grants: the reward of one watched video and the credits of one
    // completed offer.
    private static final int TEST_MODE_REWARD_AMOUNT = 10;
    private static final int TEST_MODE_OFFERWALL_CREDITS = 5;
    private static final int ERROR_CODE_NOT_READY = 1;

    private static LogListener s_log_listener;
    private static OfferwallListener s_offerwall_listener;
    private static RewardedVideoListener s_rewarded_video_listener;
    private static InterstitialListener s_interstitial_listener;

    private static boolean s_is_initialized;
    private static boolean s_is_interstitial_ready;
    private static int s_total_offerwall_credits;

    private static void log(String message)
    {
        if (s_log_listener != null)
        {
            s_log_listener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
        }
    }

    private static IronSourceError not_ready_error(String what)
    {
        return new IronSourceError(ERROR_CODE_NOT_READY, what + " is not ready");
    }

    /**
     * The stand-in has no mediation adapters, so there is nothing more to log.
     */
    public static void setAdaptersDebug(boolean enabled)
    {
    }

    public static void setLogListener(LogListener listener)
    {
        s_log_listener = listener;
    }

    public static void setUserId(String user_id)
    {
        log("setUserId: " + user_id);
    }

    public static void setConsent(boolean has_consent)
    {
        log("setConsent: " + has_consent);
    }

    /**
     * A rewarded video is available as soon as the SDK is initialized.
     */
    public static void init(Activity activity, String app_key)
    {
        log("init: " + app_key);
        s_is_initialized = true;
        if (s_rewarded_video_listener != null)
        {
            s_rewarded_video_listener.onRewardedVideoAvailabilityChanged(true);
        }
        if (s_offerwall_listener != null)
        {
            s_offerwall_listener.onOfferwallAvailable(true);
        }
    }

    public static void onResume(Activity activity)
    {
        log("onResume: " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity)
    {
        log("onPause: " + activity.getLocalClassName());
    }

    //============================ OFFERWALL =================================

    public static void setOfferwallListener(OfferwallListener listener)
    {
        s_offerwall_listener = listener;
        if (s_is_initialized)
        {
            listener.onOfferwallAvailable(true);
        }
    }

    public static void showOfferwall()
    {
        if (!s_is_initialized)
        {
            s_offerwall_listener.onOfferwallShowFailed(not_ready_error("Offerwall"));
            return;
        }
        s_offerwall_listener.onOfferwallOpened();
        s_offerwall_listener.onOfferwallClosed();
    }

    /**
     * Each check reports the credits of one completed offer.
     */
    public static void getOfferwallCredits()
    {
        if (!s_is_initialized)
        {
            s_offerwall_listener.onGetOfferwallCreditsFailed(not_ready_error("Offerwall"));
            return;
        }
        // Credits grow by a fixed five on each check, with no offer completed; the real SDK
        // reports only credits its server holds.
        s_total_offerwall_credits += TEST_MODE_OFFERWALL_CREDITS;
        s_offerwall_listener.onOfferwallAdCredited(TEST_MODE_OFFERWALL_CREDITS, s_total_offerwall_credits, false);
    }

    //========================== REWARDED VIDEO ==============================

    public static void setRewardedVideoListener(RewardedVideoListener listener)
    {
        s_rewarded_video_listener = listener;
        if (s_is_initialized)
        {
            listener.onRewardedVideoAvailabilityChanged(true);
        }
    }

    public static boolean isRewardedVideoAvailable()
    {
        return s_is_initialized;
    }

    public static void showRewardedVideo(String placement_name)
    {
        if (!isRewardedVideoAvailable())
        {
            s_rewarded_video_listener.onRewardedVideoAdShowFailed(not_ready_error("Rewarded video"));
            return;
        }
        s_rewarded_video_listener.onRewardedVideoAdOpened();
        s_rewarded_video_listener.onRewardedVideoAdStarted();
        s_rewarded_video_listener.onRewardedVideoAdEnded();
        s_rewarded_video_listener.onRewardedVideoAdRewarded(new Placement(placement_name, TEST_MODE_REWARD_AMOUNT));
        s_rewarded_video_listener.onRewardedVideoAdClosed();
    }

    //============================ INTERSTITIAL ==============================

    public static void setInterstitialListener(InterstitialListener listener)
    {
        s_interstitial_listener = listener;
    }

    public static void loadInterstitial()
    {
        if (!s_is_initialized)
        {
            s_interstitial_listener.onInterstitialAdLoadFailed(not_ready_error("SDK"));
            return;
        }
        s_is_interstitial_ready = true;
        s_interstitial_listener.onInterstitialAdReady();
    }

    public static boolean isInterstitialReady()
    {
        return s_is_interstitial_ready;
    }

    /**
     * Showing uses the loaded interstitial up.
     */
    public static void showInterstitial(String placement_name)
    {
        if (!s_is_interstitial_ready)
        {
            s_interstitial_listener.onInterstitialAdShowFailed(not_ready_error("Interstitial"));
            return;
        }
        s_is_interstitial_ready = false;
        s_interstitial_listener.onInterstitialAdOpened();
        s_interstitial_listener.onInterstitialAdShowSucceeded();
        s_interstitial_listener.onInterstitialAdClosed();
    }

    //=============================== BANNER =================================

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size)
    {
        // The size argument is ignored here, whereas the real SDK sizes the banner by it.
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placement_name)
    {
        if (!s_is_initialized)
        {
            banner.get_banner_listener().onBannerAdLoadFailed(not_ready_error("SDK"));
            return;
        }
        banner.get_banner_listener().onBannerAdLoaded();
    }

    public static void destroyBanner(IronSourceBannerLayout banner)
    {
        if (banner.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }
}
