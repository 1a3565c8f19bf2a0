package galvivex.aleph.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.EnumSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;

/** The launcher's side for the widget tests: binds widgets as the manifest declares them and runs the app's update requests. */
public final class WidgetConfigHost {
    private WidgetConfigHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    /** A place with weather fetched from the replacement server (OWM), stored as an update stores it. */
    static Place placeWithWeather(String name, double lat, double lon) throws Exception {
        TestSupport.server();
        Place place = TestSupport.addPlace(app(), name, lat, lon);
        new MeteoProviderManager(app(), EnumSet.of(WeatherProvider.OWM)).runUpdate(place.getId(), null, EnumSet.of(UpdateUtils.UpdateFlag.MANUAL_UPDATE));
        // the update LocationAdd asks for is done above (one source): its request is dropped
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        return place;
    }

    /** Installs the provider with its appwidget-provider xml (minWidth, configure) and binds a new widget id to it. */
    public static int bind(int widgetId, Class<? extends AppWidgetProvider> provider, int xml) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        XmlResourceParser parser = app().getResources().getXml(xml);
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        String ns = "http://schemas.android.com/apk/res/android";
        info.minWidth = (int) Float.parseFloat(parser.getAttributeValue(ns, "minWidth").replaceAll("[a-z]", ""));
        info.configure = new ComponentName(app().getPackageName(), parser.getAttributeValue(ns, "configure"));
        shadowOf(manager()).addInstalledProvider(info);
        shadowOf(manager()).bindAppWidgetId(widgetId, info.provider);
        return widgetId;
    }

    /** The intent a launcher sends to the provider's configure activity for a new widget id. */
    public static Intent configureIntent(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setComponent(manager().getAppWidgetInfo(widgetId).configure);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return intent;
    }

    /** Opens the provider's configure activity with the launcher's intent for a new widget id, checking it is the expected screen. */
    public static <T extends Activity> T openConfiguration(Class<T> screen, int widgetId) {
        Intent intent = configureIntent(widgetId);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a choice row of a configuration screen and picks the item at index in the list dialog it opens. */
    public static void choose(Activity screen, int rowId, int index) {
        screen.findViewById(rowId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The item factory a collection widget's adapter gets from its RemoteViewsService, filled as the adapter fills it. */
    static RemoteViewsService.RemoteViewsFactory items(Class<? extends RemoteViewsService> service, Intent adapter) {
        RemoteViewsService.RemoteViewsFactory items = Robolectric.buildService(service, adapter).create().get().onGetViewFactory(adapter);
        items.onCreate();
        items.onDataSetChanged();
        return items;
    }

    /** Every text shown in the factory's item at position, joined by "|". */
    static String itemTexts(RemoteViewsService.RemoteViewsFactory items, int position) {
        return texts(items.getViewAt(position).apply(app(), new FrameLayout(app())));
    }

    /** A tap on an item of a collection widget, as its fill-in intent reaches the provider (-1: the last item); returns the activity started. */
    static Intent tapItem(AppWidgetProvider provider, String action, int placeId, int item, int widgetId) {
        Intent tap = new Intent(app(), provider.getClass()).setAction(action).putExtra("location_id", placeId).putExtra(action, item);
        if (item < 0) tap.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        provider.onReceive(app(), tap);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Runs every UpdaterData request started so far, as the service would (on its worker thread). */
    public static int runUpdates() throws Exception {
        int n = 0;
        Intent intent;
        Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!UpdaterData.class.getName().equals(intent.getComponent().getClassName())) continue;
            UpdaterData service = Robolectric.buildService(UpdaterData.class, intent).create().get();
            handle.invoke(service, intent);
            n++;
        }
        return n;
    }

    /** The broadcast the host sends to a provider, delivered to it as the system would. */
    static void broadcast(AppWidgetProvider provider, String action, int widgetId, android.os.Bundle options) {
        Intent intent = new Intent(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        if (options != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        provider.onReceive(app(), intent);
    }

    /** The stored row of a widget as the app reads it back (widget_get_info), or null when there is none. */
    static android.content.ContentValues storedWidget(int widgetId) {
        try (android.database.Cursor c = app().getContentResolver().query(android.net.Uri.withAppendedPath(
                galvivex.aleph.weather.content_providers.DBContentProvider.contentUri, "widget_get_info"), null, "id=?",
                new String[] { Integer.toString(widgetId) }, null)) {
            if (c == null || !c.moveToFirst()) return null;
            do {
                if (c.getInt(c.getColumnIndex("_id")) == widgetId) {
                    android.content.ContentValues row = new android.content.ContentValues();
                    android.database.DatabaseUtils.cursorRowToContentValues(c, row);
                    return row;
                }
            } while (c.moveToNext());
            return null;
        }
    }

    /** Every text shown in a drawn widget view, joined by "|". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
