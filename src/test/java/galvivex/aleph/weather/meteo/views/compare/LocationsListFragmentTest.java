/*
 * Tests the places list in the main panel. The list is opened from the places menu, and its rows
 * start in the order the places were added. A tap makes a place current and shows a
 * CustomViewFragment. Dragging a row's handle moves it, and deleting through the long-press menu
 * removes the current place. The list is reopened after each step, because the content fragment
 * changes.
 */
package galvivex.aleph.weather.meteo.views.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.meteo.views.AppViews;
import galvivex.aleph.weather.meteo.views.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class LocationsListFragmentTest {

    /**
     * Each call clicks the places menu, idles, and returns the list of the LocationsListFragment
     * now in tb_fl_content; the cast fails if a different fragment is there.
     */
    private static ListView places(ThemeHelper activity) throws Exception {
        activity.findViewById(R.id.menu_ll_places).performClick();
        AppViews.idle(activity);
        return ((LocationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content)).getListView();
    }

    /**
     * Reads the "name" column of each row's Cursor in list order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            names.add(row.getString(row.getColumnIndex("name")));
        }
        return names;
    }

    /** Presses the row's drag handle, moves down to the target row and lets go. */
    private static void drag(ListView list, int from, int to) {
        // Both from and to are indexes of visible child rows, not adapter positions.
        View handle = list.getChildAt(from).findViewById(R.id.evl_iv_move);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The handle's centre in list coordinates: window position minus the list's window
        // position, plus half its size. A 48×48 handle at (400, 300), with the list at (0, 200),
        // gives (424, 124).
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // getTop is already relative to the list, so the target row's middle needs no offset.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share the down time t, with rising event times; x stays fixed, so only
        // the vertical position changes.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void placesListSelectsReordersAndDeletes() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        AppViews.placeWithWeather("Otherton", 48.1, 11.6);
        AppViews.placeWithWeather("Thirdham", 50.1, 8.7);
        ThemeHelper panel = AppViews.launch(null);
        ListView list = places(panel);
        assertEquals(Arrays.asList("Testville", "Otherton", "Thirdham"), names(list));

        // select: the tapped place becomes the current one, with its forecast list
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AppViews.idle(panel);
        assertEquals("Otherton", AppViews.text(panel, R.id.mbb_locname));
        assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content) instanceof CustomViewFragment);

        // drag the first place below the others
        list = places(panel);
        drag(list, 0, 2);
        AppViews.idle(panel);
        // The first row ends up last, behind the two rows that were below it.
        assertEquals(Arrays.asList("Otherton", "Thirdham", "Testville"), names(places(panel)));

        // delete the current place through its menu
        AppViews.chooseFromLongPressMenu(panel, R.id.mbb_locname, "Delete location");
        assertEquals(Arrays.asList("Thirdham", "Testville"), names(places(panel)));
    }
}
