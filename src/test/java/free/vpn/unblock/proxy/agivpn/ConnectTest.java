/*
 * Connects and disconnects through Home against the local backend, checking the screen, the
 * connection and disconnection reports the backend receives, the notification, and the engine
 * state. Other tests cover the VPN permission prompt and its refusal, a retry with another
 * protocol, moving on to the next host when every protocol fails, the attempt timeout when no
 * engine answers, and a banned user. Tests that need a different host list edit the backend's
 * server data before launch.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import free.vpn.unblock.proxy.agivpn.utils.AppMMKV;

import de.blinkt.openvpn.core.OpenVPNService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;

public class ConnectTest extends AppTestBase {
    private MainActivity main;

    /**
     * Launch returns at the Home page, but connecting needs a best server from the server list, so
     * this waits up to 20 s for it.
     */
    private void launch() {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().getBestServerItem() != null, 20_000));
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    @Test
    public void connectThenDisconnectFromHome() {
        launch();
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().isConnected(), 10_000));
        assertTrue(AppHost.runUntil(() -> !backend.connectionReports.isEmpty(), 10_000));
        // An extra 1.5 s lets the location colour and the duration text settle before they are
        // read.
        AppHost.runUntil(() -> false, 1_500);
        assertEquals("United States", text(R.id.tv_location).getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.color_blue), text(R.id.tv_location).getCurrentTextColor());
        String duration = text(R.id.tv_count_down).getText().toString();
        // Two digits, a colon and two digits, e.g. 00:01; the next check waits until the text
        // changes.
        assertTrue(duration.matches("\\d\\d:\\d\\d"));
        assertTrue("the duration goes on", AppHost.runUntil(() -> !duration.contentEquals(text(R.id.tv_count_down).getText()), 3_000));
        assertEquals("127.0.0.2", backend.connectionReports.get(0).optString("host_ip"));
        assertEquals("8", backend.connectionReports.get(0).optString("conn_proto"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The channel must not be muted, and the notification's tap intent leads back to
        // MainActivity.
        assertTrue(notifications.getNotificationChannel("openvpn_newstat").getImportance() > NotificationManager.IMPORTANCE_NONE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Letting the first connection run 3 s or more gives the last check its meaning. A reading
        // under 3 right after the second connect shows the count restarted instead of carrying on
        // from 3.
        assertTrue(AppHost.runUntil(() -> Long.parseLong(VpnLinkManager.getInstance().getFormattedConnectedDurationSeconds()) >= 3, 5_000));
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> !backend.disconnectionReports.isEmpty(), 10_000));
        assertFalse(VpnLinkManager.getInstance().isConnected());
        assertFalse(ACVpnService.sConnected);
        assertEquals(ContextCompat.getColor(main, R.color.color_yellow), text(R.id.tv_location).getCurrentTextColor());
        // After disconnecting, the colour turns yellow and the duration text is empty.
        assertEquals("", text(R.id.tv_count_down).getText().toString());

        // a second connection counts its own time
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().isConnected(), 10_000));
        assertTrue(Long.parseLong(VpnLinkManager.getInstance().getFormattedConnectedDurationSeconds()) < 3);
    }

    @Test
    public void connectAsksForVpnPermissionAndRefusalEndsTheAttempt() {
        launch();
        // A non-null prepare result makes VpnService.prepare return this intent, so the app has to
        // ask the user before connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5_000));
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.PREPARE", asked.getAction());

        // Refusing ends the attempt with a toast, leaves the button usable and starts no service.
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        AppHost.runUntil(() -> false, 500);
        assertEquals("Permission denied to create a VPN service", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnLinkManager.getInstance().isConnected());
        assertTrue(main.findViewById(R.id.cv_connect).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void failedIkev2StartIsRetriedWithTheNextProtocol() throws Exception {
        // the best host's IKEv2 credentials are missing, so charon reports an auth error
        serveChangedData(data -> data.replaceFirst("\"eap_user\": \"eap-user\"", "\"eap_user\": \"\""));
        launch();

        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> !backend.connectionReports.isEmpty(), 15_000));
        assertTrue(VpnLinkManager.getInstance().isConnected());
        assertEquals("127.0.0.2", backend.connectionReports.get(0).optString("host_ip"));
        assertEquals("1", backend.connectionReports.get(0).optString("conn_proto"));
        assertEquals("CONNECTED", OpenVPNService.state);
    }

    @Test
    public void hostFailingEveryProtocolIsLeftForTheNextHost() throws Exception {
        // OpenVPN first; the best host has neither IKEv2 credentials nor OpenVPN ports
        serveChangedData(data -> data.replaceFirst("\\[\\s*8,\\s*1,\\s*2\\s*]", "[1, 8, 2]")
                .replaceFirst("\"eap_user\": \"eap-user\"", "\"eap_user\": \"\"")
                .replaceFirst("\\[\\s*443\\s*]", "[0]")
                .replaceFirst("\\[\\s*1194\\s*]", "[0]"));
        // Each replaceFirst changes only the first match in the data. The protocol order becomes
        // 1, 8, 2, the eap user is emptied, and the ports 443 and 1194 become 0.
        launch();

        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> !backend.connectionReports.isEmpty(), 15_000));
        assertTrue(VpnLinkManager.getInstance().isConnected());
        assertEquals(1, backend.connectionReports.size());
        assertEquals("127.0.0.3", backend.connectionReports.get(0).optString("host_ip"));
        assertEquals("1", backend.connectionReports.get(0).optString("conn_proto"));
    }

    @Test
    public void attemptEndsAtTheTimeoutWhenTheEngineNeverAnswers() {
        launch();
        main.findViewById(R.id.cv_connect).performClick();
        // idle and idleFor run only the looper and never call runServices, so the started service
        // is never created; meanwhile the button is disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.cv_connect).isEnabled());
        // the started service is never created, so no engine answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertFalse(VpnLinkManager.getInstance().isConnected());
        assertTrue(main.findViewById(R.id.cv_connect).isEnabled());
        assertEquals(ContextCompat.getColor(main, R.color.color_yellow), text(R.id.tv_location).getCurrentTextColor());
    }

    @Test
    public void bannedUserGetsTheNoticeAndNoTunnel() throws Exception {
        launch();
        for (JSONObject user : backend.users.values()) {
            user.put("status", -1);
        }
        // The backend's users are marked -1, then status() queries the backend again so the stored
        // user picks up the change.
        VpnLinkManager.getInstance().loadDataHelper.status();
        assertTrue(AppHost.runUntil(() -> AppMMKV.Companion.getUser().getStatus() == -1, 10_000));

        main.findViewById(R.id.cv_connect).performClick();
        AppHost.runUntil(() -> false, 300);
        // Connecting now shows a notice that cannot be cancelled, and no VPN service is started.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertFalse(shadowOf(notice).isCancelable());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(VpnLinkManager.getInstance().isConnected());
    }
}
