/* Stand-in for Google Play Billing Library (com.android.billingclient): not served here; only the members this app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A billing client with no store behind it. It connects, lists the products asked for, owns no
 * purchase, and every billing flow ends at once with BILLING_UNAVAILABLE, so nothing is ever paid.
 * It serves the 1.x calls (int codes) and the 2.x calls (BillingResult) the app makes.
 */
public class BillingClient {

	/** 1.x response codes. */
	public interface BillingResponse {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_NOT_OWNED = 8;
	}

	/** 2.x response codes (same values). */
	public interface BillingResponseCode extends BillingResponse {
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	public static class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesListener;
	private boolean ready = false;

	private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	private static BillingResult result(int code) {
		return new BillingResult(code);
	}

	public boolean isReady() {
		return ready;
	}

	/** Connects on the main thread's next turn, as the library answers asynchronously. */
	public void startConnection(final BillingClientStateListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ready = true;
				listener.onBillingSetupFinished(result(BillingResponse.OK));
			}
		});
	}

	public void endConnection() {
		ready = false;
	}

	/**
	 * No store is reachable, so the flow never starts: BILLING_UNAVAILABLE, nothing is bought.
	 * The answer has the shape the caller expects: an Integer for the 1.x params (setSku), a
	 * BillingResult for the 2.x params (setSkuDetails).
	 */
	@SuppressWarnings("unchecked")
	public <T> T launchBillingFlow(Activity activity, BillingFlowParams params) {
		int code = ready ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.SERVICE_DISCONNECTED;
		if (params.skuDetails == null)
			return (T)Integer.valueOf(code);
		return (T)result(code);
	}

	/** Nothing is owned: an empty list. */
	public Purchase.PurchasesResult queryPurchases(String skuType) {
		int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
		return new Purchase.PurchasesResult(result(code), new ArrayList<Purchase>());
	}

	/** Lists each product asked for. */
	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skusList)
			details.add(new SkuDetails(sku));
		final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result(code), details);
			}
		});
	}

	/** Nothing is owned, so there is nothing to consume. */
	public void consumeAsync(String purchaseToken, final ConsumeResponseListener listener) {
		consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), listener);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(result(BillingResponse.ITEM_NOT_OWNED), params.getPurchaseToken());
			}
		});
	}
}
