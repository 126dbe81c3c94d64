/*
 * Holds one incentivized placement: its alias, its id, the PlatformIncentivized serving it, and
 * whether the next ad should be cached. The id and ad fields are protected and have no setters
 * here, so only subclasses or classes in this package can fill them. Defaults are empty strings,
 * null and false.
 */
package com.drarotra;

public class IncentivizedPlacementInfo {
    protected String m_placement_alias = "";
    protected String m_placement_id = "";
    protected PlatformIncentivized m_incentivized = null;
    protected boolean m_cache_next_placement = false;

    public PlatformIncentivized get_platform_incentivized() {
        return m_incentivized;
    }

    public void set_placement_alias(String new_placement_alias) {
        m_placement_alias = new_placement_alias;
    }

    public String get_placement_alias() {
        return m_placement_alias;
    }

    public String get_placement_id() {
        return m_placement_id;
    }


    public boolean get_cache_next() {
        return m_cache_next_placement;
    }

    public void set_placement_cache_next(boolean cache) {
        m_cache_next_placement = cache;
    }
}
