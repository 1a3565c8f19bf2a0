/*
 * Lets the user set up one home-screen weather widget: its location, background opacity, content
 * variant, number of elements and, on older platforms, a forced size. onCreate reads the widget id
 * from the launching intent. It loads that widget's stored row through the content provider into
 * the WidgetConfig2 held in ws, or seeds defaults for a new widget, and sets a canceled result up
 * front. onResume calls refreshViews, which reads the location list and wires each settings row to
 * a dialog that edits ws in place. Apply writes ws back to the widget row, pushes a placeholder
 * layout, asks UpdaterData for a UI-only refresh of this widget and returns RESULT_OK.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;
import galvivex.aleph.weather.widgets.WeatherWidget;

public class WidgetConfig extends Activity  {
	public static String setTo1x1Mode ="set_to_1x1";

	/**
	 * Apply turns this into an id by exact match against the "name" column. An empty value makes
	 * refreshViews fall back to the first location.
	 */
	private String locationName="";
	private Button applyButton;
	
	/**
	 * Stays true unless onCreate finds a stored row for the widget id. It decides whether the
	 * force-size row is shown and whether apply starts disabled when there are no locations.
	 */
	private boolean isNewWidget = true;
	/**
	 * refreshViews runs on every onResume, including the return from LocationAdd. This flag keeps
	 * the automatic LocationAdd prompt to once per activity instance.
	 */
	private boolean locationPromptShown=false;
	
	/**
	 * The configuration being edited. The dialogs only change this object, and nothing is
	 * persisted until apply runs.
	 */
	private WidgetConfig2 ws=null;
	
	/**
	 * Index order matches the force-size switch: 0 gives TODAY1x1, 1 gives TODAY2x1, 3 gives
	 * EXT5x1, and 2 falls to the default case, DEFAULT.
	 */
	private final static String[] forceSizeLabels = {"1x1", "2x1", "4x1", "5x1"};

	/**
	 * Rebuilds every settings row from ws and a fresh location query. Each call replaces the texts
	 * and click listeners set by the previous call, which is why onResume and the force-size
	 * dialog can both call it again.
	 */
	private void refreshViews(){
		ViewGroup ll = (ViewGroup)findViewById(R.id.wc_ll_main);
		if(ll!=null) ll.setBackgroundColor(Color.BLACK);
			
		final SharedPreferences prefs = this.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);

		
		// Names kept in cursor order. The location dialog maps the tapped item index straight back
		// into this list, so the list it shows and the one it reads are the same.
		final List<String> locations = new ArrayList<String>();
		Cursor c = null;

		try{
			c = this.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
			if(c!=null){
				if(c.moveToFirst()){
					do{
						locations.add(c.getString(c.getColumnIndex("name")));
					}while(c.moveToNext());
				}
			}
		}finally{
			if(c!=null) c.close();
		}
		
		
		final TextView tv = (TextView)findViewById(R.id.wc_tv_place_value);
		// With no locations, apply is disabled and LocationAdd is opened with request code 1, the
		// code onActivityResult checks for.
		if(locations.size() == 0){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
			if(tv!=null) tv.setText(R.string.text_no_locations);
			applyButton = (Button)findViewById(R.id.wc_b_apply);
			applyButton.setEnabled(false);
			if(!locationPromptShown){
				locationPromptShown=true;
				Intent i = new Intent(getApplicationContext(), LocationAdd.class);
				startActivityForResult(i, 1);
			}
		}else{
			if(tv!=null){
				// Keeps a name already set by onCreate, the location dialog or onActivityResult.
				// Only an empty or null name is replaced, with the first location.
				if(locationName == null || locationName.length()==0) locationName = locations.get(0);
				tv.setText(locationName);
			}
		}
		

		View placeLayout = findViewById(R.id.wc_ll_place);
		if(placeLayout!=null){
			placeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(locations.size()>0){
			            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);
			            builder.setTitle(R.string.text_Select_location);
			            builder.setItems(locations.toArray(new String[locations.size()]), new DialogInterface.OnClickListener() {
	                	      public void onClick(DialogInterface dialog, int item) {
		                	    	locationName = locations.get(item);
		                	    	if(tv != null) tv.setText(locationName);
	                            }
		            	}).show();
					}
				}
			});
			
		}

		final View opacityDelim = findViewById(R.id.wc_iv_opacity_delim);
		ViewGroup opacityLayout = (ViewGroup)findViewById(R.id.wc_ll_opacity);
		// The opacity row is shown only on API 8 and above. Otherwise it is hidden and ws.opacity
		// keeps whatever value it had.
		if(opacityLayout!=null && Build.VERSION.SDK_INT>=8){
			opacityLayout.setVisibility(View.VISIBLE);
			if(opacityDelim != null) opacityDelim.setVisibility(View.VISIBLE);
			final String [] opacityLabels = getResources().getStringArray(R.array.WC4x1Opacity);
			
			final TextView opacityValue = (TextView)findViewById(R.id.wc_tv_opacity_value);

			int pos = opacityLabels.length-1; //the last label stands for opacity 0
			if(opacityValue!=null){
				// A new widget starts at 30 (set in onCreate). A value that matches no label leaves
				// pos on the last label.
				if(ws.opacity!=0){
					// The final character of each label is dropped before parsing, so every label
					// except the last must be digits followed by exactly one character.
					for(int i=0;i<opacityLabels.length-1; i++){
						//find the label matching the stored opacity
						final int min = Integer.parseInt(opacityLabels[i].substring(0,opacityLabels[i].length()-1));
						if(ws.opacity==min){
							pos = i;
							break;
						}
					}
				}
				opacityValue.setText(opacityLabels[pos]);
			}
			
  
			opacityLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(opacityLabels.length>0){
			            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);
			            builder.setTitle(R.string.spinner_title_widget_opacity);
			            builder.setItems(opacityLabels, new DialogInterface.OnClickListener() {
	                	      public void onClick(DialogInterface dialog, int item) {
	                	    	  // The chosen value goes into ws.opacity, which apply
	                	    	  // writes to the "opacity" column. It is also stored under
	                	    	  // "widget_opacity" in the shared preferences file.
	                	    	  ws.opacity = item == opacityLabels.length-1 ? 0 :  
	                	    		  Integer.parseInt(opacityLabels[item].substring(0,opacityLabels[item].length()-1));
	                	    	  
	                	    	  SharedPreferences.Editor e = prefs.edit();
                				  e.putInt("widget_opacity", ws.opacity);
                				  e.commit();
	                	    	  
	                	    	  if(opacityValue != null) opacityValue.setText(opacityLabels[item]);
	                            }
		            	}).show();
					}
				}
			});
		}else if(opacityLayout != null){
			opacityLayout.setVisibility(View.GONE);
			if(opacityDelim != null) opacityDelim.setVisibility(View.GONE);
		}
		
		// Both flags are fixed from ws.layout when the rows are built. The content dialog reads
		// them to stay within the widget's size family, so picking content never changes the
		// widget's size.
		final boolean is2x1 = (ws.layout == WeatherWidget.WidgetLayout.TODAY2x1.ordinal() || ws.layout == WeatherWidget.WidgetLayout.CURRENT_2x1.ordinal());
		final boolean is1x1 = (ws.layout == WeatherWidget.WidgetLayout.CURRENT_1x1.ordinal() ||
								ws.layout == WeatherWidget.WidgetLayout.CURRENT_TEMP1x1.ordinal() ||
								ws.layout == WeatherWidget.WidgetLayout.TODAY1x1.ordinal() ||
								ws.layout == WeatherWidget.WidgetLayout.TOMORROW1x1.ordinal());
		
		final View contentDelim = findViewById(R.id.wc_iv_content_delim);
		final ViewGroup contentLayout = (ViewGroup)findViewById(R.id.wc_ll_content);
		if(contentLayout!=null){
			contentLayout.setVisibility(View.VISIBLE);
			if(contentDelim != null) contentDelim.setVisibility(View.VISIBLE);
			
			final boolean is5x1 = ( ws.layout == WeatherWidget.WidgetLayout.HOURLY_5x1.ordinal() ||
					ws.layout == WeatherWidget.WidgetLayout.HOURLY_ONLY_5x1.ordinal() ||
					ws.layout == WeatherWidget.WidgetLayout.DAILY_ONLY_5x1.ordinal() ||
					ws.layout == WeatherWidget.WidgetLayout.EXT5x1.ordinal() ); 
			// The label array is chosen by size family. The tapped position is what the content
			// switch below maps to a layout.
			final String[] contentLabels = is2x1? getResources().getStringArray(R.array.WC4x1Content2x1) : 
				(is1x1? getResources().getStringArray(R.array.WC4x1Content1x1) :
						getResources().getStringArray(R.array.WC4x1Content4x1plus));

			final TextView tvContent = (TextView)findViewById(R.id.wc_tv_content_value);
			int pos=0;
			if(tvContent!=null){
				{
					 // A new widget starts on the position-0 content of its size family (set in
					 // onCreate and by the force-size dialog), so a choice made before a return
					 // from LocationAdd is kept. These groups must match the cases of the content
					 // switch below. Position 0 is the default branch.
					 if(ws.layout == WeatherWidget.WidgetLayout.CURRENT_1x1.ordinal() || ws.layout == WeatherWidget.WidgetLayout.CURRENT_2x1.ordinal() ||
								ws.layout == WeatherWidget.WidgetLayout.HOURLY_4x1.ordinal() || ws.layout == WeatherWidget.WidgetLayout.HOURLY_5x1.ordinal()){
						 pos=1;
					 }else if(ws.layout == WeatherWidget.WidgetLayout.TOMORROW1x1.ordinal() || ws.layout == WeatherWidget.WidgetLayout.DAILY_ONLY_4x1.ordinal() ||
							 ws.layout == WeatherWidget.WidgetLayout.DAILY_ONLY_5x1.ordinal()){
						 pos=2;
					 }else if(ws.layout == WeatherWidget.WidgetLayout.CURRENT_TEMP1x1.ordinal() || ws.layout == WeatherWidget.WidgetLayout.HOURLY_ONLY_4x1.ordinal() ||
							 ws.layout == WeatherWidget.WidgetLayout.HOURLY_ONLY_5x1.ordinal()){
						 pos=3;
					 }
				}
				tvContent.setText(contentLabels[pos]);
			}
			
  
			contentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(contentLabels.length>0){
			            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);
			            builder.setTitle(R.string.spinner_title_widget_content);
			            builder.setItems(contentLabels, new DialogInterface.OnClickListener() {
	                	      public void onClick(DialogInterface dialog, int item) {
	                	    	  // For example, a 5x1 widget (is5x1) that picks item 2 becomes
	                	    	  // DAILY_ONLY_5x1, while a 4x1 DEFAULT widget that picks item 3
	                	    	  // becomes HOURLY_ONLY_4x1.
	                	    	  switch(item){
	                	    	  	case 0:	ws.layout = is2x1? WeatherWidget.WidgetLayout.TODAY2x1.ordinal() : (is1x1? WeatherWidget.WidgetLayout.TODAY1x1.ordinal() : (is5x1?WeatherWidget.WidgetLayout.EXT5x1.ordinal():WeatherWidget.WidgetLayout.DEFAULT.ordinal()));
	                	    	  			break;
	                	    	  	case 1: ws.layout = is2x1? WeatherWidget.WidgetLayout.CURRENT_2x1.ordinal() : (is1x1? WeatherWidget.WidgetLayout.CURRENT_1x1.ordinal() : (is5x1?WeatherWidget.WidgetLayout.HOURLY_5x1.ordinal():WeatherWidget.WidgetLayout.HOURLY_4x1.ordinal()));
	                	    	  			break;
	                	    	  	case 2: ws.layout = is1x1? WeatherWidget.WidgetLayout.TOMORROW1x1.ordinal() : (is5x1?WeatherWidget.WidgetLayout.DAILY_ONLY_5x1.ordinal():WeatherWidget.WidgetLayout.DAILY_ONLY_4x1.ordinal());
	                	    	  			break;
	                	    	  	case 3: ws.layout = is1x1? WeatherWidget.WidgetLayout.CURRENT_TEMP1x1.ordinal() : (is5x1?WeatherWidget.WidgetLayout.HOURLY_ONLY_5x1.ordinal():WeatherWidget.WidgetLayout.HOURLY_ONLY_4x1.ordinal());
	                	    	  			break;
	                	    	  }
	                	    	  
	                	    	  if(tvContent != null) tvContent.setText(contentLabels[item]);
	                            }
		            	}).show();
					}
				}
			});
		}
		
		final View elemsDelim = findViewById(R.id.wc_iv_elems_delim);	
		final ViewGroup elemsLayout = (ViewGroup)findViewById(R.id.wc_ll_elems);
		// The element-count row appears only for layouts outside the 1x1 and 2x1 families.
		if(!is1x1 && !is2x1 && elemsLayout!=null){
			if(elemsDelim != null) elemsDelim.setVisibility(View.VISIBLE);
			if(elemsLayout!=null) elemsLayout.setVisibility(View.VISIBLE);
			
			final TextView elemsValue = (TextView)findViewById(R.id.wc_tv_elems_value);
			//from 100 on, the hundreds hold the set and the rest the number of elements
			int iconSet = ws.type >= 100 ? (int)(ws.type/100.): ws.type;
			// For example, type 305 gives set 3 and count 5. A type below 100 gives count 0, which
			// is shown as AUTO.
			int iconCount = ws.type >= 100 ? ws.type-iconSet*100: 0;
			
			if(iconCount==0){
				elemsValue.setText(R.string.text_AUTO);
			}else{
				elemsValue.setText(Integer.toString(iconCount));	
			}
 
			elemsLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Recomputed on every click, because moving the seek bar rewrites ws.type.
					int iconSet = ws.type >= 100 ? (int)(ws.type/100.) : ws.type;
					final int orig_iconCount = ws.type >= 100 ? ws.type-iconSet*100 : 0;
						
		            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);

		            LayoutInflater inflater = getLayoutInflater();
		            View seekView = inflater.inflate(R.layout.seek_bar_dialog, null);
		            builder.setView(seekView);

		           	builder.setTitle(R.string.text_Select_number_of_elemens);
		           	builder.setNegativeButton(null, null);
		           	builder.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                        			// Dismisses through the dialog field. That field is assigned
                        			// by builder.create() before the dialog is shown, so it is
                        			// already set when OK can be pressed.
                        			WidgetConfig.this.dialog.dismiss();  
                        }
		           		});
		            // Stored in a field so the OK listener above can reach the dialog that was
		            // built here.
		            dialog = builder.create();
		           	dialog.show();
		           	final TextView seekTV = (TextView)seekView.findViewById(R.id.seek_tv);
		           	final SeekBar seekSB = (SeekBar)seekView.findViewById(R.id.seek_sb);
	            	seekSB.setProgress(orig_iconCount);
		            // Together with the clamp in onProgressChanged, this keeps the count between 0
		            // and 10. A count of 0 means AUTO.
		            seekSB.setMax(10);
		            seekTV.setText(Integer.toString(orig_iconCount));
		            seekSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	               	    	 int value= progress> 10? 10: progress;
	               	    	 // When type is below 100, inc becomes type+1. For example, type 2
	               	    	 // with progress 4 gives 304, so the first move turns a plain set
	               	    	 // number into the set-and-count form.
	               	    	 final int inc = ws.type >= 100 ? ws.type/100: ws.type+1;
	           			     // For example, with type 305 and progress 7, inc is 3 and the
	           			     // result is 307, so the set is kept and only the count changes.
	           			     ws.type= inc*100+ value;
	           			     seekTV.setText(Integer.toString(value));
	           			     if(value==0){
	           			    	elemsValue.setText(R.string.text_AUTO);
	           			     }else{
	           			    	elemsValue.setText(Integer.toString(value));	
	           			     }
						}
		            });
		            // Runs right after the dialog opens, before any drag, so the row shows the
		            // count the dialog started from.
		            if(orig_iconCount==0)
		            	elemsValue.setText(R.string.text_AUTO);
		            else
		            	elemsValue.setText(Integer.toString(orig_iconCount));	
				}
			});
			
		}else{
			if(elemsDelim != null) elemsDelim.setVisibility(View.GONE);
			if(elemsLayout!=null) elemsLayout.setVisibility(View.GONE);			
		}
		
		
		final View forceSizeDelim = findViewById(R.id.wc_iv_forcesize_delim);	
		final ViewGroup forceSizeLayout = (ViewGroup)findViewById(R.id.wc_ll_forcesize);
		// The force-size row appears only for a new widget on API levels below 16.
		if(isNewWidget && forceSizeLayout!=null && Build.VERSION.SDK_INT<16){
			forceSizeLayout.setVisibility(View.VISIBLE);
			if(forceSizeDelim != null) forceSizeDelim.setVisibility(View.VISIBLE);
			
			final TextView forceSizeValue = (TextView)findViewById(R.id.wc_tv_forcesize_value);
			if(forceSizeValue!=null){
				// Any layout other than TODAY1x1, TODAY2x1 and EXT5x1 shows the "4x1" label.
				int pos=2;
				if(ws.layout == WeatherWidget.WidgetLayout.TODAY1x1.ordinal()) pos=0;
				else if(ws.layout == WeatherWidget.WidgetLayout.TODAY2x1.ordinal()) pos=1;
				else if(ws.layout == WeatherWidget.WidgetLayout.EXT5x1.ordinal()) pos=3;
				
				forceSizeValue.setText(forceSizeLabels[pos]);
			}
			
			forceSizeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(forceSizeLabels.length>0){
						AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);
			            builder.setTitle(R.string.text_Force_widget_size);
			            builder.setItems(forceSizeLabels, new DialogInterface.OnClickListener() {
	                	      public void onClick(DialogInterface dialog, int item) {
	                	    	  
	                	    	  switch(item){
	                	    	  	// Each choice resets the layout to the position-0 content of
	                	    	  	// the chosen size, so a content choice made earlier is
	                	    	  	// replaced.
	                	    	  	case 0:	ws.layout = WeatherWidget.WidgetLayout.TODAY1x1.ordinal();
                	    	  			break;
	                	    	  	case 1:	ws.layout = WeatherWidget.WidgetLayout.TODAY2x1.ordinal();
                	    	  			break;
	                	    	  	case 3:	ws.layout = WeatherWidget.WidgetLayout.EXT5x1.ordinal();
                	    	  			break;
                	    	  		default:ws.layout = WeatherWidget.WidgetLayout.DEFAULT.ordinal();
	                	    	  			break;
	                	    	  }
	                	    	  
	                	    	  // Rebuilding is needed because the size family decides which
	                	    	  // content labels apply and whether the element row is shown.
	                	    	  refreshViews();
	                            }
		            	}).show();
									
					}
				}
			});
		}else if(forceSizeLayout != null){
			forceSizeLayout.setVisibility(View.GONE);
			if(forceSizeDelim != null) forceSizeDelim.setVisibility(View.GONE);
		}

		// Manual adds use the same request code 1, so the returned name is picked up by
		// onActivityResult.
		ImageButton ib = (ImageButton)findViewById(R.id.wc_ib_add_location);
		ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LocationAdd.class);
				startActivityForResult(i, 1);
			}
		});
		
		applyButton = (Button)findViewById(R.id.wc_b_apply);
		// Apply is disabled only for a new widget with no locations. An existing widget can still
		// be applied in that case.
		applyButton.setEnabled(isNewWidget && locations.size()==0? false : true);
		applyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Resolves locationName to its _id, and the first exact match wins. If nothing
				// matches, ws.locationId keeps its loaded value, or its initial value for a new
				// widget.
				Cursor c = null;
				try{
					c = WidgetConfig.this.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
							new String[]{"_id", "name"}, null, null, null);
					if(c!=null){
						if(c.moveToFirst()){
							do{
								if(c.getString(c.getColumnIndex("name")).equals(locationName)){
									ws.locationId = c.getInt(c.getColumnIndex("_id"));
									break;
								}
							}while(c.moveToNext());
						}
					}
				}finally{
					if(c!=null) c.close();
				}
				
				 try{
					 ContentValues args = new ContentValues();
					 // Column mapping: param takes textColor and size takes the layout.
					 args.put("type",	ws.type);
					 args.put("location",	ws.locationId);
					 args.put("opacity",ws.opacity);
					 args.put("param", ws.textColor);
					 args.put("size", ws.layout);

					 // The row is selected by the widget id passed as the selection argument. Any
					 // exception is printed, and apply still goes on to redraw and finish.
					 WidgetConfig.this.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"),
																args, null,
																new String[]{Integer.toString(ws.widgetId)});
				}catch(Exception ex){
					ex.printStackTrace();
				}

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfig.this);
		           
				// Pushes the default layout first, so the widget has content before UpdaterData
				// draws the configured view.
				RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_default);
				appWidgetManager.updateAppWidget(ws.widgetId, views);
				
				ArrayList<Integer> widgetList = new ArrayList<Integer>(1);
				widgetList.add(ws.widgetId);

				// The two extras limit UpdaterData to redrawing UI for the ids listed in
				// update_widget_ids, which here is only this widget.
				final Intent cintent = new Intent(getApplicationContext(), UpdaterData.class);
				cintent.setAction("WIDGET_CONFIG");
				cintent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
				cintent.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
				cintent.putIntegerArrayListExtra("update_widget_ids", widgetList);
				UpdaterData.startUpdate(getApplicationContext(), cintent, false);
				
				// Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ws.widgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

	}
	
	/**
	 * Only stores the returned name. onResume runs after this callback, and its refreshViews call
	 * shows the name and re-queries the list that now holds it.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		//the new location is added now refresh it
		if(requestCode==1 && resultCode==RESULT_OK && data!=null && data.getExtras()!=null){
			locationName = data.getExtras().getString("location_name");
		}
	}

	AlertDialog dialog;
	
	/**
	 * Resizes the window with the same rules as onCreate. On a device where isTablet(this, 5.6)
	 * holds, the width is 400sp in pixels and the height 600sp, unless the screen height minus 100
	 * is below 600sp, in which case it fills the parent.
	 */
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		
		final int minWidth = !WeatherUnits.isTablet(this, 5.6)? ViewGroup.LayoutParams.MATCH_PARENT : (int)WeatherUnits.spToPixels(400.0f, this);
		final int h = WeatherUnits.getScreenHeight(this);
		final int minHeight = !WeatherUnits.isTablet(this, 5.6) || h-100<WeatherUnits.spToPixels(600.0f, WidgetConfig.this) ?  
				ViewGroup.LayoutParams.MATCH_PARENT : (int)WeatherUnits.spToPixels(600.0f, this);
		getWindow().setLayout(minWidth, minHeight);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The theme is applied before super.onCreate so it takes effect before the window is set
		// up.
		ThemeHelper.applyTheme(this, "WidgetConfig", false, true, true);
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
        Bundle extras = intent.getExtras(); 
        if(extras != null){
			ws = new WidgetConfig2();
        	ws.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        	
        	isNewWidget = true;
        	
        	// Only a valid id is looked up. A stored row fills ws and marks the widget as
        	// existing.
        	if(ws.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
        		Cursor c=null;	    			
 
        		try{ 
        			
        			c = this.getApplicationContext().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_get_info"),null,
        					"id=?",new String[]{Integer.toString(ws.widgetId)}, null);
        			if(c != null && c.moveToFirst()){
        				MeteoDatabase.fillWidgetConfig(this.getApplicationContext(), c, ws);
        				isNewWidget = false;
        			}
	    		}finally {
	    			if(c!=null ) c.close();
	    		}
	
        	}
        	
        	// An existing widget needs its location name for refreshViews to display it and for
        	// apply to match it again.
        	if(!isNewWidget){   	    		
	    		Cursor c=null;	    			

	    		try{ 
	    			c = this.getApplicationContext().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_location"),
	    														new String[]{"name"},
	    														"id=?",
	    														new String[]{Integer.toString(ws.locationId)}, null);
	    	 		
	    			if(c!=null ){
	    				if(c.moveToFirst()){
	    					locationName = c.getString(c.getColumnIndex("name"));
	    				}
	    			}
	    		}finally {
	    			if(c!=null ) c.close();
	    		}

        	}else{
        		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        		AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(ws.widgetId);
        		// The layout comes from the provider's minimum width. Below 100 gives TODAY1x1 and
        		// below 176 gives TODAY2x1; for example, minWidth 150 gives TODAY2x1. Wider
        		// widgets get EXT5x1 on large or xlarge screens and DEFAULT elsewhere.
        		if(appWidgetInfo == null) finish();
        		else ws.layout = appWidgetInfo.minWidth<100 ? WeatherWidget.WidgetLayout.TODAY1x1.ordinal() : (appWidgetInfo.minWidth<176?WeatherWidget.WidgetLayout.TODAY2x1.ordinal() :
        			((this.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE ||
        			 (this.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE )
        			 ? WeatherWidget.WidgetLayout.EXT5x1.ordinal() : WeatherWidget.WidgetLayout.DEFAULT.ordinal());
        		// 100 means set 1 with count 0, which the element row shows as AUTO.
        		ws.type=100;
        		// A new widget starts at opacity 30.
        		ws.opacity=30;
        	}
      	
        	// Set before any user action, so leaving without apply reports the widget as not
        	// configured.
        	Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ws.widgetId);
			setResult(RESULT_CANCELED, resultValue);
        }else{
        	finish();
        }
     
        setContentView(R.layout.widget_config);
        
        setTitleColor(0xFF7683B2);
        setTitle(R.string.title_activity_widget_conf);
        
		// Same sizing as onConfigurationChanged: the window fills the parent on non-tablets and
		// uses a fixed sp size on tablets with enough height.
		final int minWidth = !WeatherUnits.isTablet(this, 5.6)? ViewGroup.LayoutParams.MATCH_PARENT : (int)WeatherUnits.spToPixels(400.0f, this);
		final int h = WeatherUnits.getScreenHeight(this);
		final int minHeight = !WeatherUnits.isTablet(this, 5.6) || h-100<WeatherUnits.spToPixels(600.0f, WidgetConfig.this) ?  
				ViewGroup.LayoutParams.MATCH_PARENT : (int)WeatherUnits.spToPixels(600.0f, this);
		getWindow().setLayout(minWidth, minHeight);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rows are rebuilt on every resume so a location added in LocationAdd shows up.
		refreshViews();
	}
}
