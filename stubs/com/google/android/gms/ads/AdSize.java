// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.AdSize):
// not served here; only the members this app calls.
package com.google.android.gms.ads;

public final class AdSize {

	/** Full screen width, height chosen from the screen (-1 and -2 as in the SDK). */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
