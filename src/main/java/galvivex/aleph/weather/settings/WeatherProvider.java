/*
 * Each constant pairs a numeric id and a display label with four flags: beta, hourly support,
 * daily support and alert support. The getters expose the id, the label and the three support
 * flags. stripSuffix is a standalone helper for codes of the form "code:suffix".
 */
package galvivex.aleph.weather.settings;

/** Identifiers for weather providers. */
public enum WeatherProvider {
	/** Undetermined provider. */
	UNKNOWN(0, "Unknown", false, false, false, false),
	AUTO(1, "AUTO", false, true, false, false),
	/**
	 * The empty label here and on the next constant means getLabel returns "" for both.
	 */
	LAST_NON_REAL(15, "", false, false, false, false),
	CUSTOM_ICONS_LOCAL(3840, "", false, false, false, false),
	OWM(4097, "OpenWeatherMap", false, true, true, true),
	AWC(4098, "Aviation Weather Center", false, true, false, false),
	NOAA(4112, "NOAA (USA only)", false, true, true, true),
	METNO(4113, "Norwegian MET", false, false, true, true),
	WUD(4352, "Weather Underground", true, true, true, true),
	YAHOO(4353, "Yahoo!", false, true, false, true),
	ForecastIO(4368, "Forecast IO", true, true, true, true);

	private final int id;
	private final String label;
	private final boolean beta;
	private final boolean hourlySupport;
	private final boolean dailySupport;
	private final boolean alertSupport;

	/**
	 * Arguments run id, label, beta, hourly, daily, alerts, so the AUTO row has hourly support
	 * only and all other flags false.
	 */
	WeatherProvider(int id, String label, boolean beta, boolean hourlySupport, boolean dailySupport,
			boolean alertSupport) {
		this.id = id;
		this.label = label;
		this.beta = beta;
		this.hourlySupport = hourlySupport;
		this.dailySupport = dailySupport;
		this.alertSupport = alertSupport;
	}

	/** Return the part before the first ":" or the whole string if there is none. */
	public static String stripSuffix(String code_and_suffix) {
		// Splits at the first colon only: "abc:x:y" gives "abc", ":x" gives "", and a string with
		// no colon comes back unchanged; a null argument throws NullPointerException here.
		int split_point = code_and_suffix.indexOf(":");
		if (split_point == -1)
			return code_and_suffix;
		return code_and_suffix.substring(0, split_point);
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public boolean hasHourly() {
		return hourlySupport;
	}

	public boolean hasDaily() {
		return dailySupport;
	}

	public boolean hasAlerts() {
		return alertSupport;
	}
}
