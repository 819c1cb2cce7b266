package free.vpn.unblock.proxy.agivpn.libagivpn;

/**
 * Vpn connection listener
 */
public interface VpnListener {

}
