/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

/** Serves the 1.x (int) and the 2.x (BillingResult) shape; the client calls the 2.x one, which hands on to 1.x. */
public interface BillingClientStateListener {
	default void onBillingSetupFinished(int responseCode) {
	}

	default void onBillingSetupFinished(BillingResult billingResult) {
		onBillingSetupFinished(billingResult.getResponseCode());
	}

	void onBillingServiceDisconnected();
}
