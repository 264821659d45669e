// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (Play Billing is not available here).
// It answers unpaid: the connection sets up with OK, the store offers the products named in
// stubs/billing-catalogue.properties (read like stubs/messages.txt, from the project directory), nobody owns any,
// and a billing flow ends without a purchase (there is no payment sheet; the user is reported as having cancelled).
// Only a test's own registerPurchaseForTest call adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    private static final Map<String, List<Purchase>> purchasesByType = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test only: the user owns this purchase of the given product type ("subs" or "inapp"). */
    public static synchronized void registerPurchaseForTest(String productType, Purchase purchase) {
        if (!purchasesByType.containsKey(productType)) {
            purchasesByType.put(productType, new ArrayList<>());
        }
        purchasesByType.get(productType).add(purchase);
    }

    /** Test only: nobody owns anything again. */
    public static synchronized void clearForTest() {
        purchasesByType.clear();
    }

    /**
     * The context is ignored; Play Billing keeps it and rejects a null context when building.
     */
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

        /**
         * Has no effect here; Play Billing's build throws IllegalArgumentException unless this was
         * called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Always succeeds, even with a null listener, unlike Play Billing, whose build throws
         * IllegalArgumentException when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        Properties catalogue = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs", "billing-catalogue.properties"))) {
            catalogue.load(in);
        } catch (IOException e) {
            // no catalogue: the store offers nothing
        }
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String[] entry = catalogue.getProperty(product.productId, "").split("\\s*\\|\\s*");
            if (entry.length == 3 && entry[0].equals(product.productType)) {
                found.add(new ProductDetails(product.productId, product.productType, entry[1], entry[2]));
            }
        }
        final BillingResult result = new BillingResult(ready ? OK : SERVICE_DISCONNECTED);
        handler.post(() -> responseListener.onProductDetailsResponse(result, ready ? found : new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (ready && purchasesByType.containsKey(params.productType)) {
                owned.addAll(purchasesByType.get(params.productType));
            }
        }
        final BillingResult result = new BillingResult(ready ? OK : SERVICE_DISCONNECTED);
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        synchronized (BillingClient.class) {
            List<Purchase> owned = purchasesByType.get(details.productType);
            if (owned != null) {
                for (Purchase purchase : owned) {
                    if (purchase.getProducts().contains(details.productId)) {
                        return new BillingResult(ITEM_ALREADY_OWNED);
                    }
                }
            }
        }
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        return new BillingResult(OK);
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
        final BillingResult result = new BillingResult(ready ? code : SERVICE_DISCONNECTED);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
