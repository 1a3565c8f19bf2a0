/*
 * Robolectric tests drive the place-editing screen for the place from AppViews.home(): they answer
 * its edit dialogs through AppViews.answerDialog, then read the Place back from the content
 * provider through ProviderQueries to check what was saved. Saving is not awaited directly, so
 * tests poll with AppViews.waitFor until the screen shows the expected text before the next step
 * or assertion. One test reaches the screen from the main screen's places menu; the others build
 * it directly, with the place id in the "location_id" extra. The tests cover rejected inputs, the
 * automatic time zone lookup, reloading on resume and deletion.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.Place;

/** Editing a place (LocationEdit with PlaceInfoFragment), opened from the main screen's places menu. */
@RunWith(RobolectricTestRunner.class)
public class LocationEditTest {
    private Application app;
    private Place home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The place every test edits; its id goes into each intent and into every stored() lookup.
        home = AppViews.home();
    }

    /**
     * Returns the controller rather than the activity, so a caller can pause and resume the
     * screen. It also waits for "Home" in the name field, so later dialog answers act on a loaded
     * place.
     */
    private ActivityController<LocationEdit> openEdit() throws InterruptedException {
        ActivityController<LocationEdit> edit = Robolectric.buildActivity(LocationEdit.class,
                new Intent(app, LocationEdit.class).putExtra("location_id", home.getId())).setup();
        TextView name = edit.get().findViewById(R.id.eip_tv_place_value);
        AppViews.waitFor("place shown", () -> "Home".contentEquals(name.getText()));
        return edit;
    }

    /** Each stored edit reloads the place; waits until the screen shows the stored value. */
    private static void waitShown(LocationEdit edit, int view, String text) throws InterruptedException {
        TextView shown = edit.findViewById(view);
        AppViews.waitFor(text + " shown", () -> text.contentEquals(shown.getText()));
    }

    private Place stored() {
        // Reads the row fresh on each call, so checks see what the screen saved and not the Place
        // object held in home; after a delete it yields null.
        return ProviderQueries.getLocation(app, home.getId());
    }

    @Test
    public void editNameElevationAndTimeZoneFromThePlacesMenu() throws Exception {
        ActivityController<AppView_TopInfoPanel> screen = AppViews.openMainScreen(null, "Home");
        AppView_TopInfoPanel panel = screen.get();
        // Opening the name label's context menu shows the places menu as an AlertDialog; entry 1
        // is the one that starts LocationEdit, as the location_id check below confirms.
        panel.findViewById(R.id.mbb_locname).showContextMenu();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        // Robolectric records the started intent without launching it, so the test builds
        // LocationEdit itself from that same intent.
        Intent editIntent = shadowOf(panel).getNextStartedActivity();
        screen.pause().stop();   // the main screen goes to the background
        // The default of -1 makes the check fail if the intent carries no place id.
        assertEquals(home.getId(), editIntent.getIntExtra("location_id", -1));
        LocationEdit edit = Robolectric.buildActivity(LocationEdit.class, editIntent).setup().get();
        TextView name = edit.findViewById(R.id.eip_tv_place_value);
        AppViews.waitFor("place shown", () -> "Home".contentEquals(name.getText()));

        // Each answer is followed by waitShown, so the next dialog opens on the place as it was
        // just saved.
        AppViews.answerDialog(edit, R.id.eip_ib_place_edit, "Prague Old Town");
        waitShown(edit, R.id.eip_tv_place_value, "Prague Old Town");
        AppViews.answerDialog(edit, R.id.eip_ib_mamsl_edit, "235.5");
        waitShown(edit, R.id.eip_tv_mamsl_value, "235.5");
        ((CheckBox) edit.findViewById(R.id.eip_cb_tzauto_edit)).setChecked(false);   // manual time zone
        // The zone is entered only after the automatic box is cleared; this matches isAutoType()
        // being false below.
        AppViews.answerDialog(edit, R.id.eip_ib_tz_edit, "GMT+02:00");
        waitShown(edit, R.id.eip_tv_tz_value, "GMT+02:00");

        Place place = stored();
        assertEquals("Prague Old Town", place.getName());
        assertEquals(235.5, place.getElevation(), 1e-9);
        assertFalse(place.isAutoType());
        assertEquals("GMT+02:00", place.getTimeZoneId());
        // None of the edits touch the latitude, so saving the other fields must leave it at 50.08.
        assertEquals(50.08, place.getLatitude(), 1e-9);
    }

    @Test
    public void inputsOutsideTheRulesAreIgnoredOrZeroed() throws Exception {
        LocationEdit edit = openEdit().get();
        ((CheckBox) edit.findViewById(R.id.eip_cb_tzauto_edit)).setChecked(false);
        // The current zone is captured first, so the unchanged-zone check does not depend on how
        // home was set up.
        String zone = stored().getTimeZoneId();

        // A blank name and a one-letter name padded with spaces are both refused: the name still
        // reads "Home" afterwards.
        AppViews.answerDialog(edit, R.id.eip_ib_place_edit, "   ");
        AppViews.answerDialog(edit, R.id.eip_ib_place_edit, " A ");
        AppViews.answerDialog(edit, R.id.eip_ib_tz_edit, "somewhere");
        // An elevation of 12000 does not survive; the exact 0.0 delta below checks that it is
        // stored as zero, not clamped.
        AppViews.answerDialog(edit, R.id.eip_ib_mamsl_edit, "12000");

        Place place = stored();
        assertEquals("Home", place.getName());
        assertEquals(zone, place.getTimeZoneId());
        assertEquals(0.0, place.getElevation(), 0.0);
    }

    @Test
    public void aShortManualZoneIsReadOrIgnored() throws Exception {
        LocationEdit edit = openEdit().get();
        ((CheckBox) edit.findViewById(R.id.eip_cb_tzauto_edit)).setChecked(false);
        String zone = stored().getTimeZoneId();
        AppViews.answerDialog(edit, R.id.eip_ib_tz_edit, "UTC");   // no offset given: ignored
        // Checked at once, without waiting, because no reload is expected after an ignored entry.
        assertEquals(zone, stored().getTimeZoneId());
        AppViews.answerDialog(edit, R.id.eip_ib_tz_edit, "12");    // hours only
        // A bare number is read as whole hours: "12" becomes GMT+12:00.
        waitShown(edit, R.id.eip_tv_tz_value, "GMT+12:00");
    }

    @Test
    public void autoTimeZoneAsksTheServiceForTheZone() throws Exception {
        LocationEdit edit = openEdit().get();
        CheckBox auto = edit.findViewById(R.id.eip_cb_tzauto_edit);
        // A manual zone is set first, so switching back to automatic must visibly replace it.
        auto.setChecked(false);
        AppViews.answerDialog(edit, R.id.eip_ib_tz_edit, "GMT+05:00");
        waitShown(edit, R.id.eip_tv_tz_value, "GMT+05:00");
        assertEquals("GMT+05:00", stored().getTimeZoneId());

        auto.setChecked(true);
        // The lookup finishes later, so the test polls until the place is automatic again and
        // holds GMT+01:00, the zone this place is expected to get back.
        AppViews.waitFor("zone looked up", () -> stored().isAutoType() && "GMT+01:00".equals(stored().getTimeZoneId()));
    }

    @Test
    public void aSettingChangedWhileAwayReloadsThePlaceOnReturn() throws Exception {
        ActivityController<LocationEdit> edit = openEdit();
        // The rename goes straight to the provider behind the open screen, so only a reload can
        // show it.
        Place renamed = stored();
        renamed.setName("Renamed elsewhere");
        renamed.saveToProvider(app);
        edit.pause();
        // A preference is written while the screen is paused; on resume the screen reloads the
        // place, which brings in the rename.
        app.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).edit()
                .putString("prefs_vlist_elem_style", "STYLE_ONE").commit();
        edit.resume();
        TextView name = edit.get().findViewById(R.id.eip_tv_place_value);
        AppViews.waitFor("reloaded", () -> "Renamed elsewhere".contentEquals(name.getText()));
    }

    @Test
    public void deleteAsksThenRemovesThePlaceAndCloses() throws Exception {
        LocationEdit edit = openEdit().get();
        // The delete icon only asks; nothing is removed until the positive button is pressed.
        edit.findViewById(R.id.le_iv_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the delete and the finish() call happen
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(stored());
        assertTrue(edit.isFinishing());
    }
}
