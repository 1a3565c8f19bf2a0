package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.Place;

/** Shared by the screen tests: the launcher's start, the update service's run, waiting for background results, the screen's texts and dialogs. */
public final class AppViews {
    private AppViews() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the interface style and the home view where the preference screens store them. */
    public static void storeStyle(String style, String homeView) {
        app().getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).edit()
                .putString("prefs_interface_style", style).putString("prefs_home_view", homeView).commit();
    }

    /** The place screens' start: the replacement server, and "Home" stored as LocationAdd stores a place. */
    public static Place home() throws java.io.IOException {
        TestSupport.server();
        return TestSupport.addPlace(app(), "Home", 50.08, 14.42);
    }

    /** Stores a place as LocationAdd does and fetches its weather from the replacement server. */
    public static Place placeWithWeather(String name, double latitude, double longitude) throws Exception {
        TestSupport.server();
        Place place = TestSupport.addPlace(app(), name, latitude, longitude);
        Intent update = new Intent(app(), UpdaterData.class);
        update.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
        runUpdate(update);
        return place;
    }

    /** Runs an update the app started (an UpdaterData intent) as the service's worker thread would. */
    public static void runUpdate(Intent update) throws Exception {
        UpdaterData service = Robolectric.buildService(UpdaterData.class, update).create().get();
        Method handle = UpdaterData.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, update);
        idle(null);
    }

    /** Launches StartUP as the launcher does (extras may be added) and returns the activity it opens, idled. */
    public static ThemeHelper launch(Intent extras) throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) launch.putExtras(extras);
        Activity start = Robolectric.buildActivity(StartUP.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        ThemeHelper shown = (ThemeHelper) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(shown);
        return shown;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /** Launches StartUP with ACTION_MAIN (extras may be added) and sets up the main screen it opens, until that shows the place. */
    public static ActivityController<AppView_TopInfoPanel> openMainScreen(Intent extras, String placeName) throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (extras != null) launch.putExtras(extras);
        StartUP start = Robolectric.buildActivity(StartUP.class, launch).setup().get();
        ActivityController<AppView_TopInfoPanel> screen = Robolectric.buildActivity(AppView_TopInfoPanel.class,
                shadowOf(start).getNextStartedActivity()).setup();
        TextView name = screen.get().findViewById(R.id.mbb_locname);
        waitFor(placeName + " shown", () -> placeName.contentEquals(name.getText()));
        return screen;
    }

    /** Taps the button, types into the text dialog it opens and confirms. */
    public static void answerDialog(Activity activity, int button, String text) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the activity's loaders (which load on background threads) have delivered. */
    public static void idle(FragmentActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if ((activity == null || !activity.getSupportLoaderManager().hasRunningLoaders()
                    && !hasRunningLoaders(activity.getSupportFragmentManager().getFragments()))
                    && shadowOf(Looper.getMainLooper()).isIdle()) return;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    private static boolean hasRunningLoaders(List<android.support.v4.app.Fragment> fragments) {
        for (android.support.v4.app.Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded() && (fragment.getLoaderManager().hasRunningLoaders()
                    || hasRunningLoaders(fragment.getChildFragmentManager().getFragments()))) return true;
        }
        return false;
    }

    /** The visible texts below a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the view and chooses the item from the menu (dialog) that opens. */
    public static void chooseFromLongPressMenu(FragmentActivity activity, int viewId, String item) throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(viewId).performLongClick();
        if (ShadowDialog.getLatestDialog() == before) throw new AssertionError("no menu");
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
            if (item.equals(titles.get(i))) items.performItemClick(items.getChildAt(i), i, i);
        }
        if (!titles.contains(item)) throw new AssertionError(item + " not in " + titles);
        idle(activity);
    }
}
