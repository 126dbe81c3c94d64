// Stand-in for the IronSource ad network SDK (not served by any registry): no network and no ads
// drawn; it answers the way the network does in test mode.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger
{
    public enum IronSourceTag
    {
        API,
        ADAPTER_API,
        CALLBACK,
    }
}
