/*
 * Holds one widget's display settings and fills them from the content provider's generic key-value
 * storage. loadConfig looks up key 10000 + widgetId, reads the first row's value string, and
 * derives font, color, icon set and element list from it. Fields it does not set keep their
 * defaults.
 */
package galvivex.aleph.weather.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.WidgetConfigCustomX2;

public class WidgetConfig2 {
	public int widgetId = 0;

	public int color;
	public int layout = 0;
	public int textColor = 0;
	public int type = 0;
	public int locationId = -1;
	public int opacity = 0;
	public String rawConfig;
	public String iconSetKey;
	public String font;

	public ArrayList<WidgetConfigCustomX2.WidgetElement> forecastItems;

	public static void loadConfig(Context context, WidgetConfig2 target) {
		Cursor cursor = null;
		try {
			// the configuration is stored under the key 10000 + widget id
			cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), null, "key=?", new String[]{Integer.toString(10000 + target.widgetId)}, null);
			// With no matching row, moveToFirst is false and target is left as it was, with no
			// error raised.
			if (cursor != null && cursor.moveToFirst()) {
				// rawConfig is stored first because each parser below reads it; if one throws, the
				// fields after it keep their old values.
				target.rawConfig = cursor.getString(cursor.getColumnIndex("value"));
				target.font = WidgetConfigCustomX2.getFontFromConfig(target.rawConfig);
				target.color = WidgetConfigCustomX2.getColorFromConfig(target.rawConfig);
				target.iconSetKey = WidgetConfigCustomX2.getIconFromConfig(context, target.rawConfig);
				target.forecastItems = WidgetConfigCustomX2.parseElements(target.rawConfig);
			}
		} catch (Exception e) {
			// Any failure is only printed, so callers cannot tell a load error from a missing row.
			e.printStackTrace();
		} finally {
			// Runs on both the success and exception paths, so the cursor is closed even when
			// parsing fails.
			if (cursor != null) cursor.close();
		}
	}
}
