// Stand-in for Play Billing's com.android.billingclient.api.Purchase (Play Billing is not available here).
// Nobody owns anything; only a test makes a purchase (BillingClient.registerPurchaseForTest) from JSON with
// "productId", "purchaseState" (the PurchaseState value: 1 purchased, 2 pending), "purchaseTime",
// "purchaseToken" and "acknowledged".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 0);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
