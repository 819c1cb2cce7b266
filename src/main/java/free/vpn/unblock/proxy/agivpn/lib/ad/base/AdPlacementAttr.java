/*
 * Holds one ad placement's name, a show-count threshold and its ad configs; the initializer starts
 * the list empty, and toString appends the ads when the list is non-null.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.base;

import free.vpn.unblock.proxy.agivpn.lib.ad.config.AgiAdWrapper;

import java.util.ArrayList;
import java.util.List;

public final class AdPlacementAttr {
    public String placementName;
    public int enableAfterShowTimes;
    public List<AgiAdWrapper> ads; //单个广告位下的广告配置列表

    {
        ads = new ArrayList<>();
    }

    @Override
    public String toString() {
        String toString = placementName;
        if (ads != null) {
            toString += " / ads " + ads;
        }
        return toString;
    }
}
