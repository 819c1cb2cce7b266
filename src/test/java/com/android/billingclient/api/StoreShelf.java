package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Test-only access to the store stand-in: puts a purchase in the store, so a test can run the paid path. */
public final class StoreShelf {

    public static Purchase put(String productId, int purchaseState) throws JSONException {
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.0000-" + (BillingClient.STORE_PURCHASES.size() + 1))
                .put("productIds", new org.json.JSONArray().put(productId))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", purchaseState)
                .put("purchaseToken", "token-" + System.nanoTime())
                .put("acknowledged", false);
        Purchase purchase = new Purchase(json.toString(), "signature");
        BillingClient.STORE_PURCHASES.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.STORE_PURCHASES.clear();
    }
}
