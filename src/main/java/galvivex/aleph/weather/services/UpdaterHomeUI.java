/*
 * Schedules and runs a background job that refreshes the home-screen presentation through the
 * source refresher, widget refresher and alert notifier. Callers either register a 20-minute
 * periodic run or enqueue one-time runs whose input Data carries keys such as "ids", "place",
 * "force" and target flags. doWork reads those keys back, throttles itself through
 * AppState.lastUiUpdate and hands the decoded flags to dispatchUpdates. Other workers also call
 * dispatchUpdates directly after data changes, and because it is static synchronized those
 * refreshes run one at a time on the class lock.
 */
package galvivex.aleph.weather.services;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.ArrayUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.common.AppState;
import galvivex.aleph.weather.common.LocationSettings;
import galvivex.aleph.weather.common.SourceUpdater;

public class UpdaterHomeUI extends Worker {

	public UpdaterHomeUI(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * replace selects the REPLACE policy, so a new 20-minute request supersedes a scheduled one;
	 * otherwise KEEP leaves an already queued schedule in place.
	 */
	public static void schedulePeriodic(Context context, boolean replace) {
		PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(UpdaterHomeUI.class, 20, TimeUnit.MINUTES).build();
		final String UNIQUE_WORK_NAME = "UpdaterHomeUI";
		WorkManager wm = WorkManager.getInstance(context);
		wm.a(UNIQUE_WORK_NAME);
		wm.b(UNIQUE_WORK_NAME);
		WorkManager.getInstance(context.getApplicationContext())
			.enqueueUniquePeriodicWork("wace:ui", replace ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, req);
	}

	/**
	 * Returns without enqueueing anything when no target is requested. Keys are written only for
	 * options that are set, so a placeId of -1 leaves "place" absent and doWork falls back to its
	 * own default of -1.
	 */
	public static void enqueueTargeted(Context context, int placeId, int[] widgetIds, boolean setlast, boolean force, boolean refreshWidgets, boolean refreshNtfy, boolean refreshAlerts) {
		if (!refreshWidgets && !refreshNtfy && !refreshAlerts)
			return;
		Data.Builder b = new Data.Builder();
		if (widgetIds != null)
			b.putIntArray("ids", widgetIds);
		if (setlast)
			b.putBoolean("repaint", true);
		if (placeId != -1)
			b.putInt("place", placeId);
		if (force)
			b.putBoolean("force", true);
		// with every target requested no flag is set; the worker then refreshes all of them
		if (!refreshWidgets || !refreshNtfy || !refreshAlerts) {
			// Example: with widgets and alerts requested, "ntfy" stays absent, so doWork sees a
			// partial target set instead of the refresh-everything default.
			if (refreshWidgets)
				b.putBoolean("widgets", true);
			if (refreshNtfy)
				b.putBoolean("ntfy", true);
			if (refreshAlerts)
				b.putBoolean("alerts", true);
		}
		OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(UpdaterHomeUI.class)
				.setInputData(b.build())
				.build();
		WorkManager.getInstance(context.getApplicationContext()).c(req);
	}

	/**
	 * Always writes the widgets target, so doWork never takes its all-targets path for this
	 * request.
	 */
	public static void enqueueWidgets(Context context, int[] widgetIds, boolean setlast) {
		Data.Builder b = new Data.Builder();
		b.putBoolean("widgets", true);
		if (widgetIds != null)
			b.putIntArray("ids", widgetIds);
		if (setlast)
			b.putBoolean("repaint", true);
		OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(UpdaterHomeUI.class)
				.setInputData(b.build())
				.build();
		WorkManager.getInstance(context.getApplicationContext()).c(req);
	}

	/**
	 * Each flag triggers its refresher independently, in this fixed order. widgetIds becomes a set
	 * of boxed ints for SourceRefresher, and that set stays null when no ids are given.
	 */
	public static synchronized void dispatchUpdates(Context ctx, int[] widgetIds, int placeId, boolean cards, boolean widgets, boolean alerts, boolean rptlocs, boolean force, boolean locscreen) {
		if (cards) {
			HashSet<Integer> unpropMissingPlaces = null;
			if (widgetIds != null) {
				Integer[] ids = ArrayUtils.toWrapperArray(widgetIds);
				if (ids != null) {
					unpropMissingPlaces = new HashSet<>(Arrays.asList(ids));
				}
			}
			SourceRefresher.refresh(ctx, unpropMissingPlaces, placeId, rptlocs, locscreen);
		}
		if (widgets)
			WidgetRefresher.refresh(ctx, placeId, force);
		if (alerts)
			new AlertNotifier().refresh(ctx, placeId, force);
	}


	@Override
	public synchronized Result doWork() {
		try {
			AppState appState = new AppState(getApplicationContext());
			long now = System.currentTimeMillis();
			// skip when the UI was refreshed less than two seconds ago
			if (now - appState.lastUiUpdate < 2000)
				return Result.c();
			// The current location settings are applied before any refresher runs.
			LocationSettings lset = new LocationSettings(getApplicationContext());
			WeatherApplication.applySettings(getApplicationContext(), lset.getCurrent());
			Data input = getInputData();
			boolean unconditional = input.getBoolean("force", false);
			// "force" bypasses SourceUpdater.shouldSkip; without it, that check can end the run
			// with nothing dispatched.
			if (!unconditional && SourceUpdater.shouldSkip(appState))
				return Result.c();
			if (input.getBoolean("dont", false))
				return Result.c();
			boolean cards;
			boolean widgets = input.getBoolean("widgets", false);
			boolean ntfy = input.getBoolean("ntfy", false);
			boolean alerts = input.getBoolean("alerts", false);
			// With none of the three target keys present, cards becomes true and turns on every
			// dispatch flag. Example: input with only "alerts" gives cards false and dispatch
			// flags false, false, true.
			if (widgets || alerts || ntfy)
				cards = false;
			else
				cards = true;
			dispatchUpdates(getApplicationContext(), input.getIntArray("ids"),
					input.getInt("place", -1),
					cards | widgets,
					cards | ntfy,
					cards | alerts,
					input.getBoolean("repaint", false),
					input.getBoolean("force", false),
					input.getBoolean("locscreen", false));
			// The timestamp is written only after a dispatch completes, so skipped or failed runs
			// do not restart the two-second window.
			appState.lastUiUpdate = now;
			appState.save(getApplicationContext());
			return ListenableWorker.Result.c();
		} catch (Throwable t) {
			// Any throwable is logged and turned into Result.a() instead of escaping the worker.
			WeatherApplication.logError("UpdaterHomeUI", "w", t);
			return ListenableWorker.Result.a();
		}
	}
}
