/*
 * Links a placement name to ad ids grouped as a list of lists; toString appends the groups only
 * when that list is non-null.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告位与广告id关联json
 */
public final class PlacementAdMode {
    public String placement;
    public ArrayList<List<String>> placementAdIdList;

    @Override
    public String toString() {
        if (placementAdIdList != null) {
            return placement + "/ placementAdIdList " + placementAdIdList.toString();
        }
        return placement;
    }
}
