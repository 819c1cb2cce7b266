/*
 * Wraps the Play Billing client in one process-wide manager. It connects to the billing service,
 * loads the details of one subscription product, reads and acknowledges subscription purchases,
 * and reports each purchase to the app's payment backend. Control runs from init into
 * startConnection. A successful setup calls querySubsPurchasesAsync, which fetches product details
 * when none are cached and then sends each returned purchase to verifyPremiumByAgiApi. That
 * backend call needs the cached productDetailsList for its price fields. Results reach the UI
 * through the registered AGIBillingListeners, and isSubscribed and currentAcknowledgePurchase
 * carry state between async callbacks.
 */
package free.vpn.unblock.proxy.agivpn.billing

import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.entity.VerifiedPremiumEntity
import free.vpn.unblock.proxy.agivpn.http.BaseHttp
import free.vpn.unblock.proxy.agivpn.http.DefaultRequestCallback
import free.vpn.unblock.proxy.agivpn.http.HttpUtils
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil
import free.vpn.unblock.proxy.agivpn.utils.EncryptionUtils

import org.json.JSONObject

class BillingManager private constructor() {

    companion object {
        /**
         * Exposes the single instance built by Holder. The private constructor stops other code
         * from creating a second manager with its own client and listener set.
         */
        val instance: BillingManager = Holder.INSTANCE
    }

    object Holder {
        val INSTANCE = BillingManager()
    }

    /**
     * Listeners called for purchase updates, product-detail results and acknowledgement outcomes.
     * Being a HashSet, adding the same listener twice still gives one callback per event.
     */
    @Volatile
    var agiBillingListeners: HashSet<AGIBillingListener> = HashSet()

    /**
     * Starts false. acknowledgePurchase sets it to false for a pending purchase, to true for one
     * already acknowledged, and to the acknowledgement result otherwise.
     */
    @Volatile
    var isSubscribed: Boolean = false

    /**
     * Built once by init and reused. While it is null, the `isReady == false` guards below do not
     * trigger, because `null?.isReady` is null rather than false, and the later `billingClient?.`
     * calls then do nothing.
     */
    @Volatile
    var billingClient: BillingClient? = null
    /**
     * Replaced only by a successful product-details query. verifyPremiumByAgiApi looks up prices
     * here and sends nothing while it is null or empty.
     */
    @Volatile
    private var productDetailsList: MutableList<ProductDetails>? = null

    /**
     * Purchase whose acknowledgement is in progress. A repeat acknowledgePurchase call with an
     * equal purchase returns early until this is cleared.
     */
    @Volatile
    private var currentAcknowledgePurchase: Purchase? = null

    /**
     * Passes each purchase update to every listener unchanged. Nothing is acknowledged or verified
     * here, so whoever handles onPurchaseUpdated must call acknowledgePurchase.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            for (listener in agiBillingListeners) {
                listener.onPurchaseUpdated(billingResult, purchases)
            }
        }

    /**
     * Connects to the billing service.
     */
    fun init() {
        // Because the client is built only once, the repeated init calls from the not-ready guards
        // only reconnect the existing client.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(BaseApp.instance)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
        }
        // The connection attempt is handed to BaseApp.execute rather than started inline by the
        // caller.
        BaseApp.execute {
            startConnection()
        }
    }

    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    AGILog.d("abc_billing", "onBillingSetupFinished billingResult: $billingResult")
                    // Once connected, active subscriptions are synced at once, which also triggers
                    // a product-details fetch if none are cached.
                    querySubsPurchasesAsync()
                } else {
                    AGILog.e(
                        "abc_billing",
                        "onBillingSetupFinished billingResult: ${billingResult.debugMessage}"
                    )
                    // Both a setup error and a later disconnect lead to the same retry routine.
                    retryConnection()
                }
            }

            override fun onBillingServiceDisconnected() {
                AGILog.d("abc_billing", "onBillingServiceDisconnected")
                retryConnection()
            }
        })
    }

    /**
     * Retries the connection to the billing service up to three times if the initial connection fails.
     * This function attempts to re-establish the connection in case of disconnection or failure.
     */
    private fun retryConnection() {
        // Makes up to three startConnection calls in a row. isConnected is set only from the async
        // setup callback, so how many calls run depends on when that callback fires relative to
        // the loop. A successful retry only logs; it does not start a purchase sync the way
        // startConnection does.
        var retryCount = 0
        var isConnected = false
        while (retryCount < 3 && !isConnected) {
            try {
                billingClient?.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            isConnected = true
                            AGILog.d("abc_billing", "Billing connection retry succeeded.")
                        } else {
                            AGILog.e(
                                "abc_billing",
                                "Billing connection retry failed: ${billingResult.debugMessage}"
                            )
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            } catch (e: Exception) {
                // A throw from startConnection is logged by its message, and the loop moves on to
                // the next attempt.
                e.message?.let { AGILog.e("abc_billing", it) }
            }
            retryCount++
        }
    }

    /**
     * Checks if the billing feature is supported by querying the BillingClient.
     * If the BillingClient is not ready, it will retry initialization.
     * If the feature is supported, it logs the result and returns true; otherwise, it shows a toast message indicating the lack of support.
     *
     * @return true if the billing feature is supported, false otherwise.
     */
    fun isFeatureSupported(): Boolean {
        // Copied into a local val so the null and readiness checks below smart-cast and apply to
        // the same client.
        val billingClient = billingClient
        if (null == billingClient) {
            Toast.makeText(
                BaseApp.instance,
                "BillingClient is not ready, please try again later.",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        if (!billingClient.isReady) {
            AGILog.d("abc_billing", "isFeatureSupported billingClient is not ready")
            Toast.makeText(
                BaseApp.instance,
                "BillingClient is not ready, please try again later.",
                Toast.LENGTH_SHORT
            ).show()
            // init starts a reconnect, but this call still returns false, so the caller has to try
            // again after the client is ready.
            init()
            return false
        }

        // Only subscription support is checked, which matches the SUBS product queried in
        // queryProductDetails.
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult.responseCode == BillingResponseCode.OK) {
            AGILog.d("abc_billing", "isFeatureSupported billingResult: $billingResult")
            return true
        } else {
            AGILog.d("abc_billing", "isFeatureSupported billingResult: $billingResult")
            Toast.makeText(
                BaseApp.instance,
                "Your device does not support the Google Play Billing feature.",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
    }

    /**
     * Queries the product details from the billing client.
     *
     * @param isNotify Indicates whether to notify the listeners upon success.
     */
    fun queryProductDetails(isNotify: Boolean) {
        // A client that is not ready triggers init and skips the query. The caller gets no
        // callback in that case.
        if (billingClient?.isReady == false) {
            AGILog.d("abc_billing", "queryProductDetails billingClient is not ready")
            init()
            return
        }

        // Asks for one subscription product by a fixed id. verifyPremiumByAgiApi later finds a
        // purchase's details by matching this product id.
        val queryProductDetailsParams: QueryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("agi_vpn_7_day_trial_monthly_11.99")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            onQueryProductDetailsResult(isNotify, billingResult, productDetailsList)
        }
    }

    /**
     * Handles the result of the product details query.
     *
     * @param isNotify Indicates whether to notify listeners upon success.
     * @param billingResult The result of the billing operation.
     * @param productDetailsList The list of product details retrieved from the query.
     */
    private fun onQueryProductDetailsResult(
        isNotify: Boolean,
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        AGILog.d("abc_billing", "queryProductDetailsAsync billingResult: $billingResult")
        AGILog.d("abc_billing", "queryProductDetailsAsync productDetailsList: $productDetailsList")

        if (billingResult.responseCode == BillingResponseCode.OK) {
            // Stored even when the list is empty. In that case verifyPremiumByAgiApi sends nothing
            // for any purchase until a later query fills it.
            this.productDetailsList = productDetailsList

            // With isNotify true, listeners get a fresh ArrayList, so their changes leave the
            // cache alone. With false, the purchase sync runs again, now with details cached. For
            // example, a startup sync with an empty cache calls queryProductDetails(false); on
            // success it calls querySubsPurchasesAsync again, which finds the cache filled, skips
            // a new fetch and verifies each purchase.
            if (isNotify) {
                for (listener in agiBillingListeners) {
                    listener.onQueryProductDetailsSuccess(ArrayList(productDetailsList))
                }
            } else {
                querySubsPurchasesAsync()
            }
        } else {
            AGILog.d("abc_billing", "queryProductDetailsAsync fail: $billingResult")
        }
    }

    /**
     * Queries the user's subscription purchases and handles the results.
     *
     * This function retrieves the list of active subscriptions from the billing client.
     * It ensures the billing client is ready before querying and retrieves product details
     * if necessary. For each purchase, it calls [verifyPremiumByAgiApi] to handle
     * subscription verification by agi.
     * 与谷歌支付服务器同步订阅成功的订单
     */
    fun querySubsPurchasesAsync() {
        if (billingClient?.isReady == false) {
            AGILog.d("abc_billing", "queryPurchases billingClient is not ready")
            init()
            return
        }
        // isFeatureSupported can show a toast and return false, which skips the fetch. The fetch
        // and the purchase query below both run async, with no order set between them, so a
        // purchase reply that arrives before the details is not sent to the backend.
        if (productDetailsList.isNullOrEmpty() && isFeatureSupported()) {
            queryProductDetails(false)
        }
        // Query Active Subscriptions
        billingClient?.queryPurchasesAsync(BillingClient.ProductType.SUBS) { s, purchases ->
            for (purchase in purchases) {
                // Each active subscription is reported with isChecked left at its default of true,
                // whatever its acknowledgement state. Purchases are not acknowledged here.
                verifyPremiumByAgiApi(purchase)
            }
        }
    }

    /**
     * Acknowledges a purchase to confirm that the purchase has been completed and processed.
     * Once acknowledged, the purchase token may be used to gain entitlement to the content
     * purchased by the user.
     *
     * @param purchase The purchase to be acknowledged.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        if (billingClient?.isReady == false) {
            AGILog.d("abc_billing", "acknowledgePurchase billingClient is not ready")
            init()
            return
        }
        AGILog.d("abc_billing", "acknowledgePurchase purchase: $purchase")
        // Ignores a second call for an equal purchase while the first is still being handled.
        if (null != currentAcknowledgePurchase && currentAcknowledgePurchase == purchase) {
            return
        }
        currentAcknowledgePurchase = purchase
        val purchaseState = purchase.purchaseState
        // Pending purchase: the backend gets acknowledgement_state 0, and listeners get null and
        // false. The purchase is not acknowledged on this path.
        if (purchaseState == Purchase.PurchaseState.PENDING) {
            // 待支付
            currentAcknowledgePurchase = null
            isSubscribed = false
            verifyPremiumByAgiApi(purchase, false)
            for (listener in agiBillingListeners) {
                listener.onAcknowledgePurchaseResponse(null, isSubscribed)
            }
        } else {
            val purchaseToken = purchase.purchaseToken
            val isAcknowledged = purchase.isAcknowledged
            if (!isAcknowledged) { // 未确认
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken)
                        .build()
                // The acknowledgement reply arrives async. isSubscribed, the backend report and
                // the listener calls all follow from its response code.
                billingClient?.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    AcknowledgePurchaseResponseListener { billingResult ->
                        val acknowledged = billingResult.responseCode == BillingResponseCode.OK
                        if (acknowledged) {
                            AGILog.d("abc_billing", "acknowledgePurchase success: $billingResult")
                        } else {
                            AGILog.d("abc_billing", "acknowledgePurchase fail: $billingResult")
                        }
                        isSubscribed = acknowledged
                        // 确认订单已订阅成功
                        verifyPremiumByAgiApi(purchase, isSubscribed)
                        for (listener in agiBillingListeners) {
                            // The first argument is true only when the acknowledgement succeeded
                            // within 60 seconds of purchaseTime. For example, a purchase at t
                            // acknowledged at t+45 s gives true, and one acknowledged at t+90 s
                            // gives false. This lets listeners tell a purchase made moments ago
                            // from an older one.
                            listener.onAcknowledgePurchaseResponse(
                                isSubscribed && (System.currentTimeMillis() - purchase.purchaseTime < 60 * 1000),
                                isSubscribed
                            )
                        }
                        // Cleared only after the reply, so calls for the same purchase during the
                        // request are ignored.
                        currentAcknowledgePurchase = null
                    })
            } else {// 已确认处理
                // Already acknowledged: the backend gets acknowledgement_state 1, and listeners
                // get null and true with no further call to the billing service.
                verifyPremiumByAgiApi(purchase, true)
                currentAcknowledgePurchase = null
                isSubscribed = true
                for (listener in agiBillingListeners) {
                    listener.onAcknowledgePurchaseResponse(null, isSubscribed)
                }
            }
        }
    }

    /**
     * Calls Vip result API to verify and process the user's premium subscription.
     *
     * @param purchase The purchase information.
     */
    private fun verifyPremiumByAgiApi(purchase: Purchase, isChecked: Boolean = true) {
        // Returns without a request in four cases: details are not cached, the purchase lists no
        // products, no cached details match its first product id, or the first offer has no first
        // pricing phase.
        val productDetailsOfferDetails = productDetailsList ?: return
        if (productDetailsOfferDetails.isEmpty()) {
            return
        }
        if (purchase.products.isEmpty()) {
            return
        }
        val orderProductId = purchase.products[0]
        val productDetails =
            productDetailsOfferDetails.firstOrNull { it.productId == orderProductId } ?: return
        // Price fields come from the first pricing phase of the first offer, not from a phase
        // picked for this purchase.
        val pricingPhase: ProductDetails.PricingPhase =
            productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)
                ?: return
        val context = BaseApp.instance
        // Any exception while building the body or starting the post is logged and swallowed, so
        // callers get no sign of failure.
        try {
            val headerParams = BaseHttp.getBaseHeaderParams(context)
            val user = AppMMKV.getUser()
            val bodyParams = BaseHttp.getBaseBodyParams(context, user)
            bodyParams["app_id"] = "1"
            bodyParams["app_type"] = "4"
            // Credentials are added only when a stored user exists. Otherwise the body carries
            // only the base params and purchase fields.
            if (null != user) {
                bodyParams["username"] = user.username
                bodyParams["password"] = user.password
            }
            bodyParams["device_carrier"] = ""
            bodyParams["product_id"] = orderProductId
            bodyParams["order_id"] = purchase.orderId
            bodyParams["purchase_token"] = purchase.purchaseToken
            bodyParams["data_signature"] = purchase.signature

            bodyParams["price"] = pricingPhase.formattedPrice
            bodyParams["price_amount_micros"] = pricingPhase.priceAmountMicros.toString()
            bodyParams["price_currency_code"] = pricingPhase.priceCurrencyCode

            bodyParams["purchase_at_ms"] = purchase.purchaseTime.toString()
            // The isChecked flag becomes "1" or "0". Callers pass false only for pending
            // purchases, and acknowledgePurchase passes the acknowledgement result.
            bodyParams["acknowledgement_state"] = if (isChecked) "1" else "0"
            bodyParams["payment_platform"] = "1"

            // The body is posted as JSON text to this path on the base URL built by BaseHttp.
            val url = BaseHttp.generateRequestUrl("/enc/api/v1/payment/googleplay/complete")
            HttpUtils.post(
                url,
                BaseHttp.convertToHeaders(headerParams),
                JSONObject(bodyParams).toString(),
                object : DefaultRequestCallback() {
                    // A failed request is only logged. There is no retry, and the stored
                    // verification result and analytics properties stay as they were.
                    override fun onFailure(code: Int, message: String?) {
                        AGILog.d("abc_billing", "verifyPremiumByAgiApi onFailure: $code, ${message ?: ""}")
                    }

                    override fun onResponse(response: String?) {
                        response?.also {
                            // The reply is decrypted first. The decrypted text is stored under
                            // key_verified_premium even if it does not parse into an entity below.
                            val decryptResponse = EncryptionUtils.decrypt(it)
                            MMKVUtils.MMKVHolder.mmkv.encode("key_verified_premium", decryptResponse)
                            AGILog.d("abc_billing", "verifyPremiumByAgiApi decryptResponse: $decryptResponse")
                            VerifiedPremiumEntity.jsonToVerifiedPremiumEntity(decryptResponse)?.let { entity ->
                                val vip = entity.isVip()
                                // Both user properties are set from isVip(). product_id is cleared
                                // when vip is 0 and set to the purchase's product id otherwise.
                                DottingUtil.firebaseAnalytics.setUserProperty("is_vip", vip.toString())
                                DottingUtil.firebaseAnalytics.setUserProperty(
                                    "product_id", if (vip == 0) "" else orderProductId
                                )
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            AGILog.d("abc_billing", "verifyPremium" + e.message)
        }
    }
}
