/*
 * Settings screen for the app's themes: background, app colour theme, image mode, temperature
 * colour scheme, icon set and custom background image. onCreate loads the preference XML, looks up
 * the list preferences and fills their summaries through lookupLabel, then enables or disables the
 * dependent pickers with updateTempColorPrefs and updateAppColorPrefs. While the activity is
 * resumed, onSharedPreferenceChanged reacts to each stored change: it refreshes summaries, writes
 * resolved colours back to the preferences and, after an icon-set change, asks UpdaterData to
 * redraw. onPause saves a fresh AppSettings snapshot and unregisters the listener that onResume
 * registers.
 */
package galvivex.aleph.weather.meteo.views;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherColors.ColorRole;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.other.IconsetSelectorPreference;
import galvivex.aleph.weather.other.SeekBarPreference;
import galvivex.aleph.weather.services.UpdaterData;

public class PrefsThemes extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	private ListPreference imageModeList;
	private ListPreference backgroundThemeList;
	private ListPreference tempSchemeList;
	private ListPreference appColorThemeList;
	/**
	 * Set only together with needsFullUpdate in the icon-set branch; both are read and cleared at
	 * the end of onSharedPreferenceChanged.
	 */
	private boolean needsUpdate = false;
	private boolean needsFullUpdate = false;

	/**
	 * Maps a stored list value to its display label using two parallel string arrays found by
	 * name, prefix + "ListArray" for labels and prefix + "ListValues" for values. For example,
	 * prefix "TempColorScheme" reads "TempColorSchemeListArray" and "TempColorSchemeListValues"
	 * and returns the label at the index where the value matches.
	 */
	private String lookupLabel(String prefix, String name) {
		try {
			int arrayid = getResources().getIdentifier(prefix +"ListArray", "array", getPackageName());
			String labels[] = getResources().getStringArray(arrayid);
			int arrayid2 = getResources().getIdentifier(prefix +"ListValues", "array", getPackageName());
			String values[] = getResources().getStringArray(arrayid2);
			for(int j=0; j<values.length; j++) {
				if(values[j].equals(name)) {
					return labels[j];
				}
			}
		}catch(Exception ignore) {
			
		}
		// Reached when no value matches or when any lookup fails, such as a missing array or a
		// labels array shorter than the values array.
		return "N/A";
	}
	
	/**
	 * Syncs the temperature-colour controls with the stored scheme. The rainbow correction slider
	 * is enabled only for "RAINBOW", and the three fixed-colour pickers only for "FIXED". With
	 * resetValues the scheme and colours are forced back to their defaults.
	 */
	private void updateTempColorPrefs(SharedPreferences sp, boolean resetValues) {

		if(resetValues) {
			// ListPreference.setValue persists the value, so the summary read just below already
			// sees "RAINBOW".
			tempSchemeList.setValue("RAINBOW");
			tempSchemeList.setSummary(
								lookupLabel("TempColorScheme",
										 sp.getString("prefs_color_dialog_temp_scheme", "RAINBOW")));
		}
		
		String selectedScheme = sp.getString("prefs_color_dialog_temp_scheme", "RAINBOW");
		
		SeekBarPreference rainbowCorr = (SeekBarPreference) findPreference("prefs_color_dialog_temp_corr");
		if(rainbowCorr != null) {
			rainbowCorr.setEnabled("RAINBOW".equals(selectedScheme));
		}
		
		boolean enabled = "FIXED".equals(selectedScheme);
		
		// These three pickers are used without a null check, so the preference XML must define all
		// of them.
		ColorPickerPreference current = (ColorPickerPreference) findPreference("prefs_color_dialog_temp_curr");
		ColorPickerPreference high = (ColorPickerPreference) findPreference("prefs_color_dialog_temp_high");
		ColorPickerPreference low = (ColorPickerPreference) findPreference("prefs_color_dialog_temp_low");
		
		current.setEnabled(enabled);
		high.setEnabled(enabled);
		low.setEnabled(enabled);
		current.setSummary(enabled? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
		high.setSummary(enabled? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
		low.setSummary(enabled? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
		
		// Defaults are set on every call, so a picker reset later falls back to these colours.
		current.setDefaultValue(0xfff3c910);
		high.setDefaultValue(0xffffffb6);
		low.setDefaultValue(0xff008cff);
		
		if(resetValues) {
			current.setColor(0xfff3c910);
			high.setColor(0xffffffb6);
			low.setColor(0xff008cff);
		}
		
	}
	
	/**
	 * Syncs the app-colour pickers, theme list, custom-image screen and icon-set colour with the
	 * stored background and app themes. Picker defaults come from colorFromPrefs with true as the
	 * last argument. With resetValues the current colours are taken from the same call with false.
	 */
	private void updateAppColorPrefs(SharedPreferences sp, boolean resetValues) {
		AppSettings appSettings = new AppSettings(this);
		
		ColorPickerPreference t =(ColorPickerPreference) findPreference(getString(R.string.prefs_color_app_text));
		ColorPickerPreference b =(ColorPickerPreference) findPreference(getString(R.string.prefs_color_app_background));
		ColorPickerPreference i =(ColorPickerPreference) findPreference(getString(R.string.prefs_color_app_interface));
		ColorPickerPreference s =(ColorPickerPreference) findPreference(getString(R.string.prefs_color_app_selector));
		
		t.setDefaultValue(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, true));
		b.setDefaultValue(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_BACKGROUND, true));
		i.setDefaultValue(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_INTERFACE, true));
		s.setDefaultValue(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_SELECTOR, true));
		
		// Opacity can be chosen only when the background is not a solid colour.
		b.setAlphaSliderVisible(!appSettings.backgroundTheme.equals("COLOR"));
		
		if(resetValues) {
			t.setColor(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, false));
			b.setColor(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_BACKGROUND, false));
			i.setColor(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_INTERFACE, false));
			s.setColor(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_SELECTOR, false));
		}
		
		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("colors_app");
		
		if(appSettings.backgroundTheme.equals("COLOR")) {
			preferenceScreen.setSummary(R.string.text_Check_color_themes);
		}else if(appSettings.backgroundTheme.equals("HOME") || appSettings.backgroundTheme.equals("CUSTOM")) {
			preferenceScreen.setSummary(R.string.text_Use_opacity);
		}else {
			preferenceScreen.setSummary("");
		}

		// Pickers are editable with a custom app theme or any non-"COLOR" background. For example,
		// background "COLOR" with a preset theme disables all four, while background "HOME"
		// enables them whatever the theme.
		boolean enabled = (appSettings.appThemes.equals("CUSTOM") || !appSettings.backgroundTheme.equals("COLOR"));
		b.setEnabled(enabled);
		t.setEnabled(enabled);
		i.setEnabled(enabled);
		s.setEnabled(enabled);


		// App colors - hard coded themes

		if(!appSettings.backgroundTheme.equals("COLOR")) {
			// Only "Custom" is available if not using solid-colors
			appColorThemeList.setSummary(getString(R.string.text_Custom));
			appColorThemeList.setEnabled(false);
		}else {
			appColorThemeList.setEnabled(true);
			appColorThemeList.setSummary(lookupLabel("ThemesAppColor", appSettings.appThemes));
		}
		
		// Custom background selection

		PreferenceScreen custom = (PreferenceScreen) findPreference(getString(R.string.prefs_screen_custom_image));
		// The custom-image screen is only usable when the background theme is "CUSTOM".
		enabled = appSettings.backgroundTheme.equals("CUSTOM");
		
		custom.setEnabled(enabled);
		
		// Custom background image selector

		Preference pp = findPreference(getString(R.string.prefs_custom_image));
		String path = sp.getString("prefs_app_background_picture_path", "");
		
		// A non-empty stored path only shows "image set"; the path itself is never displayed.
		pp.setSummary(path != null && path.length() > 0? R.string.text_Image_set : R.string.text_Image_not_set);
		
		pp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(android.preference.Preference arg0) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				// The chooser result comes back to onActivityResult under the SELECT_IMAGE request
				// code.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.text_Select_picture)), SELECT_IMAGE);
				return true;
			}
		});
		
		// Custom iconset color

		ColorPickerPreference ipr = (ColorPickerPreference) findPreference("prefs_iconset_color");
		
		// The icon-set colour preference is optional, so every use of it is null-checked.
		if(ipr != null) {
		
			ipr.setDefaultValue(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, true));
			
			// Tinting is only offered when the current icon set comes from a package.
			ipr.setEnabled(((WeatherApplication)getApplicationContext()).getUpdater().getIconSet(this).fromPackage);

			if(resetValues) {
				ipr.setColor(WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, false));
			}

		}
	}

	/**
	 * Request code shared by the image chooser launch and onActivityResult.
	 */
	static final int SELECT_IMAGE  =  0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
		super.onActivityResult(requestCode, resultCode, extras);
		
		switch(requestCode) {
			case SELECT_IMAGE:
				if(resultCode == Activity.RESULT_OK) {
					// The picked content URI is stored as a string and treated as the background
					// path.
					String file_path = extras.getData().toString();
					SharedPreferences sp =  getPreferenceManager().getSharedPreferences();
					SharedPreferences.Editor e = sp.edit();

					e.putString("prefs_app_background_picture_path", file_path);
					
					// commit writes synchronously, so the path is stored before the summary
					// changes.
					e.commit();
					
					Preference pp = findPreference(getString(R.string.prefs_custom_image));
					// The path key has no branch in onSharedPreferenceChanged, so its summary is
					// refreshed here.
					pp.setSummary(file_path != null && file_path.length() > 0? R.string.text_Image_set : R.string.text_Image_not_set);
				}
				break;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views built afterwards use it.
		ThemeHelper.applyTheme(this, "PrefsThemes", false, false, true);
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs_themes);
		final AppSettings appSettings = new AppSettings(this);
		// The listener in onResume and onPause is registered on this same file name, so changes
		// made on this screen reach it.
		getPreferenceManager().setSharedPreferencesName("galvivex.aleph.weather_preferences");
		
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		
		appColorThemeList = (ListPreference) findPreference(getString(R.string.prefs_color_app_themes));
		appColorThemeList.setSummary(lookupLabel("ThemesAppColor", sp.getString(getString(R.string.prefs_color_app_themes), getString(R.string.theme_color_app_def))));
		
		backgroundThemeList = (ListPreference) findPreference("prefs_app_background_theme");
		backgroundThemeList.setSummary(lookupLabel("ThemesBackground", sp.getString("prefs_app_background_theme", "COLOR")));
		
		imageModeList = (ListPreference) findPreference(getString(R.string.prefs_img_mode));
		imageModeList.setSummary(lookupLabel("ThemesBImageMode", sp.getString(getString(R.string.prefs_img_mode), getString(R.string.theme_img_mode_def))));
		
		tempSchemeList = (ListPreference) findPreference("prefs_color_dialog_temp_scheme");
		tempSchemeList.setSummary(lookupLabel("TempColorScheme", sp.getString("prefs_color_dialog_temp_scheme", "RAINBOW")));
		
		SeekBarPreference blurFactor = (SeekBarPreference) findPreference(getString(R.string.prefs_img_blur_factor));
				
		// Only the blur slider is null-checked; the rainbow slider below must exist in the XML.
		if(blurFactor != null) {
			blurFactor.setMinValue(0);
			blurFactor.setMaxValue(30);
			blurFactor.setStep(2);
		}

		SeekBarPreference rainbowCorr = (SeekBarPreference) findPreference("prefs_color_dialog_temp_corr");
		rainbowCorr.setMaxValue(100);
		rainbowCorr.setMinValue(0);
		rainbowCorr.setStep(1);
		// The slider stores tempColorCorrection as a percentage, truncated. For example, 0.35 gives 35,
		// while 1.5 gives 150, which is out of range and shown as 0.
		int v = (int) (appSettings.tempColorCorrection * 100f);
		if(v < 0 || v > 100) v = 0;
		rainbowCorr.setCurrentValue(v);
		
		// Converts the slider back to a fraction and saves it, so 35 becomes 0.35.
		rainbowCorr.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference pr, Object values) {
				try {
					appSettings.tempColorCorrection = 1.f * ((Integer)values).intValue() / 100f;
					appSettings.saveToProvider(PrefsThemes.this);
				}catch(Throwable t) {
					t.printStackTrace();
				}
				// Returning true lets the slider keep its new value even if the save above failed.
				return true;
			}
		});
		
		// The false arguments only refresh enabled states and summaries, leaving the stored values
		// unchanged.
		updateTempColorPrefs(sp, false);
		
		updateAppColorPrefs(sp, false);
	}

	/**
	 * Each step has its own try, so a failing save still lets the listener be removed and
	 * super.onPause run.
	 */
	@Override
	protected void onPause() {
		try{
			// A new AppSettings is built from the current preferences, so the save carries every
			// change made on this screen.
			AppSettings construct = new AppSettings(this);
			construct.saveToProvider(this);
		}catch(Throwable t0){
			WeatherApplication.logError("PrefsThemes", "pa0", t0);
		}
		try{
			getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		}catch(Throwable t){
			WeatherApplication.logError("PrefsThemes", "pa1", t);
		}
		try{
			super.onPause();
		}catch(Throwable t5){
			WeatherApplication.logError("PrefsThemes", "pae", t5);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so changes written while the screen is paused are not
		// seen here.
		getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Rebuilt on each call so that the colour lookups below see the value that has just
		// changed.
		final AppSettings appSettings = new AppSettings(this);
		
		// The chosen icon set is copied into the updater's settings, which is also what decides
		// below whether the icon tint can be edited.
		if(key.equals("themes_weather_icon")) {
			
			IconsetSelectorPreference prefIcons = (IconsetSelectorPreference) findPreference("themes_weather_icon");
			WeatherSettings uc =((WeatherApplication)getApplication()).getUpdater();
			uc.iconSetKey = prefIcons.getSelectedIconset();
			uc.save(this);
			
			Preference color = findPreference("prefs_iconset_color");
			if(color != null) {
				color.setEnabled(uc.getIconSet(this).fromPackage);
			}
			
			needsUpdate = true;
			needsFullUpdate = true;
			
		}else if(key.equals("prefs_iconset_color")) {
			IconsetSelectorPreference prefIcons = (IconsetSelectorPreference) findPreference("themes_weather_icon");
			if(prefIcons != null)
				prefIcons.refreshPreview();
			
		}else if(key.equals("prefs_app_background_theme")) {
			backgroundThemeList.setSummary(lookupLabel("ThemesBackground", sp.getString("prefs_app_background_theme", "COLOR")));
			// Switching backgrounds resolves and stores the colours that fit the new theme. Each
			// key written whose value changes is reported to this listener again and handled by
			// the per-colour branches below. The pickers are then reset to show the stored values.
			SharedPreferences.Editor e = sp.edit();
			e.putInt(getString(R.string.prefs_color_app_text), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, false));
			e.putInt(getString(R.string.prefs_color_app_background), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_BACKGROUND, false));
			e.putInt(getString(R.string.prefs_color_app_interface), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_INTERFACE, false));
			e.putInt("prefs_iconset_color", WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, false));
			e.commit();
			
			updateAppColorPrefs(sp, true);
			
		}else if(key.equals("prefs_color_dialog_temp_scheme")) {
			tempSchemeList.setSummary(lookupLabel("TempColorScheme", sp.getString("prefs_color_dialog_temp_scheme", "RAINBOW")));
			
			updateTempColorPrefs(sp, false);
			
		}else if(key.equals(getString(R.string.prefs_color_app_themes))) {
			
			appColorThemeList.setSummary(lookupLabel("ThemesAppColor", sp.getString(key, getString(R.string.theme_color_app_def))));
			
			// Store the colors resolved for the selected theme
			SharedPreferences.Editor e = sp.edit();
			e.putInt(getString(R.string.prefs_color_app_text), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, false));
			e.putInt(getString(R.string.prefs_color_app_background), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_BACKGROUND, false));
			e.putInt(getString(R.string.prefs_color_app_interface), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_INTERFACE, false));
			e.putInt(getString(R.string.prefs_color_app_selector), WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_SELECTOR, false));
			e.putInt("prefs_iconset_color", WeatherColors.colorFromPrefs(appSettings, sp, ColorRole.COLOR_APP_TEXT, false));
			e.commit();
			
			updateAppColorPrefs(sp, true);
			
		}else if(key.equals(getString(R.string.prefs_color_app_background))) {
			// Saving a single picker goes through WeatherColors.saveColor, with black as the
			// fallback here and white for text.
			WeatherColors.saveColor(appSettings, sp, ColorRole.COLOR_APP_BACKGROUND, sp.getInt(key, 0xff000000));
			
		}else if(key.equals(getString(R.string.prefs_color_app_text))) {
			WeatherColors.saveColor(appSettings, sp, ColorRole.COLOR_APP_TEXT, sp.getInt(key, 0xffffffff));
			
		}else if(key.equals(getString(R.string.prefs_color_app_interface))) {
			WeatherColors.saveColor(appSettings, sp, ColorRole.COLOR_APP_INTERFACE, sp.getInt(key, 0xff000000));
			
		}else if(key.equals(getString(R.string.prefs_color_app_selector))) {
			WeatherColors.saveColor(appSettings, sp, ColorRole.COLOR_APP_SELECTOR, sp.getInt(key, 0xff000000));
			
		}else if(key.equals(getString(R.string.prefs_img_mode))) {
			imageModeList.setSummary(lookupLabel("ThemesBImageMode", sp.getString(getString(R.string.prefs_img_mode), getString(R.string.theme_img_mode_def))));
			
		}

		// Only an icon-set change sets the flags. The extras limit UpdaterData to a UI refresh,
		// and both flags set together add neither the notification-only nor the widgets-only
		// restriction.
		if(needsUpdate || needsFullUpdate) {
			Intent i1 = new Intent(this.getApplicationContext(), UpdaterData.class);
			i1.setAction("PrefsThemes");
			i1.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
			i1.putExtra("galvivex.aleph.weather.UPDATE_UI", true);
			if(needsFullUpdate) {
				// Reset to default format
				NotificationSettings ns = new NotificationSettings(this);
				// Clearing the stored signature, together with cancelling all notifications, makes
				// the next update draw the notification again in the default format.
				ns.lastSignature = null;
				ns.save(this);

				try {
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
				}catch(Throwable t) {
					t.printStackTrace();
				}
			}
			if(needsFullUpdate && !needsUpdate) {
				i1.putExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY", true);
			}
			if(!needsFullUpdate && needsUpdate) {
				i1.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
			}

			UpdaterData.startUpdate(this.getApplicationContext(), i1, false);
			// Both flags are cleared after the update starts, so later unrelated changes do not
			// send it again.
			needsUpdate = false;
			needsFullUpdate = false;
		}
	}
}
