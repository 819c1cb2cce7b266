/*
 * Drives the location list opened from Home: its rows, flags and premium marks, a pick that moves
 * an open connection to the chosen host, pull to refresh, and a premium pick that sends Home to
 * its premium page instead of connecting. Robolectric does not start activities by itself, so the
 * list screen is built from the intent Home started for a result. Its result is then handed back
 * by hand.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import free.vpn.unblock.proxy.agivpn.enums.PremiumSource;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

public class ChangeLocationTest extends AppTestBase {
    private MainActivity main;
    /**
     * The intent Home sent for the list, kept so the result is delivered against the same request.
     */
    private Intent request;

    /**
     * The five rows are two section headers and three locations, so Singapore sits at position 2
     * and the premium Japan at position 4.
     */
    private ChangeLocationActivity openLocations() {
        main.findViewById(R.id.btn_change_location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        request = started.intent;
        assertEquals(ChangeLocationActivity.class.getName(), request.getComponent().getClassName());
        ChangeLocationActivity locations = Robolectric.buildActivity(ChangeLocationActivity.class, request).setup().get();
        RecyclerView list = locations.findViewById(R.id.rv_location);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 5, 5_000));
        return locations;
    }

    private View row(ChangeLocationActivity locations, int position) {
        return ((RecyclerView) locations.findViewById(R.id.rv_location)).getChildAt(position);
    }

    /** Hands the location screen's answer back to Home, as the system does when it finishes. */
    private void answer(ChangeLocationActivity locations) {
        // A pick must have finished the list screen; the check fails if it stayed open.
        assertTrue(locations.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
    }

    @Test
    public void listShowsGroupsAndAPickReconnectsToIt() {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState == 3, 20_000));
        main.findViewById(R.id.cv_connect).performClick();
        // Waiting for the first connection report makes the later pick a move away from an open
        // connection, which should yield a disconnection report and a second connection report.
        assertTrue(AppHost.runUntil(() -> !backend.connectionReports.isEmpty(), 10_000));

        ChangeLocationActivity locations = openLocations();
        List<String> texts = AppHost.visibleTexts(locations.findViewById(R.id.rv_location));
        assertEquals(List.of("Free locations", "United States", "Singapore", "Premium locations", "Japan"), texts);
        ImageView flag = row(locations, 2).findViewById(R.id.iv_flag);
        assertEquals(R.drawable.ic_flag_sg, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row(locations, 2).findViewById(R.id.iv_premium).getVisibility());
        assertEquals(View.VISIBLE, row(locations, 4).findViewById(R.id.iv_premium).getVisibility());

        row(locations, 2).performClick();
        answer(locations);
        assertTrue(AppHost.runUntil(() -> backend.connectionReports.size() == 2, 15_000));
        assertFalse(backend.disconnectionReports.isEmpty());
        assertEquals("127.0.0.4", backend.connectionReports.get(1).optString("host_ip"));
        assertTrue(AppHost.runUntil(() -> "Singapore".contentEquals(
                ((android.widget.TextView) main.findViewById(R.id.tv_location)).getText()), 5_000));
    }

    @Test
    public void lockedPremiumPickOpensPremiumPageAndPullRefreshes() throws Exception {
        main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState == 3, 20_000));
        ChangeLocationActivity locations = openLocations();

        SwipeRefreshLayout refresh = locations.findViewById(R.id.srl_location);
        // The refresh listener is private, so it is read by reflection and called directly instead
        // of performing a swipe. Calling setRefreshing(true) first gives the screen a spinner to
        // turn off when the refresh ends.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // mServerState is 2 while the refresh runs and back at 3 once the spinner is off.
        assertEquals(2, VpnLinkManager.getInstance().mServerState);
        assertTrue(AppHost.runUntil(() -> !refresh.isRefreshing(), 15_000));
        assertEquals(3, VpnLinkManager.getInstance().mServerState);

        row(locations, 4).performClick();
        // A locked premium pick still returns RESULT_OK. After 300 ms Home has moved its pager to
        // page 1 with source LOCATION_LIST, and it has made no connection.
        assertEquals(Activity.RESULT_OK, shadowOf(locations).getResultCode());
        answer(locations);
        AppHost.runUntil(() -> false, 300);
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(PremiumSource.LOCATION_LIST, main.getPremiumSource());
        assertTrue(backend.connectionReports.isEmpty());
    }
}
