package galvivex.aleph.weather.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.Place;

/** Runs the app's IntentServices as Android would, collects what they broadcast and counts what they stored. */
public final class IntentServices {
    private IntentServices() {
    }

    /** Creates the service, hands it the intent and waits (bounded) for its worker thread to stop it. */
    public static <T extends IntentService> T run(Class<T> service, Intent intent) throws InterruptedException {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        for (int i = 0; i < 1200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(service.getSimpleName() + " finished its intent", shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return controller.get();
    }

    /** Runs the service the app asked Android to start last (startService / startForegroundService). */
    public static IntentService runStarted(Class<? extends IntentService> service) throws InterruptedException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("the app started " + service.getSimpleName(), started != null
                && started.getComponent().getClassName().equals(service.getName()));
        return run(service, started);
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        for (Intent intent : shadowOf((android.app.Application) app).getBroadcastIntents())
            if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    /** The daily rows stored for the place, of every source and time, as weather_daily lists them. */
    public static int dailyRows(Place place) {
        Context app = RuntimeEnvironment.getApplication();
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_daily"), null, null,
                new String[]{Integer.toString(place.getId()), "0", Long.toString(Long.MAX_VALUE), "", ""}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
