package galvivex.aleph.weather.other;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sun position and sunrise/sunset for one place and day, after the NOAA solar equations (Meeus,
 * "Astronomical Algorithms"). The day is the calendar's date (year, month, day in the calendar's
 * own zone), taken as a local day at tzOffsetHours from UTC. Rise and set are the moments the
 * sun's upper limb touches the horizon: the altitude allows for refraction (scaled by pressure in
 * hPa and temperature in K), the sun's semidiameter and the dip of the horizon seen from the
 * elevation in metres. Position (azimuth, zenith, elevation, distance) is for the calendar's
 * instant.
 * Results are computed in the constructor; calculate() computes them again and returns the status,
 * 0 on success, 1 for invalid input. On a polar day sunrise and sunset are both 1 ms; on a polar
 * night sunrise is the start of the local day and sunset 0, so that times of 10 or less read as
 * "no sunrise/sunset" (SunDataCache.getPolarState, WeatherExtendedFragment).
 */
public class SunCalculator {
	private static final long DAY_MS = 86400000L;

	private final Calendar date;
	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final double pressure;
	private final double temperature;
	private final double tzOffsetHours;

	private int status = -1;
	private Calendar sunrise;
	private Calendar sunset;
	private boolean polarDay = false;
	private boolean polarNight = false;
	private double azimuth = 0;
	private double zenith = 0;
	private double elevation = 0;
	private double distance = 0;

	/**
	 * @param date          the day (and, for the position, the instant)
	 * @param latitude      degrees north
	 * @param longitude     degrees east
	 * @param altitude      metres above sea level
	 * @param pressure      air pressure in hPa
	 * @param temperature   air temperature in K
	 * @param tzOffsetHours the local day's offset from UTC in hours
	 */
	public SunCalculator(Calendar date, double latitude, double longitude, double altitude,
			double pressure, double temperature, double tzOffsetHours) {
		this.date = date;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.pressure = pressure;
		this.temperature = temperature;
		this.tzOffsetHours = tzOffsetHours;
		calculate();
	}

	public int calculate() {
		polarDay = false;
		polarNight = false;
		if (date == null || Double.isNaN(latitude) || Double.isNaN(longitude) || Math.abs(latitude) > 90
				|| Math.abs(longitude) > 180 || Double.isNaN(tzOffsetHours) || Math.abs(tzOffsetHours) > 15) {
			sunrise = calendarAt(0);
			sunset = calendarAt(0);
			status = 1;
			return status;
		}

		// position at the calendar's instant
		long now = date.getTimeInMillis();
		SolarValues sv = new SolarValues(now);
		double utcMinutes = ((now % DAY_MS) + DAY_MS) % DAY_MS / 60000.0;
		double trueSolarTime = utcMinutes + sv.equationOfTime + 4.0 * longitude;
		double hourAngle = trueSolarTime / 4.0 - 180.0;
		double latR = Math.toRadians(latitude);
		double declR = Math.toRadians(sv.declination);
		double haR = Math.toRadians(hourAngle);
		double cosZenith = Math.sin(latR) * Math.sin(declR) + Math.cos(latR) * Math.cos(declR) * Math.cos(haR);
		double trueZenith = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosZenith))));
		double trueElevation = 90.0 - trueZenith;
		elevation = trueElevation + refraction(trueElevation);
		zenith = 90.0 - elevation;
		azimuth = (Math.toDegrees(Math.atan2(Math.sin(haR),
				Math.cos(haR) * Math.sin(latR) - Math.tan(declR) * Math.cos(latR))) + 180.0) % 360.0;
		distance = sv.radius;

		// the local day: its start in UTC, and the UTC midnight of the day holding its solar noon
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long localDayStart = utc.getTimeInMillis() - Math.round(tzOffsetHours * 3600000.0);
		long base = utc.getTimeInMillis();
		long noon = base + minutesToMs(720.0 - 4.0 * longitude - new SolarValues(base + DAY_MS / 2).equationOfTime);
		if (noon < localDayStart)
			base += DAY_MS;
		else if (noon >= localDayStart + DAY_MS)
			base -= DAY_MS;

		// sun's apparent altitude at rise/set: horizon refraction, semidiameter, dip
		double h0 = -0.5667 * atmosphereFactor() - 0.2666 / sv.radius - (altitude > 0 ? 0.0353 * Math.sqrt(altitude) : 0);

		Double riseMinutes = eventMinutes(base, h0, true);
		Double setMinutes = eventMinutes(base, h0, false);
		if (riseMinutes == null || setMinutes == null) {
			SolarValues noonValues = new SolarValues(base + DAY_MS / 2);
			double noonAltitude = 90.0 - Math.abs(latitude - noonValues.declination);
			if (noonAltitude > h0) {
				polarDay = true;
				sunrise = calendarAt(1);
				sunset = calendarAt(1);
			} else {
				polarNight = true;
				sunrise = calendarAt(localDayStart);
				sunset = calendarAt(0);
			}
		} else {
			sunrise = calendarAt(base + minutesToMs(riseMinutes));
			sunset = calendarAt(base + minutesToMs(setMinutes));
		}
		status = 0;
		return status;
	}

	/**
	 * Minutes after base (a UTC midnight) of sunrise or sunset, refined three times with the sun's
	 * values at the previous estimate; null when the sun does not cross h0 that day.
	 */
	private Double eventMinutes(long base, double h0, boolean rise) {
		double minutes = 720.0 - 4.0 * longitude;
		for (int i = 0; i < 3; i++) {
			SolarValues sv = new SolarValues(base + minutesToMs(minutes));
			double latR = Math.toRadians(latitude);
			double declR = Math.toRadians(sv.declination);
			double cosH = (Math.sin(Math.toRadians(h0)) - Math.sin(latR) * Math.sin(declR))
					/ (Math.cos(latR) * Math.cos(declR));
			if (cosH > 1.0 || cosH < -1.0)
				return null;
			double hourAngle = Math.toDegrees(Math.acos(cosH));
			minutes = 720.0 - 4.0 * (longitude + (rise ? hourAngle : -hourAngle)) - sv.equationOfTime;
		}
		return minutes;
	}

	/** Refraction in degrees for a true elevation (Saemundsson), scaled to the air's state. */
	private double refraction(double trueElevation) {
		if (trueElevation < -1.0)
			return 0;
		double arcMinutes = 1.02 / Math.tan(Math.toRadians(trueElevation + 10.3 / (trueElevation + 5.11)));
		return arcMinutes / 60.0 * atmosphereFactor();
	}

	private double atmosphereFactor() {
		double p = pressure > 0 ? pressure : 1010.0;
		double t = temperature > 0 ? temperature : 283.0;
		return (p / 1010.0) * (283.0 / t);
	}

	private static long minutesToMs(double minutes) {
		return Math.round(minutes * 60000.0);
	}

	private Calendar calendarAt(long ms) {
		Calendar c = Calendar.getInstance(date != null ? date.getTimeZone() : TimeZone.getDefault());
		c.setTimeInMillis(ms);
		return c;
	}

	/** Declination (degrees), equation of time (minutes) and sun distance (AU) at an instant. */
	private static class SolarValues {
		final double declination;
		final double equationOfTime;
		final double radius;

		SolarValues(long ms) {
			double jd = ms / (double) DAY_MS + 2440587.5;
			double t = (jd - 2451545.0) / 36525.0;
			double l0 = (280.46646 + t * (36000.76983 + t * 0.0003032)) % 360.0;
			double m = 357.52911 + t * (35999.05029 - 0.0001537 * t);
			double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
			double mR = Math.toRadians(m);
			double c = Math.sin(mR) * (1.914602 - t * (0.004817 + 0.000014 * t))
					+ Math.sin(2 * mR) * (0.019993 - 0.000101 * t) + Math.sin(3 * mR) * 0.000289;
			double trueLongitude = l0 + c;
			double trueAnomaly = m + c;
			radius = 1.000001018 * (1 - e * e) / (1 + e * Math.cos(Math.toRadians(trueAnomaly)));
			double omega = Math.toRadians(125.04 - 1934.136 * t);
			double lambda = Math.toRadians(trueLongitude - 0.00569 - 0.00478 * Math.sin(omega));
			double epsilon0 = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0;
			double epsilon = Math.toRadians(epsilon0 + 0.00256 * Math.cos(omega));
			declination = Math.toDegrees(Math.asin(Math.sin(epsilon) * Math.sin(lambda)));
			double y = Math.tan(epsilon / 2) * Math.tan(epsilon / 2);
			double l0R = Math.toRadians(l0);
			equationOfTime = 4.0 * Math.toDegrees(y * Math.sin(2 * l0R) - 2 * e * Math.sin(mR)
					+ 4 * e * y * Math.sin(mR) * Math.cos(2 * l0R) - 0.5 * y * y * Math.sin(4 * l0R)
					- 1.25 * e * e * Math.sin(2 * mR));
		}
	}

	public int getStatus() {
		return status;
	}

	public Calendar getSunrise() {
		return sunrise;
	}

	public Calendar getSunset() {
		return sunset;
	}

	public boolean isPolarDay() {
		return polarDay;
	}

	public boolean isPolarNight() {
		return polarNight;
	}

	/** Degrees clockwise from north. */
	public double getAzimuth() {
		return azimuth;
	}

	/** Apparent zenith angle in degrees. */
	public double getZenith() {
		return zenith;
	}

	/** Apparent elevation above the horizon in degrees. */
	public double getElevation() {
		return elevation;
	}

	/** Earth-sun distance in astronomical units. */
	public double getDistance() {
		return distance;
	}
}
