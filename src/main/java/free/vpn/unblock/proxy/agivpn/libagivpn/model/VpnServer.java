/*
 * Serializable base description of a VPN server: host, protocol code, measured delay, country and
 * the credentials for EAP, account and RSA remote id. ServerItem extends it and uses delay in its
 * ranking.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.model;

import java.io.Serializable;

public class VpnServer implements Serializable {
    public String host = "";
    public int protocol;
    /**
     * -1 means not yet measured; ServerItem scores any value of 0 or less as -100.
     */
    public int delay = -1;
    public String country = "";
    public String eapUser = "";
    public String eapPassword = "";
    public String account = "";
    public String password = "";
    public String rsaRemoteId = "";
    public String countryCode = "";

    @Override
    public String toString() {
        return "VpnServer{" +
                "host='" + host + '\'' +
                ", port='" + 0 + '\'' +
                ", country='" + country + '\'' +
                ", delay='" + delay + '\'' +
                ", eapUser=" + eapUser +
                ", eapPassword='" + eapPassword + '\'' +
                ", account=" + account +
                ", password='" + password + '\'' +
                '}';
    }
}
