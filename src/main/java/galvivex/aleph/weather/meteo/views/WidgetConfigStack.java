/*
 * Lets the user pick a stored location for a home-screen app widget and saves that choice through
 * the app's content provider. onCreate reads the widget id from the launch intent, loads any saved
 * row for it to decide whether it is new, and for an existing widget turns its location id into a
 * name. onResume then calls refreshConfigViews, which lists every location, shows the chosen or
 * first name, and wires the picker, add-location and apply controls. LocationAdd returns a name
 * through onActivityResult, which runs before the next onResume, so the refresh shows it. Apply
 * maps the name back to an id, writes the row, and asks UpdaterData to redraw that widget.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;

public class WidgetConfigStack extends Activity {

	/**
	 * Looked up again on each refresh, because the no-locations branch and the later wiring both
	 * use it.
	 */
	private Button applyButton;
	/**
	 * Holds the chosen location by name, not id; apply matches it against the location table to
	 * get the id.
	 */
	private String locationName = "";
	/**
	 * False only when the provider already holds a row for this widget id; it lets apply stay
	 * enabled even with no locations.
	 */
	private boolean isNewWidget = true;
	/**
	 * Makes LocationAdd open by itself at most once, so backing out of it with still no locations
	 * does not reopen it on every resume.
	 */
	private boolean addLocationPrompted = false;
	
	private WidgetConfig2 widgetConfig = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {   
		
		ThemeHelper.applyTheme(this, "WidgetConfigStack", false, true, true);
		
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	widgetConfig = new WidgetConfig2();
        	widgetConfig.widgetId = extras.getInt(
            		AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        	
        	// Assumed new until the widget_get_info query below returns a row.
        	isNewWidget = true;
        	
        	Cursor cur = null;
        	// With an invalid id the lookup is skipped and the widget is treated as new.
        	if (widgetConfig.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        		try {
                	cur = getApplicationContext().getContentResolver().query(
                			Uri.withAppendedPath(DBContentProvider.contentUri, "widget_get_info"),
                			null,
                			"id=?", 
                			new String[] {Integer.toString(widgetConfig.widgetId)}, 
                			null);
                	if (cur != null)
                		if (cur.moveToFirst()) {
                			// Fills widgetConfig from the saved row, including the locationId used
                			// in the next query.
                			MeteoDatabase.fillWidgetConfig(getApplicationContext(), cur, widgetConfig);
                			isNewWidget = false;
                		}
                } finally {
                    if (cur != null)
                    	cur.close();
                }
        	
        	// A new widget has no saved location, so locationName stays empty and
        	// refreshConfigViews falls back to the first location.
        	if (!isNewWidget) {
        		cur = null;
            	try {
                	cur = getApplicationContext().getContentResolver().query(
                			Uri.withAppendedPath(DBContentProvider.contentUri, "get_location"),
                			new String[] {
            					"name"
                			},
                			"id=?", 
                			new String[] {Integer.toString(widgetConfig.locationId)}, 
                			null);
                	if (cur != null)
                		if (cur.moveToFirst()) {
                			locationName = cur.getString(
									cur.getColumnIndex("name"));
                		}
                } finally {
                    if (cur != null)
                    	cur.close();
                }
        	}
        	
        	//set result to canceled. this will cause the widget host to cancel
            //out of the widget creation if the user backs out of the configure 
        	//activity, ensuring that we don't create a new widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
            setResult(RESULT_CANCELED, resultValue);
            
        } else {
        	finish();
        }
        
        setContentView(R.layout.widget_config);
        
        setTitleColor(-9010254);
        setTitle(R.string.title_activity_widget_conf);
        
        // On screens that WeatherUnits.isTablet accepts at 5.6, the dialog-style window is held to
        // a fixed width instead of filling the screen.
        int width = LinearLayout.LayoutParams.FILL_PARENT;
		if (WeatherUnits.isTablet(this, 5.6))
			width = (int) WeatherUnits.spToPixels(400, this);
		int height = LinearLayout.LayoutParams.FILL_PARENT;
		int screenHeight = WeatherUnits.getScreenHeight(this);
		if (WeatherUnits.isTablet(this, 5.6)) {
			// Worked example: with a 1280 px screen the limit is 1180; if 600 sp converts to 900
			// px the height becomes 900, but with an 800 px screen 700 is below 900, so -1, the
			// value of FILL_PARENT, is used.
			height = screenHeight-100;
			if (height < WeatherUnits.spToPixels(600, this))
				height = -1;
			else
				height = (int) WeatherUnits.spToPixels(600, this);
		}
		getWindow().setLayout(width, height);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("WidgetConfigStack", "onResume, loc_name="+locationName);
		
		// Rebuilding on every resume picks up locations added in LocationAdd and the name it
		// returned.
		refreshConfigViews();
	}
	
	private void refreshConfigViews() {

		ViewGroup topLayout = (ViewGroup) findViewById(R.id.wc_ll_main);
		if (topLayout != null)
			topLayout.setBackgroundColor(Color.BLACK);
		
		// Reloaded on each call so the list matches the location table after adds; the picker and
		// apply listeners capture this list.
		final List<String> locations = new ArrayList<String>(0);
		Cursor cur = null;
		try {
        	cur = getContentResolver().query(
        			Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),  
        			null, 
        			null, 
        			null, 
        			null);

        	if (cur != null)
        		if (cur.moveToFirst()) {
        			do {
        				locations.add(cur.getString(
    							cur.getColumnIndex("name")));
        			} while (cur.moveToNext());
        		}
        } finally {
            if (cur != null)
            	cur.close();
        }    	
        
        final TextView placeView = (TextView) findViewById(R.id.wc_tv_place_value);
        
        // With no locations there is nothing to choose, so apply is disabled and the user is sent
        // to add one.
        if (locations.size() == 0) {
        	
        	Toast.makeText(this, getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
        	
        	if (placeView != null)
				placeView.setText(R.string.text_no_locations);
        	
        	applyButton = (Button) findViewById(R.id.wc_b_apply);
                
        	applyButton.setEnabled(false);
        	
        	if (!addLocationPrompted) {
        		addLocationPrompted = true;
        		Intent i = new Intent(getApplicationContext(), LocationAdd.class);
                startActivityForResult(i, 1);
        	}
        	
        } else {
        	if (placeView != null) {
				// Keeps a name already set by onCreate, the picker or LocationAdd; otherwise the
				// first stored location is the default.
				if ( (locationName == null) || (locationName.length() == 0) )
					locationName = locations.get(0);
				placeView.setText(locationName);
        	}
        }
		
		View placeLayout = findViewById(R.id.wc_ll_place);
		if (placeLayout != null)
			placeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
										
					if (locations.size() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigStack.this);
						builder.setTitle(R.string.text_Select_location);
						builder.setItems(locations.toArray(new String[locations.size()]),  
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int item) {
								// The dialog items were built from this same list in the same
								// order, so the index maps straight back to a name.
								locationName = locations.get(item);
								if (placeView != null)
									placeView.setText(locationName);
							}
						})
						.show();
					}
				}
			});
        
        ImageButton addLocationImg = (ImageButton) findViewById(R.id.wc_ib_add_location);
        addLocationImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent i = new Intent(getApplicationContext(), LocationAdd.class);
		        startActivityForResult(i, 1);
			}
		});
        
        applyButton = (Button) findViewById(R.id.wc_b_apply);
        
        // Enabled for an existing widget, or for a new one once at least one location exists.
        applyButton.setEnabled(!isNewWidget || (locations.size() > 0) );
        
		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor cur = null;
				try {
		        	cur = getContentResolver().query(
		        			Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),  
		        			new String[] {
		        				"_id",
		        				"name"
		        			}, 
		        			null, 
		        			null, 
		        			null);
		
		        	if (cur != null)
		        		if (cur.moveToFirst()) {
		        			do {
		        				// Matches by name and stops at the first row that matches; if none
		        				// does, locationId keeps whatever value it already had.
		        				if ( cur.getString(
	        								cur.getColumnIndex("name"))
	        								.equals(locationName) ) {
				        			widgetConfig.locationId = cur.getInt(
			        						cur.getColumnIndex("_id"));
				        			break;
		        				}
		        			} while (cur.moveToNext());
		        		}
		        } finally {
		            if (cur != null)
		            	cur.close();
		        }
		        
				// Fixed type value written for widgets set up by this activity.
				widgetConfig.type = 1;
        		
				try {
					ContentValues cv = new ContentValues();
					cv.put("type", widgetConfig.type);
					cv.put("location", widgetConfig.locationId);
					cv.put("opacity", widgetConfig.opacity);
					// The textColor and layout fields are stored under the param and size columns.
					cv.put("param", widgetConfig.textColor);
					cv.put("size", widgetConfig.layout);
					// The selection is null and the widget id is passed as the only selection
					// argument.
					getContentResolver().
						update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"),
							cv, null, 
							new String[] { Integer.toString(widgetConfig.widgetId) });				
				} catch (Exception e) {
	    			// A failed write is only printed; the widget is still redrawn and the activity
	    			// still returns RESULT_OK.
	    			e.printStackTrace();
	    		}
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigStack.this);

				// Puts the default layout on the widget at once; the update service below fills in
				// the real content.
				RemoteViews views = new RemoteViews(getPackageName(),R.layout.widget_default);
				appWidgetManager.updateAppWidget(widgetConfig.widgetId, views);
				
				ArrayList<Integer> ids = new ArrayList<Integer>(1);
				ids.add(widgetConfig.widgetId);
				Intent updateIntent = new Intent(WidgetConfigStack.this.getApplicationContext(), UpdaterData.class);
				// These extras, with the id list, ask UpdaterData to redraw only the listed
				// widget's UI.
				updateIntent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
				updateIntent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
				updateIntent.putIntegerArrayListExtra("update_widget_ids", ids);
				UpdaterData.startUpdate(WidgetConfigStack.this.getApplicationContext(), updateIntent, false);
				
				//make sure we pass back the original appWidgetId
	            Intent resultValue = new Intent();
	            // Replaces the RESULT_CANCELED set in onCreate so the host keeps the widget.
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
	            setResult(RESULT_OK, resultValue);
	            finish();
			}
		});
		
		try {
			// These opacity, content, force-size and elements rows, with their dividers, are
			// hidden in the shared widget_config layout; missing views are skipped.
			final int toRemoveIds[] = new int[] {
					R.id.wc_ll_opacity,
					R.id.wc_iv_opacity_delim,
					R.id.wc_ll_content,
					R.id.wc_iv_content_delim,
					R.id.wc_ll_forcesize,
					R.id.wc_iv_forcesize_delim,
					R.id.wc_ll_elems,
					R.id.wc_iv_elems_delim
			};
			View v;
			for (int id : toRemoveIds) {
				v = findViewById(id);
				if (v != null)
					v.setVisibility(View.GONE);
			}
		} catch (Throwable t) {
			// Any failure while hiding is logged and the screen stays usable.
			WeatherApplication.logError("WidgetConfigStack", "iu", t);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both ways of opening LocationAdd use request code 1; only a successful result with
		// extras changes the chosen name.
		if (requestCode == 1)
			if (resultCode == RESULT_OK)
				if ( (data != null) && (data.getExtras() != null) ) 
					locationName = data.getExtras().getString("location_name");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the onCreate window sizing so the size fits the new screen height after a
		// rotation.
		int width = LinearLayout.LayoutParams.FILL_PARENT;
		if (WeatherUnits.isTablet(this, 5.6))
			width = (int) WeatherUnits.spToPixels(400, this);
		int height = LinearLayout.LayoutParams.FILL_PARENT;
		int screenHeight = WeatherUnits.getScreenHeight(this);
		if (WeatherUnits.isTablet(this, 5.6)) {
			height = screenHeight-100;
			if (height < WeatherUnits.spToPixels(600, this))
				height = -1;
			else
				height = (int) WeatherUnits.spToPixels(600, this);
		}
		getWindow().setLayout(width, height);
	}
}
