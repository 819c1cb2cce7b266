/*
 * Robolectric tests of the profile page, each reached by launching, waiting for mServerState 3 and
 * selecting the profile tab. The privacy and terms rows must each start WebActivity with the
 * matching title and URL. Seven logo taps in a row must toast the stored user's device id.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {
    private MainActivity main;

    private void openProfilePage() {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState == 3, 20_000));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.iv_logo) != null, 5_000));
    }

    @Test
    public void policyAndTermsOpenTheWebPage() {
        openProfilePage();
        // Parallel arrays: index i pairs a row with its expected title and URL.
        int[] rows = {R.id.layout_privacy_policy, R.id.layout_terms_of_services};
        String[] titles = {"Privacy Policy", "Terms of Service"};
        String[] urls = {"https://vpnapp.example/privacy_policy.html", "https://vpnapp.example/terms_of_service.html"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each loop pass sees
            // only its own row's intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            // The captured intent is passed to a real WebActivity, so the title and URL are
            // checked by what that page shows and loads.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(titles[i], ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            web.findViewById(R.id.iv_back).performClick();
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void sevenQuickTapsOnTheLogoShowTheDeviceId() {
        openProfilePage();
        // Six taps must not be enough. The seventh, with no pause between them, triggers the
        // toast.
        for (int i = 0; i < 6; i++) {
            main.findViewById(R.id.iv_logo).performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.iv_logo).performClick();
        assertEquals(String.valueOf(AppMMKV.Companion.getUser().getDevice_id()), ShadowToast.getTextOfLatestToast());
    }
}
