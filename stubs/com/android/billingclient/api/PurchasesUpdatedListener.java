/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

import java.util.List;

/** Serves the 1.x (int) and the 2.x (BillingResult) shape; the 2.x one hands on to 1.x. */
public interface PurchasesUpdatedListener {
	default void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
	}

	default void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		onPurchasesUpdated(billingResult.getResponseCode(), purchases);
	}
}
