/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

/** Serves the 1.x (int) and the 2.x (BillingResult) shape; the 2.x one hands on to 1.x. */
public interface ConsumeResponseListener {
	default void onConsumeResponse(int responseCode, String purchaseToken) {
	}

	default void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		onConsumeResponse(billingResult.getResponseCode(), purchaseToken);
	}
}
