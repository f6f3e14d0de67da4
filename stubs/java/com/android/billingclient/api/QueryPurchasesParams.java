// Stand-in for Google Play Billing's QueryPurchasesParams (the billing service cannot be reached here):
// the product type a purchases query asks for.
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    final String productType;

    private QueryPurchasesParams(String productType)
    {
        this.productType = productType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String productType = null;

        public Builder setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build()
        {
            // Null type allowed; the real builder throws.
            return new QueryPurchasesParams(productType);
        }
    }
}
