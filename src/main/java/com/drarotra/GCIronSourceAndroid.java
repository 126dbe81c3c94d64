/*
 * Connects the IronSource mediation SDK to a Unity-side receiver for offerwall, rewarded
 * ("incent") video, interstitial and banner ads. Public methods configure the SDK and request or
 * show ads. This class, registered as the SDK listener by the init_* methods or create_banner,
 * turns each callback into a named event sent through NativeUtilities.send_message to
 * s_message_target_object, carrying an "IronSource_"-prefixed alias or Gson-built JSON. Aliases
 * stored at request time are read back by later callbacks, so events report the latest requested
 * alias for each format. Offerwall calls do nothing before init, and the video, interstitial and
 * banner methods do their work on the UI thread through runOnUiThread.
 */
package com.drarotra;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;

public class GCIronSourceAndroid implements OfferwallListener,
    RewardedVideoListener, InterstitialListener, BannerListener {

  public static final String PROVIDER_NAME_IRONSOURCE = "IronSource";
  /**
   * Single shared instance, created lazily by instance(). create_banner registers this same object
   * as the banner listener, so banner callbacks reach the instance obtained here.
   */
  private static GCIronSourceAndroid s_instance = null;

  /**
   * Name of the Unity receiver that every event is addressed to. It is static so both static fire
   * helpers can read it, and it stays "DEFAULT" until set_callback_object is given a non-empty
   * name.
   */
  private static String  s_message_target_object = "DEFAULT";
  /**
   * Set only by init and checked only by show_offerwall and check_offerwall_account; the video,
   * interstitial and banner paths never consult it.
   */
  private boolean  m_is_iron_source_initialized = false;
  /**
   * Shared by offerwall and incent video: init_offerwall and init_incent_video both overwrite it,
   * so whichever runs last decides how rewards of both kinds are reported.
   */
  private boolean  m_client_side_rewarding_enabled = true;

  /**
   * One alias per ad format, used only as a label for Unity events and logs. They start empty, so
   * a callback arriving before any request sends "IronSource_" with nothing after it.
   */
  private String    m_placement_alias_offerwall = "";
  private String    m_placement_alias_incent_video = "";
  private String    m_placement_alias_interstitial = "";
  private String    m_placement_alias_banner = "";
  /**
   * The SDK-facing id kept from request_interstitial, so onInterstitialAdReady can show the ad
   * after an asynchronous load.
   */
  private String    m_placement_id_interstitial = "";
  /**
   * Remembers the cache argument of the request that triggered loadInterstitial, telling
   * onInterstitialAdReady whether to show the ad right away or only report the load.
   */
  private boolean   m_cache_next_interstitial = false;
  /**
   * The banner this class currently owns, or null when none exists. It is created, replaced and
   * cleared only inside runnables on the UI thread.
   */
  private IronSourceBannerLayout m_banner = null;

  /**
   * Position of the last created banner, kept so refresh_banner can rebuild it in the same place
   * and onBannerAdLoaded can position the layout.
   */
  private AdvertisingUtilities.ViewPosition m_last_banner_position = AdvertisingUtilities.ViewPosition.Bottom;


  /**
   * Lazy creation without synchronization, so the first call is expected on a single thread; every
   * later call returns the same object.
   */
  public static GCIronSourceAndroid instance() {
    if (s_instance == null) {
      s_instance = new GCIronSourceAndroid();
    }
    return s_instance;
  }

  /**
   * A null or empty name is ignored and the previous target stays in place.
   */
  public void set_callback_object(String callback_object_name)
  {
    if (null != callback_object_name && callback_object_name.length() > 0)
    {
      s_message_target_object = callback_object_name;
    }
  }

  /**
   * Prefixes the value, so alias "main_menu" arrives as "IronSource_main_menu" and an empty alias
   * arrives as "IronSource_".
   */
  private static void fire_unity_event(String event_handle, String event_value) {
    NativeUtilities.send_message(
        s_message_target_object,
        event_handle,
        "IronSource_"+event_value);
  }

  /**
   * Sends the JSON text unchanged with no prefix, unlike fire_unity_event.
   */
  private static void fire_unity_event_with_json(String event_handle, String json) {
    NativeUtilities.send_message(
        s_message_target_object,
        event_handle,
        json);
  }

  /**
   * Enables logging.
   */
  public void enable_sdk_logging() {

    // Turns on adapter debug output in addition to the SDK log listener installed below.
    IronSource.setAdaptersDebug(true);

    // Every SDK log line is forwarded at DEBUG level whatever its logLevel, tagged with the SDK
    // tag name.
    IronSource.setLogListener(new LogListener() {
      @Override
      public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
        NativeLogger.log(
            NativeLogger.LOG_LEVEL.DEBUG,
            "IronSource-SDK: " + tag.name() + ": " + message);
      }
    });
  }

  /**
   * Initialize Iron Source Mediation Platform
   */
  public void init(String application_id, String user_id) {
    // The user id is set before init so the SDK starts with it; set_user_id can change it later.
    IronSource.setUserId(user_id);
    IronSource.init(NativeUtilities.get_activity(), application_id);
    // Raised as soon as init returns, without waiting for any completion signal from the SDK.
    m_is_iron_source_initialized = true;
  }

  public void set_user_id(final String user_id) {
    IronSource.setUserId(user_id);
  }

  public void specify_gdpr_consent(boolean has_consent) {
    IronSource.setConsent(has_consent);
  }

  //========================================================================
  //============================ OFFERWALL =================================
  //========================================================================

  public void init_offerwall(boolean use_client_side_reporting) {
    this.m_client_side_rewarding_enabled = use_client_side_reporting;
    // Client-side callbacks are switched on unconditionally so credits reach
    // onOfferwallAdCredited. The use_client_side_reporting argument only changes what that method
    // reports and returns.
    SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
    IronSource.setOfferwallListener(this);

  }

  public void show_offerwall(final String placementAlias) {
    if (!m_is_iron_source_initialized) {
      return;
    }

    // Stored before showing so the opened, closed and failure callbacks can label their events
    // with it; the alias itself is never passed to the SDK.
    m_placement_alias_offerwall = placementAlias;
    IronSource.showOfferwall();
  }

  public void check_offerwall_account() {
    if (!m_is_iron_source_initialized) {
      return;
    }
    // Asks the SDK for the credit balance; a failure arrives at onGetOfferwallCreditsFailed, which
    // only logs it.
    IronSource.getOfferwallCredits();
  }

  @Override
  public void onOfferwallAvailable(boolean isAvailable) {
    // Availability changes are only logged; Unity receives no event for them.
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onOfferwallAvailable: " + isAvailable);
  }

  @Override
  public void onOfferwallOpened() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onOfferwallOpened: Offerwall displayed for placement alias: " + m_placement_alias_offerwall);

    // Each offerwall state change sends two messages: a plain event with the prefixed alias, then
    // a tracking event whose JSON names the provider, the alias and an EVENT_NAME string.
    fire_unity_event("offerwall_displayed_listener", m_placement_alias_offerwall);

    HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("GC_PROVIDER_NAME", PROVIDER_NAME_IRONSOURCE);
    properties.put("GC_PLACEMENT_ALIAS", m_placement_alias_offerwall);
    properties.put("EVENT_NAME", "CoreTech:Monetization:Offerwall:Displayed");

    fire_unity_event_with_json("track_offerwall_action_listener",
        new Gson().toJson(properties));
  }

  @Override
  public void onOfferwallClosed() {
    NativeLogger.log(
      NativeLogger.LOG_LEVEL.DEBUG,
      "GCIronSourceAndroid: onOfferwallClosed: Offerwall dismissed for placement alias: " + m_placement_alias_offerwall);

    fire_unity_event("offerwall_dismissed_listener", m_placement_alias_offerwall);

    HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("GC_PROVIDER_NAME", PROVIDER_NAME_IRONSOURCE);
    properties.put("GC_PLACEMENT_ALIAS", m_placement_alias_offerwall);
    properties.put("EVENT_NAME", "CoreTech:Monetization:Offerwall:Dismissed");

    fire_unity_event_with_json("track_offerwall_action_listener",
        new Gson().toJson(properties));
  }

  @Override
  public void onOfferwallShowFailed(IronSourceError error) {
    NativeLogger.log(
      NativeLogger.LOG_LEVEL.WARNING,
      "GCIronSourceAndroid: onOfferwallShowFailed: Offerwall failed to display for placement alias: " + m_placement_alias_offerwall + "; error: " + error.getErrorMessage());

    // Show failures are reported to Unity under the failed-to-load event names, so Unity cannot
    // tell them apart from load failures.
    fire_unity_event("offerwall_failed_to_load_listener", m_placement_alias_offerwall);

    HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("GC_PROVIDER_NAME", PROVIDER_NAME_IRONSOURCE);
    properties.put("GC_PLACEMENT_ALIAS", m_placement_alias_offerwall);
    properties.put("EVENT_NAME", "CoreTech:Monetization:Offerwall:FailedToLoad");


    fire_unity_event_with_json("track_offerwall_action_listener",
        new Gson().toJson(properties));

  }

  @Override
  public void onGetOfferwallCreditsFailed(IronSourceError error) {
    NativeLogger.log(
      NativeLogger.LOG_LEVEL.ERROR,
      "GCIronSourceAndroid: onGetOfferwallCreditsFailed: Error: " + error.getErrorCode() + ", " + error.getErrorMessage());
  }

  @Override
  public boolean onOfferwallAdCredited(int credits, int total_credits, boolean total_credits_flag) {
    // The boolean return answers the SDK for this credit. Zero or negative credits are
    // acknowledged with true and produce no events.
    if (credits <= 0) {
      // Empty offerwall, just process and move on
      return true;
    }

    // When the SDK sets this flag, the credit is refused with false before any event is sent.
    if (total_credits_flag) {
      NativeLogger.log(
          NativeLogger.LOG_LEVEL.DEBUG,
          "GCIronSourceAndroid: onOfferwallAdCredited: total_credits_flag was set, will not give credit.");
      return false;
    }

    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onOfferwallAdCredited: Reward succeeded: credit: " + credits + ", total_credits: " +
            total_credits);


    HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("GC_PROVIDER_NAME", PROVIDER_NAME_IRONSOURCE);
    properties.put("GC_PLACEMENT_ALIAS", m_placement_alias_offerwall);
    properties.put("REWARD_AMOUNT", String.valueOf(credits));

    String json = new Gson().toJson(properties);
    // Example: 50 credits with client-side rewarding off sends only
    // track_offerwall_reward_earned_listener with REWARD_AMOUNT "50" and returns false. With it
    // on, the granted event and its tracking copy are sent and the method returns true.
    if (!m_client_side_rewarding_enabled) {
      fire_unity_event_with_json("track_offerwall_reward_earned_listener", json);
      return false;
    }

    fire_unity_event_with_json("offerwall_reward_granted_listener", json);
    fire_unity_event_with_json("track_offerwall_reward_granted_listener", json);

    return true;
  }

  //========================================================================
  //========================== INCENT VIDEO ================================
  //========================================================================

  public void init_incent_video(boolean use_client_side_reporting) {
    m_client_side_rewarding_enabled = use_client_side_reporting;
    // Registers this object for rewarded video callbacks; until this runs, none of the incent
    // video events below are sent.
    IronSource.setRewardedVideoListener(this);
  }

  public String get_current_incent_video_placement_alias() {
    return m_placement_alias_incent_video;
  }

  /**
   * Never starts a load; it only shows a video the SDK already has, or reports failure. On the UI
   * thread an empty id sends failure events. An available video is shown, unless
   * cache_the_video_for_later is true, in which case nothing at all is sent. A missing video sends
   * failure events.
   */
  public void request_incent_video(String placement_alias, final String placement_id, final boolean cache_the_video_for_later) {
    // Stored before posting, and the runnable reads the field rather than the argument. A second
    // request made before the first runnable runs therefore changes the alias the first one
    // reports.
    m_placement_alias_incent_video = placement_alias;
    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        if (TextUtils.isEmpty(placement_id)) {
          fire_unity_event("incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          fire_unity_event("track_incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: request_incent_video: Placement id is empty.");
          return;
        }
        if (has_cached_incent_video()) {
          if (!cache_the_video_for_later) {
            show_incent_video(placement_id);
          }
        } else {
          // No cached video for this placement, push out a loading fail event
          fire_unity_event("incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          fire_unity_event("track_incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: request_incent_video: No video ready, try again later.");
        }
      }
    });
  }

  /**
   * Rechecks the id and availability itself, because availability can change between the caller's
   * check and this runnable. Called from the UI thread, runOnUiThread runs the body at once.
   */
  private void show_incent_video(final String placement_id) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: show_incent_video: Attempting to show an incent video for placement id: "
            + placement_id);

    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        if (TextUtils.isEmpty(placement_id)) {
          fire_unity_event("incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          fire_unity_event("track_incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: show_incent_video: Placement id is empty.");
          return;
        }

        if (has_cached_incent_video()) {
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.DEBUG,
              "GCIronSourceAndroid: show_incent_video: Incent video is ready.");

          // Only the id goes to the SDK; the displayed, rewarded and closed events come back
          // through the listener methods below.
          IronSource.showRewardedVideo(placement_id);
        } else {
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: show_incent_video: Incent video not loaded.");
          fire_unity_event("incent_video_failed_to_load_listener", m_placement_alias_incent_video);
          fire_unity_event("track_incent_video_failed_to_load_listener", m_placement_alias_incent_video);
        }
      }
    });
  }

  /**
   * A logged pass-through to the SDK's availability check; it loads nothing.
   */
  public boolean has_cached_incent_video() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: has_cached_incent_video: Checking for cached incent_video.");

    return IronSource.isRewardedVideoAvailable();
  }

  /**
   * With client-side rewarding off, only a tracking event is sent and Unity is not told to grant
   * anything. With it on, Unity receives the grant event and then its tracking copy.
   */
  private void handle_incent_video_reward_succeeded(String json) {
    if (!m_client_side_rewarding_enabled) {
      fire_unity_event_with_json("track_incent_video_reward_earned_listener", json);
      return;
    }

    fire_unity_event_with_json("incent_video_reward_granted_listener", json);
    fire_unity_event_with_json("track_incent_video_reward_granted_listener", json);
  }

  private void handle_incent_video_reward_failed(String json) {
    fire_unity_event_with_json("incent_video_reward_failed_listener", json);
    fire_unity_event_with_json("track_incent_video_reward_failed_listener", json);
  }

  @Override
  public void onRewardedVideoAdOpened() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onRewardedVideoAdOpened: Incent video displayed for placement alias: "
            + m_placement_alias_incent_video);

    fire_unity_event("incent_video_displayed_listener", m_placement_alias_incent_video);
    fire_unity_event("track_incent_video_displayed_listener", m_placement_alias_incent_video);
  }

  @Override
  public void onRewardedVideoAdClosed() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onRewardedVideoAdClosed: Incent video dismissed for placement alias: "
            + m_placement_alias_incent_video);
    fire_unity_event("incent_video_dismissed_listener", m_placement_alias_incent_video);
    fire_unity_event("track_incent_video_dismissed_listener", m_placement_alias_incent_video);
  }

  @Override
  public void onRewardedVideoAvailabilityChanged(boolean available) {
    // Only a change to available produces events. Losing availability is just logged, so Unity
    // learns of it only when a later request fails.
    if (!available) {
      NativeLogger.log(
          NativeLogger.LOG_LEVEL.DEBUG,
          "GCIronSourceAndroid: onRewardedVideoAvailabilityChanged: Incent video ad no longer available.");
      return;
    }

    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onRewardedVideoAvailabilityChanged: Incent video loaded for placement alias: "
            + m_placement_alias_incent_video);

    // The alias reported is whatever the last request stored, which is empty if no request has
    // been made yet.
    fire_unity_event("incent_video_loaded_listener", m_placement_alias_incent_video);
    fire_unity_event("track_incent_video_loaded_listener", m_placement_alias_incent_video);

  }

  @Override
  public void onRewardedVideoAdStarted() {
    // Start and end of playback are only logged; the reward arrives separately in
    // onRewardedVideoAdRewarded.
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.VERBOSE,
        "GCIronSourceAndroid: onRewardedVideoAdStarted");
  }

  @Override
  public void onRewardedVideoAdEnded() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.VERBOSE,
        "GCIronSourceAndroid: onRewardedVideoAdEnded");
  }

  @Override
  public void onRewardedVideoAdRewarded(Placement placement) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onRewardedVideoAdRewarded: Reward succeeded for " + placement.getPlacementId() +
            ", amount: " + placement.getRewardAmount());

    HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("GC_PROVIDER_NAME", PROVIDER_NAME_IRONSOURCE);
    properties.put("GC_PLACEMENT_ALIAS", m_placement_alias_incent_video);

    boolean reward_succeeded = false;

    // Example: a placement paying 10 yields JSON with REWARD_AMOUNT "10" and goes to the success
    // handler. An amount of 0 or less adds REWARD_FAILED_MESSAGE instead and goes to the failure
    // handler.
    if (placement.getRewardAmount() > 0) {
      reward_succeeded = true;
      properties.put("REWARD_AMOUNT", String.valueOf(placement.getRewardAmount()));
    } else {
      properties.put("REWARD_FAILED_MESSAGE", "Reward Less Then 0");
    }

    // Built from a HashMap, so the key order in the JSON text is not fixed.
    String json = new Gson().toJson(properties);

    if (reward_succeeded) {
      handle_incent_video_reward_succeeded(json);
    } else {
      handle_incent_video_reward_failed(json);
    }
  }

  @Override
  public void onRewardedVideoAdShowFailed(IronSourceError error) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onRewardedVideoAdShowFailed: Incent video playback error for placement alias: " + m_placement_alias_incent_video + "; error: " + error.getErrorMessage());

    // Playback failures reuse the failed-to-load event names.
    fire_unity_event("incent_video_failed_to_load_listener", m_placement_alias_incent_video);
    fire_unity_event("track_incent_video_failed_to_load_listener", m_placement_alias_incent_video);
  }

  @Override
  public void onRewardedVideoAdClicked(Placement placement) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.VERBOSE,
        "GCIronSourceAndroid: onRewardedVideoAdClicked: Incent video was clicked for placement alias: " +
            placement.getPlacementId());

    // The log above prints the SDK placement id, while the events carry the stored alias.
    fire_unity_event("incent_video_clicked_listener", m_placement_alias_incent_video);
    fire_unity_event("track_incent_video_clicked_listener", m_placement_alias_incent_video);
  }

  //========================================================================
  //============================ INTERSTITIAL ==============================
  //========================================================================

  public void init_interstitial() {
    // Interstitial events are sent only after this registers the listener.
    IronSource.setInterstitialListener(this);
  }

  public String get_current_interstitial_placement_alias() {
    return m_placement_alias_interstitial;
  }

  /**
   * Alias and id are stored before posting because the load path finishes later in
   * onInterstitialAdReady, which needs both. On the UI thread an empty id reports failure. A ready
   * ad is shown, or only reported as loaded when cache is true. Otherwise a load is started.
   */
  public void request_interstitial(final String placement_alias, final String placement_id, final boolean cache) {
    m_placement_alias_interstitial = placement_alias;
    m_placement_id_interstitial = placement_id;
    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        if (TextUtils.isEmpty(placement_id)) {
          fire_unity_event("interstitial_failed_to_load_listener", m_placement_alias_interstitial);
          fire_unity_event("track_interstitial_failed_to_load_listener", m_placement_alias_interstitial);
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: request_interstitial: Placement id is empty.");
          return;
        }
        if (has_cached_interstitial()) {
          if (!cache) {
            show_interstitial(m_placement_id_interstitial);
          } else {
            fire_unity_event("interstitial_loaded_listener", m_placement_alias_interstitial);
            fire_unity_event("track_interstitial_loaded_listener", m_placement_alias_interstitial);
          }
        } else {
          // Saved just before loading so onInterstitialAdReady knows the request's intent. A newer
          // request overwrites it, so the last request decides.
          m_cache_next_interstitial = cache;
          IronSource.loadInterstitial();
        }
      }
    });
  }

  private void show_interstitial(final String placement_id) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: show_interstitial: Attempting to show interstitial for placement id: "
            + placement_id);

    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        if (TextUtils.isEmpty(placement_id)) {
          fire_unity_event("interstitial_failed_to_load_listener", m_placement_alias_interstitial);
          fire_unity_event("track_interstitial_failed_to_load_listener", m_placement_alias_interstitial);
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: show_interstitial: Placement id is empty.");
          return;
        }

        if (has_cached_interstitial()) {
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.DEBUG,
              "GCIronSourceAndroid: show_interstitial: Interstitial is ready.");

          // The displayed event is sent from onInterstitialAdShowSucceeded, not from here.
          IronSource.showInterstitial(placement_id);
        } else {
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.WARNING,
              "GCIronSourceAndroid: show_interstitial: Interstitial not loaded.");
          fire_unity_event("interstitial_failed_to_load_listener", m_placement_alias_interstitial);
          fire_unity_event("track_interstitial_failed_to_load_listener", m_placement_alias_interstitial);
        }
      }
    });
  }

  public boolean has_cached_interstitial() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: has_cached_interstitial: Checking for cached interstitial.");

    return IronSource.isInterstitialReady();
  }

  @Override
  public void onInterstitialAdReady() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdReady: Interstitial loaded for placement: " + m_placement_alias_interstitial);

    fire_unity_event("interstitial_loaded_listener", m_placement_alias_interstitial);
    fire_unity_event("track_interstitial_loaded_listener", m_placement_alias_interstitial);

    // Example: request_interstitial with cache false and nothing ready starts a load; this
    // callback then sends the loaded events and calls show_interstitial with the stored id. Before
    // any request that id is empty, so show_interstitial reports a failure instead of showing an
    // ad.
    if (!m_cache_next_interstitial) {
      // Interstitial was not requested with "cache" param, so show immediately
      show_interstitial(m_placement_id_interstitial);
    }
  }

  @Override
  public void onInterstitialAdLoadFailed(IronSourceError error) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdLoadFailed: Interstitial failed to load for placement: " + m_placement_alias_interstitial + " with error: " + error.getErrorMessage());

    fire_unity_event("interstitial_failed_to_load_listener", m_placement_alias_interstitial);
    fire_unity_event("track_interstitial_failed_to_load_listener", m_placement_alias_interstitial);
  }

  /**
   * Only logs; Unity's displayed event comes from onInterstitialAdShowSucceeded.
   */
  @Override
  public void onInterstitialAdOpened() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdOpened: Interstitial opened for placement: " + m_placement_alias_interstitial);
  }

  @Override
  public void onInterstitialAdClosed() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdClosed: Interstitial closed for placement: " + m_placement_alias_interstitial);

    fire_unity_event("interstitial_dismissed_listener", m_placement_alias_interstitial);
    fire_unity_event("track_interstitial_dismissed_listener", m_placement_alias_interstitial);
  }

  @Override
  public void onInterstitialAdShowSucceeded() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdShowSucceeded: Interstitial shown for placement: " + m_placement_alias_interstitial);

    fire_unity_event("interstitial_displayed_listener", m_placement_alias_interstitial);
    fire_unity_event("track_interstitial_displayed_listener", m_placement_alias_interstitial);
  }

  @Override
  public void onInterstitialAdShowFailed(IronSourceError error) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdShowFailed: Interstitial failed to show for placement: " + m_placement_alias_interstitial + " with error: " + error.getErrorMessage());

    // Show failures use the failed-to-load event names, as in the other formats.
    fire_unity_event("interstitial_failed_to_load_listener", m_placement_alias_interstitial);
    fire_unity_event("track_interstitial_failed_to_load_listener", m_placement_alias_interstitial);
  }

  @Override
  public void onInterstitialAdClicked() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSourceAndroid: onInterstitialAdClicked: Interstitial clicked for placement: " + m_placement_alias_interstitial);

    fire_unity_event("interstitial_clicked_listener", m_placement_alias_interstitial);
    fire_unity_event("track_interstitial_clicked_listener", m_placement_alias_interstitial);
  }

  //========================================================================
  //============================= BANNER ===================================
  //========================================================================

  public void create_banner(final int banner_position, final String placement_alias) {
    // All work runs on the UI thread because it adds and removes views. A new banner replaces any
    // existing one. It is built at the standard BANNER size, attached and given its listener
    // before loadBanner is called.
    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        NativeLogger.log(
            NativeLogger.LOG_LEVEL.DEBUG,
            "GCIronSource: create_banner: creating banner with placement: " + placement_alias);

        // When called on the UI thread, destroy_banner's own runOnUiThread runs immediately, so
        // the old banner is gone and m_banner is null before the new one is assigned.
        if (m_banner != null) {
          destroy_banner();
        }

        ISBannerSize banner_size = ISBannerSize.BANNER;

        m_placement_alias_banner = placement_alias;

        m_banner = IronSource.createBanner(NativeUtilities.get_activity(), banner_size);
        // The banner is first parked at index 0 of the window's root view, which the cast assumes
        // is a FrameLayout. onBannerAdLoaded later moves it into the layout from
        // AdvertisingUtilities.
        FrameLayout root_view = (FrameLayout) NativeUtilities.get_activity().getWindow().getDecorView().getRootView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root_view.addView(m_banner, 0, params);
        // Uses the static singleton rather than this; they are the same object when the instance
        // came from instance().
        m_banner.setBannerListener(GCIronSourceAndroid.s_instance);

        // Only 0 means bottom; every other value, such as 1 or 5, puts the banner at the top.
        m_last_banner_position = banner_position == 0 ? AdvertisingUtilities.ViewPosition.Bottom : AdvertisingUtilities.ViewPosition.Top;

        IronSource.loadBanner(m_banner, placement_alias);
      }
    });
  }

  /**
   * The null check outside the runnable skips posting when no banner exists. The check inside
   * covers a banner that was cleared before the runnable ran.
   */
  public void destroy_banner() {
    if (m_banner == null) {
      return;
    }

    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        NativeLogger.log(
            NativeLogger.LOG_LEVEL.DEBUG,
            "GCIronSource: destroy_banner: starting to destroy the current banner");

        // The AdvertisingUtilities layout is reset before the banner is detached from the SDK.
        AdvertisingUtilities.reset_activity_layout(m_banner);

        if (m_banner != null) {
          // The listener is removed first so the destroyed banner sends no further events to this
          // class.
          m_banner.setBannerListener(null);
          IronSource.destroyBanner(m_banner);
        }
        m_banner = null;
      }
    });
  }

  /**
   * Shows or hides the AdvertisingUtilities layout that holds the banner without creating or
   * loading one, so it has no visible effect until a banner has loaded.
   */
  public void show_banner() {
    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        AdvertisingUtilities.set_activity_layout_visible(true);
      }
    });
  }

  public void hide_banner() {
    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        AdvertisingUtilities.set_activity_layout_visible(false);
      }
    });
  }

  /**
   * Rebuilds the banner to fetch a new ad, relying on create_banner to replace the old one. It
   * returns early when no banner exists.
   */
  public void refresh_banner() {
    if (m_banner == null) {
      NativeLogger.log(
          NativeLogger.LOG_LEVEL.DEBUG,
          "GCIronSource: refresh_banner: called without an existing banner to refresh");
      return;
    }
    NativeUtilities.get_activity().runOnUiThread(new Runnable() {
      public void run() {
        NativeLogger.log(
            NativeLogger.LOG_LEVEL.DEBUG,
            "GCIronSource: banner_next: trying to force next banner");

        destroy_banner();
        // The stored position is mapped back to create_banner's integer: Bottom becomes 0 and Top
        // becomes 1. A banner first created with 5 is therefore refreshed with 1 and stays at the
        // top.
        create_banner(m_last_banner_position == AdvertisingUtilities.ViewPosition.Bottom ? 0 : 1, m_placement_alias_banner);
      }
    });
  }

  @Override
  public void onBannerAdLoaded() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSource: onBannerAdLoaded: new banner has loaded");

    // Events are sent before the view move below, so Unity hears of the load even if the move
    // stops early.
    fire_unity_event("banner_loaded_listener", m_placement_alias_banner);
    fire_unity_event("track_banner_loaded_listener", m_placement_alias_banner);

    if (m_banner != null) {
      if (m_banner.getParent() != null) {
        ViewParent banner_parent = m_banner.getParent();
        // If the parent is not a ViewGroup, the banner is left where it is and never added to the
        // AdvertisingUtilities layout.
        ViewGroup banner_parent_view = banner_parent instanceof ViewGroup ? (ViewGroup) banner_parent : null;
        if (banner_parent_view == null) {
          NativeLogger.log(
              NativeLogger.LOG_LEVEL.ERROR,
              "GCIronSource: onBannerAdLoaded: IronSource banner's parent was not a ViewGroup, this should not be possible!");
          return;
        }
        NativeLogger.log(
            NativeLogger.LOG_LEVEL.DEBUG,
            "GCIronSource: onBannerAdLoaded: Removing IronSource banner from parent group");
        // The banner must leave its temporary parent first, because a view can have only one
        // parent and addView throws for a view that already has one.
        banner_parent_view.removeView(m_banner);
      }

      // Takes a cleaned layout, attaches it to Unity's view and positions it with the value saved
      // by create_banner, then adds the banner at wrap-content size.
      final RelativeLayout unity_top_view = AdvertisingUtilities.get_cleaned_activity_layout();

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      m_banner.setLayoutParams(params);
      AdvertisingUtilities.add_layout_to_unity(unity_top_view);
      AdvertisingUtilities.set_layout_position(m_last_banner_position);
      unity_top_view.addView(m_banner);
      NativeLogger.log(
          NativeLogger.LOG_LEVEL.DEBUG,
          "GCIronSource: onBannerAdLoaded: Ad added to view");
    }
  }

  @Override
  public void onBannerAdLoadFailed(IronSourceError error) {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.ERROR,
        "GCIronSource: onBannerAdLoadFailed: banner failed to load with error: " + error.getErrorMessage());

    // Load failures are reported with the alias stored by the last create_banner.
    fire_unity_event("banner_failed_to_load_listener", m_placement_alias_banner);
    fire_unity_event("track_banner_failed_to_load_listener", m_placement_alias_banner);
  }

  @Override
  public void onBannerAdClicked() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSource: onBannerAdClicked: banner clicked");

    fire_unity_event("banner_clicked_listener", m_placement_alias_banner);
    fire_unity_event("track_banner_clicked_listener", m_placement_alias_banner);
  }

  @Override
  public void onBannerAdScreenPresented() {
    // The screen-presented, screen-dismissed and left-application callbacks only log; Unity
    // receives no event for them.
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSource: onBannerAdScreenPresented: ad screen presented");

  }

  @Override
  public void onBannerAdScreenDismissed() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSource: onBannerAdScreenDismissed: ad screen dismissed");

  }

  @Override
  public void onBannerAdLeftApplication() {
    NativeLogger.log(
        NativeLogger.LOG_LEVEL.DEBUG,
        "GCIronSource: onBannerAdLeftApplication: ad left application");

  }
}
