// Stand-in for Google Play Billing's BillingClient (the billing service cannot be reached here):
// an unpaid store. Products and purchases exist only when a test's own call put them in, a
// purchase flow never ends in a purchase, and everything asked of it is recorded for tests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient
{
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder()
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        /**
         * Unlike the Play Billing library, whose build throws when no purchases listener is set or
         * enablePendingPurchases was not called, build here accepts both and also makes this the
         * client that deliverPurchases and disconnect act on.
         */
        public BillingClient build()
        {
            BillingClient client = new BillingClient(listener);
            lastClient = client;
            return client;
        }
    }

    /** One launchBillingFlow request, as recorded for tests. */
    public static final class LaunchedFlow
    {
        public final String productId;
        public final String offerToken;
        public final String obfuscatedAccountId;

        LaunchedFlow(String productId, String offerToken, String obfuscatedAccountId)
        {
            this.productId = productId;
            this.offerToken = offerToken;
            this.obfuscatedAccountId = obfuscatedAccountId;
        }
    }

    // ---- state kept for tests ----
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static final Set<String> supportedFeatures = new HashSet<>();
    public static final List<LaunchedFlow> launchedFlows = new ArrayList<>();
    public static final List<String> queriedProductIds = new ArrayList<>();
    public static final List<String> consumedTokens = new ArrayList<>();
    public static final List<String> acknowledgedTokens = new ArrayList<>();
    private static int flowResponseCode = BillingResponseCode.USER_CANCELED;
    private static BillingClient lastClient = null;

    /**
     * All store state here is static, shared by every client built and kept until reset, which
     * also turns SUBSCRIPTIONS support back on.
     */
    static
    {
        reset();
    }

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener = null;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener)
    {
        stateListener = listener;
        // Reports OK inside the call and never fails, whereas the library connects to the Play
        // service and reports the setup result later.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection()
    {
        stateListener = null;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        if (supportedFeatures.contains(feature))
            return new BillingResult(BillingResponseCode.OK, "");
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            queriedProductIds.add(product.productId);
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType))
                found.add(details);
        }
        // Answers inside the call, before it returns, and with OK even when no product matched,
        // whereas the library answers asynchronously.
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList)
        {
            String productId = p.productDetails != null ? p.productDetails.getProductId() : null;
            launchedFlows.add(new LaunchedFlow(productId, p.offerToken, params.obfuscatedAccountId));
        }
        // The store cannot be reached, so the flow ends without a purchase.
        BillingResult result = new BillingResult(flowResponseCode, "Purchase flow did not complete (store not reachable)");
        // No purchase screen is shown: the listener gets flowResponseCode and a null list at once,
        // and the same failure code is returned, whereas the library returns OK once its purchase
        // screen launches and reports the outcome later.
        if (listener != null)
            listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ownedPurchases.values())
        {
            if (purchase.productType.equals(params.productType))
                found.add(purchase);
        }
        // Like Play, answers on the main thread after the call has returned.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        String token = params.purchaseToken;
        if (token != null && ownedPurchases.remove(token) != null)
        {
            consumedTokens.add(token);
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
        }
        else
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        Purchase purchase = params.purchaseToken != null ? ownedPurchases.get(params.purchaseToken) : null;
        if (purchase != null)
        {
            purchase.acknowledged = true;
            acknowledgedTokens.add(params.purchaseToken);
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
        }
        else
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
    }

    // ---- test hooks ----

    /** Adds a product to the catalogue; offerToken is used for SUBS only. */
    public static ProductDetails addProduct(String productId, String productType, String title, String description,
                                            String formattedPrice, long priceAmountMicros, String currencyCode, String offerToken)
    {
        ProductDetails details = new ProductDetails(productId, productType, title, description,
                formattedPrice, priceAmountMicros, currencyCode, offerToken);
        catalogue.put(productId, details);
        return details;
    }

    /** Puts an owned purchase in the store; state is a Purchase.PurchaseState value. */
    public static Purchase addPurchase(String productId, String productType, String purchaseToken, String orderId,
                                       int purchaseState, boolean acknowledged, long purchaseTimeMillis)
    {
        Purchase purchase = new Purchase(productId, productType, purchaseToken, orderId, purchaseState, acknowledged, purchaseTimeMillis);
        ownedPurchases.put(purchaseToken, purchase);
        return purchase;
    }

    /** Hands purchases to the PurchasesUpdatedListener of the client last built, as if a flow ended. */
    public static void deliverPurchases(int responseCode, List<Purchase> purchases)
    {
        if (lastClient != null && lastClient.listener != null)
            lastClient.listener.onPurchasesUpdated(new BillingResult(responseCode, ""), purchases);
    }

    /** Tells the state listener of the client last built that the service went away. */
    public static void disconnect()
    {
        if (lastClient != null && lastClient.stateListener != null)
            lastClient.stateListener.onBillingServiceDisconnected();
    }

    /** Response code every purchase flow ends with (never with a purchase). */
    public static void setFlowResponseCode(int code)
    {
        flowResponseCode = code;
    }

    public static void setFeatureSupported(String feature, boolean supported)
    {
        if (supported)
            supportedFeatures.add(feature);
        else
            supportedFeatures.remove(feature);
    }

    public static void reset()
    {
        catalogue.clear();
        ownedPurchases.clear();
        supportedFeatures.clear();
        supportedFeatures.add(FeatureType.SUBSCRIPTIONS);
        launchedFlows.clear();
        queriedProductIds.clear();
        consumedTokens.clear();
        acknowledgedTokens.clear();
        flowResponseCode = BillingResponseCode.USER_CANCELED;
        lastClient = null;
    }
}
