/*
 * Callbacks for VPN link progress; PingServerItemAsyncTask calls onServerPrepared on every
 * listener after each ping run, whether or not any host answered.
 */
package free.vpn.unblock.proxy.agivpn.link;

import android.content.Intent;

import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;

public interface ILinkStateNotify {

	void onServerPrepared();

	void onUIConnecting();

	void onConnecting(ServerItem itemGroup);

	void onAuth(Intent intent);

	long onPreConnected(ServerItem itemGroup);

	void onConnected(ServerItem itemGroup);

	void onDisconnected();

	void onError();

}
