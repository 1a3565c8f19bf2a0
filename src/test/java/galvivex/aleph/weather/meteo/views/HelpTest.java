/*
 * Checks the help pages: ViewHelp loads bundled HTML assets into a WebView, and HTMLViewerActivity
 * renders a page handed over in an intent. asset turns a loaded asset URL back into file content,
 * so a URL can be checked against what the page holds. shownUrl reads the last URL loaded into the
 * help WebView through its shadow. The tests cover the main menu's help item for each content
 * view, the index page and its links, how the WebView client routes mail, close and page links,
 * state restore, and the viewer's settings.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;

/** The help pages (ViewHelp, HTMLViewerActivity) and the help item of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String asset(String url) throws Exception {
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String shownUrl(ViewHelp help) {
        return shadowOf((WebView) help.findViewById(R.id.vh_wv_help)).getLastLoadedUrl();
    }

    @Test
    public void helpItemOfEachContentViewOpensItsPage() throws Exception {
        TestSupport.addPlace(app, "Home", 50.08, 14.42);
        // Each row holds a content type, the page its help item must load, and the heading that
        // page must contain.
        String[][] views = {{"WEATHER_VERTICAL_LIST", "vl_desc.html", "Vertical list"},
                {"WEATHER_COMPARE_TABLE", "cv_desc.html", "Compare table"}, {"WEATHER_METEOGRAM", "chart_daily_hourly.html", "Charts"}};
        for (String[] view : views) {
            // The content_type extra chooses which view the main screen opens, so each row gets
            // its own screen.
            AppView_TopInfoPanel panel = AppViews.openMainScreen(new Intent().putExtra("content_type", view[0]), "Home").get();
            panel.showMenu();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The item at position 3 must be Help; the click passes a freshly built row view, as
            // the adapter would.
            assertEquals("Help", menu.getAdapter().getItem(3));
            menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);

            ViewHelp help = Robolectric.buildActivity(ViewHelp.class, shadowOf(panel).getNextStartedActivity()).setup().get();
            assertEquals("file:///android_asset/html/" + view[1], shownUrl(help));
            // Matching the heading ties the loaded URL to the right page content, not just to an
            // existing file.
            assertTrue(view[1], asset(shownUrl(help)).contains("<h2>" + view[2] + "</h2>"));
        }
    }

    @Test
    public void withoutALinkTheContentsShowAndTheirLinksExist() throws Exception {
        // Without a link extra the screen falls back to index.html.
        ViewHelp help = Robolectric.buildActivity(ViewHelp.class, new Intent(app, ViewHelp.class)).setup().get();
        assertEquals("file:///android_asset/html/index.html", shownUrl(help));
        String index = asset(shownUrl(help));
        // Only double-quoted names of lowercase letters and underscores ending in .html match; for
        // example, href="vl_desc.html" yields vl_desc.html, while names with digits, hyphens or
        // folders are skipped.
        java.util.regex.Matcher links = java.util.regex.Pattern.compile("href=\"([a-z_]+\\.html)\"").matcher(index);
        int count = 0;
        while (links.find()) {
            // The content is discarded; opening the asset throws for a missing file and so fails
            // the test.
            asset("file:///android_asset/html/" + links.group(1));
            count++;
        }
        assertTrue(count >= 3);
    }

    @Test
    public void closeLinkEndsTheScreenAndMailLinksGoOut() {
        ViewHelp help = Robolectric.buildActivity(ViewHelp.class,
                new Intent(app, ViewHelp.class).putExtra("link", "vl_desc.html")).setup().get();
        WebView web = help.findViewById(R.id.vh_wv_help);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning true means the client handles the mailto link itself by starting an
        // ACTION_VIEW intent with the same Uri, and the help screen stays open.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:someone@example.org"));
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:someone@example.org"), mail.getData());
        assertFalse(help.isFinishing());

        // False hands other asset pages back to the WebView to load in place.
        assertFalse("other pages load in place", client.shouldOverrideUrlLoading(web, "file:///android_asset/html/cv_desc.html"));
        // The html/close URL is handled by finishing the activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/html/close"));
        assertTrue(help.isFinishing());
    }

    @Test
    public void aRecreatedScreenReopensTheLastPage() {
        ActivityController<ViewHelp> first = Robolectric.buildActivity(ViewHelp.class,
                new Intent(app, ViewHelp.class).putExtra("link", "vl_desc.html")).setup();
        WebView web = first.get().findViewById(R.id.vh_wv_help);
        // Following a link through the client makes cv_desc.html the current page that the saved
        // state records.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/cv_desc.html");
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        ViewHelp again = Robolectric.buildActivity(ViewHelp.class,
                new Intent(app, ViewHelp.class).putExtra("link", "vl_desc.html")).setup(state).get();
        assertEquals("file:///android_asset/html/cv_desc.html", shownUrl(again));
    }

    @Test
    public void htmlViewerShowsTheDocumentAnAppHandsItWithNetworkAndScriptsOff() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///android_asset/html/index.html"), "text/html");
        // setPackage limits resolution to this app's activities, so the viewer found must be its
        // own.
        view.setPackage(app.getPackageName());
        android.content.pm.ActivityInfo viewerInfo = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(HTMLViewerActivity.class.getName(), viewerInfo.name);
        assertTrue("other apps can hand it a page", viewerInfo.exported);
        HTMLViewerActivity viewer = Robolectric.buildActivity(HTMLViewerActivity.class, view).setup().get();
        // The WebView is read as the first child of the content root.
        WebView web = (WebView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/html/index.html", shadowOf(web).getLastLoadedUrl());
        // Network loads are blocked and JavaScript is off for a handed-over page.
        assertTrue(web.getSettings().getBlockNetworkLoads());
        assertFalse(web.getSettings().getJavaScriptEnabled());
    }
}
