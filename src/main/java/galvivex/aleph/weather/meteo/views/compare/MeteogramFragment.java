/*
 * Draws a meteogram for one place with AndroidPlot. It shows either a daily high/low pair of
 * series or a single hourly series for one weather element chosen from the preferences, and lets
 * the user tap, pan, pinch-zoom and long-press the chart. onCreate reads the arguments and loads
 * the Place. onResume runs applyPlotStyle, which allocates the series array and picks the element,
 * then starts or restarts the loader. The loader's cursor reaches onDataLoaded, which clears the
 * plot and lets loadData rebuild series, ranges, labels and the visible window. Touch handling
 * moves the leftWindowPoint/rightWindowPoint window and resets the plot boundaries from it; a
 * change of the chart-element preference goes through WeakUiHandler to restart the loader.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.PrefsActivity;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Acts as its own loader callback, touch listener for the plot and preference listener;
 * registration for preferences lasts from onResume to onPause.
 */
public class MeteogramFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnTouchListener, ItemHolder, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Message 1 sent here restarts the loader; the handler holds the fragment only weakly.
     */
    private final WeakUiHandler uiHandler = new WeakUiHandler(this);
    /**
     * Supplies the loader id through getCount in onAttach.
     */
    CountProvider host = null;
    ItemClickCallback itemClickCallback = null;
    SelectionCallback selectionCallback = null;
    /**
     * Stays null when the activity does not implement OverlaySource; onTouch then skips the
     * overlay step.
     */
    OverlaySource touchHandlerProvider = null;
    // TOUCH EVENTS RELATED
    TouchGestureListener touchListener = null;
    /**
     * 0 means idle, 1 means pan after ACTION_DOWN, 2 means pinch zoom after a second pointer lands
     * more than 5 px from the first.
     */
    int touchMode;
    boolean touchPressed;
    /**
     * Last pointer position in pixels; each pan move replaces it, so panning works on the step
     * since the previous move.
     */
    PointF touchStartPoint;
    /**
     * Distance between the first two pointers at the previous zoom step, compared with the new
     * distance on each move.
     */
    float pinchSpacing;
    private XYPlot plot = null;
    /**
     * Index 0 holds the high series (or the only hourly series); index 1 holds the low series,
     * built only for daily charts other than precipitation.
     */
    private SimpleXYSeries[] series = null;
    /**
     * Replaced in onAttach by host.getCount(), so each instance can use its own loader id.
     */
    private int loaderId = 700;
    /**
     * x is the left edge of the visible window as a timestamp in ms; y is the lowest value of the
     * data range.
     */
    private PointF leftWindowPoint;
    /**
     * x is the right edge of the visible window; y is the highest value of the data range.
     */
    private PointF rightWindowPoint;
    /**
     * Timestamp (_id column) of the first kept row; loadData and the chart title use it.
     */
    private long firstDate;
    private long lastDate;
    /**
     * Compared with the R.string.elem_* strings to pick columns, conversions, labels and ranges;
     * applyPlotStyle replaces any unrecognised value with the temperature key.
     */
    private String chartValues = "TEMP";
    private int locationId = -1;
    /**
     * Only written to and read from the saved state and arguments in this class.
     */
    private int selectedPos = -1;
    /**
     * Start of the queried period; also the value getTimestamp reports to callers.
     */
    private long dateMs = 0;
    private DBContentProvider.InfoType infoType = DBContentProvider.InfoType.DAY_DAILY;
    /**
     * Index within the series paired with the series itself; null when the last tap fell outside
     * the grid or no point was found.
     */
    private Pair<Integer, XYSeries> selectedPoint;
    private Place location = null;
    private AppSettings theme = null;
    /**
     * Compared with the settings' lastSaved in onResume; a difference forces a loader restart.
     */
    private long lastSettingsStamp = 0;
    private long lastThemeStamp = 0;
    private Locale locale = Locale.US;
    /**
     * Range of the loaded values, reset by loadData and then widened per element before it sets
     * the range boundaries.
     */
    private float minValue = 0, maxValue = 100;
    /**
     * Range axis step; also used for label hiding in WISE mode and for the padding above and below
     * the data.
     */
    private double valueStep = 5;
    /**
     * Wall-clock time of ACTION_DOWN; ACTION_UP uses it to tell a tap from a long press.
     */
    private long touchDownTime;
    /**
     * Set on ACTION_DOWN and cleared by any pan or zoom move, so a press that moved the chart does
     * not open the menu.
     */
    private boolean longPressPending;
    /**
     * "NONE" hides every point label, "WISE" hides crowded ones, and any other value shows all of
     * them.
     */
    private String showValuesMode = "WISE";

    public MeteogramFragment() {
    }

    /**
     * Euclidean distance between pointers 0 and 1, so it needs at least two pointers down;
     * pointers at (0,0) and (3,4) give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * A dateMs of 0 becomes the current time and an infoType of -1 becomes the DAY_DAILY ordinal.
     * selectedPos below -1 is not stored, so onCreate falls back to the -1 default of getInt.
     */
    public static MeteogramFragment newInstance(int pid, long dateMs, int infoType, int selectedPos) {
        MeteogramFragment mf = new MeteogramFragment();
        Bundle args = new Bundle();
        args.putInt("location_id", pid);
        args.putLong("date_ms", dateMs != 0 ? dateMs : System.currentTimeMillis());
        args.putInt("info_type_id", infoType == -1 ? DBContentProvider.InfoType.DAY_DAILY.ordinal() : infoType);
        if (selectedPos >= -1) args.putInt("selected_pos", selectedPos);
        mf.setArguments(args);
        return mf;
    }

    /**
     * Scales the window width about its center. With a window of 0..100 and coef 0.5, the center
     * is 50 and the new window is 25..75; a coef above 1 widens the window instead.
     */
    private void zoomBy(float coef) {
        float diff = rightWindowPoint.x - leftWindowPoint.x;
        float center = rightWindowPoint.x - diff / 2f;

        leftWindowPoint.x = center - diff * coef / 2f;
        rightWindowPoint.x = center + diff * coef / 2f;

        // Keeps the right edge at or past the second sample, so the window never ends before that
        // point.
        rightWindowPoint.x = Math.max(rightWindowPoint.x, series[0].getX(1).floatValue());
        // clampWindow re-anchors with the width after this zoom step, at most the whole data
        // range, so a window that reaches either end keeps its zoomed width.
        clampWindow(Math.min(rightWindowPoint.x - leftWindowPoint.x,
                series[0].getX(series[0].size() - 1).floatValue() - series[0].getX(0).floatValue()));
    }

    @SuppressWarnings("unchecked")
    private void loadData(Cursor data) {
        // A null or empty cursor returns before any state changes, leaving whatever onDataLoaded
        // cleared.
        if (data == null || !data.moveToFirst()) return;
        int i = 0;
        final WeatherSettings settings = ((WeatherApplication) getActivity().getApplication()).getUpdater();

        ArrayList<Long> x = new ArrayList<Long>();
        ArrayList<Float> highValues = new ArrayList<Float>();
        ArrayList<Float> lowValues = new ArrayList<Float>();

        // Starts min and max from opposite extremes so the first row's values replace them.
        minValue = 10000;
        maxValue = -10000;
        firstDate = 0;
        lastDate = 0;

        do {
            // Temperature is the else branch at the bottom; every other element is tested in turn
            // inside this block.
            if (!chartValues.equals(getString(R.string.elem_temperature))) {
                if (chartValues.equals(getString(R.string.elem_pressure))) {
                    // A raw pressure below 0.5 counts as missing; daily rows also need a usable
                    // low.
                    if (data.getDouble(data.getColumnIndex("pr_high")) < 0.5) continue;
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY &&
                            data.getDouble(data.getColumnIndex("pr_low")) < 0.5)
                        continue;

                    highValues.add((float) WeatherUnits.hpaToUnit(data.getDouble(data.getColumnIndex("pr_high")), settings.pressureUnit));
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                        lowValues.add((float) WeatherUnits.hpaToUnit(data.getDouble(data.getColumnIndex("pr_low")), settings.pressureUnit));
                } else if (chartValues.equals(getString(R.string.elem_humidity))) {
                    // Humidity below 1 counts as missing, for the high and, for daily rows, for
                    // the low as well.
                    if (data.getInt(data.getColumnIndex("hu_high")) < 1) continue;
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY &&
                            data.getInt(data.getColumnIndex("hu_low")) < 1)
                        continue;

                    highValues.add((float) data.getInt(data.getColumnIndex("hu_high")));
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                        lowValues.add((float) data.getInt(data.getColumnIndex("hu_low")));
                } else if (chartValues.equals(getString(R.string.elem_precipitation))) {
                    // The rain + snow sum is converted as is, for example 1.4 + 0.3 gives 1.7.
                    // The val < 0.05 branch treats a trace total as zero.
                    double val = (
                            data.getDouble(data.getColumnIndex("rain")) +
                                    data.getDouble(data.getColumnIndex("snow")));

                    if (val < 0.05) {
                        highValues.add(0f);
                    } else {
                        highValues.add((float) WeatherUnits.convertPrecipitation(val, settings.precipitationUnit));
                    }
                } else if (chartValues.equals(getString(R.string.elem_wind))) {
                    // Wind has no missing-value check; daily rows add wi_min as the low.
                    highValues.add((float) WeatherUnits.windSpeedFromMps(data.getDouble(data.getColumnIndex("wi_max")), settings.windSpeedUnit));

                    if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                        lowValues.add((float) WeatherUnits.windSpeedFromMps(data.getDouble(data.getColumnIndex("wi_min")), settings.windSpeedUnit));
                } else if (chartValues.equals(getString(R.string.elem_dewpoint))) {
                    // A raw dew point below 10 (the column is read as Kelvin) counts as missing.
                    if (data.getDouble(data.getColumnIndex("de_high")) < 10) continue;
                    if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY) &&
                            data.getDouble(data.getColumnIndex("de_low")) < 10) continue;

                    highValues.add((float) WeatherUnits.convertFromKelvin(data.getDouble(data.getColumnIndex("de_high")), settings.temperatureUnit));
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                        lowValues.add((float) WeatherUnits.convertFromKelvin(data.getDouble(data.getColumnIndex("de_low")), settings.temperatureUnit));
                } else if (chartValues.equals(getString(R.string.elem_clouds))) {
                    // Negative cloud cover counts as missing.
                    if (data.getInt(data.getColumnIndex("cl_high")) < 0) continue;
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY &&
                            data.getInt(data.getColumnIndex("cl_low")) < 0)
                        continue;

                    highValues.add((float) data.getInt(data.getColumnIndex("cl_high")));
                    if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                        lowValues.add((float) data.getInt(data.getColumnIndex("cl_low")));
                } else {
                    // An unrecognised element is logged and reset to the temperature key, so later
                    // rows take the temperature branch.
                    Log.e("ChartDailyHourly", "Invalid chart type=" + chartValues);
                    chartValues = getString(R.string.elem_temperature);
                }
            } else {
                highValues.add((float) WeatherUnits.convertFromKelvin(data.getDouble(data.getColumnIndex("te_high")), settings.temperatureUnit));
                if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                    lowValues.add((float) WeatherUnits.convertFromKelvin(data.getDouble(data.getColumnIndex("te_low")), settings.temperatureUnit));
            }

            // Daily charts other than precipitation take the minimum from the low list, because
            // the low is the smaller value; precipitation and hourly charts have only the high
            // list.
            minValue = Math.min(minValue, infoType == DBContentProvider.InfoType.DAY_DAILY && !chartValues.equals(getString(R.string.elem_precipitation)) ? lowValues.get(i) : highValues.get(i));
            maxValue = Math.max(maxValue, highValues.get(i));

            // The _id column holds the row's timestamp, which becomes the x value.
            long curDate = data.getLong(data.getColumnIndex("_id"));
            x.add(curDate);
            // lastDate is rewritten for every row after the first, so it ends as the date of the
            // last kept row.
            if (i == 0) firstDate = curDate;
            else lastDate = curDate;
            i++;

            int source = data.getInt(data.getColumnIndex("source"));
            // Called for every kept row with that row's source.
            ThemeHelper.updatePoweredBy(null, getActivity(), source);
        } while (data.moveToNext());

        // Fewer than two kept rows leaves the plot empty, since onDataLoaded already cleared it.
        if (i < 2) {
            return;
        }

        // Temperature and dew point ranges are stretched to include 273 K in the display unit. In
        // Celsius, data from 5 to 15 gets a minimum of -0.15; data that is entirely below it gets
        // that value as its maximum.
        if (chartValues.equals(getString(R.string.elem_dewpoint)) || chartValues.equals(getString(R.string.elem_temperature))) {
            if (minValue > WeatherUnits.convertFromKelvin(273, settings.temperatureUnit))
                minValue = (float) WeatherUnits.convertFromKelvin(273, settings.temperatureUnit);
            else if (maxValue < WeatherUnits.convertFromKelvin(273, settings.temperatureUnit))
                maxValue = (float) WeatherUnits.convertFromKelvin(273, settings.temperatureUnit);
        } else if (chartValues.equals(getString(R.string.elem_wind)) || chartValues.equals(getString(R.string.elem_precipitation))) {
            // Wind and precipitation start at zero whatever the data.
            minValue = 0;
        } else if (chartValues.equals(getString(R.string.elem_humidity)) || chartValues.equals(getString(R.string.elem_clouds))) {
            // Humidity and cloud cover use a fixed percentage range.
            minValue = 0;
            maxValue = 100;
        } else if (chartValues.equals(getString(R.string.elem_pressure))) {
            // Pressure is centred on 1013 and 283 adjusted for the place's elevation. dev is the
            // larger distance from that centre to either data extreme, at least 0.5. With a centre
            // of 1010 and data from 1002 to 1015, dev is 8 and the range becomes 1002..1018.
            double val = WeatherUnits.adjustPressureForAltitude(1013, 283, location.getElevation());
            double stdVal = WeatherUnits.hpaToUnit(val, settings.pressureUnit);
            double dev = Math.max(Math.abs(stdVal - maxValue), Math.abs(stdVal - minValue));
            if (dev < 0.5) dev = .5;
            minValue = Math.round(stdVal - dev);
            maxValue = Math.round(stdVal + dev);
        }

        // The step is about a fifth of the span. A span of 20 gives 21/5 = 4.2, a span of 3 gives
        // 3.5/5 = 0.7, a span of 0.3 gives 0.4/5 = 0.08, and a span of 0.2 or less gives 0.05.
        valueStep = Math.abs(maxValue - minValue);
        if (valueStep > 10) valueStep = (valueStep + 1) / 5;
        else if (valueStep > 1) valueStep = (valueStep + .5) / 5;
        else if (valueStep > .5) valueStep = (valueStep + .25) / 5;
        else if (valueStep > .25) valueStep = (valueStep + .10f) / 5;
        else valueStep = .05f;
        // Floors the step at 0.05 after the division.
        if (valueStep < 0.05f) valueStep = .05f;

        // Both series share the same x list, so the high and low points of a day line up on one
        // timestamp.
        series[0] = new SimpleXYSeries(x, highValues, "High");
        if (infoType == DBContentProvider.InfoType.DAY_DAILY && !chartValues.equals(getString(R.string.elem_precipitation))) {
            series[1] = new SimpleXYSeries(x, lowValues, "Low");
        }

        // In WISE mode a label can only be hidden when index is not 0, is below series1.size() - 1,
        // and the value is nonzero. Otherwise the label is always drawn, except in NONE mode.
        PointLabeler lf = new PointLabeler() {
            @Override
            public String getLabel(XYSeries series1, int index) {
                if (showValuesMode.equals("NONE")) return "";
                else if (showValuesMode.equals("WISE") && index != 0 && index < series1.size() - 1 && series1.getY(index).floatValue() != 0) {
                    if (chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity))) {
                        if (Math.abs(series1.getY(index).floatValue() - series1.getY(index - 1).floatValue()) < 15 &&
                                Math.abs(series1.getY(index).floatValue() - series1.getY(index + 1).floatValue()) < 15)
                            return "";
                    }
                    else if (Math.abs(series1.getY(index).floatValue() - series1.getY(index - 1).floatValue()) < valueStep * 0.5 &&
                            Math.abs(series1.getY(index).floatValue() - series1.getY(index + 1).floatValue()) <
                                    valueStep * (series1.getY(index).intValue() < 10 ? 0.5 : (series1.getY(index).intValue() < 500 ? 20 : 200)))
                        return "";
                }
                if (chartValues.equals(getString(R.string.elem_temperature)) ||
                        chartValues.equals(getString(R.string.elem_humidity))) {
                    // The value is truncated to int before formatting, so 21.7 shows as "21".
                    return new DecimalFormat("0").format((int) (series1.getY(index).intValue()));
                } else if (chartValues.equals(getString(R.string.elem_pressure))) {
                    // The listed units, or a value within 0.05 of a whole number, show as a whole
                    // number; ATM shows two decimals and any other unit one decimal, so 29.92
                    // shows as "29.9".
                    if ("KPA".equals(settings.pressureUnit) ||
                            "HPA".equals(settings.pressureUnit) || "MB".equals(settings.pressureUnit) ||
                            "MMHG".equals(settings.pressureUnit) || "TORR".equals(settings.pressureUnit) ||
                            Math.abs(series1.getY(index).floatValue() - series1.getY(index).intValue()) < 0.05)
                        return new DecimalFormat("0").format(series1.getY(index));
                    else if ("ATM".equals(settings.pressureUnit)) return new DecimalFormat("0.00").format(series1.getY(index));
                    else return new DecimalFormat("0.0").format(series1.getY(index));
                } else if (getString(R.string.elem_precipitation).equals(chartValues)) {
                    // 0.25 shows as "0.3", 0.04 shows as "0.04", and anything below 0.01 shows as
                    // "0".
                    if (series1.getY(index).floatValue() >= 0.1) {
                        return new DecimalFormat("0.0").format(series1.getY(index));
                    } else if (series1.getY(index).floatValue() >= 0.01) {
                        return new DecimalFormat("0.00").format(series1.getY(index));
                    } else return "0";
                } else if (chartValues.equals(getString(R.string.elem_wind))) {
                    // Wind in "BS" shows whole numbers; any other unit shows one decimal.
                    if ("BS".equals(settings.windSpeedUnit)) return new DecimalFormat("0").format(series1.getY(index));
                    else return new DecimalFormat("0.0").format(series1.getY(index));
                } else {
                    return new DecimalFormat("0").format(series1.getY(index));
                }
            }
        };

        PointLabelFormatter plf = new PointLabelFormatter();
        // Point labels are 14 sp on screen.
        plf.getTextPaint().setTextSize(WeatherUnits.spToPixels(14, getActivity().getApplicationContext()));

        SharedPreferences prefs = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", Activity.MODE_PRIVATE);
        // Any chart style other than APPLICATION_DEF uses white labels on the dark background;
        // APPLICATION_DEF uses the theme text colour that onResume loaded.
        if (!prefs.getString("prefs_charts_style", PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle).equals("APPLICATION_DEF"))
            plf.getTextPaint().setColor(Color.WHITE);
        else plf.getTextPaint().setColor(theme.colorAppText);

        LineAndPointFormatter lpf1, lpf2;
        int color1, color2;

        // Daily charts colour high and low separately, while hourly charts use one colour for both
        // formatters.
        if (infoType == DBContentProvider.InfoType.DAY_DAILY) {
            color1 = prefs.getInt("prefs_charts_color_dailyhigh", 0xFFDEDA84);
            color2 = prefs.getInt("prefs_charts_color_dailylow", 0xFF7BAAD9);
        } else {
            color1 = color2 = prefs.getInt("prefs_charts_color_hourly", 0xFFF3C910);
        }

        // AndroidPlot's arguments are line, vertex and fill colour. AREA fills under the line
        // without vertex dots; LINE draws vertex dots without fill.
        if (prefs.getString("prefs_charts_type", "LINE").equals("AREA")) {
            lpf1 = new LineAndPointFormatter(color1, null, color1, plf);
            lpf2 = new LineAndPointFormatter(color2, null, color2, plf);
        } else {
            lpf1 = new LineAndPointFormatter(color1, color1, null, plf);
            lpf2 = new LineAndPointFormatter(color2, color2, null, plf);
        }

        // The width preference is stored as a string and applied in sp to both lines.
        int width = Integer.parseInt(prefs.getString("prefs_charts_line_width", "5"));
        lpf1.getLinePaint().setStrokeWidth(WeatherUnits.spToPixels(width, getActivity().getApplicationContext()));
        lpf2.getLinePaint().setStrokeWidth(WeatherUnits.spToPixels(width, getActivity().getApplicationContext()));

        lpf1.setPointLabeler(lf);
        lpf2.setPointLabeler(lf);
        plot.addSeries(series[0], lpf1);

        if (infoType == DBContentProvider.InfoType.DAY_DAILY && !chartValues.equals(getString(R.string.elem_precipitation)))
            plot.addSeries(series[1], lpf2);

        // One day of ms for daily charts, one hour for hourly charts; it is used as the tick unit
        // and as padding on both sides.
        long diff = infoType == DBContentProvider.InfoType.DAY_DAILY ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_HOUR;
        // Integer division counts whole units in the span. Twelve or fewer get one tick per unit,
        // otherwise one per two units; an hourly span of 24 h gives ticks every 2 h.
        double domainStep = (lastDate - firstDate) / diff <= 12 ? (double) diff : (2 * diff);
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, domainStep);
        plot.setDomainValueFormat(new TimeDomainFormat());
        // Percentages get a tick every 20.
        if (chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity)))
            plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 20);
        else plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, valueStep);

        // Label decimals follow the step and the maximum: a step above 0.5 or a maximum above 50
        // gives whole numbers, so pressure near 1013 reads "1013".
        if (valueStep > 0.5 || maxValue > 50) plot.setRangeValueFormat(new DecimalFormat("#"));
        else if (valueStep > 0.25 || maxValue > 5) plot.setRangeValueFormat(new DecimalFormat("#.#"));
        else plot.setRangeValueFormat(new DecimalFormat("#.##"));

        String title = "";
        String[] popupTitles = getResources().getStringArray(R.array.charts_popup);
        String[] popupValues = getResources().getStringArray(R.array.chartsPopupValues);
        // The two resource arrays are paired by index; an element missing from the values array
        // leaves the title empty.
        for (int ii = 0; ii < popupValues.length; ii++) {
            if (chartValues.equals(popupValues[ii])) {
                title = popupTitles[ii].toLowerCase(locale);
                break;
            }
        }
        // Hourly titles start with the first point's month and date in the place's format; daily
        // titles use the Daily text instead.
        String chartTitle = (infoType != DBContentProvider.InfoType.DAY_DAILY ? WeatherFormatter.formatMonthDate(locale, firstDate, location, settings.dateFormat, settings.displaySeparator) + ": " : "") +
                (infoType == DBContentProvider.InfoType.DAY_DAILY ? getString(R.string.text_Daily) : "") + " " + title;
        plot.setTitle(chartTitle);
        plot.setRangeLabel(title);
        plot.setDomainLabel(getString(infoType == DBContentProvider.InfoType.DAY_DAILY ? R.string.text_Date : R.string.text_Time));
        // The window starts at the full data extent in both x and y.
        leftWindowPoint = new PointF(firstDate, minValue);
        rightWindowPoint = new PointF(lastDate, maxValue);
        // One tick unit of padding on each side keeps the end points off the border.
        plot.setDomainBoundaries(leftWindowPoint.x - diff, rightWindowPoint.x + diff, BoundaryMode.FIXED);
        // Most elements get one step below and 1.5 steps above the data; precipitation gets no
        // lower padding; clouds and humidity use a fixed 0..130.
        if (!(chartValues.equals(getString(R.string.elem_precipitation)) || chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity))))
            plot.setRangeBoundaries(leftWindowPoint.y - valueStep, rightWindowPoint.y + valueStep * 1.5, BoundaryMode.FIXED);
        else if (chartValues.equals(getString(R.string.elem_precipitation)))
            plot.setRangeBoundaries(leftWindowPoint.y, rightWindowPoint.y + valueStep * 1.5, BoundaryMode.FIXED);
        else if (chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity)))
            plot.setRangeBoundaries(0, 130, BoundaryMode.FIXED);

        plot.redraw();
    }

    /**
     * Converts the touch to data coordinates and scans every point of every series. The point
     * nearest in x wins; on equal x distance, a point replaces the current one only if it is
     * closer in y and lies at or above the touch. With a daily pair at one date, a tap between
     * high and low keeps the high, while a tap below the low selects the low.
     */
    private void selectNearestPoint(PointF point) {
        // A touch outside the rectangle from getGraphWidget().setDomainLabelWidth() clears the selection.
        if (!plot.getGraphWidget().getGridRect().contains(point.x, point.y)) {
            selectedPoint = null;
        } else {
            Number xNearest = plot.getXVal(point);
            Number yNearest = plot.getYVal(point);
            selectedPoint = null;
            double xFound = 0, yFound = 0;

            for (XYSeries s : plot.getSeriesSet()) {
                for (int ii = 0; ii < s.size(); ii++) {
                    Number x = s.getX(ii);
                    Number y = s.getY(ii);
                    if (x == null || y == null) continue;
                    // Distances along each axis between the touch and the point, in data units.
                    double hyp1 = com.androidplot.LineRegion.measure(xNearest, x).doubleValue();
                    double hyp2 = com.androidplot.LineRegion.measure(yNearest, y).doubleValue();
                    if (selectedPoint == null) {
                        selectedPoint = new Pair<Integer, XYSeries>(ii, s);
                        xFound = hyp1;
                        yFound = hyp2;
                    } else if (hyp1 < xFound) {
                        selectedPoint = new Pair<Integer, XYSeries>(ii, s);
                        xFound = hyp1;
                        yFound = hyp2;
                    } else if (hyp1 == xFound && hyp2 < yFound && y.doubleValue() >= yNearest.doubleValue()) {
                        selectedPoint = new Pair<Integer, XYSeries>(ii, s);
                        xFound = hyp1;
                        yFound = hyp2;
                    }
                }
            }
        }
        // Only daily selections are reported to the parent, with the point index, this fragment's
        // tag and the point's timestamp; the plot is redrawn in every case.
        if (selectedPoint != null && infoType == DBContentProvider.InfoType.DAY_DAILY) {
            itemClickCallback.onItemClick(selectedPoint.first, getTag(), selectedPoint.second.getX(selectedPoint.first).longValue(), infoType, false, null);
        }
        plot.redraw();
    }

    /**
     * Turns a pixel drag into a domain shift by the window width per plot pixel. A 10-day window
     * (864,000,000 ms) over 1000 px gives 864,000 ms per px, so a 50 px drag moves the window by
     * half a day; a positive dist moves it later.
     */
    private void panBy(float dist) {
        float xDiff = rightWindowPoint.x - leftWindowPoint.x;
        float coef = xDiff / plot.getWidth();
        leftWindowPoint.x += dist * coef;
        rightWindowPoint.x += dist * coef;
        clampWindow(xDiff);
    }

    /**
     * Pins the window to the first or last sample when it overruns that end and rebuilds the other
     * edge from xDiff. Only one end is checked per call, and an empty or missing series returns
     * without a change.
     */
    private void clampWindow(float xDiff) {
        if (series == null || series.length == 0) return;
        if (series[0].size() == 0) return;
        float minDate = series[0].getX(0).floatValue();
        float maxDate = series[0].getX(series[0].size() - 1).floatValue();

        if (leftWindowPoint.x < minDate) {
            leftWindowPoint.x = minDate;
            rightWindowPoint.x = minDate + xDiff;
        } else if (rightWindowPoint.x > series[0].getX(series[0].size() - 1).floatValue()) {
            rightWindowPoint.x = maxDate;
            leftWindowPoint.x = maxDate - xDiff;
        }
    }

    /**
     * Turns a domain tick value in ms into a label in the place's time zone, or the device zone
     * when no place is loaded. Daily ticks show the day of the month and hourly ticks the hour;
     * any error leaves the buffer unchanged.
     */
    private class TimeDomainFormat extends Format {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            try {
                long timestamp = (long) Float.parseFloat(object.toString());

                CharSequence result;
                if (infoType == DBContentProvider.InfoType.DAY_DAILY) {
                    Calendar cal;
                    if (location != null) cal = Calendar.getInstance(location.getTimeZone());
                    else cal = Calendar.getInstance();
                    // Adding two hours before reading the day makes a tick at 23:00 read as the
                    // next day.
                    cal.setTimeInMillis(timestamp + 2 * AlarmManager.INTERVAL_HOUR);
                    result = DateFormat.format("d", cal);
                } else {
                    WeatherSettings settings = ((WeatherApplication) getActivity().getApplication()).getUpdater();
                    Calendar cal;
                    if (location != null) cal = Calendar.getInstance(location.getTimeZone());
                    else cal = Calendar.getInstance();
                    cal.setTimeInMillis(timestamp);
                    // When settings.use24HourTime is true the "k" pattern gives hours 1 to 24. Otherwise
                    // the "h a" pattern gives a 12-hour clock with AM/PM.
                    result = DateFormat.format(settings.use24HourTime ? "k" : "h a", cal);
                }
                buffer.append(result);
                return buffer;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return buffer;
            } catch (Exception e) {
                e.printStackTrace();
                return buffer;
            }
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Returns the input string as is.
            return string;
        }
    }

    /**
     * Tags the root view, wires the menu button (shown only for daily charts), then styles the
     * plot. It also allocates the series array and reads the locale, the element key and the label
     * mode. loadData writes into series and reads these fields, so this must run before data
     * arrives. It returns early without a view or a plot, and series then stays unset.
     */
    private void applyPlotStyle() {
        if (getView() == null) return;
        // The tag combines the METEOGRAM frame type with this fragment's tag.
        getView().setTag("CF_ELEM=" + CustomViewFragment.FrameType.METEOGRAM.name() + "__" + getTag());

        View v = getView();
        if (v == null) return;
        ImageButton menu = (ImageButton) v.findViewById(R.id.chart_menu);
        if (menu != null) {
            menu.setVisibility(infoType == DBContentProvider.InfoType.DAY_DAILY ? View.VISIBLE : View.INVISIBLE);
            menu.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showChartMenu(v);
                                        }
                                    }
            );
        }
        // Everything after this point needs the plot from the inflated layout.
        if (plot == null) return;

        plot.setPlotMargins(0, 0, 0, 0);
        plot.setPlotPadding(0, 0, 0, 0);
        plot.getGraphWidget().setDomainLabelWidth(WeatherUnits.spToPixels(14, getActivity().getApplicationContext()));
        plot.getGraphWidget().setDomainLabelVerticalOffset(WeatherUnits.spToPixels(10, getActivity().getApplicationContext()));
        plot.getGraphWidget().setRangeLabelWidth(WeatherUnits.spToPixels(
                chartValues.equals(getString(R.string.elem_pressure)) || chartValues.equals(getString(R.string.elem_precipitation)) ? 15 : 10
                , getActivity().getApplicationContext()));
        plot.getGraphWidget().setRangeLabelTickExtension(4);
        plot.getDomainLabelWidget().getLabelPaint().setTextSize(WeatherUnits.spToPixels(12, getActivity().getApplicationContext()));
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(WeatherUnits.spToPixels(12, getActivity().getApplicationContext()));
        plot.getTitleWidget().getLabelPaint().setTextSize(WeatherUnits.spToPixels(15, getActivity().getApplicationContext()));
        plot.getTitleWidget().setMarginBottom(2);
        plot.getTitleWidget().setPaddingBottom(2);
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(WeatherUnits.spToPixels(12, getActivity().getApplicationContext()));
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(WeatherUnits.spToPixels(12, getActivity().getApplicationContext()));
        plot.getLegendWidget().setVisible(false);

        plot.setOnTouchListener(this);

        // Rendering on the main thread lets redraw draw immediately inside the touch handler.
        this.plot.setRenderMode(Plot.RenderMode.USE_MAIN_THREAD);

        // A fresh array on every resume; loadData fills it again.
        series = new SimpleXYSeries[2];
        locale = ((WeatherApplication) getActivity().getApplication()).getUpdater().getLocale();
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("galvivex.aleph.weather_preferences", Activity.MODE_PRIVATE);
        chartValues = prefs.getString("generic_chart_values", "TEMP");
        // Any stored key outside the seven known elements falls back to temperature.
        if (!chartValues.equals(getString(R.string.elem_temperature)) &&
                !chartValues.equals(getString(R.string.elem_pressure)) &&
                !chartValues.equals(getString(R.string.elem_humidity)) &&
                !chartValues.equals(getString(R.string.elem_precipitation)) &&
                !chartValues.equals(getString(R.string.elem_wind)) &&
                !chartValues.equals(getString(R.string.elem_dewpoint)) &&
                !chartValues.equals(getString(R.string.elem_clouds))) {
            chartValues = getString(R.string.elem_temperature);
        }
        showValuesMode = prefs.getString("prefs_show_values", "WISE");

        // Any style other than APPLICATION_DEF uses a dark grey plot with light grey labels; GRID
        // and GREYGRID add their own grid colours, and other styles keep the transparent grid
        // background.
        if (!"APPLICATION_DEF".equals(prefs.getString("prefs_charts_style", PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle))) {
            plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
            plot.getBackgroundPaint().setColor(Color.DKGRAY);
            if (prefs.getString("prefs_charts_style", PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle).equals("GRID")) {
                plot.getGraphWidget().getBackgroundPaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.GRAY);
                plot.getBorderPaint().setColor(Color.LTGRAY);
                plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.LTGRAY);
                plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.LTGRAY);
            } else if (prefs.getString("prefs_charts_style", PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle).equals("GREYGRID")) {
                plot.getGraphWidget().getBackgroundPaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.GRAY);
                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.GRAY);
                plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.LTGRAY);
                plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.LTGRAY);
            }
            plot.getDomainLabelWidget().getLabelPaint().setColor(Color.LTGRAY);
            plot.getRangeLabelWidget().getLabelPaint().setColor(Color.LTGRAY);
            plot.getTitleWidget().getLabelPaint().setColor(Color.LTGRAY);
            plot.getGraphWidget().getDomainLabelPaint().setColor(Color.LTGRAY);
            plot.getGraphWidget().getRangeLabelPaint().setColor(Color.LTGRAY);
        } else {
            // APPLICATION_DEF makes every background transparent and takes label colours from the
            // theme.
            plot.getBackgroundPaint().setAlpha(0);
            plot.getGraphWidget().getBackgroundPaint().setAlpha(0);
            plot.getGraphWidget().getGridBackgroundPaint().setAlpha(0);
            plot.getDomainLabelWidget().getLabelPaint().setColor(theme.colorAppText);
            plot.getRangeLabelWidget().getLabelPaint().setColor(theme.colorAppText);
            plot.getTitleWidget().getLabelPaint().setColor(theme.colorAppText);
            plot.getGraphWidget().getDomainLabelPaint().setColor(theme.colorAppText);
            plot.getGraphWidget().getRangeLabelPaint().setColor(theme.colorAppText);
        }
    }

    /**
     * Lists the chart names; a choice is mapped through the matching index of chartsPopupValues
     * and committed to preferences. The chart only reloads through onSharedPreferenceChanged,
     * which runs while the listener is registered between onResume and onPause.
     */
    protected void showChartMenu(final View anchor) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setItems(R.array.charts_popup, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] values = getResources().getStringArray(R.array.chartsPopupValues);
                chartValues = values[which];
                SharedPreferences.Editor editor = getActivity()
                        .getSharedPreferences(
                                "galvivex.aleph.weather_preferences",
                                Activity.MODE_PRIVATE).edit();
                editor.putString("generic_chart_values", chartValues);
                editor.commit();
            }
        });
        adb.setInverseBackgroundForced(true);

        final AlertDialog diag = adb.create();
        // Dropping the title has to happen before show.
        diag.requestWindowFeature(Window.FEATURE_NO_TITLE);
        diag.getWindow().getAttributes().gravity = Gravity.CENTER;
        diag.show();
        // Window attributes are changed after show; the width is 210 sp scaled by 1.1.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(diag.getWindow().getAttributes());
        lp.width = (int) (WeatherUnits.spToPixels(210, getActivity()) * 1.1);
        diag.getWindow().setAttributes(lp);
    }

    @Override
    public DBContentProvider.InfoType getContentType() {
        return infoType;
    }

    @Override
    public ThemeHelper.ViewType getViewState() {
        return ThemeHelper.ViewType.WEATHER_METEOGRAM;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if (bundle != null) {
            selectedPos = bundle.getInt("selected_pos", 0);
            locationId = bundle.getInt("location_id", -1);
            dateMs = bundle.getLong("date_ms", 0);
        }
        if (getView() == null) return;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            itemClickCallback = (ItemClickCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemClickCallback()");
        }
        try {
            selectionCallback = (SelectionCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IsNeedSelection()");
        }
        try {
            host = (CountProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IdGenerator()");
        }

        try {
            touchHandlerProvider = (OverlaySource) activity;
        } catch (ClassCastException t) {

        }

        // Each attach takes a loader id from the activity's counter.
        loaderId = host.getCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationId = getArguments() != null ? getArguments().getInt("location_id") : -1;
        dateMs = getArguments() != null ? getArguments().getLong("date_ms") : System.currentTimeMillis();
        if (getArguments() != null) {
            int ord = getArguments().getInt("info_type_id");
            try {
                infoType = DBContentProvider.InfoType.values()[ord];
            } catch (Exception e) {
                Log.e("ChartDailyHourly", "Invalid info type=" + Integer.toString(ord));
                infoType = DBContentProvider.InfoType.DAY_DAILY;
            }
        }
        // Without arguments, daily charts default the selection to 0 and hourly ones to -1.
        selectedPos = getArguments() != null ? getArguments().getInt("selected_pos", -1) :
                infoType.equals(DBContentProvider.InfoType.DAY_DAILY) ? 0 : -1;

        if (locationId != -1) {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, "_id=?", new String[]{Integer.toString(locationId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    location = new Place(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Loader<Cursor> result = null;
        if (locationId != -1) {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, "_id=?", new String[]{Integer.toString(locationId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    location = new Place(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            Calendar cal2 = Calendar.getInstance(location.getTimeZone());
            cal2.setTimeInMillis(dateMs);
            cal2.add(Calendar.DATE, infoType == DBContentProvider.InfoType.TIME_HOURLY ? 0 : 11);

            result = new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DBContentProvider.contentUri,
                            infoType == DBContentProvider.InfoType.TIME_HOURLY ? "weather_hourly" : "weather_daily"),
                    buildQueryColumns(),
                    "locid=? date_ms=? c=? d=? e=? f=? g=?",
                    new String[]{Integer.toString(locationId)
                            , Long.toString(dateMs)
                            , Long.toString(WeatherUnits.endOfDay(cal2.getTimeInMillis(), location))
                            , ""
                            , ""
                            , "false"
                    }
                    , null);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(galvivex.aleph.weather.R.layout.chart_dailyhourly_ap, container, false);

        plot = (XYPlot) rootView.findViewById(R.id.xyplot);
        if (plot != null) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                plot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            plot.getBackgroundPaint().setAlpha(0);
            plot.getGraphWidget().getBackgroundPaint().setAlpha(0);
            plot.getGraphWidget().getGridBackgroundPaint().setAlpha(0);
        }
        return rootView;
    }

    @Override
    public void onLoadFinished(Loader arg0, Object arg1) {
        // The raw loader callback delivers a Cursor, which is cast and handed to onDataLoaded.
        onDataLoaded(arg0, (Cursor) arg1);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
    }

    @Override
    public void onPause() {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", Activity.MODE_PRIVATE);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Throwable t) {
            WeatherApplication.logError("ChartDailyHourly", "pa0", t);
        }

        try {
            plot.clear();
        } catch (Throwable t) {
            WeatherApplication.logError("ChartDailyHourly", "pa1", t);
        }

        try {
            super.onPause();
        } catch (Throwable t) {
            WeatherApplication.logError("ChartDailyHourly", "pae", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ThemeHelper)
            theme = ((ThemeHelper) getActivity()).currentSettings();
        else
            theme = new AppSettings(getActivity());

        WeatherSettings settings = ((WeatherApplication) getActivity().getApplication()).getUpdater();

        boolean forceReload = false;
        if (settings.lastSaved != lastSettingsStamp || theme.lastUpdated != lastThemeStamp) {
            forceReload = true;
            lastSettingsStamp = settings.lastSaved;
            lastThemeStamp = theme.lastUpdated;
        }

        applyPlotStyle();
        if (!forceReload) getLoaderManager().initLoader(loaderId, null, this);
        else getLoaderManager().restartLoader(loaderId, null, this);

        SharedPreferences prefs = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", Activity.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedPos != -1) outState.putInt("selected_pos", selectedPos);
        outState.putInt("location_id", locationId);
        outState.putLong("date_ms", dateMs);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("generic_chart_values")) {
            chartValues = sharedPreferences.getString("generic_chart_values", "TEMP");
            Message message = uiHandler.obtainMessage(1);
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (touchListener == null && touchHandlerProvider != null) touchListener = touchHandlerProvider.getOverlay();
            if (touchListener != null && touchListener.onTouch(v, event)) return true;
            // One day for daily charts and two hours for hourly ones; 86,400,000 ms fits in an
            // int.
            int diff = (int) (infoType == DBContentProvider.InfoType.DAY_DAILY ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_HOUR * 2);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = Calendar.getInstance().getTimeInMillis();
                    longPressPending = true;
                    touchStartPoint = new PointF(event.getX(), event.getY());
                    touchMode = 1;
                    touchPressed = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchSpacing = spacing(event);
                    // A second pointer within 5 px of the first does not start a zoom.
                    if (pinchSpacing > 5f) {
                        touchMode = 2;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    long duration = Calendar.getInstance().getTimeInMillis() - touchDownTime;
                    // Releases between 150 and 450 ms do nothing.
                    if (duration < 150) selectNearestPoint(new PointF(event.getX(), event.getY()));
                    else if (duration > 450 && longPressPending) {
                        longPressPending = false;
                        showChartMenu(v);
                    }
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (rightWindowPoint == null) return false;
                    else if (leftWindowPoint == null) return false;
                    if (touchMode == 1) { //TOUCH: PAN
                        PointF oldPoint = touchStartPoint;
                        touchStartPoint = new PointF(event.getX(), event.getY());
                        float dist = Math.abs(oldPoint.x - touchStartPoint.x);
                        // touchStartPoint is already replaced, so a move of 10 px or less is
                        // dropped rather than added to the next one.
                        if (!(dist > 10)) return true;
                        panBy(oldPoint.x - touchStartPoint.x);
                        // Domain boundaries follow the panned window with one diff of padding; the
                        // range boundaries repeat the rules loadData uses.
                        plot.setDomainBoundaries(leftWindowPoint.x - diff, rightWindowPoint.x + diff, BoundaryMode.FIXED);
                        if (!(chartValues.equals(getString(R.string.elem_precipitation)) || chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity))))
                            plot.setRangeBoundaries(leftWindowPoint.y - valueStep, rightWindowPoint.y + valueStep * 1.5, BoundaryMode.FIXED);
                        else if (chartValues.equals(getString(R.string.elem_precipitation)))
                            plot.setRangeBoundaries(leftWindowPoint.y, rightWindowPoint.y + valueStep * 1.5, BoundaryMode.FIXED);
                        else if (chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity)))
                            plot.setRangeBoundaries(0, 130, BoundaryMode.FIXED);
                        plot.redraw();
                    } else if (touchMode == 2) { //TOUCH: ZOOM
                        float newSpacing = spacing(event);
                        // Spreading the fingers from 200 to 250 px gives a scale of 0.8, which
                        // narrows the window and zooms in.
                        float scale = pinchSpacing / newSpacing;
                        pinchSpacing = newSpacing;

                        zoomBy(scale);
                        // Boundaries are rebuilt from the zoomed window in the same way as after a
                        // pan.
                        plot.setDomainBoundaries(leftWindowPoint.x - diff, rightWindowPoint.x + diff, BoundaryMode.FIXED);
                        if (!(chartValues.equals(getString(R.string.elem_precipitation)) || chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity))))
                            plot.setRangeBoundaries(leftWindowPoint.y - valueStep, rightWindowPoint.y + valueStep * 1.5, BoundaryMode.FIXED);
                        else if (chartValues.equals(getString(R.string.elem_precipitation)))
                            plot.setRangeBoundaries(leftWindowPoint.y, rightWindowPoint.y + valueStep * 1.5, BoundaryMode.FIXED);
                        else if (chartValues.equals(getString(R.string.elem_clouds)) || chartValues.equals(getString(R.string.elem_humidity)))
                            plot.setRangeBoundaries(0, 130, BoundaryMode.FIXED);
                        plot.redraw();
                    } else return true;
                    // Only moves that panned or zoomed reach this line and cancel the long press.
                    longPressPending = false;
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Always asks for _id and source, plus the element's columns; low columns are added only for
     * daily charts, and precipitation reads rain and snow in both modes. These must match the
     * columns loadData reads for the same element.
     */
    private String[] buildQueryColumns() {
        List<String> list = new ArrayList<String>();
        list.add("_id");
        list.add("source");

        if (chartValues.equals(getString(R.string.elem_temperature))) {
            list.add("te_high");
            if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                list.add("te_low");
        } else if (chartValues.equals(getString(R.string.elem_pressure))) {
            list.add("pr_high");
            if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                list.add("pr_low");
        } else if (chartValues.equals(getString(R.string.elem_humidity))) {
            list.add("hu_high");
            if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                list.add("hu_low");
        } else if (chartValues.equals(getString(R.string.elem_precipitation))) {
            list.add("rain");
            list.add("snow");
        } else if (chartValues.equals(getString(R.string.elem_wind))) {
            list.add("wi_max");
            if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                list.add("wi_min");
        } else if (chartValues.equals(getString(R.string.elem_dewpoint))) {
            list.add("de_high");
            if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                list.add("de_low");
        } else if (chartValues.equals(getString(R.string.elem_clouds))) {
            list.add("cl_high");
            if (infoType == DBContentProvider.InfoType.DAY_DAILY)
                list.add("cl_low");
        }

        return list.toArray(new String[list.size()]);
    }

    @Override
    public long getTimestamp() {
        return dateMs;
    }

    @Override
    public void setIndex(int idx) {
        if (idx == -1) return;
        locationId = idx;
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(
                    Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
                    null, "_id=?", new String[]{Integer.toString(locationId)}, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                location = new Place(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.dateMs = timestamp;
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * loadData may return early on a null or empty cursor, or on fewer than two usable rows. In
     * that case nothing is added after plot.clear().
     */
    public void onDataLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Clearing first stops a reload from stacking new series on the old ones.
        plot.clear();
        loadData(cursor);
    }

    /**
     * Implemented by the parent fragment; it receives daily point taps.
     */
    public interface ItemClickCallback {
        public boolean onItemClick(int position, String tag, long timestamp, DBContentProvider.InfoType infoType, boolean intent, String chartType);
    }

    /**
     * Has no methods; onAttach only checks that the parent fragment implements it.
     */
    public interface SelectionCallback {

    }

    /**
     * Holds the fragment through a WeakReference, so a pending message does not keep it alive; a
     * message that arrives after collection is dropped.
     */
    private static class WeakUiHandler extends Handler {
        private final WeakReference<MeteogramFragment> owner;

        public WeakUiHandler(MeteogramFragment owner) {
            this.owner = new WeakReference<MeteogramFragment>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MeteogramFragment mf = owner.get();
            if (mf == null) {
                return;
            }
            // Message 1 restarts the fragment's loader with its own id and callbacks.
            if (msg.what == 1)
                mf.getLoaderManager().restartLoader(mf.loaderId, null, mf);
        }
    }

}
