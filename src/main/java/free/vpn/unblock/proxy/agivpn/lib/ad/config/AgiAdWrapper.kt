/*
 * Pairs an ad with a mode number shifted into 1..3: adMode 0 becomes 1, 1 becomes 2, and any other
 * value becomes 3.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.config

import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd

class AgiAdWrapper(val ad: AgiBaseAd, adMode: Int) {
    val agiAdMode = when (adMode) {
        0 -> 1
        1 -> 2
        else -> 3
    }
    override fun toString(): String {
        return "ad $ad / adMode $agiAdMode"
    }
}
