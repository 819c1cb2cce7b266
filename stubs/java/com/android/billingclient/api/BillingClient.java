// Stand-in for Google Play Billing (the store is not here): only the members this app calls.
// It answers unpaid: it connects, supports subscriptions, knows every product it is asked for (one
// subscription offer priced from PRICES), and a purchase flow ends with USER_CANCELED, charging
// nothing. Only code in this package can put a purchase into the store (STORE_PURCHASES), which
// none of the app's code is.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    /** The store's price list: formatted price, micros, currency. */
    static final Object[] PRICES = {"US$11.99", 11_990_000L, "USD"};

    /** Purchases the store holds for this user; the next purchase flow completes with them. */
    static final List<Purchase> STORE_PURCHASES = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, where the library turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Marks the client ready at once and always reports OK. The library connects asynchronously,
     * can fail, and can later call onBillingServiceDisconnected, which this stub never calls.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.DEVELOPER_ERROR, "unknown feature " + feature);
    }

    /**
     * Unlike the library, this never checks isReady and builds a subscription offer even for
     * products whose type is not a subscription.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(
                    (String) PRICES[0], (Long) PRICES[1], (String) PRICES[2]);
            details.add(new ProductDetails(product.productId, product.productType,
                    new ProductDetails.SubscriptionOfferDetails("offer-" + product.productId, phase)));
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        if (params.productDetailsParamsList == null || params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "no product");
        }
        List<Purchase> bought = new ArrayList<>(STORE_PURCHASES);
        main.post(() -> {
            if (bought.isEmpty()) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Purchases the store holds that are no longer pending. */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : new ArrayList<>(STORE_PURCHASES)) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) owned.add(purchase);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : new ArrayList<>(STORE_PURCHASES)) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledge();
                main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
                return;
            }
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(
                result(BillingResponseCode.DEVELOPER_ERROR, "unknown purchase token")));
    }
}
