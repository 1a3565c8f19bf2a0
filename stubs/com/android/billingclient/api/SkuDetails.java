/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

/** A product offered in the store: here only its id. */
public class SkuDetails {
	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
