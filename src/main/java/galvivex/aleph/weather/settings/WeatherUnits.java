/*
 * Static helpers that turn stored weather values (temperatures in kelvin, wind in metres per
 * second, pressure in hPa, precipitation in millimetres) into the scale picked by a string code,
 * and then format them with localized labels from resources. Other helpers compute day and period
 * boundaries, approximate screen and storage sizes, sum directory sizes and look up a provider by
 * id. Nothing is shared between calls. Out-of-range input is signalled with fixed sentinel
 * results: -300 for temperature, 0 for pressure below 100, and empty strings from the formatters.
 * The range formatters repeat the conversion factors and step thresholds used by the single-value
 * converters, so a change to one must be copied to the other.
 */
package galvivex.aleph.weather.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.stats.StatsUpdater;

public class WeatherUnits {

    /**
     * Expects temp in kelvin and altitude in metres, which keeps the exponent dimensionless with
     * these SI constants. The result is rounded to four places. At altitude 0 the factor is exp(0)
     * = 1, so slp comes back unchanged. Example: slp 1013.25, temp 288, altitude 100 gives
     * exp(-28.404/2394.52) ≈ 0.98821, so about 1001.30.
     */
    public static double adjustPressureForAltitude(double slp, double temp, double altitude)  {
        // barometric formula: exp(-g * M * h / (R * T))
        return roundToPlaces(slp * Math.exp((-0.28404373326*altitude)/(8.31432*temp)), 4);
    }

    /**
     * Negative places is rejected. A NaN or infinite value makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public static double roundToPlaces(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // The double constructor keeps the exact binary value, so 2.675 is really 2.67499… and
        // rounds to 2.67 at two places, even with HALF_UP.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Example: 32 gives 273.15 and 212 gives 373.15.
     */
    public static double fahrenheitToKelvin(double t)   {
        double temperature = -300;
        // NaN maps to the same -300 sentinel that convertFromKelvin returns. It lies below
        // absolute zero, so it cannot be mistaken for a real reading.
        if (Double.isNaN(t)) return temperature;
        return (t - 32) * 5./9. + 273.15;
    }

    /**
     * Scale is compared case-sensitively: "C" and "F" are converted, and any other code returns
     * the kelvin value unchanged. Example: 300 K gives 26.85 for "C" and 80.33 for "F".
     */
    public static double convertFromKelvin(double kelvin, String scale) {
        double temperature;
        // Anything under 10 K is treated as missing data and returns -300 for every scale, before
        // scale is read, so a null scale only throws above this threshold.
        if (kelvin < 10.0)
            return -300;
        else if (scale.contentEquals("C"))
            temperature = kelvin - 273.15;
        else if (scale.contentEquals("F"))
            temperature = (kelvin * 9./5.) - 459.67;
        else
            temperature = kelvin;
        return temperature;
    }

    /**
     * scaledDensity includes the user's font-size setting, so the same sp value gives more pixels
     * when larger text is chosen.
     */
    public static float spToPixels(float size, Context context) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (size * scaledDensity);
    }

    /**
     * The two boundaries are one kelvin apart. Above 274.15 gives 502, below 273.15 gives 402, and
     * the closed band from 273.15 to 274.15 gives 410, so 273.5 gives 410.
     */
    public static int temperatureStatusCode(double temperature) {
        if (temperature > 274.15)
            return 502;
        else if (temperature < 273.15)
            return 402;
        else
            return 410;
    }

    /**
     * Example: 10 knots gives 5.1444 m/s.
     */
    public static double knotsToMetersPerSecond(double knots) {
        return knots * 0.51444444444;
    }

    /**
     * Arguments are longitude first, then latitude. The result is the great-circle distance
     * truncated to an int, in whatever unit the chosen radius implies.
     */
    public static int haversineDistance(double fromLon, double fromLat, double toLon, double toLat, boolean metric) {
        // An exact -1 in any coordinate is treated as unknown and yields 0; other invalid values
        // are not checked.
        if (fromLon == -1 || fromLat == -1 || toLon == -1 || toLat == -1)
            return 0;
        // Example for one degree of latitude: c ≈ 0.017453, so the radius 6371 gives 111 and the
        // radius 6371032 gives 111195.
        int earthRadius = metric ? 6371 : 6371032;
        double dLat = ((toLat - fromLat) * Math.PI) / 180;
        double dLon = ((toLon - fromLon) * Math.PI) / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(toRadians(fromLat))
                * Math.cos(toRadians(toLat))
                * Math.sin(dLon / 2)
                * Math.sin(dLon / 2);
        // a is the haversine of the central angle, and atan2 turns it back into the angle in
        // radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // The cast truncates toward zero, so 111.19 becomes 111.
        return (int) (earthRadius * c);
    }

    private static double toRadians(double p) {
        return p * Math.PI / 180;
    }

    /**
     * Fills a DisplayMetrics from the default display of the activity's window manager and returns
     * its pixel height.
     */
    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Jumps 24 hours ahead, finds that day's midnight in the place's zone, and steps back one
     * millisecond to get the last millisecond of the day containing now.
     */
    public static long endOfDay(long now, Place place) {
        return startOfDay( now + (24*3600*1000), place ) -1;
    }

    /**
     * Midnight is taken in the place's time zone, not the device's. Example: with a UTC place and
     * now = 30 hours after the epoch, the result is 86400000.
     */
    public static long startOfDay(long now, Place place) {
        Calendar calendar = Calendar.getInstance(place.getTimeZone());

        calendar.setTimeInMillis(now);
        // HOUR_OF_DAY, HOUR and AM_PM are all cleared so that whichever hour field Calendar
        // resolves from, it lands on hour zero.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The +1 and -1 cancel, leaving the time exactly at midnight.
        calendar.add(Calendar.MILLISECOND, +1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTimeInMillis();
    }
    
    /**
     * Unlike startOfDay, this uses the device's default time zone and locale.
     */
    public static long startOfPeriod(long now, StatsUpdater.Period period) {
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTimeInMillis(now);
        switch (period) {
            case WEEK:
                // Day 1 is Calendar.SUNDAY. Which Sunday is chosen depends on the calendar's
                // current week, whose bounds follow the locale's first day of week.
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                break;
            case MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
            // Any other period resets to the epoch instant, so the result is the local midnight of
            // the day containing the epoch.
            default:
                calendar.setTimeInMillis(0);
                break;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The -1 and +1 cancel, so the result is the zeroed boundary itself.
        calendar.add(Calendar.MILLISECOND, -1);
        calendar.add(Calendar.MILLISECOND, +1);
        return calendar.getTimeInMillis();
    }

    /**
     * Compares day, month and year of when against the current moment, both read in the place's
     * time zone, so a time near midnight can count as today in one zone and not in another.
     */
    public static boolean isSameDay(long when, Place place) {
        Calendar cal = Calendar.getInstance(place.getTimeZone());
        cal.setTimeInMillis(when);
        Calendar today = Calendar.getInstance(place.getTimeZone());
        return today.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) &&
                today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
    }

    /**
     * Same comparison as isSameDay, but against the current moment moved one calendar day ahead.
     */
    public static boolean isTomorrow(long when, Place place) {
        Calendar cal = Calendar.getInstance(place.getTimeZone());
        cal.setTimeInMillis(when);
        Calendar today = Calendar.getInstance(place.getTimeZone());
        // add rolls over month and year, so on the last day of a month the target becomes the
        // first day of the next month.
        today.add(Calendar.DAY_OF_MONTH, 1);
        return today.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) &&
                today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
    }

    /**
     * Unknown scale codes fall through to the final else and return the input in m/s. Example: 10
     * m/s gives 36 for "KPH" and 22.369 for "MPH".
     */
    public static double windSpeedFromMps(double metersPerSecond, String scale) {
         if (scale.contentEquals("MPS")) {
             return metersPerSecond;
        }
        else if (scale.contentEquals("KPH")) {
            return metersPerSecond * 3.6;
        }
        else if (scale.contentEquals("MPH")) {
            return metersPerSecond * 2.2369;
        }
        else if (scale.contentEquals("KN")) {
            return metersPerSecond * 1.9438;
        }
        else if (scale.contentEquals("FPS")) {
            return metersPerSecond * 3.2808;
        }
        else if (scale.contentEquals("BS")) {
            // For "BS" the result is a whole step from 0 to 17 rather than a speed: the first
            // upper bound that the value does not exceed picks the step. Example: 10 m/s gives 5.
            // formatWindSpeedRange repeats these bounds.
            if (metersPerSecond < 0.3)
                return 0;
            else if (metersPerSecond <= 1.5)
                return 1;
            else if (metersPerSecond <= 3.4)
                return 2;
            else if (metersPerSecond <= 5.4)
                return 3;
            else if (metersPerSecond <= 7.9)
                return 4;
            else if (metersPerSecond <= 10.7)
                return 5;
            else if (metersPerSecond <= 13.8)
                return 6;
            else if (metersPerSecond <= 17.1)
                return 7;
            else if (metersPerSecond <= 20.7)
                return 8;
            else if (metersPerSecond <= 24.4)
                return 9;
            else if (metersPerSecond <= 28.4)
                return 10;
            else if (metersPerSecond <= 32.6)
                return 11;
            else if (metersPerSecond <= 36.7)
                return 12;
            else if (metersPerSecond <= 41.1)
                return 13;
            else if (metersPerSecond <= 45.8)
                return 14;
            else if (metersPerSecond <= 50.8)
                return 15;
            else if (metersPerSecond <= 55.6)
                return 16;
            else
                return 17;
        }
        else
            return metersPerSecond;
    }

    /** Free space in kilobytes. */
    @TargetApi(18)
    public static long getAvailableStorage(boolean external) {
        // StatFs reads the filesystem holding the chosen directory, so the result covers the whole
        // volume, not just that directory.
        long freeSpace = 0;
        StatFs statFs;

        File path = external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();

        statFs = new StatFs(path.getPath());

        // Below API 18 only the int getters exist. blockSize is declared long, so the block count
        // is widened and the product cannot overflow int. Example: 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000 bytes.
        if (Build.VERSION.SDK_INT < 18) {
            long blockSize = statFs.getBlockSize();
            freeSpace = (statFs.getAvailableBlocks() * blockSize);
        }
        else
            freeSpace = statFs.getAvailableBytes();

        // Dividing by 1024 truncates, so fewer than 1024 free bytes report 0.
        freeSpace /= 1024;
        return freeSpace;
    }

    /**
     * Takes kelvin. Below 10 K it returns "N/A", the same threshold convertFromKelvin uses, so its
     * -300 sentinel never reaches the formatter.
     */
    public static String formatTemperature(double temperature, String scale, boolean addUnit, boolean decimal) {
        if (temperature < 10.0)
            return "N/A";
        Double result = convertFromKelvin(temperature, scale);
        // When decimal is false, intValue truncates toward zero: 26.85 becomes 26, and -0.15
        // (273.0 K in Celsius) becomes 0.
        double value = decimal ? result : result.intValue();
        // "#.##" shows up to two decimals and drops trailing zeros. DecimalFormat rounds half-even
        // and uses the default locale's decimal separator. Example: 300 K, "C", decimal true gives
        // "26.85°C", and decimal false gives "26°C".
        DecimalFormat formatter = new DecimalFormat(decimal ? "#.##" : "0");
        String temp = formatter.format(value);
        // With a unit, "C" and "F" get their degree labels and every other code gets "K". Without
        // a unit, only "K" gets no suffix; any other code, including unknown ones, gets a bare
        // "°".
        String unit = addUnit ? (scale.contentEquals("C") ? "°C" : (scale.contentEquals("F") ? "°F" : "K")) : (scale.contentEquals("K") ? "" : "°");
        return temp + unit;
    }
    
    /**
     * Takes the same millimetre values that formatPrecipitation labels with its millimetre
     * strings.
     */
    public static double convertPrecipitation(double precipitation, String scale) {
        double result = 0;
        if (precipitation < 0.5)
            return result;
        if (scale.equals("INH")) {
            // 0.0393700787 is 1/25.4, so 12.7 gives 0.5 here, while "CMH" turns 12.7 into 1.27.
            result = precipitation * 0.03937007874015748;
        } else if (scale.equals("CMH")) {
            result = precipitation * 0.1;
        } else {
            result = precipitation;
        }
        return result;
    }

    /**
     * total chooses between the total and per-hour label resources. Below 0.5 the result is an
     * empty string, so callers show nothing for trace amounts.
     */
    public static String formatPrecipitation(Context context, double precipitation, String scale, boolean total) {
        String result = "";
        if (precipitation < 0.5)
            return result;
        if (scale.equals("INH")) {
            DecimalFormat fmt = new DecimalFormat("0.00");
            double inches = precipitation * 0.03937007874015748;
            // Every input that reaches this branch is at least 0.5, which is 0.0197 inches, so
            // inputs below 2.54 show "<0.1". Example: 5 gives 0.19685, shown as "0.20" with the
            // label.
            if (inches < 0.1)
                result = "<0.1 " + (total ? context .getString(R.string.text_inches_short) : context.getString(R.string.text_inches_per_hour_short));
            else
                result = fmt.format(inches) + " " + (total ? context.getString(R.string.text_inches_short) : context.getString(R.string.text_inches_per_hour_short));
        } else if (scale.equals("CMH")) {
            DecimalFormat fmt = new DecimalFormat("0.0");
            double centimeters = precipitation * 0.1;
            // Inputs from 0.5 up to just under 1 give under 0.1 cm and show "<0.1".
            if (centimeters < 0.1)
                result = "<0.1 " + (total ? context.getString(R.string.text_centimeters_short) : context.getString(R.string.text_cm_per_hour_short));
            else
                result = fmt.format(centimeters) + " " + (total ? context.getString(R.string.text_centimeters_short) : context.getString(R.string.text_cm_per_hour_short));
        } else {
            DecimalFormat fmt = new DecimalFormat("0");
            // The "0" pattern rounds half-even, so 2.5 shows as "2" and 3.5 as "4".
            if (precipitation < 1)
                result = "<1 " + (total ? context.getString(R.string.text_millimeters_short) : context.getString(R.string.text_mm_per_hour_short));
            else
                result = fmt.format(precipitation) + " " + (total ? context.getString(R.string.text_millimeters_short) : context.getString(R.string.text_mm_per_hour_short));
        }
        return result;
    }

    /**
     * Values below 100 return 0 as a missing-data sentinel, whatever the scale. HPA, MB and
     * unknown codes pass through unchanged. Example: 1013.25 gives 101.325 for "KPA", about 760.0
     * for "MMHG" and about 29.92 for "INHG".
     */
    public static double hpaToUnit(double hPa, String scale) {
        if (hPa < 100)
            return 0;
        if (scale.equals("KPA"))
            return hPa / 10.0;
        else if (scale.equals("HPA"))
            return hPa;
        else if (scale.equals("MB"))
            return hPa;
        else if (scale.equals("PSI"))
            return hPa * 0.014503773801;
        else if (scale.equals("MMHG"))
            return hPa * 0.7500615613;
        else if (scale.equals("INHG"))
            return hPa * 0.029529983071;
        else if (scale.equals("TORR"))
            return hPa * 0.75006167382;
        else if (scale.equals("ATM"))
            return hPa * 0.00098692316931;
        else if (scale.equals("AT"))
            return hPa * 0.001019716213;
        else
            return hPa;
    }

    /**
     * Any code other than "MI" is treated as kilometres. Example: 10 km with "MI" gives "6.2" plus
     * the miles label.
     */
    public static String formatDistance(Context context, double kilometers, String units) {
        DecimalFormat fmt = new DecimalFormat("0.0");
        if (units.equals("MI"))
            return fmt.format(kilometers * 0.621371) + " " + context.getString(R.string .text_miles_short);
        else
            return fmt.format(kilometers) + " " + context.getString(R.string.text_kilometers_short);
    }

    /**
     * Sums file lengths under dir breadth-first, using a LinkedList as a queue; results are in
     * bytes as File.length reports them.
     */
    public static long directorySize(File dir) {
        if (dir == null)
            return 0;
        if (!dir.exists())
            return 0;
        // A plain file is measured directly without being walked.
        if (!dir.isDirectory())
            return dir.length();

        // remove(0) takes from the head and add appends at the tail, so directories are visited
        // level by level.
        List<File> dirs = new LinkedList<File>();
        dirs.add(dir);

        long result = 0;
        while (!dirs.isEmpty()) {
            // An entry can vanish between being queued and being visited; it is skipped instead of
            // failing.
            File dirFile = dirs.remove(0);
            if (!dirFile.exists())
                continue;
            File[] listFiles = dirFile.listFiles();
            // listFiles returns null on an I/O error or when the entry cannot be listed, so such a
            // directory adds nothing further.
            if (listFiles == null || listFiles.length == 0)
                continue;
            for (File child : listFiles) {
                // length() is added for every entry, directories included, before each
                // subdirectory is queued.
                result += child.length();
                if (child.isDirectory()) {
                    dirs.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Negative degrees give the NA string. "AD" and any unknown code print the number with a
     * degree sign.
     */
    static public String formatWindDirection(Context context, int degrees, String scale) {
        String output = "";
        if (degrees < 0)
            return context.getString(R.string.text_NA);
        if (scale.equals("AD")) {
            output = Integer.toString(degrees) + "°";
        } else if (scale.equals("CD")) {
            // Eight sectors. North covers 0–21 and 337 upward; each other sector is 45 wide.
            // Example: 22 gives NE and 336 gives NW. Values of 360 or more also fall into North.
            if (degrees < 22)
                return context.getString(R.string.text_North_short);
            if (degrees < 67)
                return context.getString(R.string.text_NorthEast_short);
            if (degrees < 112)
                return context.getString(R.string.text_East_short);
            if (degrees < 157)
                return context.getString(R.string.text_SouthEast_short);
            if (degrees < 202)
                return context.getString(R.string.text_South_short);
            if (degrees < 247)
                return context.getString(R.string.text_SouthWest_short);
            if (degrees < 292)
                return context.getString(R.string.text_West_short);
            if (degrees < 337)
                return context.getString(R.string.text_NorthWest_short);
            else
                return context.getString(R.string.text_North_short);
        }
        else {
            output = Integer.toString(degrees) + "°";
        }
        return output;
    }

    /**
     * Each branch converts with the same factors as windSpeedFromMps, formats with one decimal,
     * joins values with "-" and appends a unit label only if something was printed. An empty array
     * gives "".
     */
    static public String formatWindSpeedRange(Context context, double[] speeds, String scale) {
        String result = "";
        DecimalFormat fmt = new DecimalFormat("0.0");
        // Sorts the caller's array in place. Ascending order puts zero or negative speeds first,
        // where they print nothing and, because result is still empty, add no stray dash: [0, 5]
        // gives "5.0" plus the label.
        Arrays.sort(speeds);
        if (scale.contentEquals("MPS")) {
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += speeds[i] > 0 ? fmt.format(speeds[i]) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_meters_per_second_short);
            return result;
        } else if (scale.contentEquals("KPH")) {
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += speeds[i] > 0 ? fmt.format(3.6 * speeds[i]) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_kilometers_per_hour_short);
            return result;
        } else if (scale.contentEquals("MPH")) {
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += speeds[i] > 0 ? fmt.format(2.2369 * speeds[i]) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_miles_per_hour_short);
            return result;
        } else if (scale.contentEquals("KN")) {
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += speeds[i] > 0 ? fmt.format(1.9438 * speeds[i]) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_knot_short);
            return result;
        } else if (scale.contentEquals("FPS")) {
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += speeds[i] > 0 ? fmt.format(3.2808 * speeds[i]) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_foot_per_second_short);
            return result;
        } else if (scale.contentEquals("BS")) {
            // Unlike the other branches, zero still prints a step here, so [0, 5] gives "0-3 Bft".
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                // These bounds repeat the "BS" thresholds in windSpeedFromMps. Since the array is
                // sorted, the first value above 55.6 ends the range: [10, 60] gives "5-17+ Bft".
                if (speeds[i] < 0.3)
                    result += "0";
                else if (speeds[i] <= 1.5)
                    result += "1";
                else if (speeds[i] <= 3.4)
                    result += "2";
                else if (speeds[i] <= 5.4)
                    result += "3";
                else if (speeds[i] <= 7.9)
                    result += "4";
                else if (speeds[i] <= 10.7)
                    result += "5";
                else if (speeds[i] <= 13.8)
                    result += "6";
                else if (speeds[i] <= 17.1)
                    result += "7";
                else if (speeds[i] <= 20.7)
                    result += "8";
                else if (speeds[i] <= 24.4)
                    result += "9";
                else if (speeds[i] <= 28.4)
                    result += "10";
                else if (speeds[i] <= 32.6)
                    result += "11";
                else if (speeds[i] <= 36.7)
                    result += "12";
                else if (speeds[i] <= 41.1)
                    result += "13";
                else if (speeds[i] <= 45.8)
                    result += "14";
                else if (speeds[i] <= 50.8)
                    result += "15";
                else if (speeds[i] <= 55.6)
                    result += "16";
                else
                    return result + "17+ Bft";
            }
            if (result.length() != 0)
                result += " Bft";
            return result;
        } else {
            for (int i = 0; i < speeds.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += speeds[i] > 0 ? fmt.format(speeds[i]) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_meters_per_second_short);
            return result;
        }
    }
    /**
     * Takes hPa values and sorts the caller's array in place, then joins the converted values with
     * "-". Exact zeros print nothing; after sorting, non-negative zeros come first, so no dash is
     * left behind.
     */
    static public String formatPressureRange(Context context, double[] pressures, String scale) {
        String result = "";
        DecimalFormat fmt = new DecimalFormat("0.0");
        DecimalFormat fmt3 = new DecimalFormat("#.###");
        // The below-100 check applies only to a single-value array; longer arrays go straight to
        // formatting.
        if (pressures.length == 1 && pressures[0] < 100)
            return "";
        Arrays.sort(pressures);
        if (scale.equals("KPA")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                // kPa is rounded to a whole number: 1013 gives 101.
                result += pressures[i] != 0 ? Integer.toString((int) Math.round(pressures[i] / 10.0)) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_kPa_short);
            return result;
        } else if (scale.equals("HPA")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? Integer.toString((int) Math.round(pressures[i])) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_hPa_short);
            return result;
        } else if (scale.equals("MB")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? Integer.toString((int) Math.round(pressures[i])) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_Mbar_short);
            return result;
        } else if (scale.equals("PSI")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                // PSI and INHG use one decimal: [1000, 1020] in "INHG" gives "29.5-30.1 inHg".
                result += pressures[i] != 0 ? fmt.format(pressures[i] * 0.014503773801) : "";
            }
            if (result.length() != 0)
                result += " " + "psi";
            return result;
        } else if (scale.equals("MMHG")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? Integer.toString((int) Math.round(pressures[i] * 0.7500615613)) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_mmHg_short);
            return result;
        } else if (scale.equals("INHG")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? fmt.format(pressures[i] * 0.029529983071) : "";
            }
            if (result.length() != 0)
                result += " " + "inHg";
            return result;
        } else if (scale.equals("TORR")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? Integer.toString((int) Math.round(pressures[i] * 0.75006167382)) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_Torr_short);
            return result;
        } else if (scale.equals("ATM")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                // "#.###" is used for ATM and AT because these values sit near 1: 1013.25 gives
                // "1".
                result += pressures[i] != 0 ? fmt3.format(pressures[i] * 0.00098692316931) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_atm_short);
            return result;
        } else if (scale.equals("AT")) {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? fmt3.format(pressures[i] * 0.001019716213) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_at_short);
            return result;
        } else {
            for (int i = 0; i < pressures.length; i++) {
                if (result.length() != 0)
                    result += "-";
                result += pressures[i] != 0 ? Integer.toString((int) Math.round(pressures[i])) : "";
            }
            if (result.length() != 0)
                result += " " + context.getString(R.string.text_hPa_short);
            return result;
        }
    }

    /**
     * Returns the first enum constant whose getId matches, or null when none does or when an
     * exception is thrown during the scan (its stack trace is printed).
     */
    static public WeatherProvider fromCode(int providerId ) {
        try {
            for (WeatherProvider provider : galvivex.aleph.weather.settings.WeatherProvider.values())
                if (providerId == provider.getId())
                    return provider;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Estimates the screen diagonal in inches and compares it with the threshold, counting
     * equality as a match.
     */
    public static boolean isTablet(Activity activity, double inches) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        // densityDpi is the density bucket, not the measured xdpi/ydpi, so the size is
        // approximate. Example: 1200×1920 at 320 gives 3.75 by 6.0 inches, a diagonal of about
        // 7.08, which passes a threshold of 7.
        double widthInInches = (double) widthPixels / dm.densityDpi;
        double heightInInches = (double) heightPixels / dm.densityDpi;
        double screenSize = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
        return screenSize >= inches;
    }
}
