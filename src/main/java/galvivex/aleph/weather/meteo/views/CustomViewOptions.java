/*
 * Builds a preference screen in code for one weather view, driven by intent extras. "view_type"
 * picks a panel mode, "sub_types" sets flags for the frame kinds present, and each flag adds its
 * own category of preferences. Values live in one named SharedPreferences file. Per-view keys are
 * prefixed with "view_type_name" (or "generic") and often carry an orientation suffix, so each
 * view and orientation keeps its own setting. While resumed, the activity listens for changes and
 * refreshes summaries and enabled states, and the chart reset entry restores chart defaults
 * through onPreferenceChange.
 */
package galvivex.aleph.weather.meteo.views;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.meteo.views.ThemeHelper.ViewType;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment.FrameType;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment.PanelMode;
import galvivex.aleph.weather.meteo.views.compare.MapFragment;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.other.MultiSelectListPreferenceCompat;
import galvivex.aleph.weather.other.SeekBarPreference;
import galvivex.aleph.weather.other.YesNoPreference;

@SuppressWarnings("deprecation")
public class CustomViewOptions extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	/**
	 * Passed to ThemeHelper.applyTheme and used as the log tag in lookupLabel and onPause.
	 */
	private static final String	TAG				= "CustomViewOptions";
	/**
	 * Holds a PanelMode name; it stays NONE unless the intent carries extras, in which case the
	 * "view_type" extra replaces it.
	 */
	private String				viewType		= PanelMode.NONE.name();
	/**
	 * When null, every per-view key below starts with "generic" instead, in onCreate and in
	 * onSharedPreferenceChanged alike.
	 */
	private String				viewTypeName	= null;
	/**
	 * Frame and view type names from the "sub_types" extra, matched against FrameType and ViewType
	 * names in onCreate.
	 */
	private String[]			subTypes;

	/**
	 * Kept as a field because onSharedPreferenceChanged refreshes the "__CMPT__" frame-count
	 * summaries only when a compare table was present at creation.
	 */
	private boolean				hasCompareTable	= false;

	/**
	 * Each array is indexed by the limitPreset computed in onCreate: 0 small, 1 normal, 2 large, 3
	 * xlarge.
	 */
	public abstract static class TabLimits {
		public abstract static class Counts {
			// Indexed by screen size: Small, Normal, Large, Xlarge
			public static final int	PORTRAIT_DEFAULTS[]	= { 2, 2, 5, 7 };
			public static final int	LANDSCAPE_DEFAULTS[]	= { 2, 5, 7, 9 };
			/**
			 * Upper bounds for the tab count list, which offers 1..max; for example, a normal
			 * screen in portrait offers 1 to 4 tabs.
			 */
			static final int PORTRAIT_MAX[] = { 2, 4, 7, 9 };
			static final int LANDSCAPE_MAX[] = { 3, 7, 9, 12 };
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, so the activity's views are created with it.
		ThemeHelper.applyTheme(this, TAG, false, true, true);
		super.onCreate(savedInstanceState);
        WeatherApplication application = (WeatherApplication) getApplicationContext();
		WeatherSettings weather_updater = application.getUpdater();
		// This locale capitalises and lowercases the labels built for the multi-select lists
		// below.
		final Locale locale = weather_updater.getLocale();

		// Only used to feed WeatherColors.colorFromPrefs for the compare table color pickers.
		AppSettings settings = new AppSettings(this);

		// The file name must be set before getSharedPreferences and before any preference is
		// attached, so reads, defaults and writes all go to the file that onResume and onPause
		// also use.
		getPreferenceManager().setSharedPreferencesName(
				"galvivex.aleph.weather_preferences");

        // prefs is used to read current values for summaries and enabled states while the screen
        // is built.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		// The whole screen is assembled here, category by category, and attached only at the end
		// of onCreate.
		PreferenceScreen prefScreen = getPreferenceManager()
				.createPreferenceScreen(this);
		prefScreen.setTitle(getResources().getString(R.string.menuitem_theme_options));

		Place loc = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			viewType = extras.getString("view_type");
			viewTypeName = extras.getString("view_type_name");
			subTypes = extras
					.getStringArray("sub_types");
			// -1 means no location was passed; loc then stays null and is handed as is to
			// PrefsUpdate.getProviders.
			int locId = extras.getInt("location_id", -1);
			if (locId != -1)
				loc = ProviderQueries.getLocation(getApplicationContext(),
						locId);
		}

		boolean hasFExtInfo = false;
		boolean hasMeteogram = false;
		boolean hasVerticalList = false;
		boolean hasLocationsList = false;
		boolean hasMixFrame = false;
		boolean hasMap = false;
		hasCompareTable = false;
		// Each sub-type name may be either a FrameType or a ViewType name. A compare table or
		// vertical list also turns on the data-visibility section, because both set hasFExtInfo.
		if (subTypes != null && subTypes.length != 0)
			for (String info : subTypes) {
				if (info.equals(FrameType.V_EXTINFO.name())
						|| info.equals(ViewType.WEATHER_EXT_VERTICAL.name())) {
					hasFExtInfo = true;
				} else if (info.equals(FrameType.COMPARE_TABLE.name())
						|| info.equals(ViewType.WEATHER_COMPARE_TABLE.name())) {
					hasCompareTable = true;
					hasFExtInfo = true;
				} else if (info.equals(FrameType.METEOGRAM.name())
						|| info.equals(ViewType.WEATHER_METEOGRAM.name())) {
					hasMeteogram = true;
				} else if (info.equals(FrameType.MIX_FRAME.name())) {
					hasMixFrame = true;
				} else if (info.equals(FrameType.V_LIST.name())
						|| info.equals(ViewType.WEATHER_VERTICAL_LIST.name())) {
					hasVerticalList = true;
					hasFExtInfo = true;
				} else if (info.equals(ViewType.WEATHER_LOCATIONS_LIST.name())) {
					hasLocationsList = true;
				}
				// The map test sits outside the else-if chain, so it is checked for every name,
				// whatever the branches above matched.
				if (info.equals(FrameType.WMAP.name())
						|| info.equals(ViewType.WEATHER_MAP.name())) {
					hasMap = true;
				}
			}

		// The color category appears for a compare table or a meteogram; when both are present,
		// only the compare table colors are built.
		boolean hasColors = hasCompareTable || hasMeteogram;

		//
		// Tabs number
		//
		if (!viewType.equals(PanelMode.NONE.name())) {
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory.setTitle(getResources().getString(
					R.string.title_prefs_category_generic_settings));
			prefScreen.addPreference(mCategory);

			// Orientation selects both the limit tables and the key suffix, so portrait and
			// landscape counts are stored separately.
			int currentOrientation = getResources().getConfiguration().orientation;
			boolean isPortrait = currentOrientation == Configuration.ORIENTATION_PORTRAIT;

			if (viewType.equals(PanelMode.TAB_TOP.name())) {
				int limitPreset;
				// The masked screen size selects the preset: small 0, large 2, xlarge 3, and
				// anything else (normal or undefined) 1.
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
					limitPreset = 0;
				else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
					limitPreset = 2;
				else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					limitPreset = 3;
				else
					// Normal
					limitPreset = 1;

				// Example: a large screen in landscape gives limitPreset 2, so maxTabs is 9 and
				// defaultTabs is 7.
				int maxTabs = isPortrait ? TabLimits.Counts.PORTRAIT_MAX[limitPreset]
						: TabLimits.Counts.LANDSCAPE_MAX[limitPreset];
				int defaultTabs = isPortrait ? TabLimits.Counts.PORTRAIT_DEFAULTS[limitPreset]
						: TabLimits.Counts.LANDSCAPE_DEFAULTS[limitPreset];

				ListPreference tabsCustomPref = new ListPreference(this);
				List<String> vals = new ArrayList<String>(maxTabs);
				// Builds "1".."maxTabs"; entries and values are the same strings, so the stored
				// value is the tab count as text.
				for (int i = 1; i < maxTabs + 1; i++)
					vals.add(Integer.toString(i));
				tabsCustomPref.setEntryValues(vals.toArray(new CharSequence[vals
						.size()]));
				tabsCustomPref.setEntries(vals.toArray(new CharSequence[vals
						.size()]));
				// Example key: with viewTypeName "main" in portrait it becomes
				// "main__TABTOP__p_tabs". onSharedPreferenceChanged checks these exact strings.
				tabsCustomPref
						.setKey((viewTypeName != null ? viewTypeName
								: "generic")
								+ (isPortrait ? "__TABTOP__p_tabs"
										: "__TABTOP__l_tabs"));
				tabsCustomPref.setDefaultValue(Integer.toString(defaultTabs));
				tabsCustomPref.setDialogTitle(R.string.title_prefs_tabs_select);
				tabsCustomPref.setTitle(R.string.title_prefs_tabs_limit);
				mCategory.addPreference(tabsCustomPref);
				// The summary is set once here from the current value; later changes are rewritten
				// by onSharedPreferenceChanged.
				tabsCustomPref.setSummary(getString(R.string.text_Limit_to)
						+ " "
						+ tabsCustomPref.getValue()
						+ " "
						+ getString(R.string.text_tabs)
						+ ". "
						+ getString(R.string.text_Orientation_dependent));
			}

			if (hasMixFrame) {
				// The panel limit depends on whether a meteogram is shown; the list again offers
				// "1".."maxFrames".
				int maxFrames = CustomViewFragment.maxPanels(this, hasMeteogram);

				ListPreference tabsCustomPref = new ListPreference(this);
				List<String> vals = new ArrayList<String>(maxFrames - 1);
				for (int i = 1; i < maxFrames + 1; i++)
					vals.add(Integer.toString(i));
				tabsCustomPref.setEntryValues(vals.toArray(new CharSequence[vals
						.size()]));
				tabsCustomPref.setEntries(vals.toArray(new CharSequence[vals
						.size()]));
				// The suffix takes meteogram first, then compare table, then vertical list.
				// Example: meteogram plus compare table in landscape gives "__GRAPH__l_frames".
				String orientation = hasMeteogram ? (isPortrait ? "__GRAPH__p_frames"
						: "__GRAPH__l_frames")
						: hasCompareTable ? (isPortrait ? "__CMPT__p_frames"
								: "__CMPT__l_frames")
								: (isPortrait ? "__VLIST__p_frames"
										: "__VLIST__l_frames");
				tabsCustomPref.setKey((viewTypeName != null ? viewTypeName
						: "generic")
						+ orientation);
				// The default count comes from CustomViewFragment.screenLayoutCode with the same
				// two flags that chose the suffix.
				tabsCustomPref.setDefaultValue(CustomViewFragment
						.screenLayoutCode(this, hasMeteogram, hasCompareTable));
				tabsCustomPref
						.setDialogTitle(R.string.title_prefs_frames_select);
				tabsCustomPref.setTitle(R.string.title_prefs_frames_limit);
				mCategory.addPreference(tabsCustomPref);
				tabsCustomPref.setSummary(getString(R.string.text_Limit_to)
						+ " "
						+ tabsCustomPref.getValue()
						+ " "
						+ getString(R.string.text_frames)
						+ ". "
						+ getString(R.string.text_Orientation_dependent));
			}
		}

		//
		// Interface options
		//
		if (viewType.equals(PanelMode.TB_BAR.name())
				|| viewType.equals(PanelMode.TAB_TOP.name())
				|| viewType.equals(PanelMode.TB_PANEL.name())) {
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory.setTitle(getResources().getString(
					R.string.text_Interface_options));
			prefScreen.addPreference(mCategory);

			// Bar and panel modes get the two animation checkboxes; the top tab mode instead gets
			// the tab color checkbox.
			if (viewType.equals(PanelMode.TB_BAR.name())
					|| viewType.equals(PanelMode.TB_PANEL.name())) {
				CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
				checkboxPref.setTitle(R.string.text_InfoBar_animation);
				checkboxPref.setKey("prefs_infobar_animate");
				checkboxPref.setDefaultValue(true);
				mCategory.addPreference(checkboxPref);
				CheckBoxPreference checkboxPref1 = new CheckBoxPreference(this);
				checkboxPref1.setTitle(R.string.text_Do_not_repeat_animation);
				checkboxPref1.setKey("prefs_infobar_animate_once");
				checkboxPref1.setDefaultValue(false);
				mCategory.addPreference(checkboxPref1);
			} else if (viewType.equals(PanelMode.TAB_TOP.name())) {
				CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
				checkboxPref.setTitle(R.string.text_Change_tab_colors);
				checkboxPref.setKey("prefs_change_tab_colors");
				checkboxPref.setDefaultValue(true);
				mCategory.addPreference(checkboxPref);
			}

			// Only the panel mode gets a visibility list. Its summary is resolved from the stored
			// value, or the resource default, through the InfoPanelVisibility arrays.
			if (viewType.equals(PanelMode.TB_PANEL.name())) {
				ListPreference visibilityPref = new ListPreference(this);
				visibilityPref.setEntryValues(getResources().getStringArray(
						R.array.InfoPanelVisibilityListValues));
				visibilityPref.setEntries(getResources().getStringArray(
						R.array.InfoPanelVisibilityListArray));
				visibilityPref
						.setKey(getString(R.string.prefs_infopanel_visibility_mode));
				visibilityPref
						.setDefaultValue(getString(R.string.prefs_infopanel_visibility_mode_def));
				visibilityPref
						.setDialogTitle(R.string.text_Visibility_mode);
				visibilityPref
						.setTitle(R.string.text_Visibility_mode);
				visibilityPref.setSummary(lookupLabel(
						"InfoPanelVisibility",
						prefs.getString(
								getString(R.string.prefs_infopanel_visibility_mode),
								getString(R.string.prefs_infopanel_visibility_mode_def))));
				mCategory.addPreference(visibilityPref);
			}
		}

		//
		// MAP options
		//
		if (hasMap) {
			// Overlays visibility
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory.setTitle(getResources().getString(
					R.string.text_map_setting));
			prefScreen.addPreference(mCategory);

			// The map layers multi-select uses titles as entries and keys as values. It loads the
			// stored string into the widget, defaults to every layer key and shows the selection
			// via "%s".
			MultiSelectListPreferenceCompat overlays = new MultiSelectListPreferenceCompat(this);
			overlays.setKey("prefs_map_overlays");
			overlays.setEntries(MapFragment.getLayerTitles(getApplicationContext()).toArray(
					new CharSequence[MapFragment.getLayerKeys().size()]));
			overlays.setEntryValues(MapFragment.getLayerKeys().toArray(
					new CharSequence[MapFragment.getLayerKeys().size()]));
			overlays.setValue(prefs.getString("prefs_map_overlays",
					""));
			overlays.setDefaultValue(MapFragment
					.getLayerKeys().toArray(
							new CharSequence[MapFragment.getLayerKeys()
									.size()]));
			overlays.setDialogTitle(R.string.text_Available_layers);
			overlays.setTitle(R.string.text_Available_layers);
			overlays.setSummary("%s");
			mCategory.addPreference(overlays);

			// Scalebar visibility
			CheckBoxPreference scalebarShowPref = new CheckBoxPreference(this);
			scalebarShowPref.setTitle(R.string.text_Show_distance_meter);
			scalebarShowPref.setKey("prefs_map_scalebar_show");
			scalebarShowPref.setDefaultValue(true);
			mCategory.addPreference(scalebarShowPref);

			// Locations visibility
			CheckBoxPreference locationsShowPref = new CheckBoxPreference(this);
			locationsShowPref.setTitle(R.string.text_Show_locations);
			locationsShowPref.setKey("prefs_map_locations_show");
			locationsShowPref.setDefaultValue(true);
			mCategory.addPreference(locationsShowPref);

			// Layer opacity
			SeekBarPreference seekBarPref = new SeekBarPreference(this, null);
			seekBarPref.setKey("prefs_map_layer_opacity");
			seekBarPref.setMaxValue(100);
			seekBarPref.setMinValue(25);
			seekBarPref.setDefaultValue(70);
			seekBarPref.setUpperLimit(seekBarPref.getMaxValue());
			seekBarPref.setStep(5);
			seekBarPref.setTitle(R.string.text_layer_opacity);
			mCategory.addPreference(seekBarPref);

			// Cache
			PreferenceCategory mCategory1 = new PreferenceCategory(
					this);
			mCategory1.setTitle(getResources().getString(
					R.string.text_map_cache_setting));
			prefScreen.addPreference(mCategory1);

			// These stay 0 when storage is not writable, so the used and free lines then show 0.00
			// MB.
			long fileSize = 0;
			long mainSize = 0;
			double availSpace = 0;
            if (((WeatherApplication) getApplication()).isStorageWritable()) {
				// The two map directories under external storage are measured separately and
				// summed below.
				mainSize = WeatherUnits.directorySize(new File(Environment.getExternalStorageDirectory()+MapFragment.MAPS_MAIN_DIR));
				fileSize = WeatherUnits.directorySize(new File(Environment.getExternalStorageDirectory() + MapFragment.MAPS_DIR));
				// After this division the value is shown as MB. Example: 2048 exceeds 1024, so it
				// is divided again and shows "2.00 GB"; 512.5 shows "512.50 MB".
				availSpace = WeatherUnits.getAvailableStorage(true) / 1024.0;
			}

			// The summed size is divided twice by 1024 and labelled MB, so a sum of 3145728 shows
			// as "3.00 MB".
			double cmbSize = (mainSize + fileSize) / 1024.0 / 1024.0;
			boolean largeUnits = availSpace > 1024;
			DecimalFormat df = new DecimalFormat("0.00");
			Preference usedSpace = new Preference(this);
			usedSpace.setTitle(getString(R.string.text_Used) + ": "
					+ df.format(cmbSize) + " MB");
			usedSpace.setSummary(getString(R.string.text_Free)
					+ ": "
					+ df.format(largeUnits ? availSpace / 1024.0
							: availSpace)
					+ (largeUnits ? " GB" : " MB"));
			mCategory1.addPreference(usedSpace);

			// Its key comes from a string resource, so whatever reads this setting must use the
			// same resource.
			CheckBoxPreference clearOnExitPref = new CheckBoxPreference(this);
			clearOnExitPref.setTitle(R.string.text_clear_on_exit);
			clearOnExitPref.setSummary(R.string.text_clear_on_exit_desc);
			clearOnExitPref
					.setKey(getString(R.string.prefs_map_clear_on_exit));
			clearOnExitPref.setDefaultValue(false);
			mCategory1.addPreference(clearOnExitPref);
		}

		//
		// List options
		//
		if (hasCompareTable || hasVerticalList || hasLocationsList) {
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory
					.setTitle(getResources().getString(R.string.text_List_setting));
			prefScreen.addPreference(mCategory);

			// The element style summary is resolved from the stored value through the
			// vlistElemStyle arrays, falling back to "LEFT_RIGHT".
			if (hasVerticalList) {
				ListPreference listStylePref = new ListPreference(this);
				listStylePref.setEntryValues(getResources().getStringArray(
						R.array.vlistElemStyleListValues));
				listStylePref.setEntries(getResources().getStringArray(
						R.array.vlistElemStyleListArray));
				listStylePref.setKey("prefs_vlist_elem_style");
				listStylePref.setDefaultValue("LEFT_RIGHT");
				listStylePref.setDialogTitle(R.string.text_List_element_style);
				listStylePref.setTitle(R.string.text_List_element_style);
				listStylePref.setSummary(listStylePref.getEntry());
				listStylePref.setSummary(lookupLabel("vlistElemStyle",
						prefs.getString("prefs_vlist_elem_style",
								"LEFT_RIGHT")));
				mCategory.addPreference(listStylePref);
			}

			// One multi-select serves both lists. Its key is "prefs_elems_list" whenever a
			// vertical list is present, even if a compare table is present too.
			if (hasCompareTable || hasVerticalList) {
				MultiSelectListPreferenceCompat valuesSelectPref = new MultiSelectListPreferenceCompat(this);
				valuesSelectPref
						.setKey(hasVerticalList ? "prefs_elems_list"
								: "prefs_elems_compare");
				String[] entries = getResources().getStringArray(
						R.array.elementElemsListArray);
				// Display entries get a capitalised first letter in the current locale; entries
				// one character long or shorter are skipped.
				List<CharSequence> fixedEntries = new ArrayList<CharSequence>(0);
				for (String entry : entries)
					if (entry.length() > 1)
						fixedEntries.add(entry.substring(0, 1)
								.toUpperCase(locale) + entry.substring(1));

				valuesSelectPref
						.setEntries(fixedEntries
								.toArray(new CharSequence[fixedEntries.size()]));
				valuesSelectPref.setEntryValues(getResources().getStringArray(
						R.array.elementElemsListValues));
				valuesSelectPref
						.setValue(prefs.getString(
								hasVerticalList ? "prefs_elems_list"
										: "prefs_elems_compare", ""));
				valuesSelectPref.setDefaultValue(getResources().getStringArray(
						R.array.elementElemsDefault));
				valuesSelectPref.setTitle(R.string.text_Information);
				valuesSelectPref.setSummary("%s");
				mCategory.addPreference(valuesSelectPref);
			}

			// The icon size runs from 70 to 140 in steps of 5. The vertical list keeps its own key
			// with default 100, while the locations list defaults to 70.
			if (hasVerticalList || hasLocationsList) {
				SeekBarPreference seekBarPref = new SeekBarPreference(this, null);
				seekBarPref
						.setKey(hasVerticalList ? "prefs_list_wicon_size"
								: "prefs_listlocs_wicon_size");
				seekBarPref.setMaxValue(140);
				seekBarPref.setMinValue(70);
				seekBarPref.setDefaultValue(Integer
						.toString(hasVerticalList ? 100 : 70));
				seekBarPref.setUpperLimit(seekBarPref.getMaxValue());
				seekBarPref.setStep(5);
				seekBarPref.setTitle(R.string.text_WeatherIconSize);
				mCategory.addPreference(seekBarPref);
			}
		}

		//
		// Data visibility
		//
		if (hasFExtInfo) {
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory.setTitle(getResources().getString(
					R.string.title_prefs_category_generic_data_visibility));
			prefScreen.addPreference(mCategory);

			if (hasFExtInfo) {

				MultiSelectListPreferenceCompat valuesSelectPref = new MultiSelectListPreferenceCompat(this);
				// Field visibility is stored per view, for example "generic__TABTOP__vf_extinfo"
				// when no view name was given.
				String prefName = (viewTypeName != null ? viewTypeName
						: "generic")
						+ "__TABTOP__vf_extinfo";
				valuesSelectPref.setKey(prefName);
				// Values are WeatherField, then SunField, then MoonField constant names, minus any
				// containing "DELIMITER". Labels are built by separate loops in the same enum
				// order. The two lists pair by index only while each value has exactly one label
				// branch, so a new constant needs a branch here too.
				List<String> entries = new ArrayList<String>(5);
				for (int i = 0; i < WeatherExtendedFragment.WeatherField
						.values().length; i++)
					if (!WeatherExtendedFragment.WeatherField.values()[i]
							.name().contains("DELIMITER"))
						entries.add(WeatherExtendedFragment.WeatherField
								.values()[i].name());
				List<String> names = new ArrayList<String>(5);
				for (int i = 0; i < WeatherExtendedFragment.WeatherField
						.values().length; i++) {
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.BAROMETER))
						names.add(getString(R.string.title_weather)
								+ ": "
								+ getString(R.string.text_Barometer)
										.toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.CLOUDINESS_ALL))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.title_clouds).toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.DEWPOINT))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.title_dewpoint).toLowerCase(locale));
					// The feels-like label switches to the temperature wording when the updater's
					// feelsLikeAsTemperature flag is set.
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.FEELSLIKE))
						names.add(getString(R.string.title_weather)
								+ ": "
								+ getString(
										weather_updater.feelsLikeAsTemperature ? R.string.text_Temperature
												: R.string.title_Feels_like)
										.toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.GUSTS))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.title_gusts).toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.HUMIDITY))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.text_Humidity).toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.PRECIPITATION))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.title_precipitation).toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.WIND))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.title_wind).toLowerCase(locale));
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.VISIBILITY))
						names.add(getString(R.string.title_weather) + ": "
								+ getString(R.string.text_Visibility).toLowerCase(locale));
					// The UV and ozone labels keep their original case and end with a source name
					// in parentheses.
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.UVI))
						names.add(getString(R.string.title_weather)
								+ ": "
								+ getString(R.string.text_UV)
								+ " (Weather Underground)");
					if (WeatherExtendedFragment.WeatherField.values()[i]
							.equals(WeatherExtendedFragment.WeatherField.OZONE))
						names.add(getString(R.string.title_weather)
								+ ": "
								+ getString(R.string.text_Ozone)
								+ " (Forecast.IO)");
				}
				for (int i = 0; i < WeatherExtendedFragment.SunField.values().length; i++)
					if (!WeatherExtendedFragment.SunField.values()[i].name()
							.contains("DELIMITER"))
						entries.add(WeatherExtendedFragment.SunField
								.values()[i].name());
				for (int i = 0; i < WeatherExtendedFragment.SunField.values().length; i++) {
					if (WeatherExtendedFragment.SunField.values()[i]
							.equals(WeatherExtendedFragment.SunField.SUN_AZIMUTH))
						names.add(getString(R.string.title_sun) + ": "
								+ getString(R.string.title_azimuth).toLowerCase(locale));
					if (WeatherExtendedFragment.SunField.values()[i]
							.equals(WeatherExtendedFragment.SunField.DAYTIME))
						names.add(getString(R.string.title_sun) + ": "
								+ getString(R.string.text_Day_length).toLowerCase(locale));
					if (WeatherExtendedFragment.SunField.values()[i]
							.equals(WeatherExtendedFragment.SunField.SUN_DISTANCE))
						names.add(getString(R.string.title_sun) + ": "
								+ getString(R.string.title_sundistance).toLowerCase(locale));
					if (WeatherExtendedFragment.SunField.values()[i]
							.equals(WeatherExtendedFragment.SunField.SUN_ELEVATION))
						names.add(getString(R.string.title_sun) + ": "
								+ getString(R.string.title_elevation).toLowerCase(locale));
					if (WeatherExtendedFragment.SunField.values()[i]
							.equals(WeatherExtendedFragment.SunField.SOLAR_NOON))
						names.add(getString(R.string.title_sun) + ": "
								+ getString(R.string.title_solarnoon).toLowerCase(locale));
					if (WeatherExtendedFragment.SunField.values()[i]
							.equals(WeatherExtendedFragment.SunField.SUN_ZENITH))
						names.add(getString(R.string.title_sun) + ": "
								+ getString(R.string.title_zenith).toLowerCase(locale));
				}
				for (int i = 0; i < WeatherExtendedFragment.MoonField.values().length; i++)
					if (!WeatherExtendedFragment.MoonField.values()[i].name()
							.contains("DELIMITER"))
						entries.add(WeatherExtendedFragment.MoonField
								.values()[i].name());
				for (int i = 0; i < WeatherExtendedFragment.MoonField.values().length; i++) {
					if (WeatherExtendedFragment.MoonField.values()[i]
							.equals(WeatherExtendedFragment.MoonField.MOON_DISTANCE))
						names.add(getString(R.string.title_moon) + ": "
								+ getString(R.string.title_moondistance).toLowerCase(locale));
					if (WeatherExtendedFragment.MoonField.values()[i]
							.equals(WeatherExtendedFragment.MoonField.ILLUMINATION))
						names.add(getString(R.string.title_moon) + ": "
								+ getString(R.string.moon_illumination).toLowerCase(locale));
					if (WeatherExtendedFragment.MoonField.values()[i]
							.equals(WeatherExtendedFragment.MoonField.PHASE_1))
						names.add(getString(R.string.title_moon) + ": "
								+ getString(R.string.title_phase1).toLowerCase(locale));
					if (WeatherExtendedFragment.MoonField.values()[i]
							.equals(WeatherExtendedFragment.MoonField.PHASE_2))
						names.add(getString(R.string.title_moon) + ": "
								+ getString(R.string.title_phase2).toLowerCase(locale));
					if (WeatherExtendedFragment.MoonField.values()[i]
							.equals(WeatherExtendedFragment.MoonField.PHASE_3))
						names.add(getString(R.string.title_moon) + ": "
								+ getString(R.string.title_phase3).toLowerCase(locale));
					if (WeatherExtendedFragment.MoonField.values()[i]
							.equals(WeatherExtendedFragment.MoonField.PHASE_4))
						names.add(getString(R.string.title_moon) + ": "
								+ getString(R.string.title_phase4).toLowerCase(locale));
				}
				valuesSelectPref.setEntries(names.toArray(new CharSequence[names
						.size()]));
				valuesSelectPref.setEntryValues(entries
						.toArray(new CharSequence[entries.size()]));
				// The stored selection string is loaded into the widget; when nothing is stored,
				// the default is every field name from WeatherExtendedFragment.allFieldNames.
				valuesSelectPref.setValue(prefs.getString(prefName,
						""));
				valuesSelectPref.setDefaultValue(WeatherExtendedFragment
						.allFieldNames().toArray(
								new CharSequence[WeatherExtendedFragment
										.allFieldNames().size()]));
				valuesSelectPref
						.setTitle(R.string.title_prefs_screen_generic_ext_info);
				valuesSelectPref.setSummary("%s");
				mCategory.addPreference(valuesSelectPref);

				// Sensors
				SensorManager sensorManager = (SensorManager) getApplicationContext()
						.getSystemService(android.content.Context.SENSOR_SERVICE);
				List<Sensor> sensors = sensorManager
						.getSensorList(Sensor.TYPE_ALL);
				boolean hasSensor = false;
				for (int i = 0; i < sensors.size(); i++) {
					if (sensors.get(i).getType() == Sensor.TYPE_PRESSURE)
						hasSensor = true;
					else if (Build.VERSION.SDK_INT >= 14) {
						if (sensors.get(i).getType() == Sensor.TYPE_RELATIVE_HUMIDITY)
							hasSensor = true;
						else if (sensors.get(i).getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
							hasSensor = true;
					} else if (sensors.get(i).getType() == Sensor.TYPE_TEMPERATURE)
						hasSensor = true;
				}
				if (hasSensor) {
					ListPreference sensorsVisibilityPref = new ListPreference(this);
					sensorsVisibilityPref.setEntryValues(getResources()
							.getStringArray(R.array.SensorsVisibilityListValues));
					sensorsVisibilityPref.setEntries(getResources()
							.getStringArray(R.array.SensorsVisibilityListArray));
					sensorsVisibilityPref
							.setKey("prefs_sensors_visibility");
					sensorsVisibilityPref
							.setDefaultValue(getString(R.string.SensorsVisibilityDefault));
					sensorsVisibilityPref
							.setDialogTitle(R.string.text_Show_device_sensors);
					sensorsVisibilityPref
							.setTitle(R.string.text_Show_device_sensors);
					sensorsVisibilityPref.setSummary(sensorsVisibilityPref
							.getEntry());
					mCategory.addPreference(sensorsVisibilityPref);
					// The summary is replaced right away by the label resolved from the stored
					// value, or the resource default, through the SensorsVisibility arrays.
					sensorsVisibilityPref.setSummary(lookupLabel(
							"SensorsVisibility",
							prefs.getString(
									"prefs_sensors_visibility",
									getString(R.string.SensorsVisibilityDefault))));

					// Two parallel lists hold location names for display and their "_id" values as
					// strings for storage.
					List<String> loclist = new ArrayList<String>(0);
					List<String> valueslist = new ArrayList<String>(0);
					Cursor c = null;
					// If the query throws, the trace is printed and the lists keep whatever rows
					// were read. The cursor is closed in the finally block either way.
					try {
						c = getContentResolver()
								.query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
						if (c != null && c.moveToFirst()) {
							do {
								loclist.add(c.getString(c
										.getColumnIndex("name")));
								valueslist.add(Integer.toString(c.getInt(c
										.getColumnIndex("_id"))));
							} while (c.moveToNext());
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					} finally {
						if (c != null)
							c.close();
					}

					MultiSelectListPreferenceCompat locationsSelectPref = new MultiSelectListPreferenceCompat(
							this);
					locationsSelectPref.setKey("prefs_sensors_locations");
					locationsSelectPref.setEntries(loclist
							.toArray(new CharSequence[loclist.size()]));
					locationsSelectPref.setEntryValues(valueslist
							.toArray(new CharSequence[valueslist.size()]));
					locationsSelectPref.setValue(prefs.getString(
							"prefs_sensors_locations", ""));
					locationsSelectPref
							.setDefaultValue(new CharSequence[] {});
					locationsSelectPref
							.setDialogTitle(R.string.text_Show_sensors_for_locations);
					locationsSelectPref
							.setTitle(R.string.text_Show_sensors_for_locations);
					locationsSelectPref.setSummary("%s");
					// Picking locations is possible only when sensor visibility is "CUSTOM";
					// onSharedPreferenceChanged keeps this enabled state in step.
					locationsSelectPref.setEnabled(prefs.getString(
							"prefs_sensors_visibility",
							getString(R.string.SensorsVisibilityDefault))
							.equals("CUSTOM"));

					mCategory.addPreference(locationsSelectPref);
				}
			}

			// Compare table
			if (hasCompareTable) {
				// The accuracy checkbox is stored per view, under "<name or
				// generic>__show_f_probabilities".
				CheckBoxPreference showProbPref = new CheckBoxPreference(this);
				showProbPref.setTitle(R.string.title_prefs_Show_forecast_accuracy);
				showProbPref
						.setKey((viewTypeName != null ? viewTypeName
								: "generic")
								+ "__"
								+ "show_f_probabilities");
				showProbPref.setDefaultValue(false);
				mCategory.addPreference(showProbPref);
			}
		}

		if (hasMeteogram) {
			// Chart options
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory
					.setTitle(getResources().getString(
					R.string.title_prefs_options_category_charts));
			prefScreen.addPreference(mCategory);
			// Only the reset entry gets this activity as change listener, and it is forced back to
			// false every time the screen is built.
			YesNoPreference resetPref = new YesNoPreference(this);
			resetPref.setKey("prefs_charts_reset");
			resetPref
					.setSummary(R.string.title_prefs_summary_chart_reset);
			resetPref
					.setDialogMessage(R.string.title_prefs_message_chart_reset);
			resetPref.setTitle(R.string.title_prefs_reset);
			resetPref.setDefaultValue(false);
			resetPref.setValue(false);
			resetPref.setOnPreferenceChangeListener(this);
			mCategory.addPreference(resetPref);

			ListPreference stylePref = new ListPreference(this);
			stylePref.setEntryValues(getResources().getStringArray(
					R.array.chartStyleListValues));
			stylePref.setEntries(getResources().getStringArray(
					R.array.chartStyleListArray));
			stylePref.setKey("prefs_charts_style");
			// These defaults (style default, "LINE", "5", "WISE") are the same values
			// onPreferenceChange writes back on reset.
			stylePref.setDefaultValue(PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle);
			stylePref.setDialogTitle(R.string.title_prefs_chart_style_dialog);
			stylePref.setTitle(R.string.title_prefs_chart_style);
			mCategory.addPreference(stylePref);
			stylePref.setSummary(stylePref.getEntry());

			ListPreference sequencePref = new ListPreference(this);
			sequencePref.setEntryValues(getResources().getStringArray(
					R.array.chartTypeListValues));
			sequencePref.setEntries(getResources().getStringArray(
					R.array.chartTypeListArray));
			sequencePref.setKey("prefs_charts_type");
			sequencePref
					.setDefaultValue("LINE");
			sequencePref.setDialogTitle(R.string.title_prefs_chart_type_dialog);
			sequencePref.setTitle(R.string.title_prefs_chart_type);
			mCategory.addPreference(sequencePref);
			sequencePref.setSummary(sequencePref.getEntry());

			ListPreference linewidthPref = new ListPreference(this);
			String entriesWidth[] = new String[] { "2", "3", "4", "5", "6",
					"7", "8" };
			String entriesValuesWidth[] = new String[] { "2", "3", "4", "5",
					"6", "7", "8" };
			linewidthPref.setEntryValues(entriesValuesWidth);
			linewidthPref.setEntries(entriesWidth);
			linewidthPref.setKey("prefs_charts_line_width");
			linewidthPref.setDefaultValue("5");
			linewidthPref
					.setDialogTitle(R.string.title_prefs_chart_linewidth_dialog);
			linewidthPref.setTitle(R.string.title_prefs_chart_linewidth);
			// Line width applies only to the "LINE" chart type, so it starts disabled for any
			// other stored type.
			linewidthPref.setEnabled(prefs.getString(
					"prefs_charts_type",
					"LINE")
					.equals("LINE"));
			mCategory.addPreference(linewidthPref);
			linewidthPref.setSummary(linewidthPref.getEntry());

			ListPreference showvaluesPref = new ListPreference(this);
			showvaluesPref.setEntryValues(getResources().getStringArray(
					R.array.chartValuesVisibilityListValues));
			showvaluesPref.setEntries(getResources().getStringArray(
					R.array.chartValuesVisibilityListArray));
			showvaluesPref.setKey("prefs_show_values");
			showvaluesPref
					.setDefaultValue("WISE");
			showvaluesPref
					.setDialogTitle(R.string.title_prefs_chart_show_values_dialog);
			showvaluesPref.setTitle(R.string.title_prefs_chart_show_values);
			mCategory.addPreference(showvaluesPref);
			showvaluesPref.setSummary(showvaluesPref.getEntry());

		}

		//
		// Color options
		//
		if (hasColors) {
			PreferenceCategory mCategory = new PreferenceCategory(
					this);
			mCategory
					.setTitle(getResources().getString(
					R.string.title_prefs_options_category_colors));
			prefScreen.addPreference(mCategory);

			// A compare table gets one color picker per provider that PrefsUpdate.getProviders
			// returns for loc and daily forecasts. Each picker's default and current color both
			// come from colorFromPrefs for that provider's role.
			if (hasCompareTable) {
				Set<WeatherProvider> providers = PrefsUpdate.getProviders(
						getApplicationContext(), loc,
						ForecastType.PER_DAYS);
				for (WeatherProvider provider : providers) {
					ColorPickerPreference colorPref = new ColorPickerPreference(this, null);
					colorPref.setTitle(provider.getLabel());
					colorPref
							.setSummary(R.string.summary_prefs_autocolor_dependent);
					if (provider == WeatherProvider.METNO) {
						colorPref.setKey("prefs_color_comparetable_metno");
						colorPref
								.setDefaultValue(WeatherColors.colorFromPrefs(
										settings,
										prefs,
										WeatherColors.ColorRole.COLOR_METNO,
										true));
						colorPref
								.setColor(WeatherColors.colorFromPrefs(
										settings,
										prefs,
										WeatherColors.ColorRole.COLOR_METNO,
										true));
					} else if (provider == WeatherProvider.OWM) {
						colorPref.setKey("prefs_color_comparetable_owm");
						colorPref
								.setDefaultValue(WeatherColors.colorFromPrefs(
										settings,
										prefs,
										WeatherColors.ColorRole.COLOR_OWM,
										true));
						colorPref.setColor(WeatherColors
								.colorFromPrefs(settings, prefs,
										WeatherColors.ColorRole.COLOR_OWM, true));
					} else if (provider == WeatherProvider.NOAA) {
						colorPref.setKey("prefs_color_comparetable_noaa");
						colorPref
								.setDefaultValue(WeatherColors.colorFromPrefs(
										settings,
										prefs,
										WeatherColors.ColorRole.COLOR_NOAA,
										true));
						colorPref.setColor(WeatherColors
								.colorFromPrefs(settings, prefs,
										WeatherColors.ColorRole.COLOR_NOAA, true));
					} else if (provider == WeatherProvider.YAHOO) {
						colorPref
								.setKey("prefs_color_comparetable_yahoo");
						colorPref
								.setDefaultValue(WeatherColors.colorFromPrefs(
										settings,
										prefs,
										WeatherColors.ColorRole.COLOR_YAHOO,
										true));
						colorPref.setColor(WeatherColors
								.colorFromPrefs(settings, prefs,
										WeatherColors.ColorRole.COLOR_YAHOO, true));
					} else if (provider == WeatherProvider.WUD) {
						colorPref.setKey("prefs_color_comparetable_wud");
						colorPref.setDefaultValue(WeatherColors
								.colorFromPrefs(settings, prefs,
										WeatherColors.ColorRole.COLOR_WUD, true));
						colorPref.setColor(WeatherColors
								.colorFromPrefs(settings, prefs,
										WeatherColors.ColorRole.COLOR_WUD, true));
					} else if (provider == WeatherProvider.ForecastIO) {
						colorPref.setKey("prefs_color_comparetable_fio");
						colorPref
								.setDefaultValue(WeatherColors.colorFromPrefs(
										settings,
										prefs,
										WeatherColors.ColorRole.COLOR_FIO,
										true));
						colorPref.setColor(WeatherColors
								.colorFromPrefs(settings, prefs,
										WeatherColors.ColorRole.COLOR_FIO, true));
					}
					mCategory.addPreference(colorPref);
				}
			} else if (hasMeteogram) {
				// The meteogram-only case uses three fixed color ints. onPreferenceChange restores
				// the same literals, so they must change together.
				ColorPickerPreference colorPref = new ColorPickerPreference(this, null);
				colorPref.setKey("prefs_charts_color_dailyhigh");
				colorPref
						.setTitle(R.string.title_prefs_chart_color_dailyhigh);
				colorPref.setDefaultValue(-2172284);
				colorPref.setColor(-2172284);
				mCategory.addPreference(colorPref);

				colorPref = new ColorPickerPreference(this, null);
				colorPref.setKey("prefs_charts_color_dailylow");
				colorPref.setTitle(R.string.title_prefs_chart_color_dailylow);
				colorPref.setDefaultValue(-8672551);
				colorPref.setColor(-8672551);
				mCategory.addPreference(colorPref);

				colorPref = new ColorPickerPreference(this, null);
				colorPref.setKey("prefs_charts_color_hourly");
				colorPref.setTitle(R.string.title_prefs_chart_color_hourly);
				colorPref.setDefaultValue(-800496);
				colorPref.setColor(-800496);
				mCategory.addPreference(colorPref);
			}
		}

		// Only now is the finished screen attached; until then nothing built above is shown.
		setPreferenceScreen(prefScreen);
	}

	/**
	 * Finds the arrays named resarr + "ListArray" (labels) and resarr + "ListValues" (values) by
	 * name, then returns the label at the index where the value equals unit. For example,
	 * "chartType" uses chartTypeListArray and chartTypeListValues. A missing match, a null unit or
	 * any exception gives "N/A".
	 */
	private String lookupLabel(String resarr, String unit) {
		try {
			String labels[] = getResources().getStringArray(getResources().getIdentifier(resarr + "ListArray", "array", getPackageName()));
			String intervals[] = getResources().getStringArray(getResources().getIdentifier(resarr + "ListValues", "array", getPackageName()));
			for (int i = 0; i < intervals.length; i++)
				if (intervals[i].equals(unit))
					return labels[i];
		} catch (Exception e) {
			Log.w(TAG, "exception for resarr=" + resarr + " unit=" + unit);
		}
		return "N/A";
	}

	/**
	 * Removes the listener added in onResume. Each step has its own catch, so a failure while
	 * unregistering still lets super.onPause run.
	 */
	@Override
	protected void onPause() {
		try {
            getSharedPreferences("galvivex.aleph.weather_preferences", 0)
					.unregisterOnSharedPreferenceChangeListener(this);
		} catch (Throwable e) {
            WeatherApplication.logError(TAG, "pa0", e);
		}
		try {
			super.onPause();
		} catch (Throwable e) {
            WeatherApplication.logError(TAG, "pae", e);
		}
	}

	/**
	 * Handles only "prefs_charts_reset". It first writes the chart defaults into the shared file,
	 * then pushes the same values into any visible list and color widgets. Returning true keeps
	 * the change; any other key returns false.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("prefs_charts_reset")) {
			PrefsActivity
					.putDefaults(getPreferenceManager().getSharedPreferences(),
							PrefsActivity.PrefsDefaults.chartDefaults);
			ListPreference sequencePref = (ListPreference) findPreference("prefs_charts_type");
			if (sequencePref != null)
				sequencePref
						.setValue("LINE");
			ListPreference linewidthPref = (ListPreference) findPreference("prefs_charts_line_width");
			if (linewidthPref != null)
				linewidthPref.setValue("5");

			ListPreference stylePref = (ListPreference) findPreference("prefs_charts_style");
			if (stylePref != null)
				stylePref
						.setValue(PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle);
			ListPreference showvaluesPref = (ListPreference) findPreference("prefs_show_values");
			if (showvaluesPref != null)
				showvaluesPref
						.setValue("WISE");

			ColorPickerPreference colorPref = (ColorPickerPreference) findPreference("prefs_charts_color_dailyhigh");
			if (colorPref != null)
				colorPref.setColor(-2172284);
			colorPref = (ColorPickerPreference) findPreference("prefs_charts_color_dailylow");
			if (colorPref != null)
				colorPref.setColor(-8672551);
			colorPref = (ColorPickerPreference) findPreference("prefs_charts_color_hourly");
			if (colorPref != null)
				colorPref.setColor(-800496);
			return true;
		}
		return false;
	}

	/**
	 * Registering here and unregistering in onPause means summaries are refreshed only while the
	 * screen is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getSharedPreferences("galvivex.aleph.weather_preferences",
				0).registerOnSharedPreferenceChangeListener(
				this);
	}

	/**
	 * Dispatches on the changed key. Per-view keys are rebuilt from viewTypeName exactly as
	 * onCreate built them, and a key whose preference is not on this screen is ignored, since
	 * findPreference returns null.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		ListPreference gPref;
		// Tab count keys of either orientation rebuild the "Limit to N tabs" summary; if the key
		// was removed, "1" is shown.
		if (key.equals((viewTypeName != null ? viewTypeName
				: "generic")
				+ "__TABTOP__p_tabs")
				|| key.equals((viewTypeName != null ? viewTypeName
						: "generic")
						+ "__TABTOP__l_tabs")) {
			gPref = (ListPreference) findPreference(key);
			if (gPref == null)
				return;
			gPref.setSummary(getString(R.string.text_Limit_to) + " "
					+ sharedPreferences.getString(key, "1") + " "
					+ getString(R.string.text_tabs) + ". "
					+ getString(R.string.text_Orientation_dependent));
		} else if (hasCompareTable
				&& (key.equals((viewTypeName != null ? viewTypeName
						: "generic")
						+ "__CMPT__p_frames") || key
						.equals((viewTypeName != null ? viewTypeName
								: "generic")
								+ "__CMPT__l_frames"))) {
			gPref = (ListPreference) findPreference(key);
			if (gPref == null)
				return;
			gPref.setSummary(getString(R.string.text_Limit_to)
					+ " "
					+ sharedPreferences.getString(key, "1")
					+ " "
					+ getString(R.string.text_frames)
					+ ". "
					+ getString(R.string.text_Orientation_dependent));
		} else if (key.equals((viewTypeName != null ? viewTypeName
				: "generic")
				+ "__VLIST__p_frames")
				|| key.equals((viewTypeName != null ? viewTypeName
						: "generic")
						+ "__VLIST__l_frames")
				|| key.equals((viewTypeName != null ? viewTypeName
						: "generic")
						+ "__GRAPH__p_frames")
				|| key.equals((viewTypeName != null ? viewTypeName
						: "generic")
						+ "__GRAPH__l_frames")) {
			gPref = (ListPreference) findPreference(key);
			if (gPref == null)
				return;
			gPref.setSummary(getString(R.string.text_Limit_to)
					+ " "
					+ sharedPreferences.getString(key, "1")
					+ " "
					+ getString(R.string.text_frames)
					+ ". "
					+ getString(R.string.text_Orientation_dependent));
		} else if (key.equals("prefs_charts_type")) {

			// A chart type change refreshes its own summary and also enables or disables line
			// width, which stays enabled only for "LINE".
			gPref = (ListPreference) findPreference("prefs_charts_type");
			if (gPref != null)
				gPref.setSummary(lookupLabel("chartType", sharedPreferences
						.getString("prefs_charts_type",
								"LINE")));
			gPref = (ListPreference) findPreference("prefs_charts_line_width");
			if (gPref != null)
				gPref.setEnabled(sharedPreferences.getString(
						"prefs_charts_type",
						"LINE")
						.equals("LINE"));

		} else if (key.equals("prefs_charts_style")) {

			gPref = (ListPreference) findPreference("prefs_charts_style");
			if (gPref != null)
				gPref.setSummary(lookupLabel("chartStyle", sharedPreferences
						.getString("prefs_charts_style",
                                PrefsActivity.PrefsDefaults.StyleDefaults.defaultStyle)));
		} else if (key.equals("prefs_charts_line_width")) {
			// The line width summary is the raw stored number, with no label lookup.
			gPref = (ListPreference) findPreference("prefs_charts_line_width");
			if (gPref != null) {
				gPref.setSummary(sharedPreferences.getString(
						"prefs_charts_line_width", "5"));
			}
		} else if (key.equals("prefs_show_values")) {
			gPref = (ListPreference) findPreference("prefs_show_values");
			if (gPref != null)
				gPref.setSummary(lookupLabel("chartValuesVisibility",
						sharedPreferences.getString("prefs_show_values",
								"WISE")));
		} else if (key.equals("prefs_vlist_elem_style")) {
			gPref = (ListPreference) findPreference("prefs_vlist_elem_style");
			if (gPref != null)
				gPref.setSummary(lookupLabel("vlistElemStyle",
						sharedPreferences.getString(
								"prefs_vlist_elem_style",
								"LEFT_RIGHT")));
		} else if (key.equals("prefs_map_background")) {
			gPref = (ListPreference) findPreference("prefs_map_background");
			if (gPref != null)
				gPref.setSummary(lookupLabel("MapsBackground",
						sharedPreferences.getString("prefs_map_background",
                                "MAPQUESTOSM")));
		} else if (key.equals("prefs_sensors_visibility")) {
			// A sensor visibility change refreshes its label and re-evaluates whether the
			// locations multi-select is enabled, which it is only for "CUSTOM".
			gPref = (ListPreference) findPreference("prefs_sensors_visibility");
			if (gPref != null) {
				gPref.setSummary(lookupLabel(
						"SensorsVisibility",
						sharedPreferences.getString(
								"prefs_sensors_visibility",
								getString(R.string.SensorsVisibilityDefault))));
			}

			MultiSelectListPreferenceCompat locPref = (MultiSelectListPreferenceCompat) findPreference("prefs_sensors_locations");
			if (locPref != null) {
				locPref.setEnabled(sharedPreferences
						.getString("prefs_sensors_visibility",
								getString(R.string.SensorsVisibilityDefault))
						.equals("CUSTOM"));
			}
		} else if (key.equals(getString(R.string.prefs_infopanel_visibility_mode))) {
			gPref = (ListPreference) findPreference(key);
			if (gPref != null) {
				gPref.setSummary(lookupLabel(
						"InfoPanelVisibility",
						sharedPreferences.getString(
								key,
								getString(R.string.prefs_infopanel_visibility_mode_def))));
			}
		}
	}
}
