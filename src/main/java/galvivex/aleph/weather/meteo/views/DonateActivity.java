/*
 * Donation screen that offers two paid in-app donations through Play Billing and a rewarded video
 * ad through Mobile Ads. onResume connects a billing client, caches the SkuDetails of both
 * donation products and passes purchases already owned to onPurchasesUpdated. The donation
 * preference clicks launch a billing flow only after those details are cached. A donation purchase
 * shows a thank-you toast and is then consumed. The video preference opens a progress dialog and
 * loads an ad; the ad callbacks dismiss that dialog and then either show the ad or toast a
 * failure.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;

public class DonateActivity extends PreferenceActivity implements PurchasesUpdatedListener, RewardedVideoAdListener {

	/**
	 * Every ad callback that dismisses the dialog also nulls it, so a second callback does not
	 * dismiss it again.
	 */
	private ProgressDialog progressDialog=null;
	private BillingClient billingClient = null;
	/**
	 * Filled by the SKU query that onResume starts. Until then they are null, and the matching
	 * click handler does nothing.
	 */
	private SkuDetails donation1Details = null;
	private SkuDetails donation5Details = null;
	private RewardedVideoAd rewardedVideoAd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, "DonateActivity", false, false, true);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_donate);
		try {
			// If this fails, rewardedVideoAd stays null, and loadRewardedAd turns that into the
			// failed-to-load path.
			rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			rewardedVideoAd.setRewardedVideoAdListener(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Preference prefVideo = findPreference("prefs_donate_video");
			if(null != prefVideo ) {
				prefVideo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The dialog is indeterminate and cancelable. The ad callbacks dismiss it,
						// not this handler.
						DonateActivity.this.progressDialog = ProgressDialog.show(DonateActivity.this, DonateActivity.this.getString(R.string.Loading_Ad), DonateActivity.this.getString( R.string.text_loading_please_wait), true, true );
						loadRewardedAd();
						return true;
					}
				});
			}
			Preference pref = findPreference("prefs_donate_5");
			if(null!=pref)
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						try {
							// If the client is not connected or the details have not arrived yet,
							// the click is ignored. Returning true still marks it as handled.
							if (billingClient != null
									&& donation5Details != null
									&& billingClient.isReady()) {
								BillingFlowParams.Builder fb = BillingFlowParams.newBuilder();
								fb.setSkuDetails(donation5Details);
								BillingFlowParams flowParams = fb.build();
								BillingResult responseCode = billingClient.launchBillingFlow(DonateActivity.this, flowParams);
								if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									handlePurchaseFailure();
								}
							}
						} catch (Throwable t) {
							WeatherApplication.logError("DonateActivity", "pf", t);
						}
						return true;
					}
				});
			Preference pref1 = findPreference("prefs_donate_1");
			if(null!=pref1)
				pref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							if(billingClient==null||donation1Details==null||!billingClient.isReady()) return true;

							BillingFlowParams.Builder fb = BillingFlowParams.newBuilder();
							fb.setSkuDetails(donation1Details);
							BillingFlowParams flowParams=fb.build();
							BillingResult responseCode = billingClient.launchBillingFlow(DonateActivity.this, flowParams);
							if(responseCode.getResponseCode()!= BillingClient.BillingResponseCode.OK) {
								handlePurchaseFailure();
							}
						} catch(Throwable t) {
							WeatherApplication.logError("DonateActivity", "pf", t);
						}
						return true;
					}
				});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void loadRewardedAd() {
		if (rewardedVideoAd == null) {
			// Going through the failure callback dismisses the progress dialog and shows the "not
			// available" toast, the same as a real load failure.
			onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}
		AdRequest ar = new AdRequest.Builder().build();
		rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", ar);
	}

	@Override
	protected void onDestroy() {
		try {
			if (rewardedVideoAd != null)
				rewardedVideoAd.destroy(this);
		} catch (Throwable t) {
			WeatherApplication.logError("DonateActivity", "de1", t);
		}
		super.onDestroy();

		try {
			if(billingClient!=null&&billingClient.isReady()){
				billingClient.endConnection();
				billingClient=null;
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			if (rewardedVideoAd != null)
				rewardedVideoAd.pause(this);
		} catch(Throwable t) {
			WeatherApplication.logError("DonateActivity", "pa0", t);
		}

		try {
			// The connection ends on every pause. onResume then finds the client not ready and
			// builds and connects a new one.
			if(billingClient!=null)
				billingClient.endConnection();
		} catch(Throwable t) {
			WeatherApplication.logError("DonateActivity", "pa3", t);
		}

		try {
			super.onPause();
		} catch(Throwable t) {
			WeatherApplication.logError("DonateActivity", "pae", t);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (rewardedVideoAd != null)
				rewardedVideoAd.resume(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Covers the first resume, when the client is null, and every resume after onPause ended
		// the connection.
		if (billingClient == null || !billingClient.isReady()) {
			BillingClient.Builder fb = BillingClient.newBuilder(this);
			// Play Billing requires enablePendingPurchases before build.
			fb.enablePendingPurchases();
			fb.setListener(this);
			billingClient= fb.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult responseCode) {
					if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						try {
							// The field is read again because onDestroy may have set it to null
							// while setup was running.
							if (billingClient == null)
								return;
							List<String> skuList = new ArrayList<>();
							skuList.add("galvivex.aleph.weather.donation1");
							skuList.add("galvivex.aleph.weather.donation5");
							SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
							params.setSkusList(skuList);
							params.setType("inapp");
							// Results arrive asynchronously, so the donation details can still be
							// null when the purchase check below runs or when the user taps.
							billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
									if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
										return;
									}
									if (skuDetailsList == null || skuDetailsList.isEmpty()) {
										return;
									}
									// Each result is matched by product id. The loop stops once
									// donation5 is stored.
									for (SkuDetails skuDetails : skuDetailsList) {
										if (skuDetails.getSku().equals("galvivex.aleph.weather.donation1")) {
											donation1Details = skuDetails;
										} else if(skuDetails.getSku().equals("galvivex.aleph.weather.donation5")) {
											donation5Details = skuDetails;
											return;
										}
									}
								});
							// Synchronous lookup of owned purchases. A donation that was bought
							// but not yet consumed is thanked and consumed on the next resume.
							Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
							if(purchasesResult==null){
								return;
							}
							onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
						} catch (Throwable t) {
							WeatherApplication.logError("DonateActivity", "bsc", t);
						}
					}
				}

				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Non-OK results, such as a cancelled purchase, and null lists are ignored.
		if(billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK||purchases==null) return;
		for(Purchase p:purchases) {
			// Because of the break, only the first donation purchase in the list is handled in one
			// call.
			if(p.getSku().equals("galvivex.aleph.weather.donation1")||p.getSku().equals("galvivex.aleph.weather.donation5")) {
				final Purchase purchase = p;
				final ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
				consumeParams.setPurchaseToken(purchase.getPurchaseToken());
				// The thank-you toast appears before consumption finishes. purchaseListener
				// ignores the consume result.
				handlePurchaseSuccess();
				// Consuming the purchase lets the same donation product be bought again.
				billingClient.consumeAsync(consumeParams.build(), purchaseListener);
				break;
			}
		}
	}

	ConsumeResponseListener purchaseListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		}
	};

	private void handlePurchaseSuccess() {
		Toast.makeText(this, getString(R.string.text_Thank_you), Toast.LENGTH_LONG).show();
	}

	private void handlePurchaseFailure() {
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		// A reward only shows the thank-you toast; nothing is stored.
		Toast.makeText(this, getString(R.string.text_Thank_you), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	@Override
	public void onRewardedVideoAdClosed() {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int reason) {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		Toast.makeText(this, getString(R.string.Video_ads_not_available), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
		// Once the ad has loaded and the dialog is gone, the ad is shown at once.
		rewardedVideoAd.show();
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}

	@Override
	public void onRewardedVideoCompleted() {

	}
}
