// Stand-in for the IronSource ad network SDK (not served by any registry): no network and no ads
// drawn; it answers the way the network does in test mode.
package com.ironsource.mediationsdk.logger;

public interface LogListener
{
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int log_level);
}
