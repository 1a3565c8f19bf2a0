/*
 * Shows forecasts from several weather providers side by side in a table, with one row per
 * forecast time and one column per provider after a leading time column. setupTable reads the
 * enabled providers and display preferences and gives each provider a loader id and a column
 * colour. onResume then starts one CursorLoader per provider, and each finished cursor goes
 * through handleCursor to populateTable, which merges its rows into the shared table by time.
 * Content changes, setIndex and setTimestamp post message 1 to DataRefreshHandler, which restarts
 * every loader. Clicks on cells update the highlighted cell and are passed to the parent
 * fragment's RowClickCallback.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.other.TwoDScrollView;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Fragment implementing a compare table view
 * 
 */
public class CompareTableFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ItemHolder {
	private final static String TAG = "MeteoCompareTable";
	/**
	 * Refresh requests arrive here as message code 1, the only code handled; the handler reaches
	 * the fragment only through a weak reference.
	 */
	private final DataRefreshHandler handler = new DataRefreshHandler(this);
	/**
	 * Set in onResume from the SelectionProvider; when false, selectRow still records the row but
	 * draws no highlight.
	 */
	boolean selectionActive = false;
	/**
	 * In daily compact mode a short click on a provider cell highlights the time cell of the row
	 * (column 0) instead of the clicked cell.
	 */
	boolean compactMode = false;
	/**
	 * The activity's id source, used for row ids, loader ids and timeViewId.
	 */
	CountProvider idGenerator = null;
	RowClickCallback rowClickCallback = null;
	SelectionProvider selectionProvider = null;
	private AppSettings theme;
	/**
	 * Child index inside a TableRow: 0 is the time cell and k >= 1 is the cell of provider
	 * sourceNames[k - 1].
	 */
	private int selectedColumn = 0;
	private DBContentProvider.InfoType infoType = DBContentProvider.InfoType.DAY_DAILY;
	private Place locationInfo = null;
	/**
	 * Provider enum names in column order; entry i matches loaderIds[i], rowColors[i] and table
	 * column i + 1.
	 */
	private String[] sourceNames = null;
	private boolean showProbabilities = false;
	private List<String> compareElems;
	private Station iconSet;
	private long lastSettingsStamp = 0;
	private long lastThemeStamp = 0;
	/**
	 * Set when a change arrives while paused or too soon after the last refresh, when the compare
	 * elements change, or when settings or theme stamps differ; onResume then restarts the loaders
	 * instead of only initialising them.
	 */
	private boolean reloadPending = false;
	private boolean resumed = false;
	private int locationId = -1;
	/**
	 * Start of the queried time range, read by onCreateLoader when a loader is created or
	 * restarted.
	 */
	private long dateMs = 0;
	/**
	 * Child index of the selected row in the table; starts at 0 for daily data and -1 for hourly
	 * data.
	 */
	private int selectedPos = -1;
	/**
	 * Vertical scroll offset applied in setupTable only when it is not negative.
	 */
	private int scrollPos;
	private int[] loaderIds;
	/**
	 * One id shared by the time TextView of every row, so any row's time cell can be found with
	 * findViewById.
	 */
	private int timeViewId;
	private int[] rowColors;
	private TouchGestureListener touchListener;
	private ChangeObserver contentObserver = null;
	private WeatherApplication app;

	private static class DataRefreshHandler extends Handler {
		private final WeakReference<CompareTableFragment> mTarget;

		public DataRefreshHandler(CompareTableFragment context) {
			mTarget = new WeakReference<CompareTableFragment>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops the request once the fragment has been collected or is being removed.
			CompareTableFragment target = mTarget.get();
			if (target == null || target.isRemoving()) {
				return;
			} else if (msg.what == 1) {
				// refresh View
				View v;
				if ((v = target.getView()) == null) {
					return;
				}

				int[] ids;
				if (target.loaderIds == null) {
					return;
				}
				ids = target.loaderIds;
				int len = ids.length;
				// With fewer than two loaders, the provider list and loader ids are rebuilt from
				// preferences without touching the observer; len keeps the old count so that a
				// changed count can be seen below.
				if (len < 2) {
					target.setupTable(false);
				}
				int len1 = target.loaderIds.length;
				// Rows are merged by time, so an hourly table, an empty loader list, or a loader
				// count changed by setupTable clears the old rows first rather than leaving stale
				// cells behind.
				if (target.infoType == DBContentProvider.InfoType.TIME_HOURLY || len == 0 || len != len1) {
					// Clear table
					if (v != null) {
						TableLayout tl = (TableLayout) v.findViewById(R.id.mct_tl_table);
						if (tl != null) {
							tl.removeAllViews();
						}
					}
				}
				// Restarting makes onCreateLoader run again with the current locationId, dateMs
				// and provider names.
				try {
					for (int i = 0; i < target.loaderIds.length; i++) {
						target.getLoaderManager().restartLoader(target.loaderIds[i], null, target);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Implemented by the parent fragment, as required in onAttach.
	 */
	public interface RowClickCallback {
		/**
		 * Callback interface to handle click on a cell of the compare table
		 * 
		 * @param yoff
		 *            Y-offset of the scroll view
		 * @param itemTag
		 *            Tag of the fragment
		 * @param itemTime
		 *            The time associated to the clicked row
		 * @param infoType
		 *            The content type (daily vs hourly)
		 * @param longClick
		 *            Whether the clicks comes from a long click
		 * @param providerName
		 *            The value of {@link WeatherProvider} this was clicked from
		 */
		boolean onItemClick(int yoff, String itemTag, long itemTime, DBContentProvider.InfoType infoType,
				boolean longClick,String providerName);
	}

	/**
	 * Implemented by the parent fragment and read on every onResume.
	 */
	public interface SelectionProvider {

		boolean isSelectionNeeded();

		boolean isCompactMode();
	}

	/**
	 * Registered in setupTable on the weather_daily URI and its descendants. Because no Handler is
	 * passed, onChange runs off the main thread, so it only posts to the fragment's handler.
	 */
	private class ChangeObserver extends ContentObserver {
		private volatile long lastUpdate = 0;

		public ChangeObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Refresh at most once per second, otherwise reload on next resume
			if (resumed && !handler.hasMessages(1) && System.currentTimeMillis() - lastUpdate > 1000) {
				lastUpdate = System.currentTimeMillis();
				Message m = handler.obtainMessage(1);
				handler.sendMessage(m);
			} else {
				reloadPending = true;
			}
		}
	}

	/**
	 * Tags have the form id__column__ms, as written by buildViewTag, and the time is the text
	 * after the last "__". For example, "17__2__3600000" gives 3600000. A null view, a missing tag
	 * or a tag without the separator gives 0, which callers treat as "no row".
	 */
	private long parseRowTime(View v) {
		long time = 0;
		if (v == null || v.getTag() == null) {
			return time;
		}
		String tag = (String) v.getTag();
		int last = tag.lastIndexOf("__");
		if (last != -1) {
			time = Long.parseLong(tag.substring(last + 2));
		}
		return time;
	}

	/**
	 * The time part is kept as the exact string used when the row was built, so findViewWithTag in
	 * populateTable matches only with the same ms text.
	 */
	private String buildViewTag(int id, int pos, String ms) {
		return Integer.toString(id) + "__" + Integer.toString(pos) + "__" + ms;
	}

	/**
	 * Create a new instance of CompareTableFragment, providing date timestamp
	 * as an argument.
	 * 
	 * @param type
	 *            Ordinal of {@link DBContentProvider.InfoType}, -1 for daily
	 * @param scrollPos
	 *            Initial scroll position, stored only when not negative
	 */
	public static CompareTableFragment newInstance(int locationId, long dateToShowMs, int type, int scrollPos) {
		CompareTableFragment f = new CompareTableFragment();
		// Supply input value as an argument.
		Bundle args = new Bundle();
		args.putInt("location_id", locationId);
		// A date of 0 means the current time.
		args.putLong("date_ms", dateToShowMs == 0 ? System.currentTimeMillis() : dateToShowMs);
		// The ordinal is checked in onCreate, and an out-of-range value falls back to daily.
		args.putInt("info_type_id", type == -1 ? DBContentProvider.InfoType.DAY_DAILY.ordinal() : type);
		// When no scroll position is stored but arguments exist, onCreate reads 0 and scrolls to
		// the top.
		if (scrollPos >= 0)
			args.putInt("scroll_pos", scrollPos);
		f.setArguments(args);
		return f;
	}

	/**
	 * Merges the rows of one provider's cursor into column pos, which counts from 1 and matches
	 * the k used when cells are tagged. It needs getView, theme, locationInfo, compareElems and
	 * loaderIds to be set, which onResume and setupTable do before any loader delivers. An empty
	 * cursor leaves the table unchanged.
	 */
	private synchronized void populateTable(int pos, Cursor cursor) {
		View v;
		if ((v = getView()) == null || cursor == null || !cursor.moveToFirst()) {
			return;
		}

		// Hides the empty-state placeholder once any provider has data.
		RelativeLayout rl = (RelativeLayout) v.findViewById(android.R.id.empty);
		if (rl != null) {
			rl.setVisibility(View.INVISIBLE);
		}

		boolean found;
		int count = 0;
		final TableLayout tl = (TableLayout) v.findViewById(R.id.mct_tl_table);
		if (tl == null) {
			Log.e(TAG, "Can't find the table!");
			return;
		}
		// Just to force complete re-draw
		tl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		final WeatherSettings wu = ((WeatherApplication) this.getActivity().getApplication()).getUpdater();
		Locale loc = wu.getLocale();
		// Source whose credits were shown last; credits are shown only when it changes
		int isInternalSource = WeatherProvider.UNKNOWN.getId();
		TableRow row = null;
		// The loop is bounded by the row count and also ends through moveToNext.
		outerfor: for (int i = 0; i < cursor.getCount(); i++) {
			long saveDateMs = cursor.getLong(cursor.getColumnIndex("_id"));
			String ms = Long.toString(saveDateMs);
			found = false;
			// count ends as the number of rows scanned before the matching row or the insertion
			// point, which is this row's child index when the table holds only rows.
			count = 0;
			int index = tl.getChildCount();
			for (int j = 0; j < tl.getChildCount(); j++) {
				View jt = tl.getChildAt(j);
				if (jt instanceof TableRow) {
					long jtTime = parseRowTime(jt.findViewById(timeViewId));
					if (jtTime > 0) {
						// A table row within one minute of the cursor time counts as the same
						// time. Its stored time is adopted so that the cell tags built earlier are
						// found again. Example: a row at 3600000 and a cursor time of 3630000
						// match, and ms becomes "3600000".
						if (Math.abs(jtTime - saveDateMs) < 60000) {
							row = (TableRow) jt;
							found = true;
							index = -1;
							saveDateMs = jtTime;
							ms = Long.toString(saveDateMs);
							break;
						}
						// Rows are kept in ascending time order; for example, cursor time 4h goes
						// before the first row at 6h, and with no later row index stays at the
						// child count and the row is appended.
						if (jtTime > saveDateMs) {
							// Can insert here
							index = j;
							break;
						}
					}
					count++;
				}
			}
			// A new row always gets the time cell plus one cell for every provider, so columns
			// stay aligned even when only one provider has data for that time.
			if (!found) {
				row = new TableRow(tl.getContext());
				row.setId(idGenerator.getCount());
				row.setPadding(0, 0, 0, 2);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Create time layout
				TextView tv = new TextView(row.getContext());
				tv.setId(timeViewId);
				tv.setPadding(10, 0, 10, 0);
				tv.setGravity(Gravity.CENTER);
				// The time cell is tagged with column 0, so clicks on it select column 0 and pass
				// a null provider.
				tv.setTag(buildViewTag(timeViewId, 0, ms));
				final TableLayout rowTable = tl;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						long itemDate = parseRowTime(v);
						if (itemDate > 0) {
							selectRow(v, rowTable, itemDate, 0);
							TwoDScrollView scroll = (TwoDScrollView) getView().findViewById(R.id.mct_tdsv_scroll);
							rowClickCallback.onItemClick(scroll.getScrollY(), getTag(), itemDate, infoType, false,null);
						}
					}
				});
				tv.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						long itemDate = parseRowTime(v);
						if (itemDate > 0) {
							selectRow(v, rowTable, itemDate, 0);
							TwoDScrollView scroll = (TwoDScrollView) getView().findViewById(R.id.mct_tdsv_scroll);
							return rowClickCallback.onItemClick(scroll.getScrollY(), getTag(), itemDate, infoType, true,null);
						}
						return false;
					}
				});
				row.addView(tv, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				// k runs from 1 to the number of loaders, matching pos = loader index + 1 from
				// handleCursor; every child of the inflated cell is tagged with k and the row's
				// ms.
				for (int k = 1; k < loaderIds.length + 1; k++) {
					final View vi = View.inflate(tl.getContext(), R.layout.hlist_elem_compare, null);
					tagChildView(vi, R.id.hlec_iv_image, k, ms);
					tagChildView(vi, R.id.hlec_tv_temp, k, ms);
					tagChildView(vi, R.id.hlec_tv_desc, k, ms);
					tagChildView(vi, R.id.hlec_tv_copyrights, k, ms);
					tagChildView(vi, R.id.hlec_tv_probability, k, ms);
					tagChildView(vi, R.id.hlec_ll_effects, k, ms);
					// rowColors is indexed from 0, while columns start at 1.
					vi.setBackgroundColor(rowColors[k - 1]);

					TableRow.LayoutParams layout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT);
					layout.gravity = Gravity.CENTER;
					layout.leftMargin = 2;
					vi.setPadding(1, 1, 1, 1);
					final TableLayout elemTable = tl;
					vi.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Be sure to pass temperature view for row
							// selection
							View rowTempView = vi.findViewById(R.id.hlec_tv_temp);
							long itemDate = parseRowTime(rowTempView);
							if (itemDate > 0) {
								// Compact daily mode highlights the time cell; the long-click
								// handler below always highlights the clicked cell.
								selectRow(rowTempView, elemTable, itemDate,
										infoType.equals(DBContentProvider.InfoType.DAY_DAILY) && compactMode ? 0
												: parseColumnIndex(rowTempView));

								TwoDScrollView scroll = (TwoDScrollView) getView().findViewById(R.id.mct_tdsv_scroll);
								// Adjust column number to match our own counter
								// (column 0 is labels...)
								int normalizedCol = parseColumnIndex(rowTempView) - 1;
								// normalizedCol indexes sourceNames, so column 1 maps to
								// sourceNames[0].
								rowClickCallback.onItemClick(scroll.getScrollY(), getTag(), itemDate, infoType, false, normalizedCol<0 ? null :sourceNames[normalizedCol]);
							}
						}
					});
					vi.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							View rowTempView = vi.findViewById(R.id.hlec_tv_temp);
							long itemDate = parseRowTime(rowTempView);
							if (itemDate > 0) {
								// Be sure to pass temperature view for row
								// selection
								selectRow(rowTempView, elemTable, itemDate, parseColumnIndex(rowTempView));
								TwoDScrollView scroll = (TwoDScrollView) getView().findViewById(R.id.mct_tdsv_scroll);
								// Adjust column number to match our own counter
								// (column 0 is labels...)
								int normalizedCol = parseColumnIndex(rowTempView) - 1;
								return rowClickCallback.onItemClick(scroll.getScrollY(), getTag(), itemDate, infoType,
										true,normalizedCol < 0 ? null : sourceNames[normalizedCol]);
							}
							return false;
						}
					});
					row.addView(vi, layout);
				}
				tl.addView(row, index);
			}

			TextView tv = null;
			if (row != null) {
				tv = (TextView) row.findViewById(timeViewId);
			}
			if (tv != null) {
				CharSequence text;
				// Daily rows show a weekday line and a tinted date line; hourly rows show a time,
				// or "Now" when the row's time is within one minute of the current instant.
				if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY)) {
					// Weekday name is taken two hours after the stored time
					String shortDay = WeatherFormatter.formatWeekdayShort(loc,
							(cursor.getLong(cursor.getColumnIndex("_id")) + 7200000),
							locationInfo).toUpperCase(loc);
					// Date line, tinted
					SpannableString dateStr = new SpannableString(WeatherFormatter.formatDate(loc,
							cursor.getLong(cursor.getColumnIndex("_id")), locationInfo,
							wu.dateFormat, wu.displaySeparator));
					dateStr.setSpan(new ForegroundColorSpan(WeatherColors.withAlpha(theme.colorAppText, 180)), 0,
							dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Weekday, new line, date
					text = TextUtils.concat(
							new SpannableString(shortDay.substring(0, 1).toUpperCase(loc) + shortDay.substring(1)),
							new SpannableString("\n"), dateStr);
				} else {
					Calendar c = Calendar.getInstance(locationInfo.getTimeZone(), loc);
					long now = c.getTimeInMillis();
					if (Math.abs(now - saveDateMs) < 60000)
						text = getResources().getString(R.string.text_Now).toUpperCase(loc);
					else
						text = WeatherFormatter
								.formatTime(loc, cursor.getLong(cursor.getColumnIndex("_id")),
										locationInfo, wu.use24HourTime)
								.toUpperCase(loc);
				}
				tv.setText(text);
				// The typeface is set again only when the view's current one is not the helper's
				// typeface object.
				if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface()) {
					tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
				}
				float sp = (float) (16.0 * app.getHelper().getTextScale());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
				tv.setTextColor(theme.colorAppText);
				// The time cell keeps the selection gradient only when this row's position equals
				// selectedPos; otherwise its background is cleared.
				if (selectionActive && count == selectedPos) {
					// Set selected row
					tv.setBackgroundDrawable(createSelectionDrawable());
				} else {
					tv.setBackgroundResource(0);
				}
			}

			// Cells are looked up by tag because every provider cell in the row shares the same
			// child ids; the tag picks out this column and this row.
			tv = (TextView) row.findViewWithTag(buildViewTag(R.id.hlec_tv_temp, pos, ms));
			if (tv != null) {
				if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface()) {
					tv.setTypeface(app.getHelper().getTypeface());
				}
				float sp = (float) (18.0 * app.getHelper().getTextScale());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
				CharSequence text;
				// Daily data with distinct high and low values shows "high/low". Otherwise the
				// mean is shown, for example (10 + 20) / 2.0 = 15 formatted as a current
				// temperature.
				if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY) && cursor
						.getDouble(cursor.getColumnIndex("te_high")) != cursor
								.getDouble(cursor.getColumnIndex("te_low"))) {
					text = TextUtils.concat(
							WeatherFormatter.formatDayValue(wu, theme, cursor.getDouble(cursor.getColumnIndex("te_high")),
									WeatherFormatter.WeatherField.TEMP_HIGH, true),
							WeatherFormatter.applyColor(theme.colorAppText, "/"),
							WeatherFormatter.formatDayValue(wu, theme, cursor.getDouble(cursor.getColumnIndex("te_low")),
									WeatherFormatter.WeatherField.TEMP_LOW, true));
				} else {
					// Display mean temperature
					text = WeatherFormatter
							.formatDayValue(
									wu,
									theme,
									(
									cursor.getDouble(cursor.getColumnIndex("te_low")) +
									 cursor.getDouble(cursor.getColumnIndex("te_high")))
									/ 2.0,
											WeatherFormatter.WeatherField.TEMP_CURRENT, true);
				}
				tv.setText(text);
			}
			tv = (TextView) row.findViewWithTag(buildViewTag(R.id.hlec_tv_desc, pos, ms));
			if (tv != null) {
				tv.setText(AbstractMeteoProvider.wrapDescription(cursor.getString(cursor.getColumnIndex("w_desc"))));
				float sp = (float) (18.0 * app.getHelper().getTextScale());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
				tv.setTextColor(theme.colorAppText);
				tv.setBackgroundColor(Color.TRANSPARENT);
				if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface()) {
					tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
				}
			}
			// The cursor's source id also updates the powered-by display for the activity.
			int wi = cursor.getInt(cursor.getColumnIndex("source"));
			ThemeHelper.updatePoweredBy(app, getActivity(), wi);

			tv = (TextView) row.findViewWithTag(buildViewTag(R.id.hlec_tv_copyrights, pos, ms));
			// Credits are written only when the source differs from the previous row's source, so
			// one cursor normally credits only its first row. Otherwise wi is reset so the
			// comparison stays the same.
			if (tv != null && wi != isInternalSource) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(WeatherFormatter.sourceCredit(wi, false));
				float sp = (float) (7.0 * app.getHelper().getTextScale());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
				tv.setTextColor(theme.colorAppText);
				if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface()) {
					tv.setTypeface(app.getHelper().getTypeface());
				}
			} else {
				wi = isInternalSource;
			}

			tv = (TextView)  row.findViewWithTag(buildViewTag(R.id.hlec_tv_probability, pos, ms));
			if (tv != null) {
				if (showProbabilities) {
					// Read only when showProbabilities is set, the same condition under which
					// buildColumnNames requests this column; "0%" is shown as blank.
					String str = cursor.getString(cursor.getColumnIndex("probability"));
					if (str.equals("0%"))
						str = "";
					tv.setText(str);
					float sp = (float) (12.0 * app.getHelper().getTextScale());
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
					tv.setTextColor(theme.colorAppText);
					if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface()) {
						tv.setTypeface(app.getHelper().getTypeface());
					}
				} else {
					tv.setText("");
				}
			}

			ImageView iv = (ImageView) row.findViewWithTag(buildViewTag(R.id.hlec_iv_image, pos, ms));
			Drawable dr = null;
			if (iv != null) {
				// Daily rows use the daytime icon for the weather id, while hourly rows pick the
				// icon by location and timestamp.
				if (infoType.equals(DBContentProvider.InfoType.DAY_DAILY)) {
					dr = app.getCache().getIcon(DayPeriod.DAY,
							cursor.getInt(cursor.getColumnIndex("w_id")), iconSet,
							theme.getIconFor(iconSet));
				} else {
					dr = app.getCache().getIconAt(locationInfo,
							cursor.getLong(cursor.getColumnIndex("_id")),
							cursor.getInt(cursor.getColumnIndex("w_id")), iconSet,
							theme.getIconFor(iconSet));
				}
				if (dr != null) {
					iv.setImageDrawable(dr);
					iv.setContentDescription(
							infoType.equals(DBContentProvider.InfoType.DAY_DAILY)
							? AbstractMeteoProvider.wrapDescription(cursor.getString(cursor.getColumnIndex("w_desc")))
									: cursor.getString(cursor.getColumnIndex("w_desc")));
				}
			}
			// The extra-element strip is emptied and rebuilt on every delivery. Each element is
			// read only when it is enabled in compareElems, the same test buildColumnNames uses to
			// request its columns.
			LinearLayout li = (LinearLayout) row.findViewWithTag(buildViewTag(R.id.hlec_ll_effects, pos, ms));
			if (li != null) {
				li.removeAllViews();
				View extraView;
				if (compareElems.contains(getString(R.string.elem_feelslike))) {
					double max = cursor.getDouble(cursor.getColumnIndex("fe_high"));
					double min = cursor.getDouble(cursor.getColumnIndex("fe_low"));
					// Feels-like values appear only when both stored values are above 10.0; for
					// example, min 8 and max 15 hide the view.
					if (min > 10.0 && max > 10.0) {
						extraView = MeteoVerticalListFragment.createTemperatureView(app, tl.getContext(), wu, theme, min, max, wu.feelsLikeAsTemperature);
						li.addView(extraView);
					}
				}

				if (compareElems.contains(getString(R.string.elem_precipitation))) {
					final double rain = cursor.getDouble(cursor.getColumnIndex("rain"));
					final double snow = cursor.getDouble(cursor.getColumnIndex("snow"));
					final int prob = cursor.getInt(cursor.getColumnIndex("prob_rs"));
					// A daily row needs rain or snow above 0.5, or a chance above 4; an hourly row
					// also shows any non-zero chance. For example, chance 3 with no rain shows
					// only in hourly mode.
					if (rain > 0.5 || snow > 0.5 || prob > 4 || (prob>0 && !infoType.equals(DBContentProvider.InfoType.DAY_DAILY))) {
						final double tempHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
						final double tempLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
						extraView = MeteoVerticalListFragment.createPrecipitationView(app, tl.getContext(), rain, snow, prob, tempHigh, tempLow,
								theme.colorAppText, wu.precipitationUnit);
						li.addView(extraView);
					}
				}

				if (compareElems.contains(getString(R.string.elem_wind))) {
					final double windMax = cursor.getDouble(cursor.getColumnIndex("wi_max"));
					final double windMin = cursor.getDouble(cursor.getColumnIndex("wi_min"));
					final double wgst = cursor.getDouble(cursor.getColumnIndex("gu"));
					final int wdir = cursor.getInt(cursor.getColumnIndex("wi_dir"));
					// Wind range and gusts are shown separately, each only when its value is
					// positive.
					if (windMax > 0) {
						extraView = MeteoVerticalListFragment.createWindView(app, tl.getContext(), windMin, windMax, wdir, theme.colorAppText,
								wu.windSpeedUnit, wu.windDirectionStyle);
						li.addView(extraView);
					}
					if (wgst > 0) {
						extraView = MeteoVerticalListFragment.createGustsView(app, tl.getContext(), wgst, theme.colorAppText, wu.windSpeedUnit);
						li.addView(extraView);
					}

				}

				if (compareElems.contains(getString(R.string.elem_dewpoint))) {
					final double dewHigh = cursor.getDouble(cursor.getColumnIndex("de_high"));
					final double dewLow = cursor.getDouble(cursor.getColumnIndex("de_low"));
					// Dew point needs both values above 10.0, like feels-like.
					if (dewHigh > 10.0 && dewLow > 10.0) {
						extraView = MeteoVerticalListFragment.createDewpointView(app, tl.getContext(), wu, theme, dewLow, dewHigh);
						li.addView(extraView);
					}
				}

				if (compareElems.contains(getString(R.string.elem_pressure))) {
					final double pressureHigh = cursor.getDouble(cursor.getColumnIndex("pr_high"));
					final double pressureLow = cursor.getDouble(cursor.getColumnIndex("pr_low"));
					// Pressure values of 1.0 or below are treated as absent.
					if (pressureHigh > 1.0 && pressureLow > 1.0) {
						extraView = MeteoVerticalListFragment.createPressureView(app, tl.getContext(), pressureLow, pressureHigh,
								theme.colorAppText, wu.pressureUnit);
						li.addView(extraView);
					}
				}

				if (compareElems.contains(getString(R.string.elem_humidity))) {
					final int humidHigh = cursor.getInt(cursor.getColumnIndex("hu_high"));
					final int humidLow = cursor.getInt(cursor.getColumnIndex("hu_low"));
					// Humidity values of 1 or below are treated as absent.
					if (humidLow > 1 && humidHigh > 1) {
						extraView = MeteoVerticalListFragment.createHumidityView(app, tl.getContext(), humidLow, humidHigh, theme.colorAppText);
						li.addView(extraView);
					}
				}

				if (compareElems.contains(getString(R.string.elem_clouds))) {
					final int cloudsHigh = cursor.getInt(cursor.getColumnIndex("cl_high"));
					final int cloudsLow = cursor.getInt(cursor.getColumnIndex("cl_low"));
					// Clouds need a positive high value; a low value of 0 is accepted.
					if (cloudsLow >= 0 && cloudsHigh > 0) {
						extraView = MeteoVerticalListFragment.createCloudsView(app, tl.getContext(), cloudsLow, cloudsHigh, theme.colorAppText);
						li.addView(extraView);
					}
				}
			}
			if (!cursor.moveToNext())
				break outerfor;
			// Remembers this row's source, or the previous one when credits were skipped, for the
			// next row's credit check.
			isInternalSource = wi;
		}
	}

	/**
	 * Tags the child with its own id, the column and the row time, so cells from the same layout
	 * can be told apart across rows and columns.
	 */
	private void tagChildView(View v, int id, int pos, String ms) {
		View vc = v.findViewById(id);
		if (vc != null) {
			vc.setTag(buildViewTag(id, pos, ms));
		}
	}

	/**
	 * Setup the table if needed
	 * 
	 * @param initObserver
	 *            Whether we need to install a content observer to track change
	 *            events.
	 */
	private void setupTable(boolean initObserver) {
		// Rebuilds the provider list, display preferences, loader ids and column colours. It must
		// run before any loader is created, because onCreateLoader and handleCursor map ids
		// through loaderIds and sourceNames. Does nothing without a view.
		if (getView() == null)
			return;

		if (initObserver) {
			// The view tag names this frame type and fragment tag; it is set only on the onResume
			// call.
			getView().setTag("CF_ELEM=" + CustomViewFragment.FrameType.COMPARE_TABLE.name() + "__" + getTag());
		}

		final TwoDScrollView sv = (TwoDScrollView) getView().findViewById(R.id.mct_tdsv_scroll);
		// touchListener stays null when the activity does not provide an overlay.
		sv.setOnTouchListener(touchListener);

		// Read source name from saved preferences
		boolean useShortRange = PrefsUpdate.isLongRangeEnabled(getActivity().getApplicationContext(), locationInfo);
		String columns = "";
		for (WeatherProvider source : PrefsUpdate.getProviders(getActivity().getApplicationContext(), locationInfo,
				ForecastType.PER_DAYS)) {
			if (useShortRange && source == WeatherProvider.OWM)
				continue;
			columns = columns + (columns.length() == 0 ? "" : "|") + source.name();
		}
		// Names are joined with "|" and split again, so providers A and B give ["A", "B"], and no
		// providers give an empty array.
		sourceNames = columns.length() > 1 ? columns.split("\\|") : new String[0];

		// Read other preferences
		final SharedPreferences sharedPref = getView().getContext().getSharedPreferences("galvivex.aleph.weather_preferences",
				Context.MODE_PRIVATE);
		showProbabilities = sharedPref.getBoolean("generic__show_f_probabilities", false);
		// Reload data again if needed here
		List<String> elems = Arrays.asList(
				sharedPref.getString("prefs_elems_compare", MeteoVerticalListFragment.getDefaultElements(getView().getContext()))
						.split("\\|"));
		// A changed element list sets reloadPending, so onResume restarts the loaders with a
		// projection that contains the new columns.
		if (!elems.equals(compareElems)) {
			compareElems = elems;
			reloadPending = true;
		}

		// Generate id for each loader + colors
		loaderIds = new int[sourceNames.length];
		rowColors = new int[sourceNames.length];
		for (int i = 0; i < sourceNames.length; ++i) {
			loaderIds[i] = idGenerator.getCount();
			rowColors[i] = WeatherColors.colorForProvider(theme, sharedPref, WeatherProvider.valueOf(sourceNames[i]));
		}

		// Registered only once per fragment and unregistered in onDestroy.
		if (initObserver && contentObserver == null) {
			// Start content observer to refresh on change
			contentObserver = new ChangeObserver();
			getActivity().getContentResolver().registerContentObserver(
					Uri.withAppendedPath(DBContentProvider.contentUri, "weather_daily"), true,
					contentObserver);
		}
		if (scrollPos >= 0)
			sv.scrollTo(0, scrollPos);
	}

	/**
	 * Select a row and mark view as pressed
	 * 
	 * @param sel
	 *            selected column
	 * @return true if the row was found and selection is active
	 */
	private boolean selectRow(View v, TableLayout tl, long itemTime, int sel) {
		View parent;
		if ((parent = getView()) == null) {
			return false;
		}
		parent = getView();
		final SharedPreferences sharedPref = parent.getContext().getSharedPreferences("galvivex.aleph.weather_preferences",
				Context.MODE_PRIVATE);
		for (int i = 0; i < tl.getChildCount(); i++) {
			View vi = tl.getChildAt(i);
			if (vi instanceof TableRow) {
				long jtTime = parseRowTime(vi.findViewById(timeViewId));
				if (itemTime == jtTime) {
					if (selectionActive) {
						if (sel >= 0) {
							TableRow row = (TableRow) vi;
							// Take care to mark only the cell
							View cell = row.getChildAt(sel);
							cell.setBackgroundDrawable(createSelectionDrawable());
						}
						if (selectedPos != -1) {
							// Clear previously selected
							View previous = tl.getChildAt(selectedPos);
							// Leaves the cell alone when the click repeats the previous cell, so
							// its new highlight is not cleared straight away.
							if (selectedColumn >= 0 &&
									// If not "echo" of the same cell
									!(selectedColumn == sel && selectedPos == i)) {
								TableRow row = (TableRow) previous;
								row.getChildAt(selectedColumn).setBackgroundResource(0);
							}
							// Provider columns get their column colour back after being cleared;
							// column 0 stays cleared.
							if (selectedColumn > 0 &&
									// If not "echo" of the same cell
									!(selectedColumn == sel && selectedPos == i)) {
								TableRow row = (TableRow) previous;
								row.getChildAt(selectedColumn).setBackgroundColor(WeatherColors.colorForProvider(theme,
										sharedPref, WeatherProvider.valueOf(sourceNames[selectedColumn - 1])));
							}
						}
						if (sel >= 0)
							selectedColumn = sel;
					}
					selectedPos = i;
					return selectionActive;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the number between the first and last "__" of a tag from buildViewTag; for example,
	 * "17__2__3600000" gives 2. A null view or missing tag gives -1.
	 */
	private int parseColumnIndex(View v) {
		if (v == null || v.getTag() == null) {
			return -1;
		}
		String tag = (String) v.getTag();
		int first = tag.indexOf("__");
		if (first != -1) {
			int last = tag.lastIndexOf("__");
			if (last != -1) {
				return Integer.parseInt(tag.substring(first + 2, last));
			}
		}
		return -1;
	}

	@Override
	public long getTimestamp() {
		return dateMs;
	}

	@Override
	public void setIndex(int index) {
		if (index != -1) {
			locationId = index;
			Cursor cursor = null;
			try {
				cursor = getActivity().getContentResolver().query(
						Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null,
						"_id=?", new String[] { Integer.toString(locationId) }, null);
				if (cursor != null && cursor.moveToFirst()) {
					locationInfo = new Place(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Refresh table
			Message m = handler.obtainMessage(1);
			handler.sendMessage(m);
		}
	}

	@Override
	public void setTimestamp(long timestamp) {
		// The new time takes effect when the posted refresh restarts the loaders.
		dateMs = timestamp;
		// Refresh table
		Message m = handler.obtainMessage(1);
		handler.sendMessage(m);
	}

	/**
	 * Process change over cursors
	 */
	public void handleCursor(Loader<Cursor> loader, Cursor data) {
		if (data == null) {
			Log.e(TAG, "Invalid null cursor!");
			return;
		} else if (isRemoving()) {
			Log.w(TAG, "cursor: fragment removing, do nothing.");
			return;
		}

		try {
			int pos;
			for (pos = 0; pos < loaderIds.length; pos++) {
				if (loaderIds[pos] == loader.getId())
					break;
			}
			if (pos == loaderIds.length) {
				Log.d(TAG, "OnLoadFinished: Invalid loader_id=" + Integer.toString(loader.getId()));
				return;
			}

			populateTable(pos + 1, data);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public DBContentProvider.InfoType getContentType() {
		return infoType;
	}

	@Override
	public ThemeHelper.ViewType getViewState() {
		return ThemeHelper.ViewType.WEATHER_COMPARE_TABLE;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Saved state overrides the values read from arguments in onCreate, which runs earlier.
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			selectedPos = savedInstanceState.getInt("selected_pos", 0);
			scrollPos = savedInstanceState.getInt("scroll_pos", 0);
			locationId = savedInstanceState.getInt("location_id", -1);
			dateMs = savedInstanceState.getLong("date_ms", 0);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The parent fragment supplies both the click callback and the selection flags.
			rowClickCallback = (RowClickCallback) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement RowClickCallback()");
		}
		try {
			selectionProvider = (SelectionProvider) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IsNeedSelection()");
		}
		try {
			idGenerator = (CountProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IdGenerator()");
		}
		try {
			touchListener = ((OverlaySource) activity).getOverlay();
		} catch (ClassCastException e) {
			// Touch listener is optional
		}
		// Drawn once per attach and shared by every row's time cell.
		timeViewId = idGenerator.getCount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (WeatherApplication) getActivity().getApplication();

		// Without arguments, the location is -1, the date is now and the scroll position is -1.
		locationId = getArguments() != null ? getArguments().getInt("location_id") : -1;
		dateMs = getArguments() != null ? getArguments().getLong("date_ms") : System.currentTimeMillis();
		scrollPos = getArguments() != null ? getArguments().getInt("scroll_pos") : -1;
		if (getArguments() != null) {
			int typeId = getArguments().getInt("info_type_id");
			// An ordinal outside the enum falls back to daily data.
			try {
				infoType = DBContentProvider.InfoType.values()[typeId];
			} catch (Exception e) {
				Log.e(TAG, "Invalid info type=" + Integer.toString(typeId));
				infoType = DBContentProvider.InfoType.DAY_DAILY;
			}
		}
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(
					Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null,
					"_id=?", new String[] { Integer.toString(locationId) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				locationInfo = new Place(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Daily tables start with the first row selected and hourly tables with none.
		selectedPos = infoType.equals(DBContentProvider.InfoType.DAY_DAILY) ? 0 : -1;
	}

	/**
	 * We have multiple loaders (one per weather source) so id must match
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(
					Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null,
					"_id=?", new String[] { Integer.toString(locationId) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				locationInfo = new Place(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		int pos;
		for (pos = 0; pos < loaderIds.length; pos++) {
			if (loaderIds[pos] == id)
				break;
		}
		if (pos == loaderIds.length) {
			Log.e(TAG, "OnCreateLoader: Invalid loader_id=" + Integer.toString(id));
			return null;
		}

		// The query ends at the end of the day nine days after dateMs for daily data, or at the
		// end of dateMs's own day for hourly data.
		Calendar c = Calendar.getInstance(locationInfo.getTimeZone());
		c.setTimeInMillis(dateMs);
		// Daily data ends nine days after dateMs, hourly data on the same day
		c.add(Calendar.DATE, infoType == DBContentProvider.InfoType.TIME_HOURLY ? 0
				: 9);

		// Selection arguments in order: the location id, the start ms, the end-of-day ms, null,
		// and the provider name of this loader's column.
		String[] args1 = new String[] { Integer.toString(locationId), Long.toString(dateMs),
				Long.toString(WeatherUnits.endOfDay(c.getTimeInMillis(), locationInfo)), null, sourceNames[pos] };
		// The projection comes from buildColumnNames, so it reflects compareElems and
		// showProbabilities at the moment the loader is created.
		return new CursorLoader(getActivity(), Uri.withAppendedPath(DBContentProvider.contentUri,
				infoType == DBContentProvider.InfoType.TIME_HOURLY ? "weather_hourly"
						: "weather_daily"),
				buildColumnNames(),
				"locid=? date_ms=? c=? d=? e=? show_chances=?",
				args1, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.compare_table, container, false);
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Errors while unregistering are printed rather than thrown.
			if (contentObserver != null) {
				getActivity().getContentResolver().unregisterContentObserver(contentObserver);
				contentObserver = null;
			}
		} catch (Exception ise) {
			ise.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		handleCursor(loader, data);
	}

	@Override
	public void onPause() {
		// Cleared first, so changes arriving from here on only set reloadPending.
		resumed = false;
		try {
			View v;
			if ((v = getView()) != null) {
				final TableLayout tl = (TableLayout) v.findViewById(R.id.mct_tl_table);
				if (tl != null) {
					// The table is emptied on pause; onResume fills it again through the loaders.
					tl.removeAllViews();
				}
			}
		} catch (Throwable ise) {
			WeatherApplication.logError(TAG, "pa0", ise);
		}

		try {
			// Drops refresh messages queued before the pause.
			handler.removeCallbacksAndMessages(null);
		} catch (Throwable th) {
			WeatherApplication.logError(TAG, "pa1", th);
		}

		try {
			super.onPause();
		} catch (Throwable ise) {
			WeatherApplication.logError(TAG, "pae", ise);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the selection flags, theme and icon set before setupTable and before any cursor
		// arrives, since populateTable uses all of them.
		selectionActive = selectionProvider.isSelectionNeeded();
		compactMode = selectionProvider.isCompactMode();

		// Take the renderer value
		theme = getActivity() instanceof ThemeHelper ? ((ThemeHelper) getActivity()).currentSettings()
				: new AppSettings(getActivity());

		final WeatherSettings wu = ((WeatherApplication) getActivity().getApplication()).getUpdater();
		iconSet = wu.getIconSet(getActivity());

		// A newer settings or theme stamp forces all loaders to restart.
		if (wu.lastSaved != lastSettingsStamp || theme.lastUpdated != lastThemeStamp) {
			reloadPending = true;
			lastSettingsStamp = wu.lastSaved;
			lastThemeStamp = theme.lastUpdated;
		}

		// Must come before the loop below, which iterates the loaderIds that setupTable creates.
		setupTable(true);// install content observer

		for (int lid : loaderIds) {
			if (!reloadPending) {
				getLoaderManager().initLoader(lid, null, this);
			} else {
				getLoaderManager().restartLoader(lid, null, this);
			}
		}
		reloadPending = false;

		// Set last, so the observer posts refreshes only after the loaders exist.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_pos", selectedPos);
		if (getView() != null) {
			TwoDScrollView sv = (TwoDScrollView) getView().findViewById(R.id.mct_tdsv_scroll);
			if (sv != null)
				outState.putInt("scroll_pos", sv.getScrollY());
		}
		outState.putInt("location_id", locationId);
		outState.putLong("date_ms", dateMs);
	}

	private Drawable createSelectionDrawable() {
		// A horizontal gradient that fades from transparent through light grey and back to
		// transparent.
		return new GradientDrawable(Orientation.RIGHT_LEFT, new int[] { 0, Color.LTGRAY, 0 });
	}

	/**
	 * The six base columns are always requested. Each optional group is added under the same
	 * condition populateTable uses to read it, so the two methods must change together or
	 * getColumnIndex will not find a column.
	 */
	private String[] buildColumnNames() {
		List<String> names = new ArrayList<String>();
		names.add("_id");
		names.add("source");
		names.add("w_id");
		names.add("w_desc");
		names.add("te_high");
		names.add("te_low");

		if (showProbabilities) {
			names.add("probability");
		}

		if (compareElems.contains(getString(R.string.elem_precipitation))) {
			names.add("rain");
			names.add("snow");
			names.add("prob_rs");
		}
		if (compareElems.contains(getString(R.string.elem_feelslike))) {
			names.add("fe_high");
			names.add("fe_low");
		}
		if (compareElems.contains(getString(R.string.elem_wind))) {
			names.add("wi_max");
			names.add("wi_min");
			names.add("wi_dir");
			names.add("gu");
		}
		if (compareElems.contains(getString(R.string.elem_dewpoint))) {
			names.add("de_high");
			names.add("de_low");
		}
		if (compareElems.contains(getString(R.string.elem_pressure))) {
			names.add("pr_high");
			names.add("pr_low");
		}
		if (compareElems.contains(getString(R.string.elem_humidity))) {
			names.add("hu_high");
			names.add("hu_low");
		}
		if (compareElems.contains(getString(R.string.elem_clouds))) {
			names.add("cl_high");
			names.add("cl_low");
		}
		return names.toArray(new String[names.size()]);
	}

}
