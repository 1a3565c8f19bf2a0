// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.reward.RewardedVideoAd):
// not served here; only the members this app calls. An ad network with nothing to show: each
// load reports "no fill" to the listener on the main thread, as the SDK does, and no ad is
// ever loaded, shown or rewarded.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

	private RewardedVideoAdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/** Nothing was loaded, so there is nothing to show. */
	public void show() {
	}

	public void pause(Context context) {
	}

	public void resume(Context context) {
	}

	public void destroy(Context context) {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
