// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.AdSize):
// not served here; only the members this app calls.
package com.google.android.gms.ads;

public final class AdSize {

	/** Full screen width, height chosen from the screen. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
