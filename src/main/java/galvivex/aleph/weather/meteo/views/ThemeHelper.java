package galvivex.aleph.weather.meteo.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment;
import galvivex.aleph.weather.meteo.views.compare.MapFragment;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.other.AppDefaults;
import galvivex.aleph.weather.other.ChangesDialog;
import galvivex.aleph.weather.services.MapFilesOps;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.BitmapUtils;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Base activity for the weather views.
 * <li>Appearance (theme, background of screens, main menu, banners)
 * <li>Basic service (loaders, billing, rewarded ads)
 */
public abstract class ThemeHelper extends FragmentActivity implements
        LoaderManager.LoaderCallbacks, PurchasesUpdatedListener,
        RewardedVideoAdListener, CountProvider, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static, so numbering continues across every instance in the process: each onCreate takes
     * four ids, so the first instance gets 100 to 103 and the next one 104 to 107.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(100);
    /**
     * Relative folder for optional user icons, always joined after the external storage root and
     * WeatherImageCache.appDataPath; loadMenuImages and loadButtonImage look for "<name>.png"
     * files here.
     */
    public static final String APP_ICONS_PATH = "custom" + File.separator + "app_icons";
    /**
     * The last* fields snapshot the appearance when settings are first built; later rebuilds in
     * currentSettings compare against them, and any difference restarts the app.
     */
    private int lastIconsetColor;
    private String lastInterfaceStyle;
    private String lastBackgroundTheme;
    private Locale lastLocale;
    private Typeface lastTypeface;
    private double lastFontScale;
    /**
     * Starts true so the first currentSettings call builds the settings; onPause sets it again so
     * the next resume rereads preferences.
     */
    private boolean settingsStale = true;

    /**
     * Only read, never reassigned: onCreate passes it to applyTheme as the fullscreen flag, and
     * onResume checks it before calling applyFullscreen.
     */
    private boolean applyThemeOnResume = true;

    /**
     * Set by loadMenuImages: true only when a readable currinfo.png was found and applied.
     */
    protected boolean currentIconLoaded = false;

    /**
     * Zero until onCreate takes them from getCount; onCursorLoaded and onCreateLoader tell loaders
     * apart only by comparing against these four ids.
     */
    private int settingsLoaderId, dateLoaderId;
    protected int extendedLoaderId, locationsLoaderId;
    protected Place currentPlace = null;
    protected Station location = null;
    /**
     * -1.0 marks "no position"; when the latitude is set, the locations loader starts from that
     * position rather than a location id, and onCreateLoader resets both to -1.0 after one use.
     */
    protected double pendingLatitude = -1.0, pendingLongitude = -1.0;
    /**
     * Handed to restartLoader for the locations loader in applyBackground; onCreateLoader reads
     * the keys "startid", "nlocations" and "nextprev" from it, and null is accepted.
     */
    protected Bundle loaderArgs = null; // for the locations list only
    protected AppSettings appSettings = null;
    /**
     * prefsPending is cleared when the preferences entry is chosen from the menu.
     */
    protected boolean bannerShown = false, prefsPending = false;
    ChangesDialog changesDialog = null;
    /**
     * Set in onStart after an upgrade from a version code below a fixed threshold; onResume then
     * runs OptimizeTask, which clears it.
     */
    protected boolean whatsNewPending = false;
    protected String sourceName = "";
    /**
     * The single fragment placed in tb_fl_content; switchFragment keeps, removes or replaces it,
     * and onDestroy removes it.
     */
    protected Fragment contentFragment = null;
    /**
     * Picks which fragment switchFragment builds and which old fragment it may keep.
     */
    protected ViewType viewType = ViewType.WEATHER_VERTICAL_LIST;
    /**
     * Bitmap for the WOOD or CUSTOM backgrounds; its bitmap is recycled and the field nulled in
     * onPause, on a background theme change and before each reload.
     */
    private BitmapDrawable backgroundDrawable = null;
    /**
     * Path the CUSTOM drawable was loaded from, compared in applyBackground to skip reloading the
     * same picture.
     */
    private String backgroundPath = "";

    /**
     * Fragments implementing ItemHolder report one of these through getViewState, which
     * switchFragment compares with viewType.
     */
    public enum ViewType {
        NONE, CUSTOM, WEATHER_VERTICAL_LIST, WEATHER_COMPARE_TABLE, WEATHER_METEOGRAM, WEATHER_MAP,
        WEATHER_EXT_VERTICAL, EXTINFO_MAIN, WEATHER_LOCATIONS_LIST
    }

    /**
     * Allocates a unique id, used for the loaders of this activity.
     */
    @Override
    public int getCount() {
        // getAndIncrement returns the current value and then adds one atomically, so concurrent
        // callers never receive the same id.
        return idCounter.getAndIncrement();
    }

    /**
     * Applies the device theme. Must be called before the activity is drawn.
     */
    public static void applyTheme(Activity activity, String tag,
                                  boolean isTransparentTheme, boolean fullscreen, boolean disallowContent) {
        // Chooses among three tiers: device default themes from API 14, Holo themes below that,
        // and legacy themes only when setTheme throws. Worked case: transparent, content allowed,
        // fullscreen, on API 21 gives Theme_DeviceDefault_Wallpaper_NoTitleBar and then
        // applyFullscreen. In the plain branch, with content allowed and not transparent,
        // fullscreen is expressed by the theme itself and applyFullscreen is not called. It must
        // run before the activity's views are created, as onCreate does by calling it before
        // super.onCreate.
        try {

            if (Build.VERSION.SDK_INT >= 14) {

                // A transparent theme shows the wallpaper; disallowContent keeps the title bar
                // variant.
                if (isTransparentTheme) {

                    activity.setTheme(disallowContent ? android.R.style.Theme_DeviceDefault_Wallpaper
                            : android.R.style.Theme_DeviceDefault_Wallpaper_NoTitleBar);

                    if (!fullscreen)
                        return;

                    applyFullscreen(activity, tag);

                } else if (disallowContent) {

                    activity.setTheme(android.R.style.Theme_DeviceDefault);

                    if (!fullscreen)
                        return;

                    applyFullscreen(activity, tag);

                } else

                    activity.setTheme(fullscreen ? android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
                            : android.R.style.Theme_DeviceDefault_NoActionBar);


                // The early return skips the legacy block below, which therefore runs only after
                // an exception was caught.
                return;

            }

            // Holo themes below API 14
            if (isTransparentTheme) {

                // Below API 14, none of the Holo choices call applyFullscreen; only the plain
                // branch gets fullscreen, through its theme.
                activity.setTheme(disallowContent ? android.R.style.Theme_Holo_Wallpaper
                        : android.R.style.Theme_Holo_Wallpaper_NoTitleBar);

            } else if (disallowContent) {

                activity.setTheme(android.R.style.Theme_Holo);

            } else

                activity.setTheme(fullscreen ? android.R.style.Theme_Holo_NoActionBar_Fullscreen
                        : android.R.style.Theme_Holo_NoActionBar);


            return;

        } catch (Throwable e) {
            // Logged and then the legacy themes are tried.
            WeatherApplication.logError(tag, "theme1", e);
        }

        // Legacy fallback with the same three-way choice as above.
        try {

            // Fallback to the legacy themes
            if (isTransparentTheme) {

                activity.setTheme(disallowContent ? android.R.style.Theme_Wallpaper
                        : android.R.style.Theme_Wallpaper_NoTitleBar);

            } else if (disallowContent) {

                activity.setTheme(android.R.style.Theme_Black);

            } else

                activity.setTheme(fullscreen ? android.R.style.Theme_NoTitleBar_Fullscreen
                        : android.R.style.Theme_NoTitleBar);

        } catch (Throwable e) {
            WeatherApplication.logError(tag, "theme2", e);
            // Last resort; if this setTheme also throws, the exception reaches the caller.
            activity.setTheme(android.R.style.Theme_Black);
        }
    }

    /**
     * Shows or hides the copyrights text field.
     */
    public static void setCopyrightsVisible(Activity activity, boolean visible) {
        // Acts only when the activity is a ThemeHelper, and only when the layout contains
        // mbb_copyrights_bottom; GONE also removes the field's space from the layout.
        try {

            if (activity instanceof ThemeHelper) {

                TextView tvCopyrights = activity.findViewById(
                        R.id.mbb_copyrights_bottom);

                if (tvCopyrights != null)
                    tvCopyrights.setVisibility(visible ? View.VISIBLE : View.GONE);

            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "cv", e);
        }
    }


    /**
     * Cleans up the copyrights text field.
     */
    public static synchronized void clearCopyrights(Activity activity) {
        // Static synchronized, so it locks the class object, the same lock updatePoweredBy takes,
        // which keeps a clear from interleaving with an append.
        try {
            if (activity instanceof ThemeHelper) {

                TextView tvCopyrights = activity.findViewById(
                        R.id.mbb_copyrights_bottom);

                if (tvCopyrights != null)
                    tvCopyrights.setText("");

            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "cc", e);
        }
    }

    /**
     * Adds the credit of the given data source to the copyrights text field.
     */
    public static synchronized void updatePoweredBy(WeatherApplication application,
                                                    Activity activity, int sourceID) {
        // AUTO is skipped, as is a null activity; the source credit is appended only for a
        // concrete source id.
        if (sourceID == WeatherProvider.AUTO.getId() || activity == null)
                return;

        try {

            if (activity instanceof ThemeHelper) {

                TextView tvCopyrights = activity.findViewById(
                        R.id.mbb_copyrights_bottom);
                if (tvCopyrights == null)
                    return;

                // Builds the credit line incrementally. Trace: the text is empty, sourceName is
                // "A" and the credit for sourceID is "B", so it becomes "Powered by A" and then
                // "Powered by A, B". A second call with the same source finds "B" already
                // contained, leaves changed false and does not touch the view.
                String format = WeatherFormatter.sourceCredit(sourceID, true);
                String newText = tvCopyrights.getText().toString();
                String sourceName = ((ThemeHelper)activity).sourceName;
                boolean changed = false;

                // The activity's own source name seeds an empty field, so it always comes first in
                // the list.
                if (newText.length() == 0 && sourceName.length() > 0) {
                    newText = "Powered by " + sourceName;
                    changed = true;
                }

                if (!newText.contains(format)) {
                    newText = newText + (newText.length() == 0 ? "Powered by " : ", ") + format;
                    changed = true;
                }

                // Color and typeface are set only when the text changed; appSettings must already
                // be loaded or the resulting exception is logged under "cu".
                if (changed) {
                    tvCopyrights.setText(newText);
                    tvCopyrights.setTextColor(((ThemeHelper)activity).appSettings.colorAppText);

                    // The typeface is replaced only when it differs by identity from the
                    // application's current one.
                    if (application != null && (tvCopyrights.getTypeface() == null ||
                            tvCopyrights.getTypeface() != application.getHelper().getTypeface()))
                        tvCopyrights.setTypeface(application.getHelper().getTypeface());
                }
            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "cu", e);
        }
    }

    /**
     * Runs in two phases: keep or remove the old fragment, then build and commit the new one. The
     * old one is kept only when both it and viewType are WEATHER_MAP, or both are
     * WEATHER_LOCATIONS_LIST; in that case pendingLocationsFr only moves it to the default
     * location. Any other combination removes it first, so exactly one content fragment remains.
     */
    protected static void switchFragment(ThemeHelper instanceActivity, boolean allowContent, boolean pendingLocationsFr) {
        final FragmentManager fm = instanceActivity.getSupportFragmentManager();

        /*
         * Keeps the current map or locations fragment if the same view is selected,
         * else removes the old fragment
         */
        if (instanceActivity.contentFragment != null)
            try {

                // The content fragment must implement ItemHolder; if the cast fails, the error is
                // logged, the old fragment stays in place, and the build phase below then chooses
                // the locations list.
                ItemHolder fragmentPage = (ItemHolder)instanceActivity.contentFragment;
                ViewType viewState = fragmentPage.getViewState();

                if ((viewState.equals(ViewType.WEATHER_MAP)
                        && instanceActivity.viewType.equals(ViewType.WEATHER_MAP)) ||
                        (viewState.equals(ViewType.WEATHER_LOCATIONS_LIST)
                                && instanceActivity.viewType.equals(ViewType.WEATHER_LOCATIONS_LIST)) ) {
                    // An early return here means no new transaction is made, so map state or list
                    // scroll survives reselecting the same view.
                    if (pendingLocationsFr)
                        fragmentPage.setIndex(instanceActivity.appSettings.defaultLocation);
                    // The same map or list stays as it is (a new one would be the locations list).
                    return;
                } else {

                    // commitAllowingStateLoss lets this run even after the activity state was
                    // saved; the field is nulled so the build phase sees no current fragment.
                    fm.beginTransaction().remove(instanceActivity.contentFragment).commitAllowingStateLoss();
                    // When a map is left and the shared preference prefs_map_clear_on_exit is
                    // true, the MapFilesOps service is started to clear the map files.
                    instanceActivity.contentFragment = null;

                    // Clears the map files on exit if so configured
                    if (viewState.equals(ViewType.WEATHER_MAP))

                        if (instanceActivity.getApplicationContext().getSharedPreferences(
                                "galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).
                                getBoolean(instanceActivity.getApplicationContext().getString(
                                        R.string.prefs_map_clear_on_exit), false))

                            instanceActivity.getApplicationContext().startService(
                                    new Intent(instanceActivity.getApplicationContext(), MapFilesOps.class));
                }

            } catch (Throwable e) {
                WeatherApplication.logError("GMV", "sf1", e);
            }

        // currentSettings may finish this activity and start StartUP if the appearance changed;
        // the transaction below still runs on the finishing instance.
        AppSettings preferences = instanceActivity.currentSettings();
        Fragment contentFragment;

        /*
         * Create the new fragment
         */
        try {

            final FragmentTransaction ft = fm.beginTransaction();

            // Not added to the back stack, so the back key leaves the activity instead of
            // returning to the previous view.
            ft.disallowAddToBackStack();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);

            // The locations list is used whenever a fragment is still set or no default location
            // exists (-1). Otherwise the choice goes by viewType: MAP gives MapFragment,
            // EXT_VERTICAL gives WeatherExtendedFragment, LOCATIONS_LIST gives the list, and any
            // other type gives CustomViewFragment. For COMPARE_TABLE with allowContent true the
            // arguments are CURRENT, COMPARE_TABLE and NONE; with allowContent false they are
            // DAY_DAILY, COMPARE_TABLE and V_EXTINFO. METEOGRAM always gets METEOGRAM as both
            // frames, and types with no frame case of their own also fall to METEOGRAM as the main
            // frame.
            contentFragment = instanceActivity.contentFragment == null && preferences.defaultLocation != -1
                    ? instanceActivity.viewType.equals(ViewType.WEATHER_MAP) ?
                    MapFragment.newInstance(preferences.defaultLocation, false)
                    : instanceActivity.viewType.equals(ViewType.WEATHER_EXT_VERTICAL)
                            ? WeatherExtendedFragment.newCurrentInstance(preferences.defaultLocation)
                            : instanceActivity.viewType.equals(ViewType.WEATHER_LOCATIONS_LIST) ?
                                    LocationsListFragment.newInstance(-1)
                                    : CustomViewFragment.newInstance(preferences.defaultLocation, 0L,
                    (!allowContent ? DBContentProvider.InfoType.DAY_DAILY : DBContentProvider.InfoType.CURRENT)
                            .ordinal(),
                    instanceActivity.viewType.equals(ViewType.WEATHER_VERTICAL_LIST)
                            ? CustomViewFragment.FrameType.V_LIST :
                            (instanceActivity.viewType.equals(ViewType.WEATHER_EXT_VERTICAL)
                                    ? CustomViewFragment.FrameType.V_EXTINFO : (instanceActivity.viewType.equals(ViewType.WEATHER_COMPARE_TABLE)
                                    ? CustomViewFragment.FrameType.COMPARE_TABLE : CustomViewFragment.FrameType.METEOGRAM)),
                    instanceActivity.viewType.equals(ViewType.WEATHER_METEOGRAM) ||
                            allowContent ? (instanceActivity.viewType.equals(ViewType.WEATHER_METEOGRAM)
                    ? CustomViewFragment.FrameType.METEOGRAM : CustomViewFragment.FrameType.NONE)
                    : CustomViewFragment.FrameType.V_EXTINFO)
            : LocationsListFragment.newInstance(-1);

            // The assignment inside the call stores the new fragment in the field; its tag carries
            // the default location id, for example "frg_7" or "frg_-1".
            ft.replace(R.id.tb_fl_content,
                    instanceActivity.contentFragment = contentFragment, "frg_" + Integer.toString(preferences.defaultLocation));

            ft.commitAllowingStateLoss();

            // Executes the replace at once, so the new fragment is attached before this method
            // returns.
            fm.executePendingTransactions();

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "sf2", e);
        }
    }

    /**
     * Below API 16 the window flag is used; from 16 the system UI visibility flag hides the status
     * bar. Failures are only logged under the caller's tag. The menu's dismiss listener and
     * onResume call it again.
     */
    private static void applyFullscreen(Activity activity, String tag) {
        try {
            if (Build.VERSION.SDK_INT < 16)
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else // hide the status bar
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);

        } catch (Throwable e) {
            WeatherApplication.logError(tag, "hsb", e);
        }
    }

    /**
     * Called by the billing library after a purchase flow, and directly from
     * onBillingSetupFinished with the result of queryPurchases; both paths end in the same banner
     * decision.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

        try {

            // Without a ready connection, ads are enabled and message 3 asks the handler to load
            // the banner.
            if (!billingReady) {

                adsDisabled = false;

                messageHandler.sendMessage(messageHandler.obtainMessage(3));
                return;
            }

            // Success case
            if (responseCode == 0 && purchases != null) {

                // Response code 0 is the billing library's OK code; any other code, or a null
                // list, skips this block and changes nothing.
                boolean adFreeSucceeded = false;

                for (Purchase purchase : purchases) {
                    if (purchase == null)
                        continue;

                    // Null entries are skipped; only the ad-removal SKU counts, and the loop stops
                    // at the first match.
                    if (purchase.getSku().equals("galvivex.aleph.weather.adbanner_remove")) {

                        // The thank-you toast appears only when the purchase was started from the
                        // menu, not when existing purchases are re-queried on resume.
                        if (purchasePending)
                            Toast.makeText(this, getString(R.string.text_Thank_you),
                                    Toast.LENGTH_LONG).show();

                        adFreeSucceeded = true;
                        break;
                    }
                }

                purchasePending = false;

                // The previous state is kept so the banner is touched only on a real change, or
                // when the view does not match the state.
                boolean lastAdsDisabled = adsDisabled;

                // Outside the rewarded ad-free period the purchase decides
                if (isAdExpired()) {

                    // Reached when outside the four-hour rewarded window. A purchase stores
                    // Long.MAX_VALUE, which lies in the future, so isAdExpired stays true and
                    // every later query re-decides from the purchase; no purchase stores 1, which
                    // is far more than four hours in the past. Inside a rewarded window the else
                    // branch keeps ads disabled whatever was bought.
                    long newAdFreeUntil = adFreeUntil;

                    adFreeUntil = adFreeSucceeded ? Long.MAX_VALUE : 1;

                    // Write only if a change took place
                    if (adFreeUntil != newAdFreeUntil)
                        saveAdFreeTime();

                    adsDisabled = adFreeSucceeded;
                } else
                    adsDisabled = true;

                // Four cases: newly disabled removes the banner, newly enabled posts a load,
                // unchanged but disabled removes a leftover banner, and unchanged but enabled
                // loads one only if none exists.
                if (adsDisabled != lastAdsDisabled) {

                    if (adsDisabled)
                        removeBanner();

                    else
                        messageHandler.sendMessage(messageHandler.obtainMessage(3));

                } else if (adsDisabled && bannerView != null)

                    removeBanner();

                else if (!adsDisabled && bannerView == null)

                    messageHandler.sendMessage(messageHandler.obtainMessage(3));

                return;

            }


        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "opu", e);
        }
    }

    /**
     * Subclass hook for menu positions not handled in showMenu; position 5 also arrives here after
     * the rewarded ad is requested.
     */
    protected abstract void onMenuItemSelected(DialogInterface dialog, int itemPos);

    /**
     * Subclass hook that receives the extended loader's cursor, which may be null.
     */
    protected abstract void onExtendedInfoLoaded(Cursor query);

    /**
     * Called only with a cursor holding at least one row; an empty or null result opens
     * LocationAdd instead.
     */
    protected abstract void onLocationsLoaded(Cursor query);

    /**
     * Dispatches a finished cursor by comparing the loader id with the four ids set in onCreate;
     * an id matching none of them is ignored. Each branch catches its own errors, so a failure in
     * one branch does not affect the others.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor query) {
        try {

            /*
             * Reads the stored ad-free time, then connects to the billing service
             */
            if (loader.getId() == settingsLoaderId) {

                // The stored "value" column is parsed as a long; a parse failure reaches the outer
                // catch, and the billing connection below is then not opened.
                if (query != null && query.moveToFirst()) {

                    long mNow = Long.parseLong(query.getString(
                            query.getColumnIndex("value")));

                    // The stored value is adopted only while the field is still 0, so a value
                    // already set in this session by a reward or a purchase takes precedence over
                    // the stored copy.
                    if (adFreeUntil == 0)
                        adFreeUntil = mNow;
                }

                // A new client and connection are made on every settings load, and onResume
                // restarts that loader each time; onPause ends the connection.
                billingClient = BillingClient.newBuilder(this).setListener(this).build();
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect only clears the ready flag; the banner state stays as it
                        // was.
                        billingReady = false;
                    }

                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        // Stays true unless setup succeeded and a purchase query produced a
                        // result, so every failure path falls back to showing ads.
                        boolean issueFound = true;

                        if (responseCode == 0) {

                            billingReady = true;

                            if (billingClient != null) {
                                // "inapp" selects one-time products; the result is fed straight
                                // into onPurchasesUpdated.
                                Purchase.PurchasesResult queryResult = billingClient.queryPurchases("inapp");

                                if (queryResult != null) {
                                    ThemeHelper.this.onPurchasesUpdated(queryResult.getResponseCode(),
                                            queryResult.getPurchasesList());

                                    issueFound = false;
                                }
                            }
                        }


                        if (issueFound) {

                            /*
                             * The advertising banners must be shown
                             */
                            billingReady = false;

                            adsDisabled = false;

                            // Message 3 is handled on the handler's thread, which re-checks
                            // adsDisabled before calling loadBanner.
                            messageHandler.sendMessage(messageHandler.obtainMessage(3));
                        }

                    }
                });

            } else if (loader.getId() == dateLoaderId) {

                try {

                    // No row means the description text keeps its previous value.
                    if (query == null || !query.moveToFirst())
                        return;

                    long mMillis = query.getLong(query.getColumnIndex("date"));
                    String strDate;

                    // A stored 0 means no update ever ran, shown as "Never". Otherwise the text
                    // reads like "Updated: <date> <time>", using the locale, date format,
                    // separator and 24-hour setting from the updater.
                    if (mMillis != 0) {
                        WeatherSettings updater = ((WeatherApplication) getApplication()).getUpdater();
                        Locale locale = updater.getLocale();
                        strDate = getString(R.string.text_Updated) + ": " +
                                WeatherFormatter.formatDate(locale, mMillis, null, updater.dateFormat,
                                        updater.displaySeparator) + " " +
                                WeatherFormatter.formatTime(locale, mMillis, null, updater.use24HourTime);

                    } else
                        strDate = getString(R.string.text_Updated) + ": " + getString(R.string.text_Never);


                    final TextView tvLinkDesc = findViewById(R.id.mbb_desc_text);

                    // update the update time information
                    if (tvLinkDesc != null)

                        tvLinkDesc.setText(strDate);


                } catch (Throwable pe) {
                    WeatherApplication.logError("GMV", "up", pe);
                }

            } else if (loader.getId() == extendedLoaderId) {

                try {
                    onExtendedInfoLoaded(query);
                } catch (Throwable e) {
                    WeatherApplication.logError("GMV", "pic", e);
                }

            } else if (loader.getId() == locationsLoaderId) {
                try {

                    // No locations yet: a toast is shown and LocationAdd is started with request
                    // code 1, and the abstract hook is not called.
                    if (query == null || query.getCount() == 0) {

                        // No locations yet: ask for one
                        Toast.makeText(this, getResources().getString(R.string.text_no_locations),
                                Toast.LENGTH_LONG).show();

                        Intent descIntent = new Intent(this, LocationAdd.class);
                        startActivityForResult(descIntent, 1);

                    } else

                        onLocationsLoaded(query);

                } catch (Throwable pe) {
                    WeatherApplication.logError("GMV", "pl", pe);
                }
                // Restarted after the locations are handled, so the date query is built from
                // currentPlace as set by onLocationsLoaded; without a place it sends -1.0 for both
                // coordinates.
                getSupportLoaderManager().restartLoader(dateLoaderId, new Bundle(), this);

            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "lf", e);
        }
    }

    protected abstract void resetLoader(int id);

    /**
     * Returns true only when "<iconName>.png" exists in the custom icons folder, is a file and is
     * readable, and it was applied to the button. A null button, non-writable storage, a missing
     * folder or any error gives false and leaves the button's image unchanged.
     */
    protected boolean loadButtonImage(ImageButton ibImage, String iconName) {
        if (ibImage == null)
            return false;

        try {
            // Storage is used only when the application reports it writable; otherwise no custom
            // icon is read.
            if (!((WeatherApplication)getApplication()).isStorageWritable())
                return false;

            File filePath = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                    APP_ICONS_PATH);
            if (!filePath.exists() || !filePath.isDirectory())
                return false;

            File file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                    APP_ICONS_PATH +
                    File.separator + iconName + ".png");
            if (file.exists() && file.isFile() && file.canRead()) {
                ibImage.setImageURI(Uri.fromFile(file));
                return true;
            }

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "ismi", e);
        }

        return false;
    }

    /**
     * Same lookup as loadButtonImage for nine fixed views and file names; each view is updated
     * only when it exists in the layout and its file is readable, so missing icons keep the
     * layout's defaults.
     */
    private void loadMenuImages() {
        try {

            if (!((WeatherApplication)getApplication()).isStorageWritable())
                return;

            File filePath = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                    APP_ICONS_PATH);
            if (!filePath.exists() || !filePath.isDirectory())
                return;

            ImageView tvLocations = findViewById(R.id.menu_iv_places);
            ImageView tvCurrents = findViewById(R.id.menu_iv_currinfo);
            ImageView tvCurrents2 = findViewById(R.id.menu_ib_moreinfo);
            ImageView tvList = findViewById(R.id.menu_iv_list);
            ImageView tvTable = findViewById(R.id.menu_iv_compare);
            ImageView tvCharts = findViewById(R.id.menu_iv_charts);
            ImageView tvMap = findViewById(R.id.menu_iv_map);
            ImageView ivRefresh = findViewById(R.id.mbb_ib_refresh);
            ImageView ivMenu = findViewById(R.id.mbb_ib_menu);

            File file;
            if (tvLocations != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "places.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    tvLocations.setImageURI(Uri.fromFile(file));
                }
            }
            // The currinfo icon is shared by the current-info menu image and the more-info button,
            // and decides currentIconLoaded; a missing view or file sets that flag to false.
            if (tvCurrents != null && (file = new File(Environment.getExternalStorageDirectory()
                    + WeatherImageCache.appDataPath + APP_ICONS_PATH + File.separator + "currinfo.png")).exists()
                    && file.isFile() && file.canRead()) {
                tvCurrents.setImageURI(Uri.fromFile(file));
                currentIconLoaded = true;

                if (tvCurrents2 != null)
                    tvCurrents2.setImageURI(Uri.fromFile(file));
            } else currentIconLoaded = false;
            if (tvList != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "list.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    tvList.setImageURI(Uri.fromFile(file));
                }
            }
            if (tvTable != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "compare.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    tvTable.setImageURI(Uri.fromFile(file));
                }
            }
            if (tvMap != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "map.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    tvMap.setImageURI(Uri.fromFile(file));
                }
            }
            if (tvCharts != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "charts.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    tvCharts.setImageURI(Uri.fromFile(file));
                }
            }
            if (ivRefresh != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "refresh.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    ivRefresh.setImageURI(Uri.fromFile(file));
                }
            }
            if (ivMenu != null) {
                file = new File(Environment.getExternalStorageDirectory() + WeatherImageCache.appDataPath +
                        APP_ICONS_PATH + File.separator + "menu.png");
                if (file.exists() && file.isFile() && file.canRead()) {
                    ivMenu.setImageURI(Uri.fromFile(file));
                }
            }


        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "menuimg", e);
        }
    }


    /**
     * Applies the background of the screen and the text colors, then reloads the locations.
     */
    protected void applyBackground() {

        // Needs appSettings to be loaded. Any theme other than WOOD or CUSTOM is painted with the
        // plain background color; those two load a bitmap, and fall back to an opaque color if
        // loading fails.
        View vwBackground = findViewById(R.id.gmv_background);

        if (vwBackground != null) {

            boolean colorsOnly = !appSettings.backgroundTheme.equals("WOOD") &&
                    !appSettings.backgroundTheme.equals("CUSTOM");

            if (colorsOnly) {
                // Clears any earlier drawable so the color, not a stale picture, shows.
                vwBackground.setBackgroundResource(0);

                // Show background color only
                int bgColor = appSettings.colorAppBackground;
                vwBackground.setBackgroundColor(bgColor);

            } else {
                boolean colorized = true;

                boolean reload = true;

                // CUSTOM keeps the bitmap already loaded when the new path is null, empty or equal
                // to backgroundPath. Example: loaded from "/p.jpg", and the settings still say
                // "/p.jpg", so no reload; the settings say "/q.jpg", so the path is recorded and
                // the bitmap reloaded. WOOD always reloads.
                if (appSettings.backgroundTheme.equals("CUSTOM")) {

                    // Keeps the loaded picture unless a different path was given
                    if (backgroundDrawable != null && (appSettings.backgroundPicturePath == null ||
                            appSettings.backgroundPicturePath.length() == 0 ||
                            appSettings.backgroundPicturePath.equals(backgroundPath)))
                        reload = false;

                    else {
                        backgroundPath = appSettings.backgroundPicturePath;
                        reload = true;
                    }
                }

                if (reload)
                    try {

                        // The view drops its drawable before the old bitmap is recycled, so it
                        // never draws a recycled bitmap, and the old bitmap is released before the
                        // new one is allocated.
                        vwBackground.setBackgroundResource(0);

                        if (backgroundDrawable != null && backgroundDrawable.getBitmap() != null) {
                            backgroundDrawable.getBitmap().recycle(); // reset memory
                            backgroundDrawable = null;
                        }

                        backgroundDrawable = BitmapUtils.loadBackground(this, appSettings);

                        // Set to false only after loading succeeded; both catches below set it
                        // back to true.
                        colorized = false;

                        // setBackgroundDrawable is used below API 16, where setBackground does not
                        // exist.
                        if (Build.VERSION.SDK_INT < 16)
                            vwBackground.setBackgroundDrawable(backgroundDrawable);
                        else
                            vwBackground.setBackground(backgroundDrawable);

                    } catch (OutOfMemoryError je) {
                        // Out of memory falls back to the color and tells the user with a toast;
                        // other errors are only logged.
                        colorized = true;

                        Toast.makeText(getApplicationContext(),
                                R.string.text_Out_of_memory_switch_to_colors,
                                Toast.LENGTH_LONG).show();

                    } catch (Throwable e) {
                        WeatherApplication.logError("GMV", "set_background", e);
                        colorized = true;
                    }

                if (colorized) {

                    // withAlpha with 0xFF forces the fallback color fully opaque.
                    int bgColor = WeatherColors.withAlpha(appSettings.colorAppBackground, 0xFF);
                    vwBackground.setBackgroundColor(bgColor);

                }

            }

        }

        TextView tvDateUpdate = findViewById(R.id.mbb_desc_text);
        if (tvDateUpdate != null) {

            // The update-time text follows the app text color; its typeface is set only when the
            // application helper exists.
            tvDateUpdate.setTextColor(appSettings.colorAppText);

            if (((WeatherApplication) getApplication()).getHelper() != null)
                tvDateUpdate.setTypeface(((WeatherApplication) getApplication()).getHelper().getTypeface());
        }


        View vwScreen = findViewById(R.id.gmv_screen);
        if (vwScreen != null)
            vwScreen.setBackgroundColor(appSettings.colorAppBackground);

        // Reloading the locations here means every call to applyBackground also refreshes the
        // location data, through onLocationsLoaded.
        getSupportLoaderManager().restartLoader(locationsLoaderId, loaderArgs, this);

    }

    /**
     * Returns the current preferences instance, reloading it when stale. Restarts the app when
     * the appearance settings changed.
     */
    public synchronized AppSettings currentSettings() {

        // Synchronized on the activity. Rebuilds AppSettings only when it is missing or stale. The
        // first build records the last* snapshot; a later build that differs in style, background,
        // typeface, font scale, locale or icon color starts StartUP with the default location and
        // finishes this activity. The snapshot is not updated on that path, and settingsStale is
        // cleared either way.
        if (appSettings == null || settingsStale) {

            appSettings = new AppSettings(this);
            Locale locale = ((WeatherApplication)getApplication()).getUpdater().getLocale();

            if (lastLocale == null || lastTypeface == null) {

                lastIconsetColor = appSettings.iconsetColor;
                lastInterfaceStyle = appSettings.interfaceStyle;
                lastBackgroundTheme = appSettings.backgroundTheme;
                lastLocale = locale;
                AppDefaults helper = ((WeatherApplication)getApplication()).getHelper();
                // Without the application helper, a default typeface and a text scale of 1.0 are
                // recorded.
                lastTypeface = helper != null ? helper.getTypeface() :
                        AppDefaults.defaultTypeface(this, null, null);
                lastFontScale = helper != null ? helper.getTextScale() : 1.0;

            } else if (!appSettings.interfaceStyle.equals(lastInterfaceStyle)
                    || !appSettings.backgroundTheme.equals(lastBackgroundTheme)
                    || !lastTypeface.equals(((WeatherApplication)getApplication()).getHelper().getTypeface())
                    || lastFontScale != ((WeatherApplication)getApplication()).getHelper().getTextScale()
                    || !locale.equals(lastLocale)
                    || appSettings.iconsetColor != lastIconsetColor) {

                // On a background theme change the old bitmap is unset and recycled before the
                // restart, so it is not held while the new activity starts.
                if (!appSettings.backgroundTheme.equals(lastBackgroundTheme)) {

                    View vwBackground = findViewById(R.id.gmv_background);

                    if (vwBackground != null)

                        vwBackground.setBackgroundResource(0);

                    if (backgroundDrawable != null) {
                        backgroundDrawable.getBitmap().recycle(); // reset memory
                        backgroundDrawable = null;
                    }

                }

                Intent intent = new Intent(getApplication(), StartUP.class);
                intent.putExtra("location_id", appSettings.defaultLocation);
                startActivity(intent);

                finish();


            }

            settingsStale = false;
        }

        return appSettings;
    }

    /**
     * A non-empty "message" extra shows the progress bar and the text while hiding refresh; an
     * empty one restores refresh and reloads the date loader, so the finished update time replaces
     * the progress text. It returns early if the description or the progress view is missing from
     * the layout.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                TextView tvDesc = findViewById(R.id.mbb_desc_text);
                ProgressBar pbProgress = findViewById(R.id.mbb_progress);
                ImageButton ibRefresh = findViewById(R.id.mbb_ib_refresh);

                if (tvDesc == null || pbProgress == null)
                    return;

                String message = intent.getStringExtra("message");

                pbProgress.setVisibility(message.length() != 0 ? View.VISIBLE : View.GONE);
                ibRefresh.setVisibility(message.length() == 0 ? View.VISIBLE : View.GONE);

                if (message.length() != 0) {
                    tvDesc.setText(message);
                } else {

                    // Refresh the date of the last update
                    getSupportLoaderManager().restartLoader(dateLoaderId, new Bundle(), ThemeHelper.this);
                }

            } catch (Throwable e) {
                WeatherApplication.logError("GMV", "rui", e);
            }
        }
    };
    private BillingClient billingClient = null;
    private boolean billingReady = false;
    /**
     * Starts true, so no banner appears until billing or the settings load decide otherwise.
     */
    private boolean adsDisabled = true;
    protected AdView bannerView = null;
    // End of the ad-free period, stored between sessions
    private long adFreeUntil = 0;

    /**
     * Stores the ad-free time.
     */
    private void saveAdFreeTime() {
        // Writes to the same storage key, 102, that the settings loader reads back on resume; it
        // uses update only and adds no new row.
        ContentValues content = new ContentValues();
        content.put("value", adFreeUntil);
        getContentResolver().update(Uri.withAppendedPath(
                        DBContentProvider.contentUri, "generic_storage_bykey"), content,
                "key=?",
                new String[]{Integer.toString(102)});
    }

    /**
     * Adds and loads the banner when ads are enabled.
     */
    protected void loadBanner() {
        // Returns early when a banner exists, ads are off, or UpdateUtils.ensureConnected reports
        // no usable connection, so repeated message 3 calls do not stack banners.
        if (bannerView != null || adsDisabled)
            return;

        if (!UpdateUtils.ensureConnected(this, false, false))
            return;

        try {

            bannerView = new AdView(this);
            bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            bannerView.setAdSize(AdSize.SMART_BANNER);

            final LinearLayout llBar = findViewById(R.id.gmv_ll_bar);
            llBar.addView(bannerView);
            // The request is posted to run after the view is added; adsDisabled is checked again
            // because a reward or purchase may arrive in between.
            bannerView.post(new Runnable() {
                @Override
                public void run() {

                    if (adsDisabled)
                        return;

                    final AdRequest.Builder b = new AdRequest.Builder();

                    try {
                        if (bannerView != null)
                            bannerView.loadAd(b.build());
                    } catch (Throwable e) {
                        WeatherApplication.logError("GMV", "loa", e);
                    }

                }
            });

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "aav", e);
        }
    }

    /**
     * Removes and destroys the banner.
     */
    protected void removeBanner() {
        // The view is detached, destroyed and nulled, so a later loadBanner can create a fresh
        // one.
        try {
            if (bannerView != null) {

                final LinearLayout llBar = findViewById(R.id.gmv_ll_bar);
                if (llBar != null)
                    llBar.removeView(bannerView);

                bannerView.removeAllViews();
                bannerView.destroy();
                bannerView = null;

            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "reav", e);
        }

    }

    public void onAdsChanged() {
    }

    /**
     * The rewarded window is the four hours after adFreeUntil. With the clock at 10:00, a value of
     * 08:00 is inside the window (not expired), 05:00 is expired, and 11:00, or Long.MAX_VALUE
     * after a purchase, counts as expired because it lies in the future. The default 0 is always
     * expired.
     */
    private boolean isAdExpired() {
        return adFreeUntil < System.currentTimeMillis() - 14400000L || // older than 4 hours
                adFreeUntil > System.currentTimeMillis(); // time in the future
    }


    /**
     * Loads settings if needed, styles the description, hides progress, wires the refresh and menu
     * buttons, applies custom icons, and ends by reloading the update date. A tap asks UpdaterData
     * for a full manual update; a long press adds UPDATE_ONLY_CURRENTS.
     */
    protected void setupButtons() {
        try {

            if (appSettings == null)
                appSettings = currentSettings();

            TextView tvDesc = findViewById(R.id.mbb_desc_text);

            if (tvDesc != null) {
                tvDesc.setTextColor(appSettings.colorAppText);
                // Relies on the application context being the WeatherApplication instance that
                // provides the helper.
                tvDesc.setTypeface(((WeatherApplication)getApplicationContext()).getHelper().getTypeface());

            }

            ProgressBar pbProgress = findViewById(R.id.mbb_progress);

            if (pbProgress != null)
                pbProgress.setVisibility(View.GONE);

            ImageButton ibRefresh = findViewById(R.id.mbb_ib_refresh);

            if (ibRefresh != null) {
                ibRefresh.setVisibility(View.VISIBLE);
                ibRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), UpdaterData.class);
                        intent.setAction("GMV");
                        intent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
                        UpdaterData.startUpdate(getApplicationContext(), intent, true);
                    }
                });

                ibRefresh.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        Intent intent = new Intent(getApplicationContext(), UpdaterData.class);
                        intent.setAction("GMV");
                        intent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
                        intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_CURRENTS", true);

                        UpdaterData.startUpdate(getApplicationContext(), intent, true);
                        return true;
                    }
                });
            }

            ImageButton ibMenu = findViewById(R.id.mbb_ib_menu);

            if (ibMenu != null)
                ibMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMenu();
                    }
                });

            loadMenuImages();

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "as", e);
        }

        // Outside the try, so the date is still refreshed when button setup failed.
        LoaderManager lm = getSupportLoaderManager();
        if (lm != null)
            lm.restartLoader(dateLoaderId, new Bundle(), this);

    }

    /**
     * The banner menu variant is used only when billing is ready and ads are on; either array must
     * keep positions 1, 2, 4 and 5 in the meaning handled below.
     */
    protected void showMenu() {
        boolean bpInitializable = billingClient != null && billingClient.isReady();

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setItems(!bpInitializable || adsDisabled ? R.array.generic_menu_meteoviews :
                        R.array.generic_menu_meteoviews_banner,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int itemPos) {
                        // Position 1 restarts through StartUP, 2 opens preferences, and 4 starts
                        // the purchase; all three return. Position 5 shows a loading dialog,
                        // requests a rewarded ad and then falls through so the subclass also
                        // receives 5. Every other position goes only to onMenuItemSelected.
                        switch (itemPos) {
                            case 1: // restart app

                                // The resolved view type is saved as the interface style before
                                // the restart, so StartUP opens that view.
                                appSettings.setInterfaceStyle(getApplication(),
                                        StartUP.resolveViewType(appSettings));
                                Intent sIntent = new Intent(getApplication(), StartUP.class);
                                sIntent.putExtra("location_id", appSettings.defaultLocation);
                                startActivity(sIntent);
                                finish();

                                return;
                            case 2: // Configure prefs

                                prefsPending = false;

                                Intent prefsIntent = new Intent(getBaseContext(), PrefsActivity.class);
                                ThemeHelper.this.startActivity(prefsIntent);
                                return;

                            case 4:

                                try {
                                    // Set first so that onPurchasesUpdated shows the thank-you
                                    // toast for this flow.
                                    purchasePending = true;

                                    // Purchase in-application
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSku("galvivex.aleph.weather.adbanner_remove")
                                            .setType("inapp")
                                            .build();

                                    int code = billingClient.launchBillingFlow(ThemeHelper.this, flowParams);

                                    // A non-zero code means the flow did not start;
                                    // onPurchaseFailed is empty here.
                                    if (code != 0) {
                                        onPurchaseFailed();
                                    }
                                } catch (Throwable e) {
                                    WeatherApplication.logError("GMV", "pf", e);
                                }

                                return;

                            case 5:

                                final Activity activity = ThemeHelper.this;

                                // The dialog is cancelable and is dismissed by the rewarded ad
                                // callbacks or onPause.
                                progressDialog = ProgressDialog.show(activity, activity.getString(R.string.Loading_Ad),
                                        activity.getString(R.string.text_loading_please_wait), true, true);

                                loadRewardedAd();

                                // falls through to the delegated selection
                            default:

                                // Passes on to the implementing activity
                                ThemeHelper.this.onMenuItemSelected(di, itemPos);


                        }
                    }
                });

        // setOnDismissListener on the builder needs API 17; after the menu closes, fullscreen is
        // applied again.
        if (Build.VERSION.SDK_INT >= 17)
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    applyFullscreen(ThemeHelper.this, "GMV");
                }
            });

        b.setInverseBackgroundForced(true);
        AlertDialog menu;
        menu = b.create();

        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Display close to the upper right corner
        Window window = menu.getWindow();
        // Gravity TOP|END with x and y of 30 places the menu 30 px from the top and end edges; the
        // attributes object is edited in place before show.
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.TOP | Gravity.END;

            wl.x = 30;
            wl.y = 30;
        }

        menu.show();

        // Set width
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Width is 110 percent of 210 sp in pixels; if 1 sp equals 2 px, that is 420 × 1.1 = 462
        // px. It is set after show, on a copy of the window attributes that is then applied back.
        params.copyFrom(menu.getWindow().getAttributes());

        params.width = (int) (WeatherUnits.spToPixels(210.0F, this) * 1.1);

        menu.getWindow().setAttributes(params);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void recreateActivity() {
        // Used by message 0 once a permission is granted, so the activity restarts with the new
        // access.
        recreate();
    }

    public void requestPermissions() {
        // checkPermissions lets the application refresh its state before the flags are read. From
        // API 23, the location pair, the storage pair or both are requested with code 124, the
        // same code onRequestPermissionsResult accepts.
        WeatherApplication app = (WeatherApplication)getApplicationContext();
        app.checkPermissions();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean locationAllowed = app.isLocationPermitted();
            boolean storageAllowed = app.isStorageWritable() && app.isStoragePermitted();
            if (!locationAllowed || !storageAllowed) {
                List<String> lstPermissions = new ArrayList<>();

                if (!locationAllowed) {
                    lstPermissions.add("android.permission.ACCESS_FINE_LOCATION");
                    lstPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
                }

                if (!storageAllowed) {
                    lstPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    lstPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
                }

                ActivityCompat.requestPermissions(this,
                        lstPermissions.toArray(new String[lstPermissions.size()]),
                        124);
            }

        }
    }

    /**
     * The order matters: settings are loaded first because applyTheme reads backgroundTheme, and
     * the theme is set before super.onCreate. A "HOME" background selects the transparent
     * wallpaper theme. Loader ids are taken only after that, so nothing can be loaded earlier. The
     * update receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            currentSettings();

            // Uses the locale captured by currentSettings, which is null if the settings were
            // already loaded before this call.
            WeatherApplication.setLocale(this, lastLocale);

        } catch (Throwable pe) {
            WeatherApplication.logError("GMV", "cr0", pe);
        }

        applyTheme(this, "GMV", appSettings.backgroundTheme.equals("HOME"), applyThemeOnResume, false);
        try {

            super.onCreate(savedInstanceState);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        requestPermissions();

        settingsLoaderId = getCount();
        dateLoaderId = getCount();
        extendedLoaderId = getCount();
        locationsLoaderId = getCount();

        registerReceiver(messageReceiver, new IntentFilter("galvivex.aleph.weather.DATA_UPDATE"),
                null, null);

        try {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(this);
        } catch (Throwable e) {
            WeatherApplication.logError("GMV","crv", e);
        }
    }

    /**
     * Builds each query from the activity's state when the loader starts. The date loader sends
     * the current place's coordinates, or -1.0 for each without a place, plus "true"; the extended
     * loader sends the default location, the current time and the CURRENT ordinal.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == settingsLoaderId) {

            return new CursorLoader(this, Uri.withAppendedPath(
                    DBContentProvider.contentUri, "generic_storage_bykey"), null,
                    "key=?",
                    new String[]{Integer.toString(102)}, null);

        } else if (loaderId == dateLoaderId) {
            CursorLoader in = new CursorLoader(this, Uri.withAppendedPath(
                    DBContentProvider.contentUri, "get_date_update"), null,
                    "a=? AND b=? AND c=?",
                    new String[]{Double.toString(currentPlace != null ? currentPlace.getLatitude() : -1.0),
                            Double.toString(currentPlace != null ? currentPlace.getLongitude() : -1.0),
                            Boolean.toString(true)}, null);

            return in;

        } else if (loaderId == extendedLoaderId) {
            return new CursorLoader(this, Uri.withAppendedPath(
                    DBContentProvider.contentUri,
                    "weather_extended_info"),
                    null, "a=? b=? c=? d=?",
                    new String[]{
                            Integer.toString(appSettings.defaultLocation),
                            Long.toString(System.currentTimeMillis()),
                            Integer.toString(DBContentProvider.InfoType.CURRENT.ordinal())}, null);

        } else if (loaderId == locationsLoaderId) {

            // A pending position forces startID to -1; otherwise "startid" from args is used, or
            // the default location. Trace: args {startid:5, nlocations:3, nextprev:"next"} with no
            // position gives locations_weather_now with filters "5", "3", "next", "-1.0", "-1.0".
            // Without "nlocations" it gives locations_all with "5", the direction, "-1.0", "-1.0".
            // The direction may be null.
            boolean usesPosition = pendingLatitude != -1.0;
            int startID = usesPosition ? -1 :
                    (args != null && args.containsKey("startid") ?
                            args.getInt("startid") : appSettings.defaultLocation);

            boolean hasMax = args != null && args.containsKey("nlocations");

            int maxLocations = hasMax ? args.getInt("nlocations", 1) : 1;
            String direction = args != null ? args.getString("nextprev") : null;

            if (hasMax) {

                String[] filters = new String[]{
                        Integer.toString(startID),
                        Integer.toString(maxLocations),
                        direction,
                        Double.toString(pendingLatitude),
                        Double.toString(pendingLongitude)
                };

                // Reset after one use, so the next load, such as the one in applyBackground, goes
                // by id again.
                pendingLatitude = pendingLongitude = -1.0; // used once only

                return new CursorLoader(this, Uri.withAppendedPath(
                        DBContentProvider.contentUri, "locations_weather_now"),
                        null, "a=? b=? c=?", filters, null);

            } else {
                String[] filters = new String[]{
                        Integer.toString(startID),
                        direction,
                        Double.toString(pendingLatitude),
                        Double.toString(pendingLongitude)
                };

                pendingLatitude = pendingLongitude = -1.0; // used once only

                return new CursorLoader(this, Uri.withAppendedPath(
                        DBContentProvider.contentUri, "locations_all"),
                        null, "a=? b=?", filters, null);

            }

        } else

            WeatherApplication.logError("GMV", "il=" +
                    Integer.toString(loaderId), null);

        // An unknown id is logged and answered with the settings query, so a loader is always
        // returned.
        return new CursorLoader(this, Uri.withAppendedPath(
                DBContentProvider.contentUri, "generic_storage_bykey"), null,
                "key=?",
                new String[]{Integer.toString(102)}, null);
    }

    /**
     * Each release step has its own try, so one failure does not skip the rest. The banner is
     * removed only while ads are on. Billing ends only if the client is ready. The fragment is
     * removed, the receiver unregistered, and a progress dialog dismissed before super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        try {
            if (rewardedAd != null)
                rewardedAd.destroy(this);
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "de1", e);
        }

        try {
            if (!adsDisabled)
                removeBanner();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "de2", e);
        }

        try {
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "de3", e);
        }


        try {

            if (contentFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
                contentFragment = null;
            }

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "de4", e);
        }


        try {
            unregisterReceiver(messageReceiver);

            changesDialog = null;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;

            super.onDestroy();

            System.gc();


        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "dee", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the custom menu; returning true keeps the system menu from
        // opening.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true; // no system menu
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loaders here all produce cursors, so the cast holds for them; dispatch continues in
        // onCursorLoaded.
        onCursorLoaded(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the id is passed on, so subclasses can drop cursors they hold for that loader.
        resetLoader(loader.getId());
    }

    /**
     * Releases everything that resume rebuilds: a dialog, ad playback, the background bitmap and
     * the billing connection. settingsStale makes onResume reread preferences. Clearing the
     * handler drops pending banner loads and recreations, so none run while paused. Each step is
     * guarded separately.
     */
    @Override
    public void onPause() {

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "pa0", e);
        }

        try {
            if (rewardedAd != null)
                rewardedAd.pause(this);
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "pa1", e);
        }

        try {
            if (bannerView != null) {
                bannerView.pause();
            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "pa2", e);
        }

        try {

            settingsStale = true; // to be recreated on resume

            // Free background resource asap
            View vwBackground = findViewById(R.id.gmv_background);
            if (vwBackground != null)
                vwBackground.setBackgroundResource(0);
            if (backgroundDrawable != null) {
                backgroundDrawable.getBitmap().recycle(); // reset memory
                backgroundDrawable = null;
            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "pa3", e);
        }

        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "pa4", e);
        }

        try {
            messageHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "p", e);
        }


        try {
            super.onPause();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "pae", e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to the request sent by requestPermissions with code 124, and only from API
        // 23.
        if (requestCode != 124)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // One granted entry is enough. Example: results DENIED, GRANTED leads to message 0 at
        // index 1 and a recreation. If everything is denied, nothing happens.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                // Recreate the activity once any permission was granted
                messageHandler.sendMessage(messageHandler.obtainMessage(0));
                return;
            }
        }
    }

    /**
     * Reloads settings before super.onResume, which may restart the app. Restarting the settings
     * loader repeats the chain of stored ad time, billing connection, purchase query and banner
     * decision on every resume. A pending upgrade flag starts OptimizeTask.
     */
    @Override
    public void onResume() {

        try {
            location = ((WeatherApplication) getApplication()).getUpdater().getIconSet(this);

            currentSettings();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "r2", e);
        }

        try {
            super.onResume();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rs", e);
        }

        try {

            if (applyThemeOnResume)
                applyFullscreen(this, "GMV");

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "r0", e);
        }


        try {

            LoaderManager lm = getSupportLoaderManager();
            if (lm != null)
                lm.restartLoader(settingsLoaderId, new Bundle(), this);

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rl", e);
        }

        try {
            if (bannerView != null)
                bannerView.resume();

        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rav", e);
        }


        try {
            if (rewardedAd != null)
                rewardedAd.resume(this);
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rwr", e);
        }

        try {
            if (whatsNewPending) {

                // Rebuilds the indexes after an upgrade
                new OptimizeTask(this).execute(new Boolean[]{true});

            }
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rn", e);
        }


    }

    /**
     * Refreshes the icon set and settings again before fragments resume, so fragments see current
     * preferences even when this runs before onResume.
     */
    @Override
    protected void onResumeFragments() {
        try {
            location = ((WeatherApplication) getApplication()).getUpdater().getIconSet(this);
            currentSettings();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rf0", e);
        }

        try {
            super.onResumeFragments();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "rf", e);
        }
    }

    /**
     * Rebuilds the database indexes off the main thread with a progress dialog. The activity is
     * held weakly; the dialog is shown before the work and dismissed after it or on cancel.
     */
    private static class OptimizeTask extends AsyncTask {
        private final WeakReference<ThemeHelper> activityRef;
        private ProgressDialog dialog;

        OptimizeTask(ThemeHelper activity) {
            this.activityRef = new WeakReference<>(activity);
            this.dialog = new ProgressDialog(activity);
        }

        /**
         * Refreshes all the indexes of the database.
         */
        protected Boolean runOptimize(Boolean... flags) {
            // Returns false without touching the database once the activity is gone. The flag is
            // cleared first, then indexes are deleted and rebuilt with "refresh_all" set, in that
            // order.
            ThemeHelper instanceActivity = activityRef.get();

            if (instanceActivity == null)
                return false;

            instanceActivity.whatsNewPending = false;

            ContentValues content = new ContentValues();
            content.put("refresh_all", true);
            instanceActivity.getContentResolver().update(
                    Uri.withAppendedPath(DBContentProvider.contentUri,
                            "update_indexes_delete"), content, null, null);

            content = new ContentValues();
            content.put("refresh_all", true);
            instanceActivity.getContentResolver().update(
                    Uri.withAppendedPath(DBContentProvider.contentUri,
                            "update_indexes"), content, null, null);

            return true;
        }

        /**
         * Dismisses the progress dialog.
         */
        protected void dismissDialog(Boolean result) {

            // The result is not used; the dialog is dismissed once and then nulled.
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog = null;
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The Boolean[] array from execute is passed to runOptimize, which does not read it.
            return runOptimize((Boolean[]) params);
        }

        @Override
        protected void onCancelled() {
            try {
                // The dialog is nulled afterwards so a later dismissDialog skips it.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            dismissDialog((Boolean)result);
        }

        @Override
        protected void onPreExecute() {
            // Uses the localized message when the activity still exists, and a fixed English text
            // otherwise; the dialog is indeterminate and can be cancelled.
            try {
                ThemeHelper instanceActivity = activityRef.get();

                if (instanceActivity != null)
                    dialog.setMessage(instanceActivity.getString(R.string.text_Optimizing_app));

                else dialog.setMessage("Optimizing performance . . .");

                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    protected void onStart() {
        // If super.onStart throws, the app is restarted through StartUP; only if that restart also
        // fails is the change log skipped.
        boolean restartFailed = false;
        try {

            super.onStart();

        } catch (Throwable e) {

            try {
                Intent intent = new Intent(getBaseContext(), StartUP.class);
                intent.putExtra("location_id", appSettings.defaultLocation);
                startActivity(intent);

                finish();

            } catch (Throwable e2) {
                WeatherApplication.logError("GMV", "st", e2);
                restartFailed = true;
            }
        }

        if (!restartFailed)
            try {

                // What's New (change log)
                try {

                    // The change log shows once per version code: the stored code defaults to 0,
                    // so a fresh install differs and shows it. An upgrade from a code below the
                    // threshold also sets whatsNewPending for the index rebuild in onResume. The
                    // new code is saved with apply before the dialog is shown.
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

                    SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
                    long lastWhatsNewVersion = prefs.getLong(
                            "last_version_whatsnew", 0L);

                    if (pinfo.versionCode != lastWhatsNewVersion) {

                        // Older versions need the indexes rebuilt
                        if (lastWhatsNewVersion < 11000184L)
                            whatsNewPending = true;

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("last_version_whatsnew", pinfo.versionCode);
                        editor.apply();


                        changesDialog = new ChangesDialog(this);
                        changesDialog.show();
                    }

                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }

            } catch (Throwable e) {
                WeatherApplication.logError("GMV", "st", e);

            }

        try {
            // Analytics start and stop are paired with onStop; failures are only logged.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable e2) {
            WeatherApplication.logError("GMV", "ste", e2);
        }
    }

    @Override
    protected void onStop() {

        try {
            // dispatchLocalHits sends queued hits before the activity stops.
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
            GoogleAnalytics.getInstance(this).dispatchLocalHits();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "s0", e);
        }


        try {

            super.onStop();
        } catch (Throwable e) {
            WeatherApplication.logError("GMV", "s1", e);
        }
    }

    /**
     * Set by menu position 4 and cleared on the next successful purchase result.
     */
    private boolean purchasePending = false;
    private ProgressDialog progressDialog = null;

    private void onPurchaseFailed() {
    }

    private RewardedVideoAd rewardedAd;
    /**
     * Without an ad instance, the failure callback is called directly, which dismisses the loading
     * dialog and shows the "not available" toast.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        String adUnitId = "YOUR_REWARDED_AD_UNIT_ID";

        AdRequest.Builder builder = new AdRequest.Builder();

        rewardedAd.loadAd(adUnitId, builder.build());
    }

    /**
     * Dismisses the loading dialog and shows the ad as soon as it is loaded.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        rewardedAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

        // Closing, leaving the app and failing to load all dismiss the loading dialog; only
        // failure also shows a toast.
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        Toast.makeText(this, getString(R.string.Video_ads_not_available),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Stores the current time as the start of a four-hour window, in which isAdExpired is false
     * and onPurchasesUpdated keeps ads off. Saving it lets a later settings load adopt it after a
     * restart, while the field is still 0. The banner is removed at once.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {

        Toast.makeText(this, getString(R.string.Banner_removed_hours), Toast.LENGTH_LONG).show();

        // The ad-free period starts now
        adFreeUntil = System.currentTimeMillis();

        saveAdFreeTime();

        adsDisabled =  true;

        // Trigger the removal call now
        removeBanner();

    }

    /**
     * Created with the activity, so its no-argument Handler constructor binds it to the looper of
     * the creating thread, the main thread.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Handles activity recreation (0) and banner loading (3).
     */
    private static class MessageHandler extends Handler {
        /**
         * Weak reference, so queued messages do not keep a destroyed activity in memory.
         */
        private final WeakReference<ThemeHelper> activityRef;

        MessageHandler(ThemeHelper activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            ThemeHelper activity = activityRef.get();
            // Messages arriving after the activity is gone or finishing are ignored; 0 recreates
            // the activity, and 3 loads the banner only while ads are still on.
            if (activity == null || activity.isFinishing()) return;

            try {

                if ( msg.what == 0 ) // recreation of activity (permissions granted)
                    activity.recreateActivity();
                else if ( msg.what == 3 ) {

                    if ( !activity.adsDisabled )

                        activity.loadBanner();

                }


            } catch (Throwable e) {
                WeatherApplication.logError("GMV", "h=" + msg, e);
            }
        }
    }

}
