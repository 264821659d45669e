// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (Play Billing is not available here).
// It answers unpaid: the connection sets up with OK, the store knows no products and nobody owns any, and a
// billing flow ends without a purchase (there is no payment sheet; the user is reported as having cancelled).
// Only a test's own registerProductForTest / registerPurchaseForTest call adds a product or a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final Map<String, List<Purchase>> purchasesByType = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test only: the store offers this product. */
    public static synchronized void registerProductForTest(ProductDetails productDetails) {
        products.add(productDetails);
    }

    /** Test only: the user owns this purchase of the given product type ("subs" or "inapp"). */
    public static synchronized void registerPurchaseForTest(String productType, Purchase purchase) {
        if (!purchasesByType.containsKey(productType)) {
            purchasesByType.put(productType, new ArrayList<>());
        }
        purchasesByType.get(productType).add(purchase);
    }

    /** Test only: back to an empty store. */
    public static synchronized void clearForTest() {
        products.clear();
        purchasesByType.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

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

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (ProductDetails details : products) {
                    if (details.productId.equals(product.productId) && details.productType.equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(ready ? OK : SERVICE_DISCONNECTED, "");
        handler.post(() -> responseListener.onProductDetailsResponse(result, ready ? found : new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (ready && purchasesByType.containsKey(params.productType)) {
                owned.addAll(purchasesByType.get(params.productType));
            }
        }
        final BillingResult result = new BillingResult(ready ? OK : SERVICE_DISCONNECTED, "");
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Service not connected");
        }
        if (params.productDetailsParamsList == null || params.productDetailsParamsList.isEmpty()
                || params.productDetailsParamsList.get(0).productDetails == null) {
            return new BillingResult(DEVELOPER_ERROR, "No product details");
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        synchronized (BillingClient.class) {
            List<Purchase> owned = purchasesByType.get(details.productType);
            if (owned != null) {
                for (Purchase purchase : owned) {
                    if (purchase.getProducts().contains(details.productId)) {
                        return new BillingResult(ITEM_ALREADY_OWNED, "Item already owned");
                    }
                }
            }
        }
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "No payment can be made here"), null));
        return new BillingResult(OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> owned : purchasesByType.values()) {
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        purchase.acknowledged = true;
                        code = OK;
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(ready ? code : SERVICE_DISCONNECTED, "");
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
