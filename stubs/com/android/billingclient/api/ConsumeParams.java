/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

public class ConsumeParams {
	String purchaseToken;

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final ConsumeParams params = new ConsumeParams();

		public Builder setPurchaseToken(String purchaseToken) {
			params.purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			return params;
		}
	}
}
