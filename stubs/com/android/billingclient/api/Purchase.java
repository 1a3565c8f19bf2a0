/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

import java.util.List;

/** An owned purchase. The stand-in never has one: no purchase goes through here. */
public class Purchase {
	private final String sku;
	private final String purchaseToken;

	Purchase(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	/** Serves the 1.x shape (getResponseCode) and the 2.x shape (getBillingResult). */
	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public BillingResult getBillingResult() {
			return billingResult;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
