/*
 * Callback with one method for signalling that showing an ad has finished.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.listener

interface OnShowAdCompleteListener {
    fun onShowAdComplete()
}
