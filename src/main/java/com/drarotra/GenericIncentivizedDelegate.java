/*
 * Callbacks through which an incentivized ad reports its events, each naming the
 * PlatformIncentivized that raised it; the reward callbacks also carry a tag string. An
 * implementation is attached through set_generic_delegate.
 */
package com.drarotra;

public interface GenericIncentivizedDelegate {
    void incentivized_loaded(PlatformIncentivized adapter);
    void incentivized_failed_to_load(PlatformIncentivized adapter);

    void incentivized_shown(PlatformIncentivized adapter);
    void incentivized_clicked(PlatformIncentivized adapter);
    void incentivized_reward_earned(PlatformIncentivized adapter, String tag);
    void incentivized_reward_failed(PlatformIncentivized adapter, String tag);
    void incentivized_left_application(PlatformIncentivized adapter);
    void incentivized_closed(PlatformIncentivized adapter);
}
