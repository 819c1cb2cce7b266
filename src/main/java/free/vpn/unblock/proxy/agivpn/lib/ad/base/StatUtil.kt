package free.vpn.unblock.proxy.agivpn.lib.ad.base

import android.os.Bundle
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil

object StatUtil {
    /** Hands an ad event to analytics, each parameter as text. */
    @JvmStatic
    fun logEvent(name: String, params: Map<*, *>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            bundle.putString(key.toString(), value?.toString())
        }
        DottingUtil.firebaseAnalytics.logEvent(name, bundle)
    }
}
