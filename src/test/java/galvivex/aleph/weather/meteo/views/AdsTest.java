/*
 * Drives the main screen's ad features. setUp adds a place named Home; openMainScreen opens the
 * panel style; openMenu and choose pick menu entries by position and run the main looper so their
 * effects land. The tests read the banner view, the menu size, the latest toast and the value
 * stored under key 102, which holds the reward time. With no purchase and no video, the banner
 * stays and 102 reads "1". A value one hour old removes the banner and shortens the menu.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;

/** The main screen's banner, its remove-ads purchase and the rewarded video (ThemeHelper), with the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.addPlace(app, "Home", 50.08, 14.42);
    }

    /** Opens the main screen as the launcher does and waits until it shows the place and billing has answered. */
    private AppView_TopInfoPanel openMainScreen() throws InterruptedException {
        // The name passed must match the place added in setUp.
        return AppViews.openMainScreen(null, "Home").get();
    }

    /** Opens the main menu and returns its list. */
    private static ListView openMenu(AppView_TopInfoPanel panel) {
        panel.showMenu();
        // The menu is the most recent dialog Robolectric recorded, so showMenu must run first.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void choose(ListView menu, int position) {
        // The item view is taken straight from the adapter, and the position is passed as both
        // position and id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // Idling the main looper runs the click's posted work, such as toasts and dialogs, before
        // the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeAdsIsOfferedWhenBillingIsReadyAndEndsUnpaidWithTheBannerKept() throws Exception {
        AppView_TopInfoPanel panel = openMainScreen();
        assertNotNull("banner shown", panel.bannerView);
        // The banner must sit directly inside the gmv_ll_bar layout.
        assertSame(panel.findViewById(R.id.gmv_ll_bar), panel.bannerView.getParent());
        ListView menu = openMenu(panel);
        // With ads shown the menu has six entries, and entry 4 must read as the fifth string of
        // the banner menu's array.
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals(app.getResources().getStringArray(R.array.generic_menu_meteoviews_banner)[4], menu.getAdapter().getItem(4));

        // Choosing entry 4 starts the remove-ads purchase, which ends unpaid.
        choose(menu, 4);

        assertNotNull("banner kept", panel.bannerView);
        // No thank-you toast may appear, since nothing was bought.
        assertNotEquals(app.getString(R.string.text_Thank_you), ShadowToast.getTextOfLatestToast());
        // no purchase: the ad-free time holds the "far past" mark, no window
        assertEquals("1", ProviderQueries.getStoredValue(app, 102));
    }

    @Test
    public void rewardedVideoHasNoAdSoNoAdFreeWindowAndTheCodesMessage() throws Exception {
        AppView_TopInfoPanel panel = openMainScreen();
        // Entry 5 is the rewarded video.
        choose(openMenu(panel), 5);

        assertEquals(app.getString(R.string.Video_ads_not_available), ShadowToast.getTextOfLatestToast());
        // The progress dialog shown while waiting must be closed again once no ad comes.
        assertFalse("progress closed", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", ProviderQueries.getStoredValue(app, 102));
        assertNotNull("banner kept", panel.bannerView);
    }

    @Test
    public void aRewardYoungerThanFourHoursKeepsTheBannerAwayAndTheMenuPlain() throws Exception {
        ContentValues value = new ContentValues();
        // One hour ago (3,600,000 ms) lies inside the four-hour window.
        String rewarded = Long.toString(System.currentTimeMillis() - 3600000L);
        value.put("value", rewarded);
        // The value is written under key 102 before the screen opens, so the screen finds it at
        // start.
        app.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
                value, "key=?", new String[]{"102"});

        AppView_TopInfoPanel panel = openMainScreen();

        assertNull("no banner", panel.bannerView);
        // Without the banner the menu has 4 entries, two fewer than the 6 shown with ads.
        assertEquals(4, openMenu(panel).getAdapter().getCount());
        // Opening the screen leaves the stored reward time as it was written.
        assertEquals(rewarded, ProviderQueries.getStoredValue(app, 102));
    }
}
