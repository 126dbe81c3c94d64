/*
 * Callbacks for an interstitial ad's load, display, click, close and leave-app events, each naming
 * the PlatformInterstitial; an implementation is attached through set_generic_delegate.
 */
package com.drarotra;

public interface GenericInterstitialDelegate {
    void interstitial_loaded(PlatformInterstitial adapter);
    void interstitial_failed_to_load(PlatformInterstitial adapter);

    void interstitial_shown(PlatformInterstitial adapter);
    void interstitial_clicked(PlatformInterstitial adapter);
    void interstitial_closed(PlatformInterstitial adapter);

    void interstitial_left_application(PlatformInterstitial adapter);
}
