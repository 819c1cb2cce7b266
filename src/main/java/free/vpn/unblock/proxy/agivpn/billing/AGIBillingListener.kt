/*
 * Callbacks a billing flow reports to: fetched product details, purchase updates with their
 * billing result, and whether an acknowledgement succeeded.
 */
package free.vpn.unblock.proxy.agivpn.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

interface AGIBillingListener {

    fun onQueryProductDetailsSuccess(productDetails: ArrayList<ProductDetails>)

    fun onPurchaseUpdated(billingResult: BillingResult, purchases: List<Purchase>?)

    fun onAcknowledgePurchaseResponse(result: Boolean?, isAcknowledged: Boolean)

}
