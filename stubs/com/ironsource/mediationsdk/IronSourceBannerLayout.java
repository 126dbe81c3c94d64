// Stand-in for the IronSource ad network SDK (not served by any registry): no network and no ads
// drawn; it answers the way the network does in test mode.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout
{
    private BannerListener m_banner_listener;

    public IronSourceBannerLayout(Activity activity)
    {
        super(activity);
    }

    BannerListener get_banner_listener()
    {
        return m_banner_listener;
    }

    public void setBannerListener(BannerListener listener)
    {
        m_banner_listener = listener;
    }
}
