package galvivex.aleph.weather.settings;

/** Type of forecast. */
public enum ForecastType {
	UNKNOWN(0),
	/** Current weather information. */
	CURRENT(1),
	/** Weather information for each day. */
	PER_DAYS(2),
	/** Weather information for each hour. */
	PER_HOURS(4);

	private final int value;

	ForecastType(int value) {
		this.value = value;
	}

	/**
	 * An unmatched code, such as 3, gives UNKNOWN instead of throwing.
	 */
	public static ForecastType fromValue(int value) {
		for (ForecastType ft : ForecastType.values()) {
			if (ft.getValue() == value) {
				return ft;
			}
		}
		return UNKNOWN;
	}

	public int getValue() {
		return value;
	}
}
