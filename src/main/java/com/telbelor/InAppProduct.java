/*
 * Holds one store product's details; getType reports "subs" for a subscription and "inapp"
 * otherwise, and getSku returns the product id.
 */
package com.telbelor;

class InAppProduct {
		public boolean isSubscription;
		public String productId;
		public String price;
		public long priceAmountMicros;
		public String currencyIsoCode;

		public String storeName; // localized Store name
		public String storeDescription; // localized Store description

		public String getSku() { return productId; }

		String getType() {
			return isSubscription ? "subs" : "inapp";
		}
	}
