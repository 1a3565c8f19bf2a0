/*
 * Provider for a widget whose stored size follows its width. When size options change, the minimum
 * width picks a Widget1x1Size, and its ordinal is written to the widget's record through
 * update_widget_info. A UI-only refresh of that widget is then requested from UpdaterData. Removal
 * deletes each widget's record through widget_delete, and system updates forward all given ids for
 * the same kind of refresh.
 */
package galvivex.aleph.weather.widgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.services.UpdaterData;

public class WeatherWidget1x1 extends AppWidgetProvider {

	/**
	 * Stored by ordinal under size, so the constant order is part of the saved value.
	 */
	public enum Widget1x1Size {
		DEFAULT,
		TODAY1x1,
		CURRENT1x1,
		TOMORROW1x1,

		TODAY2x1,
		TODAY_TOMORROW2x1,
		EXT5x1,
	}

	@TargetApi(16)
	@Override
	public void
			onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{

		int minW = newOptions.getInt("appWidgetMinWidth");
		Widget1x1Size size = Widget1x1Size.DEFAULT;

		// Bands in dp: below 110 gives TODAY1x1, 110 to 249 gives TODAY2x1, 250 to 319 gives
		// DEFAULT, and 320 or more gives EXT5x1. A missing width reads as 0 and gives TODAY1x1.
		// The other three constants are never picked here.
		if (minW < 110) {
			// 1x1
			size = Widget1x1Size.TODAY1x1;
		} else {
			if (minW < 250) {
				// 2x1
				size = Widget1x1Size.TODAY2x1;
			} else if (minW < 320) {
				// 4x1
				size = Widget1x1Size.DEFAULT;
			} else {
				size = Widget1x1Size.EXT5x1;
			}
		}

		// The size is saved on every call, even when unchanged; a failed save is only printed, and
		// the refresh still runs.
		try {
			ContentValues cv = new ContentValues();
			cv.put("size", size.ordinal());
			// save widget size
			context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"), cv, null, new String[] { Integer.toString(appWidgetId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the widget whose options changed goes into the list.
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

		// Each id is the argument of selection a=? on widget_delete.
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
		// Null ids skip the refresh; an empty array fails the isEmpty check and starts nothing.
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
