/*
 * Opens the donation screen the way the settings reach it, then checks its three entries and what
 * choosing them does. donateEntry searches the preference tree depth first for the first
 * preference whose intent names DonateActivity. openFromSettings starts PrefsActivity, follows
 * that intent and idles the main looper so that results posted there arrive. click calls a
 * preference's listener directly and idles again. details reads a private SkuDetails field of the
 * activity by reflection.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galvivex.aleph.weather.R;

/** The donation screen, reached from the settings' "more ways to donate" entry, with the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent of the settings entry that leads to the donation screen. */
    private static Intent donateEntry(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getIntent() != null && DonateActivity.class.getName().equals(p.getIntent().getComponent().getClassName()))
                return p.getIntent();
            // A nested group's result is returned only when it holds the entry; otherwise the loop
            // goes on with the following siblings.
            if (p instanceof PreferenceGroup && donateEntry((PreferenceGroup) p) != null)
                return donateEntry((PreferenceGroup) p);
        }
        // A tree with no such entry yields null, which openFromSettings turns into a failed
        // assertion.
        return null;
    }

    private DonateActivity openFromSettings() {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Intent entry = donateEntry(settings.getPreferenceScreen());
        assertNotNull("settings lead to the donation screen", entry);
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, entry).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return donate;
    }

    private static void click(Preference p) {
        // The listener is called directly rather than through the preference's own click handling,
        // so a preference without a listener throws here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SkuDetails details(DonateActivity donate, String field) throws Exception {
        // The field names must match the activity's declarations, or getDeclaredField throws
        // NoSuchFieldException and the test fails.
        java.lang.reflect.Field f = DonateActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (SkuDetails) f.get(donate);
    }

    @Test
    public void listsTheDonationsAndAChoiceEndsUnpaid() throws Exception {
        DonateActivity donate = openFromSettings();
        assertEquals(app.getString(R.string.title_donate_video), donate.findPreference("prefs_donate_video").getTitle());
        assertEquals(app.getString(R.string.title_donate_1), donate.findPreference("prefs_donate_1").getTitle());
        assertEquals(app.getString(R.string.title_donate_5), donate.findPreference("prefs_donate_5").getTitle());
        // the products came from billing, so a choice starts a purchase
        assertEquals("galvivex.aleph.weather.donation1", details(donate, "donation1Details").getSku());
        assertEquals("galvivex.aleph.weather.donation5", details(donate, "donation5Details").getSku());

        click(donate.findPreference("prefs_donate_1"));
        click(donate.findPreference("prefs_donate_5"));

        // Neither choice may end with the thank-you toast, which marks a completed donation.
        assertNotEquals(app.getString(R.string.text_Thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoDonationHasNoAdToShow() {
        DonateActivity donate = openFromSettings();
        click(donate.findPreference("prefs_donate_video"));

        // A progress dialog is opened for the video and must be closed again once no ad is found.
        assertFalse("progress closed", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.Video_ads_not_available), ShadowToast.getTextOfLatestToast());
    }
}
