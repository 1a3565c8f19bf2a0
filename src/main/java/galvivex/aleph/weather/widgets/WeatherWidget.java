/*
 * Handles the resizable main widget, where each widget has a stored layout type. When the host
 * reports a new minimum width, the stored type is read back from widget_get_info. It is mapped
 * through getTypeForSize to the layout of the same family for the new width and saved through
 * update_widget_info if it changed. A UI-only refresh of that widget is then requested from
 * UpdaterData. Removal deletes the widget's record, and system updates forward all given ids for
 * refresh.
 */
package galvivex.aleph.weather.widgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.services.UpdaterData;

public class WeatherWidget extends AppWidgetProvider {

	/**
	 * The provider stores and reads back the ordinal, so the constant order must not change.
	 */
	public enum WidgetLayout {
		// default type is layer 0
		DEFAULT,
		TODAY1x1,
		CURRENT_1x1,
		TOMORROW1x1,

		TODAY2x1,
		TODAY_TOMORROW2x1,
		EXT5x1,

		CURRENT_TEMP1x1,
		CURRENT_2x1,

		HOURLY_4x1,
		HOURLY_5x1,

		DAILY_ONLY_4x1,
		DAILY_ONLY_5x1,

		HOURLY_ONLY_4x1,
		HOURLY_ONLY_5x1,
	}

	/**
	 * Finds the first row of layers containing current and returns that row's entry for the size
	 * code. Codes 4 and 5 give columns 0 and 1, code 1 gives column 2, and any other code gives
	 * column 3. A type found in no row, such as TODAY_TOMORROW2x1, uses row 0. Since the first
	 * match wins, TODAY1x1 and TODAY2x1 resolve to row 0 and the DAILY_ONLY types to row 1.
	 * Example: CURRENT_TEMP1x1 is in row 3, so size 5 returns HOURLY_ONLY_5x1.
	 */
	public static WidgetLayout
			getTypeForSize(WidgetLayout current, int size)
	{
		// layer0 is the number of rows searched; layer1 is always reassigned before the switch
		// reads it.
		int layer0 = 5;
		int layer1 = 5;
		// @formatter:off
		WidgetLayout layers[][] = {
				{ WidgetLayout.DEFAULT, WidgetLayout.EXT5x1, WidgetLayout.TODAY1x1, WidgetLayout.TODAY2x1 },
				{ WidgetLayout.DAILY_ONLY_4x1, WidgetLayout.DAILY_ONLY_5x1, WidgetLayout.TODAY1x1, WidgetLayout.TODAY2x1 },
				{ WidgetLayout.HOURLY_4x1, WidgetLayout.HOURLY_5x1, WidgetLayout.CURRENT_1x1, WidgetLayout.CURRENT_2x1 },
				{ WidgetLayout.HOURLY_ONLY_4x1, WidgetLayout.HOURLY_ONLY_5x1, WidgetLayout.CURRENT_TEMP1x1, WidgetLayout.CURRENT_2x1 },
				{ WidgetLayout.DAILY_ONLY_4x1, WidgetLayout.DAILY_ONLY_5x1, WidgetLayout.TOMORROW1x1, WidgetLayout.TODAY2x1 } };
		// @formatter:on
		boolean found = false;
		for (int i = 0; i < layer0 && !found; i++) {
			for (int j = 0; j < 4; j++) {
				if (current.equals(layers[i][j])) {
					layer1 = i;
					found = true;
					break;
				}
			}
		}
		if (!found) {
			layer1 = 0;
		}

		switch (size) {
		case 4: // 4x1
			return layers[layer1][0];
		case 5: // 5x1
			return layers[layer1][1];
		case 1: // 1x1
			return layers[layer1][2];
		default: // 2x1
			return layers[layer1][3];
		}
	}

	@TargetApi(16)
	@Override
	public void
			onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{

		int minW = newOptions.getInt("appWidgetMinWidth");

		WidgetLayout widgetSize = WidgetLayout.DEFAULT;
		Cursor c = null;
		int tid = WidgetLayout.DEFAULT.ordinal();
		// With a null cursor or no matching row, tid stays 0, which is DEFAULT.
		try {
			c = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_get_info"), new String[] { "height" }, "id=?",
					new String[] { Integer.toString(appWidgetId) }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					tid = c.getInt(c.getColumnIndex("height"));
				}
			}
		} finally {
			// The cursor is closed even when reading throws.
			if (c != null) {
				c.close();
			}
		}
		// values()[tid] throws for any number outside 0 to 14, since there are fifteen constants.
		try {
			widgetSize = WidgetLayout.values()[tid];
		} catch (Throwable t) {
			// keep DEFAULT for an unknown stored type
			Log.e("WeatherWidget", "invalid type=" + tid);
		}
		WidgetLayout newSize = widgetSize;
		// Width bands in dp are: below 110 is 1x1, 110 to 175 is 2x1, 176 to 319 is 4x1, and 320
		// or more is 5x1. Example: minW 250 with stored HOURLY_5x1 falls in the 4x1 band, and row
		// 2 gives HOURLY_4x1.
		if (minW < 110) {
			// 1x1
			newSize = getTypeForSize(widgetSize, 1);
		} else {
			// 2x1
			if (minW < 176) {
				newSize = getTypeForSize(widgetSize, 2);
			} else if (minW < 320) {
				newSize = getTypeForSize(widgetSize, 4); // 4x1
			} else {
				newSize = getTypeForSize(widgetSize, 5);
			}
		}

		// The record is written only when the layout changes, but the refresh below runs either
		// way.
		if (!newSize.equals(widgetSize)) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("size", newSize.ordinal());
				// save widget size
				context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"), cv, null, new String[] { Integer.toString(appWidgetId) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only the resized widget is put in the refresh list.
		ArrayList<Integer> wids = new ArrayList<Integer>(1);
		wids.add(appWidgetId);
		Intent intent = new Intent(context, UpdaterData.class);
		intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
		intent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
		intent.putIntegerArrayListExtra("update_widget_ids", wids);
		UpdaterData.startUpdate(context, intent, false);
	}

	@Override
	public void
			onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);

		// Each removed id is the argument of selection a=? on widget_delete.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			String[] args = new String[] { Long.toString(appWidgetId) };
			context.getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_delete"), "a=?", args);
		}
	}

	@Override
	public void
			onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Null ids return without a refresh, and an empty array is stopped by the isEmpty check.
		if (appWidgetIds == null) {
			return;
		}
		ArrayList<Integer> wids = new ArrayList<Integer>(appWidgetIds.length);
		for (int wid : appWidgetIds) {
			wids.add(wid);
		}
		if (!wids.isEmpty()) {
			Intent intent = new Intent(context, UpdaterData.class);
			intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
			intent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
			intent.putIntegerArrayListExtra("update_widget_ids", wids);
			UpdaterData.startUpdate(context, intent, false);
		}
	}

}
