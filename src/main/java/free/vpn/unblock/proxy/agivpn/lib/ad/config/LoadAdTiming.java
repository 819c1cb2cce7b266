/*
 * Describes one load-ad timing: its name, the placement modes to load, and serial pull settings;
 * toString prints only the name when the mode list is null.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.config;

import java.util.ArrayList;

public final class LoadAdTiming {
    public String timingName;
    public ArrayList<PlacementAdMode> placementAdModeList;
    public boolean serialContinuePull;
    public int serialTimeoutSec;

    @Override
    public String toString() {
        if (placementAdModeList == null) {
            return timingName;
        }
        return timingName + " / placementAdModeList " + placementAdModeList.toString();
    }
}
