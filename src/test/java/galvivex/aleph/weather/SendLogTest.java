/*
 * Holds two Robolectric tests. The first opens the SendLog screen, clicks its send button and
 * follows the started mail intent to a log file whose opening text is checked. The second checks
 * that WeatherApplication.logError writes one error-level device-log entry carrying both the
 * message and the throwable's text.
 */
package galvivex.aleph.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    @Test
    public void sendWritesTheLogFileAndHandsItToAMailApp() throws Exception {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.checkPermissions(); // as ThemeHelper does on start
        SendLog screen = Robolectric.buildActivity(SendLog.class).setup().get();

        screen.findViewById(R.id.sendlog_send).performClick();

        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The EXTRA_STREAM URI is read as a file path, so the log is opened straight from the file
        // system the test runs on.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("Android version: "));
        // Clicking send is also expected to finish the screen, not only to start the mail
        // activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAppsOwnErrorsGoToTheDeviceLog() {
        WeatherApplication.logError("SendLogTest", "boom", new RuntimeException("why"));
        // ShadowLog keeps entries per tag. The match needs a single entry that is ERROR level and
        // holds both "boom" and the exception's "why".
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("SendLogTest").stream()
                .anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.contains("boom") && l.msg.contains("why")));
    }
}
