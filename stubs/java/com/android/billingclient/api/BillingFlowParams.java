// Stand-in for Google Play Billing's BillingFlowParams (the billing service cannot be reached
// here): holds what a purchase flow was asked for, so BillingClient can record it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class BillingFlowParams
{
    final List<ProductDetailsParams> productDetailsParamsList;
    final String obfuscatedAccountId;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList, String obfuscatedAccountId)
    {
        this.productDetailsParamsList = productDetailsParamsList;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private String obfuscatedAccountId = null;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list)
        {
            productDetailsParamsList = new ArrayList<>(list);
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId)
        {
            obfuscatedAccountId = accountId;
            return this;
        }

        /**
         * This build accepts an empty product list, and ProductDetailsParams.build accepts null
         * details; the library's builders throw an exception for these.
         */
        public BillingFlowParams build()
        {
            return new BillingFlowParams(productDetailsParamsList, obfuscatedAccountId);
        }
    }

    public static class ProductDetailsParams
    {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken)
        {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private ProductDetails productDetails = null;
            private String offerToken = null;

            public Builder setProductDetails(ProductDetails productDetails)
            {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken)
            {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
