package galvivex.aleph.weather.settings;

/** A container for weather data: a forecast or current conditions. */
public class WeatherRecord implements Cloneable {
	public WeatherProvider provider;
	public String locationName = "";

	public long timeStamp;
	/** Type of weather forecast. */
	public ForecastType type;
	/**
	 * isDisplayable treats -1 in either coordinate as no position.
	 */
	public double latitude = -1.0;
	public double longitude = -1.0;

	public double temperature = 0.0;
	public double heatIndex = 0.0;
	public double humidex = 0.0;
	public double feelsLike = 0.0;
	public double pressure = 0.0;
	public double pressureMax = 0.0;
	public double pressureMin = 0.0;

	public int humidity = 0;

	public int humidityMax = 0;
	public int humidityMin = 0;
	public double windSpeed = 0.0;
	public double windSpeedMax = 0.0;
	public double windSpeedMin = 0.0;

	public int windDirection = 0;
	public double windGust = 0.0;

	public double rain = 0.0;

	public double snow = 0.0;

	public int precipProbability = 0;

	/**
	 * A negative value makes refineCodeByCloudiness leave the icon code unchanged.
	 */
	public int clouds = -1;
	public int cloudsMax = 0,cloudsMin = 0;

	public int iconCode = 0;

	public int weatherIdMostly = 0,weatherIdWorst = 0, weatherIdBest = 0;

	public boolean isNight = false;

	public double visibility = 0.0;

	public String description = "";

	public int sourceId = 0;

	public long updatedAt;

	public long recordedAt = 0;

	/** NOAA forecast: time-layout key of the record's time and its position in that layout. */
	public String timeLayout = "";
	public int order = 0;

	/** Rounded values derived from the day and night temperatures. */
	public int dailyFeelsLike;
	public int nightFeelsLike;
	public int dailyDewPoint;
	public int nightDewPoint;
	public int dailyHumidity;
	public int nightHumidity;
	public int heatIndexMax;
	public int humidexMax;
	public int heatIndexMin;
	public int humidexMin;
	public int dewPointMax;
	public int dewPointMin;

	public double dayTemp = 0.0;

	/** Night temperature. */
	public double nightTemp = 0.0;

	public WeatherRecord(WeatherProvider prov, ForecastType ftype) {
		provider = prov;
		type = ftype;
	}

	/** Adjust a fog, mist, smoke or haze icon code by the visibility. */
	private void refineCodeByVisibility() {
		// Only codes 201, 202, 211 and 221 are adjusted. Amounts above 9000 or at most 0 leave the
		// code as it is. For example, 2500 gives 202.
		switch (iconCode) {
		case 201:
		case 202:
		case 211:
		case 221:
			if (visibility <= 0.0) {
				return;
			} else if (visibility < 1000.0) {
				iconCode = 201;
			} else if (visibility <= 3000.0) {
				iconCode = 202;
			} else if (visibility <= 9000.0) {
				iconCode = 221;
			}
			break;
		}
	}

	/** Pick one of the cloud icon codes 100..104 by the percentage in clouds. */
	private void refineCodeByCloudiness() {
		// The bands are 0–12 → 100, 13–29 → 101, 30–61 → 102, 62–86 → 103 and 87 and up → 104, so
		// 45 gives 102. Codes outside 100..104 are never changed.
		if (clouds < 0 || iconCode < 100 || iconCode > 104) {
			return;
		}
		if (clouds <= 12) {
			iconCode = 100;
		} else if (clouds < 30) {
			iconCode = 101;
		} else if (clouds < 62) {
			iconCode = 102;
		} else if (clouds < 87) {
			iconCode = 103;
		} else {
			iconCode = 104;
		}
	}

	/** Normalize the icon code by cloudiness, then by visibility. */
	public void normalize() {
		// The two steps touch disjoint code ranges, so neither one changes what the other sees.
		refineCodeByCloudiness();
		refineCodeByVisibility();
	}

	/** Compute derived values of the data point. -300 marks a value that is not available.
	 *
	 * @param for_day If true, rounded values are computed from the day and night temperatures,
	 *        otherwise from the current temperature. */
	public void computeDerived(boolean for_day) {
		// In both branches the fallback order is heatIndex, then windChill, then the raw
		// temperature. The apparent-temperature fields take apparentTemperature with no fallback.
		if (for_day) {
			double day_alt = AtmosphereFormulas.windChill(dayTemp, humidity, windSpeedMin);
			heatIndexMax = (int) Math.round(AtmosphereFormulas.heatIndex(dayTemp, humidity));
			// The value is already rounded to an int here, so a value below -290 counts as missing
			// instead of an exact -300.
			if (heatIndexMax < -290.0 && day_alt != -300.0) {
				heatIndexMax = (int) Math.round(day_alt);
			} else if (heatIndexMax < -290.0) {
				heatIndexMax = (int) Math.round(dayTemp);
			}
			humidexMax = (int) Math.round(AtmosphereFormulas.humidex(dayTemp, humidity));
			if (humidexMax < -290.0 && day_alt != -300.0) {
				humidexMax = (int) Math.round(day_alt);
			} else if (humidexMax < -290.0) {
				humidexMax = (int) Math.round(dayTemp);
			}
			dailyFeelsLike = (int) Math.round(AtmosphereFormulas.apparentTemperature(dayTemp, humidity, windSpeedMin));
			double night_alt = AtmosphereFormulas.windChill(nightTemp, humidity, windSpeedMin);
			heatIndexMin = (int) Math.round(AtmosphereFormulas.heatIndex(nightTemp, humidity));
			if (heatIndexMin < -290.0 && night_alt != -300.0) {
				heatIndexMin = (int) Math.round(night_alt);
			} else if (heatIndexMin < -290.0) {
				heatIndexMin = (int) Math.round(nightTemp);
			}
			humidexMin = (int) Math.round(AtmosphereFormulas.humidex(nightTemp, humidity));
			if (humidexMin < -290.0 && night_alt != -300.0) {
				humidexMin = (int) Math.round(night_alt);
			} else if (humidexMin < -290.0) {
				humidexMin = (int) Math.round(nightTemp);
			}
			nightFeelsLike = (int) Math.round(AtmosphereFormulas.apparentTemperature(nightTemp, humidity, windSpeedMin));
			// The day branch leaves the hourly fields untouched.
			return;
		}
		double alt_temp = AtmosphereFormulas.windChill(temperature, humidity, windSpeed);
		heatIndex = AtmosphereFormulas.heatIndex(temperature, humidity);
		if (heatIndex == -300.0 && alt_temp != -300.0) {
			heatIndex = alt_temp;
		} else if (heatIndex == -300.0) {
			heatIndex = temperature;
		}
		humidex = AtmosphereFormulas.humidex(temperature, humidity);
		if (humidex == -300.0 && alt_temp != -300.0) {
			humidex = alt_temp;
		} else if (humidex == -300.0) {
			humidex = temperature;
		}
		feelsLike = AtmosphereFormulas.apparentTemperature(temperature, humidity, windSpeed);

	}

	/**
	 * @return false if the icon code is below 100 (but not 0), the temperature is not above 10,
	 *         or there is neither a position nor a location name.
	 */
	public boolean isDisplayable() {
		// Code 0 passes. Negative codes and 1..99 are rejected.
		if (iconCode != 0 && iconCode < 100) {
			return false;
		}
		// This reads as a temperature not above 10 (NaN included), or both a missing position and
		// an empty or null name.
		if (!(temperature > 10) || (latitude == -1 || longitude == -1) && (locationName == null || locationName.length() == 0)) {
			return false;
		}
		return true;
	}

	/** True for the placeholder records MeteoDatabase makes for a source without data (no time, no icon). */
	public boolean hasNoData() {
		return timeStamp == 0 && iconCode == 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the clone shares the provider and the string references.
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		// Only provider, locationName and timeStamp count, matching hashCode. locationName must be
		// non-null, and hashCode also needs a non-null provider.
		if (!(o instanceof WeatherRecord)) {
			return false;
		}
		WeatherRecord other = (WeatherRecord) o;
		return (this.provider == other.provider && this.locationName.equals(other.locationName) && this.timeStamp == other.timeStamp);
	}

	@Override
	public int hashCode() {
		// For example, OWM, "Oslo" and 1000 hash the string "OWMOslo1000".
		return (this.provider.name() + this.locationName + Long.toString(this.timeStamp)).hashCode();
	}
}
