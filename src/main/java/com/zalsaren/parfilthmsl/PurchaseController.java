/*
 * Wraps the Play Billing client for a native layer that receives every result as a JSON event
 * through Callback.SendMessage. InitPurchases parses a JSON product config and connects. Once
 * setup succeeds, QueryProducts asks for details of every configured id, prefixed with skuBegin,
 * and caches them in allProducts under the last dot-separated segment. startPurchase launches the
 * flow for a cached product, and results come back through PurchasesUpdated and purchaseResult,
 * which consume or acknowledge purchases before _NativePurchaseResult reports them.
 * restorePurchases reuses purchaseResult with restore set and merges the per-type answers into one
 * restore status. Status codes used throughout are 0 purchased, 1 error, 2 canceled and 3 pending.
 */
package com.zalsaren.parfilthmsl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PurchaseController
{
    private static final String TAG = "NE-PRC";

    ///////////////////////////////////////////////////////////
    private static String m_obfuscatedAccountId = "";
    /**
     * Prefix joined directly in front of each config key to form the store product id, so it must
     * end with its own separator. InitPurchases replaces it only when given a non-empty value.
     */
    private static String skuBegin = "com.zalsaren.parfilthmsl.";
    /**
     * Parsed in InitPurchases; each key is a short product name whose object may hold boolean
     * "subscription" and "consumable" flags. While it is null, IsConsumable answers true and
     * IsSubscription falls back to false.
     */
    private JSONObject purchasesConfig;
    ///////////////////////////////////////////////////////////

    private HashMap<String, ProductDetails> allProducts = new HashMap<>();

    private boolean billingInitialized = false;
    private boolean billingAvailable = false;
    private boolean productInfoReceived = false;
    /**
     * Set only after setup succeeds and the SUBSCRIPTIONS feature check passes; QueryProducts
     * drops subscription ids while it is false.
     */
    private boolean areSubscriptionsSupported = false;

    private BillingClient mBillingClient = null;
    /**
     * True between a successful billing setup and a service disconnect; startPurchase and
     * restorePurchases refuse to work while it is false.
     */
    public boolean _billing_initialize_succeeded = false;
    /**
     * Id passed to the latest startPurchase, used as the product id when a success arrives without
     * one; _NativePurchaseResult empties it after every report.
     */
    private String productIdAlready = "";

    // Product info
    private ArrayList<QueryProductDetailsParams.Product> mProductList = new ArrayList<QueryProductDetailsParams.Product>();
    /**
     * Both lists are filled by QueryProducts and never cleared here; restorePurchases decides
     * which product types to query by whether each list is non-empty.
     */
    private ArrayList<QueryProductDetailsParams.Product> mSubscribeList = new ArrayList<QueryProductDetailsParams.Product>();

    /**
     * Sends the merged restore outcome ("ok", "empty" or "failed" from the callers shown) as the
     * "result" field of the internal restore event; JSON errors go to MainActivity.Catch instead
     * of being thrown.
     */
    public static void NativeRestorePurchasesResult(String result)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result);
            Callback.SendMessage("Event_Purchase_Restore_Internal", jsonObject);
        }
        catch (Exception e)
        {
            MainActivity.Catch(TAG, "NativeRestorePurchasesResult", e);
        }
    }

    /**
     * Copies display price, amount and currency code into the given JSON, with amount derived from
     * micros, so 1990000 micros becomes 1.99. For subscriptions the first offer that has a pricing
     * phase wins and only its first phase is read. "token" is written for each offer tried, so it
     * ends as the token of the offer that supplied the price. A null product or no price leaves
     * these fields absent and logs an error.
     */
    private void fillProductPrice(JSONObject _product, String product_id, ProductDetails product)
    {
        try
        {
            boolean found_price = false;
            if(product != null)
            {
                if(IsSubscription(product))
                {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = product.getSubscriptionOfferDetails();
                    if(subscriptionOfferDetailsList != null)
                    {
                        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList)
                        {
                            _product.put("token", subscriptionOfferDetails.getOfferToken());
                            ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                            if(pricingPhases != null)
                            {
                                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                                if(pricingPhaseList != null)
                                {
                                    for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList)
                                    {
                                        _product.put("price", pricingPhase.getFormattedPrice());
                                        _product.put("amount", (double) pricingPhase.getPriceAmountMicros() / 1000000.d);
                                        _product.put("currency", pricingPhase.getPriceCurrencyCode());
                                        found_price = true;
                                        break;
                                    }
                                }
                            }
                            // Stops at the first offer that produced a price; otherwise later
                            // offers would overwrite the fields.
                            if(found_price)
                                break;
                        }
                    }
                }
                else
                {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
                    if(offerDetails != null)
                    {
                        _product.put("currency", offerDetails.getPriceCurrencyCode());
                        _product.put("amount", (double) offerDetails.getPriceAmountMicros() / 1000000.d);
                        _product.put("price", offerDetails.getFormattedPrice());
                        found_price = true;
                    }
                }
            }

            if(!found_price)
                NELog.e(TAG, "No prices for product " + product_id);
        }
        catch (Exception e)
        {
            MainActivity.Catch(TAG, "fillProductPrice", e);
        }
    }

    /**
     * Builds and sends the purchase-finished event. Status 0 with an empty id falls back to the id
     * remembered by startPurchase; if none is remembered the status becomes 1, because a success
     * with no product cannot be reported. The remembered id is cleared either way, so it serves
     * one report only. Price fields are added from cached details when the product is known.
     */
    private void _NativePurchaseResult(String product_id, String transaction_id, int status, boolean result, boolean restore, String orderId, String signature, String originalJson, long purchase_time)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            String id = product_id;
            if(id.isEmpty() && status == 0)
            {
                if(productIdAlready.isEmpty())
                    status = 1;
                else
                    id = productIdAlready;
            }
            productIdAlready = "";

            jsonObject.put("result", status == 0);
            // Both spellings carry the same flag, so either key can be read.
            jsonObject.put("canceled", status == 2);
            jsonObject.put("cancelled", status == 2);
            jsonObject.put("id", id);
            jsonObject.put("product_id", id);
            jsonObject.put("transaction_id", transaction_id);
            jsonObject.put("restore", restore);
            jsonObject.put("status", status);
            jsonObject.put("onInit", result);
            // True only for a successful purchase of a product that IsSubscription classes as a
            // subscription.
            jsonObject.put("subscrube", status == 0 && IsSubscription(id));

            jsonObject.put("orderId", orderId);
            jsonObject.put("signature", signature);
            jsonObject.put("originalJson", originalJson);
            // Purchase time arrives in milliseconds and is sent in whole seconds, so 5999 becomes
            // 5.
            jsonObject.put("purchase_time", purchase_time / 1000L);

            ProductDetails product = getProductDetails(id);
            fillProductPrice(jsonObject, id, product);

            Callback.SendMessage("Event_Purchase_Finished_Internal", jsonObject);
        }
        catch (Exception e)
        {
            MainActivity.Catch(TAG,"_NativePurchaseResult", e);
        }
    }

    PurchaseController()
    {
        NELog.d(TAG, "Create instance");
    }

    /**
     * Ends the billing connection and drops the client; a later InitPurchases builds a new one.
     */
    public void onDestroy()
    {
        if (mBillingClient != null)
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Lookup is by the last dot segment, so a full store id and its short name find the same
     * entry.
     */
    public ProductDetails getProductDetails(String product_id)
    {
        return allProducts.get(getPostfixProduct(product_id));
    }

    /**
     * Opens the billing flow for a product already cached by a details response; the outcome
     * arrives later through PurchasesUpdated. The map is keyed by short name, so product_id is
     * looked up as given. Every failure path here reports status 1 at once, which also clears the
     * remembered id set below.
     */
    public void startPurchase(String product_id)
    {
        NELog.d(TAG,"startPurchase: " + product_id);

        // Stored before any check, so a success update that lacks a product id can still be
        // matched to this request.
        productIdAlready = product_id;
        if (_billing_initialize_succeeded)
        {
            try
            {
                ProductDetails product = allProducts.get(product_id);
                if (product != null)
                {
                    ArrayList<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<BillingFlowParams.ProductDetailsParams>();

                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
                    boolean isSubscribe = IsSubscription(product);
                    if(isSubscribe)
                    {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = product.getSubscriptionOfferDetails();
                        if(subscriptionOfferDetails != null)
                        {
                            // Only the first subscription offer's token is used; the loop exits
                            // after one pass.
                            for(ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : subscriptionOfferDetails)
                            {
                                builder.setOfferToken(subscriptionOfferDetail.getOfferToken());
                                break;
                            }
                        }
                    }
                    productList.add(builder.build());

                    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList);
                    if(!m_obfuscatedAccountId.isEmpty() && isSubscribe)
                        flowParamsBuilder.setObfuscatedAccountId(m_obfuscatedAccountId);
                    BillingFlowParams flowParams = flowParamsBuilder.build();

                    mBillingClient.launchBillingFlow(MainActivity.getInstance(), flowParams);
                }
                else
                {
                    NELog.e(TAG, "no product with id: " + product_id);
                    _NativePurchaseResult(product_id, "", 1, false, false, "", "", "", 0L);
                }
            }
            catch (Exception e)
            {
                MainActivity.Catch(TAG,"startPurchase", e);
                _NativePurchaseResult(product_id, "", 1, false, false, "", "", "", 0L);
            }
        }
        else
        {
            NELog.e(TAG,"startPurchase: not initialized");
            _NativePurchaseResult(product_id,"", 1,false,false, "", "", "", 0L);
        }
    }

    /**
     * Returns the text after the last dot: "a.b.coins" yields "coins", a name without dots comes
     * back unchanged, and one ending in a dot yields an empty string. A null argument throws.
     */
    public final String getPostfixProduct(String product)
    {
        int pos = product.indexOf(".");
        while (pos != -1)
        {
            product = product.substring(pos+1);
            pos = product.indexOf(".");
        }
        return product;
    }

    /**
     * Turns a billing response code into its constant name for logs; unknown codes fall back to
     * the number as text.
     */
    private String brc2s(int code)
    {
        switch (code)
        {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "NETWORK_ERROR";
            default: return String.valueOf(code);
        }
    }

    /**
     * Reports success for the first product of the purchase. The purchase token is passed as the
     * transaction id, along with the order id, signature and raw JSON.
     */
    private void onRealPurchased(Purchase purchase, boolean restore)
    {
        _NativePurchaseResult(getPostfixProduct(purchase.getProducts().get(0)), purchase.getPurchaseToken(), 0,
                false, restore, purchase.getOrderId(), purchase.getSignature(), purchase.getOriginalJson(), purchase.getPurchaseTime());
    }

    /**
     * Takes the final status from the purchase state, which overrides the billing code passed in.
     * PURCHASED gives 0 even if result was 1, PENDING gives 3, and UNSPECIFIED keeps 2 for a
     * cancel and otherwise gives 1. Any other state value leaves result as passed. Only the first
     * product id of the purchase is considered.
     */
    private void purchaseResult(Purchase purchase, int result, boolean restore)
    {
        String productId = purchase.getProducts().get(0);
        NELog.i(TAG,"purchaseResult = " + productId + "; getPurchaseState = " + purchase.getPurchaseState());

        long purchaseTime = purchase.getPurchaseTime();

        int real_purchase_state = purchase.getPurchaseState();
        String transaction_id = purchase.getPurchaseToken();

        switch (real_purchase_state)
        {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                NELog.i(TAG, "PurchaseState UNSPECIFIED_STATE");
                if (result == 2) // user canceled
                    result = 2;
                else
                    result = 1; // errored
                break;
            case Purchase.PurchaseState.PURCHASED:
                NELog.i(TAG, "PurchaseState PURCHASED");
                result = 0; // purchased
                break;

            case Purchase.PurchaseState.PENDING:
                NELog.i(TAG, "PurchaseState PENDING");
                result = 3; // pending
                break;
        }
        // Consumable products are consumed so they can be bought again, and success is reported
        // only after consumption succeeds. Other products are acknowledged if still
        // unacknowledged, and success is reported at once without waiting for that answer.
        if (result == 0)
        {
            if (IsConsumable(productId))
            {
                NELog.i(TAG, "consumePurchase purchaseToken: "  + transaction_id);
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(transaction_id).build();
                ConsumeResponseListener listener =
                        new ConsumeResponseListener()
                        {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String transaction_id)
                            {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    NELog.i(TAG, "consumePurchase OK");
                                    onRealPurchased(purchase, restore);
                                }
                                else
                                {
                                    NELog.i(TAG, "consumePurchase failed. " + format(billingResult));
                                    // A failed consumption is reported as error 1 with the token
                                    // and purchase time, and without order id, signature or raw
                                    // JSON.
                                    _NativePurchaseResult(getPostfixProduct(productId), transaction_id, 1, false, restore, "", "", "", purchaseTime);
                                }
                            }
                        };

                mBillingClient.consumeAsync(consumeParams, listener);
            }
            else
            {
                if (!purchase.isAcknowledged())
                {
                    NELog.i(TAG, "acknowledgePurchase: " + productId);
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transaction_id).build();
                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                        {
                            // The acknowledgement result is only logged; it does not change what
                            // is reported.
                            NELog.i(TAG, "onAcknowledgePurchaseResponse. " + format(billingResult));
                        }
                    };
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                }
                onRealPurchased(purchase, restore);
            }
        }
        else
            _NativePurchaseResult(getPostfixProduct(productId), transaction_id, result, false, restore, "", "", "", purchaseTime);
    }

    // Called when IAB billing service is initialized
    private void QueryProducts()
    {
        // Nothing is queried without a parsed config.
        if(purchasesConfig == null)
        {
            NELog.e(TAG, "QueryProducts: purchasesConfig is null");
            return;
        }

        NELog.d(TAG,"QueryProducts");
        String product_id;
        Iterator<String> iterator = purchasesConfig.keys();
        while(iterator.hasNext())
        {
            product_id = iterator.next();

            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            builder.setProductId(skuBegin + product_id);
            // Subscription ids are left out altogether when the feature check failed, so they
            // never reach allProducts or restore queries.
            if(IsSubscription(product_id))
            {
                if (areSubscriptionsSupported)
                {
                    mSubscribeList.add(builder.setProductType(BillingClient.ProductType.SUBS).build());
                }
            }
            else
            {
                mProductList.add(builder.setProductType(BillingClient.ProductType.INAPP).build());
            }
        }

        QueryProductsTmp queryProductsTmp = new QueryProductsTmp();
        // The count is set before either request is sent, so the first response to return cannot
        // bring it to zero while the second is still pending. With in-app and subscription ids
        // both present it is 2, and the ready event fires on the second response.
        queryProductsTmp.requestsCount = (mProductList.size() > 0 ? 1 : 0) + (mSubscribeList.size() > 0 ? 1 : 0);
        if(mProductList.size() > 0)
            queryProductsTmp.QueryProducts(PurchaseController.this, mBillingClient, mProductList);
        if(mSubscribeList.size() > 0)
            queryProductsTmp.QueryProducts(PurchaseController.this, mBillingClient, mSubscribeList);
    }

    /**
     * Tracks one batch of up to two asynchronous requests, one per product type. requestsCount
     * holds how many answers are still due, and queryHistoryStatus holds the merged restore status
     * so far, empty until the first answer.
     */
    private class QueryProductsTmp
    {
        public int requestsCount = 0;

        public String queryHistoryStatus = "";

        public void QueryProducts(PurchaseController controller, BillingClient billingClient, ArrayList<QueryProductDetailsParams.Product> queryProduct)
        {
            // Captured so the anonymous listener can hand this batch object back to the
            // controller, whose handler decrements its counter.
            QueryProductsTmp purchases_tmp = this;

            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(queryProduct).build(),
                    new ProductDetailsResponseListener()
                    {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList)
                        {
                            controller.handleProductDetailsResponse(billingResult, productDetailsList, purchases_tmp);
                        }
                    }
            );
        }

        public void QueryPurchases(PurchaseController controller, BillingClient billingClient, String type)
        {
            QueryProductsTmp purchases_tmp = this;

            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                    new PurchasesResponseListener()
                    {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list)
                        {
                            controller.handlePurchaseHistoryResponse(billingResult, list, purchases_tmp);
                        }
                    }
            );
        }

        /**
         * Merges one restore answer into the batch status and reports it when the last answer
         * arrives. The first status is kept as given; after that, "ok" overrides anything and
         * "failed" overrides "empty". INAPP "empty" then SUBS "failed" ends as "failed", while
         * "ok" then "failed" stays "ok".
         */
        public void handlePurchaseHistoryResponse(String status)
        {
            requestsCount--;

            if(queryHistoryStatus.isEmpty())
            {
                queryHistoryStatus = status;
            }
            else if (queryHistoryStatus != status)
            {
                if (status.equals("ok"))
                    queryHistoryStatus = "ok";
                else if (status.equals("failed") && queryHistoryStatus.equals("empty"))
                    queryHistoryStatus = "failed";
            }

            if(requestsCount == 0)
                NativeRestorePurchasesResult(queryHistoryStatus);
        }
    }

    /**
     * On OK, caches each returned product under its short name and sends an add-product event with
     * name, full id, title, description and price fields. The batch counter is decremented on
     * failure as well, so the ready event still fires once the last request answers.
     */
    public void handleProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList, QueryProductsTmp queryProducts)
    {
        try
        {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                NELog.i(TAG, "handleProductDetailsResponse");
                for (final ProductDetails productDetails : productDetailsList)
                {
                    String product_name = productDetails.getProductId();
                    String postfixname = getPostfixProduct(product_name);

                    JSONObject _product = new JSONObject();
                    _product.put("name", postfixname);
                    _product.put("productId", product_name);
                    _product.put("title", productDetails.getTitle());
                    _product.put("description", productDetails.getDescription());
                    fillProductPrice(_product, product_name, productDetails);

                    NELog.i(TAG, "add product id = " + product_name);

                    allProducts.put(postfixname, productDetails);

                    Callback.SendMessage("Event_Purchase_AddProduct", _product);
                }
            }
            else
                NELog.i(TAG, "queryProductDetailsAsync failed. code = " + brc2s(billingResult.getResponseCode()));

            if((--queryProducts.requestsCount) == 0)
                Callback.SendMessage("Event_Purchase_ProductInformationReady", null);

        }
        catch (Exception e)
        {
            MainActivity.Catch(TAG,"handleProductDetailsResponse", e);
        }
    }

    /**
     * Maps the billing code to a status: OK and ITEM_ALREADY_OWNED become 0, USER_CANCELED becomes
     * 2 and any other code 1. Each purchase in the list is then resolved by purchaseResult, whose
     * purchase state can override this status.
     */
    public void PurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list, boolean restore)
    {
        NELog.i(TAG,"PurchasesUpdated. " + format(billingResult) + "; purchases = " + list);

        try
        {
            int result = 0;
            switch (billingResult.getResponseCode())
            {
                case BillingClient.BillingResponseCode.OK:
                    result = 0;
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    result = 2;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    result = 0;
                    break;
                default: result = 1;
            }
            // An empty list outside restore is reported as a cancel or else an error, never as a
            // success.
            if(list == null || list.isEmpty())
            {
                if(!restore)
                    _NativePurchaseResult("","",result == 2 ? 2 : 1,false, restore,"","","",0);
            }
            else
            {
                for(Purchase purchase : list)
                    purchaseResult(purchase, result, restore);
            }
        }
        catch (Exception e)
        {
            MainActivity.Catch(TAG,"onPurchasesUpdated", e);
            // Only a non-restore update reports an error here.
            if(!restore)
                _NativePurchaseResult("","",1,false, restore,"","","",0L);
        }
    }

    /**
     * Defaults to true: a missing config, a missing entry or a value that is not boolean all yield
     * consumable. An explicit "consumable" flag wins; without one, a true "subscription" flag
     * makes the product non-consumable.
     */
    private boolean IsConsumable(String product_name)
    {
        boolean res = true;
        JSONObject _product = null;
        if(purchasesConfig != null)
        {
            try
            {
                product_name = getPostfixProduct(product_name);
                // getJSONObject throws for an absent key, and the catch turns that into true.
                _product = purchasesConfig.getJSONObject(product_name);
                if(_product != null)
                {
                    if(_product.has("consumable"))
                        res = _product.getBoolean("consumable");
                    else if (_product.has("subscription") && _product.getBoolean("subscription"))
                        res = false;
                }
            }
            catch (Exception e)
            {
                res = true;
            }
        }

        return res;
    }

    /**
     * Prefers the type from fetched product details. Before details arrive it falls back to the
     * config's "subscription" flag, and to false when the config is missing, has no entry or the
     * value is not boolean.
     */
    private boolean IsSubscription(String product_name)
    {
        product_name = getPostfixProduct(product_name);

        ProductDetails product = allProducts.get(product_name);
        if(product != null)
            return IsSubscription(product);

        boolean res = false;
        JSONObject _product = null;
        if(purchasesConfig != null)
        {
            try
            {
                _product = purchasesConfig.getJSONObject(product_name);
                if(_product != null)
                {
                    if(_product.has("subscription"))
                        res = _product.getBoolean("subscription");
                }
            }
            catch (Exception _e)
            {

            }}

        return res;
    }

    private boolean IsSubscription(ProductDetails product)
    {
        // Compares the reported product type with the SUBS type constant.
        return product.getProductType().equals(BillingClient.ProductType.SUBS);
    }

    /**
     * Sets the prefix and config, then replaces any existing billing client with a new one and
     * connects. A config that fails to parse is logged, and the connection still goes ahead. On
     * setup success the initialized flag is set and subscription support is checked before
     * QueryProducts runs, so areSubscriptionsSupported is known when QueryProducts reads it.
     */
    public final void InitPurchases(final String new_skuBegin, final String purchasesConfigs)
    {
        try
        {
            if(new_skuBegin != null && !new_skuBegin.isEmpty())
                skuBegin = new_skuBegin;

            purchasesConfig = new JSONObject(purchasesConfigs);
        }
        catch (Exception e)
        {
            MainActivity.Catch(TAG,"InitPurchases", e);
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
            {
                NELog.d(TAG, "onPurchasesUpdated");
                PurchasesUpdated(billingResult, list, false);
            }
        };

        // The previous connection is ended so only one client stays live and the old listener
        // stops getting updates.
        if (mBillingClient != null)
            mBillingClient.endConnection();
        // Pending purchases are enabled on the builder; they later reach purchaseResult with state
        // PENDING and are reported as status 3.
        mBillingClient = BillingClient.newBuilder(MainActivity.getInstance())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    _billing_initialize_succeeded = true;
                    NELog.d(TAG, "onBillingSetupFinished");

                    BillingResult featureSupportedResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                    if (featureSupportedResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        areSubscriptionsSupported = true;
                    }
                    else
                    {
                        NELog.w(TAG,"areSubscriptionsSupported -> Failed: "+format(featureSupportedResult));
                    }

                    // Enumerate all items
                    QueryProducts();
                }
                else
                    NELog.e(TAG,"onServiceConnected failed. " + format(billingResult));
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // After a disconnect, purchases and restores are refused until a new setup
                // succeeds; nothing here reconnects.
                _billing_initialize_succeeded = false;
                NELog.d(TAG, "onServiceDisconnected _billing_initialize_succeeded: "+_billing_initialize_succeeded);
            }
        });
    }

    /**
     * Queries owned purchases for each product type that had ids queried at setup, and each
     * returned purchase goes through purchaseResult with restore set. When neither type qualifies,
     * or billing is not set up, "failed" is reported at once.
     */
    public void restorePurchases()
    {
        NELog.d(TAG,"restorePurchases");

        if(_billing_initialize_succeeded)
        {
            QueryProductsTmp queryProductsTmp = new QueryProductsTmp();
            queryProductsTmp.requestsCount = (mProductList.size() > 0 ? 1 : 0) + (mSubscribeList.size() > 0 ? 1 : 0);

            if (mProductList.size() > 0)
                queryProductsTmp.QueryPurchases(PurchaseController.this, mBillingClient, BillingClient.ProductType.INAPP);

            if (mSubscribeList.size() > 0)
                queryProductsTmp.QueryPurchases(PurchaseController.this, mBillingClient, BillingClient.ProductType.SUBS);

            if(queryProductsTmp.requestsCount == 0)
                NativeRestorePurchasesResult("failed");
        }
        else
        {
            NELog.d(TAG, "restorePurchases failed. service not initialized");
            NativeRestorePurchasesResult("failed");
        }
    }
    /**
     * Routes one per-type answer. OK with purchases reprocesses each one as restored and counts as
     * "ok", OK with none counts as "empty", and any other code counts as "failed".
     */
    private void handlePurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecords, QueryProductsTmp queryProductsTmp)
    {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            if (purchaseHistoryRecords != null && !purchaseHistoryRecords.isEmpty())
            {
                NELog.d(TAG, "onPurchaseHistoryResponse ok");
                for(Purchase purchase : purchaseHistoryRecords)
                    purchaseResult(purchase, 0, true);

                queryProductsTmp.handlePurchaseHistoryResponse("ok");
            }
            else
            {
                NELog.d(TAG, "onPurchaseHistoryResponse empty");
                queryProductsTmp.handlePurchaseHistoryResponse("empty");
            }
        }
        else
        {
            NELog.d(TAG, "onPurchaseHistoryResponse failed. " + format(billingResult));
            queryProductsTmp.handlePurchaseHistoryResponse("failed");
        }
    }

    /**
     * Consumes a purchase by its token and sends a reset event with the token and "ok" or
     * "failed". An empty token does nothing and sends no event.
     */
    public void resetPurchase(final String transaction_id)
    {
        if(transaction_id.compareTo("") != 0)
        {
            NELog.i(TAG,"resetPurchase purchaseToken:" + transaction_id);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(transaction_id).build();
            ConsumeResponseListener listener =
                    new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String _transaction_id)
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("transaction_id", _transaction_id);
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    jsonObject.put("result", "ok");
                                else
                                    jsonObject.put("result", "failed");

                                Callback.SendMessage("Event_Purchase_Reset", jsonObject);
                            }
                            catch (Exception e)
                            {
                                MainActivity.Catch(TAG,"resetPurchase", e);
                            }
                        }
                    };

            mBillingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Opens the Play Store subscriptions page for a cached product, using its full store id and
     * this app's package name; unknown ids are only logged.
     */
    public void goToProduct(String product_id)
    {
        ProductDetails productDetails = getProductDetails(product_id);
        if (productDetails != null)
        {
            MainActivity.openURL("https://play.google.com/store/account/subscriptions?sku=" + productDetails.getProductId() + "&package=" + MainActivity.getInstance().getPackageName());
        }
        else
            NELog.e(TAG,"goToProduct: no product for id '" + product_id + "'");
    }

    /**
     * Gives log text such as "code = OK", with the debug message in parentheses when there is one.
     */
    @NonNull
    private String format(@Nullable BillingResult billingResult)
    {
        if(billingResult == null)
            return "<null>";

        int code = (billingResult.getResponseCode());
        String debugMessage = billingResult.getDebugMessage();
        if(debugMessage != null && !debugMessage.isEmpty())
            return "code = " + brc2s(code) + " ( " + debugMessage + " )";
        else
            return "code = " + brc2s(code);
    }

    /**
     * Stored statically and read by startPurchase when it builds a subscription flow.
     */
    public static void setObfuscatedAccountId(String obfuscatedAccountId)
    {
        m_obfuscatedAccountId = obfuscatedAccountId;
    }

    public static String getSkuBegin()
    {
        return skuBegin;
    }

}
