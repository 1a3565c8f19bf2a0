/*
 * Handles home-screen grid widget events. When a widget is removed, its stored row is deleted
 * through the app's content provider. A broadcast with action GRIDWIDGET_VIEWLOC opens either the
 * forecast screen or the grid configuration screen. Each system update request is forwarded to
 * UpdaterData as a UI-only, widgets-only refresh for the given ids. The provider object keeps no
 * fields, so per-widget records are reached through DBContentProvider by widget id.
 */
package galvivex.aleph.weather.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.ThemeHelper.ViewType;
import galvivex.aleph.weather.meteo.views.WidgetConfigGrid;
import galvivex.aleph.weather.services.UpdaterData;

@SuppressLint("NewApi")
public class WeatherGridWidget extends AppWidgetProvider {

	@Override
	public void
			onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);

		// Each removed id becomes the single argument of selection a=? on the widget_delete path;
		// widening to long before formatting yields the same digits as the int.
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
		// A null action goes straight to the base class, which also keeps the equals call below
		// from being made on null.
		if (intent.getAction() == null) {
			super.onReceive(context, intent);
			return;
		}
		if (intent.getAction().equals("GRIDWIDGET_VIEWLOC")) {

			// The GRIDWIDGET_VIEWLOC extra picks the target: -1 opens configuration, 0 opens the
			// forecast screen in the extended vertical view, and any other value opens the
			// forecast screen plainly; with the extra absent both flags stay false.
			boolean isConfig = false;
			boolean ext5=false;
			if (intent.getExtras() != null && intent.getExtras().containsKey("GRIDWIDGET_VIEWLOC")) {
				isConfig = intent.getExtras().getInt("GRIDWIDGET_VIEWLOC") == -1;
				ext5 = intent.getExtras().getInt("GRIDWIDGET_VIEWLOC") == 0;	
			}
			
			Intent startIntent = null;
			if (!isConfig) {
				startIntent = new Intent(context, StartUP.class);
				startIntent.setData(intent.getData());
				// This path reads extras directly, so the broadcast is expected to carry them; an
				// absent location_id reads as 0 from Bundle.getInt.
				startIntent.putExtra("location_id", intent.getExtras().getInt("location_id"));
				if(ext5)
				{
					startIntent.putExtra("content_type", ViewType.WEATHER_EXT_VERTICAL.name());
				}		
			} else {
				startIntent = new Intent(context, WidgetConfigGrid.class);
				startIntent.setData(intent.getData());
				startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
			}

			// Starting an activity from a receiver context rather than an activity requires a new
			// task.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
		}
		// Every intent still reaches the base class, including handled ones, so standard widget
		// broadcasts are dispatched to onUpdate and onDeleted.
		super.onReceive(context, intent);
	}

	@Override
	public void
			onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Null ids return without a refresh; an empty array builds an empty list, and the isEmpty
		// check then starts nothing.
		if (appWidgetIds == null) {
			return;
		}
		ArrayList<Integer> wids = new ArrayList<Integer>(appWidgetIds.length);
		for (int wid : appWidgetIds) {
			wids.add(wid);
		}
		if (!wids.isEmpty()) {
			Intent intent = new Intent(context, UpdaterData.class);
			// These extras are matched by key string in UpdaterData, so a renamed key here must be
			// renamed there too.
			intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
			intent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
			intent.putIntegerArrayListExtra("update_widget_ids", wids);
			UpdaterData.startUpdate(context, intent, false);
		}
	}

	
}
