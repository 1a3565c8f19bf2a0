/*
 * Shows the page named by the launching intent's data URI in a full-window WebView with network
 * loads, JavaScript and form saving disabled. With network loads blocked, only content that needs
 * no network renders. ViewerChromeClient keeps the window progress bar and title in step with the
 * page. Cookies are synced between resume and stop, and the page state is saved and restored when
 * the activity is recreated.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class HTMLViewerActivity extends Activity {

	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(this);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
        webView = new WebView(this);
        setContentView(webView);
        webView.setWebChromeClient(new ViewerChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
    	webSettings.setSavePassword(false);
    	webSettings.setSaveFormData(false);
    	webSettings.setBlockNetworkLoads(true);
    	webSettings.setJavaScriptEnabled(false);
        
        // A restored state takes the place of reloading the intent URI.
        if(savedInstanceState !=null)
        	webView.restoreState(savedInstanceState);
        else {
    		final Intent intent = getIntent();
            if(intent.getData()!=null) {
            	Uri u = intent.getData();
            	webView.loadUrl(u.toString());
            }
        }
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	@Override
	protected void onStop() {
		super.onStop();
		CookieSyncManager.getInstance().stopSync();
        webView.stopLoading();
	}
	class ViewerChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // The window progress scale runs from 0 to 10000, so a WebView progress of 42 becomes
            // 4200.
            HTMLViewerActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
        	// Cookies are flushed once a page has finished loading.
        	if (progress == 100)
        		CookieSyncManager.getInstance().sync();
        }
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            HTMLViewerActivity.this.setTitle(title);
        }
    }
}
