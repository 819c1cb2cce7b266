/*
 * Tests of the rating prompt that follows a VPN connection. launchAsSubscriber must run first,
 * because it sets main, which connectAndWaitForRateDialog taps. Five stars lead on to a guide
 * dialog whose button opens the store page, and the rated user is not prompted again on a later
 * connection. Three stars give a thanks toast and set KEY_RATED.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import free.vpn.unblock.proxy.agivpn.billing.BillingManager;
import free.vpn.unblock.proxy.agivpn.comment.AppCommentManager;
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RateDialogTest extends AppTestBase {
    private MainActivity main;

    /** Connects as a subscriber, whom no ad interrupts, and returns the rate dialog that follows. */
    private Dialog connectAndWaitForRateDialog() {
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().isConnected(), 10_000));
        // Only a dialog that holds btn_emoji_5 counts as the rate dialog, so some other dialog
        // being latest does not end the wait.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_emoji_5) != null, 3_000));
        return ShadowDialog.getLatestDialog();
    }

    private void launchAsSubscriber() {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState == 3, 20_000));
        // The subscription is set after the server list wait and before any connect click.
        BillingManager.Companion.getInstance().setSubscribed(true);
    }

    @Test
    public void fiveStarsLeadToTheStorePageAndARatedUserIsNotAskedAgain() {
        launchAsSubscriber();
        Dialog rate = connectAndWaitForRateDialog();
        // The show counter stands at 1 after the first prompt.
        assertEquals(1, MMKVUtils.MMKVHolder.mmkv.decodeInt(AppCommentManager.KEY_RATE_SHOW_TIMES));
        rate.findViewById(R.id.btn_emoji_5).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.btn_sure).performClick();
        // The store intent is read from the application's shadow rather than the activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=free.vpn.unblock.proxy.agivpn", store.getDataString());

        // Disconnect and reconnect. The 2 500 ms pause after that gives a second prompt time to
        // appear. The guide dialog still being the latest shows that none did.
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> !VpnLinkManager.getInstance().isConnected(), 10_000));
        main.findViewById(R.id.cv_connect).performClick();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().isConnected(), 10_000));
        AppHost.runUntil(() -> false, 2_500);
        assertSame(guide, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fewerStarsGiveTheThanksToast() {
        launchAsSubscriber();
        Dialog rate = connectAndWaitForRateDialog();
        // No toast exists before the choice, so the toast read afterwards comes from the
        // three-star click.
        assertNull(ShadowToast.getTextOfLatestToast());
        rate.findViewById(R.id.btn_emoji_3).performClick();
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(MMKVUtils.MMKVHolder.mmkv.decodeBool(AppCommentManager.KEY_RATED));
    }
}
