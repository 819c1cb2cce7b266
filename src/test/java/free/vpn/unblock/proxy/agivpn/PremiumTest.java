/*
 * Robolectric tests of the premium page. Each test launches the main screen, waits for
 * mServerState to reach 3, selects the premium tab and taps the trial button. The outcome depends
 * on what StoreShelf holds for PRODUCT. With nothing on the shelf, the product is queried but
 * nothing is bought. A PURCHASED item makes the user a subscriber: the purchase is acknowledged,
 * posted to the backend and stored. A PENDING item is posted with acknowledgement state "0" and
 * the user stays unsubscribed.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreShelf;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import free.vpn.unblock.proxy.agivpn.billing.BillingManager;
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils;
import free.vpn.unblock.proxy.agivpn.enums.PremiumSource;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

public class PremiumTest extends AppTestBase {
    /**
     * The product id the billing flow asks the store for. StoreShelf.put files purchases under
     * this same id.
     */
    private static final String PRODUCT = "agi_vpn_7_day_trial_monthly_11.99";
    private MainActivity main;

    /**
     * Every test calls this first. The page's views only exist after the tab switch, so runUntil
     * waits up to 5 s for the trial button to appear.
     */
    private void openPremiumPage() {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState == 3, 20_000));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_premium);
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.btn_try_premium_free) != null, 5_000));
        // Reaching the page through the bottom bar must record NAV_BAR as the premium source.
        assertEquals(PremiumSource.NAV_BAR, main.getPremiumSource());
    }

    /**
     * The id must name a TextView inside main; anything else fails with a cast or null error
     * instead of an assertion.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unsubscribedPageRunsTheFlowAndBuysNothing() throws Exception {
        openPremiumPage();
        assertEquals("Get Premium", text(R.id.tv_premium_title));
        assertEquals("Faster servers for video", text(R.id.tv_premium_desc_1));
        main.findViewById(R.id.btn_try_premium_free).performClick();
        // A condition that is never true makes runUntil use its full 1 000 ms as a fixed pause for
        // the click's asynchronous work. Its result is ignored.
        AppHost.runUntil(() -> false, 1_000);
        // the flow asked the store for the product before it launched
        Field details = BillingManager.class.getDeclaredField("productDetailsList");
        // The private list is read through reflection. Its first entry must carry PRODUCT.
        details.setAccessible(true);
        assertEquals(PRODUCT, ((List<ProductDetails>) details.get(BillingManager.Companion.getInstance())).get(0).getProductId());
        assertFalse(BillingManager.Companion.getInstance().isSubscribed());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_try_premium_free).getVisibility());
        // Nothing was bought: no purchase reached the backend and no dialog was shown.
        assertTrue(backend.purchases.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void purchaseTurnsThePageVipAndIsVerifiedWithTheBackend() throws Exception {
        openPremiumPage();
        // The purchased item goes on the shelf before the click. The returned Purchase is checked
        // later for acknowledgement and for its token.
        Purchase purchase = StoreShelf.put(PRODUCT, Purchase.PurchaseState.PURCHASED);
        main.findViewById(R.id.btn_try_premium_free).performClick();
        // The dialog showing up marks the end of the purchase flow. The subscription and page
        // checks below rely on having waited for it.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000));
        assertTrue(BillingManager.Companion.getInstance().isSubscribed());
        assertTrue(purchase.isAcknowledged());
        assertEquals("You are Premium", text(R.id.tv_premium_title));
        assertEquals(View.GONE, main.findViewById(R.id.btn_try_premium_free).getVisibility());

        // Verification with the backend runs after the page turns VIP, so it gets its own wait.
        assertTrue(AppHost.runUntil(() -> !backend.purchases.isEmpty(), 5_000));
        JSONObject verified = backend.purchases.get(0);
        assertEquals(purchase.getPurchaseToken(), verified.getString("purchase_token"));
        assertEquals("1", verified.getString("acknowledgement_state"));
        // The price is the store's formatted price, matching the 11.99 in the product id.
        assertEquals("US$11.99", verified.getString("price"));
        assertTrue(AppHost.runUntil(() -> MMKVUtils.MMKVHolder.mmkv.decodeString("key_verified_premium", null) != null, 5_000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok_great).performClick();
        // A 300 ms pause lets the OK click take effect before the pager is read.
        AppHost.runUntil(() -> false, 300);
        assertEquals(0, main.viewPager.getCurrentItem());
        // the premium host, best scored, is no longer locked
        assertEquals("127.0.0.5", VpnLinkManager.getInstance().getBestServerItem().host);
    }

    @Test
    public void pendingPurchaseLeavesTheUserUnsubscribed() throws Exception {
        openPremiumPage();
        StoreShelf.put(PRODUCT, Purchase.PurchaseState.PENDING);
        main.findViewById(R.id.btn_try_premium_free).performClick();
        assertTrue(AppHost.runUntil(() -> !backend.purchases.isEmpty(), 5_000));
        // A pending purchase is still posted, but with acknowledgement state "0".
        assertEquals("0", backend.purchases.get(0).getString("acknowledgement_state"));
        assertFalse(BillingManager.Companion.getInstance().isSubscribed());
        assertEquals("Get Premium", text(R.id.tv_premium_title));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
