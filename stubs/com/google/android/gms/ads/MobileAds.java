// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.MobileAds):
// not served here; only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationCode) {
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd();
	}
}
