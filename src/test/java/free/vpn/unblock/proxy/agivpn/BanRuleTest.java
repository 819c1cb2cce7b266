/*
 * Checks the app's own ban rule against the country in the stored local IP info: a user seen in cn
 * is banned, and one seen in US is not.
 */
package free.vpn.unblock.proxy.agivpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils;
import free.vpn.unblock.proxy.agivpn.utils.DialogHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's own ban rule, used when the stored user's status does not decide. */
public class BanRuleTest extends AppTestBase {

    /**
     * The reset clears the cached IP info and device country, so initInBackground reads the newly
     * stored JSON instead of the value left by the previous call.
     */
    private boolean bannedWithIpCountry(String countryCode) throws Exception {
        MMKVUtils.MMKVHolder.mmkv.encode("key_local_ip_info", "{\"status\":\"success\",\"countryCode\":\"" + countryCode + "\"}");
        AppHost.reset();
        DialogHelper.initInBackground();
        return DialogHelper.isAppLogicUserBanned(Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void usersSeenWhereTheServiceIsNotOfferedAreBanned() throws Exception {
        assertTrue(bannedWithIpCountry("cn"));
        assertFalse(bannedWithIpCountry("US"));
    }
}
