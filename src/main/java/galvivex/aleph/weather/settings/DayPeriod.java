package galvivex.aleph.weather.settings;

/**
 * Each constant carries a fixed integer code from 0 to 5.
 */
public enum DayPeriod {
	UNKNOWN(0),
	/** Daylight hours. */
	DAY(1),
	/** Night hours. */
	NIGHT(2),
	/** Twilight hours. */
	TWILIGHT(3),
	/** There is sun all the time. */
	MIDNIGHT_SUN(4),
	/** There is night all the time. */
	POLAR_NIGHT(5);

	private final int value;

	DayPeriod(int value) {
		this.value = value;
	}
}
