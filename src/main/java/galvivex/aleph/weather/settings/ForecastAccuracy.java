/*
 * Weighs forecast sources and scores how far forecasts differ from observations. distanceFactor
 * and timeFactor turn a distance or time gap into a linear weight falling from 1 to 0, and
 * sourceWeight gives each provider a fixed reliability, reduced for forecasts that are not
 * current. The temperature, condition-code and precipitation comparisons sort a forecast/actual
 * pair into a StatsUpdater.DiffLevel, and overallScore combines counts of those levels from a
 * StatsRecord into one rounded score. All methods are static and share no state.
 */
package galvivex.aleph.weather.settings;

import android.text.format.DateUtils;

import galvivex.aleph.weather.stats.StatsUpdater;

public class ForecastAccuracy {
    /**
     * Cap for distanceFactor; distances at or above it weigh 0.
     */
    private static final double ALL_DISTANCE_FACTOR = 75000.0;

    public static double distanceFactor(double distance) {
        // Linear falloff clamped at the cap: 0 gives 1.0, 37500 gives 0.5, 75000 or more gives 0.
        return 1 - (((distance > ALL_DISTANCE_FACTOR))?ALL_DISTANCE_FACTOR:distance) / ALL_DISTANCE_FACTOR;
    }

    /**
     * The provider's base weight is multiplied by 1 for CURRENT data or 0.6 otherwise; e.g. an
     * NOAA daily forecast gets 0.9 · 0.6 = 0.54. For WUD and YAHOO, current data with dataInt
     * under 300 gets a lower weight.
     */
    public static double sourceWeight(WeatherProvider provider, int dataInt, ForecastType dateType) {
        double result, factor;

        if(dateType == ForecastType.CURRENT)
            factor = 1;
        else
            factor = 0.6;

        if(provider == WeatherProvider.OWM)
            result = 0.4;
        else if(provider == WeatherProvider.AWC)
            result = 0.98;
        else if(provider == WeatherProvider.WUD) {
            if (dateType == ForecastType.CURRENT && dataInt < 300)
                return factor*0.6;
            return factor*0.8;
        }
        else if(provider == WeatherProvider.ForecastIO)
            result = 0.75;
        else if(provider == WeatherProvider.YAHOO) {
            // These YAHOO returns do not apply factor, so a YAHOO forecast keeps 0.7 whatever
            // dateType is.
            if (dateType == ForecastType.CURRENT && dataInt < 300)
                return 0.6;
            return 0.7;
        }
        else if(provider == WeatherProvider.NOAA)
            result = 0.9;
        else if(provider == WeatherProvider.METNO)
            result = 0.85;
        else if(provider == WeatherProvider.AUTO)
            result = 0.95;
        else
            result = 0.5;

        return result * factor;
    }

    public static double timeFactor(UpdateOptions options, long diff) {
        // The window is getIgnoreDays() times 60000 and is used in the same unit as diff.
        long ignore = options.getIgnoreDays()*60000;
        // Same falloff as distanceFactor, ignoring the sign of diff: half the window gives 0.5 and
        // the full window or more gives 0. A window of 0 gives 0/0, so the result is NaN.
        return 1 - ((double)(Math.abs(diff) > ignore?ignore:Math.abs(diff))/ignore);
    }

    public static double overallScore(StatsRecord record) {
        double score = 0; int sum = record.total();
        // An empty record returns 0 instead of dividing by zero.
        if(sum == 0) return 0;

        double dscore = 0;
        double utscore = 0;

        // The count arrays are indexed by DiffLevel ordinal, so each must have at least as many
        // entries as DiffLevel has values.
        for(int i = 0; i < StatsUpdater.DiffLevel.values().length; i++) {
            score += (record.codeCounts[i] / (double)sum) *StatsUpdater.DiffLevel.values()[i].getFactor();
            dscore += (record.tempCounts[i]/(double)sum)*StatsUpdater.DiffLevel.values()[i].getFactor();
            utscore += (record.precipCounts[i]/(double)sum)*StatsUpdater.DiffLevel.values()[i].getFactor();
        }
        // Code counts weigh 40 %, temperature and precipitation 30 % each; the score is rounded to
        // a whole number but returned as a double.
        return (int)Math.round((score * 0.4 + dscore * 0.3 + utscore * 0.3) * 100.0);
    }

    /**
     * With substractEndOfDay the span runs from dateFirst to the end of dateSecond's day at place,
     * otherwise it is the absolute gap. Integer division truncates, so 90 minutes counts as 1
     * hour.
     */
    public static long hoursBetween(Place place, long dateFirst, long dateSecond, boolean substractEndOfDay) {
        long diff;

        if(substractEndOfDay)
            diff = WeatherUnits.endOfDay(dateSecond, place) - dateFirst;
        else
            diff = Math.abs(dateFirst-dateSecond);

        return Math.abs(diff / DateUtils.HOUR_IN_MILLIS);
    }

    public static StatsUpdater.DiffLevel tempDifference(double temp, double actualTemp) {
        // If either value is below 10 the pair counts as no difference.
        if(temp < 10 || actualTemp < 10)
            return StatsUpdater.DiffLevel.NO_DIFF;

        // e.g. 20 against 24.5 gives 4.5, which falls in the AVERAGE band.
        double diff = Math.abs(temp-actualTemp);

        if(diff < 2)
            return StatsUpdater.DiffLevel.NO_DIFF;
        if(diff < 3)
            return StatsUpdater.DiffLevel.TINY;
        if(diff < 4)
            return StatsUpdater.DiffLevel.SMALL;
        if(diff < 6)
            return StatsUpdater.DiffLevel.AVERAGE;
        if(diff < 12)
            return StatsUpdater.DiffLevel.LARGE;
        return StatsUpdater.DiffLevel.EXTREME;
    }

    public static StatsUpdater.DiffLevel codeDifference(int code, int actualCode) {
        // Equal codes, or 0 on either side, count as no difference.
        if(code == actualCode || code == 0 || actualCode == 0)
            return StatsUpdater.DiffLevel.NO_DIFF;

        // Lower of the two codes
        int forecastCode = Math.min(code, actualCode);

        // From here on code holds the higher of the two codes
        if(forecastCode == code)
            code = actualCode;

        int fCodeType, aCodeType;

        fCodeType = forecastCode/100; // e.g. 386 -> 3 (class 300-399)
        aCodeType = (code/100);

        // Different classes other than the 1/2 pair; e.g. 500 against 800 reaches the check below,
        // where both remainders are under 90, so it is AVERAGE.
        if( (fCodeType != aCodeType) && !(fCodeType == 1 && aCodeType == 2) ) { // 1-2 does not mean diff class
            if(aCodeType < 9) {
                if(fCodeType < 3) {
                    if(forecastCode >= 103 && forecastCode <= 199) {
                        // Last digit of the higher code minus that of the lower; e.g. 103 against
                        // 301 gives 1 − 3 = −2, under 3, so AVERAGE.
                        int diffType = (code % 10) - (forecastCode % 10);
                        if((code-aCodeType*100) < 90) {
                            if(diffType < 3)
                                return StatsUpdater.DiffLevel.AVERAGE;
                            return StatsUpdater.DiffLevel.LARGE;
                        }
                        return StatsUpdater.DiffLevel.LARGE;
                    }
                    if((code-aCodeType*100) < 90)
                        return StatsUpdater.DiffLevel.LARGE;
                    return StatsUpdater.DiffLevel.EXTREME;
                }
                if( (code-aCodeType*100) < 90 && (forecastCode-fCodeType*100) < 90)
                    return StatsUpdater.DiffLevel.AVERAGE;
                return StatsUpdater.DiffLevel.LARGE;
            }
            // A higher code in class 9 or above against any other class is EXTREME.
            return StatsUpdater.DiffLevel.EXTREME;
        }

        // Only the class 1 and class 2 pair gets here with different classes.
        if(fCodeType != aCodeType)
            return StatsUpdater.DiffLevel.AVERAGE;

        // Same class
        if(forecastCode == 1) {
            switch(code - forecastCode) {
                case 0:
                case 1:
                    return StatsUpdater.DiffLevel.TINY;
                case 2:
                    return StatsUpdater.DiffLevel.SMALL;
                case 3:
                    return StatsUpdater.DiffLevel.AVERAGE;
                default:
                    return StatsUpdater.DiffLevel.LARGE;
            }
        }

        if(forecastCode == 2) return StatsUpdater.DiffLevel.SMALL;

        // Same class below 9: the remainders within the class decide the level.
        if(fCodeType < 9) {
            int fActualCode, aActualCode;
            fActualCode = forecastCode - 100*fCodeType; // e.g. 386 - 300 = 86
            aActualCode = code - 100*aCodeType;

            boolean slight = false;
            if(fActualCode == 2 || aActualCode == 2)
                slight = true;
            // Small differences within code class, may be within day or day/night flux
            if(aActualCode > 90) {
                if(fActualCode < 90) {
                    if(slight)
                        return StatsUpdater.DiffLevel.AVERAGE;
                    else
                        return StatsUpdater.DiffLevel.LARGE;
                }
                return StatsUpdater.DiffLevel.SMALL;
            }
            else
            {
                // e.g. 801 against 803 gives 3 − 1 = 2, so SMALL.
                int diffType = (code % 10) - (forecastCode % 10);
                if (diffType == 1)
                    return StatsUpdater.DiffLevel.TINY;
                else if (diffType == 2)
                    return StatsUpdater.DiffLevel.SMALL;
                else
                    return StatsUpdater.DiffLevel.AVERAGE;
            }
        }

        // Reached by two different codes of the same class 9 or above.
        return StatsUpdater.DiffLevel.LARGE;
    }

    public static StatsUpdater.DiffLevel precipDifference(double precip, double actualPrecip) {
        double max = Math.max(precip, actualPrecip);
        double min = Math.min(precip, actualPrecip);

        // A value under 0.1 on either side counts as no difference.
        if(precip < 0.1 || actualPrecip < 0.1)
            return StatsUpdater.DiffLevel.NO_DIFF;

        double diff, percent;
        // The int cast truncates, so a gap of 1.9 counts as 1.
        diff = (int)Math.abs(precip-actualPrecip);
        // Larger value divided by the smaller; e.g. 3 against 10 gives diff 7 and percent about
        // 3.33, and the first test to pass is diff < 10, so AVERAGE.
        percent = max/min;

        if(diff < 2 || percent < 0.1)
            return StatsUpdater.DiffLevel.TINY;
        if(diff < 5 || percent < 0.2)
            return StatsUpdater.DiffLevel.SMALL;
        if(diff < 10 || percent < 0.5)
            return StatsUpdater.DiffLevel.AVERAGE;
        if(diff < 50 || percent < 2.0)
            return StatsUpdater.DiffLevel.LARGE;
        return StatsUpdater.DiffLevel.EXTREME;
    }
}
