// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.AdRequest):
// not served here; only the members this app calls. No ad network is reachable, so a request
// never fills.
package com.google.android.gms.ads;

public final class AdRequest {

	/** Something happened internally; for instance, an invalid response was received. */
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;

	/** The ad request was fine, but no ad was returned because of a lack of ad inventory. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
