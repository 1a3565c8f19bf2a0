/*
 * Fetches and post-processes weather source data, then triggers the home-screen refresh. A
 * periodic worker, scheduled every 15 minutes with a network requirement, limits itself to one
 * update per ten minutes through AppState.lastDataUpdate. It calls updateNow, which runs an
 * UpdateSession, broadcasts UPDATE_FINISHED and calls UpdaterHomeUI.dispatchUpdates when data
 * arrived. runUpdate and updateSources refresh or fetch a single place, and both reset
 * SourceUpdater status in a finally block and close their session. runUpdate, updateNow,
 * updateData and updateSources are static synchronized, so they run one at a time on the class
 * lock.
 */
package galvivex.aleph.weather.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.common.AppState;
import galvivex.aleph.weather.common.DataSource;
import galvivex.aleph.weather.common.LocationSettings;
import galvivex.aleph.weather.common.SourceType;
import galvivex.aleph.weather.common.SourceUpdater;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.DataLoader;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.update.engine.UpdateSession;

public class WorkerUpdateData extends Worker {

	public WorkerUpdateData(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Converts each non-empty key through SourceType.toConstantName to an enum constant. A key
	 * that fails to convert is logged with its text and skipped, so one bad key does not drop the
	 * others.
	 */
	private static synchronized void parseSourceKeys(final Set<SourceType> sources, final String[] fetchprops) {
		if (fetchprops == null || fetchprops.length == 0)
			return;
		final String dbug = "UpdateData";
		for (String key  : fetchprops) {
			if (key == null || key.length() == 0)
				continue;
			try {
				sources.add(SourceType.valueOf(SourceType.toConstantName(key)));
			} catch (Throwable t) {
				WeatherApplication.logError(dbug, "fp=" + key, t);
			}
		}
	}

	/**
	 * There is no catch, so an exception from UpdateSession reaches the caller, but the finally
	 * still resets status and closes any session that was created. All three UI targets are
	 * dispatched only when refresh returns true.
	 */
	public static synchronized void runUpdate(Context ctx, int placeId,
			Set<SourceType> prettify) {
		UpdateSession ds = null;
		try {
			ds = new UpdateSession(ctx, prettify);
			if (ds.refresh(placeId))
			{
				UpdaterHomeUI.dispatchUpdates(ctx, null, placeId, true, true, true, false, false, false);
			}
		} finally {
			SourceUpdater.setStatus(ctx, null, null, -1);
			if (ds != null)
				ds.close();
		}
	}

	/**
	 * The "data" extra is "current" only when plans contains ONLY_CURRENTS; an empty set, as
	 * doWork passes, yields "all".
	 */
	public static void broadcastFinished(Context ctx, final Set<SourceUpdater.UpdateMode> plans) {
		Intent intent = new Intent();
		intent.setAction("galvivex.aleph.weather.UPDATE_FINISHED");
		intent.putExtra("api_version", 1);
		intent.putExtra("data", plans.contains(SourceUpdater.UpdateMode.ONLY_CURRENTS) ? "current" : "all");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Unlike the UI schedule, this one requires a connected network; replace picks REPLACE over
	 * KEEP.
	 */
	public static void schedulePeriodic(Context context, boolean replace) {
		Constraints.Builder cr = new Constraints.Builder();
		cr.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints constraints = cr.build();
		PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WorkerUpdateData.class, 15, TimeUnit.MINUTES).setConstraints(
				constraints).build();
		final String UNIQUE_WORK_NAME = "UpdateData";
		WorkManager wm = WorkManager.getInstance(context);
		wm.a(UNIQUE_WORK_NAME);
		wm.b(UNIQUE_WORK_NAME);
		if (!replace)
			wm.h();
		wm.enqueueUniquePeriodicWork("wace:updatedata", replace ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, req);
	}

	/**
	 * Uses the same name "wace:updatedata" that schedulePeriodic enqueues under.
	 */
	public static void cancelScheduled(Context ctx) {
		WorkManager.getInstance(ctx).b("wace:updatedata");
	}

	/**
	 * Same as updateData with notify true, so any update that returns data also broadcasts and
	 * refreshes the UI.
	 */
	public static synchronized boolean updateNow(final Context ctx,
			int placeId, final Set<SourceUpdater.UpdateMode> plans) {
		return updateData(ctx, placeId, plans, true);
	}

	/**
	 * The session is closed before notification, so the broadcast and dispatch run after it is
	 * closed. Any throwable, including one from close, is logged and reported as false, the same
	 * result as "no data".
	 */
	public static synchronized boolean updateData(final Context ctx,
			int placeId, final Set<SourceUpdater.UpdateMode> plans, boolean notify) {
		try {
			boolean haveData = false;
			UpdateSession updateSession = new UpdateSession(ctx);
			try {
				haveData = updateSession.update(placeId, null, plans);
			} finally {
				updateSession.close();
			}
			if (haveData && notify) {
				broadcastFinished(ctx, plans);
				UpdaterHomeUI.dispatchUpdates(ctx, null, placeId, true, true, true, false, false, false);
			}
			return haveData;
		} catch (Throwable t) {
			WeatherApplication.logError("UpdateData", "wud", t);
		}
		return false;
	}

	public static synchronized void updateSources(Context ctx, int placeId,
			boolean need_fetch, boolean and_prettify, String[] fetchprops) {
		// Status is reset even on this early return when placeId is -1 or neither fetch nor
		// prettify was requested.
		if (placeId == -1 || !(need_fetch || and_prettify)) {
			SourceUpdater.setStatus(ctx, null, null, -1);
			return;
		}
		final String dbug = "UpdateData";
		UpdateSession st = null;
		try {
			DataSource ds = DataLoader.getDataSource(ctx, placeId);
			// Returning here still runs the finally, so status is reset even when the place has no
			// data source; st is still null, so nothing is closed.
			if (ds == null)
				return;
			// prettify stays null when no keys are given, so the session receives null rather than
			// an empty set.
			Set<SourceType> prettify = null;
			if (fetchprops != null && fetchprops.length > 0) {
				prettify = new HashSet<>();
				parseSourceKeys(prettify, fetchprops);
			}
			st = new UpdateSession(ctx, prettify);
			if (need_fetch) {
				st.fetch(ds);
			}
			boolean _haveData = false;
			if (and_prettify) {
				// need_fetch tells prettify whether a fetch ran during this call.
				_haveData = st.prettify(ds, fetchprops, need_fetch);
			}
			// Observers of get_sources_curr are notified and the data source is saved whether or
			// not prettify produced data; only the UI dispatch depends on _haveData.
			ctx.getContentResolver()
					.notifyChange(
							Uri.withAppendedPath(
									DBContentProvider.CONTENT_URI,
									"get_sources_curr"),
							null);
			ds.save(ctx);
			if (_haveData) {
				UpdaterHomeUI.dispatchUpdates(ctx, null, placeId, true, true, true, false, false, false);
			}
		} catch (Throwable t) {
			WeatherApplication.logError(dbug, "uw", t);
		} finally {
			SourceUpdater.setStatus(ctx, null, null, -1);
			if (st != null)
				st.close();
		}
	}

	@Override
	public Result doWork() {
		try {
			AppState appState = new AppState(getApplicationContext());
			long now = System.currentTimeMillis();
			// at most one data update every ten minutes
			if (now - appState.lastDataUpdate < 600000) {
				return Result.c();
			}

			if (!PrefsUpdate.isAutoUpdateEnabled(getApplicationContext(), appState))
				return Result.c();
			
			// The timestamp is saved before the canUpdate and shouldSkip checks, so a run refused
			// by them still uses up the ten-minute window.
			appState.lastDataUpdate = now;
			appState.save(getApplicationContext());

			LocationSettings lset = new LocationSettings(getApplicationContext());

			WeatherApplication.applySettings(getApplicationContext(), lset.getCurrent());

			if (!SourceUpdater.canUpdate(getApplicationContext(), appState, false, false))
				return Result.c();

			if (SourceUpdater.shouldSkip(appState))
				return Result.c();

			final Set<SourceUpdater.UpdateMode> plans = new HashSet<>();
			// Passes placeId -1 and an empty plan set; the boolean result is ignored, so the run
			// ends the same whether or not data arrived.
			updateNow(getApplicationContext(), -1, plans);
			return Result.c();
		} catch (Throwable t) {
			// Throwables from the checks or settings are logged under "UpdateData" and returned as
			// Result.a().
			WeatherApplication.logError("UpdateData", "w", t);
			return Result.a();
		}
	}
}
