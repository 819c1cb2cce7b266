/*
 * Runs the app from launch through connect, disconnect, a timer broadcast and going to the
 * background, and checks which ads load and how many are shown at each step. It reads the ad map
 * of the ad config manager and the process-wide show counter. Two more tests cover a refused load,
 * an app-open ad shown without loading, and a subscribed user who gets no new shows.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import free.vpn.unblock.proxy.agivpn.billing.BillingManager;
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils;
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager;
import free.vpn.unblock.proxy.agivpn.lib.ad.appopen.AgiAppOpenYandex;
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialYandex;
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd;
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnHelper;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends AppTestBase {
    private MainActivity main;

    private static AgiBaseAd ad(String id) {
        return AgiAdConfManager.Companion.getExistAdMap().get(id);
    }

    /**
     * Reads the static show counter, which AppHost.reset sets back to 0 after each test, so counts
     * start from this test's launch.
     */
    private static int shown() {
        return AgiBaseAd.Companion.getShowTimes();
    }

    /**
     * Waits up to 20 s of real time for mServerState to reach 3 before the test goes on.
     */
    private void launchAndWaitForList() {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState == 3, 20_000));
    }

    @Test
    public void adsShowAtLaunchConnectAndDisconnectAndLoadOnTimerAndBackground() {
        launchAndWaitForList();
        // the splash showed the loaded app-open ad, the main screen holds the banner
        assertFalse(ad("admob-app-open-1").isLoading());
        FrameLayout banner = main.findViewById(R.id.container_ad_banner);
        assertEquals(R.id.admobBannerRootView, banner.getChildAt(0).getId());
        // Two shows are counted by the time the main screen is up; connecting adds the third and
        // disconnecting the fourth.
        assertEquals(2, shown());

        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> shown() == 3, 10_000));
        // Runs the looper for 2 s with a condition that never holds, giving a dialog time to
        // appear before checking that none did.
        AppHost.runUntil(() -> false, 2_000);
        assertNull("no rate dialog after an ad", ShadowDialog.getLatestDialog());

        // the timer broadcast while connected loads the interstitials not loaded yet
        assertFalse(ad("yandex-interstitial-1").isLoaded());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(VpnHelper.getAction(main, "agi_timer_task")));
        assertTrue(AppHost.runUntil(() -> ad("yandex-interstitial-1").isLoaded(), 5_000));

        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> shown() == 4, 10_000));

        // going to the background loads the placements of "go_backend"
        assertFalse(ad("yandex-app-open-1").isLoaded());
        // lastOpened is the main screen's controller, set when launch followed the splash to it;
        // pausing and stopping it sends the app to the background.
        AppHost.lastOpened.pause().stop();
        assertTrue(AppHost.runUntil(() -> ad("yandex-app-open-1").isLoaded(), 5_000));
    }

    @Test
    public void refusedLoadIsRecordedUnderItsCodeAndAnUnloadedAppOpenAdShowsNothing() {
        main = AppHost.launch();
        // the stand-in refuses a load without a unit id with code 1, which is not retried
        new AgiInterstitialYandex(main, "").load();
        // The refusal is stored under the key "/1", so a value above 0 shows it was recorded.
        assertTrue(AppHost.runUntil(() -> MMKVUtils.getLong("/1", 0L) > 0, 2_000));

        // show returns false because load was never called on this ad.
        assertFalse(new AgiAppOpenYandex(main, "yandex-app-open-unloaded").show(main, null));
    }

    @Test
    public void subscriberGetsNoAds() {
        launchAndWaitForList();
        // Set after the list is ready, so the launch shows are already in before and only connect
        // and disconnect could add to it.
        BillingManager.Companion.getInstance().setSubscribed(true);
        int before = shown();
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().isConnected(), 10_000));
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> !VpnLinkManager.getInstance().isConnected(), 10_000));
        // One more second lets a late show be caught before the count is compared.
        AppHost.runUntil(() -> false, 1_000);
        assertEquals(before, shown());
    }
}
