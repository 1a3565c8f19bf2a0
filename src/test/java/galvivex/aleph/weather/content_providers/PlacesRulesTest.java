/*
 * Pins down how sort ids, repeated adds, deletes and neighbour steps behave for places stored
 * through the content provider. drag and delete copy what the list screen does, and names and step
 * read results through PlacesProviderTest.column, so each test only adds places, changes them and
 * compares name lists.
 */
package galvivex.aleph.weather.content_providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;

/** The rules places rest on: list positions as sort ids, and which data a delete takes along. */
@RunWith(RobolectricTestRunner.class)
public class PlacesRulesTest {

    static List<String> names(Context context) {
        return PlacesProviderTest.column(context, "locations_all", null, "name");
    }

    /**
     * Deletes by place id through location_delete, with the id as the only selection argument.
     */
    static void delete(Context context, Place place) {
        context.getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "location_delete"),
                "a=?", new String[]{Integer.toString(place.getId())});
    }

    /** As LocationsListFragment's drop listener: the dragged place takes its new list position as sort id. */
    static void drag(Context context, Place place, int to) {
        // Loads a fresh copy from the provider before setting the sort id, so the save starts from
        // the stored row, not from the object the test holds.
        Place dragged = ProviderQueries.getLocation(context, place.getId());
        dragged.setSortId(to);
        dragged.saveToProvider(context);
    }

    @Test
    public void dragAfterADeleteMovesThePlaceToTheDroppedPosition() {
        Context context = RuntimeEnvironment.getApplication();
        Place oslo = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        Place rome = TestSupport.addPlace(context, "Rome", 41.9, 12.5);
        Place lima = TestSupport.addPlace(context, "Lima", -12.05, -77.04);
        Place kiev = TestSupport.addPlace(context, "Kyiv", 50.45, 30.52);
        // Deleting Rome leaves three visible positions, 0 to 2; the drags below give positions in
        // that shortened list, so Oslo to 1 lands between Lima and Kyiv and Kyiv to 0 goes ahead
        // of both.
        delete(context, rome);
        assertEquals(List.of("Oslo", "Lima", "Kyiv"), names(context));
        drag(context, oslo, 1);
        assertEquals(List.of("Lima", "Oslo", "Kyiv"), names(context));
        drag(context, kiev, 0);
        assertEquals(List.of("Kyiv", "Lima", "Oslo"), names(context));
        // the same place added twice stays one row
        TestSupport.addPlace(context, "Lima", -12.05, -77.04);
        assertEquals(List.of("Kyiv", "Lima", "Oslo"), names(context));
    }

    @Test
    public void deleteTakesTheStoredDataAlongUnlessAnotherPlaceSharesIt() {
        Context context = RuntimeEnvironment.getApplication();
        Place oslo = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        Place rome = TestSupport.addPlace(context, "Rome", 41.9, 12.5);
        // a second place on Rome's coordinates, with its own time zone
        Place romeManual = new Place("Roma", 41.9, 12.5, 20, "GMT+01:00", Place.LocationType.COORDS_MANUAL_TZ);
        romeManual.setName("Roma");
        romeManual.saveToProvider(context);
        long now = System.currentTimeMillis();
        ContentValues[] rows = new ContentValues[2];
        int i = 0;
        // Stores one hourly row on Oslo's and one on Rome's coordinates, an hour ahead and
        // downloaded now; Roma gets none of its own but shares Rome's coordinates.
        for (Place p : new Place[]{oslo, rome}) {
            WeatherRecord r = new WeatherRecord(WeatherProvider.OWM, ForecastType.PER_HOURS);
            r.latitude = p.getLatitude();
            r.longitude = p.getLongitude();
            r.timeStamp = now + 3600_000L;
            r.temperature = 280;
            rows[i++] = MeteoDatabase.toForecastValues(r, now);
        }
        context.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_hourly_data"), rows);

        delete(context, oslo);
        delete(context, rome);
        // Only Roma remains, and only the row on 41.9 survives in meteo_archive: Oslo's row went
        // with Oslo, while Rome's stayed because Roma still uses those coordinates.
        assertEquals(List.of("Roma"), names(context));
        // Reads meteo_archive directly through MeteoDatabase instead of through a provider path.
        SQLiteDatabase db = new MeteoDatabase(context).getReadableDatabase();
        try (Cursor c = db.rawQuery("select place_lat from meteo_archive", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(41.9, c.getDouble(0), 0);
        }
    }

    /** ThemeHelper's swipe: the place one step from the shown one, wrapping at both ends. */
    static List<String> step(Context context, Place from, String direction) {
        // The selection arguments are the shown place's id, then "1", the direction and two "-1.0"
        // values, as the swipe sends them; the result is the neighbour's name alone.
        return PlacesProviderTest.column(context, "locations_weather_now",
                new String[]{Integer.toString(from.getId()), "1", direction, "-1.0", "-1.0"}, "name");
    }

    @Test
    public void swipingStepsToTheNeighbourAndWrapsAround() {
        Context context = RuntimeEnvironment.getApplication();
        Place oslo = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        Place rome = TestSupport.addPlace(context, "Rome", 41.9, 12.5);
        Place lima = TestSupport.addPlace(context, "Lima", -12.05, -77.04);
        // With the order Oslo, Rome, Lima, NEXT from Rome gives Lima, NEXT from the last place
        // wraps to Oslo, and PREV from the first wraps to Lima.
        assertEquals(List.of("Lima"), step(context, rome, "NEXT"));
        assertEquals(List.of("Oslo"), step(context, lima, "NEXT"));
        assertEquals(List.of("Lima"), step(context, oslo, "PREV"));
    }
}
