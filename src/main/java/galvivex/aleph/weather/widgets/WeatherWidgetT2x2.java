/*
 * Provider for the 2x2 widget. On each update it first sets every listed widget to the
 * widget_default layout, then asks UpdaterData for a UI-only refresh of those ids. On removal it
 * deletes each widget's record through widget_delete.
 */
package galvivex.aleph.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.services.UpdaterData;

public class WeatherWidgetT2x2 extends AppWidgetProvider {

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
		// Null ids go to the base class with no layout change or refresh.
		if (appWidgetIds == null) {
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			return;
		}
		ArrayList<Integer> wids = new ArrayList<Integer>(appWidgetIds.length);
		for (int wid : appWidgetIds) {
			wids.add(wid);
			// Each listed widget is given the widget_default views before the refresh request is
			// sent.
			appWidgetManager.updateAppWidget(wid, new RemoteViews(context.getPackageName(), R.layout.widget_default));
		}
		if (!wids.isEmpty()) {
			Intent intent = new Intent(context, UpdaterData.class);
			intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
			intent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
			intent.putIntegerArrayListExtra("update_widget_ids", wids);
			UpdaterData.startUpdate(context, intent, false);
		}
		// The base class is called last, after the refresh has been requested.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
