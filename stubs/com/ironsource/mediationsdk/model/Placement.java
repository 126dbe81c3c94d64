// Stand-in for the IronSource ad network SDK (not served by any registry): no network and no ads
// drawn; it answers the way the network does in test mode.
package com.ironsource.mediationsdk.model;

public class Placement
{
    private final String m_placement_id;
    private final int m_reward_amount;

    public Placement(String placement_id, int reward_amount)
    {
        m_placement_id = placement_id;
        m_reward_amount = reward_amount;
    }

    /**
     * The SDK's gives an int id.
     */
    public String getPlacementId()
    {
        return m_placement_id;
    }

    public int getRewardAmount()
    {
        return m_reward_amount;
    }
}
