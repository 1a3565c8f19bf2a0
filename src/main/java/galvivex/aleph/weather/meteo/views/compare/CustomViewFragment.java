/*
 * Hosts up to three weather-data panels as child fragments and changes their contents when the
 * user clicks a row or item in one of them. On resume, layoutPanels works out how many panels to
 * show from the layout's containers, the screen size and a stored preference, then fills empty
 * panels with the main view, an hourly view and an extended-info view. Clicks from the child
 * fragments arrive through onRowClick or onItemClick and go to loadSinglePanel, loadPanel or
 * swapPanels depending on the panel count. Each child carries a tag holding its position, info
 * type, location, date and frame type, which FrameTag parses back. Before a replacing click,
 * StateHistory pushes those tags so goBack can rebuild the earlier panels.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Keeps parallel arrays indexed by panel position 0 to 2: frames, frameTypes, frameTags, container
 * ids and offsets. Each method that changes a panel updates these arrays inside a child
 * FragmentTransaction. It then calls executePendingTransactions so later lookups by tag see the
 * new fragments at once.
 */
public class CustomViewFragment extends Fragment implements ItemHolder,
                                                    MeteogramFragment.ItemClickCallback, MeteogramFragment.SelectionCallback,
                                CompareTableFragment.RowClickCallback, CompareTableFragment.SelectionProvider,
                                MeteoVerticalListFragment.RowClickCallback, MeteoVerticalListFragment.IsNeedSelection {

    //parameters from caller
    Place location = null;
    /**
     * Created in onCreate. loadPanel and loadSinglePanel call saveState before their replacing
     * transaction, so the stack holds the panels as they were before the click.
     */
    StateHistory history = null;
    public enum PanelMode {NONE, TAB_TOP, TB_BAR, TB_PANEL}
    /**
     * Set in onAttach; the attaching activity must implement CountProvider or attaching fails.
     */
    CountProvider host = null;
    //fragments
    private int panelCount=0;
    private int maxPanels=0;
    /**
     * Panel count restored in onActivityCreated. layoutPanels reads it once to decide whether to
     * keep the restored fragments, then resets it to 0.
     */
    private int savedPanelCount=0;
    private long dateMs=0;
    private DBContentProvider.InfoType infoType= DBContentProvider.InfoType.DAY_DAILY;
    /**
     * -1 means no location was given. layoutPanels then loads no Place and leaves panels 1 and 2
     * empty.
     */
    private int locationId=-1;
    private Fragment[] frames = new Fragment[3];
    private FrameType[] frameTypes = new FrameType[3];
    private String[] frameTags = new String[3];
    private int[] panelIds = new int[3];
    /**
     * Offsets handed to newly created frames. layoutPanels resets each one to -2, and StateHistory
     * stores one of them per saved state.
     */
    private int frameOffsets[] = new int[3];
    /**
     * Frame type of the first panel. METEOGRAM also selects the horizontal layout and the compact
     * sizing rules in maxPanels and screenLayoutCode.
     */
    private FrameType mainFrame = FrameType.V_LIST;
    /**
     * Frame type used for detail panels. NONE limits the view to one panel and makes clicks from
     * the second panel do nothing.
     */
    private FrameType extinfoFrame = FrameType.V_EXTINFO;

    public CustomViewFragment() {

    }
    /**
     * Upper bound on panels for this screen. Non-compact: a normal screen gives 1 in portrait and
     * 2 in landscape, large or xlarge gives 2 and 3, and any other size gives 1. Compact: a small
     * screen gives 1, a normal screen in landscape gives 1, and every other case gives 2.
     */
    public static int maxPanels(Context ctx, boolean isCompact) {
        boolean portrait =
            ctx.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT;
        if (!isCompact &&
            (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            if (portrait)
                return 1;
            return 2;
        }
        if (!isCompact &&
            ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            if (portrait)
                return 2;
            return 3;
        }
        if (!isCompact) {
            return 1;
        }
        if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return 1;
        }
        if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL && !portrait) {
            return 1;
        }
        return 2;
    }
    /**
     * For example, frameTag(1, TIME_HOURLY, 7, 1000, V_LIST) gives
     * "pos1__TIME_HOURLY__7__1000__V_LIST". These are the five "__"-separated fields that
     * FrameTag.parse expects, so no enum name used here may contain "__".
     */
    private String frameTag(int pos, DBContentProvider.InfoType infoType, int locId, long dateMs,
                            FrameType frameType) {
        return "pos" +
                Integer.toString(pos) +
                "__" +
                infoType.name() +
                "__" +
                Integer.toString(locId) +
                "__" +
                Long.toString(dateMs) +
                "__" +
                frameType.name();
    }
    /**
     * Default panel count, as a string, for the preference read in layoutPanels. Non-compact
     * normal or large: "1" in portrait, "1" for a landscape table, else "2". Non-compact xlarge:
     * "2" in portrait, "2" for a table, else "3". Compact small: "1". Compact normal or large: "2"
     * in portrait, "1" in landscape. Anything else: "2".
     */
    public static String screenLayoutCode(Context ctx, boolean isCompact, boolean isTable) {
        boolean portrait = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (!isCompact &&
                ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            return Integer.toString(portrait? 1:isTable? 1:2);
        }
        if (!isCompact &&
                (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return Integer.toString(portrait? 2:isTable? 2:3);
        }
        if (!isCompact) {
            return Integer.toString(1);
        }
        if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return Integer.toString(1);
        }
        if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return Integer.toString(portrait? 2:1);
        }
        return Integer.toString(2);
    }
    /**
     * Scans the direct children of a panel container for a view tag starting with "CF_ELEM=". It
     * returns the text after the first "__", which should be a frameTag string. Every child is
     * cast to ViewGroup, so the container must hold only ViewGroups.
     */
    private String findFrameTag(ViewGroup vg) {
        for (int i=0; i<vg.getChildCount(); i++) {
            ViewGroup vChild = (ViewGroup)vg.getChildAt(i);
            String sTag;
            if (vChild.getTag() != null &&
                    (sTag=vChild.getTag().toString()).startsWith("CF_ELEM=")) {
                int nIndex=sTag.indexOf("__");
                if (nIndex != -1)
                    return sTag.substring(nIndex+"__".length());
            }
            // Logged for each child visited whose tag yields no frame tag, before moving on to the
            // next child.
            WeatherApplication.logError("CustomView","uc:vg="+vChild+":tag="+vChild.getTag(),null);
        }
        WeatherApplication.logError("CustomView","ftnf",null);
        // An empty result makes restorePanelTags leave that panel's entries unchanged.
        return "";
    }
    /**
     * A date of 0 stands for the current time, and an infoType of -1 for DAY_DAILY. Frame types
     * travel as enum names and are read back with valueOf in onCreate.
     */
    public static CustomViewFragment newInstance(int locationId, long ms, int infoType,
                                                 FrameType mainFrame, FrameType extinfoFrame) {
        CustomViewFragment vf = new CustomViewFragment();
        Bundle b = new Bundle();
        b.putInt("location_id", locationId);
        b.putLong("date_ms",  ms!=0? ms: System.currentTimeMillis());
        if (infoType==-1)
            infoType= DBContentProvider.InfoType.DAY_DAILY.ordinal();
        b.putInt("info_type_id",  infoType);
        b.putString("main_frame", mainFrame.name());
        b.putString("extinfo_frame", extinfoFrame.name());
        vf.setArguments(b);

        return vf;
    }
    /**
     * Builds the fragment for one panel position, records its tag and queues a replace into that
     * panel's container. The caller commits the transaction. physOffset is passed to the list,
     * table and meteogram frames, and sTag2 only to the extended-info frame.
     */
    private void showFrame(FragmentTransaction ft, int frp, int fr_locId, long ms,
                           DBContentProvider.InfoType c,
                           FrameType frameType, String sTag,
                           int physOffset) {
        {
            ThemeHelper.setCopyrightsVisible(getActivity(),
                    frameType != FrameType.V_EXTINFO ||
                            panelCount != 1);
            frameTags[frp] = frameTag(frp,c,fr_locId,ms,frameType);

            if (frameType == FrameType.V_LIST) {
                frames[frp] = MeteoVerticalListFragment.newInstance(fr_locId, ms, c.ordinal(), physOffset);
            }
            else if (frameType == FrameType.V_EXTINFO) {
                // An hourly request within 30 seconds of the current time is shown as CURRENT
                // instead. For example, a date 10 s from now counts, and one 45 s from now stays
                // TIME_HOURLY. This reads location's time zone, so location must already be loaded
                // by layoutPanels.
                boolean newNow = c.equals(DBContentProvider.InfoType.TIME_HOURLY)
                    && Math.abs(Calendar.getInstance(location.getTimeZone()).getTimeInMillis()-ms) <30000;
                frames[frp] = WeatherExtendedFragment.newInstance(fr_locId, ms,(newNow ?
                            ( DBContentProvider.InfoType.CURRENT) :
                                (c)).ordinal(), sTag);
            }
            else if (frameType == FrameType.COMPARE_TABLE) {
                frames[frp] = CompareTableFragment.newInstance(fr_locId, ms, c.ordinal(), physOffset);
            }
            else if (frameType == FrameType.METEOGRAM) {
                frames[frp] = MeteogramFragment.newInstance(fr_locId,ms,c.ordinal(), physOffset);
            }
            else if (frameType != FrameType.NONE)
                WeatherApplication.logError("CustomView","uft["+frameType+"]",null);
            // The tag passed here is what FrameTag later parses and what findFragmentByTag uses in
            // restorePanelTags.
            ft.replace(panelIds[frp], frames[frp], frameTags[frp]);
        }
    }
    /**
     * Three-panel click handling, where panel frame types stay fixed and only their data changes.
     * A click in the top panel reloads panel newPosToSwap with hourly data for the clicked date.
     * Panel newPosExtinfo is always reloaded with the clicked info type. Returns false when the
     * clicked tag cannot be parsed.
     */
    private boolean swapPanels(int onTopPanel, int newPosToSwap, int newPosExtinfo, String sTag, long ms,
                               DBContentProvider.InfoType c, boolean compact, String sTag2) {
        FragmentTransaction ft =
                getChildFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        // replace ontop item
        FrameTag frTag = new FrameTag(sTag);
        if (!frTag.parse()) {
            return false;
        }
        // Only clicks coming from the top panel refresh the middle panel; clicks elsewhere update
        // the last panel alone.
        if (frTag.panel == onTopPanel) {
            if (frames[newPosToSwap] != null)
                ft.remove(frames[newPosToSwap]);
            showFrame(ft, newPosToSwap, locationId, ms,
                        DBContentProvider.InfoType.TIME_HOURLY,
                        (frameTypes[newPosToSwap]),
                        sTag2,
                    -2);
        }
        // replace clicked item
        if (frames[newPosExtinfo] != null)
            ft.remove(frames[newPosExtinfo]);
        showFrame(ft, newPosExtinfo, locationId, ms,c,
                    (frameTypes[newPosExtinfo]),
                            sTag2,
                -2);
        // Executing at once keeps frames[] and the fragment manager in step before the next click
        // or save.
        ft.commit();
        getChildFragmentManager().executePendingTransactions();

        return true;
    }
    /**
     * Two-panel click handling. A click in the top panel fills the second panel with details of
     * the clicked row. A click in the second panel pushes history, moves that panel's view to the
     * top and opens hourly details below it.
     */
    private boolean loadPanel(int onTopPanel, int newPosExtinfo, String sTag, long ms,
                              DBContentProvider.InfoType c, boolean compact, String sTag2,
                              int physOffset) {
        FrameTag frTag = new FrameTag(sTag);
        if (!frTag.parse()) {
            return false;
        }
        if (frTag.panel == onTopPanel) {// switching ontop
            FragmentTransaction ft =
                    getChildFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            if (frames[newPosExtinfo] != null)
                ft.remove(frames[newPosExtinfo]);
            // Example: a DAY_DAILY click in non-compact mode makes the second panel a mainFrame
            // showing TIME_HOURLY data for that date. Compact mode or an hourly click gives an
            // extinfoFrame with the clicked info type.
            frameTypes[newPosExtinfo] = !compact && !c.equals(DBContentProvider.InfoType.TIME_HOURLY)?
                    mainFrame:extinfoFrame;
            showFrame(ft, newPosExtinfo, locationId, ms,
            (compact || c.equals(DBContentProvider.InfoType.TIME_HOURLY))? c:
                    ( DBContentProvider.InfoType.TIME_HOURLY),
            (frameTypes[newPosExtinfo]),
                            sTag2,
                    -2);
            ft.commit();
            getChildFragmentManager().executePendingTransactions();

            return true;
        }
        else {// replacing ontop

            // Without a detail frame type there is nothing to open, so the click is accepted and
            // nothing changes.
            if (extinfoFrame.equals(FrameType.NONE))
                return true;

            // Stored in slot 1 just before saveState, so the saved state records this offset for
            // the second panel.
            frameOffsets[1] = physOffset;
            history.saveState();

            FragmentTransaction ft =
                    getChildFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            if (frames[onTopPanel] != null) {
                ft.remove(frames[onTopPanel]);
            }
            if (frames[newPosExtinfo] != null)
                ft.remove(frames[newPosExtinfo]);
            // swap newPosExtinfo->onTopPanel
            frameTypes[onTopPanel] = frameTypes[newPosExtinfo];
            // The top panel takes its date from the clicked frame's own tag, not from the clicked
            // row, and its info type from the click.
            showFrame(ft, onTopPanel, locationId, frTag.dateMs,c,
                    (frameTypes[onTopPanel]),
                            sTag2,
                    -2);
            frameTypes[newPosExtinfo] = extinfoFrame;
            // The second panel always becomes the detail frame type with hourly data for the
            // clicked row's date.
            showFrame(ft, newPosExtinfo, locationId, ms,
                        (DBContentProvider.InfoType.TIME_HOURLY),
                    (frameTypes[newPosExtinfo]),
                            sTag2,
                    -2);
            ft.commit();
            getChildFragmentManager().executePendingTransactions();

            return true;
        }
    }
    /**
     * Single-panel click handling. It saves history, then replaces panel 0 with a view one level
     * deeper than the clicked one.
     */
    private boolean loadSinglePanel(int onTopPanel, long ms,
                                    DBContentProvider.InfoType infoType, boolean compact,
                                    String sTag2, int physOffset) {
        {
            frameOffsets[onTopPanel] = physOffset;
            history.saveState();
            FragmentTransaction ft =
                    getChildFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            if (frames[onTopPanel] != null)
                ft.remove(frames[onTopPanel]);
            // Non-compact mode with a non-hourly click keeps mainFrame; any hourly click, or
            // compact mode, switches to extinfoFrame.
            frameTypes[onTopPanel] = !compact && !infoType.equals(DBContentProvider.InfoType.TIME_HOURLY)?
                    mainFrame:extinfoFrame;
            // Info type is DAY_DAILY only for compact non-hourly clicks and TIME_HOURLY otherwise.
            // For example, a daily row in the non-compact list opens the hourly list for that day.
            showFrame(ft, onTopPanel, locationId, ms,
            ((compact &&
                !infoType.equals(DBContentProvider.InfoType.TIME_HOURLY))? (DBContentProvider.InfoType.DAY_DAILY):
                                (DBContentProvider.InfoType.TIME_HOURLY)),
                                frameTypes[onTopPanel],
                                sTag2,
                -2);
            ft.commit();
            getChildFragmentManager().executePendingTransactions();

            return true;
        }
    }
    /**
     * Runs on every resume. It resolves container ids and panel limits, reconciles restored or
     * existing fragments with the current panel count, shows or hides containers, and creates any
     * missing panel, all in one transaction.
     */
    private  void layoutPanels() {
        ThemeHelper.clearCopyrights(getActivity());
        panelIds[0] = R.id.cv_first;
        panelIds[1] = R.id.cv_second;
        panelIds[2] = R.id.cv_third;
        View vSecond = getActivity().findViewById(R.id.cv_second);
        View vThird = getActivity().findViewById(R.id.cv_third);
        // Counts the panel containers present in the inflated layout: 1, 2 or 3.
        maxPanels=vSecond != null ? (vThird != null ? 3 : 2) : 1;
        if (extinfoFrame == FrameType.NONE)
            maxPanels = 1;
        // The preference key depends on the main frame and orientation, such as
        // "generic__VLIST__p_frames". The stored string must parse as an integer or this throws
        // NumberFormatException.
        panelCount = Integer.parseInt(
        getActivity().getSharedPreferences(
                "galvivex.aleph.weather_preferences", 0).
                getString("generic"+
                                (mainFrame.equals(FrameType.METEOGRAM)?
                        (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?
                                "__GRAPH__p_frames" : "__GRAPH__l_frames")
                        : mainFrame.equals(FrameType.COMPARE_TABLE)?
                        (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?
                                "__CMPT__p_frames" : "__CMPT__l_frames")
                        : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?
                                "__VLIST__p_frames" : "__VLIST__l_frames")
                                )
                             , screenLayoutCode(getActivity(), mainFrame.equals(FrameType.METEOGRAM),
                                        mainFrame.equals(FrameType.COMPARE_TABLE))
                        ));
        // The screen-size limit can only lower the container count, never raise it.
        if (maxPanels > maxPanels(getActivity(), mainFrame.equals(FrameType.METEOGRAM)))
            maxPanels = maxPanels(getActivity(), mainFrame.equals(FrameType.METEOGRAM));
        if (panelCount > maxPanels)
            panelCount = maxPanels;
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            for (int i = 0; i < 3; i++) {
                frameOffsets[i] = -2;

                if (frames[i] == null) {
                    frameTypes[i] = FrameType.NONE;
                } else {

                    String sTag = frames[i].getTag();
                    FrameTag frTag = new FrameTag(sTag);
                    if (!frTag.parse()) {
                        // A fragment whose tag cannot be parsed is removed in its own immediate
                        // transaction and its slot cleared, so it is rebuilt below.
                        getChildFragmentManager().beginTransaction().remove(frames[i]).commit();
                        frames[i] = null;
                        frameTypes[i] = FrameType.NONE;
                        frameTags[i] = "";
                    } else {
                        // When fragments restored from saved state came from fewer panels than
                        // now, for example 1 saved and 2 now, all of them are dropped and rebuilt
                        // with default content.
                        if (savedPanelCount!=0 && savedPanelCount < panelCount) {
                            ft.remove(frames[i]);
                            frames[i] = null;
                            frameTypes[i] = FrameType.NONE;
                        }
                        else {
                            frameTypes[i] = frTag.frameType;
                            frameTags[i] = sTag;
                        }
                    }
                }
            }
            savedPanelCount=0;

            // Containers beyond the panel count are hidden, and their fragments are removed by the
            // next loop.
            if (vSecond != null)
                vSecond.setVisibility(panelCount<2? View.GONE : View.VISIBLE);
            if (vThird != null)
                vThird.setVisibility(panelCount >= 3 ? View.VISIBLE : View.GONE);

            if (panelCount < 3) {
                for (int i = panelCount; i < 3; i++) {
                    if (frames[i] != null) {
                        ft.remove(frames[i]);
                        frames[i] = null;
                        frameTypes[i] = FrameType.NONE;
                    }
                }
            }

            // Panel 0 defaults to mainFrame with daily data, or with current data when the view
            // was opened for CURRENT.
            if (frameTypes[0] == FrameType.NONE) {
                frameTypes[0] = mainFrame;
                showFrame(ft, 0, locationId, dateMs, (!infoType.equals(DBContentProvider.InfoType.CURRENT)?
                        (DBContentProvider.InfoType.DAY_DAILY):(DBContentProvider.InfoType.CURRENT)),
                        frameTypes[0], null, frameOffsets[0]);
            }
            // The Place is needed for start-of-day in panel 1 and for the CURRENT check in
            // showFrame.
            if (locationId!=-1) {
                location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);
            }
            if (panelCount>1 && locationId!=-1) {
                if (location == null) {
                    WeatherApplication.logError("CustomView","cflid="+locationId,null);
                }
                else {
                    // hourly
                    if (frameTypes[1] == FrameType.NONE) {
                        // The second panel defaults to mainFrame only when the view was opened for
                        // daily data, otherwise to the detail frame.
                        frameTypes[1] = infoType.equals(DBContentProvider.InfoType.DAY_DAILY) ?
                                mainFrame : extinfoFrame;
                        // Hourly data starts at the beginning of dateMs's day in the location's
                        // time zone.
                        showFrame(ft, 1, locationId, WeatherUnits.startOfDay(dateMs, location),
                            (DBContentProvider.InfoType.TIME_HOURLY),
                                frameTypes[1], null, frameOffsets[1]);
                    }
                    // extra info
                    if (panelCount > 2 && frameTypes[2] == FrameType.NONE) {
                        // The third panel defaults to the detail frame with daily data for dateMs.
                        frameTypes[2] = extinfoFrame;
                        showFrame(ft, 2, locationId, dateMs,
                                (DBContentProvider.InfoType.DAY_DAILY),
                                frameTypes[2], null, frameOffsets[2]);
                    }
                }
            }
            // Committed only after every panel is queued, so all changes from this layout pass are
            // applied together.
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
        }
    }
    /**
     * After a history restore, rebuilds the arrays for visible panels from the tags found in their
     * container views. A panel whose tag is missing or unparseable keeps its old entries.
     */
    private void restorePanelTags() {
        for (int i = 0; i < panelCount; i++) {
            ViewGroup vgFrame = (ViewGroup) getActivity().findViewById(panelIds[i]);
            String t2 = findFrameTag(vgFrame);
            if (t2.length() != 0) {

                FrameTag frTag = new FrameTag(t2);
                if (!frTag.parse()) {
                    WeatherApplication.logError("CustomView","it2=[" + t2 + "]fr[" + i + "]", null);
                }
                else {
                    frameTypes[i] = frTag.frameType;
                    frames[i] = getChildFragmentManager().findFragmentByTag(t2); // frames were restored in onActivityCreated
                    frameTags[i] = t2;
                }
            }
        }
    }
    /**
     * Returns the date the view was opened with, not the date shown by any child panel.
     */
    @Override
    public long getTimestamp() {
        return dateMs;
    }

    /**
     * Intentionally a no-op; the date moves only through the child panels, as in shiftDate.
     */
    @Override
    public void setTimestamp(long time) {

    }

    @Override
    public void setIndex(int index) {

    }

    /**
     * Row clicks from table and list panels are treated exactly like item clicks, without a second
     * tag.
     */
    @Override
    public boolean onRowClick(int positionLogical, String positionTag, long dateMs, DBContentProvider.InfoType infoType, boolean isCompact) {
        return onItemClick(positionLogical,positionTag,dateMs, infoType,isCompact,null);
    }
    /**
     * Dispatches a click from any child by the current panel count. Any Throwable is logged and
     * reported as false.
     */
    @Override
    public boolean onItemClick(int positionLogical, String positionTag, long dateMs,
                               DBContentProvider.InfoType c,boolean compact, String sTag2) {
        try {
            // The activity must be a ThemeHelper; otherwise the cast throws, is caught below, and
            // the click returns false.
            ThemeHelper activity = (ThemeHelper)getActivity();
            if (activity != null)
                activity.currentSettings();
            if (panelCount == 1) {
                ThemeHelper.clearCopyrights(getActivity());
                return loadSinglePanel(0, dateMs, c, compact, sTag2, positionLogical);
            }
            else if (panelCount == 2) {
                return loadPanel(0,1,positionTag,dateMs,c,compact,sTag2,positionLogical);
            }
            else if (panelCount == 3) {
                return swapPanels(0,1,2,positionTag,dateMs,c,compact,sTag2);
            }
        }
        catch(Throwable e) {
            WeatherApplication.logError("CustomView","drc",e);
        }
        // Reached for a panel count outside 1 to 3 or after an exception.
        return false;
    }
    /**
     * Moves the first panel to the previous or next date that has data, found through a
     * content-provider query. It refuses, returning false, for daily data outside an extended-info
     * frame and for three panels. It returns true once the query ran, even if no row came back.
     */
    public boolean shiftDate(boolean isToPrev) {
        DBContentProvider.InfoType contentTypeDesired= DBContentProvider.InfoType.DAY_DAILY;
        try {
            ItemHolder holder = (ItemHolder)frames[0];//the first frame determines the date
            long ms=holder.getTimestamp();
            DBContentProvider.InfoType c=holder.getContentType();
            // A daily list, table or meteogram in the first panel is not shifted; daily extended
            // info is.
            if (c.equals(DBContentProvider.InfoType.DAY_DAILY) && !frameTypes[0].equals(FrameType.V_EXTINFO) )
                return false;
            if (panelCount==3)
                return false;
            Cursor c2 = null;
            try {
                // Steps by time only for one panel showing non-daily extended info; every other
                // allowed case steps by day.
                boolean timeseek = panelCount==1 && frameTypes[0].equals(FrameType.V_EXTINFO) && !c.equals(DBContentProvider.InfoType.DAY_DAILY);
                // The four selection arguments are location id, direction, step kind and current
                // timestamp, bound positionally to a..d.
                c2 = getActivity().getApplicationContext().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_wdata_date"),
                        null,
                        "a=? AND b=? AND c=? AND d=?",
                        new String[]{
                                Integer.toString(locationId),
                                isToPrev ? "PREV" : "NEXT",
                                timeseek ? "TIME" : "DAY",
                                Long.toString(ms)
                        },
                        null);
                if (c2 != null && c2.moveToFirst()) {
                    // Only the first row's "date" column is used; an empty result leaves the
                    // timestamp as it was.
                    holder.setTimestamp(c2.getLong(c2.getColumnIndex("date")));
                }
            } finally {
                if (c2 != null)
                    c2.close();
            }
            return true;
        }
        catch (Throwable e) {
            WeatherApplication.logError("CustomView","leftright",e);
        }
        return false;
    }
    @Override
    public DBContentProvider.InfoType getContentType() {
        return infoType;
    }
    @Override
    public ThemeHelper.ViewType getViewState() {
        // With one panel the child's own view type is reported; with more panels, or when the
        // child is not an ItemHolder, CUSTOM is returned.
        if (panelCount==1) {
            try {
                return ((ItemHolder) frames[0]).getViewState();
            } catch (Throwable e) {
                WeatherApplication.logError("CustomView","gvt",e);
                return ThemeHelper.ViewType.CUSTOM;
            }
        }
        return ThemeHelper.ViewType.CUSTOM;
    }
    @Override
    public boolean isSelectionNeeded() {
        // Children draw a selection only when another panel shows its details.
        return panelCount>1;
    }
    /**
     * Returns false when there is no history, so the caller can handle back itself.
     */
    public boolean goBack() {
        boolean rc=false;
        if (history != null && (rc=history.restoreState())) {
            restorePanelTags();
        }
        return rc;
    }
    @Override
    public boolean isCompactMode(){
        // Two panels is the case reported as compact to the children.
        return panelCount==2;
    }

    /**
     * Restores arguments and child fragments saved by onSaveInstanceState. Fragments are kept only
     * for indices below the saved panel count, and layoutPanels later decides whether to keep
     * them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore Instance State here
        if (savedInstanceState != null) {
            locationId = savedInstanceState.getInt("location_id",-1);
            dateMs = savedInstanceState.getLong("date_ms",0);
            mainFrame = FrameType.valueOf(savedInstanceState.getString("main_frame"));
            extinfoFrame = FrameType.valueOf(savedInstanceState.getString("extinfo_frame"));
            {
                int i=savedInstanceState.getInt("info_type_id");
                try {
                    // An ordinal out of range falls back to DAY_DAILY after logging.
                    infoType = DBContentProvider.InfoType.values()[i];
                } catch (Throwable e) {
                    WeatherApplication.logError("CustomView","iit2=" +Integer.toString(i),e);
                    infoType = DBContentProvider.InfoType.DAY_DAILY; // default
                }
            }
            savedPanelCount=savedInstanceState.getInt("n_panels",0);
            for (int i=0; i<3; i++) {
                if (i < savedPanelCount) {
                    frames[i] = getChildFragmentManager().getFragment(savedInstanceState, "fragment_" + Integer.toString(i));
                }
            }
        }

    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host is later available to this fragment as a CountProvider.
            host=(CountProvider)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IdGenerator()");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the view falls back to no location, the current time, a list main
        // frame and an extended-info detail frame.
        locationId = getArguments()!=null? getArguments().getInt("location_id"):-1;
        dateMs = getArguments()!=null? getArguments().getLong("date_ms"):System.currentTimeMillis();
        mainFrame =getArguments()!=null? FrameType.valueOf(getArguments().getString("main_frame")):FrameType.V_LIST;
        extinfoFrame =getArguments()!=null? FrameType.valueOf(getArguments().getString("extinfo_frame")):FrameType.V_EXTINFO;
        if (getArguments() != null) {
            int i=getArguments().getInt("info_type_id");
            try {
                infoType = DBContentProvider.InfoType.values()[i];
            } catch (Throwable e) {
                WeatherApplication.logError("CustomView","iit=" +Integer.toString(i),e);
                infoType = DBContentProvider.InfoType.DAY_DAILY; // default
            }
        }
        // A new empty history on each create; saved history does not survive recreation.
        history = new StateHistory();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The meteogram uses a horizontal arrangement; both layouts must define cv_first to
        // cv_third or a subset starting with cv_first.
        return inflater.inflate(!mainFrame.equals(FrameType.METEOGRAM)?
                R.layout.customview_fragment: R.layout.customview_fragment_horizontal, container, false);
    }
    @Override
    public void onPause() {
        // Failures here and in super.onPause are logged and not rethrown, so pausing never fails
        // from this fragment.
        try {
            ThemeHelper.clearCopyrights(getActivity());
        } catch (Throwable e) {
            WeatherApplication.logError("CustomView","pa0",e);
        }
        try {
            super.onPause();
        } catch (Throwable e) {
            WeatherApplication.logError("CustomView","pae",e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Panels are rebuilt or reconciled each time the fragment becomes visible.
        layoutPanels();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("location_id",locationId);
        outState.putLong("date_ms",dateMs);
        outState.putInt("info_type_id",infoType.ordinal());
        outState.putInt("n_panels", panelCount);
        outState.putString("main_frame", mainFrame.name());
        outState.putString("extinfo_frame", extinfoFrame.name());

        // Only visible panels are saved, under keys "fragment_0" upward, matching the loop in
        // onActivityCreated.
        for (int i=0; i<panelCount; i++)
        {
            FragmentManager fm = getChildFragmentManager();
            if (frames[i] != null)
                fm.putFragment(outState, "fragment_"+Integer.toString(i), frames[i]);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Parsed form of a frameTag string. parse returns false for a wrong prefix, field count, panel
     * index or enum name. Non-numeric position, location or date fields throw
     * NumberFormatException instead.
     */
    private class FrameTag {
        public int panel;
        public int locationId;
        public long dateMs;
        FrameType frameType;
        DBContentProvider.InfoType infoType;
        String tag;
        FrameTag(String sTag) {
            tag=sTag;
        }
        public boolean parse() {
            if (!tag.startsWith("pos"))
                return false;
            String[] parts = tag.split("__");
            // A tag from frameTag always splits into exactly five parts.
            if (parts.length != 5)
                return false;
            // The digits after "pos" give the panel; indices above 2 have no slot in the arrays
            // and are rejected.
            panel = Integer.valueOf(parts[0].substring(3));
            if (panel > 2)
                return false;
            locationId = Integer.valueOf(parts[2]);
            dateMs = Long.valueOf(parts[3]);
            {
                boolean bOK=false;
                for (int i=0; i<DBContentProvider.InfoType.values().length; i++) {
                    if (parts[1].equals(DBContentProvider.InfoType.values()[i].name())) {
                        infoType = DBContentProvider.InfoType.values()[i];
                        bOK=true;
                        break;
                    }
                }
                if (!bOK)
                    return false;
            }
            // The result is true only when the last field names a FrameType.
            for (int i=0; i<FrameType.values().length; i++) {
                if (parts[4].equals(FrameType.values()[i].name())) {
                    frameType = FrameType.values()[i];
                    return true;
                }
            }
            return false;

        }
    }
    /**
     * Frame kinds named in tags and preferences; NONE marks an empty panel slot.
     */
    public enum FrameType {NONE,UNKNOWN, MIX_FRAME, V_LIST, V_LIST_LOCS, V_EXTINFO, COMPARE_TABLE, METEOGRAM, WMAP,
                            V_LIST_SOURCES, PLACE, EXTINFO_MAIN, V_LIST_WIDGETS,}
    /**
     * Back stack of panel setups, stored as frame tag strings so restoreState can recreate each
     * frame from its tag alone.
     */
    private class StateHistory {
        Stack<SavedState> stack=new Stack<SavedState>();
        StateHistory() {
            stack.setSize(0);
        }
        /**
         * Records the tag of each non-empty panel. Only one offset is kept, taken from the highest
         * non-empty panel.
         */
        synchronized void saveState() {
            SavedState state = new SavedState();
            for (int i=0; i<3; i++) {
                if (frameTypes[i]!=null &&
                    !frameTypes[i].equals(FrameType.NONE)) {
                    state.frameTags.add(frameTags[i]);
                    // Overwritten on each match, so with panels 0 and 1 filled the offset saved is
                    // frameOffsets[1].
                    state.offset=frameOffsets[i];
                }
            }
            stack.push(state);
        }
        /**
         * Pops the latest state and recreates each tagged panel in one transaction. Returns true
         * once a state was popped, even if some tags failed to parse.
         */
        synchronized boolean restoreState() {
             if (stack == null || stack.empty())
                return false;
            SavedState state = stack.pop();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            for (int i=0; i<state.frameTags.size(); i++) {
                FrameTag frTag = new FrameTag(state.frameTags.get(i));
                if (frTag.parse()) {
                    if (frames[frTag.panel] != null)
                        ft.remove(frames[frTag.panel]);
                    // Every recreated panel gets the single saved offset and no second tag.
                    showFrame(ft, frTag.panel, frTag.locationId, frTag.dateMs, frTag.infoType, frTag.frameType,
                            null, state.offset);
                }
                else {
                    WeatherApplication.logError("CustomView","pbs=["+state.frameTags.get(i)+"]",null);
                }
            }
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
            return true;
        }
        /**
         * One history entry: the frame tags of all panels present and a shared offset.
         */
        private class SavedState {
            CopyOnWriteArrayList<String> frameTags;
            int offset;
            SavedState(){
                frameTags=new CopyOnWriteArrayList<String>();
            }
        }
    }
}
