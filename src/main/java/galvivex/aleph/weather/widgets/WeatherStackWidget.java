/*
 * Handles stack widget events. When the host reports new size options, the minimum width and
 * height are mapped to a StackSize. That size's ordinal is saved to the widget's record through
 * update_widget_info, and a repaint of that one widget is requested from UpdaterData. Removal
 * deletes records via widget_delete. The STACKWIDGET_VIEWLOC broadcast opens the forecast screen
 * or the stack configuration screen, and system updates forward the ids as a UI-only widget
 * refresh.
 */
package galvivex.aleph.weather.widgets;

import android.annotation.SuppressLint;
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
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.WidgetConfigStack;
import galvivex.aleph.weather.services.UpdaterData;

@SuppressLint("NewApi")
public class WeatherStackWidget extends AppWidgetProvider {

	/**
	 * Saved by ordinal under size, so reordering the constants changes what stored values mean.
	 * DEFAULT is never chosen by onAppWidgetOptionsChanged, because every width falls into one of
	 * the other three branches.
	 */
	public enum StackSize {
		DEFAULT, SMALL, NORMAL, LARGE;
	}

	@TargetApi(16)
	@Override
	public void
			onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		// These keys are the platform's minimum width and height option names, in dp; a missing
		// key reads as 0 and gives SMALL.
		int minW = newOptions.getInt("appWidgetMinWidth");
		int minH = newOptions.getInt("appWidgetMinHeight");
		StackSize ss = StackSize.DEFAULT;

		// Width is tested first: below 180 is SMALL whatever the height, and LARGE needs width at
		// least 220 and height at least 180. For example, 200 by 300 is NORMAL because the width
		// is under 220, and 250 by 150 is NORMAL because the height is under 180.
		if (minW < 180) {
			ss = StackSize.SMALL;
		} else if (minW >= 220 && minH >= 180) {
			ss = StackSize.LARGE;
		} else {
			ss = StackSize.NORMAL;
		}
		// A failed save is only printed, and the repaint below is still requested.
		try {
			ContentValues cv = new ContentValues();
			cv.put("size", ss.ordinal());
			// save widget size
			context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"), cv, null, new String[] { Integer.toString(appWidgetId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike onUpdate, this request also sets update_widget_repaint, and it targets only the
		// widget whose options changed.
		ArrayList<Integer> wids = new ArrayList<Integer>(1);
		wids.add(appWidgetId);
		Intent intent = new Intent(context, UpdaterData.class);
		intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
		intent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
		intent.putExtra("update_widget_repaint", true);
		intent.putIntegerArrayListExtra("update_widget_ids", wids);
		UpdaterData.startUpdate(context, intent, false);
	}

	@Override
	public void
			onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);

		// Each removed id is passed as the argument of selection a=? on widget_delete.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			String[] args = new String[] { Long.toString(appWidgetId) };
			context.getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_delete"), "a=?", args);
		}
	}

	@Override
	public void
			onDisabled(Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void
			onEnabled(Context context)
	{
		super.onEnabled(context);
	}

	@Override
	public void
			onReceive(Context context, Intent intent)
	{
		// A null action goes to the base class before equals could be called on it.
		if (intent.getAction() == null) {
			super.onReceive(context, intent);
			return;
		}
		if (intent.getAction().equals("STACKWIDGET_VIEWLOC")) {
			boolean isConfig = false;
			// Only -1 in the STACKWIDGET_VIEWLOC extra opens configuration; any other value, or a
			// missing extra, opens the forecast screen for location_id.
			if (intent.getExtras() != null && intent.getExtras().containsKey("STACKWIDGET_VIEWLOC")) {
				isConfig = intent.getExtras().getInt("STACKWIDGET_VIEWLOC") == -1;
			}
			Intent startIntent = null;
			if (!isConfig) {
				startIntent = new Intent(context, StartUP.class);
				startIntent.setData(intent.getData());
				startIntent.putExtra("location_id", intent.getExtras().getInt("location_id"));
			} else {
				startIntent = new Intent(context, WidgetConfigStack.class);
				startIntent.setData(intent.getData());
				startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
			}
			// A receiver context needs a new task to start an activity.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
		}
		// The base class sees every intent, so standard widget broadcasts still reach onUpdate and
		// onDeleted.
		super.onReceive(context, intent);
	}

	@Override
	public void
			onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Null ids skip the refresh; an empty array fails the isEmpty check and also starts
		// nothing.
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
