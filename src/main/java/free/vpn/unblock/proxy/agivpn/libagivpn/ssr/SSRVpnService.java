/*
 * Declares three calls for an implementing service to provide: onDestroy, onStartCommand and
 * init2.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.ssr;

public interface SSRVpnService {
	void onDestroy();

	int onStartCommand();

	void init2();
}
