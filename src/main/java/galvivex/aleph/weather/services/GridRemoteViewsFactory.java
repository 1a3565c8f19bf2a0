/*
 * Feeds a grid widget with one tile per forecast row for a single location, hourly or daily as
 * chosen by the launching intent. The constructor reads the widget id, location, mode and element
 * count from the intent. onCreate loads settings, the icon cache and the location, and
 * onDataSetChanged reloads them and re-queries the content provider for a time window starting
 * now. getViewAt then reads the shared cursor at each position to fill a tile, so tiles only
 * appear once onDataSetChanged has produced rows.
 */
package galvivex.aleph.weather.services;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetSettings;

@TargetApi(11)
class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context = null;
	private int appWidgetId;
	private int locationId;
	/**
	 * When true, queries use the daily table, a window counted in days and day-based labels;
	 * otherwise hourly rows are used.
	 */
	boolean daily;
	
	private WeatherSettings settings; 
	private WidgetSettings theme;
	private Cursor cursor = null;
	private Place forecast = null;
	private WeatherImageCache iconProvider = null;
	/**
	 * Stays US until onDataSetChanged replaces it with the locale from the weather settings.
	 */
	private Locale locale = Locale.US;
	private Station units;

	/**
	 * Length of the query window: days in daily mode, hours in hourly mode.
	 */
	int elementCount;
	/**
	 * Built once in onCreate and used for the slash between the daily high and low temperatures.
	 */
	int overlayColor;
	

	public GridRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		locationId = intent.getIntExtra("location_id", -1);
		daily = intent.getBooleanExtra("daily", false);
		// A missing extra and an explicit 0 both end up as 50, so the query window never has zero
		// length.
		elementCount = intent.getIntExtra("elements", 50);
		if(elementCount == 0)
			elementCount = 50;
	}
	
	/**
	 * Keeps the light gray RGB and swaps its alpha for 125. The mask clears the alpha byte, and
	 * the OR writes the new one, giving a roughly half transparent gray.
	 */
	private int buildOverlayColor() {
    	//Set up a semi transparent overlay for text over images
    	int alpha = Color.alpha(Color.BLACK);
    	int red = Color.red(Color.LTGRAY);
    	int green = Color.green(Color.LTGRAY);
    	int blue = Color.blue(Color.LTGRAY);
    	
    	int overlayColor = Color.argb(alpha, red, green, blue);
    	int mask = ~Color.argb(255, 0, 0, 0);
    	
    	overlayColor &= mask;
    	
    	//Replace alpha
    	alpha = 125 & 0xFF;
    	overlayColor |= Color.argb(alpha, 0, 0, 0);
    	return overlayColor;
	}

	@Override
	public int getCount() {
		// Stays empty until onDataSetChanged has produced a cursor, and also when the query
		// returned null.
		if (this.cursor != null)
			return this.cursor.getCount();
		else
			return 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves, which hasStableIds reports as stable.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// A null loading view lets the widget host show its default one.
		return null;
	}

	@TargetApi(11)
	@Override
	public RemoteViews getViewAt(int position) {
		if (this.cursor == null || this.cursor.getCount() == 0)
			return null;
		// A position past the cursor's rows yields no tile instead of an exception.
		if (!this.cursor.moveToPosition(position))
			return null;

		if (this.context == null)
			return null;

		RemoteViews rv = new RemoteViews(this.context.getPackageName(),
				R.layout.widget_grid_elem);

		try {
			//Hourly tiles of today and tomorrow get their own background colors
			boolean today = WeatherUnits.isSameDay(cursor.getLong(cursor.getColumnIndex("_id")),forecast);
			boolean tomorrow = false;
			if(!today)
				tomorrow = WeatherUnits.isTomorrow(cursor.getLong(cursor.getColumnIndex("_id")),forecast);

			// Taken together, these three lines make wrongDay false only in hourly mode for a row
			// on today or tomorrow. Only those tiles get the today or tomorrow colors; daily tiles
			// and later hourly tiles all use moreBackColor.
			boolean wrongDay = !daily;
			wrongDay = wrongDay && (today || tomorrow);
			wrongDay = !wrongDay;
			int bkColor = theme.moreBackColor;
			if (!wrongDay) {
				if (today)
					bkColor = theme.todayBackColor;
				if (tomorrow)
					bkColor = theme.tomorrowBackColor;
			}

			rv.setInt(R.id.w4_ll_elem,"setBackgroundColor", bkColor);
			
				/*
				 * The first tile shows the place name, the others a time or a day
				 */				
				String dateText = "";
				// Example: a place named "Paris, France" is shown as "Paris", and a name without a
				// comma is shown whole.
				if(position == 0) {
					dateText = this.forecast.getName();
					String[] names = dateText.split(",");
					if(names.length > 1)
						dateText = names[0];
				} else if (!daily) {
					dateText = WeatherFormatter.formatTime(this.locale,
							cursor.getLong(cursor.getColumnIndex("_id")), this.forecast, settings.use24HourTime);
				} else {
					if(theme.useDayOfWeek)
						dateText = WeatherFormatter.formatWeekdayShort(this.locale, cursor
							.getLong(cursor.getColumnIndex("_id")), this.forecast).toUpperCase(this.locale);
					else {
						dateText = WeatherFormatter.formatLocalDate(settings, this.locale, cursor.getLong(cursor.getColumnIndex("_id")), forecast);
					}
				}
				rv.setTextViewText(R.id.w4_tv_date, WeatherFormatter.applyColor(this.theme.textColor, dateText));


				rv.setViewVisibility(R.id.w4_tv_elem_0, View.VISIBLE);
                CharSequence temp;
                // An hourly tile shows a single current temperature taken from te_high. A daily
                // tile shows high/low, with the slash drawn in the overlay color.
                if(!daily) {                	
                	temp = WeatherFormatter.formatDetailValue(settings, this.theme, cursor.getDouble(cursor.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_CURRENT, true);
                } else {
                	temp = TextUtils.concat(WeatherFormatter.formatDetailValue(settings, this.theme, cursor.getDouble(cursor.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_HIGH, false),
                			WeatherFormatter.applyColor(this.overlayColor, "/"),
                			WeatherFormatter.formatDetailValue(settings, this.theme, cursor.getDouble(cursor.getColumnIndex("te_low")), WeatherFormatter.WeatherField.TEMP_LOW, false));
                }

				rv.setTextViewText(R.id.w4_tv_elem_0, temp);

			int weatherId = cursor.getInt(cursor.getColumnIndex("w_id"));

			// The rain overlay shows when rain exceeds 0.5 or the weather id is in 500–599. The
			// snow overlay shows when snow exceeds 0.5 or the id is in 400–499. The two checks are
			// independent, so a tile can show both.
			double rain = cursor.getDouble(cursor.getColumnIndex("rain"));
			double snow = cursor.getDouble(cursor.getColumnIndex("snow"));

			/* Finally set the image view */
			rv.setViewVisibility(R.id.w4_iv_effects_rain,
						(rain > 0.5 || (weatherId >= 500 && weatherId <= 599)) ? View.VISIBLE : View.INVISIBLE);
			rv.setViewVisibility(R.id.w4_iv_effects_snow,
						(snow > 0.5 || (weatherId >= 400 && weatherId <= 499)) ? View.VISIBLE : View.INVISIBLE);

			// The icon cache is recreated on demand whenever it is null, so icon lookup always has
			// a cache.
			if (iconProvider == null)
				iconProvider = new WeatherImageCache(context, 4);

			Drawable icon;
			// Hourly rows carry their own day/night period name, parsed with DayPeriod.valueOf;
			// daily tiles always use the day icon.
			if (!daily) {
				icon = iconProvider.getIconFull(DayPeriod.valueOf(cursor
						.getString(cursor.getColumnIndex("daynight"))),
						weatherId, units, true, theme.textColor, -1);
			} else {
				icon = iconProvider.getIconFull(DayPeriod.DAY,
						weatherId, units, true, theme.textColor, -1);
			}

			// Only bitmap drawables are passed to the image view; any other drawable leaves it
			// unset.
			if (icon instanceof BitmapDrawable) {
				rv.setImageViewBitmap(R.id.w4_iv_image,
						((BitmapDrawable) icon).getBitmap());
				// setContentDescription on RemoteViews needs API 15.
				if (android.os.Build.VERSION.SDK_INT >= 15) {
					rv.setContentDescription(R.id.w4_iv_image, cursor
							.getString(cursor.getColumnIndex("w_desc")));
				}
			}

		} catch (Throwable tx) {
			// A failure while filling the tile leaves it partly populated. The tile is still
			// returned below, together with its click intent.
			WeatherApplication.logError("GridRemoteViewsFactory", "gv", tx);
		}

		//Set up the click intent for this element
		Bundle extras = new Bundle();
		// The last row, or a missing cursor, sends -1 in place of the position.
		extras.putInt("GRIDWIDGET_VIEWLOC", (this.cursor == null || this.cursor.isLast()) ? -1 : position);
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
		Intent fillIntent = new Intent();
		fillIntent.putExtras(extras);
		
		rv.setOnClickFillInIntent(R.id.w4_ll_elem, fillIntent);		
		
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return (true);
	}

	@Override
	public void onCreate() {
		// Runs before the first data load. onDataSetChanged rebuilds the settings, theme, icon set
		// and location on each refresh, but keeps the overlay color and the icon cache.
		this.iconProvider = new WeatherImageCache(context, 4);
		this.settings = new WeatherSettings(context);
		units = this.settings.getIconSet(context);
		theme = new WidgetSettings(context);
		this.forecast = ProviderQueries.getLocation(context, this.locationId);
		overlayColor = this.buildOverlayColor();
	}


	@Override
	public void onDataSetChanged() {
		Log.d("GridRemoteViewsFactory", "onDataSetChanged");

		// The window runs from now to now plus elementCount days or hours; hourly with 50, for
		// example, covers the next 50 hours. Both ends are sent as epoch milliseconds after the
		// location id.
		Calendar now = Calendar.getInstance(TimeZone.getDefault(),this.locale);
		Calendar next = Calendar.getInstance(TimeZone.getDefault(),this.locale);
		if (daily) {
			next.add(Calendar.DATE, this.elementCount);
		} else {
			next.add(Calendar.HOUR_OF_DAY, this.elementCount);
		}

		String[] args = new String[] {Integer.toString(this.locationId), Long.toString(now.getTimeInMillis()),
				Long.toString(next.getTimeInMillis())
		};
		
		// Clearing the calling identity makes the provider query run as this app rather than as
		// the widget host. The finally block restores the identity even if the query throws.
		final long identityToken = Binder.clearCallingIdentity();
		try {
			this.settings = new WeatherSettings(context);			
			this.locale = this.settings.getLocale();
			this.theme = new WidgetSettings(context);
			units = this.settings.getIconSet(context);
			this.forecast = ProviderQueries.getLocation(context, this.locationId);

			// The previous cursor is closed before it is replaced, so each refresh holds only one
			// open cursor.
			if (this.cursor != null) {
				this.cursor.close();
				this.cursor = null;
			}

			// The projection lists exactly the columns getViewAt reads, so any new column read
			// there has to be added here too.
			cursor = context.getContentResolver()
					.query(
							Uri.withAppendedPath(DBContentProvider.contentUri, daily ? "weather_daily"
									: "weather_hourly"),
							new String[] { "_id", "w_id", "w_desc",
									"te_high", "te_low", "rain", "snow", "daynight" },
							"a=? b=? c=?", 
							args, null);

		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}	
	}

	@Override
	public void onDestroy() {
		// Errors while releasing are printed and swallowed, so destroy always returns normally.
		try {
			if (this.cursor != null) {
				this.cursor.close();
				this.cursor = null;
			}

			if (this.iconProvider != null) {
				this.iconProvider.close();
			}
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
	}

}
