// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.HitBuilders):
// not served here; only the members this app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<>();

		/**
		 * Starts with an empty map, unlike the Analytics SDK, whose constructor already sets the
		 * hit type to "event".
		 */
		public EventBuilder() {
		}

		public EventBuilder setCategory(String category) {
			params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("&el", label);
			return this;
		}

		public EventBuilder set(String paramName, String paramValue) {
			params.put(paramName, paramValue);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(params);
		}
	}
}
