/*
 * Lets the user edit weather-update options, either the global ones or those of a single place
 * passed as the "loc_id" extra. onCreate loads the options object into `settings`, removes the
 * preferences that do not apply to the chosen scope, and wires listeners that change `settings`
 * only in memory. onPause writes `settings` back, to the place or to the global store, and then
 * asks UpdaterData to run. The provider dialog in onPreferenceClick feeds saveProviders, which
 * sends enable requests to UpdaterData and clears stored data of disabled providers in
 * DeleteDataTask. KeyCheckTask tests newly entered API keys, and the static helpers turn raw
 * option values into effective intervals and flags.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.provider.ForecastIoProvider;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.meteo.provider.WundergroundProvider;
import galvivex.aleph.weather.other.SeekBarPreference;
import galvivex.aleph.weather.other.TimePreference;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;

/**
 * Listens both to shared-preference changes (only the reset flag is handled) and to clicks on the
 * recheck and provider-list preferences.
 */
public class PrefsUpdate extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Kind of work a DeleteRequest asks DeleteDataTask to do; deleteMeteodata acts only on this
	 * single value.
	 */
	public enum DeleteAction {
		DELETE_METEODATA_FOR_PROVIDERS
	}
	
	/**
	 * One unit of work for DeleteDataTask, built by saveProviders and by the long-range listener.
	 */
	private class DeleteRequest {
		DeleteAction action;
		/**
		 * Provider enum names joined with "|", for example "OWM|WUD".
		 */
		public String providers = ""; 
		/**
		 * ForecastType names joined with "|": "CURRENT" alone, or "PER_DAYS|PER_HOURS" for daily
		 * and hourly data.
		 */
		public String horizons = ""; 
	}

	/**
	 * Null while global options are edited; otherwise the place loaded from "loc_id" in onCreate.
	 */
	private Place place = null;
	/**
	 * Options object every listener writes to. When editing globally it is the same object as
	 * defaultSettings until a reset or the use-defaults checkbox replaces it.
	 */
	private UpdateOptions settings = null;
	/**
	 * Global options loaded once in onCreate; used as the fallback source when a place is edited.
	 */
	private UpdateOptions defaultSettings = null;
	/**
	 * Indices into the provider array of the dialog that is open; recreated each time the dialog
	 * opens.
	 */
	private Set<Integer> checkedIndices;
	
	/**
	 * Gives the effective current-weather interval: the value in currentSettings, or the default
	 * when that is absent or 0.
	 */
	public static int getCurrentInterval(final Context context, final UpdateOptions currentSettings, final UpdateOptions defaultSettings)
	{
		int result = 0;

		if (currentSettings != null)
			result = currentSettings.incInterval;
		if (result == 0)
		{
			UpdateOptions sets = defaultSettings != null ? defaultSettings : new UpdateOptions(context);
			result = sets.incInterval;
		}

		// Any result under 15 becomes 60, except the special value -5, which passes through.
		// Example: stored 10 gives 60; stored 0 with default 0 also gives 60.
		if (result < 15 && result != -5)
			result = 60;

		return result;
	}
	
	/**
	 * Same fallback chain as getCurrentInterval, but reads inhInterval and has a different floor.
	 */
	public static int getDailyHourlyInterval(final Context context, final UpdateOptions currentSettings, final UpdateOptions defaultSettings)
	{
		int result = 0;

		if (currentSettings != null)
			result = currentSettings.inhInterval;
		if (result == 0)
		{
			UpdateOptions sets = defaultSettings != null ? defaultSettings : new UpdateOptions(context);
			result = sets.inhInterval;
		}

		// Values under 60 other than -5 are raised to 120; for example 30 gives 120 and 180 stays
		// 180.
		if (result < 60 && result != -5)
			result = 120;

		return result;
	}
	
	/**
	 * Takes no separate default: a null argument loads fresh global options, and an unset value of
	 * 0 is reported as -2.
	 */
	public static int getMobileInterval(final Context context, final UpdateOptions currentSettings)
	{
		UpdateOptions sets = currentSettings != null ? currentSettings : new UpdateOptions(context);
		int result = sets.inmInterval;
		if (result == 0)
			result = -2;
		return result;
	}

	public static boolean isLongRangeEnabled(final Context context, final Place place)
	{
		return isLongRangeEnabled(context, place, null);
	}

	/**
	 * longRange: 0 means "not set, use the default", -1 means off, and any other value means on
	 * (the listeners write -2). If the default is also 0, long-range is off.
	 */
	public static boolean isLongRangeEnabled(final Context context, final Place place, final UpdateOptions defaultOptions)
	{
		// A null place or a place with no options of its own counts as unset (0) and falls through
		// to the defaults.
		int locSettings =  place != null && place.getOptions() != null ? place.getOptions().longRange : 0;
		if (locSettings == 0)
		{
			UpdateOptions sets = defaultOptions != null ? defaultOptions : new UpdateOptions(context);
			locSettings = sets.longRange;
		}

		if (locSettings == 0)
			return false;
		else if (locSettings == -1)
			return false;
		else
			return true;
	}

	/**
	 * autoUpdate uses the same encoding as longRange, but here an unset value (0) counts as enabled.
	 */
	public static boolean isAutoUpdateEnabled(final Context context, final UpdateOptions defaultOptions)
	{
		int locSettings;
		UpdateOptions sets = defaultOptions != null ? defaultOptions : new UpdateOptions(context);
		locSettings = sets.autoUpdate;

		if (locSettings == 0)
			return true;
		else if (locSettings == -1)
			return false;
		else
			return true;
	}
	
	/**
	 * roaming uses the same encoding, and unset also counts as enabled.
	 */
	public static boolean isRoamingEnabled(final Context context, final UpdateOptions defaultOptions)
	{
		int locSettings;
		UpdateOptions sets = defaultOptions != null ? defaultOptions : new UpdateOptions(context);
		locSettings = sets.roaming;

		if (locSettings == 0)
			return true;
		else if (locSettings == -1)
			return false;
		else
			return true;
	}
	
	/**
	 * Maps a stored list value to its display label through two parallel string arrays found by
	 * name: rootName + "ListArray" holds labels and rootName + "ListValues" holds values. Example:
	 * rootName "UpdateIntervalsCurrent" and value "60" give the label at the index where "60" sits
	 * in the value array.
	 */
	private String getListLabel(final String rootName, final String value)
	{
		try
		{
			String[] values, labels;
			// A missing array resource throws here; the catch below turns that, like a value
			// absent from the array, into the text_NA string.
			labels = getResources().getStringArray(getResources().getIdentifier(rootName + "ListArray" , "array", getPackageName()));
			values = getResources().getStringArray(getResources().getIdentifier(rootName + "ListValues", "array", getPackageName()));
			for(int ic = 0; ic < values.length; ic ++) {
				if(values[ic].equals(value))
					return labels[ic];
			};
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return getString(R.string.text_NA);
	}
	
	/**
	 * Effective providers for a place and forecast type: those it can offer, minus the ones
	 * switched off for it.
	 */
	public static Set<WeatherProvider> getProviders(final Context context, final Place place, final ForecastType forecast) 
	{
		return excludeProviders(context, place, forecast, null, getAvailableProviders(context, place, forecast));
	}

	/**
	 * Providers a place can use for the given forecast type, before any user exclusions. Always
	 * returns a new set, empty when no source set is found.
	 */
	private static Set<WeatherProvider> getAvailableProviders(final Context context, final Place place, final ForecastType forecast)
	{
		Set<WeatherProvider> providers;

		if (place != null)
		{
			// A place tied to the phone's position takes its sources from the nearest stored
			// location, falling back to the place itself when none is found.
			final Place real = place.usesPhoneLocation() ? MeteoProviderManager.findNearestLocation(context, place.getLongitude(), place.getLatitude(), 4) : null;
			providers = (real != null ? real : place).getSourceSet();
		}
		else
			providers = MeteoProviderManager.getAllSources();

		// Sized from the source set, with 0 when that set is null, so the early return below hands
		// back an empty set rather than null.
		Set<WeatherProvider> exps = new HashSet<WeatherProvider>(providers == null ? 0 : providers.size());
		if (providers == null)
			return exps;
		for(WeatherProvider p : providers)
		{
			// Each forecast type keeps only providers whose capability flag this check tests:
			// hasHourly for CURRENT, hasAlerts for PER_DAYS and hasDaily for PER_HOURS.
			if (forecast == ForecastType.CURRENT && !p.hasHourly())
				continue;
			if (forecast == ForecastType.PER_DAYS && !p.hasAlerts())
				continue;
			if (forecast == ForecastType.PER_HOURS && !p.hasDaily())
				continue;
			// WUD and ForecastIO are kept only when their provider reports itself configured;
			// otherwise they are skipped.
			if (p == WeatherProvider.WUD || p == WeatherProvider.ForecastIO)
			{
				if (p == WeatherProvider.WUD && WundergroundProvider.isConfigured(context))
					p = WeatherProvider.WUD;
				else if (p == WeatherProvider.ForecastIO && ForecastIoProvider.isConfigured(context))
					p = WeatherProvider.ForecastIO;
				else
					continue;
			}
           
			exps.add(p);
		};

		// AUTO is added only for CURRENT; callers that list real sources remove it again.
		if(forecast == ForecastType.CURRENT)
			exps.add(WeatherProvider.AUTO);
		return exps;
	}

	/**
	 * Returns the available providers minus the offline set. The place's own set wins; otherwise
	 * the defaults give disabledCurrentSources for CURRENT and disabledDailySources for everything else. With a null
	 * or empty offline set the input set itself is returned, not a copy, so a caller that changes
	 * the result also changes its argument.
	 */
	private static Set<WeatherProvider> excludeProviders(final Context context, final Place place, final ForecastType forecast, final UpdateOptions defaultOptions, final Set<WeatherProvider> providers)
	{
		// The place's own set for this forecast type is tried first; a null there means the place
		// has none of its own.
		Set<WeatherProvider> offline = place != null ? place.getSourcesFor(forecast) : null;

		// Falls back to the options passed in, or to freshly loaded global options, choosing the
		// current or the daily field by forecast type.
		if (place == null || offline == null)
		{
			UpdateOptions sets = defaultOptions != null ? defaultOptions : new UpdateOptions(context);
			offline = forecast == ForecastType.CURRENT ? sets.disabledCurrentSources : sets.disabledDailySources;
		}

		// Nothing is switched off, so the input set is returned as is.
		if (offline == null)
			return providers;
		if (offline.isEmpty())
			return providers;

		// Builds a new set, so the input is left unchanged on this path. Example: providers {OWM,
		// WUD, AUTO} with offline {WUD} give {OWM, AUTO}.
		Set<WeatherProvider> exps = new HashSet<WeatherProvider>(providers.size());
		for(WeatherProvider p : providers)
		{
			if (!offline.contains(p))
				exps.add(p);
		}
		return exps;
	}

	/**
	 * Rewrites the summary lines of the provider and interval preferences from the current state
	 * of `settings`, `place` and defaultSettings.
	 */
	private void refreshSummaries()
	{
		Preference pp;
		pp = findPreference("pref_providers_dayhour"); 
		if (pp != null)
		{
			Set<WeatherProvider> sources = getAvailableProviders(getApplicationContext(), place, ForecastType.PER_DAYS);
			// The option source is `settings` for global editing and the global defaults for a
			// place, the same choice every caller in this activity makes.
			Set<WeatherProvider> current = excludeProviders(getApplicationContext(), place, ForecastType.PER_DAYS, place == null ? settings : defaultSettings, sources);
			// Shows active over available, for example "3/5" when two of five daily sources are
			// switched off.
			pp.setSummary(Integer.toString(current.size()) + "/" + Integer.toString(sources.size()));
			// The OWM long-range checkbox only makes sense while OWM is an active daily source, so
			// it is enabled only then.
			final CheckBoxPreference cbInc = (CheckBoxPreference)findPreference(getString(R.string.PREF_OWM_LONG_RANGE_ONLY));
			if(cbInc != null)
			     cbInc.setEnabled(current.contains(WeatherProvider.OWM));
		}

		pp = findPreference("pref_providers_current"); 
		if (pp != null)
		{
			Set<WeatherProvider> sources = getAvailableProviders(getApplicationContext(), place, ForecastType.CURRENT);
			// AUTO is taken out before exclusion so that it counts in neither number of the
			// summary.
			sources.remove(WeatherProvider.AUTO);
			Set<WeatherProvider> current = excludeProviders(getApplicationContext(), place, ForecastType.CURRENT, place == null ? settings : defaultSettings, sources);
			current.remove(WeatherProvider.AUTO);
			pp.setSummary(Integer.toString(current.size()) + "/" + Integer.toString(sources.size()));
		}

		pp = findPreference("prefs_update_interval_current"); 
		// The summary shows the effective interval after the floor in getCurrentInterval, not the
		// raw stored value.
		if (pp != null)
			pp.setSummary(getListLabel("UpdateIntervalsCurrent", Integer.toString(getCurrentInterval(this, settings, place == null ? settings : defaultSettings))));

		pp = findPreference("prefs_update_interval_dailyhourly"); 
		if (pp != null)
			pp.setSummary(getListLabel("NetworkUsageIntervals", Integer.toString(getDailyHourlyInterval(this, settings, place == null ? settings : defaultSettings))));

		pp = findPreference("prefs_update_interval_mobile"); 
		if (pp != null)
			pp.setSummary(getListLabel("MobileNetworkUsageIntervals", Integer.toString(getMobileInterval(getApplicationContext(), place == null ? settings : defaultSettings))));

		pp = findPreference("prefs_update_wakeup"); 
		if (pp != null)
			pp.setSummary(getListLabel("WakeupUpdate", Integer.toString(UpdateUtils.getUpdateMode(getApplicationContext(), place == null ? settings : defaultSettings))));
	}

	/**
	 * For a place, the provider and interval preferences are editable only while the place does
	 * not use the defaults; global editing always allows them.
	 */
	private void refreshEnabledStates()
	{
		Preference pp = findPreference("prefs_update_providers");
		if (pp != null)
			pp.setEnabled(place == null || !settings.isDefault());
		
		pp = findPreference("prefs_update_interval_current");
		if (pp != null)
			pp.setEnabled(place == null || !settings.isDefault());
		
		pp = findPreference("prefs_update_interval_dailyhourly");
		if (pp != null)
			pp.setEnabled(place == null || !settings.isDefault());

		// Keeps the use-defaults checkbox in step after `settings` is replaced by a reset or by
		// that checkbox's own listener.
		final CheckBoxPreference cbInc = (CheckBoxPreference)findPreference("pref_use_defaults");
		if(cbInc != null)
			cbInc.setChecked(settings.isDefault());
		
		final CheckBoxPreference cbAu = (CheckBoxPreference)findPreference("prefs_update_auto");
		// Auto update and roaming are global switches, so they stay disabled while a place is
		// being edited.
		if(cbAu != null) 
		     cbAu.setEnabled(place == null);
		
		final CheckBoxPreference cbRo = (CheckBoxPreference)findPreference("prefs_update_roaming");
		if(cbRo != null)
		     cbRo.setEnabled(place == null);

		refreshSummaries();
	}

	/**
	 * Applies the outcome of the provider dialog: `enable` holds providers newly switched on, and
	 * `disable` the full set that should now be off.
	 */
	private void saveProviders(ForecastType forecast, Set<WeatherProvider> enable, Set<WeatherProvider> disable) {
		if(!enable.isEmpty()) {
			String providers = "";
			for(WeatherProvider s : enable)
			{
				// Joins names with "|" and no leading separator; HashSet order is not fixed, so
				// {OWM, WUD} can give "OWM|WUD" or "WUD|OWM".
				providers = providers + (providers.length() == 0 ? "" : "|") + s.name();
			}
			
			// Asks UpdaterData to activate the newly enabled providers for this place, or for -1
			// when editing globally, flagged as a manual update.
			Intent upd = new Intent(getApplicationContext(), UpdaterData.class);
   			upd.setAction("galvivex.aleph.weather.ENABLE_PROVIDERS");
   			upd.putExtra("BY", "save_providers");
   			upd.putExtra("galvivex.aleph.weather.PLACE", place != null ? place.getId() : -1);
   			upd.putExtra("galvivex.aleph.weather.PROVIDERS_LIST", providers);
   			upd.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
   			UpdaterData.startUpdate(getApplicationContext(), upd, true);
		}
		
		// The disabled set is stored by reference in the options being edited; for a place it is
		// stored only when the place has options of its own.
		if (place == null) 
		{
			if (forecast == ForecastType.CURRENT)
				settings.disabledCurrentSources = disable;
			else
				settings.disabledDailySources = disable;
		}
		else if (!settings.isDefault())
		{
		     place.setSourcesFor(disable, forecast);
		}
		
		// Stored data of every disabled provider is removed for the matching horizons, including
		// providers that were already off before.
		if(!disable.isEmpty()) {
			String providers = "";
			for(WeatherProvider s : disable)
			{
				providers = providers + (providers.length() == 0 ? "" : "|") + s.name();
			}
			
			DeleteRequest dr = new PrefsUpdate.DeleteRequest();
			dr.action = DeleteAction.DELETE_METEODATA_FOR_PROVIDERS;
			dr.providers = providers;
			// Current data is one horizon; daily settings cover both the daily and the hourly
			// horizon.
			dr.horizons = forecast == ForecastType.CURRENT ? ForecastType.CURRENT.name() : 
				                                              (ForecastType.PER_DAYS.name() + "|" +
			                                                   ForecastType.PER_HOURS.name());
			// From API 11 the task goes to the thread pool executor; earlier platforms offer only
			// execute().
			if(android.os.Build.VERSION.SDK_INT >= 11)
				new DeleteDataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dr);
			else
				new DeleteDataTask(this).execute(dr);
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	// The theme is applied before super.onCreate so that the activity's views are built with
    	// it.
    	ThemeHelper.applyTheme(this, "PrefsProviders", false, false, true);
		super.onCreate(savedInstanceState);
		
		Intent it = getIntent();
		// With no "loc_id" extra, or with -1, the activity edits the global options.
		if(it != null && it.hasExtra("loc_id"))
		{
			int id = it.getIntExtra("loc_id", -1);
			if(id != -1) {
				place = ProviderQueries.getLocation(getApplicationContext(), id);
				// An id that does not resolve to a stored place closes the activity before any
				// preference is loaded.
				if(place == null) {
					finish();
					return;
				}
				settings = place.getOptions();
			}
		}
		
		defaultSettings = new UpdateOptions(this);
		// Global editing edits defaultSettings itself; a place without options of its own gets a
		// blank options object built from a null string.
		settings = settings == null ? (place == null ? defaultSettings : new UpdateOptions((String)null)) : settings;
        addPreferencesFromResource(R.xml.prefs_update);
         
        Preference settingsCategory, providersCategory;
        // The use-defaults checkbox only has meaning for a place, so it is removed in global mode.
        if(place == null)
        {
        	PreferenceScreen mainSettings = (PreferenceScreen)findPreference("prefs_update_settings");
        	Preference defaultsCheckbox = findPreference("pref_use_defaults");
        	if(mainSettings != null && defaultsCheckbox != null)
        		mainSettings.removePreference(defaultsCheckbox);
        }
        else
        {
        	// For a place, global-only entries are removed: reset, generic settings, WUD and
        	// ForecastIO source settings, data holding and the battery-saving category.
        	settingsCategory = findPreference("prefs_update_settings");
        	Preference checkbox = findPreference("prefs_update_reset");
        	if(settingsCategory != null && checkbox != null)
        		((PreferenceScreen)settingsCategory).removePreference(checkbox);
        	checkbox = findPreference("prefs_update_generic");
        	if(settingsCategory != null && checkbox != null)
        		((PreferenceScreen)settingsCategory).removePreference(checkbox);
        	
        	providersCategory = findPreference("prefs_update_providers");
        	checkbox = findPreference("prefs_advanced_sources_wud");
        	if(providersCategory != null && checkbox != null)
        		((PreferenceScreen)providersCategory).removePreference(checkbox);
        	checkbox = findPreference("prefs_advanced_sources_fio");
        	if(providersCategory != null && checkbox != null)
        		((PreferenceScreen)providersCategory).removePreference(checkbox);
        	
        	PreferenceCategory advSettings = (PreferenceCategory)findPreference("prefs_advanced_app");
        	checkbox = findPreference("prefs_hold_data");
        	if(advSettings != null && checkbox != null)
        		advSettings.removePreference(checkbox);
        	
        	PreferenceCategory savings = (PreferenceCategory)findPreference(getString(R.string.prefs_battery_saving));
        	if(settingsCategory != null && savings != null)
        		((PreferenceScreen)settingsCategory).removePreference(savings);
        }
        
		// Enabled states and summaries must be set up before the listeners below start changing
		// `settings`.
		refreshEnabledStates();
		
		final Preference ppD = findPreference("pref_sources_recheck"); 
		if (ppD != null)
			ppD.setOnPreferenceClickListener(this);
		Preference ppM;
        ppM = findPreference("pref_providers_dayhour"); 
		if (ppM != null)
			ppM.setOnPreferenceClickListener(this);
		ppM = findPreference("pref_providers_current"); 
		if (ppM != null)
			ppM.setOnPreferenceClickListener(this);

		final CheckBoxPreference cbAu = (CheckBoxPreference)findPreference("prefs_update_auto");
		if(cbAu != null) {
			cbAu.setChecked(isAutoUpdateEnabled(this, place == null ? settings : defaultSettings));
			// Auto update uses the -2 on / -1 off encoding that isAutoUpdateEnabled reads back.
			cbAu.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.autoUpdate = ((Boolean)arg1).booleanValue() ? -2 : -1;
					return true;
				}
			});
		}
		final CheckBoxPreference cbRo = (CheckBoxPreference)findPreference("prefs_update_roaming");
		if(cbRo != null) {
			cbRo.setChecked(isRoamingEnabled(PrefsUpdate.this, place == null ? settings : defaultSettings));
			cbRo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.roaming = ((Boolean)arg1).booleanValue() ? -2 : -1;
					return true;
				}
			});
		}
		// Toggling the checkbox throws away the current options and starts again from blank ones.
		final CheckBoxPreference cbInc = (CheckBoxPreference)findPreference("pref_use_defaults");
		if(cbInc != null) {
			cbInc.setChecked(settings.isDefault());
			cbInc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					// When the box is cleared, the blank options are run through their own
					// place-string form and parsed back before being attached to the place; when
					// it is set, the blank object is attached as is.
					settings = new UpdateOptions((String)null);
					if(place != null) {
						if(!(Boolean)arg1) //explicit settings                                      
							settings.parseOptions(settings.toPlaceString(getApplicationContext()));
						place.setOptions(settings);
					}
					refreshEnabledStates();
					return true;
				}
			});
		}
		final CheckBoxPreference cbLr = (CheckBoxPreference)findPreference(getString(R.string.PREF_OWM_LONG_RANGE_ONLY));
		if(cbLr != null) {
			cbLr.setChecked(isLongRangeEnabled(this, place, place == null ? settings : defaultSettings));
			cbLr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue)
				{
					// Read before longRange changes, and only acted upon when OWM is active for
					// daily data. Turning long-range on drops the stored OWM hourly data. Turning
					// it off asks for OWM data again.
					Set<WeatherProvider> currentProviders = getProviders(getApplicationContext(), place, ForecastType.PER_DAYS);
					settings.longRange = (Boolean)newValue ? -2 : -1;
					
					if(currentProviders.contains(WeatherProvider.OWM)) {
						if((Boolean)newValue) {
					
							DeleteRequest dr = new PrefsUpdate.DeleteRequest();
							dr.action = DeleteAction.DELETE_METEODATA_FOR_PROVIDERS;
							dr.providers = WeatherProvider.OWM.name();
							dr.horizons = ForecastType.PER_HOURS.name();
							if(android.os.Build.VERSION.SDK_INT >= 11)
								new DeleteDataTask(PrefsUpdate.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dr);
							else
								new DeleteDataTask(PrefsUpdate.this).execute(dr);
						}
						else {
							Intent upd = new Intent(PrefsUpdate.this, UpdaterData.class);
				   			upd.setAction("galvivex.aleph.weather.ENABLE_PROVIDERS");
				   			upd.putExtra("BY", "create");
				   			upd.putExtra("galvivex.aleph.weather.PROVIDERS_LIST", WeatherProvider.OWM.name());
				   			upd.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
				   			UpdaterData.startUpdate(getApplicationContext(), upd, true);
						}
					}
	
					return true;
				}
			});
		}
		if(place == null) {
			//advanced settings                                          
			final CheckBoxPreference lowC =
					(CheckBoxPreference)findPreference(getString(R.string.prefs_battery_inactivity_update_wna));
			// These battery-saving listeners return false, so the framework does not apply the
			// change itself; each one stores the value in `settings` and sets the checkbox by
			// hand.
			lowC.setChecked(settings.inactivityUpdateUi);
			lowC.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.inactivityUpdateUi = (Boolean)arg1;
					lowC.setChecked(settings.inactivityUpdateUi);
					return false;
				}
			});
			final CheckBoxPreference dataC =
					(CheckBoxPreference)findPreference(getString(R.string.prefs_battery_inactivity_update_data));
			dataC.setChecked(settings.inactivityUpdateData);
			dataC.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.inactivityUpdateData = (Boolean)arg1;
					dataC.setChecked(settings.inactivityUpdateData);
					return false;
				}
			});
			final CheckBoxPreference wiFiC =
					(CheckBoxPreference)findPreference(getString(R.string.prefs_battery_inactivity_period));
			wiFiC.setChecked(settings.inactivityEnabled);
			wiFiC.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.inactivityEnabled = (Boolean)arg1;
					wiFiC.setChecked(settings.inactivityEnabled);
					return false;
				}
			});
	
			// Both time preferences show and edit the inactivity window held in `settings` as
			// strings.
			TimePreference start = (TimePreference) findPreference(getString(R.string.prefs_battery_inactivity_end));
			start.setDefaultValue(settings.startTime);
			start.setTime(settings.startTime);
	        start.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.startTime = (String)arg1;
					return true;
				}
			});
	        TimePreference end = (TimePreference) findPreference(getString(R.string.prefs_battery_inactivity_start));
	        end.setDefaultValue(settings.endTime);
	        end.setTime(settings.endTime);
	        end.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					settings.endTime = (String)arg1;
					return true;
				}
			});
	
			final ListPreference lp = (ListPreference)findPreference("prefs_update_location_accuracy");
			if(lp != null) {
				lp.setValue(settings.locationAccuracy);
				lp.setSummary(getListLabel("AccuracyMode", settings.locationAccuracy));
				lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						settings.locationAccuracy = (String)arg1;
						lp.setSummary(getListLabel("AccuracyMode", settings.locationAccuracy));
						return false;
					}
				});
			}
			// Wunderground data plan; "NONE" is shown when no Wunderground settings are stored.
			final ListPreference wudPlan = (ListPreference)findPreference("prefs_source_wud_dataplan");
			if(wudPlan != null) {
				WundergroundProvider.Settings setWd = WundergroundProvider.loadSettings(this);
				final String dp = setWd == null ? "NONE" : setWd.getMode().name();
				wudPlan.setValue(dp);
				wudPlan.setSummary(getListLabel("SourceWudDataplan", dp));
				wudPlan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						// The chosen mode string must be a WundergroundProvider.Mode name, since
						// valueOf throws for any other string.
						String selection = (String)arg1;
						WundergroundProvider.Settings wd = WundergroundProvider.loadSettings(getApplicationContext());
						WundergroundProvider.Mode m = WundergroundProvider.Mode.valueOf(selection);
						// The stored key and enabled flag are kept when only the plan changes;
						// with no stored settings the key becomes the text_NA string and the flag
						// false.
						String k = wd == null ? getString(R.string.text_NA) : wd.getApiKey();
						WundergroundProvider.saveSettings(PrefsUpdate.this.getApplicationContext(), m, k, wd == null ? false : wd.isEnabled());
						refreshSummaries();
						wudPlan.setSummary(getListLabel("SourceWudDataplan", m.name()));
						return true;
					}
				});
			}
			Preference wpp = findPreference("prefs_source_fio_key");
			if(wpp != null) {
				wpp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						// An empty key is not saved and not checked, but returning true still lets
						// the preference store the text.
						String apiKey = (String)arg1;
						if(apiKey != null && apiKey.length() > 0) {
							// The key is saved as not enabled; KeyCheckTask then tests it and
							// saves it again with the outcome.
							ForecastIoProvider.saveApiKey(getApplicationContext(), apiKey, false);
							refreshSummaries();
							KeyCheckTask task = new KeyCheckTask(PrefsUpdate.this);
							task.execute(WeatherProvider.ForecastIO.name());
						}
						return true;
					}
				});
			}
			wpp = findPreference("prefs_source_wud_key");
			if(wpp != null) {
				wpp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						String apiKey = (String)arg1;
						if(apiKey != null && apiKey.length() > 0) {
							WundergroundProvider.Settings wd = WundergroundProvider.loadSettings(getApplicationContext());
							// Keeps the stored data plan, using NONE when no settings exist, and
							// marks the new key as not enabled until KeyCheckTask has tested it.
							WundergroundProvider.Mode m = wd == null ? WundergroundProvider.Mode.valueOf("NONE") : wd.getMode();
							WundergroundProvider.saveSettings(PrefsUpdate.this.getApplicationContext(), m, apiKey, false);
							refreshSummaries();
							KeyCheckTask task = new KeyCheckTask(PrefsUpdate.this);
							task.execute(WeatherProvider.WUD.name());
						}
						return true;
					}
				});
			}
			// Data-holding period, shown only in global mode.
			final ListPreference holdList = (ListPreference)findPreference("prefs_hold_data"); 
			if(holdList != null) {
				holdList.setValue(Integer.toString(settings.getOldDays()));
				holdList.setSummary(getListLabel("HoldOldData", Integer.toString(settings.getOldDays())));
				holdList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1)
					{
						try {
							// The list value is read back from settings after setOldDays, so the
							// display follows what was kept; a parse or set failure is logged and
							// the change still returns true.
							settings.setOldDays(Integer.parseInt((String)arg1));
							holdList.setValue(Integer.toString(settings.getOldDays()));
							holdList.setSummary(getListLabel("HoldOldData", Integer.toString(settings.getOldDays())));
						}
						catch(Throwable e) {
							WeatherApplication.logError("PrefsProviders", "iv=" + arg1, e);
						}
						return true;
					}
				});
			}
		}
		
		final ListPreference currentList = (ListPreference)findPreference("prefs_update_interval_current"); 
		if (currentList != null)
		{
			// The list starts on the effective interval, so a stored 0 or 10 appears selected as
			// 60.
			currentList.setValue(Integer.toString(getCurrentInterval(getApplicationContext(), settings, place == null ? settings : defaultSettings)));
			currentList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference pp, Object item)
				{
					// The raw choice is stored; for example choosing "10" stores 10, and the
					// summary below then shows the label for 60 because of the floor in
					// getCurrentInterval.
					settings.incInterval = Integer.parseInt((String)item);
					
					// The summary is rebuilt here because the one set in refreshSummaries would
					// otherwise stay stale.
					currentList.setSummary(getListLabel("UpdateIntervalsCurrent", 
												Integer.toString(getCurrentInterval(getApplicationContext(), settings, place == null ? settings : defaultSettings))));
					return true;
				}
			});
		}
		final ListPreference dailyList = (ListPreference)findPreference("prefs_update_interval_dailyhourly"); 
		if (dailyList != null)
		{
			dailyList.setValue(Integer.toString(getDailyHourlyInterval(getApplicationContext(), settings, place == null ? settings : defaultSettings)));
			dailyList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference pp, Object item)
				{
					settings.inhInterval = Integer.parseInt((String)item);
					
					dailyList.setSummary(getListLabel("NetworkUsageIntervals", 
												Integer.toString(getDailyHourlyInterval(getApplicationContext(), settings, place == null ? settings : defaultSettings))));
					return true;
				}
			});
		}
		final ListPreference mobileList = (ListPreference)findPreference("prefs_update_interval_mobile"); 
		if (mobileList != null)
		{
			// For a place the value shown comes from the global options, while the listener writes
			// to the place's `settings`.
			mobileList.setValue(Integer.toString(getMobileInterval(getApplicationContext(), place == null ? settings : defaultSettings)));
			mobileList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference pp, Object item)
				{
					settings.inmInterval = Integer.parseInt((String)item);
					
					mobileList.setSummary(getListLabel("MobileNetworkUsageIntervals", 
												Integer.toString(getMobileInterval(getApplicationContext(), place == null ? settings : defaultSettings))));
					return true;
				}
			});
		}
		final ListPreference wakeupList = (ListPreference)findPreference("prefs_update_wakeup"); 
		if (wakeupList != null)
		{
			wakeupList.setValue(Integer.toString(UpdateUtils.getUpdateMode(getApplicationContext(), place == null ? settings : defaultSettings)));
			wakeupList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					String s = (String)arg1;
					// The stored field changes only when the choice differs; the summary comes
					// from UpdateUtils.getUpdateMode rather than from the raw choice.
					if(Integer.parseInt(s) != settings.inwInterval)
					{
						settings.inwInterval = Integer.parseInt(s);
					}
					wakeupList.setSummary(getListLabel("WakeupUpdate", 
												Integer.toString(UpdateUtils.getUpdateMode(getApplicationContext(), place == null ? settings : defaultSettings))));
					return true;
				}
			});
		}
		
		// Age limit for current weather, from 15 to 180 in steps of 15, which gives 12 positions.
		SeekBarPreference sp = (SeekBarPreference)findPreference("prefs_update_obsolete_now_weather"); 
		if (sp != null) {
			// A failing setIgnoreDays is only printed; the slider change is still accepted.
			sp.setMaxValue(6 * 30);
			sp.setMinValue(15);
			sp.setStep(15);
			sp.setCurrentValue(settings.getIgnoreDays());
			sp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue)
				{
					try {
						settings.setIgnoreDays((Integer)newValue);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		}
	}
	
	@Override
	protected void onPause()
	{
		try {
			// Stops reset notifications while the activity is not in front; onResume registers
			// again.
			final SharedPreferences ps = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
		    ps.unregisterOnSharedPreferenceChangeListener(this);
		}
		catch(Throwable e) {
			WeatherApplication.logError("PrefsProviders", "pa0", e);
		}
		
		try {
			if(place != null) {
				// A place using the defaults is saved with no options of its own, so it follows
				// later global changes.
				place.setOptions(settings.isDefault() ? null : settings);
				place.saveToProvider(this);
			}
			else
			{
				// lastSeen is cleared before the global options are saved.
				settings.lastSeen = 0;
				settings.saveToProvider(this);
			}
		}
		catch(Throwable e) {
			WeatherApplication.logError("PrefsProviders", "pa1", e);
		}
		
		try {
			// After saving, UpdaterData is started so that it picks up the changed options.
			Intent intent = new Intent(this, UpdaterData.class);
			intent.setAction("PrefsProviders");
		    UpdaterData.startUpdate(getApplicationContext(), intent, true);
		}
		catch(Throwable e) {
			WeatherApplication.logError("PrefsProviders", "pa2", e);
		}
		
		try {
			super.onPause();
		}
		catch(Throwable e) {
			WeatherApplication.logError("PrefsProviders", "pae", e);
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		// Recheck asks UpdaterData to re-enable providers for this place without a provider list.
		if("pref_sources_recheck".equals(pref.getKey())) {
			Intent intent = new Intent(getApplicationContext(), UpdaterData.class);
			intent.setAction("galvivex.aleph.weather.ENABLE_PROVIDERS"); 
			intent.putExtra("BY", "save_providers");
			intent.putExtra("galvivex.aleph.weather.PLACE", place != null ? place.getId() : -1);
			intent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
			UpdaterData.startUpdate(getApplicationContext(), intent, true);
			return true;
		}
		
		// Only the two provider-list preferences open the dialog; any other key is not handled
		// here.
		final boolean isCurrent = "pref_providers_current".equals(pref.getKey());
		if(!("pref_providers_dayhour".equals(pref.getKey()) || isCurrent))
			 return false; 
		
		// Starts empty each time; the loop below fills it with the positions that begin checked.
		checkedIndices = new HashSet<Integer>();
		
		final ForecastType forecast = isCurrent ? ForecastType.CURRENT : ForecastType.PER_DAYS;
		// A checked item means the provider is active, i.e. it survives excludeProviders.
		final Set<WeatherProvider> providers = new HashSet<WeatherProvider>(getAvailableProviders(getApplicationContext(), place, forecast));
		providers.remove(WeatherProvider.AUTO);
		// excludeProviders may return `providers` itself, so the AUTO removal above must happen
		// first to keep it out of both sets.
		Set<WeatherProvider> excluded = excludeProviders(getApplicationContext(), place, forecast, place == null ? settings : defaultSettings, providers);
		excluded.remove(WeatherProvider.AUTO);
		final WeatherProvider[] providers_a = new WeatherProvider[providers.size()];
		boolean[] checked = new boolean[providers.size()];
		String[] labels = new String[providers.size()];
		
		int i = 0;
		for(WeatherProvider p : providers)
		{
			providers_a[i] = p;
			labels[i] = p.getLabel();
			// Index i ties checked, labels and providers_a together; the click handlers rely on
			// this fixed order.
			checked[i] = excluded.contains(p);
			if(checked[i])
				 checkedIndices.add(i);
			i++;
		};
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        
        b.setTitle(getString(R.string.title_prefs_weather_sources))
         
        .setMultiChoiceItems(labels, checked, 
        		new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked)
					{
						if (isChecked) {
		                   // The set holds boxed indices, so remove takes the index as an object
		                   // and drops that element.
		                   checkedIndices.add(which);
		               } else {
		                   checkedIndices.remove(which);
		               }
					}
				})
         
        .setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				Set<WeatherProvider> enabled = new HashSet<WeatherProvider>();
				Set<WeatherProvider> disabled = new HashSet<WeatherProvider>();
				// Recomputed at OK time and holds the providers active right now.
				Set<WeatherProvider> offline = excludeProviders(getApplicationContext(), place, forecast, place == null ? settings : defaultSettings, providers);
				for (int i = 0; i < providers_a.length; i++) {
					// Every unchecked provider goes to disabled, since that set becomes the stored
					// offline set. A checked one goes to enabled only if it was not already
					// active. Example: A and B active, C off; the user unchecks B and checks C,
					// giving disabled {B} and enabled {C}.
					if(!checkedIndices.contains(i))
						disabled.add(providers_a[i]);
					else if(!offline.contains(providers_a[i]) && checkedIndices.contains(i))
						enabled.add(providers_a[i]);
				}
				// Saving can start background work, so the summaries are refreshed from the
				// options the save has just updated.
				saveProviders(forecast, enabled, disabled);
				refreshSummaries();
			}
		})
        
        .setNegativeButton(R.string.text_Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
			}
		});
        
        AlertDialog alert = b.create();
        alert.show();
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The same named preference file is used here and in onPause, so register and unregister
		// pair up.
		final SharedPreferences ps = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
	    ps.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		switch(key)
		{
			case "prefs_update_reset":
				// The reset entry acts as a one-shot button: a true value replaces `settings` with
				// blank options.
				if(sharedPreferences.getBoolean("prefs_update_reset", false))
				{
					settings = new UpdateOptions((String)null);
					refreshEnabledStates();
					// Writing false back raises another callback for this key, which finds false
					// and does nothing.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("prefs_update_reset", false);
					editor.apply();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Tests an API key off the UI thread, shows a progress dialog meanwhile, and reports the
	 * outcome with a toast.
	 */
	private class KeyCheckTask extends android.os.AsyncTask<String, Void, String>
	{
		/**
		 * Created with the task, shown in onPreExecute, and dismissed and set to null in
		 * showKeyResult.
		 */
		ProgressDialog progress = null;
		
		KeyCheckTask(Context context)
		{	
			progress = new ProgressDialog(context);
		}
		
		protected String checkProviderKey(String ...params)
		{
			// The first parameter must be a provider enum name, either WUD or ForecastIO.
			if(params == null || params.length == 0)
				return "Incorrect call";
			try {
				int retry = 0;
				// Polls up to 10 times at 500 ms, about 5 seconds, until a non-empty key can be
				// read back from storage.
				for(; retry < 10; retry ++)
				{
					if(params[0].equals(WeatherProvider.WUD.name())) 
					{
						WundergroundProvider.Settings wsettings = WundergroundProvider.loadSettings(getApplicationContext());
						if(wsettings != null && wsettings.getApiKey() != null && wsettings.getApiKey().length() > 0)
					        break;
					}
					else if(params[0].equals(WeatherProvider.ForecastIO.name())) 
					{
						ForecastIoProvider.ApiCredentials isettings = ForecastIoProvider.loadApiKey(getApplicationContext());
						if(isettings != null && isettings.getKey() != null && isettings.getKey().length() > 0)
					        break;
					}
					
					SystemClock.sleep(500);
				}
				
				// Also reached for a provider name other than WUD or ForecastIO, since neither
				// branch breaks the loop.
				if(retry == 10)
					return "No key found";
				
				String result = "Incorrect parameters";
				if(params[0].equals(WeatherProvider.WUD.name())) 
				{
					WundergroundProvider pr = new WundergroundProvider(getApplicationContext());
					result = pr.testConnection();
					WundergroundProvider.Settings wsettings = WundergroundProvider.loadSettings(getApplicationContext());
					// The key is saved again with its enabled flag set only when the test returned
					// "OK".
					if(wsettings != null)
					    WundergroundProvider.saveSettings(PrefsUpdate.this.getApplicationContext(), wsettings.getMode(), wsettings.getApiKey(), "OK".equals(result));
				}
				else if(params[0].equals(WeatherProvider.ForecastIO.name())) 
				{
					ForecastIoProvider pr = new ForecastIoProvider(getApplicationContext());
					result = pr.checkStatus();
					ForecastIoProvider.ApiCredentials isettings = ForecastIoProvider.loadApiKey(getApplicationContext());
					if(isettings != null)
					     ForecastIoProvider.saveApiKey(getApplicationContext(), isettings.getKey(), "OK".equals(result));
				}
				
				// An accepted key makes UpdaterData enable that single provider for this place, or
				// for -1 in global mode.
				if("OK".equals(result))
				{
					Intent upd = new Intent(getApplicationContext(), UpdaterData.class);
		   			upd.setAction("galvivex.aleph.weather.ENABLE_PROVIDERS");
		   			upd.putExtra("BY", "save_providers");
		   			upd.putExtra("galvivex.aleph.weather.PLACE", place != null ? place.getId() : -1);
		   			upd.putExtra("galvivex.aleph.weather.PROVIDERS_LIST", params[0]);
		   			upd.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
		   			UpdaterData.startUpdate(getApplicationContext(), upd, true);
				}
				
				return result;
			}
			catch(Exception e) {	
				e.printStackTrace();
				return "Error: " + e.getMessage();
			}
		}
		
		/**
		 * Runs on the UI thread: closes the dialog, refreshes summaries, and toasts either the
		 * accepted text or the invalid text with the result string appended.
		 */
		protected void showKeyResult(String result)
		{
			//hide progress
			try {
				progress.dismiss();
				refreshSummaries();
			}
			catch(Exception ee) { 
				ee.printStackTrace();
			}
			progress = null;
			
			//and toast
			Toast.makeText(getApplicationContext(), result.equals("OK") ? getString(R.string.text_key_accepted) :
																		 getString(R.string.text_key_invalid) + " Error:[" + result + "]",
							Toast.LENGTH_LONG).show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			return checkProviderKey(params);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			showKeyResult(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			try {
				progress.setMessage(getString(R.string.text_key_check));
				progress.setIndeterminate(true);
				progress.setCancelable(true);
				progress.show();
			}
			catch(Exception ee) { 
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Removes stored weather data through the content provider in the background, with a progress
	 * dialog shown while it runs.
	 */
	private class DeleteDataTask extends android.os.AsyncTask<DeleteRequest, Void, String>
	{
		ProgressDialog progress = null;
		
		/**
		 * The dialog is shown in the constructor, which runs on the thread that creates the task,
		 * before execute is called.
		 */
		DeleteDataTask(Activity context)
		{	
			progress = new ProgressDialog(context);
			progress.setMessage(getString(R.string.text_Updating_sources));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			try {
				progress.show();
			}
			catch(Throwable e) { 
				e.printStackTrace();
			}
		}
		
		/**
		 * Handles every request passed in; any request with a different action is skipped without
		 * error.
		 */
		protected String deleteMeteodata(DeleteRequest... params)
		{
			if(params == null || params.length == 0)
				return "Incorrect call";
		
			for (DeleteRequest dr : params) {
				if (dr.action == DeleteAction.DELETE_METEODATA_FOR_PROVIDERS) {
					ContentResolver cr = getContentResolver();
					Uri uri = Uri.withAppendedPath(DBContentProvider.contentUri, "delete_meteodata");
					// Six selection arguments go in this order: current time in milliseconds,
					// null, latitude, longitude, provider list and horizon list; the two
					// coordinates are null in global mode.
					cr.delete(uri, "a=?", new String[] {
							Long.toString(System.currentTimeMillis()),
							null,
							place != null ? Double.toString(place.getLatitude()) : null,
						    place != null ? Double.toString(place.getLongitude()) : null,
							dr.providers,
							dr.horizons });
				}
			}
			
			// An empty string means success; onDeleteFinished logs only non-empty results.
			return "";
		}
		
		protected void onDeleteFinished(String result)
		{
			//hide progress
			try {
				progress.dismiss();
			}
			catch(Exception ee) { 
				ee.printStackTrace();
			}
			progress = null;
			
			// Only a non-empty result, such as "Incorrect call", is logged.
			if(result.length() > 0) {
				Log.e("PrefsProviders", "task_error=" + result);
			}
		}

		@Override
		protected String doInBackground(DeleteRequest... params)
		{
			return deleteMeteodata(params);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			onDeleteFinished(result);
		}
	}
}
