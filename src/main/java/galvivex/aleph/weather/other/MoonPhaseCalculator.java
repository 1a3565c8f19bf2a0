package galvivex.aleph.weather.other;

import java.util.Calendar;

/**
 * Moon phase for one instant, after the low-precision lunar and solar theory of Meeus,
 * "Astronomical Algorithms" (ch. 25 and 47, main periodic terms). The phase angle is the Moon's
 * elongation from the Sun in ecliptic longitude: 0 new moon, 90 first quarter, 180 full moon, 270
 * last quarter. The main phases are the multiples of 90.
 * The phase is geocentric, so elevation (metres), pressure (hPa), temperature (K) and the offset
 * from UTC (hours) do not change it.
 * Results are computed in the constructor; getStatus() is 0 on success, 1 for invalid input.
 */
public class MoonPhaseCalculator {
	private static final long DAY_MS = 86400000L;
	/** Mean daily motion of the elongation (360 degrees per synodic month of 29.530589 days). */
	private static final double ELONGATION_PER_DAY = 360.0 / 29.530588853;

	private final Calendar time;
	private final double latitude;
	private final double longitude;

	private int status = -1;
	private double elongation = 0;
	private double distance = 0;

	/**
	 * @param time          the instant
	 * @param latitude      degrees north
	 * @param longitude     degrees east
	 * @param altitude      metres above sea level
	 * @param pressure      air pressure in hPa
	 * @param temperature   air temperature in K
	 * @param tzOffsetHours the place's offset from UTC in hours
	 */
	public MoonPhaseCalculator(Calendar time, double latitude, double longitude, double altitude,
			double pressure, double temperature, double tzOffsetHours) {
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		calculate();
	}

	/**
	 * Computes the phase angle and distance; returns the status.
	 */
	private int calculate() {
		if (time == null || Double.isNaN(latitude) || Double.isNaN(longitude)
				|| Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
			status = 1;
			return status;
		}
		long millis = time.getTimeInMillis();
		elongation = elongation(millis);
		distance = moonDistance(millis);
		status = 0;
		return status;
	}

	/** 0 on success, 1 for invalid input. */
	public int getStatus() {
		return status;
	}

	/**
	 * The current phase as an angle in whole degrees: the elongation rounded to the nearest of the
	 * eight named phases, 0 (new moon), 45 (waxing crescent), 90 (first quarter), 135, 180 (full
	 * moon), 225, 270 (last quarter) or 315 (waning crescent). Below 180 the moon is waxing.
	 */
	public int getPhaseAngle() {
		return ((int) Math.round(elongation / 45.0) * 45) % 360;
	}

	/** Illuminated part of the disc, in percent. */
	public double getIllumination() {
		return illuminationOf(elongation);
	}

	/** The angle of the next main phase after the current phase: 90, 180, 270 or 0 (new moon). */
	public int getMainPhaseAngle() {
		return (int) nextMainPhase(getPhaseAngle());
	}

	/**
	 * The time of the next main phase after the given phase angle, counted from this instant. For
	 * example getPhaseTime(getPhaseAngle()) is the time of the next main phase (getMainPhaseAngle())
	 * and getPhaseTime(getPhaseAngle() + 90) the one after it. Returned in the time zone of the
	 * given calendar.
	 */
	public Calendar getPhaseTime(double angle) {
		Calendar result = (Calendar) (time != null ? time.clone() : Calendar.getInstance());
		if (status != 0)
			return result;

		int current = getPhaseAngle();
		double target = nextMainPhase(current);
		// How far the elongation still has to go to the next main phase, then one quarter more
		// for each 90 degrees the given angle lies beyond the current phase.
		double ahead = normalize(target - elongation);
		int quarters = (int) Math.floor(Math.max(0, angle - current) / 90.0);
		ahead += quarters * 90;
		target = normalize(target + quarters * 90);

		long t = time.getTimeInMillis() + (long) (ahead / ELONGATION_PER_DAY * DAY_MS);
		// The elongation does not grow evenly; a few corrections bring t to the true moment.
		for (int i = 0; i < 6; i++) {
			double diff = normalize(target - elongation(t) + 180) - 180;
			t += (long) (diff / ELONGATION_PER_DAY * DAY_MS);
		}
		result.setTimeInMillis(t);
		return result;
	}

	/** Illuminated part of the disc, in percent, at the main phase that getPhaseTime(angle) reaches. */
	public double getIlluminationAt(double angle) {
		int current = getPhaseAngle();
		int quarters = (int) Math.floor(Math.max(0, angle - current) / 90.0);
		return illuminationOf(nextMainPhase(current) + quarters * 90);
	}

	/** Distance between the centres of the Earth and the Moon, in km. */
	public double getDistance() {
		return distance;
	}

	private static double nextMainPhase(double angle) {
		return normalize((Math.floor(normalize(angle) / 90.0) + 1) * 90.0);
	}

	private static double illuminationOf(double angle) {
		return (1 - Math.cos(Math.toRadians(angle))) / 2 * 100;
	}

	private static double normalize(double degrees) {
		double d = degrees % 360.0;
		return d < 0 ? d + 360.0 : d;
	}

	/** Julian centuries since J2000.0. */
	private static double centuries(long millis) {
		double jd = millis / (double) DAY_MS + 2440587.5;
		return (jd - 2451545.0) / 36525.0;
	}

	/** Moon longitude minus Sun longitude, degrees 0 to 360. */
	private static double elongation(long millis) {
		double t = centuries(millis);
		double d = Math.toRadians(normalize(297.8501921 + 445267.1114034 * t));
		double m = Math.toRadians(normalize(357.5291092 + 35999.0502909 * t));
		double mm = Math.toRadians(normalize(134.9633964 + 477198.8675055 * t));
		double f = Math.toRadians(normalize(93.2720950 + 483202.0175233 * t));

		double moonLon = 218.3164477 + 481267.88123421 * t
				+ 6.288774 * Math.sin(mm)
				+ 1.274027 * Math.sin(2 * d - mm)
				+ 0.658314 * Math.sin(2 * d)
				+ 0.213618 * Math.sin(2 * mm)
				- 0.185116 * Math.sin(m)
				- 0.114332 * Math.sin(2 * f)
				+ 0.058793 * Math.sin(2 * d - 2 * mm)
				+ 0.057066 * Math.sin(2 * d - m - mm)
				+ 0.053322 * Math.sin(2 * d + mm)
				+ 0.045758 * Math.sin(2 * d - m)
				- 0.040923 * Math.sin(m - mm)
				- 0.034720 * Math.sin(d)
				- 0.030383 * Math.sin(m + mm);

		double sunLon = 280.46646 + 36000.76983 * t
				+ (1.914602 - 0.004817 * t) * Math.sin(m)
				+ 0.019993 * Math.sin(2 * m)
				+ 0.000289 * Math.sin(3 * m);

		return normalize(moonLon - sunLon);
	}

	/** Earth-Moon distance in km. */
	private static double moonDistance(long millis) {
		double t = centuries(millis);
		double d = Math.toRadians(normalize(297.8501921 + 445267.1114034 * t));
		double m = Math.toRadians(normalize(357.5291092 + 35999.0502909 * t));
		double mm = Math.toRadians(normalize(134.9633964 + 477198.8675055 * t));
		double f = Math.toRadians(normalize(93.2720950 + 483202.0175233 * t));

		return 385000.56
				- 20905.355 * Math.cos(mm)
				- 3699.111 * Math.cos(2 * d - mm)
				- 2955.968 * Math.cos(2 * d)
				- 569.925 * Math.cos(2 * mm)
				+ 48.888 * Math.cos(m)
				- 3.149 * Math.cos(2 * f)
				+ 246.158 * Math.cos(2 * d - 2 * mm)
				- 152.138 * Math.cos(2 * d - m - mm)
				- 170.733 * Math.cos(2 * d + mm)
				- 204.586 * Math.cos(2 * d - m)
				- 129.620 * Math.cos(m - mm)
				+ 108.743 * Math.cos(d)
				+ 104.755 * Math.cos(m + mm);
	}
}
