/*
 * Feeds a fixed remote config to the remote-config reader and checks what the ad config manager
 * builds from it: the registered ads, the placements, the show and load timings, and the serial
 * load order. Before each test the config is written to a temporary file named by a system
 * property, fetched and activated, and then turned into placements. Both tests therefore start
 * from the same maps in the manager's companion, while the backend and the reset around each test
 * come from the base class.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager;
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper;
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AdPlacementAttr;
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd;
import free.vpn.unblock.proxy.agivpn.lib.ad.config.AgiAdWrapper;
import free.vpn.unblock.proxy.agivpn.lib.ad.config.LoadAdTiming;
import free.vpn.unblock.proxy.agivpn.lib.ad.config.ShowAdTiming;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules of the remote ad config: which units become ads, placements and timings, and how they load. */
public class AdConfigTest extends AppTestBase {
    /**
     * Of the five units only a, b and c carry a known type. Placement p also names notype and
     * missing, and placement gone holds only the unknown-typed unit. Show timing s_gone points at
     * gone, and the serial load timing groups p's ads by position with a 5 second timeout.
     */
    private static final String CONFIG = "{"
            + "\"agi_ad_id_config.json\":{\"config\":{"
            + "\"a\":{\"id\":\"id-a\",\"type\":\"admob_interstitial\"},"
            + "\"b\":{\"id\":\"id-b\",\"type\":\"bigo_interstitial\"},"
            + "\"c\":{\"id\":\"id-c\",\"type\":\"unity_interstitial\"},"
            + "\"notype\":{\"id\":\"id-x\"},"
            + "\"unknown\":{\"id\":\"id-u\",\"type\":\"some_future_format\"}}},"
            + "\"agi_ad_config.json\":{"
            + "\"locations\":{\"p\":{\"ads\":[[\"a\",1],[\"notype\",1],[\"b\",2],[\"c\",2],[\"missing\",1]]},"
            + "\"gone\":{\"ads\":[[\"unknown\",1]]}},"
            + "\"timing\":{\"show\":{\"s\":{\"location\":\"p\"},\"s_gone\":{\"location\":\"gone\"}},"
            + "\"load\":{\"serial\":{\"serial_timeout\":5,\"serial_continue_pull\":false,\"locations\":{\"p\":[[3],[1,9,2]],\"gone\":[]}}}}}}";
    /**
     * The config file property as it was before the test, put back afterwards.
     */
    private String previous;

    /**
     * The order matters: the property must name the file before fetchAndActivate reads it, and
     * refreshPlacementAttrs builds placements from the activated values, so it comes last.
     */
    @Before
    public void useConfig() throws Exception {
        previous = System.getProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY);
        Path file = Files.createTempFile("remote_config", ".json");
        Files.write(file, CONFIG.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY, file.toString());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        Application app = RuntimeEnvironment.getApplication();
        AgiAdConfManager.Companion.getInstance(app).refreshPlacementAttrs(app);
    }

    @After
    public void restoreConfig() {
        System.setProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY, previous);
    }

    private static AgiBaseAd ad(String id) {
        return AgiAdConfManager.Companion.getExistAdMap().get(id);
    }

    /**
     * Traced through CONFIG: notype, unknown and missing yield no ad, so p keeps a, b and c in
     * config order. Gone is left empty and disappears, together with the show timing s_gone that
     * points at it.
     */
    @Test
    public void unitsWithoutAKnownTypeAndPlacementsWithoutAdsAreDropped() {
        Map<String, AgiBaseAd> ads = AgiAdConfManager.Companion.getExistAdMap();
        // The keys go through a TreeSet so the check does not depend on the map's own iteration
        // order.
        assertEquals(List.of("id-a", "id-b", "id-c"), new ArrayList<>(new java.util.TreeSet<>(ads.keySet())));

        AdPlacementAttr placement = AgiAdConfManager.Companion.getAdPlacements().get("p");
        List<String> ids = new ArrayList<>();
        for (AgiAdWrapper wrapper : placement.ads) ids.add(wrapper.getAd().getAdId());
        assertEquals(List.of("id-a", "id-b", "id-c"), ids);
        // The second kept entry is b's wrapper; its mode is checked against 3, not the 2 written
        // beside b in the config.
        assertEquals(3, placement.ads.get(1).getAgiAdMode());
        assertFalse(AgiAdConfManager.Companion.getAdPlacements().containsKey("gone"));

        Map<String, Object> timings = AgiAdConfManager.Companion.getTimingMap();
        assertEquals("p", ((ShowAdTiming) timings.get("s")).placement);
        assertFalse(timings.containsKey("s_gone"));
        LoadAdTiming load = (LoadAdTiming) timings.get("serial");
        // Only p yields a group list, so the list has one entry. Its [[3],[1,9,2]] becomes
        // [[c],[a,b]]: position 3 is c, 1 is a, 9 has no ad and 2 is b.
        assertEquals(1, load.placementAdModeList.size());
        // filled positions count from 1; a position past the ads is skipped
        assertEquals(List.of(List.of("id-c"), List.of("id-a", "id-b")), load.placementAdModeList.get(0).placementAdIdList);
    }

    /**
     * The looper clock is advanced by hand. After 100 ms only the first group, c, has loaded; a
     * further 5 s, the serial_timeout, starts the second group and loads a and b.
     */
    @Test
    public void serialLoadingStartsEachGroupAfterItsTimeoutAndStopsBehindALoadedAd() {
        AgiAdLoaderHelper.AdRequestBuilder builder = new AgiAdLoaderHelper.AdRequestBuilder(RuntimeEnvironment.getApplication());
        builder.setLoadPlacement("serial");
        new AgiAdLoaderHelper(builder).load();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ad("id-c").isLoaded());
        assertFalse(ad("id-a").isLoaded() || ad("id-b").isLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ad("id-a").isLoaded() && ad("id-b").isLoaded());

        // with the first ad of the placement loaded, a serial pull skips the ads behind it
        AgiAdConfManager.Companion.getExistAdMap().remove("id-b");
        // Clearing the placements and refreshing rebuilds p with a still loaded, and registers
        // id-b again unloaded, since the loaded one was removed from the map.
        AgiAdConfManager.Companion.getAdPlacements().clear();
        AgiAdConfManager.Companion.getInstance(RuntimeEnvironment.getApplication()).refreshPlacementAttrs(RuntimeEnvironment.getApplication());
        new AgiAdLoaderHelper(builder).load();
        // Six seconds is past the 5 second timeout, so b would have started loading had the pull
        // not stopped behind the loaded a.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(ad("id-b").isLoaded());
    }
}
