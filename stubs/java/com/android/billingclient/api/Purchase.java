// Stand-in for Google Play Billing's Purchase (the billing service cannot be reached here):
// made only by a test's own call to BillingClient.addPurchase; unsigned.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    boolean acknowledged;
    private final long purchaseTime;

    Purchase(String productId, String productType, String purchaseToken, String orderId,
             int purchaseState, boolean acknowledged, long purchaseTime)
    {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts()
    {
        List<String> products = new ArrayList<>();
        products.add(productId);
        return products;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public String getSignature()
    {
        // Always an empty string here, whereas the library returns the signature Play sent with
        // the purchase.
        return "";
    }

    public String getOriginalJson()
    {
        // Builds the JSON from the fields given to addPurchase, whereas the library returns the
        // JSON text Play sent, which carries more fields.
        try
        {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("purchaseToken", purchaseToken);
            json.put("acknowledged", acknowledged);
            return json.toString();
        }
        catch (Exception e)
        {
            return "{}";
        }
    }

    @Override
    public String toString()
    {
        return "Purchase" + getOriginalJson();
    }
}
