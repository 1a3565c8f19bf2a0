/*
 * Redraws the app's home-screen and lock-screen widgets from weather rows held in the app's
 * content provider. onHandleIntent reads from the intent which widgets to draw, which location to
 * limit to, and whether to force a repaint. updateWidgets then walks every stored widget row,
 * resolves its location and builds RemoteViews according to the widget kind. Row widgets are built
 * in place by addCompactWidgetRow and populateHourlyRows, which read daily or hourly rows through
 * queryWeatherCursor. Grid and stack widgets are handed to their adapter services, and the custom
 * widget is assembled element by element through WidgetViewFactory. Every cursor is closed in a
 * finally block, and the shared IconProvider is closed after the whole pass.
 */
package galvivex.aleph.weather.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.icons.IconProvider;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ExtendedInfoType;
import galvivex.aleph.weather.common.AlertSettings;
import galvivex.aleph.weather.common.AppPreferences;
import galvivex.aleph.weather.common.DayNight;
import galvivex.aleph.weather.common.DisplayConfig;
import galvivex.aleph.weather.common.Location;
import galvivex.aleph.weather.common.MeasureType;
import galvivex.aleph.weather.common.SyncSettings;
import galvivex.aleph.weather.common.TextFormatter;
import galvivex.aleph.weather.common.TimeUtils;
import galvivex.aleph.weather.common.WidgetPreferences;
import galvivex.aleph.weather.common.WidgetSettings;
import galvivex.aleph.weather.meteo.views.ElementType;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.WidgetConfig;
import galvivex.aleph.weather.meteo.views.WidgetConfigCustomX2;
import galvivex.aleph.weather.other.MoonPhaseInfo;
import galvivex.aleph.weather.other.TypefaceCache;
import galvivex.aleph.weather.widgets.WeatherGridWidget;
import galvivex.aleph.weather.widgets.WeatherStackWidget;
import galvivex.aleph.weather.widgets.WidgetSize;
import galvivex.aleph.weather.widgets.WidgetViewFactory;

/**
 * {@link IntentService} that redraws the app widgets from the stored weather data.
 */
public class UpdaterWidgets extends IntentService
{
	/** LogCat tracing tag **/
	private static final String TAG = "UpdaterWidgets";

	public UpdaterWidgets()
	{
		// IntentService uses this name for its worker thread, so onHandleIntent runs off the main
		// thread, one intent at a time.
		super("UpdaterWidgets");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent carries no extras to act on, so nothing is redrawn.
		if(intent == null)
			return;

		try
		{
			// The redraw is skipped only when all three hold: auto-update is on, UpdaterData
			// reports that the stored data needs updating, and alwaysRedraw is off.
			SyncSettings syncSettings = new SyncSettings(this);
			if(syncSettings.autoUpdate &&
					UpdaterData.needsUpdate(this, syncSettings) && !syncSettings.alwaysRedraw)
				return;

			// A null set means no filter, and updateWidgets then draws every stored widget; the
			// extra, when present, holds the exact widget ids to redraw.
			Set ids = null;
			if(intent.hasExtra("update_widget_ids"))
				ids = new HashSet(intent.getIntegerArrayListExtra("update_widget_ids"));

			// A place of -1 is the default and matches every location; the two flags default to
			// false, giving a normal redraw on any host.
			updateWidgets(ids, intent.getIntExtra("update_widget_place", -1), intent.getBooleanExtra("update_widget_repaint", false),
					intent.getBooleanExtra("update_widget_lockscreen", false));
		}
		catch (Throwable t) {
			// Any failure, including an Error, is logged here rather than thrown, so one bad pass
			// does not crash the service.
			WeatherApplication.logError(this, TAG, "updwidgets", t);
		}
	}

	/**
	 * Picks how many forecast elements a row widget shows when its stored size gives none.
	 * One-by-one sizes return 1 before the other branches are tested, even though some of them
	 * also count as hourly types. The flag adds one element for the hourly sizes; updateWidgets
	 * passes appPr.use24HourFormat here. Example: HOURLY_ONLY_5x1 with the flag true gives 7, with
	 * it false 6; HOURLY_4x1 gives 4 or 3.
	 */
	private int getElementCount(WidgetSize size, boolean hourly5daily6)
	{
		int c = 5;
		if(isOneByOneType(size))
		{
			c = 1;
		}
		else if(isHourlyType(size))
		{
			// The daily-only sizes ignore the flag: 5 elements for 4x1 and 6 for 5x1.
			if(size.equals(WidgetSize.DAILY_ONLY_4x1))
				c = 5;
			else if(size.equals(WidgetSize.DAILY_ONLY_5x1))
				c = 6;
			else if(size.equals(WidgetSize.HOURLY_ONLY_4x1))
				c = hourly5daily6 ? 6 : 5;
			else if(size.equals(WidgetSize.HOURLY_ONLY_5x1))
				c = hourly5daily6 ? 7 : 6;
		}
		else
		{
			// Any size not named below falls back to 3, the same count as DEFAULT.
			if(size.equals(WidgetSize.EXT5x1))
				c = 4;
			else if(size.equals(WidgetSize.DEFAULT))
				c = 3;
			else if(size.equals(WidgetSize.HOURLY_4x1))
				c = hourly5daily6 ? 4 : 3;
			else if(size.equals(WidgetSize.HOURLY_5x1))
				c = hourly5daily6 ? 5 : 4;
			else
				c = 3;
		}

		return c;
	}

	/**
	 * Adds the compact row: current weather, plus today's high/low for modes other than CURRENT.
	 * It reads one daily query that includes the current element. The first cursor row feeds the
	 * current temperature and, in some cases, the icon. The second row, if present, feeds today's
	 * icon, high/low and the rain/snow badges.
	 */
	private void addCompactWidgetRow(Context context, RemoteViews rv, AppPreferences appPr, WidgetPreferences wPr, IconProvider iconProvider,
									 WidgetSize size, Location location, int widgetId, String locationText, CurrentRowMode extInfoType, long startDate)
	{
		// semi transparent light grey for the separator
		int bckground = Color.argb(150, 0, 0, 0);
		// The separator colour is built bitwise: ~0xFF000000 is 0x00FFFFFF, masking with ~0x333333
		// leaves 0x00CCCCCC, and ORing with alpha 150 (0x96000000) gives 0x96CCCCCC, a light grey
		// at about 59% opacity.
		int current = ~Color.argb(255, 0, 0, 0);
		current = current & ~0x333333;
		int currDate = (bckground | current);

		RemoteViews rvc;
		Cursor c = null;

		try {
			// add current weather row!
			rvc = new RemoteViews(getPackageName(), size.equals(WidgetSize.CURRENT_TEMP1x1) ? R.layout.widget_1x1_temp : (extInfoType.equals(CurrentRowMode.NORMAL) ? R.layout.widget_42x1_currtoday : R.layout.widget_42x1_current));
			rv.addView(R.id.w4_ll_main, rvc);

			// A count of 1 asks for one day beyond startDate, and 0 asks for none. The true
			// includeFirstElem flag makes the provider prepend the current element.
			c = UpdaterWidgets.queryWeatherCursor(this, startDate, location.getId(), (extInfoType.equals(CurrentRowMode.NORMAL) || size.equals(WidgetSize.CURRENT_TEMP1x1)) ? 1 : 0, true, true);
			if(c == null || !c.moveToFirst())
			{
				Log.w(TAG, "no elements for widget=" + widgetId);
				return;
			}

			rvc.setTextViewText(R.id.w4_tv_location, TextFormatter.colored(wPr.textColor, locationText));
			// The current temperature is the mean of the first row's high and low; for example, a
			// high of 14 and a low of 6 show as 10.
			rvc.setTextViewText(R.id.w4_tv_temp_now,
					TextFormatter.formatTemperature(appPr, wPr,
							(c.getDouble(c.getColumnIndex("te_high")) + c.getDouble(c.getColumnIndex("te_low"))) / 2, MeasureType.TEMP_CURRENT, false));

			int iconIndex = 0;
			String descr = "";
			Drawable d = null;

			// The current icon is skipped for the 1x1 temperature size. It is also skipped in
			// NORMAL mode when today's row exists and currentAsIcon is off, because today's icon
			// fills the same image view below.
			if(size.equals(WidgetSize.CURRENT_TEMP1x1) || (
					!wPr.currentAsIcon && c.getCount() > 1 && extInfoType.equals(CurrentRowMode.NORMAL)))
			{
				// only the text
			}
			else
			{
				iconIndex = c.getInt(c.getColumnIndex("w_id"));
				descr = c.getString(c.getColumnIndex("w_desc"));

				// current weather is picture
				d = iconProvider.getIconAt(location, System.currentTimeMillis(), iconIndex, appPr.getDisplayConfig(context), true, wPr.textColor, -1);
				// The bitmap is taken only from a BitmapDrawable; any other drawable leaves the
				// image view unchanged.
				if(d != null && d instanceof BitmapDrawable)
				{
					rvc.setImageViewBitmap(R.id.w4_iv_weather, ((BitmapDrawable)d).getBitmap());
					// RemoteViews.setContentDescription exists from API 15, so older devices get
					// the image without an accessibility description.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						rvc.setContentDescription(R.id.w4_iv_weather, descr);
				}
			}

			// The row stops here if there is no second element, the size is the 1x1 temperature
			// layout, or the mode is CURRENT. After this line the cursor sits on today's row.
			if(!c.moveToNext() || size.equals(WidgetSize.CURRENT_TEMP1x1) || extInfoType.equals(CurrentRowMode.CURRENT))
				return;

			// add today weather row!
			if(extInfoType.equals(CurrentRowMode.NORMAL) ||
				extInfoType.equals(CurrentRowMode.DAY))
			{
				iconIndex = c.getInt(c.getColumnIndex("w_id"));
				descr = c.getString(c.getColumnIndex("w_desc"));

				// Today's icon replaces the current one when currentAsIcon is off or no current
				// icon was produced. It always uses the DAY variant, whatever the time.
				if(!wPr.currentAsIcon || d == null)
				{
					// only the picture
					d = iconProvider.getIcon(DayNight.DAY, iconIndex,
							appPr.getDisplayConfig(context), true, wPr.textColor, -1);
					if(d != null && d instanceof BitmapDrawable)
					{
						rvc.setImageViewBitmap(R.id.w4_iv_weather, ((BitmapDrawable)d).getBitmap());
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							rvc.setContentDescription(R.id.w4_iv_weather, descr);
					}
				}

				// only the text
				CharSequence temps = TextUtils.concat(TextFormatter.formatTemperature(appPr, wPr,
						c.getDouble(c.getColumnIndex("te_high")), MeasureType.TEMP_HIGH, false),
						(TextFormatter.colored(currDate, "/")),
						TextFormatter.formatTemperature(appPr, wPr,
								c.getDouble(c.getColumnIndex("te_low")), MeasureType.TEMP_LOW, false));

				rvc.setTextViewText(R.id.w4_tv_temps_today, temps);
			}

			// rain and show effects iconIndex
			double rain = c.getDouble(c.getColumnIndex("rain"));
			// Each badge shows when its amount exceeds 0.5 or the weather id falls in its band:
			// 500–599 for rain, 400–499 for snow. Example: id 520 with rain 0.2 still shows the
			// rain badge. The amounts come from today's row. iconIndex is today's id when the
			// block above ran, otherwise the current row's id.
			double snow = c.getDouble(c.getColumnIndex("snow"));

			rvc.setViewVisibility(R.id.w4_iv_effects_rain, (rain > 0.5 || (iconIndex >= 500 && iconIndex <= 599)) ? View.VISIBLE : View.INVISIBLE);
			rvc.setViewVisibility(R.id.w4_iv_effects_snow, (snow > 0.5 || (iconIndex >= 400 && iconIndex <= 499)) ? View.VISIBLE : View.INVISIBLE);
		}
		finally {
			// The cursor is closed on every path, including the early returns above.
			if (c != null)
				c.close();
		}
	}

	/**
	 * Queries daily or hourly weather rows for a location between startDate and a computed end
	 * time. For daily data the end is count days later. For hourly data it is count/4 truncated
	 * plus one day; for example, 7 elements give 1 + 1 = 2 days and 3 elements give 1 day.
	 * Calendar.add on DAY_OF_MONTH keeps the wall-clock time in the default zone, so a span
	 * crossing a clock change is not exactly 24 hours per day.
	 */
	private static Cursor queryWeatherCursor(Context context, long startDate, int location_id, int count, boolean daily, boolean includeFirstElem)
	{
		Calendar then = Calendar.getInstance(TimeZone.getDefault());
		then.setTimeInMillis(startDate);
		then.add(Calendar.DAY_OF_MONTH, daily ? count : (((int)(count / 4.0f)) + 1));

		String[] q_params = new String[4];
		q_params[0] = Integer.toString(location_id);
		q_params[1] = Long.toString(startDate);
		q_params[2] = Long.toString(then.getTimeInMillis());
		// The fourth argument tells the provider whether to include the current element; any other
		// value passes an empty string.
		q_params[3] = includeFirstElem ? "addcurrent" : "";

		// The projection lists every column the row builders read; their "_id" is formatted as the
		// element's time in milliseconds.
		return context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI,
				daily ? "weather_daily" : "weather_hourly"), new String[] {"_id", "w_id", "w_desc", "te_high", "te_low", "rain", "snow"},
				"a=? and b=? and c=?",
				q_params, null);
	}

	/** Add weather rows (hourly or daily) with images, precipitation effects and temperature as text */
	public static void populateHourlyRows(Context context, RemoteViews rv, AppPreferences appPr, WidgetPreferences wPr, AlertSettings aPr,
										  Locale sysLocale, IconProvider iconProvider,
										  WidgetSize size, Location location,
										  int widgetId, String locationText, long startDate, int elementCount, int textColor, int lineColor,
										  boolean showLow, boolean dailyDetailed, boolean showLocText, boolean noRepetition)
	{
		// Fills the main container with one cell per forecast element, reading daily or hourly
		// rows according to isDailyType(size). Each cell's layout and view ids are looked up by
		// name with the cell index as suffix. The number of cells is therefore bounded by
		// elementCount, the rows returned and the layouts that exist. Callers must have created rv
		// from a layout with the w4_ll_main container.
		int iconIndex = 0;

		// semi transparent light grey for the separator
		int bckground = Color.argb(150, 0, 0, 0);
		int current = ~Color.argb(255, 0, 0, 0);
		current = current & ~0x333333;
		int currDate = (bckground | current);

		String packageName = context.getPackageName();

		boolean daily = isDailyType(size);

		int hourDropPrevious = 0;
		Cursor c = null;

		try {
			c = UpdaterWidgets.queryWeatherCursor(context, startDate, location.getId(), elementCount, daily, false);
			if(c != null && c.moveToFirst())
			{
				// hourDropPrevious is set when location text is requested on an hourly-only size.
				// The first element is then skipped and no location label takes the first cell.
				if(showLocText && (size.equals(WidgetSize.HOURLY_ONLY_4x1) || size.equals(WidgetSize.HOURLY_ONLY_5x1)))
					hourDropPrevious = 1;

				int rowsRemaining;
				if(size.equals(WidgetSize.HOURLY_4x1) || size.equals(WidgetSize.HOURLY_5x1) || hourDropPrevious != 0)
				{
					// The first row is dropped for the HOURLY_4x1/5x1 sizes and when
					// hourDropPrevious is set; if nothing follows, no cells are added. Example: 10
					// rows with elementCount 6 leave min(6, 9) = 6 cells.
					if(!c.moveToNext())
					{
						Log.w(TAG, "no elements for widget2=" + widgetId);
						return;
					}

					rowsRemaining = Math.min(elementCount, c.getCount() - 1);
				}
				else
				{
					rowsRemaining = Math.min(elementCount, c.getCount());
				}

				RemoteViews rvc;
				RemoteViews rvdelim = null;

				// A separator is prepared only from API 8 on, only when the line colour's alpha is
				// above 7, and never for one-by-one sizes. Otherwise rvdelim stays null and no
				// separators are drawn.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Color.alpha(lineColor) > 7 &&
						!isOneByOneType(size))
				{
					rvdelim = new RemoteViews(packageName, R.layout.widget_4x1_delim);
					rvdelim.setInt(R.id.w4_iv_delim, "setBackgroundColor", lineColor);
				}

				int ixc = 0;

				// go from current to future
				long lastTime = 0, elemTime;
				// In this do-while loop a continue jumps to the loop test, which advances the
				// cursor without using a cell or lowering rowsRemaining.
				do
				{
					// On hourly-only sizes with noRepetition, an element within two hours
					// (7,200,000 ms) of the last shown one is skipped. Example: after 10:00 shown,
					// 11:00 and 12:00 are skipped and 13:00 is shown.
					if(noRepetition &&
							(size.equals(WidgetSize.HOURLY_ONLY_4x1) || size.equals(WidgetSize.HOURLY_ONLY_5x1)))
					{
						elemTime = c.getLong(c.getColumnIndex("_id"));
						if(lastTime != 0 && elemTime <= (lastTime + 2 * 60 * 60 * 1000))
							continue;

						lastTime = elemTime;
					}

					String ixcs = Integer.toString(ixc);

					int rvid = context.getResources().getIdentifier("widget_4x1_elem_" + ixcs,
							"layout", packageName);
					// A missing cell layout ends the method; cells already added stay in place.
					if(rvid == 0)
					{
						Log.e(TAG, "no layout for id=" + ixcs);
						return;
					}

					// A separator goes before every cell except the first. The first cell gets one
					// only when it shows no location text and the first row was not dropped.
					if(rvdelim != null && (ixc != 0 ||
							(locationText.length() == 0 && hourDropPrevious == 0)))
						rv.addView(R.id.w4_ll_main, rvdelim);

					rvc = new RemoteViews(packageName, rvid);
					rv.addView(R.id.w4_ll_main, rvc);

					// ixc is raised before the date lookup below, so that code tests ixc == 1 for
					// the first cell while ixcs keeps the zero-based suffix.
					ixc++;
					rowsRemaining--;

					// date time on top
					rvid = context.getResources().getIdentifier("w4_tv_date_" + ixcs,
							"id", packageName);
					if(rvid != 0)
					{
						String dayValue;
						// The first cell shows the location text instead of its date. This happens
						// only when the text is non-empty and the first row was not dropped.
						if(hourDropPrevious == 0 && ixc == 1 && locationText.length() != 0)
							dayValue = locationText; // display text on first row
						else
							dayValue = (daily ?
								(dailyDetailed ? TextFormatter.formatWeekday(sysLocale, c.getLong(c.getColumnIndex("_id")), location).toUpperCase(sysLocale) :
										TextFormatter.formatDate(sysLocale, c.getLong(c.getColumnIndex("_id")), location, appPr.dayFormat, appPr.dateFormat)) :
								TextFormatter.formatHour(sysLocale, c.getLong(c.getColumnIndex("_id")), location, appPr.use24HourFormat));

						rvc.setTextViewText(rvid, TextFormatter.colored(textColor, dayValue));
					}

					// eg +14.5   or  +4.0/ -3.2
					rvid = context.getResources().getIdentifier("w4_tv_elem_" + ixcs + "_0",
							"id", packageName);
					if(rvid != 0)
					{
						rvc.setViewVisibility(rvid, View.VISIBLE);

						// Daily cells show high/low joined by the grey separator. Hourly cells
						// show only te_high, formatted as a current temperature. showLow chooses
						// wPr-based formatting; otherwise the alert formatter with aPr is used.
						if(daily)
							rvc.setTextViewText(rvid, showLow ?
											TextUtils.concat(TextFormatter.formatTemperature(appPr, wPr,
													c.getDouble(c.getColumnIndex("te_high")), MeasureType.TEMP_HIGH, false),
													TextFormatter.colored(currDate, "/"),
													TextFormatter.formatTemperature(appPr, wPr,
													c.getDouble(c.getColumnIndex("te_low")), MeasureType.TEMP_LOW, false)) :
											TextUtils.concat(TextFormatter.formatAlertTemperature(appPr, aPr,
													c.getDouble(c.getColumnIndex("te_high")), MeasureType.TEMP_HIGH, false, false),
													TextFormatter.colored(currDate, "/"),
													TextFormatter.formatAlertTemperature(appPr, aPr,
													c.getDouble(c.getColumnIndex("te_low")), MeasureType.TEMP_LOW, false, false)));
						else
							rvc.setTextViewText(rvid, showLow ?
											TextFormatter.formatTemperature(appPr, wPr,
													c.getDouble(c.getColumnIndex("te_high")), MeasureType.TEMP_CURRENT, true) :
											TextFormatter.formatAlertTemperature(appPr, aPr,
													c.getDouble(c.getColumnIndex("te_high")), MeasureType.TEMP_CURRENT, true, false));
					}

					// Weather as Image
					DisplayConfig dispCfg = appPr.getDisplayConfig(context);
					iconIndex = c.getInt(c.getColumnIndex("w_id"));
					Drawable d;

					// Hourly icons are picked with getIconAt using the element's own time; daily
					// icons always use the DAY variant.
					if(location != null)
					{
						// iconIndex icon
						if(!daily)
						{
							d = iconProvider.getIconAt(location, c.getLong(c.getColumnIndex("_id")),
									c.getInt(c.getColumnIndex("w_id")), dispCfg, true, textColor, -1);
						}
						else
						{
							d = iconProvider.getIcon(DayNight.DAY, iconIndex,
									dispCfg, true, textColor, -1);
						}

						rvid = context.getResources().getIdentifier("w4_iv_image_" + ixcs,
								"id", packageName);
						if(d != null && d instanceof BitmapDrawable &&
								rvid != 0)
						{
							rvc.setImageViewBitmap(rvid, ((BitmapDrawable)d).getBitmap());
						}
					}

					// rain and show effects iconIndex
					int rvid_rain = context.getResources().getIdentifier("w4_iv_effects_rain_" + ixcs,
							"id", packageName);
					int rvid_snow = context.getResources().getIdentifier("w4_iv_effects_snow_" + ixcs,
							"id", packageName);
					double rain = c.getDouble(c.getColumnIndex("rain"));
					double snow = c.getDouble(c.getColumnIndex("snow"));
					// The badges follow the same rule as the compact row, with amounts above 0.5
					// or ids 500–599 for rain and 400–499 for snow, here taken from this element's
					// own row.
					rvc.setViewVisibility(rvid_rain, (rain > 0.5 || (iconIndex >= 500 && iconIndex <= 599)) ? View.VISIBLE : View.INVISIBLE);
					rvc.setViewVisibility(rvid_snow, (snow > 0.5 || (iconIndex >= 400 && iconIndex <= 499)) ? View.VISIBLE : View.INVISIBLE);
				}
				while(c.moveToNext() && rowsRemaining > 0);
			}
			else
			{
				Log.w(TAG, "no elements for widget=" + widgetId);
			}
		}
		finally {
			// The cursor is closed whether the loop finished, returned early or threw.
			if (c != null)
				c.close();
		}
	}

	/**
	 * Rebuilds each stored widget that passes the id, location and lock-screen filters, choosing
	 * its build path from the kind decoded from the "type" column. Row widgets (kind 0) fall
	 * through to the shared background and click set-up at the end of the loop body. The grid,
	 * stack and custom kinds push their own views and continue. Any other kind is skipped.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void updateWidgets(Set widgetIds, int location_id, boolean repaint, boolean lockscreen_only)
	{
		boolean isLockscreenWidget;

		int layoutId, widgetId, ix, elemTypeI, elemSize, elemIndex;
		RemoteViews rv, rvc;

		// display configuration
		AppPreferences appPr = new AppPreferences(this);

		Locale sysLocale = appPr.getLocale();

		// widget configuration
		WidgetPreferences wPr = new WidgetPreferences(this);

		WidgetSize size;
		CurrentRowMode extInfoType;

		boolean updateInfo, hourly, daily;

		int countupElems;
		String sub_locationText;
		String[] dateSegments;

		Location location;

		MoonPhaseInfo moonPhase;
		Typeface typeface;
		Cursor widgetsCursor = null;
		IconProvider iconProvider = null;
		HashMap cacheTypeface;
		Cursor c0;
		Calendar nowDate;

		try
		{
			// Each row of "widget_get_info" describes one placed widget: its id, type, location,
			// height and opacity columns are read below. With no rows there is nothing to draw.
			widgetsCursor = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI, "widget_get_info"),
					null,
					null,
					null,
					null);
			if(widgetsCursor == null || !widgetsCursor.moveToFirst())
				return;

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

			// One IconProvider serves every row widget in this pass and is closed in the outer
			// finally.
			iconProvider = new IconProvider(this);
			do
			{
				widgetId = widgetsCursor.getInt(widgetsCursor.getColumnIndex("_id"));
				if(widgetIds == null || widgetIds.contains(widgetId))
				{
					// type
					elemTypeI = widgetsCursor.getInt(widgetsCursor.getColumnIndex("type"));
					elemSize = 0;
					// Types of 100 and above carry a kind and an element count. For example, 412
					// gives (int)(4.12 - 1) = 3, the grid kind, and an element count of 412 - 400
					// = 12. Types below 100 are the kind itself, with count 0.
					if(elemTypeI >= 100)
					{
						elemTypeI = (int) (((float)elemTypeI / 100) - 1);
						elemSize = widgetsCursor.getInt(widgetsCursor.getColumnIndex("type")) - ((elemTypeI + 1) * 100);
					}

					ix = widgetsCursor.getInt(widgetsCursor.getColumnIndex("location"));
					// A location_id of -1 matches every widget. With lockscreen_only set, only
					// widgets hosted on the keyguard pass.
					if((location_id == -1 || location_id == ix) && (!lockscreen_only || isLockscreenWidget(appWidgetManager, widgetId)))
					{
						Cursor c = null;
						try
						{
							c = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI, "locations_all"),
									null,
									"_id=?",
									new String[]{Integer.toString(ix)},
									null);
							if(c == null || !c.moveToFirst())
								location = null;
							else
								location = new Location(c);
						}
						finally {
							if (c != null)
								c.close();
						}

						// When the widget's location no longer exists, the first stored location
						// is used instead and written back to the widget row. That way later
						// passes find it directly. If no location exists at all, the widget is
						// skipped.
						if(location == null)
						{
							Log.e(TAG, "No location found for id=" + ix + ", replace with existing");

							c = null;
							try {
								// use the first stored location instead
								c = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI, "locations_all"),
										null,
										null,
										null,
										null);
								if(c == null || !c.moveToFirst())
									location = null;
								else
								{
									location = new Location(c);
									ContentValues cv = new ContentValues();
									cv.put("location", location.getId());
									this.getContentResolver().update(
											Uri.withAppendedPath(DBContentProvider.CONTENT_URI, "update_widget_info"),
											cv, null, new String[]{Integer.toString(widgetId)});
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								location = null;
							}
							finally {
								if (c != null)
									c.close();
							}

							if(location == null)
								continue;
						}

						if(elemTypeI == 0)
						{
							//
							// DEFINE LAYOUT first layout, then columns, then elements
							//
							size = WidgetSize.values()[widgetsCursor.getInt(widgetsCursor.getColumnIndex("height"))];

							// A stored count of 0 means the size's default count. A non-zero count
							// is used as given, except that one-by-one sizes always get 1.
							if(elemSize == 0)
								countupElems = getElementCount(size, appPr.use24HourFormat);
							else
								countupElems = isOneByOneType(size) ? 1 : elemSize;

							hourly = isHourlyType(size);
							daily = isDailyType(size);
							// With period text on an hourly type, the label is "Now" or "Today"
							// for the current period. With nextPeriod it is "Tomorrow" for
							// daily-capable sizes and empty for purely hourly ones. Otherwise the
							// location name is used.
							if(wPr.showPeriodText && hourly)
							{
								// check if enabled textdate
								sub_locationText = hourly && wPr.showPeriodText ? (!wPr.nextPeriod ? (daily ? getString(R.string.text_Today) : getString(R.string.text_Now)) : (daily ? getString(R.string.text_Tomorrow) : "")) : "";
							}
							else
							{
								sub_locationText = location.getName();

								// shorten the location name for the small layouts
								if(size.equals(WidgetSize.CURRENT_1x1) || size.equals(WidgetSize.CURRENT_TEMP1x1) ||
										size.equals(WidgetSize.TODAY1x1) || size.equals(WidgetSize.TOMORROW1x1) ||
										size.equals(WidgetSize.HOURLY_ONLY_4x1) ||
										size.equals(WidgetSize.HOURLY_ONLY_5x1) ||
										size.equals(WidgetSize.DAILY_ONLY_4x1) ||
										size.equals(WidgetSize.DAILY_ONLY_5x1))
								{
									// Small layouts keep only the part before the first comma and
									// cut it to 6 characters plus ".." when longer than 7.
									// TOMORROW1x1 keeps 5 characters and adds "+1". Example:
									// "Riverside, North" becomes "Rivers..", or "River..+1" for
									// TOMORROW1x1.
									dateSegments = sub_locationText.split(",");
									if(dateSegments.length > 1)
										sub_locationText = dateSegments[0];

									if(sub_locationText.length() > 7)
										sub_locationText = sub_locationText.substring(0, size.equals(WidgetSize.TOMORROW1x1) ? 5 : 6) + "..";

									if(size.equals(WidgetSize.TOMORROW1x1))
										sub_locationText += "+1";
								}
							}

							nowDate = Calendar.getInstance(TimeZone.getDefault());
							// The start moves 30 minutes ahead for purely hourly sizes showing the
							// next period, and 1 minute ahead otherwise.
							if(wPr.nextPeriod && hourly && !daily)
								nowDate.add(Calendar.MINUTE, 30);
							else
								nowDate.add(Calendar.MINUTE, 1);

							Calendar nowDate2 = Calendar.getInstance(TimeZone.getDefault());
							nowDate2.add(Calendar.HOUR_OF_DAY, 24);

							// Only CURRENT_2x1 and the 1x1 temperature size use current-only mode.
							// The four sizes excluded from updateInfo show just the compact row,
							// with no forecast cells.
							extInfoType = (size.equals(WidgetSize.CURRENT_2x1) || size.equals(WidgetSize.CURRENT_TEMP1x1)) ? CurrentRowMode.CURRENT : CurrentRowMode.NORMAL;
							updateInfo = !size.equals(WidgetSize.CURRENT_2x1) && !size.equals(WidgetSize.TODAY2x1) && !size.equals(WidgetSize.TODAY_TOMORROW2x1) && !size.equals(WidgetSize.CURRENT_TEMP1x1);

							layoutId = R.layout.widget_4x1_main;

							rv = new RemoteViews(getPackageName(), layoutId);
							// The container is emptied first so that repeated passes do not stack
							// rows onto a reused layout.
							rv.removeAllViews(R.id.w4_ll_main);

							if(!hourly)
								addCompactWidgetRow(this, rv, appPr, wPr, iconProvider, size, location, widgetId, sub_locationText, extInfoType, nowDate.getTimeInMillis());

							if(updateInfo)
							{
								long startDate = nowDate.getTimeInMillis();
								// The forecast starts at the beginning of the location's next day
								// for TOMORROW1x1, for DEFAULT or EXT5x1 in NORMAL mode, and for
								// next-period sizes that are both hourly and daily types.
								if(size.equals(WidgetSize.TOMORROW1x1) ||
										(extInfoType.equals(CurrentRowMode.NORMAL) &&
												(size.equals(WidgetSize.DEFAULT) || size.equals(WidgetSize.EXT5x1))) ||
										(wPr.nextPeriod && hourly && daily))
								{
									startDate = TimeUtils.startOfDay(nowDate2.getTimeInMillis(), location);
								}

								// Location text reaches the cells only for hourly types; the other
								// types already show it in the compact row. The aPr argument is
								// null and showLow is true, so only the wPr-based formatting path
								// runs.
								populateHourlyRows(this, rv, appPr, wPr, null, sysLocale,
										iconProvider, size, location, widgetId, hourly ? sub_locationText : "",
										startDate, countupElems, wPr.textColor, wPr.lineColor, true, wPr.dailyDetailed, wPr.nextPeriod, true);
							}
						}
						else if(elemTypeI == 3)
						{
							Intent svcIntent = new Intent(this, WeatherGridWidgetService.class);
							svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							svcIntent.putExtra("location_id", location.getId());
							// A "height" of 0 marks a daily grid; the stored element count goes to
							// the adapter service unchanged.
							svcIntent.putExtra("daily", widgetsCursor.getInt(widgetsCursor.getColumnIndex("height")) == 0);
							svcIntent.putExtra("elements", elemSize);

							// This is needed to make sure the PendingIntents intent are unique
							svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
							RemoteViews gridView = new RemoteViews(getPackageName(), R.layout.widget_weathergrid);

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								gridView.setRemoteAdapter(R.id.wws_gv_widgetgrid, svcIntent);
							else
								gridView.setRemoteAdapter(widgetId, R.id.wws_gv_widgetgrid, svcIntent);

							// actions for grid
							gridView.setEmptyView(R.id.wws_gv_widgetgrid, R.id.empty_view);

							Intent clickIntent = new Intent(this, WeatherGridWidget.class);
							clickIntent.setAction("GRIDWIDGET_VIEWLOC");
							// The widget id in the data URI makes each widget's broadcast
							// PendingIntent distinct, so one widget's location extra does not
							// overwrite another's.
							clickIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
							clickIntent.putExtra("location_id", location.getId());
							PendingIntent clickPendingIntent = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							gridView.setPendingIntentTemplate(R.id.wws_gv_widgetgrid, clickPendingIntent);

							// Passing null first clears the host's copy, so the new views replace
							// it outright rather than merging.
							if(repaint || wPr.forceRepaint)
								appWidgetManager.updateAppWidget(widgetId, null);

							appWidgetManager.updateAppWidget(widgetId, gridView);
							// After a plain update the adapter is told its data changed, so the
							// service reloads the grid items.
							if(!repaint)
								appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wws_gv_widgetgrid);
							continue;
						}
						else if(elemTypeI == 1)
						{
							Intent svcIntent = new Intent(this, WeatherStackWidgetService.class);
							svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							svcIntent.putExtra("location_id", location.getId());
							// For stack widgets the "height" column is passed to the service as
							// the element size.
							svcIntent.putExtra("element_size", widgetsCursor.getInt(widgetsCursor.getColumnIndex("height")));

							// This is needed to make sure the PendingIntents intent are unique
							svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

							RemoteViews stackView = new RemoteViews(getPackageName(), R.layout.widget_weatherstack);

							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								stackView.setRemoteAdapter(R.id.wws_sv_widgetstack, svcIntent);
							else
								stackView.setRemoteAdapter(widgetId, R.id.wws_sv_widgetstack, svcIntent);

							// actions for stackview
							stackView.setEmptyView(R.id.wws_sv_widgetstack, R.id.empty_view);

							Intent clickIntent = new Intent(this, WeatherStackWidget.class);
							clickIntent.setAction("STACKWIDGET_VIEWLOC");
							clickIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
							clickIntent.putExtra("location_id", location.getId());
							PendingIntent clickPendingIntent = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							stackView.setPendingIntentTemplate(R.id.wws_sv_widgetstack, clickPendingIntent);

							if(repaint || wPr.forceRepaint)
								appWidgetManager.updateAppWidget(widgetId, null);

							appWidgetManager.updateAppWidget(widgetId, stackView);
							if(!repaint)
								appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wws_sv_widgetstack);
							continue;
						}
						else if(elemTypeI == 2) // SPECIAL INFORMATION WIDGET
						{
							// The custom widget gets its own IconProvider, which is closed in this
							// branch's finally.
							IconProvider customIconProvider = new IconProvider(this);

							isLockscreenWidget = isLockscreenWidget(appWidgetManager, widgetId);

							nowDate = Calendar.getInstance(TimeZone.getDefault());
							Calendar nowDate2 = Calendar.getInstance(TimeZone.getDefault());
							nowDate2.add(Calendar.DAY_OF_MONTH, 2);

							// The daily query spans now to two days ahead and includes the current
							// element; the element builders read their data from this cursor.
							String[] q_params = new String[4];
							q_params[0] = Integer.toString(location.getId());
							q_params[1] = Long.toString(nowDate.getTimeInMillis());
							q_params[2] = Long.toString(nowDate2.getTimeInMillis());
							q_params[3] = "addcurrent";

							c0 = null;
							Cursor todayDetailsCursor = null;
							try
							{
								c0 = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI, "weather_daily"),
										null,
										"a=? b=? c=? d=?",
										q_params, null);
								// With no daily rows the custom widget is not updated and keeps
								// its previous views.
								if(c0 != null && c0.moveToFirst())
								{
									WidgetSettings introPr = new WidgetSettings();

									// read from DB!
									introPr.widgetId = widgetId;
									introPr.type = elemTypeI;

									layoutId = isLockscreenWidget ? R.layout.widget_custom_x2_lock : R.layout.widget_custom_x2;

									// The remote views
									rv = new RemoteViews(getPackageName(), layoutId);

									// The widget's element list and font are loaded into introPr
									// from its stored settings; a missing or unloadable font falls
									// back to sans-serif.
									WidgetSettings.load(this, introPr);
									typeface = null;
									cacheTypeface = TypefaceCache.newCache();

									if(introPr.fontName != null && introPr.fontName.length() > 0)
										typeface = TypefaceCache.getTypeface(this, cacheTypeface, introPr.fontName);
									if(typeface == null)
										typeface = Typeface.SANS_SERIF;

									// prepare moon data
									moonPhase = null;
									// Moon data is computed only when a moon element is
									// configured. It uses the first row's mean of high and low, or
									// 282.15 when the cursor has no first row.
									if(hasMoonElements(introPr))
									{
										double temperature = 282.15;
										if(c0.moveToFirst())
											temperature = (c0.getDouble(c0.getColumnIndex("te_high")) +
													c0.getDouble(c0.getColumnIndex("te_low"))) / 2.0;

										// the air pressure at the location is not known, 1010 hPa is assumed
										moonPhase = new MoonPhaseInfo(nowDate,
												location.getLatitude(), location.getLongitude(),
												location.getAltitude(), 1010.0, temperature,
												location.getTimeZone());
									}

									// Extended daily details are queried only for the barometer,
									// humidity, wind and precipitation elements; otherwise the
									// cursor stays null.
									if(hasTodayDetailElements(introPr))
									{
										String[] q_params2 = new String[3];
										q_params2[0] = Integer.toString(location.getId());
										q_params2[1] = Long.toString(nowDate.getTimeInMillis());
										q_params2[2] = Integer.toString(ExtendedInfoType.DAY_DAILY.ordinal());

										todayDetailsCursor = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI,
												"weather_extended_info"), null,
												"a=? b=? c=?",
												q_params2, null);
									}

									rv.removeAllViews(R.id.wcx2_ll_main); // avoid repetition!
									boolean firstElement = false;
									// On the lock screen, a configured current-temperature element
									// is shown inside the header. firstElement then makes the loop
									// below skip it, so it appears only once.
									if(isLockscreenWidget)
									{
										for(elemIndex = 0; introPr.elements != null && elemIndex < introPr.elements.size(); elemIndex++)
										{
											if(introPr.elements.get(elemIndex) == ElementType.CURRENT_TEMP)
											{
												firstElement = true;
												break;
											}
										}

										// lockscreen header, with the current temperature when that element is configured
										rv.addView(R.id.wcx2_ll_main, firstElement ?
												WidgetViewFactory.createLockscreenHeaderWithTemp(this, c0, introPr,
														typeface, getPackageName(), appPr.tempUnit, isLockscreenWidget, appPr.tempPrecision) :
												WidgetViewFactory.createLockscreenHeader(this, location, introPr,
														typeface, getPackageName()));
									}
									// Elements are added in their configured order. Types without
									// a builder here, or builders that return null, add nothing.
									for(elemIndex = 0; introPr.elements != null && elemIndex < introPr.elements.size(); elemIndex++)
									{
										if(firstElement && introPr.elements.get(elemIndex) == ElementType.CURRENT_TEMP)
											continue;

										rvc = null;

										if(introPr.elements.get(elemIndex) == ElementType.CURRENT_TEMP)
											rvc = WidgetViewFactory.createCurrentTemp(this, introPr,
													typeface, c0, getPackageName(), appPr.tempUnit, isLockscreenWidget, appPr.tempPrecision);
										else if(introPr.elements.get(elemIndex) == ElementType.WPICT_TODAYTEMP)
											rvc = WidgetViewFactory.createPictureTodayTemp(this, customIconProvider, location,
													introPr, typeface, c0, getPackageName(), appPr.tempUnit, wPr.currentAsIcon, appPr.tempPrecision);
										else if(introPr.elements.get(elemIndex) == ElementType.CITY_NAME)
											rvc = WidgetViewFactory.createCityName(this, location,
													introPr, typeface, getPackageName(), widgetId, isLockscreenWidget);
										else if(introPr.elements.get(elemIndex) == ElementType.DAYS2)
											rvc = WidgetViewFactory.createTwoDays(this, appPr, customIconProvider,
													introPr, typeface, c0, getPackageName(), location,
													sysLocale, wPr.dailyDetailed);
										else if(introPr.elements.get(elemIndex) == ElementType.WPICT_CURRENT_TODAY)
											rvc = WidgetViewFactory.createPictureCurrentToday(this, customIconProvider, location,
													introPr, typeface, c0, getPackageName(), appPr.tempUnit, wPr.currentAsIcon, appPr.tempPrecision);
										else if(introPr.elements.get(elemIndex) == ElementType.SUN)
											rvc = WidgetViewFactory.createSun(this, location, sysLocale,
													introPr, typeface, getPackageName(), nowDate, appPr.use24HourFormat);
										else if(introPr.elements.get(elemIndex) == ElementType.MOON2)
											rvc = WidgetViewFactory.createMoonDetails(this, location, sysLocale,
													introPr, typeface, getPackageName(), moonPhase, appPr.dayFormat, appPr.dateFormat, appPr.use24HourFormat);
										else if(introPr.elements.get(elemIndex) == ElementType.MOON)
											rvc = WidgetViewFactory.createMoon(this, location,
													introPr, typeface, getPackageName(), moonPhase);
										else if(introPr.elements.get(elemIndex) == ElementType.MOON_ILLUMINATION)
											rvc = WidgetViewFactory.createMoonIllumination(this, location,
													introPr, typeface, getPackageName(), moonPhase);
										else if(introPr.elements.get(elemIndex) == ElementType.BAROMETER_TODAY)
											rvc = WidgetViewFactory.createBarometer(this, location,
													introPr, typeface, getPackageName(), todayDetailsCursor);
										else if(introPr.elements.get(elemIndex) == ElementType.HUMIDITY_TODAY)
											rvc = WidgetViewFactory.createHumidity(this, location,
													introPr, typeface, getPackageName(), todayDetailsCursor);
										else if(introPr.elements.get(elemIndex) == ElementType.WIND_TODAY)
											rvc = WidgetViewFactory.createWind(this, location,
													introPr, typeface, getPackageName(), todayDetailsCursor);
										else if(introPr.elements.get(elemIndex) == ElementType.PRECIPITATION_TODAY)
											rvc = WidgetViewFactory.createPrecipitation(this, location,
													introPr, typeface, getPackageName(), todayDetailsCursor, appPr.precipitationUnit);

										if(rvc != null)
											rv.addView(R.id.wcx2_ll_main, rvc);
									}

									// The settings button opens the custom widget's configuration,
									// flagged for lock-screen hosting when it applies. The request
									// code is the widget id, and FLAG_CANCEL_CURRENT replaces any
									// earlier intent for that widget.
									Intent positiveIntent = new Intent(this, WidgetConfigCustomX2.class);
									positiveIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
									positiveIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
									if(isLockscreenWidget)
										positiveIntent.putExtra("lockscreen", true);
									rv.setOnClickPendingIntent(R.id.cwx2_elem_iv_settings,
											PendingIntent.getActivity(this, widgetId, positiveIntent, PendingIntent.FLAG_CANCEL_CURRENT));

									Intent p = new Intent(this, StartUP.class);
									p.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
									p.putExtra("location_id", location.getId());
									rv.setOnClickPendingIntent(R.id.wcx2_ll_main,
											PendingIntent.getActivity(this, widgetId, p, PendingIntent.FLAG_CANCEL_CURRENT));

									appWidgetManager.updateAppWidget(widgetId, rv);
								}
							}
							catch(NoSuchMethodError t)
							{
								t.printStackTrace();
							}
							catch (Throwable t) {
								WeatherApplication.logError(this, TAG, "updcustx2", t);
							}
							finally
							{
								if(c0 != null)
									c0.close();
								if(todayDetailsCursor != null)
									todayDetailsCursor.close();
								if(customIconProvider != null)
									customIconProvider.close();
							}
							continue;
						} // end SPECIAL INFORMATION WIDGET
						else
							continue;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							try {
								// The opacity column is a percentage scaled to an alpha of 0–255;
								// for example, 60 gives 153.
								int color = (int) (2.55 * widgetsCursor.getInt(widgetsCursor.getColumnIndex("opacity")));

								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								{
									int RGBvalue = wPr.backgroundColor;
									// Before Jelly Bean, the background colour keeps its RGB, and
									// its alpha is replaced by the opacity. From Jelly Bean on,
									// the background drawable is tinted and faded with
									// setImageAlpha, which needs API 16.
									RGBvalue = RGBvalue & ~Color.argb(255, 0, 0, 0);
									rv.setInt(R.id.background_image, "setBackgroundColor", (RGBvalue | Color.argb(color, 0, 0, 0)));
								}
								else
								{
									rv.setImageViewResource(R.id.background_image, R.drawable.widget_background);
									rv.setInt(R.id.background_image, "setColorFilter", wPr.backgroundColor);
									rv.setInt(R.id.background_image, "setImageAlpha", color);
								}
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
						}

						// A tap anywhere on the row widget opens the app at the widget's location,
						// with the widget id as request code.
						Intent p = new Intent(this, StartUP.class);
						p.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
						p.putExtra("location_id", location.getId());
						rv.setOnClickPendingIntent(R.id.w4_ll_main,
								PendingIntent.getActivity(this, widgetId, p, PendingIntent.FLAG_CANCEL_CURRENT));

						Intent positiveIntent = new Intent(this, WidgetConfig.class);
						positiveIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, widgetId));
						positiveIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						// Adding 10000 keeps the configuration intent's request code apart from
						// the body intent's. The hotspot is the first date cell on hourly types
						// and the location text otherwise.
						PendingIntent pd = PendingIntent.getActivity(this, widgetId + 10000, positiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						rv.setOnClickPendingIntent(isHourlyType(size) ? R.id.w4_tv_date_0 : R.id.w4_tv_location, pd);

						appWidgetManager.updateAppWidget(widgetId, rv);
					}
				}
			}
			while (widgetsCursor.moveToNext());
		}
		finally {
			if(iconProvider != null)
				iconProvider.close();

			if(widgetsCursor != null)
				widgetsCursor.close();
		}
	}

	/**
	 * Reports whether the widget's host category is the keyguard. Below API 17 there is no host
	 * category, so the answer is false. Any exception while reading the options also gives false.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean isLockscreenWidget(AppWidgetManager appWidgetManager, int widgetId)
	{
		boolean isLockscreenWidget = false;
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
				if(appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)
					isLockscreenWidget = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return isLockscreenWidget;
	}

	/**
	 * True when any configured element is one of the three moon types; this gates the
	 * MoonPhaseInfo computation.
	 */
	private boolean hasMoonElements(WidgetSettings introPr)
	{
		boolean hasMoonDetails = false;
		for (int ix = 0; ix < introPr.elements.size(); ix++)
		{
			if (introPr.elements.get(ix) == ElementType.MOON2 ||
					introPr.elements.get(ix) == ElementType.MOON ||
					introPr.elements.get(ix) == ElementType.MOON_ILLUMINATION)
			{
				hasMoonDetails = true;
				break;
			}
		}

		return hasMoonDetails;
	}

	/**
	 * The four 1x1 sizes get one element and no separators.
	 */
	private static boolean isOneByOneType(WidgetSize size)
	{
		boolean oneByOneType = size.equals(WidgetSize.TODAY1x1) ||
				size.equals(WidgetSize.TOMORROW1x1) ||
				size.equals(WidgetSize.CURRENT_1x1) ||
				size.equals(WidgetSize.CURRENT_TEMP1x1);

		return oneByOneType;
	}

	/**
	 * True when any element needs the extended daily details, which are barometer, humidity,
	 * precipitation or wind.
	 */
	private boolean hasTodayDetailElements(WidgetSettings introPr)
	{
		boolean hasDetails = false;
		for (int ix = 0; ix < introPr.elements.size(); ix++)
		{
			if (introPr.elements.get(ix) == ElementType.BAROMETER_TODAY ||
					introPr.elements.get(ix) == ElementType.HUMIDITY_TODAY ||
					introPr.elements.get(ix) == ElementType.PRECIPITATION_TODAY ||
					introPr.elements.get(ix) == ElementType.WIND_TODAY)
			{
				hasDetails = true;
				break;
			}
		}

		return hasDetails;
	}

	/**
	 * Sizes whose cells read daily rows. TODAY1x1, TOMORROW1x1 and both daily-only sizes are also
	 * hourly types, and the code tests that overlap with hourly && daily.
	 */
	private static boolean isDailyType(WidgetSize size)
	{
		return size.equals(WidgetSize.TODAY1x1) || size.equals(WidgetSize.TOMORROW1x1) ||
				size.equals(WidgetSize.DEFAULT) || size.equals(WidgetSize.EXT5x1) ||
						size.equals(WidgetSize.DAILY_ONLY_4x1) || size.equals(WidgetSize.DAILY_ONLY_5x1);
	}

	/**
	 * Despite the name, this set includes the daily-only and three 1x1 sizes. It decides where
	 * location text goes, which sizes skip the compact row, and which view receives the settings
	 * click.
	 */
	private boolean isHourlyType(WidgetSize size)
	{
		return size.equals(WidgetSize.HOURLY_ONLY_4x1) ||
				size.equals(WidgetSize.HOURLY_ONLY_5x1) ||
				size.equals(WidgetSize.DAILY_ONLY_4x1) ||
				size.equals(WidgetSize.DAILY_ONLY_5x1) ||
				size.equals(WidgetSize.CURRENT_1x1) ||
				size.equals(WidgetSize.TODAY1x1) ||
				size.equals(WidgetSize.TOMORROW1x1);
	}
}
