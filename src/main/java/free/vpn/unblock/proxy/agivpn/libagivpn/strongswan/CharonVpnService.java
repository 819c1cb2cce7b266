/*
 * Lets a caller give the service the VpnServer to use next.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.strongswan;

import free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnServer;

public interface CharonVpnService {
	void setNextServer(VpnServer nextServer);
}
