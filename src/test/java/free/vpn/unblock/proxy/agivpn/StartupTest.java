/*
 * Checks where launching lands. The main screen's pager is on item 0, and the fragment tagged "f0"
 * (ViewPager2's FragmentStateAdapter tag for item 0) is HomeFragment. The location label reads
 * United States once a best server exists, and the bottom bar's Home, Premium and Profile labels
 * are visible.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;
import free.vpn.unblock.proxy.agivpn.ui.home.HomeFragment;

import org.junit.Test;

public class StartupTest extends AppTestBase {

    @Test
    public void launcherOpensHomePageOfMainScreen() {
        MainActivity main = AppHost.launch();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("f0") instanceof HomeFragment);
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().getBestServerItem() != null
                && "United States".contentEquals(((TextView) main.findViewById(R.id.tv_location)).getText()), 20_000));
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Home", "Premium", "Profile")));
    }
}
