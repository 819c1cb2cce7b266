/*
 * Tests of the server list pipeline. One test launches the app, which registers a user, fetches
 * and pings the list and picks a best server; it then fetches again with the stored user and
 * checks that a refused status call moves mServerState to 4. Another test serves data with two
 * hosts changed to an address ping refuses and checks that they are dropped. The last test feeds
 * hand-built JSON through ServerInfo's static parsing to check group order by subscription and the
 * protocol flags set per host.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import free.vpn.unblock.proxy.agivpn.billing.BillingManager;
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils;
import free.vpn.unblock.proxy.agivpn.entity.ServerInfo;
import free.vpn.unblock.proxy.agivpn.enums.FetchServerListSource;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServerListTest extends AppTestBase {

    private static String host(String ip, int level, int protocol, String udp) {
        return "{\"city\":\"c\",\"score\":50,\"country_code\":\"us\",\"country\":\"US\",\"host_ip\":\"" + ip
                + "\",\"host_level\":" + level + ",\"protocol\":" + protocol
                + ",\"ike_conf\":{\"eap_pass\":\"p\",\"eap_user\":\"u\",\"psk\":\"\",\"remote_id\":\"r\",\"rsa_remote_id\":\"r\",\"xauth_pass\":\"\"},"
                + "\"openvpn_conf\":{\"tcp\":[443],\"udp\":" + udp + "}}";
    }

    private static List<String> titles(List<ServerItemGroup> groups) {
        List<String> titles = new ArrayList<>();
        for (ServerItemGroup group : groups) titles.add(group.getTitle());
        return titles;
    }

    @Test
    public void launchRegistersFetchesPingsAndChoosesBestServerThenUsesStoredUser() {
        AppHost.launch();
        VpnLinkManager manager = VpnLinkManager.getInstance();
        assertTrue(AppHost.runUntil(() -> manager.mServerState == 3, 20_000));
        // the VIP host scores best but is locked; the best free host is chosen
        assertEquals("127.0.0.2", manager.getBestServerItem().host);
        // The served data yields three valid groups after pinging.
        assertEquals(3, manager.mValidServers.size());
        // delays are round-trip times: on this machine far below the TTL of 64 that ping also prints
        assertTrue(manager.getBestServerItem().delay > 0 && manager.getBestServerItem().delay < 64);
        // API hosts are pinged as well, and their delays obey the same bounds.
        int apiHostDelay = manager.loadDataHelper.validApiHostEntities.get(0).getDelay();
        assertTrue(apiHostDelay > 0 && apiHostDelay < 64);
        // Launch must have registered at least one user. The count is kept to prove that the
        // refetch adds none.
        int registered = backend.users.size();
        assertTrue(registered > 0);
        assertFalse(MMKVUtils.MMKVHolder.mmkv.decodeString("key_server_info", "").isEmpty());

        // The refetch counts as finished once lastServerlistTime moves past the first fetch's
        // time.
        long firstFetch = VpnLinkManager.Companion.getLastServerlistTime();
        manager.mServerState = 1;
        manager.loadDataHelper.getDataFromNet(FetchServerListSource.LIST);
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.Companion.getLastServerlistTime() > firstFetch, 20_000));
        assertEquals("a stored user goes through status, not register", registered, backend.users.size());

        // a refused status ends the chain and tells the manager
        backend.users.clear();
        manager.loadDataHelper.status();
        assertTrue(AppHost.runUntil(() -> manager.mServerState == 4, 10_000));
    }

    @Test
    public void hostsThatDoNotAnswerThePingAreLeftOut() throws Exception {
        // ping refuses the broadcast address at once, without sending anything
        serveChangedData(data -> data.replace("127.0.0.3", "255.255.255.255").replace("127.0.0.4", "255.255.255.255"));
        AppHost.launch();
        VpnLinkManager manager = VpnLinkManager.getInstance();
        assertTrue(AppHost.runUntil(() -> manager.mServerState == 3, 20_000));
        assertEquals(List.of("United States", "Japan"), titles(manager.mValidServers));
        // Once the replaced hosts are dropped, United States keeps one host and two hosts remain
        // in total, each with a positive delay.
        assertEquals(1, manager.mValidServers.get(0).hosts.size());
        for (ServerItem item : manager.sortedValidServers) {
            assertTrue(item.host, item.delay > 0);
        }
        assertEquals(2, manager.sortedValidServers.size());
    }

    @Test
    public void transferPutsVipGroupsByTierAndFlagsProtocols() {
        // Three free hosts with masks 0x0B, 0x08 and 0x02, an empty "Empty" group, and a VIP group
        // whose single host has level 1 and mask 0x01.
        String json = "{\"priorities\":[8,1,2],\"user_group\":\"g\",\"api_groups\":[],"
                + "\"common_groups\":[{\"title\":\"Free\",\"country_code\":\"us\",\"hosts\":["
                + host("127.0.0.2", 0, 0x0B, "[1194]") + "," + host("127.0.0.3", 0, 0x08, "[1194]") + ","
                + host("127.0.0.4", 0, 0x02, "[]") + "]},{\"title\":\"Empty\",\"country_code\":\"us\",\"hosts\":[]}],"
                + "\"vip_groups\":[{\"title\":\"Vip\",\"country_code\":\"jp\",\"hosts\":[" + host("127.0.0.5", 1, 0x01, "[1194]") + "]}]}";
        ServerInfo info = ServerInfo.Companion.jsonToServerInfo(json);

        List<ServerItemGroup> groups = ServerInfo.Companion.transferToServerItemGroup(info);
        // Unsubscribed, Free comes before Vip, and the hostless Empty group does not appear.
        assertEquals(List.of("Free", "Vip"), titles(groups));
        BillingManager.Companion.getInstance().setSubscribed(true);
        // Once subscribed, the same info puts Vip first.
        assertEquals(List.of("Vip", "Free"), titles(ServerInfo.Companion.transferToServerItemGroup(info)));

        List<ServerItem> hosts = groups.get(0).hosts;
        // Worked from the masks: 0x0B (8+2+1) gives IKEv2 and both OpenVPN transports. 0x08 gives
        // IKEv2 only, even though UDP port 1194 is listed. 0x02 with no UDP ports gives TCP only.
        assertTrue(hosts.get(0).isSupportIkev2 && hosts.get(0).isSupportOpenVPNUdp && hosts.get(0).isSupportOpenVPNTcp);
        assertTrue(hosts.get(1).isSupportIkev2 && !hosts.get(1).isSupportOpenVPNUdp && !hosts.get(1).isSupportOpenVPNTcp);
        assertTrue(!hosts.get(2).isSupportIkev2 && !hosts.get(2).isSupportOpenVPNUdp && hosts.get(2).isSupportOpenVPNTcp);
        // one OpenVPN bit in the protocol mask is enough for its transport
        assertTrue(groups.get(1).hosts.get(0).isSupportOpenVPNUdp && !groups.get(1).hosts.get(0).isSupportOpenVPNTcp);
        // The VIP group takes level 1 from its host's host_level.
        assertEquals(1, groups.get(1).getHostLevel());
    }
}
