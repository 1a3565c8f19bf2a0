// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.AdView):
// not served here; only the members this app calls. An ad network with nothing to show: the
// banner loads no ad and stays an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/** No ad inventory: nothing is loaded and the view stays empty. */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
