package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import agivpn.backend.BackendServer;

import free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private BackendServer backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend(AppHost.appKey());
        ShadowVpnService.setPrepareResult(null);
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().getBestServerItem() != null, 20_000));
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        AppHost.reset();
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    @Test
    public void connectThenDisconnectFromHome() {
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().isConnected(), 10_000));
        assertTrue(AppHost.runUntil(() -> !backend.connectionReports.isEmpty(), 10_000));
        AppHost.runUntil(() -> false, 1_500);
        assertEquals("United States", text(R.id.tv_location).getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.color_blue), text(R.id.tv_location).getCurrentTextColor());
        assertTrue(text(R.id.tv_count_down).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("127.0.0.2", backend.connectionReports.get(0).optString("host_ip"));
        assertEquals("8", backend.connectionReports.get(0).optString("conn_proto"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> !backend.disconnectionReports.isEmpty(), 10_000));
        assertFalse(VpnLinkManager.getInstance().isConnected());
        assertFalse(ACVpnService.sConnected);
        assertEquals(ContextCompat.getColor(main, R.color.color_yellow), text(R.id.tv_location).getCurrentTextColor());
        assertEquals("", text(R.id.tv_count_down).getText().toString());
    }
}
