/*
 * Contract for one incentivized ad: load it, show it under a placement alias, invalidate it, and
 * report its events to a GenericIncentivizedDelegate.
 */
package com.drarotra;

public interface PlatformIncentivized {
    // Ad lifecycle
    void load();
    void show(String placement_alias);
    void invalidate();
    void set_generic_delegate(GenericIncentivizedDelegate generic_delegate);

    // Data
    String get_placement_alias();
    boolean has_loaded();
}
