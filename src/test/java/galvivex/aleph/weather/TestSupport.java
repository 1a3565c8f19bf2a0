package galvivex.aleph.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherProvider;
import weatherserver.WeatherServer;

/** Shared by the tests: the replacement server, places stored the way LocationAdd stores them, and forecasts stored as an update stores them. */
public final class TestSupport {
    private static WeatherServer server;

    private TestSupport() {
    }

    /** Starts the replacement server once per test JVM and points the app at it (README's setting). */
    public static synchronized WeatherServer server() throws java.io.IOException {
        if (server == null) server = WeatherServer.start(0);
        System.setProperty("weather.server", server.url());
        return server;
    }

    /** Stores a new place as LocationAdd does and returns it as read back from the provider. */
    public static Place addPlace(Context context, String name, double latitude, double longitude) {
        // as LocationSearchFragment fills in a found place: the setters mark what saveToProvider sends
        Place place = new Place("N/A", 0, 0, 100, "NA", Place.LocationType.COORDS_AUTO_TZ);
        place.setName(name);
        place.setCoordinates(latitude, longitude);
        place.saveToProvider(context);
        int id = -1;
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null)) {
            // the provider hands the cursor over on its first row, or null when there is none
            if (cursor != null) do {
                if (name.equals(cursor.getString(cursor.getColumnIndex("name")))) id = cursor.getInt(cursor.getColumnIndex("_id"));
            } while (cursor.moveToNext());
        }
        return id == -1 ? null : ProviderQueries.getLocation(context, id);
    }

    /** Writes the buffer, lists OWM among the place's sources and runs update_autocurrent, as MeteoProviderManager does. */
    public static void storeUpdate(Context context, Place place, DataBuffer buffer) {
        buffer.flushAll(context);
        place.mergeSources(Collections.singleton(WeatherProvider.OWM.name()));
        place.saveToProvider(context);
        ContentValues values = new ContentValues();
        values.put("loc_id", place.getId());
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_autocurrent"), values, null, null);
    }
}
