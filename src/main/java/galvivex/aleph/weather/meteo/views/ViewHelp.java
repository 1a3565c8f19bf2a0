/*
 * Shows the app's bundled HTML help in a WebView, starting at a page named by the "link" extra or
 * at index.html. The current URL is tracked and saved so the same page reloads after recreation.
 * mailto links go to another app, and a "close" link ends the activity.
 */
package galvivex.aleph.weather.meteo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import galvivex.aleph.weather.R;

public class ViewHelp extends Activity {

    private String currentUrl = null;

    @Override
    public void onBackPressed() {
        WebView webview = findViewById(R.id.vh_wv_help);
        if (webview.canGoBack())
            webview.goBack();
        else super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, "ViewHelp", false, true, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_help);
        WebView webview;

        if (savedInstanceState != null) {
            // A saved URL is already absolute and takes priority over the intent extra.
            this.currentUrl = savedInstanceState.getString("link");
        } else {
            // Get the Intent that started this activity and extract the string
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            if ((this.currentUrl == null) && (extras != null)) {
                // The "link" extra is a path relative to the html asset folder.
                this.currentUrl = "file:///android_asset/html/" + extras.getString("link");
            }
        }

        if (this.currentUrl == null) this.currentUrl = "file:///android_asset/html/index.html";

        webview = findViewById(R.id.vh_wv_help);
        // Without the WebView in the layout the activity ends at once.
        if (webview == null) {
            finish();
            return;
        }
        try {
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setBuiltInZoomControls(true);
            // Zoom stays enabled but the on-screen controls are hidden on API 11 and above; a
            // missing method is caught and printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webview.getSettings().setDisplayZoomControls(false);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each non-mailto URL, including the close link, becomes currentUrl, which
                // onSaveInstanceState stores.
                if (!url.startsWith("mailto:")) currentUrl = url;
                if (url.startsWith("mailto:")) {
                    // Hands mailto links to another app; returning true stops the WebView from
                    // loading them.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(sendIntent);
                    return true;
                } else {
                    if (url.equals("file:///android_asset/html/close")) {
                        finish();
                        return true;
                    } else {
                        // Any link except the index clears the back history first, which shortens
                        // how far back can step.
                        if (!url.equals("file:///android_asset/html/index.html"))
                            view.clearHistory();
                    }
                }
                // false lets the WebView load the URL itself.
                return false;
            }
        });
        webview.loadUrl(this.currentUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key onCreate reads when restoring.
        outState.putString("link", currentUrl);
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            Log.d("ViewHelp", "the illegal state exception");
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
