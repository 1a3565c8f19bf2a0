/*
 * Drives the place list through the content provider as the screens do: three places are added and
 * read back in order, one is renamed and one moved to the front by saving a new sort id, and one
 * is removed through location_delete. column is shared with PlacesRulesTest, which reads the list
 * with it after each step.
 */
package galvivex.aleph.weather.content_providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.settings.Place;

/** Job 1: places are added, listed, edited, reordered and deleted through the provider. */
@RunWith(RobolectricTestRunner.class)
public class PlacesProviderTest {

    /**
     * Reads one named column from every row of a provider path, in cursor order; a null cursor or
     * empty result gives an empty list, and args may be null when the path needs none.
     */
    static List<String> column(Context context, String path, String[] args, String name) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(DBContentProvider.contentUri, path), null, "a=?", args, null)) {
            if (cursor != null && cursor.moveToFirst()) do {
                names.add(cursor.getString(cursor.getColumnIndex(name)));
            } while (cursor.moveToNext());
        }
        return names;
    }

    @Test
    public void placesAreAddedListedEditedReorderedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        Place oslo = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        Place rome = TestSupport.addPlace(context, "Rome", 41.9, 12.5);
        Place lima = TestSupport.addPlace(context, "Lima", -12.05, -77.04);
        assertNotNull(lima);
        // Both list paths return places in the order they were added, not sorted by name.
        assertEquals(List.of("Oslo", "Rome", "Lima"), column(context, "locations_all", null, "name"));
        assertEquals(List.of("Oslo", "Rome", "Lima"), column(context, "locations_weather_now", null, "name"));

        // LocationEdit renames; the list's drop listener gives the dragged place its new position
        Place edited = ProviderQueries.getLocation(context, rome.getId());
        edited.setName("Roma");
        edited.saveToProvider(context);
        Place dragged = ProviderQueries.getLocation(context, lima.getId());
        // Sort id 0 moves Lima ahead of the others, which keep their relative order; the renamed
        // place shows under its new name in its old slot.
        dragged.setSortId(0);
        dragged.saveToProvider(context);
        assertEquals(List.of("Lima", "Oslo", "Roma"), column(context, "locations_all", null, "name"));

        int deleted = context.getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "location_delete"),
                "a=?", new String[]{Integer.toString(oslo.getId())});
        // The provider reports one deleted row for the one place id, and the rest keep the order
        // the drag set.
        assertEquals(1, deleted);
        assertEquals(List.of("Lima", "Roma"), column(context, "locations_weather_now", null, "name"));
    }
}
