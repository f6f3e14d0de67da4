// Stand-in for Google Play Billing's ProductDetails (the billing service cannot be reached here):
// made only from a product a test put in the catalogue with BillingClient.addProduct.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails
{
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String description,
                   String formattedPrice, long priceAmountMicros, String currencyCode, String offerToken)
    {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        // A subscription gets exactly one offer with one pricing phase made from the given price,
        // whereas library product details can carry several offers and phases, and a library
        // pricing phase also has a billing period and recurrence mode that this stub lacks.
        if (BillingClient.ProductType.SUBS.equals(productType))
        {
            List<PricingPhase> phases = new ArrayList<>();
            phases.add(new PricingPhase(formattedPrice, priceAmountMicros, currencyCode));
            subscriptionOfferDetails = new ArrayList<>();
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(offerToken, new PricingPhases(phases)));
            oneTimePurchaseOfferDetails = null;
        }
        else
        {
            subscriptionOfferDetails = null;
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode);
        }
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return subscriptionOfferDetails;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return oneTimePurchaseOfferDetails;
    }

    public static final class SubscriptionOfferDetails
    {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases)
        {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken()
        {
            return offerToken;
        }

        public PricingPhases getPricingPhases()
        {
            return pricingPhases;
        }
    }

    public static final class PricingPhases
    {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList)
        {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList()
        {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase
    {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
        {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }

        public long getPriceAmountMicros()
        {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode()
        {
            return priceCurrencyCode;
        }
    }

    /**
     * Extends PricingPhase here to share its getters; in the library these are separate classes.
     */
    public static final class OneTimePurchaseOfferDetails extends PricingPhase
    {
        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
        {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    @Override
    public String toString()
    {
        return "ProductDetails{" + productId + ", " + productType + "}";
    }
}
