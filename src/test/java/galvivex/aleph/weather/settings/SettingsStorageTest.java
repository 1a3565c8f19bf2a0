/*
 * Saves each settings class, checks the raw text under its numeric storage key where useful, then
 * builds a fresh instance from the same context and compares the fields. A second test writes raw
 * text through the content provider to show how a malformed entry in the stored list is handled.
 * As the contains checks and the planted string show, stored values are CODE:value entries, each
 * ending in a comma.
 */
package galvivex.aleph.weather.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;

/** Job 3: the settings objects save to their storage keys and load back (StartUP's stored version: SettingsMigrationTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    /**
     * Overwrites the raw value stored under key through the generic_storage_bykey path, bypassing
     * the settings classes, so a test can plant text they would never write.
     */
    static void store(Context context, int key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
                values, "key=?", new String[]{Integer.toString(key)});
    }

    @Test
    public void settingsSaveToTheirKeysAndLoadBack() {
        Context context = RuntimeEnvironment.getApplication();

        WeatherSettings weather = new WeatherSettings(context);
        weather.pressureUnit = "MMHG";
        weather.dateFormat = "MMM, dd";
        weather.use24HourTime = false;
        weather.feelsLikeIndex = "HUM";
        weather.save(context);
        // Key 107 holds the weather settings; the pressure unit appears as the entry SU01:MMHG
        // followed by a comma.
        assertTrue(ProviderQueries.getStoredValue(context, 107).contains("SU01:MMHG,"));
        WeatherSettings weather2 = new WeatherSettings(context);
        assertEquals("MMHG", weather2.pressureUnit);
        assertEquals("MMM, dd", weather2.dateFormat);
        assertFalse(weather2.use24HourTime);
        assertEquals("HUM", weather2.feelsLikeIndex);

        AppSettings app = new AppSettings(context);
        app.tempColorCorrection = 1.25f;
        app.saveToProvider(context);
        // Key 110 holds the app settings; 1.25 is exact in binary, so the float is compared with
        // zero tolerance.
        assertTrue(ProviderQueries.getStoredValue(context, 110).contains("FC10:1.25,"));
        assertEquals(1.25f, new AppSettings(context).tempColorCorrection, 0f);

        // Covers a signature containing % and a comma, an array field and the two quiet-hour
        // times.
        NotificationSettings notify = new NotificationSettings(context);
        notify.lastSignature = "%t, %c";
        notify.alertsList = new String[]{"RAIN", "SNOW"};
        notify.quietStart = "22:00";
        notify.quietEnd = "07:00";
        notify.save(context);
        NotificationSettings notify2 = new NotificationSettings(context);
        assertEquals("%t, %c", notify2.lastSignature);
        assertArrayEquals(new String[]{"RAIN", "SNOW"}, notify2.alertsList);
        assertEquals("22:00", notify2.quietStart);
        assertEquals("07:00", notify2.quietEnd);

        UpdateOptions update = new UpdateOptions(context);
        update.incInterval = 30;
        // The ignore days go through a setter and getter rather than a field, and must come back
        // as 120.
        update.setIgnoreDays(120);
        update.disabledDailySources = Collections.singleton(WeatherProvider.OWM);
        update.saveToProvider(context);
        UpdateOptions update2 = new UpdateOptions(context);
        assertEquals(30, update2.incInterval);
        assertEquals(120, update2.getIgnoreDays());
        assertEquals(Collections.singleton(WeatherProvider.OWM), update2.disabledDailySources);
        // StartUP's stored version (key 100) is checked by SettingsMigrationTest
    }

    @Test
    public void aStoredEntryTooShortToHoldAKeyIsSkippedAlone() {
        Context context = RuntimeEnvironment.getApplication();
        // abcd has no colon; the entries on both sides of it must still load.
        store(context, 107, "LANG:de,SU01:MMHG,abcd,SU02:KMH,");
        WeatherSettings settings = new WeatherSettings(context);
        assertEquals("de", settings.language);
        assertEquals("MMHG", settings.pressureUnit);
        // SU02 comes after the bad entry and is still read.
        assertEquals("KMH", settings.windSpeedUnit);
    }
}
