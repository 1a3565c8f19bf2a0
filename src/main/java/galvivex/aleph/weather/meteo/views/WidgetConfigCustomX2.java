/*
 * Lets the user set up one X2 custom home-screen widget and saves the result through the app's
 * content provider. onCreate loads any stored row for the widget id, lays saved-state choices over
 * it and builds the sorted font lists; onResume then calls populateViews, which fills each
 * settings row from the shared config object and wires its dialog. Location, content mode, icon
 * set, font and color choices all land in that config. Apply turns the mode into a list of
 * WidgetElement values, flattens everything with buildConfigString, writes the row and asks
 * UpdaterData to redraw this widget. The static helpers encode and decode the ___-separated config
 * string, in which each segment is tagged by its first letter.
 */
package galvivex.aleph.weather.meteo.views;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.other.AppDefaults;
import galvivex.aleph.weather.other.IconsetSelectorPreference;
import galvivex.aleph.weather.other.IconsetSelectorPreference.IconsetAdapter;
import galvivex.aleph.weather.other.IconsetSelectorPreference.IconsetEntry;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;

/**
 * Configuration screen for the X2 custom widget. Settings are kept in a WidgetConfig2: layout
 * holds the content mode. All of it is flattened into one config string.
 */
public class WidgetConfigCustomX2 extends Activity implements ColorPickerView.OnColorChangedListener
{
	/**
	 * Looked up again on each populateViews run; disabled when a new widget has no location to
	 * attach to.
	 */
	private Button applyButton;
	/**
	 * Maps font key to display label, loaded once in onCreate; FontAdapter passes it to
	 * AppDefaults.getTypeface so each row is drawn in its own face.
	 */
	private HashMap<String, String> fontMap;
	WeatherApplication app;
	
	/**
	 * Returns the icon set key stored in the config string, or the current default one.
	 */
	public static String getIconFromConfig(Context context, String rawConfig)
	{		
		try
		{
			String[] allValues = rawConfig.split("___");
			for (int i=0;i<allValues.length;++i)
			{
				if (allValues[i].startsWith("I"))
				{
					return allValues[i].substring(1);
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
    	return WeatherImageCache.settingsKey(((WeatherApplication)context.getApplicationContext()).getUpdater().getIconSet(context));	
	}
	
	/**
	 * Returns the text after the F tag, or an empty string when there is no font segment; unlike
	 * the other readers it has no catch, so rawConfig must not be null.
	 */
	public static String getFontFromConfig(String rawConfig)
	{		
		final String[] allValues = rawConfig.split("___");
		for (int i=0;i<allValues.length;++i)
		{
			if (allValues[i].startsWith("F"))
			{
				return allValues[i].substring(1);
			}
		}		
		return "";
	}
	
	/**
	 * Writes the string into config.rawConfig in a fixed order: font, color, icon key, then the
	 * element list. With font abc, white, icon key USER|0 and preset one's items the result is
	 * Fabc___C-1___IUSER|0___E1;2;4; and no value may contain ___, or the readers would split it
	 * apart.
	 */
	public static void buildConfigString(final WidgetConfig2 config)
	{
		config.rawConfig = "";
		
		// Long.toString of the int color gives the same signed decimal that getColorFromConfig
		// reads back with Integer.parseInt, so white 0xFFFFFFFF is stored as -1.
		String rawConfig = "F" + config.font + "___C" + Long.toString(config.color) + "___I" + config.iconSetKey;
		config.rawConfig = rawConfig;
		
		// Each element is written as its enum ordinal plus a semicolon; with no elements the E
		// segment is left out and parseElements will later return null for this string.
		if (config.forecastItems != null && config.forecastItems.size() > 0)
		{
			String elems = "E";
			for (int i=0;i<config.forecastItems.size();++i)
			{
				elems += Integer.toString(config.forecastItems.get(i).ordinal()) + ";";
			}
			
			rawConfig += "___" + elems;
			config.rawConfig = rawConfig;
		}
		else
		{
			Log.e("WidgetConfigCustomX2", "No elems specified!");
		}
	}
	
	
	/**
	 * Returns the signed int after the C tag; a missing segment, a null string or a number outside
	 * int range all give 0, which as an ARGB color is transparent black.
	 */
	public static int getColorFromConfig(String rawConfig)
	{		
		try
		{
			String[] allValues = rawConfig.split("___");
			for (int i=0;i<allValues.length;++i)
			{
				if (allValues[i].startsWith("C"))
				{
					return Integer.parseInt(allValues[i].substring(1));
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }		
    	
    	return 0;
	}
	
	/**
	 * Decodes the E segment into WidgetElement values by ordinal, e.g. E1;5;7; gives CITY_NAME,
	 * WPICT_CURRENT_TODAY, DAYS2. A missing segment returns null, and an ordinal outside the enum
	 * or a non-number throws, is caught and also returns null, so one bad entry discards the whole
	 * list.
	 */
	public static ArrayList<WidgetElement> parseElements(String rawConfig)
	{		
		try
		{
			String[] allValues = rawConfig.split("___");
			for (int i=0;i<allValues.length;++i)
			{
				if (allValues[i].startsWith("E"))
				{
					ArrayList<WidgetElement> result = new ArrayList<WidgetElement>(0);
					// split drops the trailing empty piece left by the final semicolon, so 1;5;7;
					// gives three parts; a bare E gives one empty part, which fails parseInt.
					String[] elems = allValues[i].substring(1).split(";");
					for (int k = 0; k < elems.length; ++k)
					{
						result.add(WidgetElement.values()[Integer.parseInt(elems[k])]);
					}
					return result;
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }		
    	
		return null;
	}
	
	/**
	 * Content mode 1: city name, current temperature, and the picture with today's temperature,
	 * stored as ordinals 1, 2 and 4; it replaces any earlier list.
	 */
	public static void applyPresetOne(final WidgetConfig2 config)
	{
		final ArrayList<WidgetElement> elems = new ArrayList<WidgetElement>();
		elems.add(WidgetElement.CITY_NAME);
		
		elems.add(WidgetElement.CURRENT_TEMP);
		elems.add(WidgetElement.WPICT_TODAYTEMP);
		config.forecastItems = elems;
	}
	
	/**
	 * Content mode 2: city name, the picture with current and today's values, then DAYS2, stored
	 * as ordinals 1, 5 and 7.
	 */
	public static void applyPresetTwo(final WidgetConfig2 config)
	{
		final ArrayList<WidgetElement> elems = new ArrayList<WidgetElement>();
		elems.add(WidgetElement.CITY_NAME);
		
		elems.add(WidgetElement.WPICT_CURRENT_TODAY);
		elems.add(WidgetElement.DAYS2);
		config.forecastItems = elems;
	}
	
	/**
	 * Stored by ordinal in config strings, so inserting, removing or reordering constants changes
	 * what already saved widgets decode to; new values belong at the end.
	 */
	public enum WidgetElement
	{
		NONE,
		CITY_NAME,
		
    	CURRENT_TEMP,
    	CURRENT_TODAY_TEMP, 
    	WPICT_TODAYTEMP, 
    	WPICT_CURRENT_TODAY, 
    	TODAYTEMP,
    	DAYS2, 
    	SUN,
    	MOON2, 
    	MOON, 
    	MOON_ILLUMINATION,
    	
    	BAROMETER_TODAY,
    	HUMIDITY_TODAY, 
    	WIND_TODAY, 
    	PRECIPITATION_TODAY,
	}
	
	/**
	 * Feeds the font dialog from the parallel fontKeys and fontLabels lists, which share indices,
	 * and renders each label in its own typeface.
	 */
	private class FontAdapter extends BaseAdapter
	{	
		@Override
		public int getCount()
		{
			return fontLabels.size();
		}

		@Override
		public Object getItem(int position)
		{
			return fontLabels.get(position);			
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        // Reuses a recycled row when the list offers one and inflates spinner_item_dark
	        // otherwise.
	        final View view = convertView != null ? convertView :
	            ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
	                inflate(R.layout.spinner_item_dark, parent, false);

	        if (view != null)
	        {
	            final TextView text = (TextView)view.findViewById(R.id.spinner_item_dark);
	            // The key at the same position picks the typeface, so the two lists must stay
	            // aligned.
	            text.setTypeface(AppDefaults.getTypeface(WidgetConfigCustomX2.this, fontMap, fontKeys.get(position)));
	            text.setText(fontLabels.get(position));
	        }
	        return view;
		}		
	}
	
	/**
	 * Name of the chosen location; Apply matches it by name against the locations table to find
	 * the id, so the first location with that name wins.
	 */
	private String placeName = "";
	
	/**
	 * Filled in onCreate in step with fontLabels after sorting by label; an index valid for one is
	 * valid for the other.
	 */
	List<String> fontKeys = new ArrayList<String>();
	List<String> fontLabels = new ArrayList<String>();
	/**
	 * Set false in onCreate when a stored row exists for the widget id, and in onActivityResult
	 * after the constructor returns with a place chosen; while it is true and defaults are not yet
	 * applied, populateViews writes default choices into config.
	 */
	private boolean isNew = true;	
	/**
	 * Keeps LocationAdd from being opened automatically more than once when no locations exist,
	 * since populateViews runs again on every resume.
	 */
	private boolean locationPrompted = false;
	// Set after the first populateViews or on restore from saved state, so a new widget's defaults are loaded once and the
	// choices survive a return from LocationAdd.
	private boolean defaultsApplied = false;
	
    /**
     * Runs on every onResume, so it re-queries the locations, rebinds every click listener and
     * refreshes each value label from config; new-widget defaults are written only on the first
     * run, guarded by defaultsApplied, which is set at the very end.
     */
    private void populateViews()
    {
    	final ViewGroup mainLayout = ((ViewGroup)findViewById(R.id.cwc_ll_main));
    	if (mainLayout != null) mainLayout.setBackgroundColor(0xFF000000);
    	
        final List<String> places = new ArrayList<String>(0);
        Cursor cur = null;
        try
        {
	        // Location names are collected in cursor order; this list backs both the place dialog
	        // and the enabled state of Apply.
	        cur = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
	                null, null, null, null);
	        if (cur != null && cur.moveToFirst())
	        {
	            do
	            {
	                places.add(cur.getString(cur.getColumnIndex("name")));
	            } while (cur.moveToNext());
	        }
        }
        finally
        {
        	// Closed in finally so an exception while reading still releases the cursor.
        	if (cur != null) cur.close();
        }
        
        final TextView placeView = (TextView)findViewById(R.id.cwc_tv_place_value);
        
        // load default
        if (places.size() == 0)
        {
        	Toast.makeText(this, getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
        	
        	if (placeView != null) placeView.setText(R.string.text_no_locations);
            applyButton = (Button) findViewById(R.id.cwc_b_apply);
            applyButton.setEnabled(false);
            
            if (!locationPrompted)
            {
            	locationPrompted = true;
            	// Request code 1 marks the LocationAdd result, which onActivityResult turns into
            	// placeName.
            	startActivityForResult(new Intent(getApplicationContext(), LocationAdd.class), 1);
            }
        }
        else
        {
        	if (placeView != null)
        	{
        		// Keeps a name already chosen or loaded and falls back to the first location only
        		// when none is set.
        		if (placeName == null || placeName.length() == 0) placeName = places.get(0);
        		placeView.setText(placeName);
        	}
        }
        
        // select a location
        final View placeLayout = findViewById(R.id.cwc_ll_place);
        if (placeLayout != null)
        {
	        placeLayout.setOnClickListener(new OnClickListener()
	        {
	            @Override
	            public void onClick(final View v)
	            {
	                // Only show if we have something to show
	                if (places.size() > 0)
	                {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigCustomX2.this);
	                    builder.setTitle(R.string.text_Select_location);
	                    builder.setItems(places.toArray(new String[places.size()]),
	                        new DialogInterface.OnClickListener()
	                        {
	                            @Override
	                            public void onClick(DialogInterface dialog, final int item)
	                            {
	                                placeName = places.get(item);
	                                if (placeView != null) placeView.setText(placeName);
	                            }
	                        }
	                    ).show();
	                }
	            }
	        });
        }
        
        // A new widget starts in content mode 1, preset one; the mode indexes the
        // ContentX2ListArray labels, and the constructor button is shown for mode 0 alone.
        if (isNew && !defaultsApplied) config.layout = 1;
        
        final ImageButton button = (ImageButton)findViewById(R.id.cws_ib_content_custom);
        if (button != null)
        {
	        button.setVisibility(config.layout == 0 ? View.VISIBLE : View.GONE);
	        button.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// The current settings are encoded first so the constructor receives them in
					// the content extra; request code 2 routes its answer to onActivityResult.
					buildConfigString(config);
					
					final Intent i = new Intent(WidgetConfigCustomX2.this, CustomWidgetX2Constructor.class);
					i.putExtra("content", config.rawConfig);
					startActivityForResult(i, 2);
				}
			});
        }
        
        // widget elements
        final String[] contentItems = getResources().getStringArray(R.array.ContentX2ListArray);
        
        final ViewGroup contentMain = (ViewGroup)findViewById(R.id.cwc_ll_content);
        if (contentMain != null)
        {        	
        	final TextView contentView = (TextView)findViewById(R.id.cwc_tv_content_value);
        	// config.layout is used directly as an index, so it must lie within the label array.
        	if (contentView != null) contentView.setText(contentItems[config.layout]);
              
        	contentMain.setOnClickListener(new OnClickListener()
	        {
	            @Override
	            public void onClick(final View v)
	            {
	                // Only show if we have something to show
	                if (contentItems.length > 0)
	                {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigCustomX2.this);
	                    builder.setTitle(R.string.spinner_title_widget_content);
	                    builder.setItems(contentItems, new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, final int item)
	                        {
	                        	// Choosing mode 1 or 2 replaces forecastItems with the matching
	                        	// preset at once; mode 0 keeps whatever list is present until the
	                        	// constructor returns a new one.
	                        	config.layout = item;
	                        	
	                        	button.setVisibility(item == 0 ? View.VISIBLE : View.GONE);
	                        	
	                        	if (item == 1) applyPresetOne(config);
	                            else if (item == 2) applyPresetTwo(config);
	                        	
	                        	if (contentView != null)
	                            	contentView.setText(contentItems[item]);
	                        }
	                    }).show();
	                }
	            }
	        });
        }
        
        // themes
        final ViewGroup iconsLayout = (ViewGroup)findViewById(R.id.cwc_ll_icons);
        if (iconsLayout != null)
        {        	        
	        final TextView iconsView = (TextView)findViewById(R.id.cwc_tv_icons_value);
	        final List<IconsetEntry> icoConfigs = IconsetSelectorPreference.getIconsets(getApplicationContext());
	        	        	        
	        if (iconsView != null)
	        {
	        	// For a stored or already set-up widget the label starts as the default set's name
	        	// and is replaced by the matching entry's name; the scan stops at the first null
	        	// entry.
	        	if (!isNew || defaultsApplied)
	        	{
	        		// The local custom provider's id is rewritten to the USER|0 key used by the
	        		// icon set entries, so the lookup below can match it.
	        		if (config.iconSetKey.equals(Integer.toString(WeatherProvider.CUSTOM_ICONS_LOCAL.getId())))
	        		{
	        			config.iconSetKey = "USER|0";
	        		}
	        		iconsView.setText(IconsetSelectorPreference.getDefaultIconsetName(getApplicationContext()));
	        		
		        	for (IconsetEntry se : icoConfigs)
		        	{
		        		if (se == null) break;
		        		if (se.key.equals(config.iconSetKey))
		        		{
		        			iconsView.setText(IconsetSelectorPreference.getIconsetName(getApplicationContext(), se));
		        			break;
		        		}
		        	}
	        	}
	        	else
	        	{
	        		// A new widget takes the icon set currently chosen in the app's settings, in
	        		// key form.
	        		final WeatherSettings settings = ((WeatherApplication) getApplication()).getUpdater();
		        	config.iconSetKey = WeatherImageCache.settingsKey(settings.getIconSet(this));
		        	
		        	iconsView.setText(IconsetSelectorPreference.getDefaultIconsetName(getApplicationContext()));
	        	}
	        }
	        iconsLayout.setOnClickListener(new OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                // Only show if we have icon sets to choose from
	                final List<IconsetEntry> icoConfigs = IconsetSelectorPreference.getIconsets(getApplicationContext());
	                if (icoConfigs.size() > 0)
	                {
	                	// Stays -1 when the current key matches no entry, which leaves no row
	                	// checked.
	                	int checkedItem = -1;
	                	for (int i=0;i<icoConfigs.size();++i)
	                	{
	                		if (icoConfigs.get(i).key.equals(config.iconSetKey))
	                		{
	                			checkedItem = i;
	                			break;
	                		}
	                	}
	                	
	                    // Show dialog
	                    IconsetAdapter adapter =
	                        new IconsetAdapter(WidgetConfigCustomX2.this, R.layout.iconset_elem,
	                                                    icoConfigs,
	                                                    checkedItem);
	                    
	                    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigCustomX2.this);
	                    builder.setTitle(R.string.title_prefs_weather_icons_theme);
	                    builder.setPositiveButton(null, null);
	                    builder.setSingleChoiceItems(adapter, checkedItem,
	                        new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, final int which)
	                        {
	                    		IconsetEntry se = icoConfigs.get(which);
	                    		config.iconSetKey = se.key;
	                    		if (iconsView != null)
	                    			iconsView.setText(IconsetSelectorPreference.getIconsetName(getApplicationContext(), se));
	                            // Cleanup
	                            WidgetConfigCustomX2.this.dialog.dismiss();
	                        }
	                    });
	                    // Kept in the dialog field so the item listener above, which runs later,
	                    // can dismiss it after a pick.
	                    dialog = builder.create();
	                    dialog.show();
	                }
	            }
	        });
        }
        
        // fonts
        
        final ViewGroup fontsLayout = (ViewGroup)findViewById(R.id.cwc_ll_fonts);
        if (fontsLayout != null)
        {
        	final TextView fontsView = (TextView)findViewById(R.id.cwc_tv_fonts_value);
            if (fontsView != null)
            {
            	try
            	{
	            	// Fallback index used when no Clockopia label exists; if the list has fewer
	            	// than six fonts, or a stored key is absent so indexOf gives -1, get throws
	            	// and the catch leaves the label as it was.
	            	int selectedIdx = 5;
	            	if (isNew && !defaultsApplied)
	        		{
	            		for (int i=0;i<fontLabels.size();++i)
	            		{
	            			if (fontLabels.get(i).equals("Clockopia"))
	            			{
	            				selectedIdx = i;
	            				break;
	            			}
	            		}
	            		// The key, not the label, goes into config, since getFontFromConfig and
	            		// the typeface lookup work with keys.
	            		config.font = fontKeys.get(selectedIdx);
	        		}
	            	else
	            	{
		            	selectedIdx = fontKeys.indexOf(config.font);
	            	}
		            fontsView.setText(fontLabels.get(selectedIdx));
	         	}
            	catch (Throwable e) { e.printStackTrace(); }
            }
            
            fontsLayout.setOnClickListener(new OnClickListener()
            {
        		@Override
        		public void onClick(View v)
        		{
        			if (fontLabels.size() > 0)
        			{
	                    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigCustomX2.this);
	                    builder.setTitle(R.string.spinner_title_fonts);                    
	                    builder.setAdapter(new FontAdapter(), new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, final int item)
	                        {
	                        	// Dialog positions match the FontAdapter rows, so item indexes
	                        	// fontKeys directly.
	                        	config.font = fontKeys.get(item);
	                        	if (fontsView != null)
	                            	fontsView.setText(fontLabels.get(item));
	                        }
	                    }).show();
        			}
        		}
        	});
        }
        
        final ImageButton colorBtn = (ImageButton) findViewById(R.id.cwc_ib_color);
        if (colorBtn != null)
        {
	        // Stored or restored widgets keep their color; a new one starts opaque white, which is
	        // also written into config.
	        if (!isNew || defaultsApplied) color = config.color;
	        else
			{
				color = 0xffffffff;
				config.color = color;
			}
	        
	        colorBtn.setImageDrawable(new ColorDrawable(color));
	        
	        colorBtn.setOnClickListener(new OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	// Opens at the current color; its listener updates both config.color and the
	            	// color field, so the next opening starts from the last pick, and repaints the
	            	// swatch.
	            	afzkl.development.colorpickerview.dialog.ColorPickerDialog picker = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(WidgetConfigCustomX2.this, color, -1, new ColorPickerView.OnColorChangedListener()
					{
						@Override
						public void onColorChanged(int color)
						{
							config.color = color;
							WidgetConfigCustomX2.this.color = color;
							final ImageButton colorBtn = (ImageButton) findViewById(R.id.cwc_ib_color);
							
							colorBtn.setImageDrawable(new ColorDrawable(color));
						}
					});
	                picker.show();
	            }
	        });
        }

        ((ImageButton)findViewById(R.id.cwc_ib_add_location)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
            	Intent i = new Intent(getApplicationContext(), LocationAdd.class);                    
                // Same request code as the automatic prompt, so a newly added place becomes the
                // selection when the screen resumes.
                startActivityForResult(i, 1);
            }
        });
        
        // Enable/disable the Apply button
        applyButton = (Button)findViewById(R.id.cwc_b_apply);
        // A stored widget can be applied again even with an empty locations list; a new one needs
        // at least one location.
        applyButton.setEnabled(isNew == false || places.size() > 0);
        applyButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(final View view)
            {
            	Cursor cur = null;
            	
            	try
            	{
	            	// Store the location id
	            	cur = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
	                        new String[] { "_id", "name" }, null, null, null);
	                // Finds the id by name; if no row matches, locationId keeps the value loaded
	                // in onCreate, or the WidgetConfig2 default for a new widget.
	                if (cur != null && cur.moveToFirst())
	                {
	                    do
	                    {
	                        String name = cur.getString(cur.getColumnIndex("name"));
	                        if (name.equals(placeName))
	                        {
	                        	// Found it
	                        	config.locationId = cur.getInt(cur.getColumnIndex("_id"));
	                        	break;
	                        }
	                    } while (cur.moveToNext());
	                }
            	}
            	finally
            	{
            		if (cur != null) cur.close();
            	}
            	
            	config.type = 2;
                
                // The saved bundle does not hold forecastItems, so modes 1 and 2 rebuild their
                // preset here to be sure the encoded string carries an element list; mode 0 relies
                // on whatever list config already holds.
                if (config.layout == 1)
                	applyPresetOne(config);
                
                else if (config.layout == 2)
                	applyPresetTwo(config);
                
            	buildConfigString(config);
                
            	try
            	{
            		// Column mapping: param takes textColor, size takes the content mode, and
            		// config_string takes the built string.
            		final ContentValues cv = new ContentValues();
                    cv.put("type", config.type);
                    cv.put("location", config.locationId);
                    cv.put("opacity", config.opacity);
                    cv.put("param", config.textColor);
                    cv.put("size", config.layout);
                    cv.put("config_string", config.rawConfig);
                    
                    // The widget id is the single selection argument; a failing update is only
                    // logged, and Apply still goes on to redraw and finish.
                    getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"),
                    		cv, null, new String[] { Integer.toString(config.widgetId) });
            	}
            	catch (Exception e) { e.printStackTrace(); }
            	
                final AppWidgetManager mgr = AppWidgetManager.getInstance(WidgetConfigCustomX2.this);
            	
                // The widget_default layout is pushed first so the widget shows something before
                // UpdaterData draws the real content.
                RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_default);                    
                mgr.updateAppWidget(config.widgetId, updateViews);
                
                // Now trigger the update
                ArrayList<Integer> ids = new ArrayList<Integer>(1);
                ids.add(config.widgetId);
                
                final Intent updateIntent = new Intent(getApplicationContext(), UpdaterData.class);
                // The two flags and the one-element id list request a UI update for this widget id
                // alone.
                updateIntent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
                updateIntent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
                updateIntent.putIntegerArrayListExtra("update_widget_ids", ids);
                UpdaterData.startUpdate(getApplicationContext(), updateIntent, false);
                
                Intent result = new Intent();
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId);
                // RESULT_OK with the widget id replaces the RESULT_CANCELED set in onCreate, so
                // the host keeps the widget.
                setResult(RESULT_OK, result);
                WidgetConfigCustomX2.this.finish();
            }
        });
        defaultsApplied = true;
    }
    
    /**
     * Request 1 comes back from LocationAdd and request 2 from CustomWidgetX2Constructor; onResume
     * follows, so populateViews shows the new placeName or content mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == 1)
    	{
    		if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
    		{
    			// Returned by LocationAdd
                placeName = data.getExtras().getString("location_name");
    		}
    	}
    	else if (requestCode == 2)
    	{    		
    		if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
    		{
    			// Returned by CustomWidgetX2Constructor
                config.forecastItems = parseElements("E" + data.getExtras().getString("content"));
                config.layout = 0;    			
    		}
    		
    		// Runs for request 2 whatever the result code; with a place chosen the widget is
    		// treated as existing, so Apply is enabled without checking the locations list.
    		if (placeName.length() > 0) isNew = false;
    	}
    }   
    
    /**
     * Repeats the window sizing from onCreate so the window is sized again when a configuration
     * change is delivered here.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// On tablets the width is 400sp in pixels; -1 is the MATCH_PARENT value of
    	// ViewGroup.LayoutParams.
    	int prefWidth = WeatherUnits.isTablet(this, 5.6) ? (int)WeatherUnits.spToPixels(400, this) : -1;
		int prefHeight = -1;
		int screenHeight = WeatherUnits.getScreenHeight(this);
    	
		if (WeatherUnits.isTablet(this, 5.6))
		{
			screenHeight -= 100;
	    	// The height becomes 600sp only if it fits in the screen height less 100 px: if 600sp
	    	// is 900 px and the screen is 1200 px, 1100 >= 900 gives 900; on a 950 px screen, 850
	    	// < 900 keeps -1.
	    	if (screenHeight >= WeatherUnits.spToPixels(600, this)) prefHeight = (int)WeatherUnits.spToPixels(600, this);
		}
		
    	getWindow().setLayout(prefWidth, prefHeight);
    }
    
    /**
     * Created in onCreate and shared by every dialog listener, the Apply handler and the
     * saved-state methods; it is null before onCreate.
     */
    private WidgetConfig2 config = null;
    
    /**
     * Without an intent carrying extras there is no widget id, so it calls super.onCreate, which
     * Android requires, and finishes at once. Otherwise it applies the theme before the content
     * view is set, loads any stored row for the widget and then its location name, sets a cancel
     * result, lays saved-state choices on top, sizes the window and builds the sorted font lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	final Intent intent = getIntent();
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (intent == null || extras == null) { super.onCreate(savedInstanceState); finish(); return; }
        
        ThemeHelper.applyTheme(this, "WidgetConfigCustomX2", false, true, true);
        
        // Lock-screen callers get FLAG_SHOW_WHEN_LOCKED and no cancel result.
        final boolean lockScreen = extras.getBoolean("lockscreen", false);
        if (lockScreen)
        {
	        try
			{
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
	        catch (Exception e)
			{
				e.printStackTrace();
			}
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_widget_x2_config);
        
        config = new WidgetConfig2();
        
        config.widgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        app = (WeatherApplication) getApplication();
        
        isNew = true;
        
        if (config.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
        	Cursor cur = null;
			try
			{
				cur = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_get_info"),
		                null, "id=?", new String[] { Integer.toString(config.widgetId) }, null);
				if (cur != null && cur.moveToFirst())
				{
					MeteoDatabase.fillWidgetConfig(getApplicationContext(), cur, config);
					// A matching row means the widget was set up before; fillWidgetConfig copies
					// its stored values into config.
					isNew = false;
				}
			}
			finally
			{
				if (cur != null)
				{
					cur.close();
				}
			}
        }
        
        if (!isNew)
        {
        	Cursor cur = null;
        	
        	try
        	{
	        	// The stored location id is turned back into a name because the place row shows
	        	// names and Apply matches by name.
	        	cur = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_location"),
		                new String[] { "name" }, "id=?", new String[] { Integer.toString(config.locationId) }, null);
		        if (cur != null && cur.moveToFirst())
		        {
		        	placeName = cur.getString(cur.getColumnIndex("name"));
		        }
        	}
        	finally
        	{
        		if (cur != null) cur.close();
        	}
        }
        
        if (!lockScreen)
        {
        	// Cancel the widget placement if the user backs out
        	final Intent result = new Intent();
	        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId);
	        setResult(RESULT_CANCELED, result);
        }
        
        if (savedInstanceState != null)
        {
        	// Saved choices override the stored row; defaultsApplied then stops populateViews from
        	// replacing them with new-widget defaults.
        	config.layout = savedInstanceState.getInt("size");
        	config.color = savedInstanceState.getInt("color");
        	config.iconSetKey = savedInstanceState.getString("icon");
        	config.font = savedInstanceState.getString("font");
        	defaultsApplied = true;
        }
        
        setTitleColor(0xFF7683B2);
        setTitle(R.string.title_activity_widget_conf);
        
        int prefWidth = WeatherUnits.isTablet(this, 5.6) ? (int)WeatherUnits.spToPixels(400, this) : -1;
		int prefHeight = -1;
		int screenHeight = WeatherUnits.getScreenHeight(this);
		
		if (WeatherUnits.isTablet(this, 5.6))
		{
			screenHeight -= 100;
	    	if (screenHeight >= WeatherUnits.spToPixels(600, this)) prefHeight = (int)WeatherUnits.spToPixels(600, this);
		}
        
    	getWindow().setLayout(prefWidth, prefHeight);
    	
        if (lockScreen)
        {
        	try
			{
				// Added again after super.onCreate and setContentView; a failure is only logged.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
	        catch (Exception e)
			{
				e.printStackTrace();
			}
        }
        
        fontMap = AppDefaults.getFontMap(getApplication());
        
        // Entries are sorted by label in String.compareTo order, so the font dialog lists names
        // alphabetically, with key and label appended at matching indices.
        List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(fontMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, String>>()
		{
			@Override
			public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs)
			{
				return lhs.getValue().compareTo(rhs.getValue());
			}
		});
        
        for (Map.Entry<String, String> entry : list)
        {
        	fontKeys.add(entry.getKey());
        	fontLabels.add(entry.getValue());
        }
    }
    
	/**
	 * Does the same as the picker dialog's listener: keeps config.color and the color field equal
	 * and repaints the swatch.
	 */
	@Override
	public void onColorChanged(int color)
	{
		config.color = color;
		this.color = color;
		final ImageButton colorBtn = (ImageButton) findViewById(R.id.cwc_ib_color);
		
		colorBtn.setImageDrawable(new ColorDrawable(color));        
	}
	
	/**
	 * The open icon set dialog, held so its item listener can dismiss it.
	 */
	private AlertDialog dialog;
	
	/**
	 * populateViews runs here rather than in onCreate so the screen refreshes after returning from
	 * LocationAdd or the constructor.
	 */
	@Override
	public void onResume()
    {
        super.onResume();    	
    	populateViews();
    }   

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {        	        
        // These four keys are read back in onCreate; forecastItems and placeName are not saved.
        outState.putInt("size", config.layout);
        outState.putInt("color", config.color);
        outState.putString("font", config.font);
        outState.putString("icon", config.iconSetKey);
        
        // An IllegalStateException from the superclass is logged and swallowed so saving state
        // does not end the activity.
        try
        {
        	super.onSaveInstanceState(outState);
        }
        catch (IllegalStateException e)
        {
        	Log.w("WidgetConfigCustomX2", "the illegal state exception");
        	e.printStackTrace();
        }
    }
    
    /**
     * Color shown on the swatch and passed to the picker as its start; set from config.color, or
     * to white, in populateViews.
     */
    private int color = 0xFFFFFFFF;
}
