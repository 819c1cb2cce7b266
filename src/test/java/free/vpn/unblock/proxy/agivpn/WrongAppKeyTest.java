/*
 * Runs the app against a backend given a key that differs from the app's. Requests fail,
 * mServerState reaches 4, no server groups remain, no user is registered and the location label
 * stays empty.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;

public class WrongAppKeyTest extends AppTestBase {

    @Override
    protected String backendKey() {
        return "0123456789abcdef0123456789abcdef";
    }

    @Test
    public void rejectedRequestsEndInNoListAndToldListeners() {
        MainActivity main = AppHost.launch();
        VpnLinkManager manager = VpnLinkManager.getInstance();
        assertTrue(AppHost.runUntil(() -> manager.mServerState == 4, 20_000));
        assertTrue(manager.mValidServers.isEmpty());
        assertEquals(0, backend.users.size());
        assertEquals("", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
    }
}
