/*
 * Shows a detailed weather card for one place and time: a cursor from the content provider fills a
 * main block (icon, temperature, description, date, source credit), then label/value rows are
 * built in four tables for weather fields, phone sensors, the sun and the moon. The fragment
 * lifecycle drives the work: onAttach draws ids from the host's counter, onResume picks the theme
 * and starts or restarts the loader, and each finished load clears the tables and calls
 * bindCursor. Which rows appear follows a '|'-separated field list in preferences, whose entries
 * are the enum constant names declared below. In CURRENT mode the phone's pressure, temperature
 * and humidity sensors update their cells live through onSensorChanged, which finds them by the
 * ids reserved in onAttach.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.LocationSources;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.other.MoonPhaseCalculator;
import galvivex.aleph.weather.other.SunCalculator;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.BitmapUtils;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Fragment with detailed weather information for a particular time
 */

public class WeatherExtendedFragment extends Fragment implements SensorEventListener, LoaderManager.LoaderCallbacks, ItemHolder {
    /**
     * Set from the arguments in onCreate and by setIndex; it is the first loader selection
     * argument and is matched against the sensor location list in bindCursor.
     */
    private int locationId;
    /**
     * Time of the card in milliseconds; sent to the loader and used as the day for the sun and
     * moon calculators.
     */
    private long dateMs;
    /**
     * True only for instances made by newCurrentInstance; picks the vertical layout, drops the row
     * top margin and, on extra-large screens, raises the icon size limits.
     */
    private  boolean fullScreen=false;

    CountProvider callbacks = null;  //our activity MUST implement CountProvider interface - we use it to ask for new view id's
    TouchGestureListener touchListener = null; //our activity can optionally implement OverlaySource interface - we use it to treat touch gestures

    private AppSettings theme;  //currently picked colors

    /**
     * loaderId is drawn from the host counter in onAttach and matched in onCreateLoader and
     * onCursorLoaded; viewId is drawn in onCreateView and becomes the root view's id.
     */
    private int loaderId, viewId;


    /**
     * Cleared after onResume restarts the loader, and set again there when the settings or theme
     * stamps have changed.
     */
    private boolean reloadNeeded = true;  //initially we always need to (re)load all data
    /**
     * Used when there are no arguments or the stored ordinal is out of range; DAY_DAILY rows show
     * high/low temperatures and the weekday.
     */
    private  DBContentProvider.InfoType infoType = DBContentProvider.InfoType.DAY_DAILY;

    /**
     * Set only in CURRENT mode by onCreate; the three sensors stay null otherwise, which keeps the
     * sensor box hidden and skips registration.
     */
    private SensorManager sensorManager = null;
    private Sensor temperatureSensor = null,barometerSensor=null,humiditySensor = null;
    /**
     * Ids for the sensor value cells, reserved in onAttach so that onSensorChanged and
     * updateFeelsLike can find the cells that addSensorRows creates.
     */
    private int temperatureViewId=0, feelsLikeViewId=0,  dewpointViewId = 0, barometerViewId = 0, humidityViewId = 0;
    /**
     * -300 and 0 mean no reading yet; updateFeelsLike does nothing until both a temperature and a
     * non-zero humidity have arrived.
     */
    private double temperatureKelvin=-300;
    private float humidityPercent=0;

    private Set<String> visibleFields = new HashSet<>(0);  //filled from the preferences when data is bound

    private long lastSettingsStamp=0;  //monitor non-destructive changes so we can decide about reload
    private long lastThemeStamp=0;


    /**
     * Passed as the fourth loader selection argument; an empty string when no source was given.
     */
    String meteoSource="";


    //--------------Fields that will be presented on daily or hourly box----------
    public enum WeatherField {
        /**
         * The declared order is the row order in the weather table, and the constant names are
         * what the preference list stores and what visibleFields is checked against.
         */
        FEELSLIKE, DEWPOINT, BAROMETER, HUMIDITY, WIND, GUSTS, CLOUDINESS_ALL,
        PRECIPITATION, VISIBILITY, UVI, OZONE
    }

    //---------------"Sun" box being presented on daily or hourly box---------------
    public enum SunField {
        /**
         * Rows of the sun table in this order; only DAYTIME and SOLAR_NOON are filled when the sun
         * calculator reports a non-zero status.
         */
        DAYTIME, SOLAR_NOON, SUN_ELEVATION, SUN_ZENITH, SUN_AZIMUTH, SUN_DISTANCE
    }

    //---------------"Moon" information box--------------
    public enum MoonField{
        /**
         * Rows of the moon table in this order; DELIMITER1 has no branch of its own, so its row
         * has an empty label and value.
         */
        ILLUMINATION, MOON_DISTANCE, DELIMITER1, PHASE_1, PHASE_2, PHASE_3, PHASE_4
    }

    //---------------"Sensors" information box-------------
    public enum SensorField {
        /**
         * Rows of the sensor box in this order; TEMPERATURE is shown whenever its sensor exists,
         * the others only when their names are selected.
         */
        TEMPERATURE, FEELSLIKE, DEWPOINT, BAROMETER, HUMIDITY
    }

    //------------------------------------------------------


    //Helper function to add sensor fields to the Sensor box
    private int addSensorRows(WeatherApplication appState, View content, int viewIndex, int foreColor,
                              ViewGroup.LayoutParams labelParams, ViewGroup.LayoutParams delimiterParams,
                              ViewGroup.LayoutParams valueParams, TableLayout.LayoutParams rowParams) {
        //the box is shown only if at least one sensor is available
        //noinspection ConstantConditions
        boolean dojob = (humiditySensor!=null||barometerSensor!=null||temperatureSensor!=null);

        // Appends one row per available sensor field to the sensors table, starting ids at
        // viewIndex and returning it advanced by two per row so the caller's later rows get fresh
        // ids. Each value cell starts as N/A and takes its reserved sensor id, so onSensorChanged
        // fills it later. Any exception is logged and hides the box title.
        try
        {
            // Title and table are made visible only when at least one sensor exists; otherwise the
            // title is hidden at the end.
            if (dojob) {
                View temp=content.findViewById(R.id.wie_tv_sensors);
                temp.setVisibility(View.VISIBLE);
                ((TextView)content.findViewById(R.id.wie_tv_sensors)).setTextColor(foreColor);
                TableLayout table = (TableLayout) content.findViewById(R.id.wev_sensors_table);
                temp=table;
                temp.setVisibility(View.VISIBLE);
                // Labels use the given colour at alpha 180 out of 255, dimmer than the values.
                int secondaryColor = WeatherColors.withAlpha(foreColor, 180);
                boolean firstDelim = true;

                for (int i=0; i<SensorField.values().length; i++) {
                    //skip unwanted and non-existing fields

                    if (!visibleFields.contains(SensorField.values()[i].name()) &&
                            !SensorField.values()[i].equals(SensorField.TEMPERATURE) &&
                            ( !SensorField.values()[i].name().contains("DELIMITER") ||
                                (SensorField.values()[i].name().contains("DELIMITER")&&(firstDelim) ) ) )
                        continue;

                    // Fields whose sensor is absent are skipped; feels-like and dew point need at
                    // least one of the humidity and temperature sensors.
                    if ((SensorField.values()[i] == SensorField.TEMPERATURE && temperatureSensor == null) ||
                            (SensorField.values()[i] == SensorField.BAROMETER && barometerSensor == null) ||
                            (SensorField.values()[i] == SensorField.HUMIDITY && humiditySensor == null) ||
                            ((SensorField.values()[i] == SensorField.FEELSLIKE||SensorField.values()[i] == SensorField.DEWPOINT)
                                    && (humiditySensor == null && temperatureSensor == null)) )
                        continue;

                    TableRow newRow = new TableRow(table.getContext());
                    //Value field
                    TextView newValue = new TextView(table.getContext());
                    newValue.setTextColor(foreColor);
                    //noinspection ResourceType
                    newValue.setTextSize(2, (float) (18f * appState.getHelper().getTextScale()));
                    // The typeface is replaced only when it differs, by reference, from the
                    // helper's typeface.
                    if (newValue.getTypeface()==null||(newValue.getTypeface()!=appState.getHelper().getTypeface()))
                        newValue.setTypeface(appState.getHelper().getTypeface(), Typeface.BOLD);
                    // Provisional id; every known field below replaces it with its reserved sensor
                    // id.
                    newValue.setId(viewIndex + 2);
                    newValue.setGravity(Gravity.LEFT);
                    //Label field
                    TextView newLabel = new TextView(table.getContext());
                    newLabel.setTextColor(secondaryColor);
                    //noinspection ResourceType
                    newLabel.setTextSize(2, (float) (17f * appState.getHelper().getTextScale()));
                    if (newLabel.getTypeface()==null||(newLabel.getTypeface()!=appState.getHelper().getTypeface()))
                        newLabel.setTypeface(appState.getHelper().getTypeface());
                    newLabel.setId(viewIndex + 1);
                    newLabel.setGravity(Gravity.RIGHT);
                    // Values start as N/A and stay so until a reading arrives through
                    // onSensorChanged or updateFeelsLike.
                    if (SensorField.values()[i] == SensorField.TEMPERATURE) {
                        newLabel.setText(getString(R.string.text_Temperature) + ":");
                        newValue.setId(temperatureViewId);
                        newValue.setText(R.string.text_NA);
                    } else if (SensorField.values()[i] == SensorField.DEWPOINT) {
                        newLabel.setText(getString(R.string.title_dewpoint) + ":");
                        newValue.setId(dewpointViewId);
                        newValue.setText(R.string.text_NA);
                    } else if (SensorField.values()[i] == SensorField.FEELSLIKE) {
                        newLabel.setText(getString(R.string.title_Feels_like) + ":");
                        newValue.setId(feelsLikeViewId);
                        newValue.setText(R.string.text_NA);
                    } else if (SensorField.values()[i] == SensorField.HUMIDITY) {
                        newLabel.setText(getString(R.string.text_Humidity) + ":");
                        newValue.setId(humidityViewId);
                        newValue.setText(R.string.text_NA);
                    } else if (SensorField.values()[i] == SensorField.BAROMETER) {
                        newLabel.setText(getString(R.string.text_Barometer) + ":");
                        newValue.setId(barometerViewId);
                        newValue.setText(R.string.text_NA);
                    } else
                        newValue.setId(viewIndex + 2);

                    // Each row is label, a spacer view, then value, laid out by the weight params
                    // built in bindCursor.
                    newRow.addView(newLabel, labelParams);
                    newRow.addView(new View(table.getContext()), delimiterParams);
                    newRow.addView(newValue, valueParams);
                    table.addView(newRow, rowParams);
                    // Two ids are used per row, label at +1 and value at +2 before replacement, so
                    // the returned index stays in step with the rows added.
                    viewIndex += 2;
                    firstDelim=false;
                }
            }
        }catch(Throwable t){WeatherApplication.logError("WeatherExtendedVertical", "se", t);dojob=false;}


        // After a failure dojob is false, so the title is hidden even if it was made visible
        // above.
        if (!dojob)
            content.findViewById(R.id.wie_tv_sensors).setVisibility(View.GONE);
        return viewIndex;
    }

    //Builds the moon phase icon: user images are tried first, then a simple drawn fallback is created

    public static Bitmap buildMoonIcon(Context ctx, double illumination, double phaseAngle, double latitude, int height) {
        // Produces the moon picture: PNG files from the user's icon folder (for USER styles only)
        // and then from the app's custom moon folder are tried first, and otherwise a disc is
        // drawn whose lit half and middle ellipse follow the phase angle and the illumination
        // percent. Pictures for southern latitudes are turned 180 degrees. Angles above 360 are
        // reduced once, so 400 becomes 40.
        double normalizedAngle = phaseAngle;
        if (normalizedAngle > 360)
            normalizedAngle -= 360.0;
        Station station = ((WeatherApplication)ctx.getApplicationContext()).getUpdater().getIconSet(ctx);

        //check for moon images in user's custom weather icons folder
        if (station.style.startsWith("USER")) {
            // The path is external storage, the app data path and the custom icons folder, then
            // the station label when non-zero, a separator and the 'm' file prefix; loadMoonImage
            // appends the number and '.png'.
            Bitmap src = loadMoonImage(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath + WeatherImageCache.customIconsDir +
                    ((station.label != 0) ? Integer.toString(station.label) : "") + File.separator + "m",
                    illumination, phaseAngle, latitude);
            if (src != null)
                return src;
        }

        //check for moon images in custom app icons folder
        Bitmap src = loadMoonImage(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath + "custom" + File.separator + "moon" + File.separator + "m", illumination, phaseAngle, latitude);
        if (src!=null )
            return src;

        // height is in sp; the square bitmap side is that size in pixels.
        int size = (int)WeatherUnits.spToPixels(height, ctx);

        final Bitmap[] ret = { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888) };
        final Canvas c = new Canvas(ret[0]);
        int x = size / 2;
        int y = size / 2;
        // Radius is 40% of the side less 4 sp; for a 100-pixel side where 4 sp is 8 pixels, the
        // radius is 32.
        int radius = (int) ((int) (0.4 * size) - WeatherUnits.spToPixels(4.0f, ctx));
        Paint paint2 = new Paint(); //brushes
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(Color.YELLOW);
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        Paint paint3 = new Paint(); //brushes
        paint3.setStyle(Paint.Style.FILL);
        paint3.setColor(Color.DKGRAY);
        paint3.setAntiAlias(true);
        paint3.setDither(true);
        final RectF drawRect2 = new RectF((float) (x - radius), (float) (y - radius), (float) (x + radius), (float) (y + radius));
        // The whole disc is painted first: yellow when the angle is above 180, dark grey
        // otherwise.
        c.drawOval(drawRect2, ((normalizedAngle > 180.0) ? paint2 : paint3));
        // Clipping to the right half and painting the other colour means that above 180 the left
        // half is lit and otherwise the right half is lit.
        c.clipRect((float) x, (float) (y - radius), (float) (x + radius), (float) (y + radius), Region.Op.REPLACE);
        c.drawOval(drawRect2, ((normalizedAngle > 180.0) ? paint3 : paint2));
        // The clip goes back to the full disc box so the middle ellipse is drawn whole.
        c.clipRect((float) (x - radius), (float) (y - radius), (float) (x + radius), (float) (y + radius), Region.Op.REPLACE);
        // The middle ellipse spans the full height and its half-width grows with the distance from
        // 50%: at radius 32 and illumination 75, 32*25/50 = 16. It is yellow above 50%, widening
        // the lit part, and dark grey below, covering part of it.
        int little_oval_half_width = (int) ((double) radius * Math.abs(illumination - 50.0) / 50.0);
        // Just under 50% the half-width would be 0; forcing 1 keeps a visible ellipse.
        if (little_oval_half_width == 0 && illumination < 50.0) little_oval_half_width = 1;
        // When the ellipse would cover the whole disc it is narrowed by one pixel unless
        // illumination is exactly 100, leaving a thin edge of the half colours.
        if (little_oval_half_width == radius && illumination > 1.0)
            little_oval_half_width = radius - (illumination == 100.0 ? 0 : 1);
        final RectF drawRect3 = new RectF((float) (x - little_oval_half_width), (float) (y - radius), (float) (x + little_oval_half_width), (float) (y + radius));
        c.drawOval(drawRect3, ((illumination > 50.0) ? paint2 : paint3));

        float rot = (float) ((latitude > 0) ? 0 : 180);  //southern hemisphere icons are turned upside down
        if (rot <= -360)
            rot += 360;
        else if (rot >= 360)
            rot -= 360;
        return rotateBitmap(ret[0], rot);
    }


    //Helper function to allow rotation of moon bitmap
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        // The rotation is about the matrix origin with filtering on; Bitmap.createBitmap returns a
        // bitmap of the whole source with that transform applied.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //Helper function to load a moon image from a custom icons folder, if available
    private static Bitmap loadMoonImage(String prefix, double illumination, double phaseAngle, double latitude){
        // Looks for a PNG named by the prefix plus a number, trying up to three names: the
        // illumination truncated to an integer, then a value from an 11-step table, then one from
        // a 6-step table. With the callers' 'm' prefix, 37.8% tries m37.png, m40.png, then
        // m25.png. The first readable file is decoded and rotated; null means no file matched or
        // decoding failed.
        boolean iconFound=false;
        File iconFile = new File(prefix + Integer.toString((int) illumination) + ".png");
        if (iconFile.exists() && iconFile.isFile() && iconFile.canRead()) {
            iconFound=true;
        }
        if (!iconFound) {
            int futurename;
            if (illumination < 3.0)
                futurename=0;
            else if (illumination < 5.0)
                futurename=3;
            else if (illumination < 10.0)
                futurename=5;
            else if (illumination < 20.0)
                futurename=15;
            else if (illumination < 35.0)
                futurename=25;
            else if (illumination < 45.0)
                futurename=40;
            else if (illumination < 55.0)
                futurename=50;
            else if (illumination < 70.0)
                futurename=65;
            else if (illumination < 85.0)
                futurename=75;
            else if (illumination < 95.0)
                futurename=90;
            else
                futurename=100;

            iconFile = new File(prefix + Integer.toString(futurename) + ".png");
            if (iconFile.exists() && iconFile.isFile() && iconFile.canRead()) {
                iconFound=true;
            }
        }
        if (!iconFound) {
            // A coarser table, tried only when neither the exact name nor the finer table matched
            // a readable file.
            int futurename=75;
            if (illumination<3)
                futurename=0;
            else if (illumination<10)
                futurename=3;
            else if (illumination<45)
                futurename=25;
            else if (illumination<65)
                futurename=50;
            else if (illumination<90)
                futurename=75;
            else
                futurename=100;

            iconFile = new File(prefix + Integer.toString(futurename) + ".png");
            if (iconFile.exists() && iconFile.isFile() && iconFile.canRead()) {
                iconFound=true;
            }
        }

        //then, if found, load it and rotate appropriately
        if (iconFound) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // inPurgeable and inInputShareable are decode hints honoured by old platform versions
            // and ignored by newer ones.
            options.inPurgeable = true;options.inInputShareable = true;
            if (iconFile!=null) {
                Bitmap decoded = BitmapFactory.decodeFile(iconFile.getPath(), options);
                if (decoded==null)
                    return null;

                float rot = (float) ((latitude>0)? 0 : 180);  //south hemisphere should be inverted
                // Unlike the drawn icon, a loaded image is also turned 180 degrees while the phase
                // angle is under 180, so a northern image at angle 90 is turned 180 and a southern
                // one reaches 360.
                if (phaseAngle < 180.0) {  //moon rotation reflects also current phase
                    rot+=180.0;
                }
                // Folds 360 back to 0; the sums here can only be 0, 180 or 360.
                if (rot <= -360)
                    rot += 360;
                else if (rot >= 360)
                    rot -= 360;
                return  rotateBitmap(decoded,rot);
            }

        }

        return null;
    }



    //Format a duration expressed in seconds into human-readable words.  Option to include '+' or '-' sign
    private String formatDuration(int seconds, boolean sign) {
        // Java division truncates toward zero, so for negative input every component is zero or
        // negative and abs() prints its size after the single sign. With sign false hours, minutes
        // and seconds are all printed: 3725 gives '1h 2m 5s' and 45 gives '0h 0m 45s'. With sign
        // true zero parts are left out: -125 gives '-2m 5s'. Days appear only when non-zero.
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        int minutes2 = minutes - hours * 60;
        int hours2 = hours - days * 24;
        int seconds2 = seconds - minutes * 60;
        StringBuilder ret = new StringBuilder();
        if (sign)
            ret.append((seconds < 0) ? "-" : "+");
        if (days != 0)
            ret.append(Integer.toString(java.lang.Math.abs(days))).append("d ");
        if (!(sign && hours2==0))
            ret.append(Integer.toString(java.lang.Math.abs(hours2))).append("h ");
        if (!(sign && minutes2==0))
            ret.append(Integer.toString(java.lang.Math.abs(minutes2))).append("m ");
        if (!(sign && seconds2==0))
            ret.append(Integer.toString(java.lang.Math.abs(seconds2))).append("s");
        return ret.toString();
    }


    //---------------------------------------------Static methods and standard functions-------------

    //Get textual name for each of the main phases of moon, by specifying phaseAngle
    public static String moonPhaseName(Context ctx, int phaseAngle) {
        // Only the eight exact multiples of 45 have names; any other angle, and 360 itself, falls
        // to the new-moon text. One 360 is subtracted, so 405 gives the waxing crescent.
        if (phaseAngle > 360)
            phaseAngle -= 360;

        if (phaseAngle==0) return ctx.getResources().getString(R.string.moon_new);
        else if (phaseAngle==45) return ctx.getResources().getString(R.string.moon_waxing_crescent);
        else if (phaseAngle==90) return ctx.getResources().getString(R.string.moon_first_quarter);
        else if (phaseAngle==135) return ctx.getResources().getString(R.string.moon_waxing_gibbous);
        else if (phaseAngle==180) return ctx.getResources().getString(R.string.moon_full);
        else if (phaseAngle==225) return ctx.getResources().getString(R.string.moon_waning_gibbous);
        else if (phaseAngle==270) return ctx.getResources().getString(R.string.moon_last_quarter);
        else if (phaseAngle==315) return ctx.getResources().getString(R.string.moon_waning_crescent);
        else
            return ctx.getResources().getString(R.string.moon_new);
    }

    //returns a new fragment instance for the given location, date and info type
    public static WeatherExtendedFragment newInstance(int locationId, long dateMs, int type, String meteoSource) {
        // The arguments are read back in onCreate; full_screen is false here, and a null source is
        // stored as an empty string.
        WeatherExtendedFragment newFragment = new WeatherExtendedFragment();
        Bundle args = new Bundle();
        args.putInt("location_id", locationId);
        args.putLong("date_ms", dateMs);
        args.putInt("info_type_id", type);
        args.putString("meteo_source", (meteoSource==null)? "" : meteoSource);
        args.putBoolean("full_screen", false);
        newFragment.setArguments(args);
        return newFragment;
    }

    //Associate all UI content that we can with the data in the cursor record passed to us by loader
    private void bindCursor(Cursor cursor) {

        // Fills the card from the first cursor row in this order: credit, main icon and texts,
        // weather table, sensor box, sun table, moon table. Rows are only appended, so the tables
        // must be empty on entry, which onCursorLoaded ensures. Ids for new cells come from the
        // host counter and are carried from one section to the next through weatherViewIndex.
        // Nothing is done while the fragment has no view.
        final View content = getView();
        if (content == null)
            return;

        // The tag reads 'CF_ELEM=', the V_EXTINFO name, '__', then the fragment tag.
        content.setTag("CF_ELEM=" + CustomViewFragment.FrameType.V_EXTINFO.name() + "__" + getTag());
        // The touch listener is attached even when the cursor turns out empty, and is null when
        // the host offers no overlay.
        content.findViewById(viewId).setOnTouchListener(touchListener);

        // An empty cursor leaves the tables as onCursorLoaded cleared them.
        if (cursor == null || !cursor.moveToFirst())
            return;

        double temperature = cursor.getDouble(cursor.getColumnIndex("temp"));
        double pressure = cursor.getDouble(cursor.getColumnIndex("pressure"));
        // Values under 100 are treated as missing and replaced with 1010 before going to the sun
        // and moon calculators.
        if (pressure < 100) pressure = 1010;


        SharedPreferences prefs = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
        // Secondary labels use the app text colour at alpha 200.
        int foreColor_secondary = WeatherColors.withAlpha(theme.colorAppText, 200);

        //retrieve user-defined icon size
        int iconsize_default = 70;
        // The preference is a percent and its default of 70 is read as a percent too, so by
        // default defaultSize is 70*70/100 = 49; a setting of 120 gives 84. The result caps the
        // sun icon and sizes the moon.
        int iconsize_percent = prefs.getInt("prefs_list_wicon_size", iconsize_default);
        int defaultSize = 70 * iconsize_percent / 100;

        //retrieve user-selected fields
        String visibleFieldsS = prefs.getString("generic__TABTOP__vf_extinfo",defaultFieldNames());
        // split drops trailing empty strings, so the trailing '|' of the default list adds no
        // empty name.
        String[] allowedFields = visibleFieldsS.split("\\|");
        visibleFields.clear();
        // The set is refilled on every bind, so a changed preference shows at the next load;
        // addSensorRows reads the same set.
        visibleFields.addAll(Arrays.asList(allowedFields));

        final WeatherApplication appState = (WeatherApplication) getActivity().getApplication();
        //retrieve location
        Place location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);
        // Without the place there is no time zone or coordinates, so binding stops here with the
        // tables empty.
        if (location == null)
            return;

        // This int from the row, not the String field of the same name, picks the credit text and
        // the powered-by note.
        final int meteoSource = cursor.getInt(cursor.getColumnIndex("source"));

        //Meteo source credit
        TextView button = ((TextView) content.findViewById(R.id.wev_b_change_source));
        if (button != null) {
            // Tapping the credit to choose another source is offered only for past times that are
            // not daily rows; the extra hint line is drawn at 80% size and alpha 160.
            boolean showChange = (dateMs < System.currentTimeMillis() && !infoType.equals(DBContentProvider.InfoType.DAY_DAILY));
            button.setTextColor(theme.colorAppText);
            CharSequence creditText;
            if (showChange) {
                //noinspection Convert2Lambda
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //show forecast sources aggregator
                        Intent intent = new Intent(getActivity().getApplicationContext(), LocationSources.class);
                        intent.putExtra("location_id", locationId);
                        startActivity(intent);
                    }
                });
                SpannableString tapstub = new SpannableString(getString(R.string.text_tap_for_select));
                tapstub.setSpan(new RelativeSizeSpan(0.8f), 0, tapstub.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tapstub.setSpan(new ForegroundColorSpan(WeatherColors.withAlpha(theme.colorAppText, 160)), 0, tapstub.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                creditText = TextUtils.concat(new SpannableString(WeatherFormatter.sourceCredit(meteoSource, false)), new SpannableString("\n"), tapstub);
            } else {
                creditText = new SpannableString(WeatherFormatter.sourceCredit(meteoSource, false));
            }
            button.setText(creditText);
        }

        // get handle to already created image cache object
        WeatherImageCache mWeatherImageCache = appState.getCache();
        WeatherSettings settings=appState.getUpdater();
        Locale currentLocale=settings.getLocale();

        // Icon set used for the main and sun icons.
        Station withStation=settings.getIconSet(getActivity());

        //Main Weather information box: for hourly/current weather
        ImageView img = ((ImageView) content.findViewById(R.id.wev_weather_image));
        int wId = cursor.getInt(cursor.getColumnIndex("w_id"));
        Drawable image;
        // Daily rows get the day-period icon for the weather id; other rows ask for the icon at
        // the row's time, taken from the _id column, which is also formatted below as the row's
        // date and time.
        if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY)) {
            image = mWeatherImageCache.getIconScaled(DayPeriod.DAY, wId, withStation,this.theme.getIconFor(withStation), 200);
        } else {
            image = mWeatherImageCache.getIconAtScaled(location, cursor.getLong(cursor.getColumnIndex("_id")), wId, withStation,this.theme.getIconFor(withStation), 200);
        }
        if (image != null && (image instanceof BitmapDrawable)) {
            BitmapDrawable bd = ((BitmapDrawable) image);
            // The size is 110% of the bitmap height, capped at 150 (200 for full-screen on
            // extra-large screens), then converted from sp to pixels: a 160-pixel bitmap gives
            // 176, capped to 150.
            int height = (int) (bd.getBitmap().getHeight() * 1.1);
            if (!fullScreen || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
                height = (height > 150) ? 150 : height;
            else
                height = (height > 200) ? 200 : height;

            height = (int) WeatherUnits.spToPixels(height, getActivity());
            img.setAdjustViewBounds(true);
            img.setMaxHeight(height);
            img.setMaxWidth(height);
            img.getLayoutParams().height = height;
            img.getLayoutParams().width = height;
            img.setImageDrawable(image);
            img.setContentDescription(cursor.getString(cursor.getColumnIndex("w_desc")));
        }
        // A drawable that is not a BitmapDrawable is neither sized nor set; only a null one shows
        // the unknown picture.
        if (image == null) {
            img.setImageResource(R.drawable.unknown);
            img.setContentDescription(getString(R.string.text_NA));
        }

        // On full-screen extra-large layouts the sun and moon pictures get 150 regardless of the
        // icon-size preference.
        if (fullScreen && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            defaultSize=150;

        TextView temp = ((TextView) content.findViewById(R.id.ic_wie_tempmain));
        if (temp!=null) {
            if (temp.getTypeface() == null || (temp.getTypeface() != appState.getHelper().getTypeface()))
                temp.setTypeface(appState.getHelper().getTypeface(), Typeface.BOLD);
            // Only daily rows set a main size, 35 sp times the helper's text scale; other types
            // keep the layout's size.
            if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY))
                temp.setTextSize((float) (35f * appState.getHelper().getTextScale()));

            CharSequence temptext;
            if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY)) {
                // High and low are shown on two lines only when they differ; equal values show
                // once, formatted as a current temperature.
                if (cursor.getDouble(cursor.getColumnIndex("temp_high")) != cursor.getDouble(cursor.getColumnIndex("temp_low")))
                    temptext = TextUtils.concat(WeatherFormatter.formatDayValue(settings,this.theme, cursor.getDouble(cursor.getColumnIndex("temp_high")), WeatherFormatter.WeatherField.TEMP_HIGH, true),
                            new SpannableString("\n"), WeatherFormatter.formatDayValue(settings,this.theme, cursor.getDouble(cursor.getColumnIndex("temp_low")), WeatherFormatter.WeatherField.TEMP_LOW, true));
                else
                    temptext = WeatherFormatter.formatDayValue(settings,this.theme, cursor.getDouble(cursor.getColumnIndex("temp_high")), WeatherFormatter.WeatherField.TEMP_CURRENT, true);
            } else
            {
                temptext = WeatherFormatter.formatDayValue(settings,this.theme, cursor.getDouble(cursor.getColumnIndex("temp")), WeatherFormatter.WeatherField.TEMP_CURRENT, true);
            }
            temp.setText(temptext);
        }

        TextView desctxt = ((TextView) content.findViewById(R.id.wev_tv_desc));
        if (desctxt!=null) {
            desctxt.setTextColor(theme.colorAppText);
            if (desctxt.getTypeface() == null || (desctxt.getTypeface() != appState.getHelper().getTypeface()))
                desctxt.setTypeface(appState.getHelper().getTypeface());
            desctxt.setTextSize((float) (18f * appState.getHelper().getTextScale()));
            desctxt.setText(cursor.getString(cursor.getColumnIndex("w_desc")));
        }

        ThemeHelper.updatePoweredBy(appState, getActivity(), meteoSource);

        //Date name in box
        TextView datetxt = ((TextView) content.findViewById(R.id.wev_tv_date_day));
        if (datetxt!=null) {
            datetxt.setTextColor(theme.colorAppText);
            if (datetxt.getTypeface() == null || (datetxt.getTypeface() != appState.getHelper().getTypeface()))
                datetxt.setTypeface(appState.getHelper().getTypeface());
            datetxt.setTextSize((float) (18f * appState.getHelper().getTextScale()));
            datetxt.setText(WeatherFormatter.formatMonthDate(currentLocale, cursor.getLong(cursor.getColumnIndex("_id")), location,settings.dateFormat,settings.displaySeparator));
        }

        //Time name in box
        TextView timetxt = ((TextView) content.findViewById(R.id.wev_tv_date_time));
        if (timetxt!=null) {
            timetxt.setTextColor(theme.colorAppText);
            if (timetxt.getTypeface() == null || (timetxt.getTypeface() != appState.getHelper().getTypeface()))
                timetxt.setTypeface(appState.getHelper().getTypeface(), Typeface.BOLD);
            timetxt.setTextSize((float) (18f * appState.getHelper().getTextScale()));
            // Daily rows show the weekday in lower case; CURRENT shows the present clock time
            // instead of the row's; other types show the row's own time.
            CharSequence timetext=(infoType.equals(DBContentProvider.InfoType.DAY_DAILY)) ? WeatherFormatter.formatWeekdayLong(currentLocale, cursor.getLong(cursor.getColumnIndex("_id")), location).toLowerCase(currentLocale) : WeatherFormatter.formatTime(currentLocale, (infoType.equals(DBContentProvider.InfoType.CURRENT))? System.currentTimeMillis() : cursor.getLong(cursor.getColumnIndex("_id")), location,settings.use24HourTime);
            timetxt.setText(timetext);
        }

        // Base id for cells built below; each cell takes the next number, and the sensor, sun and
        // moon sections continue from where the previous one stopped.
        int weatherViewIndex = callbacks.getCount();  //base for the ids of the views created below

        //Fill with information boxes: Weather information box
        String clouds_String = cursor.getString(cursor.getColumnIndex("clouds_str"));
        // An empty string in these columns, precipitation under 0.5, visibility under 1 metre, or
        // a negative UV index or ozone means that field has no data and its row is left out.
        String gust_String = cursor.getString(cursor.getColumnIndex("wind_gust"));
        String wind_String = cursor.getString(cursor.getColumnIndex("wind_speed_str"));
        String pressure_String = cursor.getString(cursor.getColumnIndex("pressure_str"));
        String humidity_String = cursor.getString(cursor.getColumnIndex("humidity_str"));
        String feelslike_String = cursor.getString(cursor.getColumnIndex("feelslike_str"));
        String dewpoint_String = cursor.getString(cursor.getColumnIndex("dewpoint_str"));
        double visibility_meters=cursor.getDouble(cursor.getColumnIndex("visib"));
        int uvi=cursor.getInt(cursor.getColumnIndex("uvi"));
        double ozone=cursor.getDouble(cursor.getColumnIndex("ozone"));
        double precipitation_value = cursor.getDouble(cursor.getColumnIndex("precipitation"));

        //layout params that we are applying for all created cells
        TableLayout.LayoutParams tablerowparams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        if (!fullScreen)
            tablerowparams.topMargin = (int) WeatherUnits.spToPixels(getView().getHeight()/300, getActivity().getApplicationContext());

        // Zero widths with weights split each row evenly between label and value, with a spacer of
        // weight 0.015 and height 10 between them.
        TableRow.LayoutParams fParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
        fParams.gravity = Gravity.RIGHT;
        TableRow.LayoutParams delimiterParams = new TableRow.LayoutParams(0, 10, 0.015f);
        TableRow.LayoutParams vParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
        vParams.gravity = Gravity.LEFT;

        boolean delimiter=true;
        // Fields are visited in enum order; a row appears only when the name is in visibleFields
        // and its column holds data.
        TableLayout table = ((TableLayout) content.findViewById(R.id.wev_weather_table));
        //iterate over all available fields
        for (int i = 0; i < WeatherField.values().length; i++) {
            //check if the field is allowed (not a delimiter when last was a delimiter too)
            if (!visibleFields.contains(WeatherField.values()[i].name()) &&
                    (!WeatherField.values()[i].name().contains("DELIMITER") ||
                            (WeatherField.values()[i].name().contains("DELIMITER") && (delimiter)) ))
                continue;
            //check field applicability
            if ((WeatherField.values()[i] == WeatherField.CLOUDINESS_ALL && clouds_String.length() == 0) ||
                    (WeatherField.values()[i] == WeatherField.GUSTS&& gust_String.length() == 0)||
                    (WeatherField.values()[i] == WeatherField.BAROMETER && pressure_String.length() == 0) ||
                    (WeatherField.values()[i] == WeatherField.PRECIPITATION && precipitation_value < 0.5) ||
                    (WeatherField.values()[i] == WeatherField.HUMIDITY && humidity_String.length() == 0) ||
                    (WeatherField.values()[i] == WeatherField.WIND && wind_String.length() == 0)||
                    (WeatherField.values()[i] == WeatherField.FEELSLIKE && feelslike_String.length() == 0)||
                    (WeatherField.values()[i] == WeatherField.DEWPOINT && dewpoint_String.length() == 0)||
                    (WeatherField.values()[i] == WeatherField.VISIBILITY && visibility_meters < 1.0) ||
                    (WeatherField.values()[i] == WeatherField.UVI && uvi<0) ||
                    (WeatherField.values()[i] == WeatherField.OZONE && ozone<0)) {
                delimiter=false;
                continue;
            }


            //create new elements
            TableRow newRow = new TableRow(table.getContext());
            //Label field
            TextView newLabel = new TextView(table.getContext());
            newLabel.setTextColor(foreColor_secondary);
            newLabel.setTextSize((float) (17f * appState.getHelper().getTextScale()));
            if (newLabel.getTypeface()==null||(newLabel.getTypeface()!=appState.getHelper().getTypeface()))
                newLabel.setTypeface(appState.getHelper().getTypeface());
            // The label takes the next id and the value the one after, so every row uses two ids.
            weatherViewIndex++;
            newLabel.setId(weatherViewIndex);
            newLabel.setGravity(Gravity.RIGHT);
            //Value field
            TextView newValue = new TextView(table.getContext());
            newValue.setTextColor(theme.colorAppText);
            newValue.setTextSize((float) (18f * appState.getHelper().getTextScale()));
            if (newValue.getTypeface()==null||(newValue.getTypeface()!=appState.getHelper().getTypeface()))
                newValue.setTypeface(appState.getHelper().getTypeface(), Typeface.BOLD);
            weatherViewIndex++;
            newValue.setId(weatherViewIndex);
            newValue.setGravity(Gravity.LEFT);

            //fill the newly created cells
            if (WeatherField.values()[i] == WeatherField.FEELSLIKE) {
                //Feelslike label
                newLabel.setText(getString(!settings.feelsLikeAsTemperature?R.string.title_Feels_like:R.string.text_Temperature) + ":");
                //Feelslike value
                String[] values=feelslike_String.split("\\|");
                // The column holds one value or a 'high|low' pair, shown as 'high / low'; any
                // other count leaves the value cell empty.
                if (values.length==1)
                {
                    newValue.setText(WeatherFormatter.formatDayValue(settings,this.theme, Double.parseDouble(values[0]), WeatherFormatter.WeatherField.TEMP_FEELSLIKE_CURRENT,true));
                }
                else
                if (values.length==2)
                {
                    newValue.setText(TextUtils.concat(WeatherFormatter.formatDayValue(settings,this.theme, Double.parseDouble(values[0]), WeatherFormatter.WeatherField.TEMP_FEELSLIKE_HIGH,true),WeatherFormatter.applyColor(theme.colorAppText," / "),WeatherFormatter.formatDayValue(settings,this.theme, Double.parseDouble(values[1]), WeatherFormatter.WeatherField.TEMP_FEELSLIKE_LOW,true)));
                }


            } else if (WeatherField.values()[i] == WeatherField.BAROMETER) {
                //pressure
                newLabel.setText(getString(R.string.text_Barometer) + ":");
                //Value
                newValue.setText(pressure_String);
            } else if (WeatherField.values()[i] == WeatherField.HUMIDITY) {
                //Humidity
                newLabel.setText(getString(R.string.text_Humidity) + ":");
                //Value
                newValue.setText(humidity_String);
            } else if (WeatherField.values()[i] == WeatherField.WIND) {
                //Wind
                newLabel.setText(getString(R.string.title_wind) + ":");
                //Value
                newValue.setText((!"ARROW".equals(settings.windDirectionStyle)? cursor.getString(cursor.getColumnIndex("wind_deg")) + " " : "") + wind_String);
                // The wind branch adds label and spacer itself because its value may be wrapped
                // with an arrow; the common add at the end skips WIND. Unless the style is ARROW,
                // the value starts with the wind_deg text.
                newRow.addView(newLabel, fParams);
                newRow.addView(new View(table.getContext()), delimiterParams);
                //Arrow wind direction
                if ("ARROW".equals(settings.windDirectionStyle)) {
                    // The arrow is turned by wi_deg plus 180 and wrapped once past 360: 270
                    // becomes 450, then 90.
                    int windDirRes =
                            cursor.getInt(cursor.getColumnIndex("wi_deg")) + 180;  //reverse arrow
                    if (windDirRes>360)
                        windDirRes-=360;
                    Bitmap source = BitmapFactory.decodeResource(appState.getApplicationContext().getResources(), R.drawable.wind_dir_small);
                    Drawable wd = BitmapUtils.rotatedDrawable(appState.getApplicationContext(), source, windDirRes);
                    ImageView wdView = new ImageView(table.getContext());
                    wdView.setImageDrawable(wd);
                    LinearLayout windHorizontal = new LinearLayout(table.getContext());
                    windHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    windHorizontal.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The arrow cell is 15 sp wide, converted to pixels, and fills the row height.
                    LinearLayout.LayoutParams imagelayout = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(15f, appState.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
                    imagelayout.gravity = Gravity.CENTER_VERTICAL;
                    imagelayout.leftMargin = 0;
                    imagelayout.rightMargin = 0;
                    windHorizontal.addView(wdView, imagelayout);
                    LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // This margin is 7 raw pixels, not sp.
                    textLayout.leftMargin = 7;
                    windHorizontal.addView(newValue, textLayout);
                    //the value cell is placed next to the arrow in a horizontal LinearLayout, not directly in the row
                    newRow.addView(windHorizontal, vParams);
                } else
                    newRow.addView(newValue, vParams);
            } else if (WeatherField.values()[i] == WeatherField.GUSTS && gust_String.length() != 0) {
                //Gust
                newLabel.setText(getString(R.string.title_gusts) + ":");
                //Value
                newValue.setText(gust_String);
            } else if (WeatherField.values()[i] == WeatherField.CLOUDINESS_ALL  && clouds_String.length() != 0) {
                //Cloudiness
                newLabel.setText(getString(R.string.title_clouds) + ":");
                //Value
                newValue.setText(clouds_String);
            } else if (WeatherField.values()[i] == WeatherField.VISIBILITY) {
                //visibility
                newLabel.setText(getString(R.string.text_Visibility) + ":");
                //Value
                newValue.setText(WeatherUnits.formatDistance(getActivity().getApplicationContext(), visibility_meters/1000, settings.distanceUnit));
            } else if (WeatherField.values()[i] == WeatherField.UVI) {
                //UV index
                newLabel.setText(getString(R.string.text_UV) + ":");
                //Value
                newValue.setText(WeatherFormatter.formatDayValue(settings,this.theme,   uvi, WeatherFormatter.WeatherField.UVI, false));
            } else if (WeatherField.values()[i] == WeatherField.OZONE) {
                //Ozone
                newLabel.setText(getString(R.string.text_Ozone) + ":");
                //Value
                newValue.setText(new DecimalFormat("0.##").format(ozone)+ " DU");
            } else if (WeatherField.values()[i] == WeatherField.PRECIPITATION&&(precipitation_value>=0.5)) {
                //Precipitation
                newLabel.setText(getString(R.string.title_precipitation) + ":");
                // A zero probability is omitted; otherwise it leads the amount, as in '40% '
                // followed by the formatted precipitation.
                int prcProbability = cursor.getInt(cursor.getColumnIndex("prob_rs"));
                //Value
                newValue.setText(((prcProbability != 0) ? Integer.toString(prcProbability) + "% " : "") + WeatherUnits.formatPrecipitation(getActivity().getApplicationContext(), precipitation_value, settings.precipitationUnit, true));
            }
            else if (WeatherField.values()[i] == WeatherField.DEWPOINT) {
                //Dewpoint
                newLabel.setText(getString(R.string.title_dewpoint) + ":");
                //Value
                String[] values=dewpoint_String.split("\\|");
                // Same one-or-pair format as feels-like, with both values formatted as dew point.
                if (values.length==1)
                {
                    newValue.setText(WeatherFormatter.formatDayValue(settings,this.theme, Double.parseDouble(values[0]), WeatherFormatter.WeatherField.TEMP_DEWPOINT,true));
                }
                else
                if (values.length==2)
                {
                    newValue.setText(TextUtils.concat(WeatherFormatter.formatDayValue(settings,this.theme, Double.parseDouble(values[0]), WeatherFormatter.WeatherField.TEMP_DEWPOINT,true),WeatherFormatter.applyColor(theme.colorAppText," / "),WeatherFormatter.formatDayValue(settings,this.theme, Double.parseDouble(values[1]), WeatherFormatter.WeatherField.TEMP_DEWPOINT,true)));
                }
            }
            // Every field except WIND gets the standard label, spacer and value row here.
            if (WeatherField.values()[i]!=WeatherField.WIND)
            {   //normally
                newRow.addView(newLabel, fParams);
                newRow.addView(new View(table.getContext()), delimiterParams);
                newRow.addView(newValue, vParams);
            }

            //in any case, we add the new row to table after it is filled with label/value
            table.addView(newRow, tablerowparams);
            delimiter=false;
        }

        //---------------------Sensors------------------------
        String allowSensorsS = prefs.getString("prefs_sensors_visibility", getString(R.string.SensorsVisibilityDefault));
        // The sensor box shows unless the setting is NEVER: ALWAYS shows it for every place, and
        // any other value only for places whose id is in the '|'-separated location list.
        String limitToPlacesS = prefs.getString("prefs_sensors_locations", "");
        String[] allowedPlaces=limitToPlacesS.split("\\|");
        boolean allowed=false;
        String placeIdS=Integer.toString(locationId);
        for (String str:allowedPlaces) {
            if (str.equals(placeIdS)) {
                allowed = true; break;
            }
        }

        if (!allowSensorsS.equals("NEVER") && ( (allowSensorsS.equals("ALWAYS")) || (allowed) ) )
            weatherViewIndex=addSensorRows(appState, content, weatherViewIndex, theme.colorAppText, fParams, delimiterParams, vParams, tablerowparams);

        //-------------------------------------Sun information box---------------------

        table = (TableLayout) content.findViewById(R.id.wev_sun_table);
        // The calendar uses the place's time zone and is first set one day before dateMs, to get
        // the previous day's length for the change shown in the DAYTIME row.
        Calendar calendar = Calendar.getInstance(location.getTimeZone());
        calendar.setTimeInMillis(dateMs - DateUtils.DAY_IN_MILLIS);
        calendar.add(Calendar.MILLISECOND, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        SunCalculator sc = new SunCalculator(calendar, location.getLatitude(), location.getLongitude(), location.getElevation(), pressure, temperature, location.getTimeZoneOffset());
        // Previous day length in seconds: sunset minus sunrise when both are real times (above 10
        // ms), 86400 on a polar day, otherwise 0; it also stays 0 when the calculator reports a
        // non-zero status.
        int dayLength3 = 0;
        if (sc.getStatus() == 0) {
            long sunriseTime = sc.getSunrise().getTimeInMillis();
            long sunsetTime = sc.getSunset().getTimeInMillis();
            if (sunriseTime > 10 && sunsetTime > 10) {
                dayLength3 = ((int) (sunsetTime - sunriseTime) / 1000);
            } else {
                if (sc.isPolarDay())
                    dayLength3 = 24 * 3600;
                else
                    dayLength3 = 0;
            }
        }

        // The same calendar moved to dateMs itself; the day-length arrow and the moon calculator
        // below use this state.
        calendar.setTimeInMillis(dateMs);
        calendar.add(Calendar.MILLISECOND, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        SunCalculator sc2 = new SunCalculator(calendar, location.getLatitude(), location.getLongitude(), location.getElevation(), pressure, temperature, location.getTimeZoneOffset());
        boolean validSun=(sc2.getStatus() == 0);
        int sunSize = defaultSize;
        ImageView sunImage = (ImageView) content.findViewById(R.id.wie_iv_sun);
        if (sunImage!=null) {
            sunImage.setVisibility(View.VISIBLE);
            // Weather id 100 in the day period serves as the sun picture; its size, 110% of the
            // bitmap height capped at defaultSize, is kept in sp as sunSize for the moon image.
            Drawable sun = mWeatherImageCache.getIconScaled(DayPeriod.DAY, 100, withStation,this.theme.getIconFor(withStation), defaultSize);
            if (sun != null && sun instanceof BitmapDrawable) {
                BitmapDrawable bd = ((BitmapDrawable) sun);
                int height = (int) (bd.getBitmap().getHeight() * 1.1);
                height = (height > defaultSize) ? defaultSize : height;
                sunSize = height;

                height = (int) WeatherUnits.spToPixels(height, getActivity().getApplicationContext());
                sunImage.setAdjustViewBounds(true);
                sunImage.setMaxHeight(height);
                sunImage.setMaxWidth(height);
                sunImage.getLayoutParams().height = height;
                sunImage.getLayoutParams().width = height;
                sunImage.setImageDrawable(sun);
                sunImage.setContentDescription(getString(R.string.title_sun));
            }
        }
        // Displayed rise and set times and the solar-noon midpoint come from the cursor, not from
        // the calculator.
        long sunrise = cursor.getLong(cursor.getColumnIndex("sunrise"));
        long sunset = cursor.getLong(cursor.getColumnIndex("sunset"));

        //Set first TextView to sunset/sunrise hours
        TextView maintext=((TextView) content.findViewById(R.id.wev_tv_sun_maintext));
        maintext.setTextColor(theme.colorAppText);
        maintext.setTextSize((float) (20f * appState.getHelper().getTextScale()));
        if (maintext.getTypeface()==null||(maintext.getTypeface()!=appState.getHelper().getTypeface()))
            maintext.setTypeface(appState.getHelper().getTypeface());
        // The rise and set text is replaced only when the calculator is valid and reports a polar
        // day or night; an invalid calculator still shows the cursor times.
        boolean failure = (validSun && ((validSun && sc2.isPolarDay()) || sc2.isPolarNight()));
        if (!failure)
        {
                String
                sunriseText2=WeatherFormatter.formatTime(currentLocale, sunrise, location, settings.use24HourTime) + " (" + getString(R.string.title_sunrise).toLowerCase(currentLocale) + ")\n" +
                        WeatherFormatter.formatTime(currentLocale, sunset, location, settings.use24HourTime) + " (" + getString(R.string.title_sunset).toLowerCase(currentLocale) + ")";
                maintext.setText(sunriseText2);
        } else
                maintext.setText((validSun) ? (sc2.isPolarDay() ? R.string.polar_day : (sc2.isPolarNight() ? R.string.polar_night : R.string.text_NA)) : R.string.text_NA);

        // Same rule as the weather table: a sun row appears only for names in visibleFields.
        delimiter=true;
        for (int i = 0; i < SunField.values().length; i++) {
            if (!visibleFields.contains(SunField.values()[i].name()) &&
                    (!SunField.values()[i].name().contains("DELIMITER")||(SunField.values()[i].name().contains("DELIMITER")&&delimiter)) )
                    continue;

            TableRow newRow = new TableRow(table.getContext());
            //Value field
            TextView newValue = new TextView(table.getContext());
            newValue.setTextColor(theme.colorAppText);
            newValue.setTextSize((float) (18f * appState.getHelper().getTextScale()));
            if (newValue.getTypeface()==null||(newValue.getTypeface()!=appState.getHelper().getTypeface()))
                newValue.setTypeface(appState.getHelper().getTypeface(), Typeface.BOLD);
            // Ids are weatherViewIndex+1 for the label and +2 for the value, and the index
            // advances by two per row at the end of the loop.
            newValue.setId(weatherViewIndex + 2);
            newValue.setGravity(Gravity.LEFT);
            //Label field
            TextView newLabel = new TextView(table.getContext());
            newLabel.setTextColor(foreColor_secondary);
            newLabel.setTextSize((float) (17f * appState.getHelper().getTextScale()));
            if (newLabel.getTypeface()==null||(newLabel.getTypeface()!=appState.getHelper().getTypeface()))
                newLabel.setTypeface(appState.getHelper().getTypeface());
            newLabel.setId(weatherViewIndex + 1);
            newLabel.setGravity(Gravity.RIGHT);

            if (SunField.values()[i] == SunField.SOLAR_NOON) {
                newLabel.setText(getString(R.string.title_solarnoon) + ":");
                // Solar noon is the midpoint of the cursor's sunrise and sunset, so 06:00 and
                // 18:00 give 12:00; it is N/A under the same polar condition as the main text.
                boolean loopNoon = (validSun && ((validSun && sc2.isPolarDay()) || sc2.isPolarNight()));
                if (loopNoon)
                    newValue.setText(R.string.text_NA);
                else
                    newValue.setText(WeatherFormatter.formatTime(currentLocale, (sunrise+sunset)/2, location, settings.use24HourTime));
            } else if (validSun && SunField.values()[i] == SunField.SUN_DISTANCE) {
                newLabel.setText(getString(R.string.title_sundistance) + ":");
                java.text.DecimalFormat df = new java.text.DecimalFormat("#.####");
                newValue.setText(df.format(sc2.getDistance()));
            } else if (validSun && SunField.values()[i] == SunField.SUN_AZIMUTH) {
                // Angle labels are a size smaller, 15 sp times the text scale.
                newLabel.setTextSize((float) (15f * appState.getHelper().getTextScale()));
                newLabel.setText(getString(R.string.title_azimuth) + ":");
                java.text.DecimalFormat df = new java.text.DecimalFormat("#.##");
                newValue.setText(df.format(sc2.getAzimuth()));
            } else if (validSun && SunField.values()[i] == SunField.SUN_ZENITH) {
                newLabel.setTextSize((float) (15f * appState.getHelper().getTextScale()));
                newLabel.setText(getString(R.string.title_zenith) + ":");
                java.text.DecimalFormat df = new java.text.DecimalFormat("#.##");
                newValue.setText(df.format(sc2.getZenith()));
            } else if (SunField.values()[i] == SunField.DAYTIME) {
                // Day length in seconds from the cursor times, with the same polar-day and zero
                // rules as for the previous day.
                int dayLength = 0;
                if (sunrise > 10 && sunset > 10)
                    dayLength = ((int) (sunset - sunrise) / 1000);
                else {
                    if (validSun && sc2.isPolarDay())
                        dayLength = 24 * 3600 + 0;
                    else
                        dayLength = 0;
                }
                newLabel.setText(getString(R.string.text_Day_length) + ":");
                String change = "";
                // When the length differs from the previous day, an arrow and the signed
                // difference follow on a new line. The arrow follows isWinterDate for the date and
                // hemisphere (positive latitude counts as north), not the sign of the difference:
                // 43200 s after 43080 s on a northern March date gives '12h 0m 0s↑' then '+2m '.
                if (dayLength != dayLength3) {
                    boolean hnord=(location.getLatitude()>0) ? true : false;
                    change = ((isWinterDate(calendar, hnord)  ? "↑" : "↓")+"\n");
                    change += (formatDuration((dayLength - dayLength3), true));
                }
                {
                    StringBuilder tmp=new StringBuilder().append(formatDuration(dayLength, false));
                    tmp.append(change);
                    newValue.setText(tmp.toString());
                }
            } else if (validSun && SunField.values()[i] == SunField.SUN_ELEVATION) {
                newLabel.setTextSize((float) (15f * appState.getHelper().getTextScale()));
                newLabel.setText(getString(R.string.title_elevation) + ":");
                java.text.DecimalFormat df = new java.text.DecimalFormat("#.##");
                newValue.setText(df.format(sc2.getElevation()));
            }
            newRow.addView(newLabel, fParams);
            newRow.addView(new View(table.getContext()), delimiterParams);
            newRow.addView(newValue, vParams);
            table.addView(newRow, tablerowparams);
            weatherViewIndex += 2;
            delimiter=false;
        }


        //-----------------------Moon information box-------------

        table = (TableLayout) content.findViewById(R.id.wev_moon_table);
        // The moon calculator takes the calendar as last set, at dateMs, with the same pressure
        // and temperature; validSun now holds its status, and when it is non-zero the phase text,
        // moon table and picture are left unset.
        MoonPhaseCalculator mc =
                new MoonPhaseCalculator(calendar, location.getLatitude(), location.getLongitude(), location.getElevation(), pressure, temperature, location.getTimeZoneOffset());
        validSun=(mc.getStatus() == 0);
        delimiter=true;
        if (validSun) {
            TextView curr_phase = ((TextView) content.findViewById(R.id.wie_tv_curr_phase));
            curr_phase.setTextColor(theme.colorAppText);
            curr_phase.setTextSize((float) (20f * appState.getHelper().getTextScale()));
            if (curr_phase.getTypeface() == null || (curr_phase.getTypeface() != appState.getHelper().getTypeface()))
                curr_phase.setTypeface(appState.getHelper().getTypeface());
            curr_phase.setText(moonPhaseName(getActivity().getApplicationContext(), mc.getPhaseAngle()));

            for (int i = 0; i < MoonField.values().length; i++) {
                // A name in visibleFields always gives a row; DELIMITER1, when not selected, still
                // gives an empty row once a row has been added above it, and is skipped while none
                // has.
                if (!visibleFields.contains(MoonField.values()[i].name()) &&
                        (!MoonField.values()[i].name().contains("DELIMITER") ||
                                (MoonField.values()[i].name().contains("DELIMITER")&&delimiter) ))
                    continue;
                TableRow newRow = new TableRow(table.getContext());
                //Label field
                TextView newLabel = new TextView(table.getContext());
                newLabel.setTextColor(foreColor_secondary);
                newLabel.setTextSize((float) (17f * appState.getHelper().getTextScale()));
                if (newLabel.getTypeface() == null || (newLabel.getTypeface() != appState.getHelper().getTypeface()))
                    newLabel.setTypeface(appState.getHelper().getTypeface());
                weatherViewIndex++;
                newLabel.setId(weatherViewIndex);
                newLabel.setGravity(Gravity.RIGHT);
                //Value field
                TextView newValue = new TextView(table.getContext());
                newValue.setTextColor(theme.colorAppText);
                newValue.setTextSize((float) (18f * appState.getHelper().getTextScale()));
                if (newValue.getTypeface() == null || (newValue.getTypeface() != appState.getHelper().getTypeface()))
                    newValue.setTypeface(appState.getHelper().getTypeface(), Typeface.BOLD);
                newValue.setGravity(Gravity.LEFT);
                weatherViewIndex++;
                newValue.setId(weatherViewIndex);
                if (MoonField.values()[i] == MoonField.ILLUMINATION) {
                    newLabel.setText(getString(R.string.moon_illumination) + ":");
                    // '#.#' keeps one decimal, so 63.27 becomes '63.3%', followed by ↑ while the
                    // angle is under 180 and ↓ after.
                    newValue.setText(new DecimalFormat("#.#").format(mc.getIllumination())+"%"+(mc.getPhaseAngle()<180?"↑":"↓"));
                } else if (MoonField.values()[i] == MoonField.MOON_DISTANCE) {
                    newLabel.setText(getString(R.string.title_moondistance) + ":");
                    newValue.setText(WeatherUnits.formatDistance(getActivity().getApplicationContext(), mc.getDistance(), settings.distanceUnit));
                } else if (MoonField.values()[i] == MoonField.PHASE_1) {
                    // The four phase rows ask the calculator for the time at the current angle
                    // plus 0, 90, 180 and 270, and label each with the name for the main phase
                    // angle plus the same offset.
                    newValue.setText(WeatherFormatter.formatDate(currentLocale, mc.getPhaseTime(mc.getPhaseAngle()).getTimeInMillis(), location,settings.dateFormat,settings.displaySeparator) + " " +
                            WeatherFormatter.formatTime(currentLocale, mc.getPhaseTime(mc.getPhaseAngle()).getTimeInMillis(), location, settings.use24HourTime));
                    newLabel.setText(moonPhaseName(getActivity().getApplicationContext(), mc.getMainPhaseAngle()) + ":");
                } else if (MoonField.values()[i] == MoonField.PHASE_2) {
                    newValue.setText(WeatherFormatter.formatDate(currentLocale, mc.getPhaseTime(mc.getPhaseAngle() + 90).getTimeInMillis(), location, settings.dateFormat,settings.displaySeparator) + " " +
                            WeatherFormatter.formatTime(currentLocale, mc.getPhaseTime(mc.getPhaseAngle() + 90).getTimeInMillis(), location, settings.use24HourTime));
                    newLabel.setText(moonPhaseName(getActivity().getApplicationContext(), mc.getMainPhaseAngle() + 90) + ":");
                } else if (MoonField.values()[i] == MoonField.PHASE_3) {
                    newValue.setText(WeatherFormatter.formatDate(currentLocale, mc.getPhaseTime(mc.getPhaseAngle() + 180).getTimeInMillis(), location, settings.dateFormat,settings.displaySeparator) + " " +
                            WeatherFormatter.formatTime(currentLocale, mc.getPhaseTime(mc.getPhaseAngle() + 180).getTimeInMillis(), location, settings.use24HourTime));
                    newLabel.setText(moonPhaseName(getActivity().getApplicationContext(), mc.getMainPhaseAngle() + 180) + ":");
                } else if (MoonField.values()[i] == MoonField.PHASE_4) {
                    newValue.setText(WeatherFormatter.formatLocalDate(settings,currentLocale, mc.getPhaseTime(mc.getPhaseAngle() + 270).getTimeInMillis(), location) + " " +
                            WeatherFormatter.formatTime(currentLocale, mc.getPhaseTime(mc.getPhaseAngle() + 270).getTimeInMillis(), location, settings.use24HourTime));
                    newLabel.setText(moonPhaseName(getActivity().getApplicationContext(), mc.getMainPhaseAngle() + 270) + ":");
                }
                newRow.addView(newLabel, fParams);
                newRow.addView(new View(table.getContext()), delimiterParams);
                newRow.addView(newValue, vParams);
                table.addView(newRow, tablerowparams);
                delimiter=false;
            }

            // The moon picture is sized from sunSize, the same cap used for the sun picture.
            setMoonImage(getActivity().getApplicationContext(), mc.getIllumination(), mc.getPhaseAngle(), location.getLatitude(), sunSize);

        }
    }

    //Convenience: register sensor
    private void registerSensor(Sensor sensor) {
        // Registers this fragment for UI-rate updates; failures are logged rather than thrown, so
        // onResume still goes on to register the other sensors.
        try {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }catch(Throwable t){ WeatherApplication.logError("WeatherExtendedVertical", "s_r", t);}
    }

    //Convenience - checks whether the date lies between the winter and the summer solstice of the given hemisphere
    public static boolean isWinterDate(Calendar calendar, boolean nord) {
        // Calendar.MONTH is zero-based, so 5 is June and 11 is December: ret is true from 1
        // January to 21 June and from 21 December to 31 December, both ends included. 10 March
        // gives true and 1 August false.
        boolean ret=((calendar.get(Calendar.MONTH)<=5&&((calendar.get(Calendar.MONTH)!=5)||(calendar.get(Calendar.DAY_OF_MONTH)<=21)))||
                ((calendar.get(Calendar.MONTH)>=11&&((calendar.get(Calendar.MONTH)!=11)||(calendar.get(Calendar.DAY_OF_MONTH)>=21)))));
        if (nord)  //southern hemisphere winter is opposite
            return ret;
        else
            return !ret;
    }

    //----------------------------Other Fragment overrides---------------------------------


    public static WeatherExtendedFragment newCurrentInstance(int locationId) {
        // Card for the present moment: the date is now, the type is CURRENT, which makes onCreate
        // look for phone sensors, and full_screen is true.
        WeatherExtendedFragment newFragment = new WeatherExtendedFragment();
        Bundle args = new Bundle();
        args.putInt("location_id", locationId);
        args.putLong("date_ms", System.currentTimeMillis());
        args.putInt("info_type_id", DBContentProvider.InfoType.CURRENT.ordinal());
        args.putString("meteo_source", "");
        args.putBoolean("full_screen",true);
        newFragment.setArguments(args);
        return newFragment;
    }

    //Helper function to paint moon image from passed values
    private void setMoonImage(Context ctx, double illumination, double phaseAngle, final double latitude, int height) {
        // Builds the icon, scales it to the smaller of 110% of its height and the given height,
        // both treated as sp and converted to pixels, and sets it on the moon view: a 100-pixel
        // icon with height 49 gives min(110, 49) = 49 sp square. A null icon or a missing view
        // leaves the view as it was.
        Bitmap moonImage2a = buildMoonIcon(ctx, illumination, phaseAngle, latitude, height);
        if (moonImage2a==null)
            return;

        Bitmap moonImage = moonImage2a;
        int moonheight = (int) (moonImage.getHeight() * 1.1);
        float scaledHeight = (moonheight > (height)) ? (height) : moonheight;

        moonImage = Bitmap.createScaledBitmap(moonImage, (int)WeatherUnits.spToPixels(scaledHeight, getActivity()), (int)WeatherUnits.spToPixels(scaledHeight, getActivity()), true);
        try {
            if (getView() == null)
                return;
            ImageView moon_img = (ImageView) getView().findViewById(R.id.wie_iv_moon);

            if (moon_img != null) {
                // The bitmap shown before is recycled before the new one replaces it; onPause does
                // the same when the fragment pauses.
                BitmapDrawable previous = ((BitmapDrawable) moon_img.getDrawable());
                if (previous != null && previous.getBitmap() != null)
                    previous.getBitmap().recycle();
                moon_img.setImageBitmap(moonImage);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    //Helper function to retrieve the set of field names shown by default
    public static Set<String> allFieldNames()
    {
        // Every WeatherField name plus DAYTIME, SOLAR_NOON, ILLUMINATION and the four phase rows;
        // unlike defaultFieldNames it includes SOLAR_NOON.
        Set<String> ret=new HashSet<>();
        for (int i = 0; i < WeatherField.values().length; i++)
            if (!WeatherField.values()[i].name().contains("DELIMITER"))
                ret.add(WeatherField.values()[i].name());

        ret.add(SunField.DAYTIME.name());
        ret.add(SunField.SOLAR_NOON.name());
        ret.add(MoonField.ILLUMINATION.name());
        ret.add(MoonField.PHASE_1.name());
        ret.add(MoonField.PHASE_2.name());
        ret.add(MoonField.PHASE_3.name());
        ret.add(MoonField.PHASE_4.name());
        return ret;
    }

    //Return the default field name list as a '|'-separated string
    public static String defaultFieldNames()
    {
        // Same names as allFieldNames minus SOLAR_NOON, each followed by '|', beginning
        // 'FEELSLIKE|DEWPOINT|BAROMETER|' and ending 'PHASE_4|'; bindCursor uses it when the
        // preference is absent.
        String ret="";
        for (int i = 0; i < WeatherField.values().length; i++)
            if (!WeatherField.values()[i].name().contains("DELIMITER"))
                ret=ret+WeatherField.values()[i].name()+"|";
        ret=ret+SunField.DAYTIME.name()+"|"+MoonField.ILLUMINATION.name()+"|"+MoonField.PHASE_1.name()+"|"+
                MoonField.PHASE_2.name()+"|"+MoonField.PHASE_3.name()+"|"+MoonField.PHASE_4.name()+"|";

        return ret;
    }

    //recompute dewpoint and feels-like values from the sensor readings
    private void updateFeelsLike()
    {
        // Recomputes the dew point and feels-like cells from the latest readings; called after
        // each humidity or temperature event. Humidity is rounded to a whole percent for every
        // formula, so 47.6 becomes 48.
        final View content = getView(); if (content == null) return;
        // Both readings must have arrived; exactly 0% humidity counts as missing.
        if (humidityPercent==0||temperatureKelvin==-300)
            return;
        final WeatherApplication appState = (WeatherApplication) getActivity().getApplication();
        WeatherSettings settings=appState.getUpdater();

        double dp = AtmosphereFormulas.dewPoint(temperatureKelvin, (int)(humidityPercent+0.5));
        TextView temp = ((TextView) content.findViewById(dewpointViewId));
        if (temp != null) {
            // The dew point is truncated to an int before formatting.
            CharSequence temptext = WeatherFormatter.formatDayValue(settings,this.theme, (int) dp, WeatherFormatter.WeatherField.TEMP_DEWPOINT, true);
            temp.setText(temptext);
        }
        TextView tempfl = ((TextView) content.findViewById(feelsLikeViewId));
        if (tempfl != null) {
            // Wind chill at wind 0.0 is computed first as a fallback; a -300 result from a formula
            // means it gave no value.
            double dp2 = AtmosphereFormulas.windChill(temperatureKelvin, (int)(humidityPercent+0.5), 0.0);
            double dp3=dp2;
            switch(settings.feelsLikeIndex) {
                // HUM: humidex, else the wind chill, else the raw temperature.
                case "HUM":
                    double dp1 =  AtmosphereFormulas.humidex(temperatureKelvin, (int)(humidityPercent+0.5));
                    dp3=(dp1 != -300.0)?dp1:((dp2!=-300.0)?dp2:temperatureKelvin);
                    break;
                // AT: apparent temperature at wind 0.0, used as it is.
                case "AT":
                    double dp2a = AtmosphereFormulas.apparentTemperature(temperatureKelvin, (int)(humidityPercent+0.5), 0.0);
                    dp3=dp2a;
                    break;
                default:
                    dp1 =  AtmosphereFormulas.heatIndex(temperatureKelvin, (int)(humidityPercent+0.5)); //fall back to the windchill, then to the temperature
                    dp3=(dp1 != -300.0)?dp1:((dp2!=-300.0)?dp2:temperatureKelvin);
                    break;
            }

            tempfl.setText(WeatherFormatter.formatDayValue(settings,this.theme, dp3, WeatherFormatter.WeatherField.TEMP_FEELSLIKE_CURRENT,true));
        }
    }
    public WeatherExtendedFragment() {
    }

    @Override
    public long getTimestamp() {
        return dateMs;
    }

    @Override
    public void setIndex(int loc) {
        // -1 keeps the current place; either way the loader is restarted so the card reloads with
        // the current place and date.
        if (loc!=-1)
            locationId=loc;
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public void setTimestamp(long date) {
        // Restarting the loader makes onCreateLoader build a query with the new date.
        dateMs = date;

        getLoaderManager().restartLoader(loaderId, null, this);
    }

    //Clears the info tables and refills them from the loaded cursor
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // Results of other loaders are ignored. The four tables are emptied before bindCursor,
        // which only appends rows, so each reload starts from empty tables.
        if (loader.getId() == loaderId)
        {
            //First, clean up the table
            final View content = getView();
            if (content!=null) {
                // Cases 0 to 3 are the weather, sun, sensor and moon tables.
                for (int i = 0; i < 4; i++) {
                    TableLayout table=null;
                    switch(i)
                    {   case 0:table = (TableLayout)content.findViewById(R.id.wev_weather_table);break;
                        case 1:table = (TableLayout)content.findViewById(R.id.wev_sun_table);break;
                        case 2:table = (TableLayout)content.findViewById(R.id.wev_sensors_table);break;
                        default:table = (TableLayout)content.findViewById(R.id.wev_moon_table);break;
                    }

                    if (table!=null)
                    {
                        if (table.getChildCount()>0)
                            table.removeAllViews();
                    }
                }
            }

            //then fill the textviews
            bindCursor(data);
        }
    }

    @Override
    public DBContentProvider.InfoType getContentType() {
        return infoType;
    }

    @Override
    public ThemeHelper.ViewType getViewState() {
        return ThemeHelper.ViewType.WEATHER_EXT_VERTICAL;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement CountProvider; a host without it fails here with a
            // ClassCastException naming the host.
            callbacks = (CountProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IdGenerator()");
        }

        try {
            // OverlaySource is optional; without it touchListener stays null.
            touchListener = ((OverlaySource) activity).getOverlay();
        } catch (ClassCastException ignored) {
        }

        // The loader id and the five sensor value ids are each drawn from the host counter here,
        // before onCreateView takes viewId, so they are fixed before any row is built.
        loaderId = callbacks.getCount();
        temperatureViewId=callbacks.getCount();
        feelsLikeViewId=callbacks.getCount();
        dewpointViewId=callbacks.getCount();
        barometerViewId=callbacks.getCount();
        humidityViewId=callbacks.getCount();
    }

    //Fill in initial instance parameters
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(Bundle savedInstanceState) {
        // Any failure in onCreate, including in super.onCreate, is logged and not thrown.
        try {
            super.onCreate(savedInstanceState);
            locationId = (getArguments() != null) ? getArguments().getInt("location_id") : -1;
            dateMs = (getArguments() != null) ? getArguments().getLong("date_ms") : System.currentTimeMillis();
            meteoSource = getArguments() != null ? getArguments().getString("meteo_source") : "";
            fullScreen=(getArguments()!=null&&getArguments().getBoolean("full_screen",false));
            if (getArguments() != null) {
                int type = getArguments().getInt("info_type_id");
                try {
                    // An out-of-range ordinal throws and falls back to DAY_DAILY.
                    infoType = DBContentProvider.InfoType.values()[type];
                } catch (Exception e) {
                    Log.e("WeatherExtendedVertical", "Invalid info type=" + Integer.toString(type));
                    infoType = DBContentProvider.InfoType.DAY_DAILY;
                }
            }
            if (infoType.equals(DBContentProvider.InfoType.CURRENT)) {
                // Only CURRENT cards look for sensors. For each listed sensor type the default
                // sensor of that type is kept; ambient temperature and relative humidity need API
                // 14, and older versions use the TYPE_TEMPERATURE sensor instead.
                sensorManager = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                for (int i = 0; i < deviceSensors.size(); i++) {
                    if (deviceSensors.get(i).getType() == Sensor.TYPE_PRESSURE) {
                        barometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    } else if (((Build.VERSION.SDK_INT >= 14)&&(deviceSensors.get(i).getType() == Sensor.TYPE_AMBIENT_TEMPERATURE))) {
                        temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                    } else  if (((Build.VERSION.SDK_INT >= 14)&&(deviceSensors.get(i).getType() == Sensor.TYPE_RELATIVE_HUMIDITY))){
                        humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                    } else  if ((Build.VERSION.SDK_INT < 14)&&(deviceSensors.get(i).getType() == Sensor.TYPE_TEMPERATURE)&&(temperatureSensor == null))
                        temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                }
            }
        }catch(Throwable t){ WeatherApplication.logError("WeatherExtendedVertical", "cr", t);}
    }

    //Start the necessary loader
    @Override
    public Loader<Cursor> onCreateLoader(int loaderIndex, Bundle args) {
        Loader<Cursor> ret = null;
        if (loaderIndex == loaderId) {
            // The four selection arguments are place, date, type ordinal and source, in the order
            // of the placeholders a to d; ids other than loaderId get null.
            String[] arguments = new String[4];
            arguments[0] = Integer.toString(locationId);
            arguments[1] = Long.toString(dateMs);
            arguments[2] = Integer.toString(infoType.ordinal());
            arguments[3] = meteoSource;
            ret = new CursorLoader(getActivity(), Uri.withAppendedPath(DBContentProvider.contentUri, "weather_extended_info"), null, "a=? b=? c=? d=?", arguments, null);
        }
        return ret;
    }

    //Create view representation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


            // Full-screen cards use the vertical layout; the root gets a new id from the host
            // counter, which bindCursor uses to attach the touch listener.
            final View content=inflater.inflate(fullScreen?R.layout.weather_ext_vertical:R.layout.weather_ext_default, container, false);
            viewId = callbacks.getCount();
            content.setId(viewId);
            return content;
        }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //Associate displayed values with loaded objects
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    //Shutdown observation activities and clean resources
    @Override
    public void onPause() {
        try {
                // The moon bitmap is recycled and cleared so it is not held while paused;
                // setMoonImage creates a new one when the card is bound again.
                if (getView() != null) {
                    ImageView previous = ((ImageView) getView().findViewById(R.id.wie_iv_moon));
                    if (previous != null) {
                        BitmapDrawable previousd = ((BitmapDrawable) previous.getDrawable());
                        if (previousd != null && previousd.getBitmap() != null)
                            previousd.getBitmap().recycle();
                        previous.setImageDrawable(null);
                    }
                }
        }catch(Throwable t){ WeatherApplication.logError("WeatherExtendedVertical", "pa0", t);}

        try {
            // sensorManager is set only in CURRENT mode, and the sensors can only be non-null
            // then, so this check keeps the call off a null manager.
            if ((temperatureSensor != null) || (barometerSensor != null) || (humiditySensor != null))
                sensorManager.unregisterListener(this);
        }catch(Throwable t){ WeatherApplication.logError("WeatherExtendedVertical", "pa1", t);}

        // Each step has its own try, so a failure in one still lets the next run and super.onPause
        // is still called.
        try {
            super.onPause();
        }catch(Throwable t){ WeatherApplication.logError("WeatherExtendedVertical", "pae", t);}
    }

    //Attach to events
    @Override
    public void onResume() {
        super.onResume();

        // The theme comes from the host when it is a ThemeHelper and is built fresh otherwise; it
        // is set before the loader starts because bindCursor reads it.
        theme = (getActivity() instanceof ThemeHelper) ? ((ThemeHelper)getActivity()).currentSettings():new AppSettings(getActivity());

        WeatherSettings mainSettings=((WeatherApplication)getActivity().getApplication()).getUpdater();
        // A change in the settings or theme save stamps since the last resume forces a reload; the
        // first resume always reloads because reloadNeeded starts true.
        if (mainSettings.lastSaved!=lastSettingsStamp||theme.lastUpdated!=lastThemeStamp)
        {
            reloadNeeded=true;
            lastSettingsStamp=mainSettings.lastSaved;
            lastThemeStamp= theme.lastUpdated;
        }
        if (reloadNeeded)
        {
            getLoaderManager().restartLoader(loaderId, null, this);  //forceload
            reloadNeeded=false;
        }
        else
        {
            // initLoader reuses an existing loader with this id, and its data, when there is one.
            getLoaderManager().initLoader(loaderId, null, this);  //reuse already loaded data if possible
        }

        // Sensors found in onCreate are registered on every resume, matching the unregistration in
        // onPause.
        if (temperatureSensor != null) {
            registerSensor(temperatureSensor);
        }
        if (barometerSensor != null) {
            registerSensor(barometerSensor);
        }
        if (humiditySensor != null) {
            registerSensor(humiditySensor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the place, date, type ordinal and full-screen flag under the same keys as the
        // arguments.
        savedInstanceState.putInt("location_id", locationId);
        savedInstanceState.putLong("date_ms", dateMs);
        savedInstanceState.putInt("info_type_id", infoType.ordinal());
        savedInstanceState.putBoolean("full_screen", fullScreen);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Readings update cells through the ids reserved in onAttach; a cell whose row was not
            // built is not found and is skipped. Any failure is logged.
            final View content = getView();
            if (content == null)
                return;

            WeatherSettings settings=((WeatherApplication)getActivity().getApplication()).getUpdater();

            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                TextView temp = ((TextView) content.findViewById(barometerViewId));
                if (temp != null) {
                    // Pressure is passed as a one-element range and formatted in the user's
                    // pressure unit.
                    CharSequence temptext = WeatherUnits.formatPressureRange(getActivity().getApplicationContext(), new double[]{event.values[0]}, settings.pressureUnit);
                    temp.setText(temptext);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
                // Humidity is kept for the derived values and shown rounded, so 47.6 shows as
                // '48%'.
                humidityPercent = event.values[0];
                TextView temp = ((TextView) content.findViewById(humidityViewId));
                if (temp != null) {
                    CharSequence temptext = Integer.toString((int) (humidityPercent + 0.5)) + "%";
                    temp.setText(temptext);
                }
                updateFeelsLike();
            } else if ((event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)||(event.sensor.getType() == Sensor.TYPE_TEMPERATURE)) {
                // Both temperature sensor types report Celsius; 21.5 becomes 294.65, the value
                // given to the formatter and the formulas.
                temperatureKelvin = event.values[0] + 273.15;  //from celsius to kelvin

                TextView temp = ((TextView) content.findViewById(temperatureViewId));
                if (temp != null) {
                    CharSequence temptext = WeatherFormatter.formatDayValue(settings,this.theme, temperatureKelvin, WeatherFormatter.WeatherField.TEMP_CURRENT, true);
                    temp.setText(temptext);
                }
                updateFeelsLike();
            }
        }catch(Throwable t){ WeatherApplication.logError("WeatherExtendedVertical", "s_c", t);}
    }
}
