/*
 * Shows a row of top tabs, one per saved location, above a content fragment that presents the
 * selected location in the view type picked from a bottom menu. Location rows reach loadTabs
 * either from a full "locations_all" query (handler message 2, names only) or from the inherited
 * locations loader (onLocationsLoaded, with weather columns). loadTabs builds or updates up to
 * maxTabs tabs, and when there are more locations than that, the last tab becomes a "More (n)"
 * tab; moveTab pages this window by restarting the loader with buildArgs. Tab selection, tab
 * trimming and reloads are queued through TabHandler and stop once the activity is finishing. The
 * shared state is the tabInfos map keyed by tab position, selectedTab, needsTabRefresh,
 * startLocationId and locationTotal; selecting a tab stores its location as the default location
 * and calls switchFragment.
 */
package galvivex.aleph.weather.meteo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.callbacks.ViewEventListener;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

public class AppView_Tabs extends ThemeHelper implements TabHost.OnTabChangeListener, ViewEventListener, LocationsListFragment.RowClickListener, OverlaySource, LocationsListFragment.SelectionPolicy, MeteoVerticalListFragment.RowClickCallback
{
	
	/**
	 * Keeps the activity only through a weak reference, so queued messages do not keep a destroyed
	 * activity reachable.
	 */
	private static class TabHandler extends Handler
	{
		private final WeakReference<AppView_Tabs> tabsRef;
		TabHandler(AppView_Tabs tabsRef)
		{
			super();
			this.tabsRef = new WeakReference<>(tabsRef);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			AppView_Tabs view = tabsRef.get();
			// Drops the message once the activity is gone, finishing, or flagged by onBackPressed.
			if (view==null || view.isFinishing() || view.finishing) return;
			try
			{
				// Message 1 selects the tab at arg1 and keeps only the first arg2 tabs. Message 2
				// rebuilds the tabs from a query of all locations. Message 3 restarts the
				// locations loader.
				switch (msg.what) {
					case 1:
						// TabHost raises no change event when the tab that is already current is
						// set again, so in that case onTabChanged is called directly when there is
						// no content yet or a refresh was forced.
						if (view.tabHost.getCurrentTab() != msg.arg1) {
							view.tabHost.setCurrentTab(msg.arg1);
						}
						else if (view.contentFragment == null || view.needsTabRefresh)
						{
							view.onTabChanged("tab_" + Integer.toString(msg.arg1));
						}
						// Trims the tabs left over from a wider earlier window, from the end down
						// to index arg2. For example, 5 tabs with arg2 = 3 removes indices 4 and
						// then 3. The map entry, tab indicator and content view are removed
						// together so that tag indices stay aligned with positions.
						if (msg.arg2 < view.tabHost.getTabWidget().getChildCount())
						{
							for (int i = view.tabHost.getTabWidget().getChildCount() - 1; i >= msg.arg2; i--)
							{
								view.tabInfos.remove("tab_" + Integer.toString(i));
								view.tabHost.getTabWidget().removeView(view.tabHost.getTabWidget().getChildTabViewAt(i));
								view.tabHost.getTabContentView().removeView(view.tabHost.getTabContentView().getChildAt(i));
							}
							view.tabHost.requestLayout();
							view.tabHost.invalidate();
						}
						break;

					case 2:
						Cursor crs = null;
						try
						{
							// This query is used to count every location and to build a first
							// window of tabs with reset=true, which reads names but no weather
							// columns.
							crs = view.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
							view.locationTotal = (crs != null) ? crs.getCount() : 0;
							view.needsTabRefresh = true;
							view.loadTabs(crs, true);
							// The listener is attached only after the tabs are built, so adding
							// tabs here does not reach onTabChanged. The actual selection comes
							// from the message 1 that loadTabs queues.
							view.tabHost.setOnTabChangedListener(view);
						}
						catch (Throwable tr) { WeatherApplication.logError("View_VerticalList", "ha", tr); }
						finally
						{
							if (crs != null) crs.close();
						}
						break;

					case 3:
						view.reloadTabs();
						break;
				}
			}
			catch (Throwable e) { WeatherApplication.logError("View_VerticalList", "ha", e); }
		}
	}
	
	
	private static final String TAG = "View_VerticalList";
	
	/**
	 * Keyed "tab_<position>", not by location. Each args bundle holds "location_id" (-1 for the
	 * More tab) and, after a non-reset load, "temp".
	 */
	private HashMap<String, TabInfo> tabInfos = null;
	private TabHost tabHost;
	/**
	 * Tab whose content is on screen. Setting it to null makes the next selectTab switch the
	 * fragment.
	 */
	private TabInfo selectedTab = null;
	TouchGestureListener gestureListener = null; 
	/**
	 * Number of tab slots, including the More tab when there is one. readTabCount recomputes it on
	 * create and on each applyBackground.
	 */
	private int maxTabs = 3;
	/**
	 * Makes the empty-list prompt and the LocationAdd launch happen once. A location delete
	 * re-arms it.
	 */
	private boolean showNoLocationsToast = true;
	/**
	 * When set, the next loadTabs forces a content refresh and clears it.
	 */
	private boolean refreshPending = false;
	/**
	 * Forces the next tab selection to reload the content even for the same tab.
	 */
	private boolean needsTabRefresh = false;
	/**
	 * Set by onBackPressed. The handler, onTabChanged, onLocationsLoaded and onRowClick then do
	 * nothing.
	 */
	private boolean finishing = false;
	private boolean showTemp = true;
	/**
	 * Location id at which the tab window starts; it is passed to the loader as "startid". -1
	 * means no start has been chosen yet.
	 */
	private int startLocationId = -1;
	/**
	 * Count of all locations, set by handler message 2. Windowing and the More tab apply only when
	 * it exceeds maxTabs.
	 */
	private int locationTotal = 0;
	/**
	 * Preference value read at creation. applyBackground compares it with the current preference
	 * and restarts the activity when they differ.
	 */
	boolean changeTabColors = true;
	public boolean resumed = false;
	
	private final TabHandler handler = new TabHandler(AppView_Tabs.this);
	
	/**
	 * The constructor keeps only the tag and the args bundle; the class and fragment parameters
	 * are not stored.
	 */
	private class TabInfo
	{
		public String tag = "";
		public Bundle args;
		
		TabInfo(String tag, Class<?> className, Bundle args, Fragment fragment)
		{
			this.tag = tag;
			this.args = args;
		}
	}
	
	
	/**
	 * Every tab gets an empty placeholder view. The tabs only act as a location selector, and the
	 * real content is loaded by selectTab through switchFragment.
	 */
	class TabViewFactory implements TabHost.TabContentFactory
	{
		private final Context mContext;
		public TabViewFactory(Context context)
		{
			mContext = context;
		}
		@Override
		public View createTabContent(String tag)
		{
			View v = new View(mContext);
			return v;
		}
	}
	
	
	/**
	 * Mutates the inherited loaderArgs bundle in place and returns it. A null direction removes
	 * "nextprev", so the loader gets a plain window of maxTabs rows starting at startLocationId;
	 * "NEXT" or "PREV" asks for the neighbouring window.
	 */
	private Bundle buildArgs(String dir)
	{
		if (loaderArgs == null) loaderArgs = new Bundle();
		if (dir != null)
			loaderArgs.putString("nextprev", dir);
		else
			loaderArgs.remove("nextprev");
		loaderArgs.putInt("startid", startLocationId);
		loaderArgs.putInt("nlocations", maxTabs);
		return loaderArgs;
	}
	
	
	/**
	 * Maps the screen size to an index into the default arrays: small 0, large 2, xlarge keeps 3,
	 * and any other size 1. A stored per-orientation preference string overrides the default. For
	 * example, a large screen in landscape with no stored value gives LANDSCAPE_DEFAULTS[2]. A
	 * stored value that is not numeric makes parseInt throw NumberFormatException.
	 */
	private static int readTabCount(Context ctx, SharedPreferences settings)
	{
		int szCategory = 3;
		int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(screenSize)
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				szCategory = 0;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				szCategory = 2;
				break;
			default:
				szCategory = 1;
				break;
		}
		int portraitCount = CustomViewOptions.TabLimits.Counts.PORTRAIT_DEFAULTS[szCategory];
		int landscapeCount = CustomViewOptions.TabLimits.Counts.LANDSCAPE_DEFAULTS[szCategory];
		int maxTabs =
				Integer.parseInt(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
						settings.getString("generic__TABTOP__p_tabs", Integer.toString(portraitCount)) :
						settings.getString("generic__TABTOP__l_tabs", Integer.toString(landscapeCount))
				);
		return maxTabs;
	}


	/**
	 * Descends at most 6 levels. At each level it returns the first ImageView (or TextView, when
	 * findImage is false) among the children. Otherwise it moves into the last ViewGroup child
	 * seen at that level. Each group it passes and the view it returns are made visible. It
	 * returns null when a level has no group child or the depth runs out.
	 */
	private View findChildView(ViewGroup parent, boolean findImage)
	{
		ViewGroup firstChild;
		View childView;
		int searchDepth = 6;
		do
		{
			firstChild = null;
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				childView = parent.getChildAt(i);
				if (findImage && childView != null && childView instanceof ImageView) {childView.setVisibility(View.VISIBLE); return childView;}
				else
				if (!findImage && childView != null && childView instanceof TextView) {childView.setVisibility(View.VISIBLE); return childView;}
				else
				if (childView instanceof ViewGroup) {childView.setVisibility(View.VISIBLE); firstChild = (ViewGroup)childView;}
			}
			if (firstChild == null)
				return null;
			parent = firstChild;
			searchDepth--;
		} while (searchDepth > 0);
		return null;
	}
	

	/**
	 * reset=true is used for the full "locations_all" cursor, where only names and ids are read.
	 * reset=false is used for loader cursors, which also supply temp, icon, description and source
	 * columns. The cursor is wrapped around at its end, so the window can continue past the last
	 * row.
	 */
	private void loadTabs(Cursor crs, boolean reset)
	{
		if (crs != null)
		{
			TabWidget othertabs;
			int i_nextLocationId;
			Bitmap b_WeatherIcon;
			String tab_Text;
			String s_sourceCredit;
			int newSource;
			String initTag;
			Bundle args;
			TabInfo existCTab;
			View tabWidget;
			ViewGroup vg_tab;
			ImageView iv_tab;
			TextView tv_tab;
			Drawable icon;
			TabHost.TabSpec tabSpec;
			int idx_selected = 0;
			int startId = -1;
			
			boolean tabSelected=false;
			
			crs.moveToFirst();
			// When windowing applies, places the cursor on the row whose id is startLocationId,
			// falling back to the default location and then to the first row. After a match, the
			// scan leaves the cursor on that row, so the tabs start there.
			if (reset && crs.getCount() != 0 && locationTotal > maxTabs)
			{
				if (startLocationId < 0 && appSettings.defaultLocation != -1) startLocationId = appSettings.defaultLocation;
				if (startLocationId >= 0)
				{
					boolean found = false;
					do
					{
						if (crs.getInt(crs.getColumnIndex("_id")) == startLocationId)
						{
							found = true;
							break;
						}
					} while (crs.moveToNext());
					if (!found)
					{
						crs.moveToFirst();
						startLocationId = crs.getInt(crs.getColumnIndex("_id"));
					}
				}
				else
					startLocationId = crs.getInt(crs.getColumnIndex("_id"));
			}
			int currentLocationId = appSettings.defaultLocation;
			if (crs.getCount() > 0)
			{
				WeatherApplication app = ((WeatherApplication)getApplication());
				WeatherSettings settings = app.getUpdater();
				// For example, 2 locations with maxTabs 3 give 2 tabs. 7 locations with maxTabs 3
				// give 3 tabs, the last one being "More (7)".
				int nItems = (locationTotal < maxTabs && crs.getCount() < maxTabs) ? crs.getCount() : maxTabs;
		        sourceName = "";
				for (int i = 0; i < nItems; i++)
				{
					// The last slot becomes the More tab only when there is more than one slot and
					// more locations than slots. Its location id is -1.
					if (i != 0 && i == nItems - 1 && locationTotal > maxTabs)
					{
						tab_Text = getResources().getString(R.string.text_More) + " (" + Integer.toString(locationTotal) + ")";
						i_nextLocationId = -1;
						b_WeatherIcon = null;
					}
					else
					{
						i_nextLocationId = crs.getInt(crs.getColumnIndex("_id"));
						// The first location of the window is remembered as startId for use when
						// the default location is not in the window. When windowing applies, it
						// also becomes the new startLocationId for paging.
						if (i == 0)
						{
							if (locationTotal > maxTabs)
								startLocationId = i_nextLocationId;
							startId = i_nextLocationId;
						}								
						// The tab holding the default location is the one to select. The header
						// temperature is filled only on non-reset loads and only when showTemp is
						// on; otherwise it is blanked.
						if (currentLocationId != -1 && i_nextLocationId == currentLocationId)
						{
							tabSelected = true;
							
							idx_selected = i;
							tv_tab = (TextView)findViewById(R.id.ab_tv_currtemp);
							if (tv_tab != null)
							{
								double v = 0;
								String vt = "";
								if (showTemp && ! reset)
								{
									v = crs.getDouble(crs.getColumnIndex("temp"));
									vt = WeatherFormatter.formatDayValue(settings, appSettings, v, WeatherFormatter.WeatherField.TEMP_CURRENT, true).toString();
								}
								tv_tab.setText(vt);
							}
						}
						b_WeatherIcon = null;
						tab_Text = crs.getString(crs.getColumnIndex("name"));
						// Keeps only the part of the name before the first comma.
						String[] tab_TextParts = tab_Text.split(",");
						if (tab_TextParts.length > 1)
							tab_Text = tab_TextParts[0];
						if (!reset)
						{
							// The temperature is appended to the label only when the stored value
							// is above 1.
							if (crs.getDouble(crs.getColumnIndex("temp")) > 1)
							{
								s_sourceCredit = WeatherFormatter.formatDayValue(settings, appSettings, crs.getDouble(crs.getColumnIndex("temp")), WeatherFormatter.WeatherField.TEMP_CURRENT, true).toString();
								tab_Text += "  " + s_sourceCredit;
							}
							icon = app.getCache().getIcon(DayPeriod.valueOf(crs.getString(crs.getColumnIndex("daynight"))), crs.getInt(crs.getColumnIndex("w_id")), location, appSettings.getIconFor(location));
							if (icon != null && icon instanceof BitmapDrawable)
								b_WeatherIcon = Bitmap.createScaledBitmap(((BitmapDrawable)icon).getBitmap(), (int)WeatherUnits.spToPixels(40f, this), (int)WeatherUnits.spToPixels(40f, this), true);
							newSource = crs.getInt(crs.getColumnIndex("source"));
							s_sourceCredit = WeatherFormatter.sourceCredit(newSource, true);
							// Collects the credit of each distinct source into the inherited
							// sourceName. For example, sources A, A, B give "A, B".
							if ((sourceName.length() == 0) || (sourceName.contains(s_sourceCredit) == false))
								sourceName += (sourceName.length() > 0 ? ", " : "") + s_sourceCredit;
							updatePoweredBy(app, this, newSource);
						}
					}
					initTag = "tab_" + Integer.toString(i);
					// create a new or update the existing tab spec
					existCTab = tabInfos.get(initTag);
					if (existCTab == null)
					{
						args = new Bundle();
						args.putInt("location_id", i_nextLocationId);
						if (! reset) args.putDouble("temp", crs.getDouble(crs.getColumnIndex("temp")));
						initTag = "tab_" + Integer.toString(i);
						existCTab = new TabInfo(initTag, CustomViewFragment.class, args, null);
						tabInfos.put(existCTab.tag, existCTab);
						
						// The new tab is taken as already shown only when content exists and no
						// tab was recorded yet.
						if (idx_selected == i && tabSelected && contentFragment != null && selectedTab == null) selectedTab = existCTab;
						
						// New tabs get their icon through the indicator. Reused tabs have their
						// icon replaced directly further down.
						tabSpec = (b_WeatherIcon != null)?
								tabHost.newTabSpec(initTag).setIndicator(tab_Text, new BitmapDrawable(getApplicationContext().getResources(), b_WeatherIcon)):
								tabHost.newTabSpec(initTag).setIndicator(tab_Text);
						addTab(this, tabHost, tabSpec, existCTab);
					}
					else
					{
						if (existCTab.args.getInt("location_id") != i_nextLocationId)
						{
							existCTab.args.putInt("location_id", i_nextLocationId);
							if (i == tabHost.getCurrentTab())
							{
								needsTabRefresh = true;
								selectedTab = null;
							}
						}
						if (! reset) existCTab.args.putDouble("temp", crs.getDouble(crs.getColumnIndex("temp")));
						initTag = "";
					}

					tabWidget = tabHost.getTabWidget().getChildAt(i);
					vg_tab = tabWidget != null && tabWidget instanceof ViewGroup ? (ViewGroup)tabWidget : null;
					iv_tab = null;
					tv_tab = null;
					// get the weather icon and text views
					if (vg_tab != null)
					{
						// Only newly added tab views get the 60sp height, the tag used by
						// onCreateContextMenu, and context menu registration.
						if (initTag.length() > 0)
						{
							vg_tab.getLayoutParams().height = (int)WeatherUnits.spToPixels(60f, this);
							vg_tab.setTag(initTag);
							registerForContextMenu(vg_tab);							
						}
						
						iv_tab = (ImageView)findChildView(vg_tab, true);
						if (iv_tab != null)
						{
							iv_tab.setVisibility(View.VISIBLE);
							if (initTag.length() == 0)
							{
								// Clears the old icon first, so a reused tab with no new bitmap
								// shows none.
								iv_tab.setImageResource(0);
								if (b_WeatherIcon != null)
								{
									iv_tab.setImageBitmap(b_WeatherIcon);
									if (!reset)
										iv_tab.setContentDescription(crs.getString(crs.getColumnIndex("w_desc")));
								}								
							}
						}
						tv_tab = (TextView)findChildView(vg_tab, false);
					}
					else
					if (tabWidget != null && tabWidget instanceof TextView) tv_tab = (TextView)tabWidget;
					if (tv_tab != null)
					{
						tv_tab.setTextSize(16);
						tv_tab.setText(tab_Text);
						// Text is recoloured only when tab colouring is on and either the API
						// level is 11 or higher or the background theme is "HOME".
						if (changeTabColors && (Build.VERSION.SDK_INT >= 11 || "HOME".equals(appSettings.backgroundTheme)))
							tv_tab.setTextColor(appSettings.colorAppText);
						if (tv_tab.getTypeface() == null || tv_tab.getTypeface() != app.getHelper().getTypeface())
							tv_tab.setTypeface(app.getHelper().getTypeface());
					}
					// Wraps the cursor to its first row. For example, with five locations and a
					// window starting at the last row, the second tab shows the first row.
					if (!crs.moveToNext()) crs.moveToFirst();
				}
				// No tab holds the default location. The first location of the window becomes the
				// default, the header temperature comes from tab_0's stored temp (shown only above
				// 10), and the first tab is selected.
				if (!tabSelected)
				{
					appSettings.setDefaultLocation(this, startId);						
					tv_tab = (TextView)findViewById(R.id.ab_tv_currtemp);
					if (tv_tab != null)
					{
						existCTab = tabInfos.get("tab_" + Integer.toString(0));
						if (existCTab != null && existCTab.args != null && existCTab.args.containsKey("temp"))
						{
							double v = existCTab.args.getDouble("temp", 0);
							String vt = "";
							if (showTemp && v > 10)
							{
								vt = WeatherFormatter.formatDayValue(settings, appSettings, v, WeatherFormatter.WeatherField.TEMP_CURRENT, true).toString();
							}
							tv_tab.setText(vt);
						}
					}
					idx_selected = 0;
				}
				else
				if (currentLocationId != appSettings.defaultLocation)
					appSettings.setDefaultLocation(this, currentLocationId);
				// Forcing the refresh makes message 1 call onTabChanged even when the target tab
				// is already current.
				if (!tabSelected || refreshPending)
				{
					refreshPending = false;
					needsTabRefresh = true;
				}
				// The selection is queued with arg1 as the tab to select and arg2 = nItems as the
				// number of tabs to keep. It runs after this pass on the handler's looper.
				Message msg = handler.obtainMessage(1, idx_selected, nItems);
				handler.sendMessage(msg);
				othertabs = (TabWidget)findViewById(android.R.id.tabs);
				if (othertabs != null) othertabs.setVisibility(View.VISIBLE);

			}
			else
			{
				// With no locations, the tabs and map are dropped together. The first time, the
				// user is sent to LocationAdd with request code 1; onActivityResult finishes the
				// activity if that is cancelled and there are still no locations.
				othertabs = (TabWidget)findViewById(android.R.id.tabs);
				if (othertabs != null) othertabs.setVisibility(View.GONE);
				tabHost.clearAllTabs();
				tabInfos.clear();
				if (showNoLocationsToast)
				{
					Toast.makeText(this, getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(this, LocationAdd.class);
					startActivityForResult(intent, 1);
					showNoLocationsToast = false;
				}
			}
		}
	}
	
	
	/**
	 * Loader results go through with reset=false, so the weather columns are read.
	 */
	@Override
	protected void onLocationsLoaded(Cursor crs)
	{
		if (!finishing)
		{
			loadTabs(crs, false);
		}
	}
	
	
	protected void onCursorReset(Cursor crs)
	{
	}
	
	
	/**
	 * The tabs carry the current weather of each place, so the extended-info loader is not used.
	 */
	@Override
	protected void onExtendedInfoLoaded(Cursor crs)
	{
	}
	
	
	/**
	 * Updates the header temperature and makes the tab's location the default location. Content is
	 * switched when performNow is set, when there is no content, or when the tab differs from
	 * selectedTab; a change of location alone also switches the content. Every caller in this
	 * class passes performNow true, so the fragment is always switched and needsTabRefresh
	 * cleared.
	 */
	private void selectTab(String tag, boolean autoscroll, boolean performNow)
	{
		double v;
		TextView tv_tab;
		boolean locationChanged = false;
		TabInfo existCTab = tabInfos.get(tag);
		if (existCTab != null && existCTab.args != null)
		{
			tv_tab = (TextView)findViewById(R.id.ab_tv_currtemp);
			if (tv_tab != null)
			{
				String vt = "";
				v = existCTab.args.getDouble("temp", 0);
				if (showTemp && v > 10)
					vt = WeatherFormatter.formatDayValue(((WeatherApplication)getApplication()).getUpdater(), appSettings, v, WeatherFormatter.WeatherField.TEMP_CURRENT, true).toString();
				tv_tab.setText(vt);
			}
			if (appSettings.defaultLocation != existCTab.args.getInt("location_id"))
			{
				appSettings.setDefaultLocation(this, existCTab.args.getInt("location_id"));
				locationChanged = true;
			}
		}
		if (performNow || contentFragment == null || selectedTab != existCTab || needsTabRefresh || locationChanged)
		{
			if (performNow || contentFragment == null || (existCTab != null && existCTab.args != null && selectedTab != existCTab))
			{
				switchFragment(this, autoscroll, locationChanged);
				selectedTab = existCTab;
			}
			needsTabRefresh = false;
		}
	}
	
	
	/**
	 * Autoscroll is requested only for the WEATHER_EXT_VERTICAL view. An empty map is logged and
	 * ignored.
	 */
	@Override
	public void onTabChanged(String tag)
	{
		try
		{
			if (tabInfos.isEmpty())
			{
				WeatherApplication.logError(TAG, "mti_e", null);
				return;
			}
			if (!finishing)
				selectTab(tag, viewType.equals(ViewType.WEATHER_EXT_VERTICAL), true);
		} catch (Throwable e)
		{
			WeatherApplication.logError(TAG, "otc", e);
		}
	}
	
	
	/**
	 * Reloads the current window of tabs with a fresh locations query, no paging direction.
	 */
	private void reloadTabs()
	{
		getSupportLoaderManager().restartLoader(locationsLoaderId, buildArgs(null), this);
	}
	
	
	/**
	 * Each tab's content is a fresh blank View from TabViewFactory.
	 */
	private static void addTab(AppView_Tabs activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo info)
	{
		tabSpec.setContent(activity.new TabViewFactory(activity));
		tabHost.addTab(tabSpec);
	}	
	
	
	/**
	 * When the locations loader is reset, the tabs and the map are cleared together so that tag
	 * indices stay in step with positions.
	 */
	@Override
	protected void resetLoader(int loaderId)
	{
		try
		{
			if (loaderId == AppView_Tabs.this.locationsLoaderId)
			{
				tabInfos.clear();
				tabHost.clearAllTabs();
			}
		}
		catch (Throwable ex)
		{
			WeatherApplication.logError(TAG, "rl", ex);
		}
	}

	
	/**
	 * Runs on each onResumeFragments. It re-reads the preferences, recomputes maxTabs and, when
	 * the TabHost has no current tab, sets it up and queues message 2 to rebuild the tabs. Once
	 * tabs exist, the current tab is at least 0, so a resume does not rebuild them. A change to
	 * the tab colour preference instead restarts through StartUP with the current location and
	 * finishes this activity.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void applyBackground()
	{
		super.applyBackground();
		SharedPreferences preferences = getSharedPreferences("galvivex.aleph.weather_preferences", Activity.MODE_PRIVATE);
		boolean refresh = true;
		// Local copy; the field keeps the value from creation so the two can be compared below.
		boolean changeTabColors = preferences.getBoolean("prefs_change_tab_colors", true);
		showTemp = preferences.getBoolean("prefs_selector_show_temp", true);
		if (changeTabColors != this.changeTabColors)
		{
			Intent intStartup = new Intent(getApplication(), StartUP.class);
			intStartup.putExtra("location_id", appSettings.defaultLocation);
			startActivity(intStartup);
			finish();
			return;
		}
		maxTabs = readTabCount(this, preferences);
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		if (tabHost != null)
		{
			tabHost.setBackgroundResource(0);
		}
		if (tabHost != null && (tabHost.getTabWidget() == null || tabHost.getCurrentTab() == -1))
		{
			tabHost.setup();
		}
		else refresh = false;
		if (changeTabColors && Build.VERSION.SDK_INT >= 11)
		{
			TabWidget tw = (TabWidget)findViewById(android.R.id.tabs);
			if (tw != null) tw.setBackgroundColor(Color.TRANSPARENT);
		}
		if (refresh)
		{
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * tabInfos must exist before any loadTabs or handler message runs. The start state comes from
	 * the saved bundle or, on a fresh start, from the intent extras. A missing or unknown
	 * "content_type" makes valueOf throw, and the view falls back to WEATHER_VERTICAL_LIST.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tabInfos = new HashMap<>();
		SharedPreferences preferences = getSharedPreferences("galvivex.aleph.weather_preferences", Activity.MODE_PRIVATE);
		changeTabColors = preferences.getBoolean("prefs_change_tab_colors", true);
		showTemp = preferences.getBoolean("prefs_selector_show_temp", true);
		maxTabs = readTabCount(this, preferences);
		int initialLocationId = -1;
		if (savedInstanceState != null)
		{
			initialLocationId = savedInstanceState.getInt("vvl_location_id", appSettings.defaultLocation);
			this.startLocationId = savedInstanceState.getInt("vvl_start_location_id", appSettings.defaultLocation);
			try
			{
				viewType = ViewType.valueOf(savedInstanceState.getString("content_type"));
			} catch (Throwable tr)
			{
				viewType = ViewType.WEATHER_VERTICAL_LIST;
			}
			contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment");
		}
		else
		{
			// A fresh start forces the first selection to load content even if the tab is already
			// current.
			needsTabRefresh = true;
			Bundle arguments = getIntent() != null ? getIntent().getExtras() : null;
			if (arguments != null)
			{
				initialLocationId = arguments.getInt("location_id", appSettings.defaultLocation);
				try
				{
					viewType = ViewType.valueOf(arguments.getString("content_type"));
				} catch (Throwable tr)
				{
					viewType = ViewType.WEATHER_VERTICAL_LIST;
				}
				this.startLocationId = initialLocationId;
				pendingLatitude = arguments.getDouble("place_lat", -1);
				pendingLongitude = arguments.getDouble("place_lon", -1);
			}
		}
		// The requested location becomes the default location before the layout and tabs are
		// built, so loadTabs selects its tab.
		if (initialLocationId != -1)
		{
			appSettings.setDefaultLocation(this, initialLocationId);
		}		
		setContentView(R.layout.appview_toptabs);
		super.setupButtons();
		
		// hide map tab
		if (findViewById(R.id.menu_iv_map) != null)
			findViewById(R.id.menu_iv_map).setVisibility(View.GONE);
		if (findViewById(R.id.menu_ll_map) != null)
			findViewById(R.id.menu_ll_map).setVisibility(View.GONE);
			
		View layout = findViewById(R.id.vvl_ll_all);
		if (layout != null)
		{
			gestureListener = new TouchGestureListener(getApplicationContext(), this);
			layout.setOnTouchListener(gestureListener);
		}

		try
		{
			tabHost = (TabHost)findViewById(android.R.id.tabhost);
			// Must run before any tab is added. A setup here leaves the current tab at -1, which
			// makes applyBackground queue the tab build on the first resume.
			if (tabHost.getTabWidget() == null || tabHost.getCurrentTab() == -1) tabHost.setup();
		} catch (Throwable tr)
		{
			WeatherApplication.logError(TAG, "cs", tr);
		}
	}
	

	/**
	 * Removes the current content fragment, makes the clicked location both the window start and
	 * the default location, switches to the vertical list, and restarts the loader. The new cursor
	 * arrives in onLocationsLoaded. Returns true only when all of this ran without error.
	 */
	@Override
	public boolean onRowClick(int position, String name, long id, DBContentProvider.InfoType infoType, boolean forceClose)
	{
		try
		{
			if (finishing) return false;
			highlightMenu(R.id.menu_ll_list);
			try
			{
				if (contentFragment != null)
				{
					getSupportFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
					contentFragment = null;
				}
			} catch (Throwable e2)
			{
				WeatherApplication.logError(TAG, "rc", e2);
			}
			startLocationId = (int)id;
			appSettings.setDefaultLocation(this, (int)id);
			viewType = ViewType.WEATHER_VERTICAL_LIST;
			getSupportLoaderManager().restartLoader(locationsLoaderId, buildArgs(null), this);
			return true;
		} catch (Throwable tr)
		{
			WeatherApplication.logError(TAG, "rc2", tr);
		}
		return false;
	}


	@Override
	public boolean onItemClick(View view, int position)
	{
		return false;
	}


	@Override
	public boolean onItemLongClick2(View view, int position)
	{
		return false;
	}
	
	
	/**
	 * A CustomViewFragment gets the first chance, shifting its date with shiftDate(!forward); if
	 * that reports true, nothing else happens. With windowing or a single tab, moving forward from
	 * the last location tab (just before More) or backward from tab 0 pages the window through the
	 * loader. Otherwise the selection cycles: 3 tabs, current 2, forward gives 0.
	 */
	public void moveTab(boolean forward)
	{
		boolean b1 = false;
		try
		{
			if (contentFragment != null && contentFragment instanceof CustomViewFragment) b1 = ((CustomViewFragment)contentFragment).shiftDate(!forward);
		}
		catch (Throwable e) { WeatherApplication.logError(TAG, "lr_f", e); }
		if (!b1) try
		{
			int nextTab = 0;
			int currTab = tabHost.getCurrentTab();
			if (maxTabs == 1 || locationTotal > maxTabs)
			{
				if (forward && (maxTabs == 1 || currTab == tabHost.getTabWidget().getChildCount() - 2))
				{
					getSupportLoaderManager().restartLoader(locationsLoaderId, buildArgs("NEXT"), this);
					b1 = true;
				}
				if (!forward && (maxTabs == 1 || currTab == 0))
				{
					getSupportLoaderManager().restartLoader(locationsLoaderId, buildArgs("PREV"), this);
					b1 = true;
				}
			}
			if (!b1)
			{
				if (forward)
					nextTab = (currTab == tabHost.getTabWidget().getChildCount()-1) ? 0 :  currTab+1;
				else
					nextTab = (currTab == 0) ? tabHost.getTabWidget().getChildCount()-1 : currTab-1;
				// arg2 equals the current tab count, so message 1 trims nothing.
				Message msg = handler.obtainMessage(1, nextTab, tabHost.getTabWidget().getChildCount());
				handler.sendMessage(msg);
			}
		}
		catch (Throwable e)
		{
			WeatherApplication.logError(TAG, "leftright", e);
		}
	}
	

	/**
	 * The forward move is bound to this listener event.
	 */
	@Override
	public boolean onLongClick2(View view)
	{
		moveTab(true);
		return true;
	}
	
	
	/**
	 * The backward move is bound to this listener event.
	 */
	@Override
	public boolean onFocus(View view)
	{
		moveTab(false);
		return true;
	}
	
	
	@Override
	public boolean onHover(View view)
	{
		return false;
	}
	
	
	@Override
	public boolean onDrag(View view)
	{
		return false;
	}
	
	
	@Override
	public boolean onClick2(View view)
	{
		return false;
	}


	/**
	 * Returns the listener created in onCreate; it is null when the layout had no vvl_ll_all view.
	 */
	@Override
	public TouchGestureListener getOverlay()
	{
		return gestureListener;
	}
	
	
	/**
	 * If the fragment resume throws, the activity restarts through StartUP and finishes. Otherwise
	 * applyBackground runs, which may queue the tab build. resumed ends up true on every path.
	 */
	@Override
	protected void onResumeFragments()
	{
		try
		{
			super.onResumeFragments();
		} catch (Throwable e)
		{
			try
			{
				Intent intStartup = new Intent(getBaseContext(), StartUP.class);
				intStartup.putExtra("location_id", appSettings.defaultLocation);
				startActivity(intStartup);
				finish();
			} catch (Throwable e2)
			{
				WeatherApplication.logError(TAG, "rf0", e2);
				resumed = true;
				return;
			}
		}
		try
		{
			buildArgs(null);
			applyBackground();
		} catch (Throwable tr)
		{
			WeatherApplication.logError(TAG, "rf0", tr);
		}
		resumed = true;
	}
	

	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
			setupMenuClicks();
		} catch (Throwable e)
		{
			WeatherApplication.logError(TAG, "st", e);
		}
	}
	

	/**
	 * Discards queued tab selections, trims and rebuilds, so none of them runs while the activity
	 * is paused.
	 */
	@Override
	public void onPause()
	{
		resumed = false;
		try
		{
			handler.removeCallbacksAndMessages(null);
		}
		catch (Throwable tr) { WeatherApplication.logError(TAG, "pa0", tr); }
		try
		{
			super.onPause();
		} catch (Throwable e2)
		{
			WeatherApplication.logError(TAG, "pae", e2);
		}
	}


	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
		} catch (Throwable e)
		{
			WeatherApplication.logError(TAG, "de", e);
		}
	}
	
	
	/**
	 * The location, window start, view type and content fragment are written under the keys that
	 * onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			if (tabHost != null) outState.putInt("selected_tab", tabHost.getCurrentTab());
			outState.putInt("vvl_location_id", appSettings.defaultLocation);
			outState.putInt("vvl_start_location_id", this.startLocationId);
			outState.putString("content_type", viewType.name());
			if (contentFragment != null) getSupportFragmentManager().putFragment(outState, "inner_fragment", contentFragment);
			super.onSaveInstanceState(outState);
		} catch (IllegalStateException tri)
		{
			WeatherApplication.logError(TAG, "ss_i", tri);
		} catch (Throwable ts)
		{
			WeatherApplication.logError(TAG, "ss2", ts);
		}
	}


	/**
	 * Paints the entry whose id matches with the selector colour and resets the others to colour
	 * 0, which is transparent.
	 */
	private void highlightMenu(int menuId)
	{
		View ll = findViewById(R.id.menu_ll_currinfo);
		if (ll != null)
			ll.setBackgroundColor(menuId == ll.getId() ? appSettings.colorAppSelector : 0);
		ll = findViewById(R.id.menu_ll_places);
		if (ll != null)
			ll.setBackgroundColor(menuId == ll.getId() ? appSettings.colorAppSelector : 0);
		ll = findViewById(R.id.menu_ll_list);
		if (ll != null)
			ll.setBackgroundColor(menuId == ll.getId() ? appSettings.colorAppSelector : 0);
		ll = findViewById(R.id.menu_ll_compare);
		if (ll != null)
			ll.setBackgroundColor(menuId == ll.getId() ? appSettings.colorAppSelector : 0);
		ll = findViewById(R.id.menu_ll_map);
		if (ll != null)
			ll.setBackgroundColor(menuId == ll.getId() ? appSettings.colorAppSelector : 0);
		ll = findViewById(R.id.menu_ll_charts);
		if (ll != null)
			ll.setBackgroundColor(menuId == ll.getId() ? appSettings.colorAppSelector : 0);
	}


	/**
	 * Each bottom menu entry sets viewType and re-applies the selected tab so that the content is
	 * rebuilt in the new view. Current info and places call selectTab directly (with autoscroll on
	 * and off), while the others go through onTabChanged. A long press stores the entry as the
	 * home view.
	 */
	private void setupMenuClicks()
	{
		View layout;
		TextView tv;
		layout = findViewById(R.id.menu_ll_currinfo);
		if (layout != null)
		{
			tv = (TextView)findViewById(R.id.menu_tv_currinfo);
			if (tv != null) tv.setTextColor(appSettings.colorAppText);
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_EXT_VERTICAL;
					if (selectedTab != null && !tabInfos.isEmpty())
						selectTab(selectedTab.tag, true, true);
				}
			});
			layout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					appSettings.setHomeView(AppView_Tabs.this, ViewType.WEATHER_EXT_VERTICAL.name());
					return false;
				}
			});
		}
		layout = findViewById(R.id.menu_ll_places);
		if (layout != null)
		{
			tv = (TextView)findViewById(R.id.menu_tv_places);
			if (tv != null) tv.setTextColor(appSettings.colorAppText);
			layout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_LOCATIONS_LIST;
					if (selectedTab != null && !tabInfos.isEmpty())
						selectTab(selectedTab.tag, false, true);
				}
			});
		}
		layout = findViewById(R.id.menu_ll_list);
		if (layout != null)
		{
			tv = (TextView)findViewById(R.id.menu_tv_list);
			if (tv != null) tv.setTextColor(appSettings.colorAppText);
			layout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_VERTICAL_LIST;
					if (selectedTab != null && !tabInfos.isEmpty())
						onTabChanged(selectedTab.tag);
				}
			});
			layout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					appSettings.setHomeView(AppView_Tabs.this, ViewType.WEATHER_VERTICAL_LIST.name());
					return false;
				}
			});
		}
		layout = findViewById(R.id.menu_ll_compare);
		if (layout != null)
		{
			tv = (TextView)findViewById(R.id.menu_tv_compare);
			if (tv != null) tv.setTextColor(appSettings.colorAppText);
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_COMPARE_TABLE;
					if (selectedTab != null && !tabInfos.isEmpty())
						onTabChanged(selectedTab.tag);
				}
			});
			layout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					appSettings.setHomeView(AppView_Tabs.this, ViewType.WEATHER_COMPARE_TABLE.name());
					return false;
				}
			});
		}
		layout = findViewById(R.id.menu_ll_map);
		if (layout != null)
		{
			tv = (TextView)findViewById(R.id.menu_tv_map);
			if (tv != null) tv.setTextColor(appSettings.colorAppText);
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_MAP;
					if (selectedTab != null && !tabInfos.isEmpty())
						onTabChanged(selectedTab.tag);
				}
			});
			layout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					appSettings.setHomeView(AppView_Tabs.this, ViewType.WEATHER_MAP.name());
					return false;
				}
			});
		}
		layout = findViewById(R.id.menu_ll_charts);
		if (layout != null)
		{
			tv = (TextView)findViewById(R.id.menu_tv_charts);
			if (tv != null) tv.setTextColor(appSettings.colorAppText);
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					highlightMenu(v.getId());
					viewType = ViewType.WEATHER_METEOGRAM;
					if (selectedTab != null && !tabInfos.isEmpty())
						onTabChanged(selectedTab.tag);
				}
			});
			layout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					appSettings.setHomeView(AppView_Tabs.this, ViewType.WEATHER_METEOGRAM.name());
					return false;
				}
			});
		}
		
		// Maps the current viewType to its menu entry. Any type not tested here highlights the
		// list entry.
		highlightMenu(
			!viewType.equals(ViewType.WEATHER_EXT_VERTICAL) ? 
				(viewType.equals(ViewType.WEATHER_METEOGRAM) ?
					R.id.menu_ll_charts : (viewType.equals(ViewType.WEATHER_MAP) ?
						R.id.menu_ll_map : (viewType.equals(ViewType.WEATHER_COMPARE_TABLE) ?
							R.id.menu_ll_compare : (viewType.equals(ViewType.WEATHER_LOCATIONS_LIST) ?
								R.id.menu_ll_places : R.id.menu_ll_list)
						)
					)
				)
				: R.id.menu_ll_currinfo
		);
	}

	
	/**
	 * Only tab views registered in loadTabs reach this. Their "tab_<i>" tag finds the TabInfo, and
	 * the location id travels as the menu group id. The More tab, whose id is -1, gets only the
	 * "new location" item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		try
		{
			menu.setHeaderTitle(getString(R.string.text_Select_action));
			String tag = (String)v.getTag();
			TabInfo info = tabInfos.get(tag);
			if (info == null || info.args == null) return;
			menu.add(info.args.getInt("location_id", -1), 1, 0, R.string.header_location_new); 
			if (info.args.getInt("location_id", -1) != -1)
			{
				menu.add(info.args.getInt("location_id", -1), 2, 0, R.string.header_location_edit); 
				menu.add(info.args.getInt("location_id", -1), 3, 0, R.string.header_location_del);
			}
		}
		catch (Throwable e)
		{
			WeatherApplication.logError(TAG, "ccm", e);
		}
	}
	

	/**
	 * Item ids 1, 2 and 3 are add, edit and delete. Each one forces a refresh, so the next load
	 * re-selects and reloads the content. The delete runs at once through the content provider and
	 * re-arms the empty-list prompt. If the deleted location was the default, selectedTab is
	 * cleared.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case 1:
				intent = new Intent(this, LocationAdd.class);
				startActivityForResult(intent, 1);
				needsTabRefresh = true;
				return true;
			case 2:
				intent = new Intent(this, LocationEdit.class);
				intent.putExtra("location_id", item.getGroupId());
				startActivityForResult(intent, 1);
				needsTabRefresh = true;
				return true;
			case 3:
				String[] params = new String[1];
				params[0] = Integer.toString(item.getGroupId());
				getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "location_delete"), "a=?", params);
				needsTabRefresh = true;
				showNoLocationsToast = true;
				if (item.getGroupId() == appSettings.defaultLocation)
					selectedTab = null;
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	
	/**
	 * Request code 1 comes from LocationAdd and LocationEdit. Cancelling with no locations left
	 * finishes the activity. A successful result with a "location_id" makes the next tab window
	 * start at that location.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			int newLocationId;
			switch (requestCode)
			{
				case 1:
					switch (resultCode)
					{
						case Activity.RESULT_CANCELED:
							Cursor crs = null;
							try
							{
								crs = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), new String[] {"_id"}, null, null, null);
								if (crs == null || crs.moveToFirst() == false)
								{
									finish();
								}
							} finally
							{
								if (crs != null) crs.close();
							}
							break;
						case Activity.RESULT_OK:
							if (data != null)
							{
								newLocationId = data.getIntExtra("location_id", -1);
								if (newLocationId != -1)
									startLocationId = newLocationId;
							}
							needsTabRefresh = true;
							break;
					}
			}
		} catch (Throwable e)
		{
			WeatherApplication.logError(TAG, "onar=" + Integer.toString(requestCode), e);
		}
	}
	
	
	/**
	 * An open CustomViewFragment may consume the back press through goBack. Otherwise finishing is
	 * set before finish, so queued messages and callbacks stop acting on the activity.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			if (contentFragment != null && contentFragment instanceof CustomViewFragment)
			{
				if (((CustomViewFragment)contentFragment).goBack())
					return;
			}
		} catch (Throwable tr)
		{
			WeatherApplication.logError(TAG, "ob", tr);
		}
		finishing = true;
		try
		{
			finish();
		} catch (Throwable tr)
		{
			WeatherApplication.logError(TAG, "fb", tr);
		}
		super.onBackPressed();
	}


	/**
	 * Tells the locations list that no row has to stay selected.
	 */
	@Override
	public boolean isSelectionNeeded()
	{
		return false;
	}

	
	/**
	 * Id 0 opens the view options for the default location in TAB_TOP mode and forces a content
	 * refresh for when the user returns. Id 3 opens the help page chosen by viewType: vertical
	 * list, compare table, or otherwise the chart page.
	 */
	@Override
	protected void onMenuItemSelected(DialogInterface dialog, int id)
	{
		Intent intent;
		switch (id)
		{
			case 0:
				needsTabRefresh = true;
				intent = new Intent(getBaseContext(), CustomViewOptions.class);
				intent.putExtra("location_id", appSettings.defaultLocation);
				intent.putExtra("view_type", CustomViewFragment.PanelMode.TAB_TOP.name());
				intent.putExtra("sub_types", new String[] {CustomViewFragment.FrameType.MIX_FRAME.name(), viewType.name()});
				startActivity(intent);
				break;
			case 3:
				intent = new Intent(getBaseContext(), ViewHelp.class);
				intent.putExtra("link", viewType == ViewType.WEATHER_VERTICAL_LIST ? "vl_desc.html" : (viewType == ViewType.WEATHER_COMPARE_TABLE ? "cv_desc.html" : "chart_daily_hourly.html"));
				startActivity(intent);
				break;
		}
	}
}
