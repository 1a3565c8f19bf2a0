/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

/** A product offered in the store: here only its id and type. */
public class SkuDetails {
	private final String sku;
	private final String type;

	SkuDetails(String sku, String type) {
		this.sku = sku;
		this.type = type;
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}
}
