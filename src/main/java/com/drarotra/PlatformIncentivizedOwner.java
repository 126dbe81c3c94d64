/*
 * Lets an object be handed the PlatformIncentivized it should use.
 */
package com.drarotra;

public interface PlatformIncentivizedOwner {
    void set_platform_incentivized(PlatformIncentivized incentivized);
}
