/*
 * Drives the weather screen with simulated swipe gestures and checks what each swipe changes. It
 * relies on AppViews to store places with fetched weather, launch the app and idle until loaders
 * deliver. The first test swipes over the daily list to move between two places. It then opens one
 * day's hours by clicking a list row and checks that swipes shift the shown timestamp forward and
 * back while the place stays put. The second test stores three places under the tab style and
 * reads the tab labels through Robolectric's tab host shadow.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment;

@RunWith(RobolectricTestRunner.class)
public class AppViewSwipeTest {

    /** A quick horizontal swipe over the view, as the finger's touch events reach its listener. */
    static void swipe(ThemeHelper activity, int viewId, boolean forward) throws Exception {
        View view = activity.findViewById(viewId);
        // The events go straight to the listener held by the view's shadow, not through the view's
        // own touch dispatch.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Forward runs leftward from x=900 to x=100 and backward from 100 to 900, 800 pixels
        // either way, so the move event sits at the midpoint x=500.
        float from = forward ? 900 : 100, to = forward ? 100 : 900;
        // All three events share downTime t and step eventTime by 30 ms, a 60 ms gesture, while y
        // drifts only 5 pixels per event so the motion reads as horizontal.
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 500, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (from + to) / 2, 505, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 510, 0));
        // Idling here lets the caller read the screen after the swipe's loaders have delivered.
        AppViews.idle(activity);
    }

    private static ItemHolder firstPanel(ThemeHelper activity) {
        // Goes through the content fragment in tb_fl_content to its child in cv_first; a missing
        // content fragment ends in a NullPointerException.
        return (ItemHolder) activity.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content)
                .getChildFragmentManager().findFragmentById(R.id.cv_first);
    }

    @Test
    public void swipesMoveToTheNextPlaceOrShiftTheDate() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        // Each call stores a place and runs a manual update, so both places have weather before
        // the app launches.
        AppViews.placeWithWeather("Otherton", 48.1, 11.6);
        ThemeHelper panel = AppViews.launch(null);
        assertEquals("Testville", AppViews.text(panel, R.id.mbb_locname));

        // the daily list: a swipe moves to the next place, and back
        swipe(panel, R.id.ta_ll_all_content, true);
        assertEquals("Otherton", AppViews.text(panel, R.id.mbb_locname));
        swipe(panel, R.id.ta_ll_all_content, false);
        assertEquals("Testville", AppViews.text(panel, R.id.mbb_locname));

        // the hours of a day: a forward swipe shows the next day, a backward one the day before
        ListView days = ((MeteoVerticalListFragment) firstPanel(panel)).getListView();
        // Clicking row 1 opens that day's hours, with the row's view, position and id passed as a
        // real click would pass them.
        days.performItemClick(days.getChildAt(1), 1, days.getItemIdAtPosition(1));
        AppViews.idle(panel);
        long day = firstPanel(panel).getTimestamp();
        swipe(panel, R.id.ta_ll_all_content, true);
        long next = firstPanel(panel).getTimestamp();
        // Only the order of the timestamps is asserted, not the size of the step.
        assertTrue(next > day);
        swipe(panel, R.id.ta_ll_all_content, false);
        assertTrue(firstPanel(panel).getTimestamp() < next);
        // The unchanged place name shows that swipes on the hours view move through time rather
        // than between places.
        assertEquals("Testville", AppViews.text(panel, R.id.mbb_locname));
    }

    @Test
    public void tabsShowOneTabPerPlaceAndMore() throws Exception {
        TestSupport.server();
        TestSupport.addPlace(AppViews.app(), "Testville", 52.5, 13.4);
        TestSupport.addPlace(AppViews.app(), "Otherton", 48.1, 11.6);
        TestSupport.addPlace(AppViews.app(), "Thirdham", 50.1, 8.7);
        // The style must be stored before launch, since the launched screen reads it at start.
        AppViews.storeStyle("TABS", ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name());
        ThemeHelper tabs = AppViews.launch(null);
        // a normal-size portrait screen holds two tabs: the first place and "More (3)"
        ShadowTabHost host = Shadow.extract(tabs.findViewById(android.R.id.tabhost));
        assertEquals("Testville", ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag("tab_0"))).getIndicatorLabel());
        assertEquals("More (3)", ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag("tab_1"))).getIndicatorLabel());
    }
}
