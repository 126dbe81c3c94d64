/*
 * Contract for one interstitial ad, shaped like PlatformIncentivized but reporting readiness
 * through has_cached and events to a GenericInterstitialDelegate.
 */
package com.drarotra;

public interface PlatformInterstitial {
    // Ad lifecycle
    void load();
    void show(String placement_alias);
    void invalidate();
    void set_generic_delegate(GenericInterstitialDelegate generic_delegate);

    // Data
    String get_placement_alias();
    boolean has_cached();
}
