/*
 * Keeps the notification and weather-alert settings in public fields and stores them as one
 * comma-separated string of keyed items, read and written through a content provider under
 * NTFY_SETTINGS_KEY. Construction first fills every field with defaults, some from string-array
 * resources, and then optionally calls load. load passes the stored string to parseSettings, where
 * each recognised item overwrites one field and bad items are logged and skipped. toString writes
 * the same item format that parseSettings reads, and save stores that string. After parsing, both
 * text colors go through correctTextColor, and the accent color follows the text color while it is
 * still derived from it.
 */
package galvivex.aleph.weather.settings;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;

public class NotificationSettings {
    /**
     * Row key used by both load and save; changing it in one place alone would make saved settings
     * unreadable.
     */
    private static final int NTFY_SETTINGS_KEY = 108;

    /**
     * -1 means unset; toString omits the IG00 item then, so a reload keeps the -1 default.
     */
    public int indexGroup;
    public String font;
    public boolean notifyEnabled;

    public String[] indicationsList;
    public String[] visibleElements;
    public int currentStatusBarItem;
    public String lastSignature;
    public boolean dailyEnabled;
    public int dailyLines;
    public int dailyStatusBarItem;
    public boolean hourlyEnabled;
    public boolean hourlySkipNow;
    public boolean hourlyPerHour;
    public int hourlyLines;
    public int hourlyStatusBarItem;
    public String tempScheme;
    public int tempCurrColor;
    public int tempHighColor;
    public int tempLowColor;
    public int textColor;
    public int delimColor;                 // defaults to the base color with alpha 80
    public float tempColorCorrection;
    public int backgroundColor;

    public boolean autoColor;               // true to correct for color problems automatically

    public int alertTextColor;
    public int alertBackgroundColor;
    public int alertLedColor;

    public boolean alertsEnabled;
    public String[] alertsList;
    public int alertsHours;
    public int alertsCount;
    public String[] advisoriesList;
    public String[] warningsList;
    public String[] alwaysSoundList;
    public String soundUri;                 // null if not set
    public String[] alertIndicationsList;
    public boolean soundEnabled;
    public boolean probabilityAllSources;
    public int alertsLimit;
    public boolean quietHoursEnabled;
    public String quietStart;               // hh:mm
    public String quietEnd;                 // hh:mm
    public int repeatCount;

    public int lowSpaceLimit;
    public String[] lastAlertHashes;

    /**
     * Item separator of the stored string; parseSettings also trims whitespace around it, which is
     * why free-text values go through escapeCommas before being written.
     */
    private final String separator = ",";

    /**
     * Same as the two-argument constructor with load true: defaults first, then stored values on
     * top.
     */
    public NotificationSettings(Context context) {
        this(context, true);
    }

    /**
     * Defaults are applied before loading, so any item missing from the stored string, or failing
     * to parse, keeps its default. With load false the object holds only defaults.
     */
    public NotificationSettings(Context context, boolean load) {
        setDefaults(context);
        if (load)
            load(context);
    }

    /**
     * On API 21 and later the color field of a newly built Notification is returned as is, without
     * going through withAlpha. Only the fallbacks are forced opaque: white below API 21, black if
     * building the Notification throws.
     */
    public static int getDefaultColor(Context context) {
        int color;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return new Notification().color;
            }
            catch (Throwable t) {
                t.printStackTrace();
                color = Color.BLACK;
            }
        } else {
            color = Color.WHITE;
        }
        return WeatherColors.withAlpha(color, 255);
    }

    /**
     * Draws the platform status_bar_item_background drawable into an ARGB bitmap at its intrinsic
     * size and returns the mean lightness of the sampled pixels on a 0..255 scale. Each pixel's
     * lightness is (min+max)/2 of its RGB channels, and alpha is ignored; for example (200,100,50)
     * gives (50+200)/2 = 125.
     */
    public static int getAverageBrightness(Context context) {
        Drawable wallpaper = context.getResources().getDrawable(android.R.drawable.status_bar_item_background);
        // Without a drawable the result is a fixed guess: 255 (bright) below API 21, 0 (dark)
        // otherwise.
        if (wallpaper == null)
            return (Build.VERSION.SDK_INT < 21) ? 255 : 0;
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes that are not
        // positive, so each dimension is raised to at least 1.
        int height = Math.max(1, wallpaper.getIntrinsicHeight());
        int width = Math.max(1, wallpaper.getIntrinsicWidth());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        wallpaper.setBounds(0, 0, width, height);
        wallpaper.draw(canvas);
        // only the top-left 20x20 pixels are sampled
        if (width > 20)
            width = 20;
        if (height > 20)
            height = 20;
        long totalBrightness = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                int lowest = Math.min(red, Math.min(green, blue));
                int highest = Math.max(red, Math.max(green, blue));
                // Integer division truncates, so a pure red pixel (255,0,0) gives (0+255)/2 = 127.
                long average = (lowest + highest) / 2;
                totalBrightness += average;
            }
        }
        // The bitmap is released only after every sampled pixel has been read.
        bitmap.recycle();
        // width and height are now each between 1 and 20, so the divisor is between 1 and 400 and
        // never zero.
        totalBrightness /= (width * height);
        totalBrightness = Math.min(255, Math.max(totalBrightness, 0));
        return (int)totalBrightness;
    }

    /**
     * Switching on a null String throws NullPointerException. Unknown keys give 0, which idToKey
     * turns into "NONE", so only these two keys survive a round trip.
     */
    public static int keyToId(String key) {
        switch (key) {
            case "TEMP_NOW": return 1;
            case "ICON_WEATHER_NOW": return 2;
        }
        return 0;
    }

    public static String idToKey(int id) {
        switch (id) {
            case 1: return "TEMP_NOW";
            case 2: return "ICON_WEATHER_NOW";
        }
        return "NONE";
    }

    /**
     * Commas separate the stored items, so free-text values replace them with "&#044;" before
     * saving. unescapeCommas reverses this on load.
     */
    public static String escapeCommas(String sourceString) {
        return sourceString.replace(",", "&#044;");
    }

    /**
     * Used only by parseSettings, on the six fields that toString escapes: font, lastSignature,
     * tempScheme, soundUri, quietStart and quietEnd.
     */
    private String unescapeCommas(String sourceString) {
        return sourceString.replace("&#044;", ",");
    }

    /**
     * Gives every field a value, leaving lastSignature, alertsList, soundUri and lastAlertHashes
     * null. load calls it again when reading throws, so such a failure resets every field,
     * including values already parsed.
     */
    private void setDefaults(Context context) {
        indexGroup = -1;
        font = "AUTO";
        notifyEnabled = true;
        indicationsList = context.getResources().getStringArray(R.array.NtfyIndicationsListDefaults);
        visibleElements = context.getResources().getStringArray(R.array.ntfyVisibleElemsListDefault);
        currentStatusBarItem = 1;
        lastSignature = null;
        dailyEnabled = false;
        dailyLines = 5;
        dailyStatusBarItem = 2;
        hourlyEnabled = false;
        hourlySkipNow = true;
        hourlyPerHour = false;
        hourlyLines = 5;
        hourlyStatusBarItem = 0;
        // Read once, so textColor and alertTextColor start from the same value.
        int defaultColor = getDefaultColor(context);
        tempScheme = "RAINBOW";
        autoColor = true;
        tempCurrColor = -800496;
        tempHighColor = -74;
        tempLowColor = -16741121;
        textColor = defaultColor;
        // Starts as the derived form; toString and parseSettings compare delimColor against this
        // expression to tell a derived accent from an explicit one.
        delimColor = WeatherColors.withAlpha(textColor, 80);
        tempColorCorrection = 0.0f;
        backgroundColor = 0;
        alertTextColor = defaultColor;
        alertBackgroundColor = -6264471;
        alertLedColor = -65536;
        alertsEnabled = true;
        alertsList = null;
        alertsHours = 24;
        alertsCount = 5;
        advisoriesList = context.getResources().getStringArray(R.array.AlertsAdvisoriesListDefaults);
        warningsList = context.getResources().getStringArray(R.array.AlertsWarningsListDefaults);
        alwaysSoundList = context.getResources().getStringArray(R.array.AlertsAlwaysSoundListDefaults);
        soundUri = null;
        alertIndicationsList = context.getResources().getStringArray(R.array.NtfyIndicationsListDefaults);
        soundEnabled = true;
        probabilityAllSources = true;
        alertsLimit = 20;
        quietHoursEnabled = false;
        quietStart = "00:00";
        quietEnd = "23:59";
        repeatCount = 0;
        lowSpaceLimit = 512;
        lastAlertHashes = null;
    }

    /**
     * Returns the input unchanged unless autoColor is set. With a background alpha below 50, text
     * whose lightness differs from the default color's by more than 210 is replaced by the
     * default; for example lightness 20 against 250 gives a gap of 230. With alpha of 50 or more,
     * text within 50 of the background's lightness becomes white; for example 120 against 150
     * gives a gap of 30. The default color is fetched again on each call.
     */
    public int correctTextColor(Context context, int correctedTextColor, int backgroundColor) {
        if (autoColor) {
            int defaultColor = NotificationSettings.getDefaultColor(context);
            int defaultLightness = WeatherColors.lightness(defaultColor);
            int notificationTextLightness = WeatherColors.lightness(correctedTextColor);
            int notificationBackLightness = WeatherColors.lightness(backgroundColor);
            // nearly transparent background: fall back to the default color if the text differs too much from it;
            // otherwise use white if the text is too close to the background
            if ((Color.alpha(backgroundColor) < 50) && (Math.abs(notificationTextLightness - defaultLightness) > 210)) {
                correctedTextColor = defaultColor;
                Log.w("SettingsNtfy", "Notification text color corrected!");
            } else if ((Color.alpha(backgroundColor) >= 50) && (Math.abs(notificationTextLightness - notificationBackLightness) < 50)) {
                correctedTextColor = Color.WHITE;
                Log.w("SettingsNtfy", "Notification text color corrected to WHITE!");
            }
        }
        return correctedTextColor;
    }

    /**
     * A null stored value makes parseSettings return at once, so the defaults stay. Errors in
     * single items are caught inside parseSettings, so this catch sees only failures of the query
     * or of the final color correction.
     */
    public void load(Context context) {
        try {
            // Fetches the raw settings string stored for this key.
            String sValue = galvivex.aleph.weather.content_providers.ProviderQueries.getStoredValue(context, NTFY_SETTINGS_KEY);
            parseSettings(context, sValue);
        }
        catch (Throwable t) {
            setDefaults(context);
            WeatherApplication.logError("SettingsNtfy", "lo", t);
        }
    }

    /**
     * Returns true when the update call completes without throwing. If toString returned null,
     * null is put as the value.
     */
    public boolean save(Context context) {
        try {
            ContentValues cvDetail = new ContentValues();
            String s = toString();
            cvDetail.put("value", s);
            // Updates the generic storage row whose key column equals the key written as a decimal
            // string.
            context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), cvDetail, "key=?", new String[]{Integer.toString(NTFY_SETTINGS_KEY)});
            return true;
        }
        catch (Throwable t) {
            WeatherApplication.logError("SettingsNtfy", "sa", t);
        }
        return false;
    }

    @Override
    public String toString() {
        String s = "";
        try {
            if (indexGroup != -1)
                s = "IG00:" + Integer.toString(indexGroup) + separator;
            s += "SG01:" + escapeCommas(font) + separator;
            s += "BN00:" + Boolean.toString(notifyEnabled) + separator;
            s += "SN01:" + (indicationsList != null ? TextUtils.join("|", indicationsList) : "") + separator;
            s += "SN02:" + (visibleElements != null ? TextUtils.join("|", visibleElements) : "") + separator;
            s += "IN03:" + Integer.toString(currentStatusBarItem) + separator;
            if (lastSignature != null)
                s += "SN04:" + escapeCommas(lastSignature) + separator;
            s += "BD00:" + Boolean.toString(dailyEnabled) + separator;
            s += "ID01:" + Integer.toString(dailyLines) + separator;
            s += "ID02:" + Integer.toString(dailyStatusBarItem) + separator;
            s += "BH00:" + Boolean.toString(hourlyEnabled) + separator;
            s += "BH03:" + Boolean.toString(hourlySkipNow) + separator;
            s += "BH04:" + Boolean.toString(hourlyPerHour) + separator;
            s += "IH01:" + Integer.toString(hourlyLines) + separator;
            s += "IH02:" + Integer.toString(hourlyStatusBarItem) + separator;
            s += "SC00:" + escapeCommas(tempScheme) + separator;
            s += "IC01:" + Integer.toString(tempCurrColor) + separator;
            s += "IC02:" + Integer.toString(tempHighColor) + separator;
            s += "IC03:" + Integer.toString(tempLowColor) + separator;
            s += "IC04:" + Integer.toString(textColor) + separator;
            // Written only when it differs from withAlpha(textColor, 80), so the derived case
            // stores no accent.
            if (delimColor != WeatherColors.withAlpha(textColor, 80))
                s += "IC05:" + Integer.toString(delimColor) + separator;
            // Exact float comparison: any nonzero correction, however small, is written.
            if (tempColorCorrection != 0.0f)
                s += "FC50:" + Float.toString(tempColorCorrection) + separator;
            if (backgroundColor != 0)
                s += "IC06:" + Integer.toString(backgroundColor) + separator;
            s += "IC51:" + Integer.toString(alertTextColor) + separator;
            s += "IC52:" + Integer.toString(alertBackgroundColor) + separator;
            s += "IC53:" + Integer.toString(alertLedColor) + separator;
            s += "BA00:" + Boolean.toString(alertsEnabled) + separator;
            s += "SA01:" + (alertsList != null ? TextUtils.join("|", alertsList) : "") + separator;
            s += "IA02:" + Integer.toString(alertsHours) + separator;
            s += "IA03:" + Integer.toString(alertsCount) + separator;
            s += "SA05:" + (advisoriesList != null ? TextUtils.join("|", advisoriesList) : "") + separator;
            s += "SA04:" + (warningsList != null ? TextUtils.join("|", warningsList) : "") + separator;
            s += "SA10:" + (alwaysSoundList != null ? TextUtils.join("|", alwaysSoundList) : "") + separator;
            if (soundUri != null)
                s += "IA11:" + escapeCommas(soundUri) + separator;
            s += "SA09:" + (alertIndicationsList != null ? TextUtils.join("|", alertIndicationsList) : "") + separator;
            s += "BA06:" + Boolean.toString(soundEnabled) + separator;
            s += "BA07:" + Boolean.toString(probabilityAllSources) + separator;
            s += "IA08:" + Integer.toString(alertsLimit) + separator;
            s += "BA12:" + Boolean.toString(quietHoursEnabled) + separator;
            s += "SA14:" + escapeCommas(quietStart) + separator;
            s += "SA13:" + escapeCommas(quietEnd) + separator;
            s += "IA15:" + Integer.toString(repeatCount) + separator;
            s += "IA16:" + Integer.toString(lowSpaceLimit) + separator;
            s += "SA17:" + (lastAlertHashes != null ? TextUtils.join("|", lastAlertHashes) : "") + separator;
        }
        catch (Throwable t) {
            // A throw partway through, for instance a null free-text field reaching escapeCommas,
            // leaves only the items built so far, and these are logged.
            WeatherApplication.logError("SettingsNtfy", "ts=" + s, t);
        }
        // An empty result becomes null rather than an empty string.
        return (s.length() != 0) ? s : null;
    }

    /**
     * Applies items in order, so a later duplicate key overwrites an earlier one. Each item needs
     * at least five characters with ':' at index 4, and the key keeps its colon; "IA02:24" gives
     * key "IA02:" and value "24", setting alertsHours to 24. Items of any other shape are skipped
     * silently. Unknown keys are logged as warnings, and a parse error affects only its own item.
     */
    private void parseSettings(Context context, String content) {
        if (content == null)
            return;
        // String.split drops trailing empty strings, so the comma that toString writes last yields
        // no empty item.
        String[] items = content.split("\\s*" + separator + "\\s*");

        for (String key_item : items) {
            try {
                // An item such as "SN01:" with an empty value still passes (length 5), and its
                // value is "".
                if (key_item != null && key_item.length() >= 5 && key_item.charAt(4) == ':') {
                    String key = key_item.substring(0, 5);
                    String string = key_item.substring(5);
                    switch (key) {
                        case "IG00:":
                            indexGroup = Integer.parseInt(string);
                            break;
                        case "SG01:":
                            font = unescapeCommas(string);
                            break;
                        case "BN00:":
                            notifyEnabled = Boolean.parseBoolean(string);
                            break;

                        case "SN01:":
                            // An empty value maps back to null, matching how toString writes a
                            // null list; a value with no "|" becomes a one-element array.
                            indicationsList = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "SN02:":
                            visibleElements = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "IN03:":
                            currentStatusBarItem = Integer.parseInt(string);
                            break;
                        case "SN04:":
                            lastSignature = unescapeCommas(string);
                            break;
                        case "BD00:":
                            dailyEnabled = Boolean.parseBoolean(string);
                            break;
                        case "ID01:":
                            dailyLines = Integer.parseInt(string);
                            break;
                        case "ID02:":
                            dailyStatusBarItem = Integer.parseInt(string);
                            break;
                        case "BH00:":
                            hourlyEnabled = Boolean.parseBoolean(string);
                            break;
                        case "BH03:":
                            hourlySkipNow = Boolean.parseBoolean(string);
                            break;
                        case "BH04:":
                            hourlyPerHour = Boolean.parseBoolean(string);
                            break;
                        case "IH01:":
                            hourlyLines = Integer.parseInt(string);
                            break;
                        case "IH02:":
                            hourlyStatusBarItem = Integer.parseInt(string);
                            break;
                        case "SC00:":
                            tempScheme = unescapeCommas(string);
                            break;
                        case "IC01:":
                            tempCurrColor = Integer.parseInt(string);
                            break;
                        case "IC02:":
                            tempHighColor = Integer.parseInt(string);
                            break;
                        case "IC03:":
                            tempLowColor = Integer.parseInt(string);
                            break;
                        case "IC04:":
                            // If the accent still equals the old text color with alpha 80, it is
                            // derived again from the new text color. Since toString writes IC05
                            // after IC04, an explicit stored accent is applied later and
                            // overwrites this. For example, stored IC04 = U and no IC05 leaves
                            // delimColor = withAlpha(U, 80).
                            boolean accentDerived = (delimColor == WeatherColors.withAlpha(textColor, 80));
                            textColor = Integer.parseInt(string);
                            if (accentDerived)
                                delimColor = WeatherColors.withAlpha(textColor, 80);
                            break;
                        case "IC05:":
                            delimColor = Integer.parseInt(string);
                            break;
                        case "FC50:":
                            tempColorCorrection = Float.parseFloat(string);
                            break;
                        case "IC06:":
                            backgroundColor = Integer.parseInt(string);
                            break;
                        case "IC51:":
                            alertTextColor = Integer.parseInt(string);
                            break;
                        case "IC52:":
                            alertBackgroundColor = Integer.parseInt(string);
                            break;
                        case "IC53:":
                            alertLedColor = Integer.parseInt(string);
                            break;

                        case "BA00:":
                            alertsEnabled = Boolean.parseBoolean(string);
                            break;
                        case "SA01:":
                            alertsList = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "IA02:":
                            alertsHours = Integer.parseInt(string);
                            break;
                        case "IA03:":
                            alertsCount = Integer.parseInt(string);
                            break;
                        case "SA05:":
                            advisoriesList = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "SA04:":
                            warningsList = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "SA10:":
                            alwaysSoundList = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "IA11:":
                            // soundUri is normally omitted when null; an empty value is still read
                            // back as null.
                            soundUri = (string.length() != 0) ? unescapeCommas(string) : null;
                            break;
                        case "SA09:":
                            alertIndicationsList = (string.length() != 0) ? string.split("\\|") : null;
                            break;
                        case "BA06:":
                            soundEnabled = Boolean.parseBoolean(string);
                            break;
                        case "BA07:":
                            probabilityAllSources = Boolean.parseBoolean(string);
                            break;
                        case "IA08:":
                            alertsLimit = Integer.parseInt(string);
                            break;
                        case "BA12:":
                            quietHoursEnabled = Boolean.parseBoolean(string);
                            break;
                        case "SA14:":  // 24h clock
                            quietStart = unescapeCommas(string);
                            break;
                        case "SA13:":  // 24h clock
                            quietEnd = unescapeCommas(string);
                            break;
                        case "IA15:":
                            repeatCount = Integer.parseInt(string);
                            break;

                        case "IA16:":
                            lowSpaceLimit = Integer.parseInt(string);
                            break;
                        case "SA17:":
                            lastAlertHashes = (string.length() != 0) ? string.split("\\|") : null;
                            break;

                        // Well-formed items with unknown keys are logged and ignored, leaving
                        // every field untouched.
                        default:
                            WeatherApplication.logWarn("SettingsNtfy", "ps_ns=" + key_item, null);
                            break;
                    }
                }
            } catch (Throwable t) {
                // Bad numbers end up here (Integer.parseInt and Float.parseFloat throw on them),
                // and the field keeps its earlier value.
                WeatherApplication.logError("SettingsNtfy", "ps=" + key_item + " all=" + content, t);
            }
        }
        // an accent color still derived from the base color follows the corrected base color
        boolean indexR = (delimColor == WeatherColors.withAlpha(textColor, 80));
        // backgroundColor is passed as the background color here. At its default of 0 its alpha is 0,
        // so only the nearly-transparent branch of correctTextColor can apply.
        textColor = correctTextColor(context, textColor, backgroundColor);
        // The accent is derived again only if it tracked the uncorrected text color; an explicit
        // accent stays as stored even when the text color changes.
        if (indexR)
            delimColor = WeatherColors.withAlpha(textColor, 80);
        // Same correction, with alertBackgroundColor passed as the background.
        alertTextColor = correctTextColor(context, alertTextColor, alertBackgroundColor);
    }

}
