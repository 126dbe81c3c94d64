// Stand-in for the IronSource ad network SDK (not served by any registry): no network and no ads
// drawn; it answers the way the network does in test mode.
package com.ironsource.adapters.supersonicads;

public class SupersonicConfig
{
    private static final SupersonicConfig s_config = new SupersonicConfig();

    public static SupersonicConfig getConfigObj()
    {
        return s_config;
    }

    /**
     * The stand-in has no server to credit, so offerwall credits always reach the client.
     */
    public void setClientSideCallbacks(boolean client_side_callbacks)
    {
    }
}
