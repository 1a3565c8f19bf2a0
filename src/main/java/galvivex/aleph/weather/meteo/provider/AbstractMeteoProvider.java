/*
 * Turns provider weather codes and per-record data into display text and daily summaries, and
 * fetches raw provider text over HTTP. The static helpers treat the hundreds digit of a code as
 * its group. They reduce codes to coarser ones, merge a condition with its two neighbours through
 * mergeCodes and isCloudCover, and render codes via string resources, and describeCombined chains
 * all three. The instance methods use the shared context and info. buildDailyForecasts folds
 * time-ordered records into one record per calendar day through computeDayCondition and
 * setPrevailingWindDirection, and requestData hands place a station set built by collectEntries.
 * Providers compare equal when they hold the same info object.
 */
package galvivex.aleph.weather.meteo.provider;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.images.SunDataCache;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Base class for meteo providers
 *
 */
public abstract class AbstractMeteoProvider {

    /**
     * Log tag for unknown codes in describeCode and for close failures reported from fetchText.
     */
    static final String TAG = "MeteoProviderGeneric";

    /**
     * equals compares this by reference and hashCode derives from its id. collectEntries drops
     * non-manual stations whose source equals it, and every daily record is created with it.
     */
    public final WeatherProvider info;
    /**
     * Used by buildDailyForecasts to build its SunDataCache.
     */
    protected Context context;

    /**
     * None of the abstract hooks is called in this class. Being package-private, they can only be
     * implemented by subclasses in this package.
     */
    abstract boolean isSupported(Place place);

    abstract ValueHolder buildModel(Place place, DataBuffer buffer);

    abstract boolean parseEntries(Map<String, Station2> requestList, DataBuffer buffer);

    abstract int getStartOffset(Place place, DataBuffer buffer);

    abstract int getEndOffset(Place place, DataBuffer buffer);

    AbstractMeteoProvider(Context context, WeatherProvider info) {
        this.context = context;
        this.info = info;
    }

    // reduces a detailed weather code to a representative one of its group
    public static int simplifyCode(int c) {

        // Codes below 100, such as 0, pass through. Cloud codes fold into 100, 102 or 104, and 200
        // to 299 into 200, 202 or 292. Examples: 103 gives 102, 520 gives 502, 643 gives 642, and
        // 750 stays 750.
        if (c < 100) return c;
        if (c == 101) return 100;
        if (c == 102) return c;
        if (c == 103) return 102;              // broken clouds
        if (c < 200) return 104;

        if (c == 200 || c == 211) return 200;
        if (c == 221) return 200;
        if (c >= 200 && c < 290) return 202;             // mist
        if (c >= 290 && c < 300) return 292;

        // 300 becomes 500. Other codes from 301 to 399 skip the block below and reach the final
        // return of 501.
        if (c == 300) return 500;
        if (c >= 400) {
            if (c == 501) return 501;
            if (c >= 410 && c <= 412) return 411;             // sleet
            if (c < 500) return 402;                  // snow
            if (c >= 582 && c <= 593) return 592;
            if (c < 600) return 502;              // rain
            if (c == 641 || c == 642) return 642;
            if (c == 643) return 642;
            if (c < 700) return 602;              // thunderstorm
            if (c >= 900 && c < 1000) return 900;

            // Codes 700 to 899, and 1000 and above, come back unchanged.
            return c;
        }
        return 501;
    }

    /**
     * Merges a middle code (combined) with its neighbours parent1 and parent2 into one code.
     * Middle weather is weighed against cloud-like parents, and parents of 200 and up mostly win
     * directly. Plain cloud codes are averaged on the 100 to 104 scale.
     */
    public static int mergeCodes(int parent1, int combined, int parent2) {

        // A first parent below 100 yields 0, whatever the other two codes are.
        if (parent1 < 100) return 0; // the first parent is unknown
        if (parent1 == combined && combined == parent2) return combined;
        if (combined >= 900) return combined;

        // This branch is taken when the middle code is weather that isCloudCover does not treat as
        // cloud-like, and at least one parent is cloud-like. Because combined is above 200 and not
        // on the cloud-cover list, c always resolves to 104 here. The recursive call therefore
        // ends in the plain averaging at the bottom and recurses no further.
        if (combined > 200 && !isCloudCover(combined, false, false)
                && (isCloudCover(parent1, true, false) || isCloudCover(parent2, false, false))) {

            // here we are calculating to what tier parents belong to
            int p1 = !isCloudCover(parent1, true, false) ? 104 :
                    parent1 >= 200 && parent1 != 104 ?
                    103 : parent1;
            int c = isCloudCover(combined, true, false) ?
                    (combined >= 200 && parent1 != 104 ?
                            103 : combined) :
                    104;

            int p2 = parent2;

            // Example: parent1 100, combined 502 and parent2 100 give p1 100 and c 104. The
            // recursive merge returns 101, which is below 103, so the result is downgraded to 500.
            if (mergeCodes(p1, c, p2) < 103) {
                return combined / 100 * 100; // downgrade to the base code of its group
            }
            return combined;

        } else if (combined > 221 && parent1 < 300) {
            // Reached when the branch above did not apply, for example when combined is on the
            // cloud-cover list, such as 500, or when neither parent is cloud-like.
            return combined;
        } else if (parent1 > 200 && !isCloudCover(parent1, true, false)
                && isCloudCover(parent2, false, false)) {
            // Here the middle code is 221 or less, so 523 followed by 102 gives 500.
            return parent1 / 100 * 100;
        } else if (parent1 >= 200) {
            return parent1;
        }

        // From here parent1 lies between 100 and 199 and combined is at most 221. 201 and 202
        // count as full cover (104), and any other code above 104 counts as 103.
        int a = combined;
        if (a == 201 || a == 202) a = 104;
        else if (a > 104) a = 103;

        // up is how far the middle lies above parent1, down how far parent1 lies above parent2,
        // and merged the spread from parent2 to the middle.
        int up = a - parent1;
        int down = parent1 - parent2;
        int merged = a - parent2;

        // Each gap counts only half beyond its first step, rounded down: gaps of 2 or less give 0,
        // 3 and 4 give 1, and 5 gives 2.
        up = up > 1 ? (up - 1) / 2 : 0;
        down = down > 1 ? (down - 1) / 2 : 0;

        // Example: 100, 104, 102 gives up 1, down 0 and a result of 101. 102, 104, 100 gives up 0
        // and down 0, so 102 stays. The down step shrinks by one when the middle barely exceeds
        // parent2 after the up step.
        if (merged - up < 2 && down > 0) down--;
        int result = parent1 + up - down;

        // The cap keeps a raised result within the cloud codes.
        if (result > 104) result = 104;
        return result;
    }

    // text descriptor of the weather code
    public static String describeCode(Context context, int code) {

        // Each listed code maps to one string resource. 600 and 602, 610 and 611, and 630 and 631
        // share a text.
        switch (code) {
            case 100:
                return context.getString(R.string.wd_clear);
            case 101:
                return context.getString(R.string.wd_f_clouds);
            case 102:
                return context.getString(R.string.wd_s_clouds);
            case 103:
                return context.getString(R.string.wd_b_clouds);
            case 104:
                return context.getString(R.string.wd_overcast);
            case 200:
                return context.getString(R.string.wd_s_fog);
            case 201:
                return context.getString(R.string.wd_fog);
            case 202:
                return context.getString(R.string.wd_mist);
            case 211:
                return context.getString(R.string.wd_smoke);
            case 221:
                return context.getString(R.string.wd_haze);
            case 231:
                return context.getString(R.string.wd_sd_whirls);
            case 291:
                return context.getString(R.string.wd_breezy);
            case 292:
                return context.getString(R.string.wd_windy);
            case 293:
                return context.getString(R.string.wd_squall);
            case 301:
                return context.getString(R.string.wd_li_drizzle);
            case 302:
                return context.getString(R.string.wd_drizzle);
            case 311:
                return context.getString(R.string.wd_li_drizzle_rain);
            case 312:
                return context.getString(R.string.wd_drizzle_rain);
            case 321:
                return context.getString(R.string.wd_s_drizzle);
            case 331:
                return context.getString(R.string.wd_f_drizzle);
            case 391:
                return context.getString(R.string.wd_hi_drizzle);
            case 392:
                return context.getString(R.string.wd_hi_drizzle_rain);
            case 400:
                return context.getString(R.string.wd_s_snow);
            case 401:
                return context.getString(R.string.wd_l_snow);
            case 402:
                return context.getString(R.string.wd_snow);
            case 405:
                return context.getString(R.string.wd_b_snow);
            case 406:
                return context.getString(R.string.wd_d_snow);
            case 410:
                return context.getString(R.string.wd_sh_sleet);
            case 411:
                return context.getString(R.string.wd_sleet);
            case 421:
                return context.getString(R.string.wd_sh_snow);
            case 491:
                return context.getString(R.string.wd_h_snow);
            case 492:
                return context.getString(R.string.wd_blizzard);
            case 500:
                return context.getString(R.string.wd_shs_rain);
            case 501:
                return context.getString(R.string.wd_l_rain);
            case 502:
                return context.getString(R.string.wd_rain);
            case 512:
                return context.getString(R.string.wd_v_showers);
            case 521:
                return context.getString(R.string.wd_l_sh_rain);
            case 522:
                return context.getString(R.string.wd_sh_rain);
            case 542:
                return context.getString(R.string.wd_m_rain);
            case 552:
                return context.getString(R.string.wd_f_rain);
            case 582:
                return context.getString(R.string.wd_h_sh_rain);
            case 591:
                return context.getString(R.string.wd_h_rain);
            case 592:
                return context.getString(R.string.wd_vh_rain);
            case 593:
                return context.getString(R.string.wd_e_rain);
            case 594:
                return context.getString(R.string.wd_ip_rain);
            case 595:
                return context.getString(R.string.wd_ice_pellets);
            case 600:
            case 602:
                return context.getString(R.string.wd_tstorm);
            case 601:
                return context.getString(R.string.wd_l_tstorm);
            case 610:
            case 611:
                return context.getString(R.string.wd_tstorm_w_snow);
            case 621:
                return context.getString(R.string.wd_tstorm_w_l_drizzle);
            case 622:
                return context.getString(R.string.wd_tstorm_w_drizzle);
            case 623:
                return context.getString(R.string.wd_tstorm_w_h_drizzle);
            case 630:
            case 631:
                return context.getString(R.string.wd_tstorm_w_sleet);
            case 641:
                return context.getString(R.string.wd_tstorm_w_l_rain);
            case 642:
                return context.getString(R.string.wd_tstorm_w_rain);
            case 643:
                return context.getString(R.string.wd_tstorm_w_h_rain);
            case 681:
                return context.getString(R.string.wd_tstorm_ice_pellets);
            case 691:
                return context.getString(R.string.wd_h_tstorm);
            case 692:
                return context.getString(R.string.wd_r_tstorm);
            case 901:
                return context.getString(R.string.wd_t_tstorm);
            case 902:
                return context.getString(R.string.wd_hail);
            case 903:
                return context.getString(R.string.wd_ext_cold);
            case 904:
                return context.getString(R.string.wd_ext_hot);
            case 905:
                return context.getString(R.string.wd_ext_windy);
            case 906:
                return context.getString(R.string.wd_hurricane);
            case 907:
                return context.getString(R.string.wd_tornado);
            case 908:
                return context.getString(R.string.wd_funnel_cloud);
            case 909:
                return context.getString(R.string.wd_spray);
            default:
                // Code 0 returns text_NA without a log entry; any other unlisted code is logged
                // first.
                if (code != 0) {
                    Log.e(TAG, "NA_wcode=" + Integer.toString(code));
                }
        }
        return context.getString(R.string.text_NA);
    }

    // text description of a condition combined with the secondary and the cloud codes, like "Showers, Chance of Rain"
    public static String describeCombined(Context context, int w, int tw_w, int cc) {

        // Builds up to three parts: a sky phrase from merging w, tw_w and cc, the text of w's
        // group, and a chance-of clause for tw_w. Example: w 100, tw_w 502 and cc 100 map to p1
        // 100, c 104 and p2 100. mergeCodes gives 101, so the sky reads wd_m_clear, w adds
        // nothing, and the clause appends wd_rain.
        String sTwCond = "";
        if (w < 100) {
            return context.getString(R.string.text_NA);
        }
        if (w == tw_w && w == cc) {
            return describeCode(context, w);
        }

        boolean addPrefix = true;
        // The sky phrase is built only for a w below 200 or a cc below 103. Otherwise the text
        // starts empty, and w's own text gets no leading comma.
        if (w < 200 || cc < 103) {

            // Same tier mapping as in mergeCodes: a w that is not cloud-like becomes 104,
            // cloud-like weather codes become 103, and plain cloud codes keep their value.
            int p1 = !isCloudCover(w, true, false) ? 104 :
                    w >= 200 && w != 104 ?
                            103 : w;
            int c = isCloudCover(tw_w, true, false) ?
                    (tw_w >= 200 && w != 104 ?
                            103 : tw_w) :
                    104;

            int p2 = cc;

            int pc = mergeCodes(p1, c, p2);

            switch (pc) {
                case 100:
                    sTwCond = context.getString(R.string.wd_clear);
                    break;
                case 101:
                    sTwCond = context.getString(R.string.wd_m_clear);
                    break;
                case 102:
                    sTwCond = context.getString(R.string.wd_p_cloudy);
                    break;
                case 103:
                    sTwCond = context.getString(R.string.wd_m_cloudy);
                    break;
                case 104:
                    // A merged 104 reads as overcast only when w itself is 104.
                    sTwCond = w != 104 ? context.getString(R.string.wd_cloudy) :
                            context.getString(R.string.wd_overcast);
                    break;
                // mergeCodes results outside 100 to 104 fall back to the text of w.
                default:
                    sTwCond = describeCode(context, w);
                    break;
            }

        } else
            addPrefix = false;

        // Codes 200 to 299 keep their own text. Codes 300 to 899 show their group's x02 text, so
        // 523 reads as 502. Codes of 900 and up replace everything built so far.
        if (w >= 200) {
            if (w < 300) {
                if (addPrefix) sTwCond += ", ";
                sTwCond = sTwCond + describeCode(context, w);
            } else if (w < 900) {
                if (addPrefix) sTwCond += ", ";
                sTwCond = sTwCond + describeCode(context, w / 100 * 100 + 2);
            } else {
                sTwCond = describeCode(context, w);  // special condition
            }
        }

        // some languages use a separate form of "chance of" for some conditions
        String sNotationChance = context.getString(R.string.wd_man_chance_of);
        // Identical chance-of resources mean the language has a single form, and the neutral
        // wd_chance_of is used. Otherwise thunderstorm codes and 301, 302, 321, 331 and 391 take
        // the wd_women_chance_of form, and all others keep wd_man_chance_of.
        String gender = context.getString(R.string.wd_women_chance_of);
        if (sNotationChance.equals(gender)) {
            sNotationChance = context.getString(R.string.wd_chance_of);
        } else if ((tw_w >= 600 && tw_w < 700) ||
                tw_w == 302 || tw_w == 301 ||
                tw_w == 391 || tw_w == 321 ||
                tw_w == 331) {
            sNotationChance = gender;
        }

        // The clause is added only when w is below 300 and tw_w is a different code above 200.
        // Below 900, tw_w is shown as its group's x02 code.
        if (w < 300 && tw_w > 200 && w != tw_w) {
            sTwCond += ", " + sNotationChance + " ";
            if (tw_w < 900) {
                sTwCond = sTwCond + describeCode(context, tw_w / 100 * 100 + 2);
            } else {
                sTwCond = sTwCond + describeCode(context, tw_w);
            }
        }

        return sTwCond;
    }

    /**
     * Returns the body text on success. It returns an empty string when reading the status throws
     * an IOException or the body raises FileNotFoundException. It returns null when
     * UpdateUtils.ensureConnected reports false, the body is empty, or anything else fails. Lines
     * are joined without separators, so line breaks in the body are lost.
     */
    public static String fetchText(Context context, String urlstr) {

        if (!UpdateUtils.ensureConnected(context, false, false)) return null;

        InputStream is = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        StringBuilder resp = null;

        try {
            connection = parseSettings(urlstr);
            try {
                // Reading the status before the body separates a failed exchange, which returns an
                // empty string, from later read failures, which return null.
                connection.getResponseCode();
            } catch (IOException e) {
                return ""; // when error code is passed and converted to ioexception
            }
            is = connection.getInputStream();

            // Either a gzip Content-Encoding header or a content type mentioning gzip triggers
            // unwrapping.
            String ce = connection.getContentEncoding();
            String tp = connection.getContentType();
            // Accept-Encoding is set explicitly in openConnection, so the body can arrive
            // compressed and is unwrapped here.
            if (ce != null && ce.equalsIgnoreCase("gzip")
                    || tp != null && tp.contains("gzip"))
                is = new GZIPInputStream(is);

            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            resp = null;
            while ((line = reader.readLine()) != null) {
                // The builder is created on the first line, so a body with no lines leaves resp
                // null and returns null, as does a body of only empty lines.
                if (resp == null) resp = new StringBuilder();
                resp.append(line);
            }

            if (resp != null) {
                if (resp.length() == 0) return null;
                return resp.toString();
            } else return null;

        } catch (FileNotFoundException e) {
            // HttpURLConnection raises FileNotFoundException from getInputStream for a not-found
            // status, so this case matches the empty-string result above.
            return "";
        } catch (Throwable e) {
            // Catching Throwable also turns a malformed URL or a corrupt gzip stream into null.
            return null;
        } finally {
            // Each resource is closed in its own try, so a failing close is logged without
            // skipping the others, and disconnect always runs.
            try {
                if (reader != null) reader.close();
            } catch (Throwable e) {
                WeatherApplication.logError(TAG, "ghs1", e);
            }
            try {
                if (is != null) is.close();
            } catch (Throwable e) {
                WeatherApplication.logError(TAG, "ghs2", e);
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Breaks a combined description like "haze, fog" into two lines after the first comma
     */
    public static String wrapDescription(String source) {
        // Only the first ", " splits the text. The comma stays on the first line and the space is
        // dropped, so "haze, fog" becomes "haze," and "fog".
        int delim = source.indexOf(", ");
        if (delim == -1) return source;
        else return source.substring(0, delim + 1) + "\n" + source.substring(delim + 2);
    }

    // sets the prevailing wind direction from the counts per 45° sector
    private void setPrevailingWindDirection(WeatherRecord dr, int[] ww) {

        // the 360° sector is the same as the 0° one
        ww[0] += ww[8];

        // Slot 8 holds directions rounding to 360°. After slot 8 is folded into slot 0, slot 0 is
        // at least as large, so 360 is never chosen. Strict comparison lets the lower direction
        // win ties, and all-zero counts leave windDirection untouched. Example: 2 records at 0°, 3
        // at 90° and 2 at 360° give slot 0 a count of 4, so the result is 0.
        int highest = 0;

        for (int i = 0; i < ww.length; i++) {
            if (ww[i] > highest) {
                dr.windDirection = i * 45;
                highest = ww[i];
            }
        }
    }

    // picks the condition code of the day from the counts of weather groups and cloud states
    private void computeDayCondition(WeatherRecord dr, int[] ww, int clear, int overcast, int clouds,
                                     int partly, int breezy, int windy) {

        // ww holds counts per iconCode / 100; wind codes are kept out and counted in breezy and
        // windy instead. The most frequent group wins, with lower groups winning ties. Groups 3 to
        // 9 count as precipitation and 0 to 2 as fair.
        int threshold = 0;
        int highest = 0;
        int precipitation = 0;
        int fair = 0;
        int total = 0;
        for (int i = 0; i < ww.length; i++) {
            if (ww[i] > highest) {
                dr.weatherIdMostly = i;
                highest = ww[i];
            }
            if (i > 2) {
                precipitation += ww[i];
            } else {
                fair += ww[i];
            }
            total += ww[i];
        }
        // When precipitation records are at least as many as fair ones but a fair group won, the
        // most frequent precipitation group replaces it and the threshold stays 0. Otherwise the
        // threshold comes from the total.
        if (precipitation >= fair && dr.weatherIdMostly < 3) {
            highest = 0;
            for (int i = 0; i < ww.length; i++) {
                if (i > 2 && ww[i] > highest) {
                    dr.weatherIdMostly = i;
                    highest = ww[i];
                }
            }
        } else {
            threshold = total;
        }

        // Integer division happens before adding 0.5, so this floors total / 2: a total of 7 gives
        // 3.
        threshold = (int) (threshold / 2 + 0.5);

        // With a threshold of 0, a single wind record makes the day 291 or 292. A tie between
        // breezy and windy gives 291.
        if (breezy + windy > threshold) {                       // determine 'wind' condition
            dr.weatherIdMostly = windy > breezy ? 292 : 291;
        } else if (dr.weatherIdMostly == 1) {                             // determine 'clouds & sky clear' condition
            // Example: five 102 records at 50 cloud and three 502 records at 90 give threshold 4,
            // partly 5 and clouds 3. Neither clear nor overcast exceeds 4, and clouds does not
            // either, so the day is 102.
            if (clear > threshold) {
                dr.weatherIdMostly = 100;
            } else {
                if (overcast > threshold) {
                    dr.weatherIdMostly = 104;
                } else if (clouds <= threshold) {
                    dr.weatherIdMostly = (partly > threshold || clear + partly > overcast + clouds) ? 102 : 103;
                } else {
                    dr.weatherIdMostly = 103;
                }
            }
        } else if (dr.weatherIdMostly == 2) {
            dr.weatherIdMostly = 221;
        } else if (dr.weatherIdMostly == 9) {
            // Group 9 takes the day's worst code directly.
            dr.weatherIdMostly = dr.weatherIdWorst;
        } else {
            // Other groups become their x02 code. Example: four 100 and four 502 records tie fair
            // against precipitation, so group 5 replaces group 1 and the day is 502.
            dr.weatherIdMostly = dr.weatherIdMostly * 100 + 2;
        }
        // The chosen code never exceeds the worst code of the day.
        if (dr.weatherIdMostly > dr.weatherIdWorst) dr.weatherIdMostly = dr.weatherIdWorst;

    }

    // builds daily records by aggregating the upcoming records day by day
    protected List<WeatherRecord> buildDailyForecasts(Place place,
                                                      List<WeatherRecord> weatherRecords) {

        // Uses only records at or after the current time, which must be in time order. A day ends
        // whenever the day of month changes, and the finished record gets its condition, wind
        // direction and sun data before a fresh record starts. The first record always opens a
        // day, because days starts at 0 and no day of month is 0.
        List<WeatherRecord> result = new ArrayList<>();
        Calendar QCAL = Calendar.getInstance(place.getTimeZone());

        WeatherRecord dr_curr = new WeatherRecord(info, ForecastType.PER_DAYS);
        SunDataCache sdc = new SunDataCache(context);

        // ww counts code groups 0 to 9, and cm counts wind in 45° steps from 0° to 360°. Both are
        // cleared at each new day.
        int[] ww = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] cm = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};

        long start = System.currentTimeMillis();
        long midday = 0;

        double pressure = 0;
        double temp = 0;

        // before_12 becomes 1 once a later record of the same day falls at 12:00 or after. It
        // decides whether the last day is kept.
        int before_12 = 0;
        int days = 0, clear = 0, overcast = 0, clouds = 0, partly = 0, breezy = 0, windy = 0;

        for (int i = 0; i < weatherRecords.size(); i++) {
            if (weatherRecords.get(i).timeStamp >= start) {

                WeatherRecord r = weatherRecords.get(i);
                QCAL.setTimeInMillis(r.timeStamp);

                int temp_dp = (int) (AtmosphereFormulas.dewPoint(r.temperature, r.humidity) + 0.5);

                if (days != QCAL.get(Calendar.DAY_OF_MONTH)) {
                    if (days != 0) {
                        computeDayCondition(dr_curr, ww, clear, overcast, clouds, partly, breezy, windy);
                        setPrevailingWindDirection(dr_curr, cm);
                        result.add(dr_curr);
                        sdc.cacheSunData(dr_curr.timeStamp, place, pressure, temp);
                        dr_curr = new WeatherRecord(info, ForecastType.PER_DAYS);
                    }
                    before_12 = 0;
                    dr_curr.latitude = place.getLatitude();
                    dr_curr.longitude = place.getLongitude();
                    dr_curr.timeStamp = WeatherUnits.startOfDay(r.timeStamp, place);
                    dr_curr.iconCode = r.iconCode;
                    // -1 marks clouds and minimum wind as unset because 0 is a normal value for
                    // them. The other minimums below use 0 as their unset mark, so a real 0 is
                    // replaced by the next record's value.
                    dr_curr.cloudsMax = -1;
                    dr_curr.cloudsMin = -1;
                    dr_curr.windSpeedMin = -1f;

                    days = QCAL.get(Calendar.DAY_OF_MONTH);
                    // midday lies halfway between sunrise and sunset. The first record after it
                    // supplies the temperature and pressure cached with the day's sun data.
                    midday = (sdc.getSunrise(r.timeStamp, place) + sdc
                            .getSunset(r.timeStamp, place)) / 2;

                    for (int j = 0; j < ww.length; j++) {
                        ww[j] = 0;
                    }
                    for (int j = 0; j < cm.length; j++) {
                        cm[j] = 0;
                    }

                    clouds = partly = overcast = clear = breezy = windy = 0;
                    pressure = temp = 0;

                } else {
                    // Only records after a day's first are checked, so a day with a single record
                    // never sets before_12.
                    if (before_12 == 0 && QCAL.get(Calendar.HOUR_OF_DAY) > 11) {
                        before_12++;
                    }
                }

                // the first values after midday are used for the sun data
                if (r.timeStamp > midday && temp == 0) {
                    // temp 0 means not yet taken, so a record at exactly 0 leaves the slot open
                    // for the next one.
                    temp = r.temperature;
                    pressure = r.pressure;
                }
                if (r.iconCode > 0) {
                    // weatherIdBest is the lowest positive code, and codes of 0 are skipped.
                    // weatherIdWorst takes every code.
                    if (dr_curr.weatherIdBest == 0) dr_curr.weatherIdBest = r.iconCode;
                    dr_curr.weatherIdBest = Math.min(dr_curr.weatherIdBest, r.iconCode);
                }
                dr_curr.weatherIdWorst = Math.max(r.iconCode, dr_curr.weatherIdWorst);
                if (r.precipProbability > dr_curr.precipProbability) dr_curr.precipProbability = r.precipProbability;

                dr_curr.dayTemp = Math.max(dr_curr.dayTemp, r.temperature);
                dr_curr.nightTemp = dr_curr.nightTemp != 0 ? Math.min(dr_curr.nightTemp, r.temperature)
                        : r.temperature;

                dr_curr.pressureMax = Math.max(dr_curr.pressureMax, r.pressure);
                dr_curr.pressureMin = dr_curr.pressureMin != 0 ? Math.min(dr_curr.pressureMin, r.pressure)
                        : r.pressure;

                dr_curr.humidityMax = Math.max(dr_curr.humidityMax, r.humidity);
                dr_curr.humidityMin = dr_curr.humidityMin != 0 ? Math.min(dr_curr.humidityMin, r.humidity)
                        : r.humidity;

                dr_curr.windSpeedMax = Math.max(dr_curr.windSpeedMax, r.windSpeed);
                dr_curr.windSpeedMin = dr_curr.windSpeedMin != -1 ? Math.min(dr_curr.windSpeedMin, r.windSpeed)
                        : r.windSpeed;

                dr_curr.cloudsMax = Math.max(dr_curr.cloudsMax, r.clouds);
                dr_curr.cloudsMin = dr_curr.cloudsMin != -1 ? Math.min(dr_curr.cloudsMin, r.clouds)
                        : r.clouds;

                // The feels-like, humidex and heat-index extremes are rounded to whole numbers
                // after each record by adding 0.5 before the cast.
                dr_curr.dailyFeelsLike = (int) (Math.max(dr_curr.dailyFeelsLike, r.feelsLike) + 0.5);
                dr_curr.nightFeelsLike = (int) ((dr_curr.nightFeelsLike != 0 ? Math
                        .min(dr_curr.nightFeelsLike, r.feelsLike) : r.feelsLike) + 0.5);

                dr_curr.humidexMax = (int) (Math.max(dr_curr.humidexMax, r.humidex) + 0.5);
                dr_curr.humidexMin = (int) ((dr_curr.humidexMin != 0 ? Math
                        .min(dr_curr.humidexMin, r.humidex) : r.humidex) + 0.5);

                dr_curr.heatIndexMax = (int) (Math.max(dr_curr.heatIndexMax, r.heatIndex) + 0.5);
                dr_curr.heatIndexMin = (int) ((dr_curr.heatIndexMin != 0 ? Math
                        .min(dr_curr.heatIndexMin, r.heatIndex) : r.heatIndex) + 0.5);

                dr_curr.dewPointMax = Math.max(dr_curr.dewPointMax, temp_dp);
                if (dr_curr.dewPointMin != 0)
                    dr_curr.dewPointMin = Math.min(dr_curr.dewPointMin, temp_dp);
                else dr_curr.dewPointMin = temp_dp;

                dr_curr.windGust = Math.max(dr_curr.windGust, r.windGust);

                dr_curr.rain += r.rain;
                dr_curr.snow += r.snow;

                // Rounding to the nearest 45° step sends 350° to slot 8. Directions from 382.5 up
                // would fall outside the nine slots.
                cm[(int) (r.windDirection / 45.0 + 0.5)]++;
                // Code 291 counts as breezy and 292 to 299 as windy. None of them enters ww, so
                // they take no part in the group vote.
                if (r.iconCode >= 291 && r.iconCode <= 299) {
                    if (r.iconCode == 291) {
                        breezy++;
                    } else {
                        windy++;
                    }
                } else {
                    // iconCode must stay below 1000 to index the ten groups.
                    ww[r.iconCode / 100]++;
                }
                // Codes 100 and 104 count as clear and overcast directly. Otherwise clouds above
                // 10 split into partly (up to 70) and clouds, and at 10 or less the code decides.
                // At that low cloud level, weather from 301 to 899 counts as overcast unless
                // isCloudCover calls it cloud-like, and other codes such as 200 are not counted.
                if (r.iconCode == 100) clear++;
                else if (r.iconCode == 104) overcast++;
                else {
                    if (r.clouds > 10) {
                        if (r.clouds <= 70) partly++;
                        else clouds++;
                    } else {
                        if (r.iconCode > 100 && r.iconCode < 103) {
                            partly++;
                        } else if (r.iconCode == 103) {
                            clouds++;
                        } else if (r.iconCode > 300 && r.iconCode < 900) {
                            if (!isCloudCover(r.iconCode, true, false))
                                overcast++;
                            else clouds++;
                        }
                    }
                }
            }
        }

        // The last day is kept only if it reached 12:00 with at least two records. Earlier days
        // are always kept once the next day begins.
        if (before_12 != 0) {
            computeDayCondition(dr_curr, ww, clear, overcast, clouds,
                    partly, breezy, windy);
            setPrevailingWindDirection(dr_curr, cm);
            result.add(dr_curr);
            sdc.cacheSunData(dr_curr.timeStamp, place, pressure, temp);
        }
        return result;
    }

    // splits the precipitation amount into rain and snow by weather code and temperature in Kelvin
    void splitPrecipitation(WeatherRecord dr) {

        // Takes the whole amount from dr.rain and redistributes it. Codes 400 to 409, 420 to 499
        // and 610 to 619 are all snow, and 410 to 419 and 630 to 639 are mixed. Every other code
        // is split by temperature.
        double w = dr.rain;
        dr.rain = 0;
        dr.snow = 0;

        boolean intermediate = true;
        if (dr.iconCode >= 400 && dr.iconCode < 500) {
            if (dr.iconCode < 410 || dr.iconCode >= 420) {
                dr.snow = w;
                intermediate = false;
            }
        } else if (dr.iconCode < 610 || dr.iconCode >= 620) {
            if (dr.iconCode < 630 || dr.iconCode >= 640) {
                // At 10 or below, these codes get neither rain nor snow.
                if (dr.temperature > 10.0) {
                    // Between 273.1 and 273.2 K, which includes 273.15, the amount is halved
                    // between rain and snow; above that range it is all rain. Example: 2.4 at 280
                    // K with code 502 gives rain 2.4 and snow 0.
                    if (dr.temperature > 273.1 && dr.temperature < 273.2) {
                        dr.snow = w / 2;
                        dr.rain = w / 2;
                    } else if (dr.temperature > 273.15) {
                        dr.rain = w;
                    } else if (dr.temperature < 273.15) {
                        dr.snow = w;
                    }
                }
                intermediate = false;
            }
        } else {
            dr.snow = w;
            intermediate = false;
        }

        // Mixed codes above 10 keep the full amount on the side the temperature favours and add
        // 0.1 to the other, so the sum exceeds the input. Example: 2.0 at 270 K with code 411
        // gives snow 2.0 and rain 0.1. At 10 or below, mixed codes get half of each.
        if (intermediate && dr.temperature > 10.0) {
            if (dr.temperature > 273.15) {
                dr.snow = .1;
                dr.rain = w;
            } else {
                dr.snow = w;
                dr.rain = 0.1;
            }
        } else if (intermediate) {
            dr.snow = w / 2;
            dr.rain = w / 2;
        }
    }

    /**
     * True for any code under a threshold plus the listed codes, whatever the flags are. The
     * threshold is 102 with heavyWeather, otherwise 104 with strong and 103 without, so strong
     * differs from the default only by admitting 103.
     */
    private static boolean isCloudCover(int code, boolean strong, boolean heavyWeather) {

        boolean r = heavyWeather ? code < 102
                : (strong ? code < 104 : code < 103);

        return r || code == 200
                || code == 211
                || code == 221
                || code == 300
                || code == 400
                || code == 500
                || code == 600
                || code == 410
                || code == 610
                || code == 630
                || code == 640
                || code == 512
                ;

    }

    /**
     * Coarser than simplifyCode: each group from 200 to 699 collapses to one code, with 300 to 399
     * merged into 502. Cloud codes fold as in simplifyCode, and codes below 100 or from 700 up
     * come back unchanged. Examples: 311 gives 502 and 231 gives 202.
     */
    public static int simplifyCodeCoarse(int wcode) {

        if (wcode < 100) return wcode;
        if (wcode == 101) return 100;
        if (wcode < 103) return wcode;
        if (wcode == 103) return 102;              // broken clouds
        if (wcode < 200) return 104;

        if (wcode >= 200 && wcode < 300) return 202;             // mist
        if (wcode < 400) return 502;
        if (wcode < 500) return 402;                  // snow
        if (wcode < 600) return 502;  // rain
        if (wcode < 700) return 602;  // thunderstorm

        return wcode;
    }

    /**
     * With the system property weather.server set (e.g. http://127.0.0.1:8089), a request for
     * http(s)://HOST/PATH goes to weather.server/HOST/PATH instead; unset, the URL stays as it is.
     */
    public static String serverUrl(String url) {
        // An empty weather.server counts as unset. Only an http or https scheme at the start is
        // stripped; any other scheme stays in the path.
        String server = System.getProperty("weather.server");
        return (server == null || server.length() == 0) ? url : server + "/" + url.replaceFirst("^https?://", "");
    }

    /**
     * Opens a GET with a 35 s connect timeout and a 30 s read timeout, asks for gzip, and connects
     * before returning, so fetchText can read the status at once. setDefaultUseCaches changes the
     * default for connections opened afterwards, not only this one.
     */
    private static HttpURLConnection parseSettings(String url) throws IOException {
        URL ur = new URL(serverUrl(url));
        HttpURLConnection connection = (HttpURLConnection) ur.openConnection();
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(35000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDefaultUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        // Starts the query
        connection.connect();
        return connection;
    }

    /**
     * Copies place's stations into a new set, skipping unusable ones and non-manual stations whose
     * source equals this provider's info. A null station set gives an empty set, and requestData
     * can extend the copy without touching place's own set.
     */
    private Set<Station2> collectEntries(Place place) {
        Set<Station2> dsgs = place.getStationSet();
        Set<Station2> result = dsgs != null ? new HashSet<Station2>(dsgs.size())
                : new HashSet<Station2>();
        if (dsgs != null) {
            for (Station2 dsg : dsgs) {
                if (!dsg.isUsable() || !dsg.manual && dsg.getSource().equals(info)) continue;
                result.add(dsg);
            }
        }
        return result;
    }

    /**
     * A 0 for fr or to takes place's primary or secondary station id instead. Both values go to
     * place.setStations with the filtered stations plus neededList, which is added when not null.
     */
    void requestData(Place place, long fr, long to, Set<Station2> neededList) {
        long at = (fr == 0) ? place.getPrimaryStationId() : fr;
        long until = (to == 0) ? place.getSecondaryStationId() : to;
        Set<Station2> tbpresent = collectEntries(place);
        if (neededList != null) tbpresent.addAll(neededList);
        place.setStations(at, until, tbpresent);
    }

    /**
     * Equal only to another provider holding the very same info object; a null argument fails the
     * instanceof test.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof AbstractMeteoProvider) || info != ((AbstractMeteoProvider) o).info) return false;

        return true;
    }

    /**
     * Derived from info alone, matching equals, which also looks only at info.
     */
    @Override
    public int hashCode() {
        return info.getId() + 100;
    }

}
