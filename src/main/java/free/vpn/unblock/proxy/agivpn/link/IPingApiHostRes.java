package free.vpn.unblock.proxy.agivpn.link;

import free.vpn.unblock.proxy.agivpn.entity.ApiHostEntity;

import java.util.List;

/**
 * Receives the API hosts that answered a ping; PingApiHostAsyncTask casts its callback to
 * LoadDataHelper.
 */
public interface IPingApiHostRes {
    void onPingApiHost(List<ApiHostEntity> list);
}
