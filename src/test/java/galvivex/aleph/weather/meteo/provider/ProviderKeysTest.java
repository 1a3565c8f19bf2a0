/*
 * Checks the key tests of WundergroundProvider and ForecastIoProvider. Each helper saves a key as
 * unchecked, asks the provider to test it, then saves the key again, marked checked only when the
 * provider answered "OK". isConfigured then tells whether the source may be used, and the tests
 * compare it with that answer. Because each check overwrites the last saved state, the order of
 * calls inside a test matters.
 */
package galvivex.aleph.weather.meteo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;

/** The key check of Weather Underground and Forecast.io, as the preference screen's KeyCheckTask runs it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderKeysTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
    }

    /** Stores the key unchecked as the key preference does, then checks it with the provider and stores the outcome. */
    private String checkWundergroundKey(String key) {
        // The provider is built from the context alone, so the key has to be saved before
        // testConnection runs.
        WundergroundProvider.saveSettings(context, WundergroundProvider.Mode.STRATUS, key, false);
        String result = new WundergroundProvider(context).testConnection();
        // Only the exact string "OK" marks the key checked; any other answer, including null,
        // stores false.
        WundergroundProvider.saveSettings(context, WundergroundProvider.Mode.STRATUS, key, "OK".equals(result));
        return result;
    }

    /**
     * The same three steps for Forecast.io, with checkStatus as the test.
     */
    private String checkForecastIoKey(String key) {
        ForecastIoProvider.saveApiKey(context, key, false);
        String result = new ForecastIoProvider(context).checkStatus();
        ForecastIoProvider.saveApiKey(context, key, "OK".equals(result));
        return result;
    }

    @Test
    public void aKeyTheServerAcceptsIsTakenAndOthersAreRefused() {
        assertEquals("OK", checkWundergroundKey("wu-0123"));
        assertEquals(true, WundergroundProvider.isConfigured(context));
        assertEquals("OK", checkForecastIoKey("fio-0123"));
        assertEquals(true, ForecastIoProvider.isConfigured(context));

        // A refused key overwrites the accepted one saved above, so isConfigured must turn false
        // again.
        assertNotEquals("OK", checkWundergroundKey("bad-wu"));
        assertFalse(WundergroundProvider.isConfigured(context));
        assertNotEquals("OK", checkForecastIoKey("bad-fio"));
        assertFalse(ForecastIoProvider.isConfigured(context));
    }

    @Test
    public void anEmptyKeyIsRefused() {
        // An empty key still goes through save, test and save, and must end unconfigured for both
        // sources.
        assertNotEquals("OK", checkWundergroundKey(""));
        assertFalse(WundergroundProvider.isConfigured(context));
        assertNotEquals("OK", checkForecastIoKey(""));
        assertFalse(ForecastIoProvider.isConfigured(context));
    }

    @Test
    public void theWundergroundPlanNoneKeepsTheSourceOff() {
        // The key is saved as checked, yet Mode.NONE alone must make isConfigured false.
        WundergroundProvider.saveSettings(context, WundergroundProvider.Mode.NONE, "wu-0123", true);
        assertFalse(WundergroundProvider.isConfigured(context));
    }
}
