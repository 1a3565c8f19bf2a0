/*
 * Builds the app's main settings screen from an XML preference resource and copies unit, language,
 * format and checkbox choices into the shared WeatherSettings object. It then turns stored changes
 * into a UI refresh request for widgets and notifications. Most change listeners save into
 * WeatherSettings and return false, so the framework does not store the value; the listener sets
 * the list value and summary by hand. Three flags collect what changed, and applyUpdates sends an
 * intent to UpdaterData only when prefsChanged and at least one of the other two are set. onResume
 * registers the shared-preference listener and opens a billing connection that onPause ends. The
 * rewarded video ad callbacks close the progress dialog that is opened when the donation video
 * entry is tapped.
 */
package galvivex.aleph.weather.meteo.views;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.other.AppDefaults;
import galvivex.aleph.weather.other.ChangesDialog;
import galvivex.aleph.weather.other.FontPreference;
import galvivex.aleph.weather.other.FontSizePreference;
import galvivex.aleph.weather.other.SeekBarPreference;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;

/**
 * The deprecated PreferenceActivity API (addPreferencesFromResource, findPreference) is used
 * throughout, so the warning is suppressed class-wide. The class is also its own
 * shared-preference, click, purchase and rewarded-ad listener.
 */
@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceClickListener, PurchasesUpdatedListener, RewardedVideoAdListener {
	/**
	 * Log tag passed to every WeatherApplication.logError call in this class.
	 */
	private static final String TAG = "PrefsActivity";

	/**
	 * Holds default tables, never instantiated. Each row is a key and an encoded value that
	 * putDefaults decodes: exactly "TRUE" or "FALSE" becomes a boolean, an "INTEGER-" prefix
	 * becomes an int, and anything else stays a string.
	 */
	public abstract static class PrefsDefaults {
		/**
		 * Written by the reset branch of onSharedPreferenceChanged. The colour values here must
		 * match those set again in updateColorSchemeUi and updateColorDefaults, so that the stored
		 * values and the pickers agree after a reset. A negative colour encodes as
		 * "INTEGER--16777216", and stripping the prefix leaves "-16777216" for parseInt.
		 */
		private static final String[][] widgetDefaults = {
			{ "prefs_switch_autocolors", "TRUE" },
			{ "prefs_color_widget_temp_scheme", "RAINBOW" },
			{ "color_widget_background", "INTEGER-"+Integer.toString(-16777216) },
			{ "prefs_color_widget_delim", "INTEGER-"+Integer.toString(-2138535800) },
			{ "prefs_color_widget_temp_curr", "INTEGER-"+Integer.toString(-800496) },
			{ "prefs_color_widget_temp_high", "INTEGER-"+Integer.toString(-74) },
			{ "prefs_color_widget_temp_low", "INTEGER-"+Integer.toString(-16741121) },
			{ "color_widget_text", "INTEGER-"+Integer.toString(-1) },
			{ "prefs_selector_show_temp", "TRUE" },
			{ "prefs_widget_use_dayofweek", "TRUE" },
			{ "prefs_widget_nolocname", "FALSE" },
			{ "prefs_widget_skiptodaynow", "FALSE" },
		};

		/**
		 * Not read within this class. It uses the same encoding: the line width "5" has no
		 * INTEGER- prefix, so putDefaults would store it as the string "5", not an int.
		 */
		public static final String[][] chartDefaults = {
			{ "prefs_charts_type", "LINE" },
			{ "prefs_charts_style", StyleDefaults.defaultStyle },
			{ "prefs_charts_line_width", "5" },
			{ "prefs_show_values", "WISE" },
			{ "prefs_charts_color_dailyhigh", "INTEGER-"+Integer.toString(-2172284) },
			{ "prefs_charts_color_dailylow", "INTEGER-"+Integer.toString(-8672551) },
			{ "prefs_charts_color_hourly", "INTEGER-"+Integer.toString(-800496) },
		};

		public abstract static class StyleDefaults {
			/**
			 * Chosen once at class load from the running SDK level: HONEYCOMB or newer gives
			 * "APPLICATION_DEF", older gives "GREYGRID".
			 */
			public static final String defaultStyle = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? "APPLICATION_DEF" : "GREYGRID";
		}
	
	}
	/**
	 * Obtained in onCreate and stays null if that fails; loadRewardedAd then reports a load
	 * failure instead of loading. Pause, resume and destroy are forwarded to it from the matching
	 * lifecycle methods.
	 */
	private RewardedVideoAd                           s_rewardedAd;
	/**
	 * List preferences are cached in onCreate so their change listeners can reset value and
	 * summary after they save to WeatherSettings.
	 */
	private ListPreference languagePref;
	private ListPreference measurePref;
	private ListPreference tempPref;
	private ListPreference datePref;
	private ListPreference delimiterPref;
	private ListPreference pressurePref;
	private ListPreference distancePref;
	private ListPreference windSpeedPref;
	private ListPreference windDirPref;
	private ListPreference precipPref;
	private ListPreference tempSchemePref;
	private ListPreference feelsLikePref;
	/**
	 * Passed to consumeAsync in onPurchasesUpdated; its callback does nothing with the response
	 * code.
	 */
	ConsumeResponseListener          r_purchaseListener = new ConsumeResponseListener(){
		@Override
		public void onConsumeResponse(int rc, String msg) {
		}
	};
	/**
	 * Built in onResume whenever it is null or not ready, and ended in onPause and onDestroy. The
	 * donation click launches a billing flow only while it reports ready.
	 */
	private BillingClient r_billingClient = null;
	/**
	 * Progress dialog shown while a rewarded ad loads. Each ad callback that ends the wait
	 * dismisses it and sets it to null, so it is never dismissed twice.
	 */
	private ProgressDialog                                  s_adDialog = null;
	
	/**
	 * Checked in onSharedPreferenceChanged. A stored change to any listed key sets all three
	 * change flags and calls applyUpdates.
	 */
	private static final String[] updateKeys = { 
		// all preferences which trigger update
		"prefs_language",
		"prefs_color_widget_delim",
		"color_widget_background",
		"color_widget_text",
		"prefs_color_widget_temp_scheme",
		"format_date",
		"format_date_delimiter",
		"units_temp",
		"units_pressure",
		"units_wind_speed",
		"format_wind_direction",
		"units_precipitation",
		"format_feelslike",
		"prefs_advanced_reset",
		"units_measure",
		"format_time",
		"prefs_widget_show_current_pict",
		"prefs_widget_use_dayofweek",
		"prefs_widget_nolocname",
		"prefs_widget_skiptodaynow",
	};

	/**
	 * Set when widgets need a redraw. applyUpdates clears it, and onSharedPreferenceChanged only
	 * fires a new update while it is false.
	 */
	private boolean widgetsChanged = false;
	/**
	 * Set when notifications need rebuilding; cleared only in onPause after updates are applied.
	 */
	private boolean ntfyChanged = false;
	/**
	 * Each listener ORs in the result of settings.save, so once it is true it stays true until
	 * onPause clears it.
	 */
	private boolean prefsChanged = false;


	/**
	 * Resolves two string arrays by name, prefName+"ListArray" for labels and
	 * prefName+"ListValues" for values, and returns the label at the index where value matches.
	 * For example, ("UnitsMeasure", "METRIC") reads UnitsMeasureListArray and
	 * UnitsMeasureListValues, so the two arrays must be parallel. A missing array, a null or
	 * unmatched value, or a labels array shorter than the values all end in "N/A".
	 */
	private String lookupLabel(String prefName, String value) {
		try {
			
			String[]      labels = getResources().getStringArray(getResources().getIdentifier(prefName+"ListArray", "array", getPackageName()));
			String[]      values = getResources().getStringArray(getResources().getIdentifier(prefName+"ListValues", "array", getPackageName()));

			for (int i=0; i<values.length; i++) {
				if (values[i].equals(value))
					return labels[i];
			}
		} catch(Exception ex) {
		}
		return "N/A";
	}

	/**
	 * Does nothing unless a saved change is pending together with a widget or notification change.
	 * When both widgets and notifications changed, neither "ONLY" extra is added, and the updater
	 * refreshes both.
	 */
	private void applyUpdates() {
		if (!(prefsChanged && (widgetsChanged || ntfyChanged)))
			return;
		Intent intent= new Intent(getApplicationContext(), UpdaterData.class);
		intent.setAction("PrefsActivity");
		intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
		intent.putExtra("galvivex.aleph.weather.UPDATE_UI", true);
		// Clears the stored notification signature, saves it, and cancels every notification this
		// app has posted. The cancel runs in its own try, so a failure there still lets the update
		// go out.
		if (ntfyChanged) {
			NotificationSettings     settings = new NotificationSettings(this);
			settings.lastSignature = null;
			settings.save(this);
			try {
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancelAll();
				}
			} catch(Throwable ex) {
				ex.printStackTrace();
			}
		}
		// Picks the narrower scope when only one side changed: notifications only adds
		// UPDATE_NTFY_ONLY, and widgets only adds UPDATE_WIDGETS_ONLY.
		if (ntfyChanged && !widgetsChanged) 
			intent.putExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY", true);
		if (!ntfyChanged && widgetsChanged) 
			intent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
		UpdaterData.startUpdate(getApplicationContext(), intent, false);
		// Only widgetsChanged is cleared here; ntfyChanged and prefsChanged stay set until
		// onPause.
		widgetsChanged = false;
	}

	/**
	 * Enables the three fixed-colour pickers only when the stored scheme is "FIXED", and sets
	 * their summaries to match. With forceReset it also puts the list back to RAINBOW and the
	 * pickers back to the same colours listed in widgetDefaults.
	 */
	private void updateColorSchemeUi(SharedPreferences prefs, boolean forceReset) {
		if (forceReset) {
			tempSchemePref.setValue("RAINBOW");
			tempSchemePref.setSummary(lookupLabel("TempColorScheme", prefs.getString("prefs_color_widget_temp_scheme", "RAINBOW")));
		}
		// A missing key counts as RAINBOW, so the pickers start disabled.
		boolean fixed = prefs.getString("prefs_color_widget_temp_scheme", "RAINBOW").equals("FIXED");
		ColorPickerPreference pref = (ColorPickerPreference)findPreference("prefs_color_widget_temp_curr");
		ColorPickerPreference pref2 = (ColorPickerPreference)findPreference("prefs_color_widget_temp_high");
		ColorPickerPreference pref3 = (ColorPickerPreference)findPreference("prefs_color_widget_temp_low");
		pref.setEnabled(fixed);
		pref2.setEnabled(fixed);
		pref3.setEnabled(fixed);
		pref.setSummary(fixed ? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
		pref2.setSummary(fixed ? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
		pref3.setSummary(fixed ? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
		pref.setDefaultValue(-800496);
		pref2.setDefaultValue(-74);
		pref3.setDefaultValue(-16741121);
		if (forceReset) {
			pref.setColor(-800496);
			pref2.setColor(-74);
			pref3.setColor(-16741121);
		}
	}

	/**
	 * Writes every row through one editor and commits synchronously. The boolean test runs first,
	 * so the exact strings "TRUE" and "FALSE" can never be stored as strings. A malformed
	 * "INTEGER-" row makes parseInt throw before commit, and then no row is written. An empty
	 * table commits nothing.
	 */
	public static void putDefaults(SharedPreferences prefs, String[][] prefDefaults) {
		SharedPreferences.Editor   editor = prefs.edit();
		for (int i=0; i<prefDefaults.length; i++) {
			if (prefDefaults[i][1].equals("TRUE") || prefDefaults[i][1].equals("FALSE")) {
				editor.putBoolean(prefDefaults[i][0], prefDefaults[i][1].equals("TRUE"));
			} else {
				if (prefDefaults[i][1].startsWith("INTEGER-")) {
					int value = Integer.parseInt(prefDefaults[i][1].substring("INTEGER-".length()));
					editor.putInt(prefDefaults[i][0], value);
				} else {
					editor.putString(prefDefaults[i][0], prefDefaults[i][1]);
				}
			}
		}
		editor.commit();
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
	 */
	private boolean isPackageInstalled(String targetPackage, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Called when launchBillingFlow returns anything other than OK; it takes no action.
	 */
	private void onPurchaseFailed() {
		
	}

	/**
	 * Sets the default colours for the text, background and delimiter pickers, matching
	 * widgetDefaults. forceReset also applies those colours to the pickers shown on screen.
	 */
	private void updateColorDefaults(SharedPreferences prefs, boolean forceReset) {
		ColorPickerPreference color_widget_text = (ColorPickerPreference)findPreference("color_widget_text");
		ColorPickerPreference color_widget_background = (ColorPickerPreference)findPreference("color_widget_background");
		ColorPickerPreference color_widget_delim = (ColorPickerPreference)findPreference("prefs_color_widget_delim");
		color_widget_text.setDefaultValue(-1);
		color_widget_background.setDefaultValue(-16777216);
		color_widget_delim.setDefaultValue(-2138535800);
		if (forceReset) {
			color_widget_text.setColor(-1);
			color_widget_background.setColor(-16777216);
			color_widget_delim.setColor(-2138535800);
		}
	}
	

	/**
	 * Runs on every onResume, so modules installed while the user was away show up at once. The
	 * add-ons screen stays enabled while either module is missing. Its summary reads "all
	 * installed" only when both are present.
	 */
	private void updateAddonItems() {
		boolean       clockWidgetInstalled = isPackageInstalled("galvivex.aleph.weather_module.clock_widget", getApplicationContext());
		boolean       iconPackFreeInstalled = isPackageInstalled("galvivex.aleph.weather_module.iconpack_free", getApplicationContext());
		PreferenceScreen pref = (PreferenceScreen)findPreference("prefs_wace_addons");
		if (pref != null) {
			pref.setEnabled(!clockWidgetInstalled || !iconPackFreeInstalled);
			pref.setSummary((clockWidgetInstalled && iconPackFreeInstalled) ? R.string.text_AllModulesInstalled : R.string.summary_empty);
		}
		Preference addonPref = findPreference("prefs_wace_addons_clock");
		if (addonPref != null) {
			addonPref.setEnabled(!clockWidgetInstalled);
			addonPref.setSummary(clockWidgetInstalled ? R.string.text_AlreadyInstalled : R.string.text_TapInstall);
			// A click handler is attached only while the module is missing; once it is installed
			// the entry is disabled and keeps whatever handler it already had.
			if (!clockWidgetInstalled) {
				addonPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Opens the store page for the module with a referrer naming this app's
						// package as the source. Locale.US keeps the formatted text independent of
						// the device locale.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "market://details?id=%s&referrer=utm_source=%s&utm_medium=app&utm_campaign=plugin", "galvivex.aleph.weather_module.clock_widget", getPackageName()))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						return true;
					}
				});
			}
		}
		addonPref = findPreference("prefs_wace_addons_icons");
		if (addonPref != null) {
			addonPref.setEnabled(!iconPackFreeInstalled);
			addonPref.setSummary(iconPackFreeInstalled ? R.string.text_AlreadyInstalled : R.string.text_TapInstall);
			if (!iconPackFreeInstalled) {
				addonPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "market://details?id=%s&referrer=utm_source=%s&utm_medium=app&utm_campaign=plugin", "galvivex.aleph.weather_module.iconpack_free", getPackageName()))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						return true;
					}
				});
			}
		}
	}

	/**
	 * Loading is asynchronous, and the result arrives in onRewardedVideoAdLoaded or
	 * onRewardedVideoAdFailedToLoad. With no ad instance, the failure callback is called directly,
	 * which closes the dialog and shows the "not available" toast.
	 */
	private void loadRewardedAd() {
		if (s_rewardedAd == null) {
			onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}
		s_rewardedAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN",
				new AdRequest.Builder().build());
	}

	/**
	 * Called by the billing client after a purchase flow, and by onBillingSetupFinished with the
	 * purchases already owned. A donation left unconsumed is therefore consumed on the next
	 * connection. Only the first matching donation is thanked and consumed, because of the break,
	 * and consuming it lets the item be bought again.
	 */
	@Override
	public void onPurchasesUpdated(int arg0, List<Purchase> arg1) {
		if (arg0 == BillingClient.BillingResponse.OK && arg1 != null) {
			for (Purchase purchase : arg1) {
				if (purchase.getSku().equals("galvivex.aleph.weather.donation1")) {
					Toast.makeText(this, getString(R.string.text_Thank_you), Toast.LENGTH_LONG).show();
					r_billingClient.consumeAsync(purchase.getPurchaseToken(), r_purchaseListener);
					break;
				}
			}
		}
	}

	/**
	 * The theme is applied before super.onCreate, so views are created with it. The preference
	 * file name is set before the SharedPreferences are fetched, so prefs points at
	 * "galvivex.aleph.weather_preferences", the same file onResume and onPause register on.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, "PrefsActivity", false, false, true);

		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);

		getPreferenceManager().setSharedPreferencesName("galvivex.aleph.weather_preferences");
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		final WeatherSettings  settings = ((WeatherApplication)getApplication()).getUpdater();

		languagePref = (ListPreference)findPreference("prefs_language");
		// Each unit and format list is set from WeatherSettings rather than from its stored
		// preference value, so the screen shows what the app actually uses.
		languagePref.setValue(settings.language);
		languagePref.setSummary(lookupLabel("languages", settings.language));
		// Returns false so the framework does not store the choice; the value and summary are set
		// by hand. When setLocale reports a change, both change flags are set and the activity
		// restarts with its own intent so resources reload in the new language. The finishing
		// instance's onPause then applies the update if save reported a change.
		languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				WeatherSettings     settings = ((WeatherApplication)getApplication()).getUpdater();
				settings.language = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				languagePref.setSummary(lookupLabel("languages", settings.language));
				languagePref.setValue(settings.language);
				if (WeatherApplication.setLocale(getApplicationContext(), settings.getLocale())) {
					widgetsChanged = true;
					ntfyChanged = true;
					Intent intent = getIntent();
		            finish();
		            startActivity(intent);
				}
				return false;
			}
		});
		measurePref = (ListPreference)findPreference("units_measure");
		// Derived from the settings: metric gives "METRIC", else imperial gives "ENGLISH", else
		// "CUSTOM". The custom units screen is enabled only for "CUSTOM".
		String        measure = settings.isMetric() ? "METRIC" : settings.isImperial() ? "ENGLISH" : "CUSTOM";
		measurePref.setValue(measure);
		measurePref.setSummary(lookupLabel("UnitsMeasure", measure));
		measurePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				String          measure = (String)arg1;

				settings.setUnitSystem(measure);
				prefsChanged |= settings.save(PrefsActivity.this);

				measurePref.setValue(measure);
				measurePref.setSummary(lookupLabel("UnitsMeasure", measure));
				PreferenceScreen s = (PreferenceScreen)findPreference("units_custom");
				if (s != null)
					s.setEnabled("CUSTOM".equals(measure));
				return false;
			}
		});
		PreferenceScreen s = (PreferenceScreen)findPreference("units_custom");
		if (s != null)
			s.setEnabled(measure.equals("CUSTOM"));
		tempPref = (ListPreference)findPreference("units_temp");
		tempPref.setValue(settings.temperatureUnit);
		tempPref.setSummary(lookupLabel("UnitsTemperature", settings.temperatureUnit));
		tempPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.temperatureUnit = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				tempPref.setValue(settings.temperatureUnit);
				tempPref.setSummary(lookupLabel("UnitsTemperature", settings.temperatureUnit));
				return false;
			}
		});
		datePref = (ListPreference)findPreference("format_date");
		datePref.setValue(settings.dateFormat);
		// The summary is a preview: the current time formatted with the current settings and
		// locale.
		datePref.setSummary(WeatherFormatter.formatLocalDate(settings, settings.getLocale(), System.currentTimeMillis(), null));
		datePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.dateFormat = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				datePref.setValue(settings.dateFormat);
				datePref.setSummary(WeatherFormatter.formatLocalDate(settings, settings.getLocale(), System.currentTimeMillis(), null));
				return false;
			}
		});
		delimiterPref = (ListPreference)findPreference("format_date_delimiter");
		delimiterPref.setValue(settings.displaySeparator);
		// The summary shows the separator in quotes after a localized label, for example the label
		// followed by '/' when the separator is "/".
		delimiterPref.setSummary(getResources().getString(R.string.text_date_delimiter_is)+" '"+settings.displaySeparator+"'");
		delimiterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.displaySeparator = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				delimiterPref.setValue(settings.displaySeparator);
				delimiterPref.setSummary(getResources().getString(R.string.text_date_delimiter_is)+" '"+settings.displaySeparator+"'");
				// The date preview is rebuilt here too, because formatLocalDate reads the settings
				// that now hold the new separator.
				datePref.setSummary(WeatherFormatter.formatLocalDate(settings, settings.getLocale(), (new Date()).getTime(), null));
				return false;
			}
		});
		pressurePref = (ListPreference)findPreference("units_pressure");
		pressurePref.setValue(settings.pressureUnit);
		pressurePref.setSummary(lookupLabel("Pressure", settings.pressureUnit));
		pressurePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.pressureUnit = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				pressurePref.setValue(settings.pressureUnit);
				pressurePref.setSummary(lookupLabel("Pressure", settings.pressureUnit));
				return false;
			}
		});
		distancePref = (ListPreference)findPreference("units_distance");
		distancePref.setValue(settings.distanceUnit);
		distancePref.setSummary(lookupLabel("UnitsDistance", settings.distanceUnit));
		distancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.distanceUnit = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				distancePref.setValue(settings.distanceUnit);
				distancePref.setSummary(lookupLabel("UnitsDistance", settings.distanceUnit));
				return false;
			}
		});
		windSpeedPref = (ListPreference)findPreference("units_wind_speed");
		windSpeedPref.setValue(settings.windSpeedUnit);
		windSpeedPref.setSummary(lookupLabel("UnitsWindSpeed", settings.windSpeedUnit));
		windSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.windSpeedUnit = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				windSpeedPref.setValue(settings.windSpeedUnit);
				windSpeedPref.setSummary(lookupLabel("UnitsWindSpeed", settings.windSpeedUnit));
				return false;
			}
		});
		windDirPref = (ListPreference)findPreference("format_wind_direction");
		windDirPref.setValue(settings.windDirectionStyle);
		windDirPref.setSummary(lookupLabel("UnitsWindDirect", settings.windDirectionStyle));
		windDirPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.windDirectionStyle = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				windDirPref.setValue(settings.windDirectionStyle);
				windDirPref.setSummary(lookupLabel("UnitsWindDirect", settings.windDirectionStyle));
				return false;
			}
		});
		precipPref = (ListPreference)findPreference("units_precipitation");
		precipPref.setValue(settings.precipitationUnit);
		precipPref.setSummary(lookupLabel("UnitsPrecipitation", settings.precipitationUnit));
		precipPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.precipitationUnit = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);

				precipPref.setValue(settings.precipitationUnit);
				precipPref.setSummary(lookupLabel("UnitsPrecipitation", settings.precipitationUnit));
				return false;
			}
		});
		// Has no change listener. The framework stores its value, and onSharedPreferenceChanged
		// updates its summary and the colour pickers.
		tempSchemePref = (ListPreference)findPreference("prefs_color_widget_temp_scheme");
		tempSchemePref.setSummary(lookupLabel("TempColorScheme", prefs.getString("prefs_color_widget_temp_scheme", "RAINBOW")));
		feelsLikePref = (ListPreference)findPreference("format_feelslike");
		feelsLikePref.setValue(settings.feelsLikeIndex);
		feelsLikePref.setSummary(lookupLabel("FeelsLikeType", settings.feelsLikeIndex));
		feelsLikePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				settings.feelsLikeIndex = (String)arg1;
				prefsChanged |= settings.save(PrefsActivity.this);
				feelsLikePref.setValue(settings.feelsLikeIndex);
				feelsLikePref.setSummary(lookupLabel("FeelsLikeType", settings.feelsLikeIndex));
				return false;
			}
		});
		// The seek bar runs from 0 to 1024 in steps of 64, giving 17 positions, with a default of
		// 512 passed as a string.
		SeekBarPreference hpl = (SeekBarPreference)findPreference(getString(R.string.prefs_alerts_low_space));
		if (hpl != null) {
			hpl.setMaxValue(1024);
			hpl.setMinValue(0);
			hpl.setStep(64);
			hpl.setDefaultValue(Integer.toString(512));
		}
		FontSizePreference pp1 = (FontSizePreference)findPreference("prefs_dialog_font_size_generic");
		pp1.setSummary(lookupLabel("FontSize", prefs.getString("prefs_dialog_font_size_generic", "SMALL")));
		// Unlike the unit lists, this returns true so the framework also stores the value. The
		// choice is also saved through AppSettings and the fonts are refreshed at once.
		pp1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				AppSettings pp = new AppSettings(PrefsActivity.this);
				pp.dialogFontSize = (String)arg1;
				pp.saveToProvider(PrefsActivity.this);
				((WeatherApplication)getApplication()).getHelper().refreshFonts();
				return true;
			}
		});
		FontPreference pp2 = (FontPreference)findPreference("prefs_dialog_font_generic");
		pp2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				AppSettings pp = new AppSettings(PrefsActivity.this);
				pp.dialogFontGeneric = (String)arg1;
				pp.saveToProvider(PrefsActivity.this);
				((WeatherApplication)getApplication()).getHelper().refreshFonts();
				return true;
			}
		});
		// Initial sync with no reset, so the current stored colours are kept.
		updateColorSchemeUi(prefs, false);
		updateColorDefaults(prefs, false);
		Uri                   marketUri = Uri.parse("market://details?id=" + getPackageName());
		final Intent          marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// The rate entry is added only when app_rated is explicitly false (a missing key counts as
		// rated), the device is connected, and some activity can handle the store intent. Tapping
		// it opens the store, records app_rated as true, and removes the entry.
		if (!prefs.getBoolean("app_rated", true) && UpdateUtils.ensureConnected(this.getApplicationContext(), false, false)) {
			if (getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
				final PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("main_preferences");
				if (preferenceScreen != null) {
					Preference preference = new Preference(this);
					preference.setTitle(R.string.title_rate_me);
					preference.setSummary(R.string.summary_rate_me);
					preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(final Preference preference) {
							startActivity(marketIntent);
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("app_rated", true);
							editor.commit();
							preferenceScreen.removePreference(preference);
							return true;
						}
					});
					preferenceScreen.addPreference(preference);
				}
			}
		}
		// These four sub-screen entries are routed to onPreferenceClick, which opens a separate
		// activity for each.
		Preference     p = findPreference("prefs_screen_widgets");
		if (p != null) {
			p.setOnPreferenceClickListener(this);
		}
		p = findPreference("prefs_screen_ntfy");
		if (p != null) {
			p.setOnPreferenceClickListener(this);
		}
		p = findPreference("prefs_screen_themes");
		if (p != null) {
			p.setOnPreferenceClickListener(this);
		}
		p = findPreference("prefs_screen_update_settings");
		if (p != null) {
			p.setOnPreferenceClickListener(this);
		}
		p = findPreference("prefs_changes_list");
		if (p != null) {
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new ChangesDialog(PrefsActivity.this).show();
					return true;
				}
			});
		}

		// Same pattern as the lists: the value is saved to WeatherSettings, the box is ticked by
		// hand, and false is returned so the framework stores nothing.
		final CheckBoxPreference     tempHighPrecision = (CheckBoxPreference)findPreference("prefs_temp_precise");
		if (tempHighPrecision != null) {
			tempHighPrecision.setChecked(settings.preciseTemperature);
			tempHighPrecision.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
					settings.preciseTemperature = (Boolean) arg1;
					prefsChanged |= settings.save(PrefsActivity.this);
					
					tempHighPrecision.setChecked(settings.preciseTemperature);
					return false;
				}
			});
		}

		final CheckBoxPreference     feelsLike = (CheckBoxPreference)findPreference("prefs_switch_temp2feelslike");
		if (feelsLike != null) {
			feelsLike.setChecked(settings.feelsLikeAsTemperature);
			feelsLike.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
					settings.feelsLikeAsTemperature = (Boolean) arg1;
					prefsChanged |= settings.save(PrefsActivity.this);

					feelsLike.setChecked(settings.feelsLikeAsTemperature);
					return false;
				}
			});
		}

		final CheckBoxPreference     is24hours = (CheckBoxPreference)findPreference("format_time");
		if (is24hours != null) {
			is24hours.setChecked(settings.use24HourTime);
			is24hours.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
					settings.use24HourTime = (Boolean) arg1;
					prefsChanged |= settings.save(PrefsActivity.this);

					is24hours.setChecked(settings.use24HourTime);
					return false;
				}
			});
		}
		// If the ad instance cannot be obtained, s_rewardedAd stays null and later ad calls are
		// skipped or reported as a load failure.
		try {
			s_rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
			s_rewardedAd.setRewardedVideoAdListener(this);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}

		try {
			// Missing key counts as true, so the donation entries show by default. When the key is
			// false, the whole donate group is removed from the advanced screen instead.
			if (prefs.getBoolean("prefs_show_donate", true)) {
			final Preference videoAdPref = findPreference("prefs_donate_video");
				if (videoAdPref != null) {
					videoAdPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {

							// The dialog is indeterminate and cancelable, and one of the ad
							// callbacks closes it.
							s_adDialog = ProgressDialog.show(PrefsActivity.this, getString(R.string.Loading_Ad), getString(R.string.text_loading_please_wait), true, true);
							loadRewardedAd();

							return true;
						}
					});
				}
				final Preference InappPref = findPreference("prefs_donate_1");
				if (InappPref != null) {
					InappPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							try {
								// When the billing client is not connected, the tap does nothing
								// and still counts as handled. The purchase outcome arrives
								// asynchronously in onPurchasesUpdated.
								if (r_billingClient != null && r_billingClient.isReady()) {
									BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									        .setSku("galvivex.aleph.weather.donation1")
									        .setType(BillingClient.SkuType.INAPP)
									        .build();
									int responseCode = r_billingClient.launchBillingFlow(PrefsActivity.this, flowParams);
									if (responseCode != BillingClient.BillingResponse.OK)
										onPurchaseFailed();
								}
							} catch(Throwable ex) {
								WeatherApplication.logError(TAG, "pf", ex);
							}
							return true;
						}
					});
				}
			} else {
				PreferenceGroup donateGroup = (PreferenceGroup)findPreference("prefs_donate");
				PreferenceScreen pref = (PreferenceScreen)findPreference("prefs_advanced");
				if (pref != null && donateGroup != null) {
					pref.removePreference(donateGroup);
				}
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The ad is destroyed before super.onDestroy. The billing connection is ended and cleared only
	 * if it still reports ready.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (s_rewardedAd != null)
				s_rewardedAd.destroy(this);
		} catch(Throwable ex) {
			WeatherApplication.logError(TAG, "de1", ex);
		}
		super.onDestroy();
		try {
			if (r_billingClient != null && r_billingClient.isReady()) {
				r_billingClient.endConnection();
				r_billingClient = null;
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each step has its own try, so one failure does not skip the later ones; super.onPause runs
	 * last. Unregistering here pairs with the registration in onResume. Pending updates are sent
	 * once, and then all flags are cleared, so the next session starts clean.
	 */
	@Override
	protected void onPause() {
		try {
			if (s_rewardedAd != null)
				s_rewardedAd.pause(this);
		} catch(Throwable ex) {
			WeatherApplication.logError(TAG, "pa0", ex);
		}
		try {
			final SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		} catch(Throwable ex) {
			WeatherApplication.logError(TAG, "pa1", ex);
		}
		try {
			if (prefsChanged && (widgetsChanged || ntfyChanged)) {
				applyUpdates();
				widgetsChanged = false;
				ntfyChanged = false;
			}
			prefsChanged = false;
		} catch(Throwable ex) {
			WeatherApplication.logError(TAG, "pa2", ex);
		}
		try {
			if (r_billingClient != null)
				r_billingClient.endConnection();
		} catch(Throwable ex) {
			WeatherApplication.logError(TAG, "pa3", ex);
		}
		try {
			super.onPause();
		} catch(Throwable ex) {
			WeatherApplication.logError(TAG, "pae", ex);
		}
	}

	/**
	 * Maps each of the four sub-screen keys to its activity. Any other key returns false, leaving
	 * the click to default handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent         intent;
		switch(preference.getKey()) {
		case "prefs_screen_widgets":
			intent = new Intent(this, PrefsWidgets.class);
			break;
		case "prefs_screen_ntfy":
			intent = new Intent(this, PrefsNotifications.class);
			break;
		case "prefs_screen_themes":
			intent = new Intent(this, PrefsThemes.class);
			break;
		case "prefs_screen_update_settings":
			intent = new Intent(this, PrefsUpdate.class);
			break;
		default:
			return false;
		}
		startActivity(intent);
		return true;
	}

	/**
	 * Re-registers the change listener, refreshes add-on states, and reconnects billing when
	 * onPause or onDestroy has ended the connection.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			if (s_rewardedAd != null)
				s_rewardedAd.resume(this);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		updateAddonItems();
		if (r_billingClient == null || !r_billingClient.isReady()) {
		    r_billingClient = BillingClient.newBuilder(this).setListener(this).build();
		    r_billingClient.startConnection(new BillingClientStateListener() {
    			@Override
	    		public void onBillingServiceDisconnected() {
		    	}

    			@Override
	    		public void onBillingSetupFinished(int arg0) {
	    			// On a successful setup, owned in-app purchases are fed through
	    			// onPurchasesUpdated. It returns early if the client was set to null in the
	    			// meantime or the query gave nothing.
	    			if (arg0 == BillingClient.BillingResponse.OK) {
						try {
				    		if (r_billingClient == null)
				    			return;
							Purchase.PurchasesResult i = r_billingClient.queryPurchases("inapp");
							if (i == null)
								return;
				    		onPurchasesUpdated(i.getResponseCode(), i.getPurchasesList());
						} catch(Throwable ex) {
							WeatherApplication.logError(TAG, "bsc", ex);
						}	    				
	    			}
	    		}
		    });
		}
	}

	/**
	 * The same thank-you toast as a completed donation purchase.
	 */
	@Override
	public void onRewarded(RewardItem arg0) {
		Toast.makeText(this, getString(R.string.text_Thank_you), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRewardedVideoCompleted() {}

	/**
	 * The closed, failed-to-load, left-application and loaded callbacks each close the loading
	 * dialog if it is still showing.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		if (s_adDialog != null) {
			s_adDialog.dismiss();
			s_adDialog = null;
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int arg0) {
		if (s_adDialog != null) {
			s_adDialog.dismiss();
			s_adDialog = null;
		}
		Toast.makeText(this, getString(R.string.Video_ads_not_available), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		if (s_adDialog != null) {
			s_adDialog.dismiss();
			s_adDialog = null;
		}
	}

	/**
	 * Shows the ad as soon as it has loaded, right after closing the dialog.
	 */
	@Override
	public void onRewardedVideoAdLoaded() {
		if (s_adDialog != null) {
			s_adDialog.dismiss();
			s_adDialog = null;
		}
		s_rewardedAd.show();
	}

	@Override
	public void onRewardedVideoAdOpened() {}

	@Override
	public void onRewardedVideoStarted() {}

	/**
	 * Reacts to values the framework has stored. A scheme change refreshes the summary and picker
	 * states. Turning the reset switch on restores widgetDefaults, switches off two
	 * WeatherSettings options, resets both fonts, and writes the switch back to false so it can be
	 * used again.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		WeatherSettings     settings = ((WeatherApplication)getApplication()).getUpdater();
		if (key.equals("prefs_color_widget_temp_scheme")) {
			tempSchemePref.setSummary(lookupLabel("TempColorScheme", prefs.getString("prefs_color_widget_temp_scheme", "RAINBOW")));
			updateColorSchemeUi(prefs, false);
		} else if (key.equals("prefs_advanced_reset") && prefs.getBoolean("prefs_advanced_reset", false)) {
			// Stored widget keys are reset through putDefaults. The feels-like and precision flags
			// live in WeatherSettings, so they are cleared there and their checkboxes are synced
			// by hand.
			PrefsActivity.putDefaults(prefs, PrefsDefaults.widgetDefaults);
			settings.feelsLikeAsTemperature = false;
			settings.preciseTemperature = false;
			settings.save(this);
			CheckBoxPreference    switchPref = (CheckBoxPreference)findPreference("prefs_switch_temp2feelslike");
			if (switchPref != null)
				switchPref.setChecked(false);
			switchPref = (CheckBoxPreference)findPreference("prefs_temp_precise");
			if (switchPref != null)
				switchPref.setChecked(false);
			switchPref = (CheckBoxPreference)findPreference("prefs_switch_autocolors");
			if (switchPref != null)
				switchPref.setChecked(true);
			FontSizePreference pp = (FontSizePreference)findPreference("prefs_dialog_font_size_generic");
			pp.setFontSize("NORMAL");
			// The summary is set to a fixed English word rather than looked up through
			// lookupLabel.
			pp.setSummary("Normal");

			HashMap<String,String> sources = AppDefaults.getFontMap(getApplication());
			FontPreference pp2 = (FontPreference)findPreference("prefs_dialog_font_generic");
			pp2.setFont(AppDefaults.getDefaultFont(sources));
			pp2.setSummary(AppDefaults.getDefaultFontTitle(sources));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("prefs_advanced_reset", false);
			editor.commit();
			// forceReset puts the scheme list and every colour picker on screen back to the
			// defaults just written.
			updateColorSchemeUi(prefs, true);
			updateColorDefaults(prefs, true);
		}
		// Fires only while widgetsChanged is false; applyUpdates clears it, so each stored change
		// to a listed key sends its own update. For example, a stored "units_temp" sets all three
		// flags, and applyUpdates then sends an intent with neither ONLY extra and clears the
		// notification signature.
		if (!widgetsChanged && Arrays.asList(updateKeys).contains(key)) {
			// A stored change of one of these keys (colours included) is itself a change to send.
			prefsChanged = true;
			widgetsChanged = true;
			ntfyChanged = true;
			applyUpdates();
		}
	};
}
