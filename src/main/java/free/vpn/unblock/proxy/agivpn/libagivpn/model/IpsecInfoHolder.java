package free.vpn.unblock.proxy.agivpn.libagivpn.model;

/**
 * The IPsec (IKEv2) profile of the server being connected, which ACVpnService hands to the
 * charon backend.
 */
public final class IpsecInfoHolder {
    public static VpnServer ipsecInfo = new VpnServer();

    public static void parseFromVpnServer(ServerItem server) {
        VpnServer info = new VpnServer();
        info.host = server.host;
        info.protocol = server.protocol;
        info.delay = server.delay;
        info.country = server.country;
        info.countryCode = server.countryCode;
        info.eapUser = server.eapUser;
        info.eapPassword = server.eapPassword;
        info.account = server.account;
        info.password = server.password;
        info.rsaRemoteId = server.rsaRemoteId;
        ipsecInfo = info;
    }
}
