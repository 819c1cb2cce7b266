/*
 * Checks that a NetworkManager on a device with no mobile network info reports both Wi-Fi coming
 * up and Wi-Fi going down to its listeners. The test feeds two connectivity broadcasts straight
 * into the manager's receiver and counts listener calls.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void wifiOnlyDeviceReportsLosingWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Removing the mobile network info makes Wi-Fi the device's only network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetworkManager manager = new NetworkManager();
        // A one-element array serves as a counter the lambda can change, since the local it
        // captures must be effectively final.
        int[] changes = {0};
        manager.listeners.add(() -> changes[0]++);

        for (NetworkInfo.State state : new NetworkInfo.State[] {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED}) {
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
            // The receiver is called directly, so no broadcast registration is involved.
            manager.mNetworkStateReceiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        assertEquals("Wi-Fi up, then Wi-Fi lost", 2, changes[0]);
    }
}
