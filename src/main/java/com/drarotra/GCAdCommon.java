/*
 * Collects the ad layer's shared constants in one place: one integer delay, a default message
 * string, keys for JSON payloads, listener message keys for interstitial, banner, incentivized
 * video and offerwall ads, tracking keys that repeat those with a track_ prefix, and
 * colon-separated analytics event names. No code here reads or writes them. Each member is a
 * public static final literal, so Java treats it as a compile-time constant and copies it into
 * every class that refers to it. A changed value reaches such a class only once that class is
 * recompiled.
 */
package com.drarotra;

public class GCAdCommon 
{
	/**
	 * A plain int with no unit given in this class, so the code that reads it decides what it
	 * means; because it is inlined at compile time, changing it requires rebuilding those readers.
	 */
	public static final int INTERSTITIAL_DISMISSAL_DELAY = 5000;
	
	/**
	 * The text is DEFAULT in capitals; Java string equality is case-sensitive, so "default" would
	 * not equal it.
	 */
	public static final String DEFAULT_MESSAGE_STRING = "DEFAULT";
	
	// JSON keys
	public static final String JSON_PROVIDER_NAME_KEY = "GC_PROVIDER_NAME";
	/**
	 * The provider, placement and GUID keys carry a GC_ prefix, but the reward and event-name keys
	 * below do not, so copy a new key's exact spelling rather than deriving it from its
	 * neighbours.
	 */
	public static final String JSON_PROVIDER_ID_KEY = "GC_PROVIDER_ID";
	public static final String JSON_PLACEMENT_ALIAS_KEY = "GC_PLACEMENT_ALIAS";
	public static final String JSON_PLACEMENT_ID_KEY = "GC_PLACEMENT_ID";
	public static final String JSON_GUID_KEY = "GC_GUID";
	public static final String JSON_REWARD_FAILED_MESSAGE_KEY = "REWARD_FAILED_MESSAGE";
	public static final String JSON_REWARD_AMOUNT_KEY = "REWARD_AMOUNT";
	public static final String JSON_EVENT_NAME_KEY = "EVENT_NAME";
	
	// Interstitial & Banner listener uMessage keys here
	
	// Interstitial messages
	public static final String INTERSTITIAL_LOADED_LISTENER = "interstitial_loaded_listener";
	/**
	 * The interstitial has five message keys, for loaded, failed to load, displayed, clicked and
	 * dismissed, each the lowercase snake_case form of its constant's name.
	 */
	public static final String INTERSTITIAL_FAILED_TO_LOAD_LISTENER = "interstitial_failed_to_load_listener";
	public static final String INTERSTITIAL_DISPLAYED_LISTENER = "interstitial_displayed_listener";
	public static final String INTERSTITIAL_CLICKED_LISTENER = "interstitial_clicked_listener";
	public static final String INTERSTITIAL_DISMISSED_LISTENER = "interstitial_dismissed_listener";
	
	// Banner messages
	public static final String BANNER_LOADED_LISTENER = "banner_loaded_listener";
	/**
	 * Banners have only three keys, for loaded, failed to load and clicked, with no displayed or
	 * dismissed key, although a banner Displayed analytics event is defined further down.
	 */
	public static final String BANNER_FAILED_TO_LOAD_LISTENER = "banner_failed_to_load_listener";
	public static final String BANNER_CLICKED_LISTENER = "banner_clicked_listener";
	
	// Incentivized Video messages
	public static final String INCENT_VIDEO_FAILED_TO_LOAD_LISTENER = "incent_video_failed_to_load_listener";
	public static final String INCENT_VIDEO_LOADED_LISTENER = "incent_video_loaded_listener";
	public static final String INCENT_VIDEO_DISMISSED_LISTENER = "incent_video_dismissed_listener";
	public static final String INCENT_VIDEO_DISPLAYED_LISTENER = "incent_video_displayed_listener";
	public static final String INCENT_VIDEO_CLICKED_LISTENER = "incent_video_clicked_listener";
	/**
	 * Incentivized video adds reward granted and reward failed to the five lifecycle keys; neither
	 * this group nor the offerwall group has a reward earned key, which appears only among the
	 * track_ keys at the end.
	 */
	public static final String INCENT_VIDEO_REWARD_GRANTED_LISTENER = "incent_video_reward_granted_listener";
	public static final String INCENT_VIDEO_REWARD_FAILED_LISTENER = "incent_video_reward_failed_listener";
	
	// Offerwall messages
	public static final String OFFERWALL_FAILED_TO_LOAD_LISTENER = "offerwall_failed_to_load_listener";
	/**
	 * The offerwall keys match the incentivized video keys state for state, with offerwall_ in
	 * place of incent_video_.
	 */
	public static final String OFFERWALL_LOADED_LISTENER = "offerwall_loaded_listener";
	public static final String OFFERWALL_DISMISSED_LISTENER = "offerwall_dismissed_listener";
	public static final String OFFERWALL_DISPLAYED_LISTENER = "offerwall_displayed_listener";
	public static final String OFFERWALL_CLICKED_LISTENER = "offerwall_clicked_listener";
	public static final String OFFERWALL_REWARD_GRANTED_LISTENER = "offerwall_reward_granted_listener";
	public static final String OFFERWALL_REWARD_FAILED_LISTENER = "offerwall_reward_failed_listener";
	
	// Custom analytics event strings here
	public static final String EVENT_BANNER_DISPLAYED = "CoreTech:Ads:Banner:Displayed";
	/**
	 * Event names have four colon-separated parts, e.g. EVENT_INCENT_VIDEO_DISMISSED splits into
	 * CoreTech, Monetization, Video, Dismissed; banner and interstitial fall under Ads, while
	 * offerwall and video fall under Monetization.
	 */
	public static final String EVENT_BANNER_FAILED_TO_LOAD = "CoreTech:Ads:Banner:FailedToLoad";
	public static final String EVENT_INTERSTITIAL_DISPLAYED = "CoreTech:Ads:Interstitial:Displayed";
	public static final String EVENT_INTERSTITIAL_DISMISSED = "CoreTech:Ads:Interstitial:Dismissed";
	public static final String EVENT_INTERSTITIAL_FAILED_TO_LOAD = "CoreTech:Ads:Interstitial:FailedToLoad";
	public static final String EVENT_OFFERWALL_DISPLAYED = "CoreTech:Monetization:Offerwall:Displayed";
	public static final String EVENT_OFFERWALL_DISMISSED = "CoreTech:Monetization:Offerwall:Dismissed";
	public static final String EVENT_OFFERWALL_FAILED_TO_LOAD = "CoreTech:Monetization:Offerwall:FailedToLoad";
	public static final String EVENT_INCENT_VIDEO_DISPLAYED = "CoreTech:Monetization:Video:Displayed";
	public static final String EVENT_INCENT_VIDEO_DISMISSED = "CoreTech:Monetization:Video:Dismissed";
	public static final String EVENT_INCENT_VIDEO_FAILED_TO_LOAD = "CoreTech:Monetization:Video:FailedToLoad";
	/**
	 * Click events use the word Pressed, whereas the listener keys above say clicked, so a text
	 * search for one spelling will not find the other.
	 */
	public static final String EVENT_BANNER_PRESSED = "CoreTech:Ads:Banner:Pressed";
	public static final String EVENT_INTERSTITIAL_PRESSED = "CoreTech:Ads:Interstitial:Pressed";
	public static final String EVENT_OFFERWALL_PRESSED = "CoreTech:Monetization:Offerwall:Pressed";
	public static final String EVENT_INCENT_VIDEO_PRESSED = "CoreTech:Monetization:Video:Pressed";
	
	public static final String EVENT_OFFERWALL_REWARD_EARNED = "CoreTech:Monetization:Offerwall:RewardEarned";	
	public static final String EVENT_OFFERWALL_REWARD_GRANTED = "CoreTech:Monetization:Offerwall:RewardGranted";
	public static final String EVENT_OFFERWALL_REWARD_FAILED = "CoreTech:Monetization:Offerwall:RewardFailed";
	public static final String EVENT_INCENT_VIDEO_REWARD_EARNED = "CoreTech:Monetization:Video:RewardEarned";
	public static final String EVENT_INCENT_VIDEO_REWARD_GRANTED = "CoreTech:Monetization:Video:RewardGranted";
	public static final String EVENT_INCENT_VIDEO_REWARD_FAILED = "CoreTech:Monetization:Video:RewardFailed";
	
	// Optional Callbacks here
	public static final String TRACK_BANNER_LOADED_LISTENER = "track_banner_loaded_listener";
	/**
	 * Each track_ key is the matching plain listener key with track_ prepended, e.g.
	 * banner_loaded_listener becomes track_banner_loaded_listener.
	 */
	public static final String TRACK_BANNER_FAILED_TO_LOAD_LISTENER = "track_banner_failed_to_load_listener";
	public static final String TRACK_BANNER_CLICKED_LISTENER = "track_banner_clicked_listener";
	public static final String TRACK_INTERSTITIAL_LOADED_LISTENER = "track_interstitial_loaded_listener";
	public static final String TRACK_INTERSTITIAL_FAILED_TO_LOAD_LISTENER = "track_interstitial_failed_to_load_listener";
	public static final String TRACK_INTERSTITIAL_CLICKED_LISTENER = "track_interstitial_clicked_listener";
	public static final String TRACK_INTERSTITIAL_DISPLAYED_LISTENER = "track_interstitial_displayed_listener";
	public static final String TRACK_INTERSTITIAL_DISMISSED_LISTENER = "track_interstitial_dismissed_listener"; 

	// Incentivized Video
	public static final String TRACK_INCENT_VIDEO_FAILED_TO_LOAD_LISTENER = "track_incent_video_failed_to_load_listener";
	public static final String TRACK_INCENT_VIDEO_LOADED_LISTENER = "track_incent_video_loaded_listener";
	public static final String TRACK_INCENT_VIDEO_DISMISSED_LISTENER = "track_incent_video_dismissed_listener";
	public static final String TRACK_INCENT_VIDEO_DISPLAYED_LISTENER = "track_incent_video_displayed_listener";
	public static final String TRACK_INCENT_VIDEO_CLICKED_LISTENER = "track_incent_video_clicked_listener";
	public static final String TRACK_INCENT_VIDEO_REWARD_GRANTED_LISTENER = "track_incent_video_reward_granted_listener";
	public static final String TRACK_INCENT_VIDEO_REWARD_FAILED_LISTENER = "track_incent_video_reward_failed_listener";
	
	/**
	 * The action key exists only in this track_ form, with no incent_video_action_listener among
	 * the plain keys.
	 */
	public static final String TRACK_INCENT_VIDEO_ACTION_LISTENER = "track_incent_video_action_listener";
	
	// Offerwall
	public static final String TRACK_OFFERWALL_FAILED_TO_LOAD_LISTENER = "track_offerwall_failed_to_load_listener";
	public static final String TRACK_OFFERWALL_LOADED_LISTENER = "track_offerwall_loaded_listener";
	public static final String TRACK_OFFERWALL_DISMISSED_LISTENER = "track_offerwall_dismissed_listener";
	public static final String TRACK_OFFERWALL_DISPLAYED_LISTENER = "track_offerwall_displayed_listener";
	public static final String TRACK_OFFERWALL_CLICKED_LISTENER = "track_offerwall_clicked_listener";
	public static final String TRACK_OFFERWALL_REWARD_GRANTED_LISTENER = "track_offerwall_reward_granted_listener";
	public static final String TRACK_OFFERWALL_REWARD_FAILED_LISTENER = "track_offerwall_reward_failed_listener";
	
	/**
	 * Like the video action key, it has no plain counterpart.
	 */
	public static final String TRACK_OFFERWALL_ACTION_LISTENER = "track_offerwall_action_listener";
	
	/**
	 * These two reward earned keys also have no plain listener counterpart.
	 */
	public static final String TRACK_OFFERWALL_REWARD_EARNED_LISTENER = "track_offerwall_reward_earned_listener";
	public static final String TRACK_INCENT_VIDEO_REWARD_EARNED_LISTENER = "track_incent_video_reward_earned_listener";
}
