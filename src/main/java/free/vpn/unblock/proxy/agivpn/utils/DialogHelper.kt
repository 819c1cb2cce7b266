package free.vpn.unblock.proxy.agivpn.utils

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.entity.LocalIpInfo
import java.util.Locale

/**
 * The app's own ban rule, for users whose stored status does not decide: a user is banned where
 * the service is not offered, that is when the country the device is seen in (the last IP lookup,
 * else the mobile network's country) is one of BANNED_COUNTRIES.
 */
object DialogHelper {
    private val BANNED_COUNTRIES = setOf("CN")

    @Volatile
    private var deviceCountry: String? = null

    /** Reads the device's country once, off the main thread, for isAppLogicUserBanned. */
    @JvmStatic
    fun initInBackground() {
        deviceCountry = readDeviceCountry()
    }

    @JvmStatic
    fun isAppLogicUserBanned(activity: Activity): Boolean {
        val country = deviceCountry ?: readDeviceCountry().also { deviceCountry = it }
        return country in BANNED_COUNTRIES
    }

    private fun readDeviceCountry(): String {
        val ipCountry = LocalIpInfo.localCountryCode
        if (ipCountry.isNotEmpty()) {
            return ipCountry.uppercase(Locale.US)
        }
        val tm = BaseApp.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm?.networkCountryIso?.uppercase(Locale.US) ?: ""
    }
}
