/*
 * Pairs a show-ad timing name with a placement; toString joins them with a slash.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.config;

public final class ShowAdTiming {
    public String timingName;
    public String placement;

    @Override
    public String toString() {
        return timingName + " / " + placement;
    }
}
