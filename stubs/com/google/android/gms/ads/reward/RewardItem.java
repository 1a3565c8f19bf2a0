// Stand-in for Google Play services' Mobile Ads SDK (com.google.android.gms.ads.reward.RewardItem):
// not served here; only the members this app calls.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
