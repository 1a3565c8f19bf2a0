/*
 * Shows a location's current weather in a collapsible top bar above a switchable content fragment,
 * and routes menu, gesture and loader events between them. The base class's locations loader
 * delivers the chosen place to onLocationsLoaded, which swaps the content fragment, sets the title
 * and restarts the extended loader; that loader's result reaches updateWeather through
 * onExtendedInfoLoaded and fills the bar's three pages. The pages rotate by swipe or by
 * PanelHandler messages every few seconds, and flipIndex, panelMode and the animation flags are
 * shared by the handler, the gesture listener and the lifecycle methods. onStart must set
 * panelMode before resetPanelHeights and refreshVisibilityMode use it, and applyPanelState stores
 * the expanded state that onCreate and refreshVisibilityMode later read back.
 */
package galvivex.aleph.weather.meteo.views;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.callbacks.ViewEventListener;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment.RowClickListener;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment.SelectionPolicy;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment.IsNeedSelection;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment.RowClickCallback;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.other.MoonPhaseCalculator;
import galvivex.aleph.weather.other.PanelHeightAnimation;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.BitmapUtils;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Besides being the activity, it answers the content fragments' row-click, selection and gesture
 * callbacks itself, and hands out its whole-content touch listener as the overlay.
 */
public class AppView_TopInfoPanel extends ThemeHelper 
							implements ViewEventListener, OverlaySource, RowClickListener, 
										SelectionPolicy, RowClickCallback, IsNeedSelection {
	/**
	 * Built in onCreate only when the swipe frame exists; that frame's touch listener feeds every
	 * event to it.
	 */
	private GestureDetector gestureDetector = null;
	/**
	 * Index of the visible bar page: 0 is the first weather page, 1 the second weather page, 2 the
	 * sun and moon page.
	 */
	private int flipIndex = 0;
	/**
	 * Layout mode set in onStart from screen size and orientation: 1 shows one page at a time and
	 * cycles through all three, 2 keeps the sun and moon page shown and flips between the two
	 * weather pages, 3 shows every page and disables flipping.
	 */
	private int panelMode = 1;
	/**
	 * Full height of the bar and of each page in pixels, from 55 or 60 sp in onCreate.
	 */
	private int maxBarHeight = 0;
	/**
	 * Current bar height in pixels, kept between 0 and maxBarHeight; moved in steps by onItemClick
	 * and onItemLongClick2 and snapped to an end by applyPanelState.
	 */
	private int currentBarHeight = 0;
	private boolean animateEnabled = true;
	/**
	 * When true, automatic flipping stops after one full cycle that returns to the first page.
	 */
	private boolean animateOnce = true;
	/**
	 * Set by any touch on the swipe frame or after one cycle in once-mode; PanelHandler stops
	 * rescheduling while it is true, and it survives recreation through the saved state.
	 */
	private boolean animationStopped = false;
	private boolean panelExpanded = false;	
	/**
	 * Time of the last downward fling, zero when none is pending; two such flings within 600 ms
	 * restart automatic flipping.
	 */
	private long lastTapTime = 0;
	/**
	 * Last visibility mode read from preferences, "OFF", "MANUAL" or "AUTO"; cleared at the end of
	 * onCreate so the first refreshVisibilityMode call treats the mode as changed.
	 */
	private String visibilityMode = "";
	/**
	 * Tells onLocationsLoaded to switch the content fragment even when the location is unchanged.
	 */
	private boolean reloadContent = false;
	/**
	 * Passed to switchFragment to request the extended-info view; cleared after each locations
	 * load.
	 */
	private boolean extendedPending = false;
	/**
	 * Schedules the page flips; created with the activity so its weak reference points back to
	 * this instance.
	 */
	private final PanelHandler panelHandler = new PanelHandler(this);
	public boolean resumed = false;
	/**
	 * Created in onCreate only when the whole-content view exists; getOverlay hands it out.
	 */
	TouchGestureListener touchHandler = null;
	private boolean showTemperature = true;
	/**
	 * Set in onBackPressed so a message already queued does not flip pages while the activity
	 * shuts down.
	 */
	private boolean finishing = false;
	/**
	 * Set whenever a location screen is opened or returns successfully, and on a fresh start.
	 */
	private boolean needsReload = false;
	private boolean noLocations = false;
	
	// Flips the info panel pages automatically while the animation is enabled
	private static class PanelHandler extends Handler {
	    /**
	     * Held weakly so a delayed message left in the queue does not keep a finished activity
	     * alive; once the activity is gone or finishing, messages are ignored.
	     */
	    private final WeakReference<AppView_TopInfoPanel> panelRef;

	    PanelHandler(AppView_TopInfoPanel panel) {
	    	panelRef = new WeakReference<AppView_TopInfoPanel>(panel);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	      AppView_TopInfoPanel panel = panelRef.get();
	      if (panel != null && !panel.isFinishing() && !panel.finishing) {
	    	  try {
	    		  // Only message 0 is used. Each one flips a page once and, while the panel is
	    		  // expanded, animation is enabled and not stopped, and the mode is not 3, queues
	    		  // the next flip in 4 s.
	    		  if (msg.what == 0)
	    			  if (panel.animateEnabled && !panel.animationStopped) {
	    				  if (panel.panelExpanded && panel.panelMode != 3) {
	    					  panel.flipPanelForward();
	    					  // In once-mode the chain ends when a flip lands back on page 0: in
	    					  // mode 1 after three flips (0→1→2→0), in mode 2 after two (0→1→0).
	    					  if (!panel.animateOnce || panel.flipIndex != 0) 
	    						  panel.panelHandler.sendEmptyMessageDelayed(0, 4000);
	    					  else
	    						  panel.animationStopped = true;
	    				  }
	    			  }
	    		  
	    	  }
	    	  catch (Throwable e) { WeatherApplication.logError("AccTopInfoBar", "ha", e); }
	      }
	    }
	}
	
	/**
	 * Reads gestures on the swipe frame: nearly vertical flings flip pages, everything else pauses
	 * automatic flipping.
	 */
	class SwipeGestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Every touch sequence begins here, so touching the frame at all pauses automatic
			// flipping.
			animationStopped = true;
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {			
			// diffY is positive when the finger moved up, since screen y grows downward.
			float diffX = e2.getX() - e1.getX();
	        float diffY = e1.getY() - e2.getY();
	        
			// A fling counts only when nearly vertical: under 100 px sideways, vertical speed of
			// at least 100 px/s and at least 20 px of vertical travel. A 30 px upward move with 15
			// px of drift qualifies; a 120 px sideways drift does not.
			if ((Math.abs(diffX) < 100) && (Math.abs(velocityY) >= 100) && (Math.abs(diffY) >= 20)) {
        		// Upward flings go back a page, downward ones forward.
        		if (diffY > 0)
        			flipPanelBack();
        		else {
        			flipPanelForward();    			
        	    	// The first downward fling, or one more than 600 ms after the last, only
        	    	// records its time.
        	    	if ((lastTapTime == 0) || (System.currentTimeMillis() - lastTapTime > 600L))
        	    		lastTapTime = System.currentTimeMillis();
        	    	else {
        	    		// A second downward fling within 600 ms restarts stopped automatic
        	    		// flipping after 5 s, drops any queued flip so only one chain runs, and
        	    		// clears the pending time.
        	    		if ((lastTapTime != 0) && (animateEnabled) && (animationStopped)) {
            	    		animationStopped = false;
            	    		lastTapTime = 0;
            	    		panelHandler.removeMessages(0);
            	        	panelHandler.sendEmptyMessageDelayed(0, 5 * 1000);
        	    		}
        	    	}              		    	     		
        		}
        		return true;
        	}
        	else {
        		// Any other fling also pauses automatic flipping and is reported as unhandled.
        		animationStopped = true;
        		return false;
        	}
		}
	}
	
	/**
	 * Advances the bar one page with a downward slide. In mode 1 the order is 0→1→2→0; in mode 2
	 * it is 0→1→0 because the sun and moon page stays visible beside them; mode 3 returns at once
	 * since every page is already shown.
	 */
	private void flipPanelForward() {
		if (panelMode == 3) return;
		
    	Animation slideOut = null;
    	Animation slideIn = null;		

    	slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_updown_in);
    	slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_updown_out);
    	int flipCand = flipIndex;
    	
    	// Index 2 is not a flipping page in modes 2 and 3, for example after rotating from mode 1
    	// while the sun and moon page showed; the pages are reset and the flip proceeds as from
    	// page 0, so it ends on page 1.
    	if ((panelMode > 1) && (flipIndex > 1)) {
    		resetPanelHeights();  
    		flipCand = 0;
    	}
    	
    	switch (flipCand) {
    	case 0:
    		findViewById(R.id.tib_elem_weather_one).startAnimation(slideOut);
    		findViewById(R.id.tib_elem_weather_one).setVisibility(View.GONE);
    		findViewById(R.id.tib_elem_weather_two).startAnimation(slideIn);
    		findViewById(R.id.tib_elem_weather_two).setVisibility(View.VISIBLE);
    		flipIndex = 1;
    		break;
    	case 1:
    		findViewById(R.id.tib_elem_weather_two).startAnimation(slideOut);
    		findViewById(R.id.tib_elem_weather_two).setVisibility(View.GONE);
    		if (panelMode == 1) { 
    			findViewById(R.id.tib_elem_sunmoon).startAnimation(slideIn);
    			findViewById(R.id.tib_elem_sunmoon).setVisibility(View.VISIBLE);
    			flipIndex = 2;
    		}
    		else {
    			findViewById(R.id.tib_elem_weather_one).startAnimation(slideIn);
    			findViewById(R.id.tib_elem_weather_one).setVisibility(View.VISIBLE);
    			flipIndex = 0;
    		}
    		break;
    	case 2:
    		findViewById(R.id.tib_elem_sunmoon).startAnimation(slideOut);
    		findViewById(R.id.tib_elem_sunmoon).setVisibility(View.GONE);
    		findViewById(R.id.tib_elem_weather_one).startAnimation(slideIn);
    		findViewById(R.id.tib_elem_weather_one).setVisibility(View.VISIBLE);
    		flipIndex = 0;
    		break;
    	}		
	}
	
	/**
	 * Moves one page backwards with an upward slide: mode 1 runs 0→2→1→0, mode 2 runs 0→1→0, mode
	 * 3 does nothing.
	 */
	private void flipPanelBack() {
		if (panelMode == 3) return;
		
    	Animation slideOut = null;
    	Animation slideIn = null;		

    	slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_downup_in);
    	slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_downup_out);
    	int flipCand = flipIndex;
    	
    	// As in flipPanelForward, an index of 2 outside mode 1 is reset and treated as page 0, so
    	// this flip shows page 1.
    	if ((panelMode > 1) && (flipIndex > 1)) {
    		resetPanelHeights(); 
    		flipCand = 0;

    	}
    	switch (flipCand) {
    	case 0:
    		findViewById(R.id.tib_elem_weather_one).startAnimation(slideOut);
    		findViewById(R.id.tib_elem_weather_one).setVisibility(View.GONE);
    		if (panelMode == 1) {
    			findViewById(R.id.tib_elem_sunmoon).startAnimation(slideIn);
    			findViewById(R.id.tib_elem_sunmoon).setVisibility(View.VISIBLE);
    			flipIndex = 2;
    		}
    		else {
    			findViewById(R.id.tib_elem_weather_two).startAnimation(slideIn);
    			findViewById(R.id.tib_elem_weather_two).setVisibility(View.VISIBLE);
    			flipIndex = 1;
    		}
    		break;
    	case 1:
    		findViewById(R.id.tib_elem_weather_two).startAnimation(slideOut);
    		findViewById(R.id.tib_elem_weather_two).setVisibility(View.GONE);
    		findViewById(R.id.tib_elem_weather_one).startAnimation(slideIn);
    		findViewById(R.id.tib_elem_weather_one).setVisibility(View.VISIBLE);
    		flipIndex = 0;
    		break;
    	case 2:
    		findViewById(R.id.tib_elem_sunmoon).startAnimation(slideOut);
    		findViewById(R.id.tib_elem_sunmoon).setVisibility(View.GONE);
    		findViewById(R.id.tib_elem_weather_two).startAnimation(slideIn);
    		findViewById(R.id.tib_elem_weather_two).setVisibility(View.VISIBLE);
    		flipIndex = 1;
    		break;
    	}
	}

	/**
	 * Restores the starting layout for the current panelMode: every page gets the full bar height,
	 * page 0 is shown, page 1 only in mode 3, and the sun and moon page in modes 2 and 3.
	 * flipIndex returns to 0 so the next flip starts from the first page; missing pages are
	 * skipped.
	 */
	private void resetPanelHeights() {
		flipIndex = 0;
		View weatherInfo1 = findViewById(R.id.tib_elem_weather_one);
		View weatherInfo2 = findViewById(R.id.tib_elem_weather_two);
		View sunMoon = findViewById(R.id.tib_elem_sunmoon);
		
		if (weatherInfo1 != null) {
			weatherInfo1.getLayoutParams().height = maxBarHeight;
			weatherInfo1.setVisibility(View.VISIBLE);
		}
		if (weatherInfo2 != null) {
			weatherInfo2.getLayoutParams().height = maxBarHeight;
			weatherInfo2.setVisibility(panelMode == 3 ? View.VISIBLE : View.GONE);
		}
		if (sunMoon != null) {
			sunMoon.getLayoutParams().height = maxBarHeight;	
			sunMoon.setVisibility(panelMode > 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A highlighted entry gets a flat color; any other gets the selector drawable back, which also
	 * clears an earlier highlight.
	 */
	private void styleView(int viewId, boolean highlight, int highlightColor) {
		View elem = findViewById(viewId);
		if (elem == null) return;
		if (!highlight)
			elem.setBackgroundResource(R.drawable.view_selector);
		else 
			elem.setBackgroundColor(highlightColor);
	}
	
	/**
	 * Highlights the entry matching elemId and resets the rest. The more-info button follows the
	 * current-info entry, so both light up together when the extended view is selected.
	 */
	private void highlightMenu(int elemId) {
		styleView(R.id.menu_rl_currinfo, elemId == R.id.menu_rl_currinfo, appSettings.colorAppSelector);
		styleView(R.id.menu_ib_moreinfo, elemId == R.id.menu_rl_currinfo, appSettings.colorAppSelector);
		styleView(R.id.menu_ll_places, elemId == R.id.menu_ll_places, appSettings.colorAppSelector);
		styleView(R.id.menu_ll_places, elemId == R.id.menu_ll_places, appSettings.colorAppSelector);
		styleView(R.id.menu_ll_list, elemId == R.id.menu_ll_list, appSettings.colorAppSelector);
		styleView(R.id.menu_ll_compare, elemId == R.id.menu_ll_compare, appSettings.colorAppSelector);		
		styleView(R.id.menu_ll_map, elemId == R.id.menu_ll_map, appSettings.colorAppSelector);
		styleView(R.id.menu_ll_charts, elemId == R.id.menu_ll_charts, appSettings.colorAppSelector);
	}

	/**
	 * Builds a new background for one bar page. The HOME theme gets an unfilled 2 px outline in
	 * the text color at alpha 70; other themes get a rectangle with corner radius 6 filled with
	 * fillColor.
	 */
	private Drawable makeBackground(final int fillColor) {
		if ("HOME".equals(appSettings.backgroundTheme)) {
			ShapeDrawable back = new ShapeDrawable(new RectShape());
			back.getPaint().setColor(WeatherColors.withAlpha(appSettings.colorAppText, 70));
			back.getPaint().setStyle(Style.STROKE);
			back.getPaint().setStrokeWidth(2);
			return back;
		}
		else {
			RectShape rect = new RoundRectShape(
			        new float[]{ 6, 6, 6, 6, 6, 6, 6, 6},                                    
			        null, 
			        null);

			ShapeDrawable back = new ShapeDrawable(rect);  
			// The shader is rebuilt from the final size on each resize; all four gradient stops
			// share fillColor, so the fill is one flat color over the whole height.
			back.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(0, 0, 0, height,
		                new int[]{ fillColor, fillColor, fillColor, fillColor}, 
		                new float[]{ 0, 0.5f, 0.5f, 1}, 
		                TileMode.CLAMP);
				}
			});
			return back;
		}
	}
	
	/**
	 * Gives each bar page its own drawable from makeBackground and paints the bar and the menu in
	 * the background color; views absent from the layout are skipped.
	 */
	private void applyBackgrounds() {
		View weatherInfoOne = findViewById(R.id.tib_elem_weather_one);
		View weatherInfoTwo = findViewById(R.id.tib_elem_weather_two);
		View sunMoon = findViewById(R.id.tib_elem_sunmoon);

		if (weatherInfoOne != null) {
			// View.setBackground exists only from Jelly Bean on, so older versions use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				weatherInfoOne.setBackgroundDrawable(makeBackground(appSettings.colorAppBackground));
			else
				weatherInfoOne.setBackground(makeBackground(appSettings.colorAppBackground));
		}
		if (weatherInfoTwo != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				weatherInfoTwo.setBackgroundDrawable(makeBackground(appSettings.colorAppBackground));
			else
				weatherInfoTwo.setBackground(makeBackground(appSettings.colorAppBackground));
		}
		if (sunMoon != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				sunMoon.setBackgroundDrawable(makeBackground(appSettings.colorAppBackground));
			else
				sunMoon.setBackground(makeBackground(appSettings.colorAppBackground));
		}

		View panel = findViewById(R.id.ta_panel);
		if (panel != null) 
			panel.setBackgroundColor(appSettings.colorAppBackground);

		View menuPanel = findViewById(R.id.menu_ll_main);
		if (menuPanel != null)
			menuPanel.setBackgroundColor(appSettings.colorAppBackground);		
	}	

	/**
	 * Fills every page of the bar from the first row of the extended-info cursor; a null or empty
	 * cursor leaves the bar unchanged. Each text view present gets the text color and the app
	 * typeface, and views absent from the current layout are skipped. Prepared string columns are
	 * shown as stored, with "---" where they are empty.
	 */
	private void updateWeather(Cursor cCurr) {
		if (cCurr == null) return;
		if (!cCurr.moveToFirst()) return;		
    	Locale loc = null;
		WeatherSettings settings = null;
		
		// Locale, time and unit settings come from the application's updater settings, while
		// colors and icon sets come from appSettings.
		WeatherApplication app = (WeatherApplication) getApplication();
		settings = app.getUpdater();
		loc = settings.getLocale();


		TextView txtStr = (TextView) findViewById(R.id.tib_weather_desc);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			txtStr.setText(cCurr.getString(cCurr.getColumnIndex("w_desc")));
		}
		
		// The condition icon comes from the icon cache, keyed by place, row id and weather id, in
		// the icon set appSettings picks for location; the same drawable also goes to the compact
		// menu entry.
		int weatherId = cCurr.getInt(cCurr.getColumnIndex("w_id"));

		Drawable dra = null;
		dra = ((WeatherApplication)getApplication()).getCache().
				getIconAt(currentPlace, cCurr.getLong(cCurr.getColumnIndex("_id")), 
					weatherId, location, appSettings.getIconFor(location));
		if (dra != null) {
			ImageView img = (ImageView) findViewById(R.id.tib_iv_curr);
			if (img != null) {
				img.setImageDrawable(dra);
				img.setContentDescription(cCurr.getString(cCurr.getColumnIndex("w_desc")));
				ImageView imgMenu = (ImageView) findViewById(R.id.menu_iv_currinfo);
				if (imgMenu != null) {
					imgMenu.setImageDrawable(dra);
					imgMenu.setContentDescription(cCurr.getString(cCurr.getColumnIndex("w_desc")));		
				}
			}
		}
		// An empty wind_speed_str marks a report without wind; the arrow, speed and direction
		// steps below all test its length.
		String sWindSpeed = cCurr.getString(cCurr.getColumnIndex("wind_speed_str"));
		double dWindSpeed = cCurr.getDouble(cCurr.getColumnIndex("wi_spd"));
		int iDeg = cCurr.getInt(cCurr.getColumnIndex("wi_deg"));
		
		ImageView imgWindDir = (ImageView) findViewById(R.id.tib_wind_dir);
		if (imgWindDir != null) {
			// In ARROW style the arrow bitmap is rotated by the wind degree plus 180, wrapped only
			// above 360: 270 becomes 90, 200 becomes 20, and 180 stays 360. Without wind the
			// unrotated no-wind image is shown; other styles hide the arrow.
			if ("ARROW".equals(settings.windDirectionStyle)) {
				imgWindDir.setVisibility(View.VISIBLE);
				int iDegRes = (iDeg + 180);
				if (iDegRes > 360) iDegRes -= 360;
				 
				Bitmap cp = BitmapFactory.decodeResource(getApplicationContext().getResources(), 
								sWindSpeed.length() > 0 ? R.drawable.wind_dir_small : R.drawable.wind_dir_nowind);
				if (sWindSpeed.length() > 0)
					imgWindDir.setImageDrawable(BitmapUtils.rotatedDrawable(getApplicationContext(), cp, iDegRes));		
				else 
					imgWindDir.setImageBitmap(cp);
			}
			else
				imgWindDir.setVisibility(View.GONE);
		}
		
		// The wind icon code is chosen by whether wi_spd is below 5.4, always in the day variant.
		dra = null;
		dra = ((WeatherApplication)getApplication()).getCache().
				getIcon(DayPeriod.DAY, dWindSpeed < 5.4 ? 291 : 292, location, appSettings.getIconFor(location));	
		if (dra != null) {
			ImageView imgWind = (ImageView) findViewById(R.id.tib_wind_image);
			if (imgWind != null)
				imgWind.setImageDrawable(dra);
		}
		// The row's source id sets sourceName and the credit shown by updatePoweredBy.
		int source = cCurr.getInt(cCurr.getColumnIndex("source"));			
		sourceName = WeatherFormatter.sourceCredit(source, true);
		
		ThemeHelper.updatePoweredBy((WeatherApplication)getApplicationContext(), this, source);

		txtStr = (TextView) findViewById(R.id.tib_tv_curr);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			// The same temp_high value fills the large bar text and the compact temperature beside
			// the location name, with true passed for the bar and false for the compact one. The
			// compact one is hidden when the show-temperature preference is off and is only
			// updated when the bar text view exists.
			txtStr.setText(WeatherFormatter.formatDayValue(settings, 
					appSettings, 
					cCurr.getDouble(cCurr.getColumnIndex("temp_high")), 
				   WeatherFormatter.WeatherField.TEMP_CURRENT, true));	
			
			txtStr = (TextView) findViewById(R.id.ab_tv_currtemp);
			if (txtStr != null) {
				if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
					txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

				txtStr.setVisibility(showTemperature ? View.VISIBLE : View.GONE);				
				txtStr.setText(WeatherFormatter.formatDayValue(settings, 
				   appSettings, 
				   cCurr.getDouble(cCurr.getColumnIndex("temp_high")), 
				   WeatherFormatter.WeatherField.TEMP_CURRENT, false));		
			}
		}
				
		// These two labels only receive color and typeface here; their text is set elsewhere.
		txtStr = (TextView) findViewById(R.id.tib_tv_textcond);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface());
		}
		
		txtStr = (TextView) findViewById(R.id.tib_tv_mooncond);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null)|| (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface());
		}
		
		txtStr = (TextView) findViewById(R.id.tib_tv_feels);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			// feelslike_str holds values separated by '|' and only the first is parsed and
			// formatted, so for "21.5|x" the label shows 21.5.
			String feelsLike[] = cCurr.getString(cCurr.getColumnIndex("feelslike_str")).split("\\|");
			if (feelsLike.length > 0)
				txtStr.setText(WeatherFormatter.formatDayValue(settings, 
					appSettings, 
					Double.parseDouble(feelsLike[0]), 
					WeatherFormatter.WeatherField.TEMP_FEELSLIKE_CURRENT, true));			
		}	
		
		txtStr = (TextView) findViewById(R.id.tib_tv_wind);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) ||(txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
			
			// The unit part, from the first space to the end, is drawn at 80% size: in "12 km/h"
			// only " km/h" shrinks. Without wind the field shows "---".
			CharSequence windStr = "---";
			if (sWindSpeed.length() > 0) {
				SpannableString ss1=  new SpannableString(sWindSpeed);
				ss1.setSpan(new RelativeSizeSpan(0.8f), sWindSpeed.indexOf(" "), ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				windStr = ss1;                   
			}

			txtStr.setText(windStr);		
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_wind_direction);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null ) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			// Shows the wind_deg text; the CD style appends the numeric degrees, e.g. " (315°)"
			// for 315. Without wind the field is empty.
			txtStr.setText(sWindSpeed.length() > 0 ? 
					cCurr.getString(cCurr.getColumnIndex("wind_deg")) +
					("CD".equals(settings.windDirectionStyle) ? " (" + Integer.toString(iDeg) + "\u00B0)" : "") : "");
		}
		txtStr = (TextView)findViewById(R.id.tib_wind_gusts);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
			
			// An empty gust string is shown as is, leaving the field blank; otherwise it is
			// prefixed with the short gusts label.
			String gusts = cCurr.getString(cCurr.getColumnIndex("wind_gust"));
			txtStr.setText(gusts.length() > 0 ? getApplicationContext().getString(R.string.title_gusts_short) + ": " + gusts : gusts);
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_precipitation);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			// Amounts of 0.5 and up are formatted in the chosen unit and select icons: snow shows
			// when the snow column is non-empty, rain when the rain column is non-empty or there
			// is no snow, so both can show at once. Below 0.5 the text is "---", the rain icon
			// shows and the snow icon keeps its previous state.
			double precip = cCurr.getDouble(cCurr.getColumnIndex("precipitation"));
			if (precip >= 0.5) {
				txtStr.setText(WeatherUnits.formatPrecipitation(getApplicationContext(), precip, settings.precipitationUnit, true));
				
				String snow =  cCurr.getString(cCurr.getColumnIndex("snow"));
				View snowImg = findViewById(R.id.tib_snow_image);
				if (snowImg != null) snowImg.setVisibility(snow.length() > 0 ? View.VISIBLE : View.GONE);
				
				String rain =  cCurr.getString(cCurr.getColumnIndex("rain"));
				View rainImg = findViewById(R.id.tib_rain_image);
				if (rainImg != null) rainImg.setVisibility(rain.length() > 0 || snow.length() == 0 ? View.VISIBLE : View.GONE);
			}
			else {
				View rainImg = findViewById(R.id.tib_rain_image);
				if (rainImg != null) rainImg.setVisibility(View.VISIBLE);
				
				txtStr.setText("---");
			}
		}
		// Both are millisecond times, as the division by 1000 below shows; solar noon further down
		// is their midpoint.
		long sunrise = cCurr.getLong(cCurr.getColumnIndex("sunrise"));
		long sunset = cCurr.getLong(cCurr.getColumnIndex("sunset"));

		txtStr = (TextView) findViewById(R.id.tib_tv_suninfo);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			txtStr.setText(TextUtils.concat(WeatherFormatter.formatTime(loc, sunrise, currentPlace, settings.use24HourTime), "-", 
				WeatherFormatter.formatTime(loc, sunset, currentPlace, settings.use24HourTime)));			
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_pressure);
		if (txtStr != null) { 
			String sPress = cCurr.getString(cCurr.getColumnIndex("pressure_str"));
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
	
			txtStr.setText(sPress.length() <= 0 ? "---" : sPress);
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_humidity);
		if (txtStr != null) {
			String sHum = cCurr.getString(cCurr.getColumnIndex("humidity_str"));
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
	
			txtStr.setText(sHum.length() <= 0 ? "---" : sHum);

		}
		txtStr = (TextView) findViewById(R.id.tib_tv_clouds);
		if (txtStr != null) {
			String sClouds = cCurr.getString(cCurr.getColumnIndex("clouds_str"));
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
	
			txtStr.setText(sClouds.length() <= 0 ? "---" : sClouds);

		}
		txtStr = (TextView) findViewById(R.id.tib_tv_visibility);
		if (txtStr != null) {
			double visib = cCurr.getDouble(cCurr.getColumnIndex("visib"));
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
	
			// Readings below 1 show "---"; others are divided by 1000 before formatting, so 10000
			// is passed as 10.0.
			txtStr.setText(visib < 1 ? "---" : WeatherUnits.formatDistance(app, visib / 1000d, settings.distanceUnit));
	
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_uvi);
		if (txtStr != null) {
			int uvi = cCurr.getInt(cCurr.getColumnIndex("uvi"));
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
	
			// A negative UV index shows "---".
			txtStr.setText(uvi >= 0 ? Integer.toString(uvi) : "---");

		}	
		txtStr = (TextView) findViewById(R.id.tib_tv_dewpoint);
		if (txtStr != null) {
			String sDew[] = cCurr.getString(cCurr.getColumnIndex("dewpoint_str")).split("\\|");
			if (sDew.length > 0) {
				txtStr.setTextColor(appSettings.colorAppText);
				if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
					txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
				
				txtStr.setText(WeatherFormatter.formatDayValue(settings, 					
						appSettings, 					
						Double.parseDouble(sDew[0]), 				   
						WeatherFormatter.WeatherField.TEMP_DEWPOINT, true));
			}
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_daylength);
		if (txtStr != null) {
			// Day length is split into days, hours, minutes and seconds from the millisecond
			// difference; values of 10 or less count as missing and give "0h 0m 0s". For example a
			// difference of 45,296,000 ms is 45,296 s, which gives "12h 34m 56s".
			int sec = 0, min = 0, hours = 0, days = 0;
			if ((sunrise > 10) && (sunset > 10))
				sec = (int) (sunset - sunrise) / 1000;
			
			min = sec / 60;
			hours = min / 60;
			days = hours / 24;
			
			sec -= min * 60;
			min -= hours * 60;
			hours -= days * 24;
			
			txtStr.setTextColor(appSettings.colorAppText);
				if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			// The arrow after the length is up on winter dates and down otherwise, with the
			// hemisphere taken from the sign of the latitude.
			String season = WeatherExtendedFragment.isWinterDate(Calendar.getInstance(currentPlace.getTimeZone()), currentPlace.getLatitude() > 0) ? "\u2191" : "\u2193";
			txtStr.setText(new StringBuilder().append(days > 0 ? (Integer.toString(days) + "d ") : "").
					append(Integer.toString(hours)).
					append("h ").
					append(Integer.toString(min)).
					append("m ").
					append(Integer.toString(sec)).
					append("s").
					append(season).toString());
		}
		txtStr = (TextView) findViewById(R.id.tib_tv_sunnoon);
		if (txtStr != null) {
			txtStr.setTextColor(appSettings.colorAppText);
			if ((txtStr.getTypeface() == null) || (txtStr.getTypeface() != app.getHelper().getTypeface()))
				txtStr.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

			// Solar noon is the midpoint of sunrise and sunset, so 06:00 and 18:30 give 12:15.
			txtStr.setText(WeatherFormatter.formatTime(loc, (sunrise + sunset) / 2, currentPlace, settings.use24HourTime));
		}

		TextView txtPhase = (TextView) findViewById(R.id.tib_tv_moonphase);
		TextView txtMoonImg = (TextView) findViewById(R.id.tib_tv_moonillumi);
		TextView txtNext1 = (TextView) findViewById(R.id.tib_tv_moonnext);
		// The moon section runs only if one of its labels exists; a pressure below 100 is replaced
		// by 1010 before the calculator uses it with the temperature.
		if ((txtPhase != null) || (txtMoonImg != null) || (txtNext1 != null)) {
			double temp = cCurr.getDouble(cCurr.getColumnIndex("temp"));
			double pres = cCurr.getDouble(cCurr.getColumnIndex("pressure"));
			if (pres < 100)
				pres = 1010;
			MoonPhaseCalculator moon = new MoonPhaseCalculator(Calendar.getInstance(currentPlace.getTimeZone()), 
								currentPlace.getLatitude(), currentPlace.getLongitude(), 
								currentPlace.getElevation(), 
								pres, temp, currentPlace.getTimeZoneOffset());

			// Only status 0 fills the moon labels; any other status leaves them unchanged.
			if (moon.getStatus() == 0) {
				if (txtPhase != null) {
					txtPhase.setTextColor(appSettings.colorAppText);
					if ((txtPhase.getTypeface() == null) || (txtPhase.getTypeface() != app.getHelper().getTypeface()))
						txtPhase.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

					txtPhase.setText(WeatherExtendedFragment.moonPhaseName(getApplicationContext(), moon.getPhaseAngle()));
				}
				if (txtMoonImg != null) {
					txtMoonImg.setTextColor(appSettings.colorAppText);
					if ((txtMoonImg.getTypeface() == null) || (txtMoonImg.getTypeface() != app.getHelper().getTypeface()))
						txtMoonImg.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);

					// Illumination shows with at most one decimal, followed by an up arrow when
					// the phase angle is below 180 and a down arrow otherwise, so 43.27 at 120
					// shows "43.3%↑".
					txtMoonImg.setText(new StringBuilder().append(new DecimalFormat("#.#").format(moon.getIllumination())).append("%").
							append(moon.getPhaseAngle() < 180 ? "\u2191" : "\u2193").toString());
					
					ImageView moonIllumiImg = (ImageView) findViewById(R.id.tib_moonillumi_image);
					if (moonIllumiImg != null) {
						moonIllumiImg.setImageBitmap(WeatherExtendedFragment.buildMoonIcon(getApplicationContext(), 
								moon.getIllumination(), moon.getPhaseAngle(), currentPlace.getLatitude(), 75));
						moonIllumiImg.setContentDescription(WeatherExtendedFragment.
								moonPhaseName(getApplicationContext(), moon.getPhaseAngle()));
					}
				}
				if (txtNext1 != null) {
					txtNext1.setTextColor(appSettings.colorAppText);
					if ((txtNext1.getTypeface() == null) || (txtNext1.getTypeface() != app.getHelper().getTypeface()))
						txtNext1.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
					
					// This row uses the phase time returned for the current phase angle, and the
					// row below uses the angle plus 90; their icons are drawn at size 40 against
					// 75 for the current moon.
					txtNext1.setText(TextUtils.concat(WeatherFormatter.formatTime(loc, moon.getPhaseTime(moon.getPhaseAngle()).getTimeInMillis(), currentPlace, settings.use24HourTime), "  ", 
							WeatherFormatter.formatDate(loc, 
									moon.getPhaseTime(moon.getPhaseAngle()).getTimeInMillis(), currentPlace, settings.dateFormat, settings.displaySeparator)));
				
					ImageView moonNext = (ImageView) findViewById(R.id.tib_moonnext_image);
					if (moonNext != null) {
						moonNext.setImageBitmap(WeatherExtendedFragment.buildMoonIcon(getApplicationContext(), 
											moon.getIlluminationAt(moon.getPhaseAngle()), 
											moon.getPhaseAngle(), 
											currentPlace.getLatitude(),
											40));
						moonNext.setContentDescription(WeatherExtendedFragment.
							moonPhaseName(getApplicationContext(), moon.getMainPhaseAngle()));						
					}

				}
				TextView txtNext2 = (TextView) findViewById(R.id.tib_tv_moonnext2);
				if (txtNext2 != null) {
					txtNext2.setTextColor(appSettings.colorAppText);
					if ((txtNext2.getTypeface() == null) || (txtNext2.getTypeface() != app.getHelper().getTypeface()))
						txtNext2.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
					
					txtNext2.setText(TextUtils.concat(WeatherFormatter.formatTime(loc, moon.getPhaseTime(moon.getPhaseAngle() + 90).getTimeInMillis(), currentPlace, settings.use24HourTime), "  ", 
						WeatherFormatter.formatDate(loc, 
								moon.getPhaseTime(moon.getPhaseAngle() + 90).getTimeInMillis(), currentPlace, settings.dateFormat, settings.displaySeparator)));
				
					ImageView moonNext = (ImageView) findViewById(R.id.tib_moonnext_image2);
					if (moonNext != null) {
						moonNext.setImageBitmap(WeatherExtendedFragment.buildMoonIcon(getApplicationContext(), 
										moon.getIlluminationAt(moon.getPhaseAngle() + 90), 
										moon.getPhaseAngle() + 90,
										currentPlace.getLatitude(),
										40));
						moonNext.setContentDescription(WeatherExtendedFragment.
								moonPhaseName(getApplicationContext(), moon.getMainPhaseAngle() + 90));						
					}
				}
			}				
		}
	}
	
	/**
	 * Applies panelExpanded: swaps the min/max icon, animates the bar to full height or zero,
	 * stores the state in pref_infopanel_visible, swaps the compact current-info entry with the
	 * more-info button, and starts or stops automatic flipping.
	 */
	private void applyPanelState() {
		ImageButton _ib = (ImageButton) findViewById(R.id.mbb_ib_minmax);
		if (!loadButtonImage(_ib, panelExpanded ? "minimize" : "maximize"))
			_ib.setImageResource(panelExpanded ? R.drawable.ic_menu_less : R.drawable.ic_menu_more);
		
		ViewGroup rl = (ViewGroup) findViewById(R.id.ta_ll_topinfobar);
		if (rl != null) {
			PanelHeightAnimation grow = new PanelHeightAnimation(rl, panelExpanded ? maxBarHeight : 0);
			// The divisions are between ints, so the factor is 1 or 0: expanding from below full
			// height and collapsing from full height take 200 ms, expanding from full or
			// collapsing from a partial height take 0 ms, and a zero maxBarHeight uses 200 ms.
			grow.setDuration(maxBarHeight != 0 ? (200 * (panelExpanded ?
								1 - (currentBarHeight / maxBarHeight) :
								currentBarHeight / maxBarHeight)) : 200);
				
			rl.setAnimation(grow);
			grow.start();
		}
		// Set at once rather than per frame, so onDrag and the step handlers see the target height
		// as soon as the animation starts.
		currentBarHeight = panelExpanded ? maxBarHeight : 0;
		
		SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("pref_infopanel_visible", panelExpanded);
		// commit writes synchronously, so onCreate and refreshVisibilityMode read the new value
		// right away.
		ed.commit();
		
		View currInfoView = findViewById(R.id.menu_rl_currinfo);
		if (currInfoView != null)
			currInfoView.setVisibility(!panelExpanded ? View.VISIBLE : View.GONE);
		
		View currInfoMoreView = findViewById(R.id.menu_ib_moreinfo);
		if (currInfoMoreView != null)
			currInfoMoreView.setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
		
		
		// A collapsed bar never flips; a queued message finds animateEnabled false and stops the
		// chain.
		if (!panelExpanded) {
			animateEnabled = false;
			return;
		}
		
		animateEnabled = prefs.getBoolean("prefs_infobar_animate", true);
		// Automatic flipping restarts after 5 s unless once-mode has already finished a cycle;
		// earlier messages are dropped so only one chain runs.
		if (animateEnabled && (!animateOnce || !animationStopped)) {
			animationStopped = false;
			FrameLayout fl = (FrameLayout) findViewById(R.id.tib_swipe_info);
			if (fl != null) {
				if (panelHandler != null) {
					panelHandler.removeMessages(0);
					panelHandler.sendEmptyMessageDelayed(0, 5 * 1000);
				}
			}
		}
	}
	
	/**
	 * Wires each menu entry: a click selects its view type, marks the content for reload and
	 * restarts the locations loader, whose result swaps the fragment in onLocationsLoaded; a long
	 * click saves that type as the home view. Both current-info entries also request the extended
	 * view. Missing entries are skipped.
	 */
	private void bindMenuListeners() {
		View recMore = findViewById(R.id.menu_ib_moreinfo);
		if (recMore != null) {
			recMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					highlightMenu(R.id.menu_rl_currinfo);
			    	viewType = ViewType.WEATHER_EXT_VERTICAL;
			    	reloadContent = true;
			    	extendedPending = true;
			    	getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);		
				}
			});		
			recMore.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed, so the click listener also
					// runs when the finger lifts and the view opens as well.
					appSettings.setHomeView(AppView_TopInfoPanel.this, ViewType.WEATHER_EXT_VERTICAL.name());
					return false;
				}
			});
		}
		View currInfo = findViewById(R.id.menu_rl_currinfo);
		if (currInfo != null) {
			TextView txt = (TextView) findViewById(R.id.menu_tv_currinfo);
			if (txt != null)  txt.setTextColor(appSettings.colorAppText);

			currInfo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					highlightMenu(v.getId());
			    	viewType = ViewType.WEATHER_EXT_VERTICAL;
			    	reloadContent = true;
			    	extendedPending = true;
			    	getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);		
				}
			});
			currInfo.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					appSettings.setHomeView(AppView_TopInfoPanel.this, ViewType.WEATHER_EXT_VERTICAL.name());
					return false;
				}
			});
		}
		View places = findViewById(R.id.menu_ll_places);
		if (places != null) {
			TextView txt = (TextView) findViewById(R.id.menu_tv_places);
			if (txt != null) txt.setTextColor(appSettings.colorAppText);
			places.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_LOCATIONS_LIST;
					reloadContent = true;
					getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);					
				}
			});
		}
		View vert = findViewById(R.id.menu_ll_list);
		if (vert != null) {
			TextView txt = (TextView) findViewById(R.id.menu_tv_list);
			if (txt != null) txt.setTextColor(appSettings.colorAppText);

			vert.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_VERTICAL_LIST;
					reloadContent = true;
					getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);					
				}
			});		
			vert.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					appSettings.setHomeView(AppView_TopInfoPanel.this, ViewType.WEATHER_VERTICAL_LIST.name());
					return false;
				}
			});
		}
		View compare = findViewById(R.id.menu_ll_compare);
		if (compare != null) {
			TextView txt = (TextView) findViewById(R.id.menu_tv_compare);
			if (txt != null) txt.setTextColor(appSettings.colorAppText);

			compare.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_COMPARE_TABLE;
					reloadContent = true;
					getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);					
				}
			});		
			compare.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					appSettings.setHomeView(AppView_TopInfoPanel.this, ViewType.WEATHER_COMPARE_TABLE.name());
					return false;
				}
			});
		}
		View map = findViewById(R.id.menu_ll_map);
		if (map != null) {
			TextView txt = (TextView) findViewById(R.id.menu_tv_map);
			if (txt != null) txt.setTextColor(appSettings.colorAppText);

			map.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_MAP;
					reloadContent = true;
					getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);					
				}
			});		
			map.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					appSettings.setHomeView(AppView_TopInfoPanel.this, ViewType.WEATHER_MAP.name());
					return false;
				}
			});
		}
		View chart = findViewById(R.id.menu_ll_charts);
		if (chart != null) {
			TextView txt = (TextView) findViewById(R.id.menu_tv_charts);
			if (txt != null) txt.setTextColor(appSettings.colorAppText);

			chart.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_METEOGRAM;
					reloadContent = true;
					getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_TopInfoPanel.this);					
				}
			});		
			chart.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					appSettings.setHomeView(AppView_TopInfoPanel.this, ViewType.WEATHER_METEOGRAM.name());
					return false;
				}
			});
		}
		// Chooses the entry to highlight from viewType; types without an entry of their own fall
		// back to the list entry.
		highlightMenu(!viewType.equals(ViewType.WEATHER_EXT_VERTICAL) ? 
				(viewType.equals(ViewType.WEATHER_METEOGRAM) ? R.id.menu_ll_charts :
					(viewType.equals(ViewType.WEATHER_MAP) ? R.id.menu_ll_map :
						(viewType.equals(ViewType.WEATHER_COMPARE_TABLE) ? R.id.menu_ll_compare :
							(viewType.equals(ViewType.WEATHER_LOCATIONS_LIST) ? R.id.menu_ll_places : 
								R.id.menu_ll_list
							)))) : 
					R.id.menu_rl_currinfo);
	}

	/**
	 * Re-reads the visibility mode and applies it only when it differs from the previous value, so
	 * a state the user chose in MANUAL mode survives repeated calls. OFF collapses the bar, MANUAL
	 * restores the stored state, AUTO expands it; OFF and AUTO act only when the bar view exists.
	 * The compact entries and the min/max button are updated on every call.
	 */
	private void refreshVisibilityMode() {
		String oldVisibility = visibilityMode;

		SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
		visibilityMode = prefs.getString(getString(R.string.prefs_infopanel_visibility_mode), getString(R.string.prefs_infopanel_visibility_mode_def));

		if (!visibilityMode.equals(oldVisibility)) {
			if ((visibilityMode.equals("OFF")) && (!visibilityMode.equals(oldVisibility)))  {
				ViewGroup rl = (ViewGroup) findViewById(R.id.ta_ll_topinfobar);			
				if (rl != null) {
					panelExpanded = false;
					applyPanelState();
				}
			}
			else if ((visibilityMode.equals("MANUAL")) && (!visibilityMode.equals(oldVisibility))) {
				// Uses the last stored state, keeping the current flag when none was stored.
				panelExpanded = prefs.getBoolean("pref_infopanel_visible", panelExpanded);
					applyPanelState();
			}
			else if ((visibilityMode.equals("AUTO")) && (!visibilityMode.equals(oldVisibility))) {
				ViewGroup rl = (ViewGroup) findViewById(R.id.ta_ll_topinfobar);
				if (rl != null) {
					panelExpanded = true;
					applyPanelState();
				}
			}
		}
		
		// The compact current-info entry shows only while the bar is collapsed and the mode is not
		// OFF; the more-info button shows in all other cases. The min/max button exists only in
		// MANUAL mode.
		View currInfoView = findViewById(R.id.menu_rl_currinfo);
		if (currInfoView != null)
			currInfoView.setVisibility(!panelExpanded && !visibilityMode.equals("OFF") ? View.VISIBLE : View.GONE);

		View currInfoMoreView = findViewById(R.id.menu_ib_moreinfo);
		if (currInfoMoreView != null)
			currInfoMoreView.setVisibility(!panelExpanded && !visibilityMode.equals("OFF") ? View.GONE : View.VISIBLE);
		
		ImageButton _ib = (ImageButton) findViewById(R.id.mbb_ib_minmax);
			if (_ib != null) 
				_ib.setVisibility(visibilityMode.equals("MANUAL") ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Extended-info loader results go straight to the bar.
	 */
	@Override
	protected void onExtendedInfoLoaded(Cursor cursor) {
		updateWeather(cursor);		
	}

	@Override
	protected void resetLoader(int id) {
	}
	
	/**
	 * Moves the date in the content fragment when it is a CustomViewFragment; shiftDate returns
	 * whether it moved. Otherwise, or if it throws, the locations loader restarts with a
	 * "nextprev" argument of NEXT or PREV.
	 */
	public void navigate(boolean next) {
		boolean done = false;
		try {
			if (contentFragment != null)
				if (contentFragment instanceof CustomViewFragment) 
					done = ((CustomViewFragment) contentFragment).shiftDate(!next); // shiftDate takes isToPrev
		}
		catch (Throwable ignored) { Log.d("AccTopInfoBar", "Error OR backStack from More tab"); }
		if (!done) {
			Bundle b = new Bundle();
			b.putString("nextprev", next ? "NEXT" : "PREV");
			getSupportLoaderManager().restartLoader(locationsLoaderId, b, this);
		}
	}

	/**
	 * Only options 0 and 3 act: 0 opens the custom view options for the default location with the
	 * panel type and current view type, 3 opens the help page for the current view, using the
	 * chart page for every type other than the list and the compare table.
	 */
	@Override
	protected void onMenuItemSelected(DialogInterface dialog, int which) {
		Intent intent;
		switch (which) {
		case 0:
			intent = new Intent(getBaseContext(), CustomViewOptions.class);
			intent.putExtra("location_id", appSettings.defaultLocation);
			intent.putExtra("view_type", CustomViewFragment.PanelMode.TB_PANEL.name());
			intent.putExtra("sub_types", new String[] {CustomViewFragment.FrameType.MIX_FRAME.name(),
									viewType.name()});
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(getBaseContext(), ViewHelp.class);
			intent.putExtra("link", viewType == ViewType.WEATHER_VERTICAL_LIST ? "vl_desc.html" :  
									(viewType == ViewType.WEATHER_COMPARE_TABLE ? "cv_desc.html" :
									"chart_daily_hourly.html"));
			startActivity(intent);
			break;
		}
	}

	/**
	 * Settles the bar after a drag. A partial height snaps at the half-way mark: with maxBarHeight
	 * 55 (half 27), 30 expands and 20 collapses. At either end the flag is synced to the height
	 * when they disagree; when they agree nothing happens. Always returns false.
	 */
	@Override
	public boolean onDrag(View v) {
		if ((currentBarHeight != 0) && (currentBarHeight != maxBarHeight)) {
			panelExpanded = currentBarHeight <= maxBarHeight / 2 ? false : true;
		} else if (((currentBarHeight == 0) && (panelExpanded)) || ((currentBarHeight == maxBarHeight) && (!panelExpanded))) {
			panelExpanded = currentBarHeight <= maxBarHeight / 2 ? false : true;
		} else 
			return false;
		
		applyPanelState();
    	return false;
	}

	@Override
	public TouchGestureListener getOverlay() {
		// The whole-content touch listener from onCreate, or null when that view was missing.
		return touchHandler;
	}

	/**
	 * Only a plain row click acts: it makes that row's id the default location and reloads as the
	 * vertical list. Selection clicks and failures return false.
	 */
	@Override
	public boolean onRowClick(int rowIdx, String idKey, long id, DBContentProvider.InfoType type, boolean clickSelect) {
		if (!clickSelect) {
			try {
				viewType = ViewType.WEATHER_VERTICAL_LIST;
				highlightMenu(R.id.menu_ll_list);
				appSettings.setDefaultLocation(this, (int) id);
				reloadContent = true;
				getSupportLoaderManager().restartLoader(locationsLoaderId, null, this);
				return true;
			}
			catch (Throwable e) { e.printStackTrace(); }
		}
		return false;
	}

	@Override
	public boolean onClick2(View v) {
		return false;
	}

	@Override
	public boolean onFocus(View v) {
		// A focus event steps to the previous date or location, and onLongClick2 below steps to
		// the next.
		navigate(false);
		return true;
	}

	@Override
	public boolean onHover(View v) {
		return false;
	}

	/**
	 * Content fragments shown here never need row selection.
	 */
	@Override
	public boolean isSelectionNeeded() {
		return false;
	}
	
	/**
	 * Reapplies theme and preferences when fragments resume: visibility mode, temperature display,
	 * animation settings, a restart of automatic flipping from the first page, and the colors of
	 * the navigation bar, menu and pages.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void applyBackground() {
		super.applyBackground();
		
		refreshVisibilityMode();
		SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", 0);
		showTemperature  = prefs.getBoolean("prefs_selector_show_temp", true);
		animateEnabled = prefs.getBoolean("prefs_infobar_animate", true);
		animateOnce = prefs.getBoolean("prefs_infobar_animate_once", false);
		// Same restart rule as applyPanelState, but the pages are reset first so flipping starts
		// on page 0.
		if (animateEnabled && (!animateOnce || !animationStopped)) {
			animationStopped = false;
			FrameLayout fl = (FrameLayout) findViewById(R.id.tib_swipe_info);
			if (fl != null) {
				resetPanelHeights();
				if (panelHandler != null) {
					panelHandler.removeMessages(0);
					panelHandler.sendEmptyMessageDelayed(0, 5 * 1000);
				}
			}
		}

		View gml = findViewById(R.id.gmv_ll_bar);
		if (gml != null)
			gml.setBackgroundColor(appSettings.colorAppInterface);
		
		// In the HOME theme the navigation bar uses the background color at alpha 112.
		int bgNavi = appSettings.colorAppBackground;
		View navi = findViewById(R.id.ta_panel);
		if (navi != null) {
			if ("HOME".equals(appSettings.backgroundTheme))
				bgNavi = WeatherColors.withAlpha(bgNavi, 112);
			navi.setBackgroundColor(bgNavi);
		}
		View naviMenu = findViewById(R.id.menu_ll_main);
		if (naviMenu != null)
			naviMenu.setBackgroundColor("HOME".equals(appSettings.backgroundTheme) ? WeatherColors.withAlpha(bgNavi, 112) : bgNavi);
		
		applyBackgrounds();
	}

	protected void onTabSelected(int tabIdx) {		
	}

	/**
	 * In AUTO mode, grows the bar by viewHeight, capped at maxBarHeight: from 40 with a step of 30
	 * and a maximum of 55 it stops at 55. Returns true only when the bar was below full height and
	 * its view exists.
	 */
	@Override
	public boolean onItemClick(View v, int viewHeight) {
		if (!"AUTO".equals(visibilityMode)) return false;
		
		if (currentBarHeight != maxBarHeight) {
			currentBarHeight += viewHeight;
			if (currentBarHeight > maxBarHeight)
				currentBarHeight = maxBarHeight;
			
			ViewGroup rl = (ViewGroup) findViewById(R.id.ta_ll_topinfobar);
			if (rl != null) {
				rl.getLayoutParams().height = currentBarHeight;
				rl.requestLayout();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onLongClick2(View v) {
		navigate(true);
		return true;
	}

	/**
	 * The shrinking counterpart of onItemClick, stopping at 0: from 20 a step of 30 gives 0.
	 */
	@Override
	public boolean onItemLongClick2(View v, int viewHeight) {
		if (!visibilityMode.equals("AUTO")) return false;
		
		if (currentBarHeight != 0) {
			currentBarHeight -= viewHeight;
			if (currentBarHeight < 0)
				currentBarHeight = 0;
			
			ViewGroup rl = (ViewGroup) findViewById(R.id.ta_ll_topinfobar);
			if (rl != null) {
				rl.getLayoutParams().height = currentBarHeight;
				rl.requestLayout();
				return true;
			}
		}
		return false;
	}

	/**
	 * With no locations it clears the pending flags, shows a warning and opens LocationAdd under
	 * request 1, whose result onActivityResult handles. Otherwise the first row becomes
	 * currentPlace.
	 */
	@Override
	protected void onLocationsLoaded(Cursor cursor) {
		if ((cursor == null) || (!cursor.moveToFirst())) {
			extendedPending = false;
			reloadContent = true;
			noLocations = true; 
    		Toast.makeText(AppView_TopInfoPanel.this, getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
        	Intent intent = new Intent(this, LocationAdd.class);
        	startActivityForResult(intent, 1);				
		}
		else {
			currentPlace = new Place(cursor);
			
			// When a reload is requested or no fragment exists, the fragment is always switched,
			// with the last argument true when the location differs from the stored default;
			// otherwise it is switched only when the location changed. The default location is
			// updated to match before switching.
			if ((reloadContent) || (contentFragment == null)) 
				if (currentPlace.getId() != appSettings.defaultLocation) {
					appSettings.setDefaultLocation(AppView_TopInfoPanel.this, currentPlace.getId());
					switchFragment(this, extendedPending, true);					
				}
				else 
					switchFragment(this, extendedPending, false);
			else 
				if (currentPlace.getId() != appSettings.defaultLocation) {
					appSettings.setDefaultLocation(AppView_TopInfoPanel.this, currentPlace.getId());
					switchFragment(this, extendedPending, true);					
				}
			// Long names are shortened for the title: above 25 characters with a comma, only the
			// part before the first comma is kept, and anything still above 25 is cut to 25 plus
			// "..". "Springfield Heights District, Illinois" becomes "Springfield Heights
			// District" and then "Springfield Heights Distr..".
			String place_name = currentPlace.getName();
			String[] splitted = place_name.split(",");
		
			if ((place_name.length() > 25) && (splitted.length > 1)) 
			  place_name = splitted[0];
			
			if (place_name.length() > 25) 
				place_name = place_name.substring(0, 25) + "..";
			TextView txtLocVal = (TextView) findViewById(R.id.mbb_locname);
			if (txtLocVal != null) {
				txtLocVal.setText(place_name);
				txtLocVal.setTextColor(appSettings.colorAppText);
				txtLocVal.setTypeface(((WeatherApplication)getApplication()).getHelper().getTypeface(), Typeface.BOLD);
			}
			
			// The extended loader starts only once the place is set, so updateWeather can use
			// currentPlace; the flags are then cleared for the next request.
			getSupportLoaderManager().restartLoader(extendedLoaderId, null, this);
			extendedPending = false;
			reloadContent = false;
		}   	
	}
	
	/**
	 * Handles the add and edit location screens, both started under request 1. Cancelling closes
	 * the activity when no location exists at all; success stores any returned location_id as
	 * default and marks a reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			switch (requestCode)  {
			case 1:
				if (resultCode == RESULT_CANCELED) {
					
			        Cursor c = null;
					try {
						c = getContentResolver().
						    		query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), 
						    				new String[] { "_id"}, null, null, null);
			        	// The cursor is closed in finally whether or not finish runs.
			        	if ((c == null) || (!c.moveToFirst())) {
			        		finish();
			        	}
					}			
					finally {
						if (c != null) c.close();
					}
					
				}
				else if (resultCode == RESULT_OK) {
					if (intent != null) {
						int locId = intent.getIntExtra("location_id", -1);
						if (locId != -1) {
							appSettings.setDefaultLocation(this, locId);
							reloadContent = true;
						}
					}
					needsReload = true;					
				}
				break;
			}
		}
		catch (Throwable e) { WeatherApplication.logError("AccTopInfoBar", "ar=" + Integer.toString(requestCode), e); }
	}


	/**
	 * The content fragment gets the first chance to handle back; otherwise finishing is set before
	 * finish so PanelHandler ignores messages still queued.
	 */
	@Override
	public void onBackPressed() { 
		try {
			if (contentFragment != null)
				if (contentFragment instanceof CustomViewFragment) 
					if (((CustomViewFragment) contentFragment).goBack()) return;
		}
		catch (Throwable ignored) { Log.d("AccTopInfoBar", "Error OR backStack from More tab"); }

		
		finishing = true;
		try { finish(); } catch (Throwable e1) { e1.printStackTrace(); }
		super.onBackPressed();
	}	
	
	/**
	 * Items come from onCreateContextMenu, whose group id carries the default location id: 1 adds
	 * a location, 2 edits the one in the group id, 3 deletes it through the provider's
	 * location_delete path. Other ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
        	Intent intent1 = new Intent(this, LocationAdd.class);
        	startActivityForResult(intent1, 1);
        	needsReload = true;
        	return true;
        case 2:
        	Intent intent2 = new Intent(this, LocationEdit.class);
        	intent2.putExtra("location_id", item.getGroupId());
        	startActivityForResult(intent2, 1);
        	needsReload = true;
        	return true;
        case 3:
			String ids[] = new String[1];
			ids[0] = Integer.toString(item.getGroupId());
			
			getContentResolver().delete(
			Uri.withAppendedPath(DBContentProvider.contentUri, "location_delete"), "a=?", ids);
        	return true;

        }
        return super.onContextItemSelected(item);
	}
	
	/**
	 * Reads preferences, saved state or launch extras before setting the layout, then wires the
	 * views and computes the bar's state and height. A restored instance takes location, animation
	 * state, view type and inner fragment from the bundle; a new one takes location, view type and
	 * pending coordinates from the intent. An unknown view type falls back to the vertical list,
	 * and errors in this part are printed while setup continues.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {				
			super.onCreate(savedInstanceState);
			SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
			animateEnabled = prefs.getBoolean("prefs_infobar_animate", true);
			animateOnce = prefs.getBoolean("prefs_infobar_animate_once", false);
			showTemperature  = prefs.getBoolean("prefs_selector_show_temp", true);
			int locationId = -1;
			if (savedInstanceState != null) {
				locationId = savedInstanceState.getInt("ta_location_id", appSettings.defaultLocation);
				animationStopped = savedInstanceState.getBoolean("animate_stopped", false);
				
				try {
					viewType = ViewType.valueOf(savedInstanceState.getString("content_type"));
				}
				catch (Throwable c1) { viewType = ViewType.WEATHER_VERTICAL_LIST; }				
				
				try {
					contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment");
				}
				catch (Throwable ignored) { ignored.printStackTrace(); }
			}
			else {
				needsReload = true;
		        Intent intent = getIntent();
				if (intent != null) {
					Bundle bu = intent.getExtras();
					if (bu != null)  {
						locationId = bu.getInt("location_id", appSettings.defaultLocation);
						try {
							viewType = ViewType.valueOf(bu.getString("content_type"));
						}
						catch (Throwable c1) { viewType = ViewType.WEATHER_VERTICAL_LIST; }
						pendingLatitude = bu.getDouble("place_lat", -1);
						pendingLongitude = bu.getDouble("place_lon", -1);
					}
				}			
			}
			
	        // -1 means no location was given, so the stored default stays.
	        if (locationId != -1)
				appSettings.setDefaultLocation(AppView_TopInfoPanel.this, locationId);
		}
		catch (Throwable e) { e.printStackTrace(); }
		setContentView(R.layout.appview_topinfopanel);
		
		super.setupButtons();
		// A long press on the location name opens the add/edit/delete menu of onCreateContextMenu.
		if (findViewById(R.id.mbb_locname) != null) registerForContextMenu(findViewById(R.id.mbb_locname));
		// The map entry and its icon are hidden on this screen.
		if (findViewById(R.id.menu_iv_map) != null) findViewById(R.id.menu_iv_map).setVisibility(View.GONE);
		if (findViewById(R.id.menu_ll_map) != null) findViewById(R.id.menu_ll_map).setVisibility(View.GONE);

        ViewGroup rl = (ViewGroup) findViewById(R.id.ta_ll_all_content);
		if (rl != null) {
			// The whole-content listener receives this activity as its listener and is shared as
			// the overlay.
			touchHandler = new TouchGestureListener(getApplicationContext(), this);
			rl.setOnTouchListener(touchHandler);
		}
		FrameLayout swp = (FrameLayout) findViewById(R.id.tib_swipe_info);
		if (swp != null) {
			gestureDetector = new GestureDetector(this, new SwipeGestureListener());
			swp.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					  // The frame always consumes its touches so the gesture detector receives
					  // every event of a swipe.
					  gestureDetector.onTouchEvent(event);
					  return true;
				}
			});
		}
		final ImageButton btnMinMax = (ImageButton) findViewById(R.id.mbb_ib_minmax);
		if (btnMinMax != null) {
			if (!loadButtonImage(btnMinMax, panelExpanded ? "minimize" : "maximize"))
				btnMinMax.setImageResource(panelExpanded ? R.drawable.ic_menu_less : R.drawable.ic_menu_more);
			
			btnMinMax.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					panelExpanded = !panelExpanded;
					applyPanelState();
				}
			});
		}
		
		SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
		visibilityMode = prefs.getString(getString(R.string.prefs_infopanel_visibility_mode), getString(R.string.prefs_infopanel_visibility_mode_def));
		// AUTO starts expanded and OFF collapsed, and that state is stored; MANUAL restores the
		// stored state.
		if (!"MANUAL".equals(visibilityMode)) {
			panelExpanded = visibilityMode.equals("AUTO");
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("pref_infopanel_visible", panelExpanded);
			ed.commit();
		}
		else 
			panelExpanded = prefs.getBoolean("pref_infopanel_visible", panelExpanded);			
		
		// Cleared so refreshVisibilityMode in onStart sees a change and applies the mode.
		visibilityMode = "";
				
		// Large and extra-large screens get a 60 sp bar, others 55 sp, converted to pixels.
		float padSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
							(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ?
								WeatherUnits.spToPixels(60, getApplicationContext()) : 
								WeatherUnits.spToPixels(55, getApplicationContext());
		
		maxBarHeight = (int) padSize;
		currentBarHeight = panelExpanded ? maxBarHeight : 0;
	}

	/**
	 * The default location id becomes each item's group id so onContextItemSelected knows which
	 * location to edit or delete.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(getString(R.string.text_Select_action));
			menu.add(appSettings.defaultLocation, 1, 0, R.string.header_location_new);
			menu.add(appSettings.defaultLocation, 2, 0, R.string.header_location_edit);
			menu.add(appSettings.defaultLocation, 3, 0, R.string.header_location_del);
		}
		else	
			WeatherApplication.logError("AccTopInfoBar", "cm", null);
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();	}
		catch (Throwable e1) { e1.printStackTrace(); }
	}


	/**
	 * Stops automatic flipping and drops every queued handler message before the base pause.
	 */
	@Override
	public void onPause() {
		resumed = false;
		animateEnabled = false;
		try { panelHandler.removeCallbacksAndMessages(null);  }
		catch (Throwable e1) { WeatherApplication.logError("AccTopInfoBar", "pa0", e1); }		
		try {
			super.onPause();
		}
		catch (Throwable e) {
			WeatherApplication.logError("AccTopInfoBar", "pae", e);
		}
		
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();			
		}
		catch (Throwable e) { e.printStackTrace(); }
	}
	
	/**
	 * If the base resume fails, the app restarts through StartUP with the current default location
	 * and this activity finishes. Otherwise theme and preferences are reapplied, with the extended
	 * flag matching the current view type.
	 */
	@Override
	protected void onResumeFragments() {
		try {
			super.onResumeFragments();
		}
		catch (Throwable e) {
	    	Intent intent = new Intent(getBaseContext(), StartUP.class);
			intent.putExtra("location_id", appSettings.defaultLocation);
	    	startActivity(intent);
	    	finish();
		}
		try {
			extendedPending = viewType.equals(ViewType.WEATHER_EXT_VERTICAL);
			applyBackground();
		}
		catch (Throwable ignored) { WeatherApplication.logError("AccTopInfoBar", "rf2", ignored); }
		
		resumed = true;		
	}   	
	
	/**
	 * Saves the keys onCreate restores: default location, view type, animation-stopped flag and
	 * the inner fragment when there is one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			savedInstanceState.putInt("ta_location_id", appSettings.defaultLocation);
			savedInstanceState.putString("content_type", viewType.name());
			savedInstanceState.putBoolean("animate_stopped", animationStopped);
			if (contentFragment != null)  
				getSupportFragmentManager().putFragment(savedInstanceState, "inner_fragment", contentFragment);	     			

			super.onSaveInstanceState(savedInstanceState);
		}
		catch (Throwable e) { WeatherApplication.logError("AccTopInfoBar", "ss", e); }		
	}

	/**
	 * Large screens use mode 2 in landscape and 1 in portrait, extra-large use 3 in landscape and
	 * 2 in portrait, others 1. It is set before resetPanelHeights and refreshVisibilityMode, which
	 * depend on it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		panelMode = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? 
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1) :
					((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  == Configuration.SCREENLAYOUT_SIZE_XLARGE ?
							(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2) : 1
					);	 

		bindMenuListeners();
		resetPanelHeights();
		refreshVisibilityMode();
	}
}
