/*
 * Drives a full launch for inspection instead of asserting. It starts the replacement weather
 * server unless a URL is already set, builds the activity named by the package's launch intent,
 * and then builds each activity that the last one started, idling each until its loaders are done.
 * The last screen's visible texts are printed, along with any dialog still showing and the latest
 * toast. Its decor view is then drawn at 1080×1920 into target/start.png.
 */
package galvivex.aleph.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not part of the test run): launches the app as Android's launcher would,
 * follows the activity StartUP opens, prints the screen's visible texts and writes
 * target/start.png. Extras come from -Dcontent_type=... and -Dlocation_id=... The weather services are
 * answered by the replacement server in stubs/ (started here unless -Dweather.server is given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        weatherserver.WeatherServer server = null;
        // The weather.server property is both input and output. When it is unset, a server is
        // started on port 0 (any free port) and its URL is stored in the property, and only that
        // server is stopped at the end.
        if (System.getProperty("weather.server") == null) {
            server = weatherserver.WeatherServer.start(0);
            System.setProperty("weather.server", server.url());
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("content_type") != null) launch.putExtra("content_type", System.getProperty("content_type"));
        // location_id is parsed as an int, so a non-numeric value throws NumberFormatException
        // before any activity is built.
        if (System.getProperty("location_id") != null) launch.putExtra("location_id", Integer.parseInt(System.getProperty("location_id")));
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity shown = start;
        // An intent without a component, such as an implicit one, ends the walk. The last activity
        // built then stays as the one shown.
        while (next != null && next.getComponent() != null) {
            System.out.println("opened: " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            idleUntilLoaded(shown);
            next = shadowOf(shown).getNextStartedActivity();
        }
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // A dialog draws in its own window, outside the activity's decor view, so its texts are
        // printed separately.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView());
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // The view is measured exactly and laid out at the bitmap's 1080×1920 size, so the picture
        // does not depend on the size the window happened to have.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target/ does not exist
        // there, FileOutputStream throws and no picture is written.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        if (server != null) server.stop();
    }

    /** Runs the main looper until the activity's and its fragments' loaders (background threads) have delivered. */
    private static void idleUntilLoaded(Activity activity) throws InterruptedException {
        // The deadline is 10 s. After it, the method returns quietly even if loaders are still
        // running, so a stuck loader only leaves the screen half-filled.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!(activity instanceof android.support.v4.app.FragmentActivity)
                    || !loading(((android.support.v4.app.FragmentActivity) activity).getSupportLoaderManager(),
                    ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())) return;
            // The 5 ms sleep gives loader threads time to post their results before the main
            // looper is idled again.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    private static boolean loading(android.support.v4.app.LoaderManager loaders, java.util.List<android.support.v4.app.Fragment> fragments) {
        // Loading counts as unfinished if this manager has running loaders or the main looper
        // still has queued work. Added child fragments are then checked the same way, recursively;
        // null slots in the fragment list are skipped.
        if (loaders.hasRunningLoaders() || !shadowOf(Looper.getMainLooper()).isIdle()) return true;
        for (android.support.v4.app.Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()
                    && loading(fragment.getLoaderManager(), fragment.getChildFragmentManager().getFragments())) return true;
        }
        return false;
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree, and empty
        // TextViews print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
