/*
 * Shows a premium subscription screen whose texts change between the subscribed and unsubscribed
 * states, and starts a Play Billing subscription purchase from it. The fragment registers itself
 * as a billing listener on BillingManager in onCreate and removes itself in onDestroy. A button
 * click asks BillingManager for product details, and the answer arrives in
 * onQueryProductDetailsSuccess, which launches the billing flow. onPurchaseUpdated acknowledges
 * purchases, and onAcknowledgePurchaseResponse refreshes the view and can show a success dialog.
 * Billing callbacks post their UI work onto the root view, so nothing runs when no view exists;
 * show, click and success events go to analytics with the source and product id.
 */
package free.vpn.unblock.proxy.agivpn.ui.premium

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.google.android.material.button.MaterialButton
import free.vpn.unblock.proxy.agivpn.MainActivity
import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.billing.AGIBillingListener
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.databinding.FragmentPremiumBinding
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil
import java.util.ArrayList

class PremiumFragment : Fragment(), AGIBillingListener {
    /**
     * Non-null only between onCreateView and onDestroyView; every UI path reads it through a null
     * check, so callbacks that arrive without a view are dropped.
     */
    private var _binding: FragmentPremiumBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener lives from onCreate to onDestroy, which is longer than the view, so
        // callbacks can arrive while _binding is null and must tolerate that.
        BillingManager.instance.agiBillingListeners.add(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is built by hand: each id is looked up and a missing one throws with its
        // resource name. Only the button and the four text views are kept; the card and linear
        // layouts are only checked for presence.
        val rootView =
            inflater.inflate(R.layout.fragment_premium, container, false)
        // Every child of the layout is required; a missing one fails with its resource name
        fun missingView(id: Int) = NullPointerException(
            "Missing required view with ID: " + rootView.resources.getResourceName(id)
        )
        val btnTryPremiumFree = ViewBindings.findChildViewById<MaterialButton>(rootView, R.id.btn_try_premium_free)
            ?: throw missingView(R.id.btn_try_premium_free)
        ViewBindings.findChildViewById<CardView>(rootView, R.id.layout_fastVideo)
            ?: throw missingView(R.id.layout_fastVideo)
        ViewBindings.findChildViewById<CardView>(rootView, R.id.layout_location)
            ?: throw missingView(R.id.layout_location)
        ViewBindings.findChildViewById<CardView>(rootView, R.id.layout_lock)
            ?: throw missingView(R.id.layout_lock)
        ViewBindings.findChildViewById<LinearLayout>(rootView, R.id.layout_lock_fastVideo)
            ?: throw missingView(R.id.layout_lock_fastVideo)
        ViewBindings.findChildViewById<CardView>(rootView, R.id.layout_password)
            ?: throw missingView(R.id.layout_password)
        ViewBindings.findChildViewById<LinearLayout>(rootView, R.id.layout_password_location)
            ?: throw missingView(R.id.layout_password_location)
        val tvPremiumDesc1 = ViewBindings.findChildViewById<TextView>(rootView, R.id.tv_premium_desc_1)
            ?: throw missingView(R.id.tv_premium_desc_1)
        val tvPremiumDesc2 = ViewBindings.findChildViewById<TextView>(rootView, R.id.tv_premium_desc_2)
            ?: throw missingView(R.id.tv_premium_desc_2)
        val tvPremiumDesc3 = ViewBindings.findChildViewById<TextView>(rootView, R.id.tv_premium_desc_3)
            ?: throw missingView(R.id.tv_premium_desc_3)
        val tvPremiumTitle = ViewBindings.findChildViewById<TextView>(rootView, R.id.tv_premium_title)
            ?: throw missingView(R.id.tv_premium_title)
        // The cast assumes the layout's root is a ConstraintLayout and throws ClassCastException
        // otherwise.
        _binding = FragmentPremiumBinding(
            rootView as ConstraintLayout, btnTryPremiumFree,
            tvPremiumDesc1, tvPremiumDesc2, tvPremiumDesc3, tvPremiumTitle
        )


        // The click only logs and requests product details; the purchase itself continues in
        // onQueryProductDetailsSuccess.
        btnTryPremiumFree.setOnClickListener {
            DottingUtil.firebaseAnalytics.logEvent(
                "vip_buy_click",
                Bundle().apply {
                    putString("source", premiumSource)
                    putString("product_id", "agi_vpn_7_day_trial_monthly_11.99")
                })
            funcPremiumClick()
        }
        return _binding!!.root
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, including returns from the purchase sheet, not just on first
        // display.
        DottingUtil.firebaseAnalytics.logEvent(
            "vip_buy_show",
            Bundle().apply {
                putString("source", premiumSource)
                putString("product_id", "agi_vpn_7_day_trial_monthly_11.99")
            })
        // The subscription query is handed to BaseApp.execute rather than run inline in onResume.
        BaseApp.execute {
            BillingManager.instance.querySubsPurchasesAsync()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first state comes from BillingManager's isSubscribed value; later changes arrive
        // through onAcknowledgePurchaseResponse.
        updateView(BillingManager.instance.isSubscribed)
    }

    /**
     * Subscribed hides the button and the third description and switches the title and the first
     * two descriptions to the VIP strings; unsubscribed restores all five, so repeated calls in
     * either direction stay consistent.
     */
    fun updateView(isSubscribed: Boolean) {
        val b = _binding ?: return
        if (isSubscribed) {
            b.tvPremiumTitle.text = getString(R.string.get_premium_title_vip)
            b.tvPremiumDesc1.text = getString(R.string.premium_desc_1_vip)
            b.btnTryPremiumFree.visibility = View.GONE
            b.tvPremiumDesc2.text = getString(R.string.premium_desc_2_vip)
            b.tvPremiumDesc3.visibility = View.GONE
        } else {
            b.tvPremiumTitle.text = getString(R.string.get_premium_title)
            b.tvPremiumDesc1.text = getString(R.string.premium_desc_1)
            b.btnTryPremiumFree.visibility = View.VISIBLE
            b.tvPremiumDesc2.text = getString(R.string.premium_desc_2)
            b.tvPremiumDesc3.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BillingManager.instance.agiBillingListeners.remove(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the posts in the billing callbacks become no-ops because _binding?.root is
        // null.
        _binding = null
    }

    private fun funcPremiumClick() {
        val sInstance = BillingManager.instance
        // When the feature is unsupported, the click has no effect beyond the analytics event
        // already logged.
        if (sInstance.isFeatureSupported()) {
            sInstance.queryProductDetails(true)
        }
    }

    /**
     * The name of MainActivity's premiumSource, or an empty string when the host is not a
     * MainActivity or has no source set.
     */
    val premiumSource: String
        get() {
            val mainActivity = activity as? MainActivity
            val source = mainActivity?.premiumSource ?: return ""
            return source.name
        }

    override fun onQueryProductDetailsSuccess(skuDetailsList: ArrayList<ProductDetails>) {
        // An empty list is ignored and only the first product is bought. The activity is captured
        // here because launchBillingFlow needs it inside the posted block.
        if (skuDetailsList.isEmpty()) return
        val activity = activity ?: return
        _binding?.root?.post {
            val billingManager = BillingManager.instance
            val productDetails = skuDetailsList[0]
            val billingClient = billingManager.billingClient
            // A client that exists but is not ready is re-initialised and this attempt is dropped,
            // so the user must click again. A null client passes this check, and launchBillingFlow
            // then gives null, which is logged as a failure.
            if (billingClient != null && !billingClient.isReady) {
                AGILog.d("yhd_billing", "launchBillingFlow billingClient is not ready")
                billingManager.init()
                return@post
            }
            // The first subscription offer of the product is bought
            val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: return@post
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            // OK only means the purchase sheet was shown; the purchase outcome comes later through
            // onPurchaseUpdated.
            val billingResult = billingManager.billingClient?.launchBillingFlow(activity, billingFlowParams)
            if (billingResult != null && billingResult.responseCode == BillingResponseCode.OK) {
                AGILog.d("yhd_billing", "launchBillingFlow success: $billingResult")
            } else {
                AGILog.d("yhd_billing", "launchBillingFlow fail: $billingResult")
            }
        }
    }

    /**
     * A null or false isShowSubsDialog only updates the view; only true logs the success event and
     * shows the dialog.
     */
    override fun onAcknowledgePurchaseResponse(isShowSubsDialog: Boolean?, isSubscribed: Boolean) {
        AGILog.d("yhd_billing", "onAcknowledgePurchaseResponse $isSubscribed")
        _binding?.root?.post {
            updateView(isSubscribed)
            if (isShowSubsDialog == true) {
                AGILog.d("yhd_billing", "onAcknowledgePurchaseResponse isShowSubsDialog $isShowSubsDialog")
                DottingUtil.firebaseAnalytics.logEvent(
                    "vip_buy_succ",
                    Bundle().apply {
                        putString("source", premiumSource)
                        putString("product_id", "agi_vpn_7_day_trial_monthly_11.99")
                    })
                activity?.let { context ->
                    val dialogGetPremiumTrialSucc = Dialog(context)
                    dialogGetPremiumTrialSucc.setContentView(R.layout.dialog_get_premium_succ)
                    // Touching outside does not close the dialog, but back does; both back and the
                    // OK button lead to the dismiss listener.
                    dialogGetPremiumTrialSucc.setCanceledOnTouchOutside(false)
                    dialogGetPremiumTrialSucc.setCancelable(true)
                    dialogGetPremiumTrialSucc.window?.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
                    dialogGetPremiumTrialSucc.window?.setBackgroundDrawable(
                        ColorDrawable(Color.TRANSPARENT)
                    )
                    dialogGetPremiumTrialSucc.findViewById<View>(
                        R.id.btn_ok_great
                    ).setOnClickListener { v -> dialogGetPremiumTrialSucc.dismiss() }
                    // Runs on every dismissal and switches MainActivity's pager to its first page,
                    // unless the activity is gone or destroyed by then.
                    dialogGetPremiumTrialSucc.setOnDismissListener {
                        val mainActivity = activity as? MainActivity ?: return@setOnDismissListener
                        if (!mainActivity.isDestroyed) {
                            mainActivity.viewPager.currentItem = 0
                        }
                    }
                    dialogGetPremiumTrialSucc.show()
                }
            }
        }
    }

    override fun onPurchaseUpdated(
        billingResult: BillingResult,
        list: List<com.android.billingclient.api.Purchase>?
    ) {
        // Each purchase is passed to acknowledgePurchase, whose result comes back through
        // onAcknowledgePurchaseResponse. An OK result with a null list falls through to the last
        // branch and is logged as an error.
        if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                BillingManager.instance.acknowledgePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            AGILog.d("yhd_billing", "BillingResponseCode.USER_CANCELED")
        } else {
            AGILog.d("yhd_billing", "BillingResponseCode.ERROR $billingResult")
        }
    }
}
