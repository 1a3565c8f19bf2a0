/*
 * Picks which weather provider to use for each stretch of future time at each stored location, by
 * scoring providers on their recorded forecast accuracy. rebuildSources reads the locations from
 * the database and keeps only providers whose latest forecast is still in the future. For each
 * StatsUpdater range it builds intervals that favour the highest-scoring provider, using
 * computeProbability, then joins neighbours with the same provider. getIntervalAt and getProvider
 * read these intervals under the read lock and trigger a rebuild when a location has none. The
 * shared sources list is guarded by the read-write lock and by synchronized on the public
 * mutators.
 */
package galvivex.aleph.weather.images;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.settings.ForecastAccuracy;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.StatsRecord;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.stats.StatsUpdater;

public class ProbabilityIntervals {
	/**
	 * Returned by getProvider and getIntervalAt when the location id is -1, when no interval
	 * covers the date, or when a lookup throws.
	 */
	private static final WeatherProvider defaultProvider = WeatherProvider.METNO;
	
	/**
	 * Intervals of one location, kept in time order with each start one millisecond after the
	 * previous end; found by linear search on locationId.
	 */
	private class Source {
		public int locationId;
		private List<Interval> intervals;		
		Source(int locationId) {
			this.locationId = locationId;
			this.intervals = new ArrayList<ProbabilityIntervals.Interval>();
		}
	}

	/**
	 * Epoch-millisecond span served by provider sourceId; last is set only on the copies handed
	 * out by getIntervalAt.
	 */
	public class Interval {
		public int sourceId;
		public double probability;
		public long endTime;
		public boolean last;
		long startTime;
	}
	
	private List<Source> sources;
	private Context context;
	private MeteoDatabase database;
	/**
	 * Readers hold the read lock; rebuildSources swaps it for the write lock while it rewrites
	 * sources.
	 */
	private final ReentrantReadWriteLock lock;

	public ProbabilityIntervals(Context context, MeteoDatabase database) {
		this.context = context;
		this.database = database;
		this.lock = new ReentrantReadWriteLock();
		sources = new ArrayList<ProbabilityIntervals.Source>();
	}

	/**
	 * Blends accuracy scores for week, month and year periods into one score, never below zero; on
	 * any exception it logs and returns what was summed so far, clamped.
	 */
	private double computeProbability(int providerId, Place pla, StatsUpdater.Range range, HashMap<String, StatsRecord> map) {
		double score = 0;
		try {
			long start = Calendar.getInstance(pla.getTimeZone()).getTimeInMillis();
			// The week record merges this week and the one seven days earlier; the month record
			// likewise merges this month and the previous one, while the year record covers only
			// the current year.
			StatsRecord tdwpw_fa = findForecast(start, providerId, pla, range, StatsUpdater.Period.WEEK, map);

			Calendar cal = Calendar.getInstance(pla.getTimeZone());
			cal.setTimeInMillis(start);
			cal.add(Calendar.DAY_OF_MONTH, -7);
			tdwpw_fa.merge(findForecast(cal.getTimeInMillis(), providerId, pla, range, StatsUpdater.Period.WEEK, map));
			
			cal = Calendar.getInstance(pla.getTimeZone());
			cal.setTimeInMillis(start);
			StatsRecord tdwpm_fa = findForecast(start, providerId, pla, range, StatsUpdater.Period.MONTH, map);
			cal.add(Calendar.MONTH, -1);
			tdwpm_fa.merge(findForecast(cal.getTimeInMillis(), providerId, pla, range, StatsUpdater.Period.MONTH, map));
			
			cal = Calendar.getInstance(pla.getTimeZone());
			cal.setTimeInMillis(start);
			StatsRecord tdwpy_fa = findForecast(start, providerId, pla, range, StatsUpdater.Period.YEAR, map);
			
			// weeks get the weight of missing month and year statistics
			double weightw = 0.55;
			// With all three present the weights are 0.55, 0.35 and 0.1; an empty month raises the
			// week weight to 0.9, and an empty year as well raises it to 1.0.
			if(tdwpm_fa.total() == 0)
				weightw += 0.35;
			if(tdwpy_fa.total() == 0)
				weightw += 0.10;
			double weightm = 0.35;
			double weighty = 0.1;
			// Without week data the month takes 0.9, or 1.0 if the year is also empty, and the
			// year takes 1.0 when the month is empty too.
			if(tdwpw_fa.total() <= 0) {
				weightm = 0.9;
				if(tdwpy_fa.total() == 0)
					weightm += 0.1;
				if(tdwpm_fa.total() == 0)
					weighty += 0.9;
			}
			
			score = ForecastAccuracy.overallScore(tdwpw_fa)*weightw;
			if(tdwpm_fa.total() != 0) {
				score += ForecastAccuracy.overallScore(tdwpm_fa)*weightm;
			}
			if(tdwpy_fa.total() != 0) {
				score += ForecastAccuracy.overallScore(tdwpy_fa)*weighty;
			}
			
			// Hourly OWM forecasts for ranges up to 24 hours lose 15 points, so a score of 40
			// becomes 25 and one of 10 is clamped to 0.
			if(providerId == WeatherProvider.OWM.getId() && range.getHours() >= 0 && range.getHours() <= 24) {
				score -= 15;
			}
		}
		catch(Throwable t) {
			WeatherApplication.logError("ProbabilityIntervals", "getp", t);
		}
		if(score < 0)
			score = 0.0d;
		return score;
	}
	
	/**
	 * With no preloaded map a record is built through the StatsRecord constructor that takes the
	 * context; with a map a missed key yields an empty record, so this path never returns null.
	 */
	private StatsRecord findForecast(long start, int providerId, Place pla, StatsUpdater.Range range, StatsUpdater.Period period, HashMap<String, StatsRecord> map) {
		if(map == null) {
			StatsRecord rec = new StatsRecord(context, providerId, pla.getLongitude(), pla.getLatitude(), start, period, range);
			return rec;
		}
		StatsRecord rec = map.get(StatsRecord.makeKey(providerId, pla.getLongitude(), pla.getLatitude(), start, range.getHours(), period));
		if(rec == null) {
			rec = new StatsRecord();
		}
		return rec;
	}
	
	/**
	 * YAHOO always scores 0; other providers are scored without a preloaded map.
	 */
	public double getProbability(int providerId, Place place, long interval) {
		if(providerId == WeatherProvider.YAHOO.getId()) {
			return 0;
		}
		else {
			return computeProbability(providerId, place, StatsUpdater.rangeFor(interval), null);
		}
	}
	
	/**
	 * Rebuilds every location when locationId is -1 (clearing old sources first), otherwise only
	 * the matching row; it returns 0 on every path. With havereadlock the caller's read lock is
	 * released before taking the write lock and reacquired in finally before the write lock is
	 * released, so the caller still holds it afterwards.
	 */
	public synchronized int rebuildSources(int locationId, boolean havereadlock) {
		Cursor locations = null;
		try {
			if(havereadlock)
				lock.readLock().unlock();
			lock.writeLock().lock();
			long now = System.currentTimeMillis();
			if(locationId == -1) {
				if(!this.sources.isEmpty())
					this.sources.clear();
			}
			locations = database.queryLocations(null);
			if(locations == null || !locations.moveToFirst())
				return 0;
			do {
				int id = locations.getInt(locations.getColumnIndex("_id"));
				if(locationId != -1 && locationId != id)
					continue;
				Place pla = new Place(locations);
				boolean useRemote = PrefsUpdate.isLongRangeEnabled(context, pla);
				Set<WeatherProvider> providers = PrefsUpdate.getProviders(context, pla, ForecastType.PER_HOURS);
				Map<WeatherProvider, Long> ahead = new HashMap<WeatherProvider, Long>(providers.size());
				for(WeatherProvider provider : providers) {
					long exp = database.latestForecastDate(pla, provider.getId());
					if(exp > now) {
						ahead.put(provider, exp);
					}
				}
				// the result is not used, the intervals are rebuilt in any case
				ahead.isEmpty();
				int sourcenr = 0, sz = this.sources.size();
				for(; sourcenr < sz; ++sourcenr) {
					if(this.sources.get(sourcenr).locationId == id)
						break;
				}
				Source source;
				if(sourcenr == sz) {
					source = new Source(id);
					this.sources.add(source);
				}
				else
					source = this.sources.get(sourcenr);
				source.intervals.clear();

				HashMap<String, StatsRecord> map = StatsRecord.loadRecords(context, pla.getLatitude(), pla.getLongitude());
				
				for(int rng = 0, snrng = StatsUpdater.Range.values().length; rng < snrng; ++rng) {
					final int start4 = source.intervals.size();
					// End of this range, e.g. a 24-hour range ends at now plus 86,400,000 ms.
					final long messageHours = now + StatsUpdater.Range.values()[rng].getHours()*60*60*1000;
					boolean use = false;
					for(WeatherProvider provider : ahead.keySet()) {
						int sourceId = provider.getId();
						// With long range enabled, OWM is kept out of the ranges and only added as
						// a tail after them.
						if(useRemote && provider == WeatherProvider.OWM)
							continue;
						long forecast = ahead.get(provider);
						// Skips providers whose forecast runs out before the end of the previous
						// range's last interval.
						if(start4 != 0) {
							if(forecast <= source.intervals.get(start4-1).endTime)
								continue;
						}
						double probability = computeProbability(sourceId, pla, StatsUpdater.Range.values()[rng], map);
						if(!use) {
							Interval i = new Interval();
							i.sourceId = sourceId;
							i.probability = probability;
							// The first usable provider ends at the range end or its forecast end,
							// whichever is earlier; in the last range it runs to its forecast end.
							if(messageHours < forecast && rng != snrng-1)
								i.endTime = messageHours;
							else
								i.endTime = forecast;
							// The location's first interval starts now; later ones start one
							// millisecond after the previous interval's end.
							if(source.intervals.size() < start4 || start4 == 0)
								i.startTime = now;
							else
								i.startTime = source.intervals.get(start4-1).endTime+1;
							source.intervals.add(i);
							use = true;
						}
						else {
							// A better-scoring provider takes over weaker intervals of this range;
							// if such an interval lasts past the provider's forecast, a new
							// interval up to that forecast is inserted before it and the old one
							// is moved to start right after.
							for(int k = start4; k < source.intervals.size(); ++k) {
								if(probability > source.intervals.get(k).probability) {
									if(source.intervals.get(k).endTime > forecast) {
										Interval n = new Interval();
										n.sourceId = sourceId;
										n.probability = probability;
										n.endTime = forecast;
										n.startTime = source.intervals.get(k).startTime;
										source.intervals.add(k, n);
										source.intervals.get(k+1).startTime = source.intervals.get(k).endTime+1;
										break;
									}
									source.intervals.get(k).sourceId = sourceId;
									source.intervals.get(k).probability = probability;
									if(rng != StatsUpdater.Range.values().length-1)
										source.intervals.get(k).endTime = messageHours;
									else
										source.intervals.get(k).endTime = forecast;
								}
							}
							// In the last range a provider whose forecast outlasts all intervals
							// gets one more interval up to its forecast end.
							if(rng == StatsUpdater.Range.values().length-1) {
								if(source.intervals.get(source.intervals.size()-1).endTime < forecast) {
									Interval nw = new Interval();
									nw.sourceId = sourceId;
									nw.probability = probability;
									nw.endTime = forecast;
									nw.startTime = source.intervals.get(source.intervals.size()-1).endTime+1;
									source.intervals.add(nw);
								}
							}
						}
					}
				}
				// merge neighbouring intervals of the same source
				if(source.intervals.size() > 1) {
					Interval i0 = source.intervals.get(0);
					int processed = 0;
					// Each same-provider neighbour is folded into i0 by copying its end and
					// removing it, so providers A, A, B become A, B; the loop stops after 500
					// passes.
					for(int k = 1; ; ) {
						if(source.intervals.get(k).sourceId == i0.sourceId) {
							i0.endTime = source.intervals.get(k).endTime;
							source.intervals.remove(k);
						}
						else {
							i0 = source.intervals.get(k);
							++k;
						}
						if(k >= source.intervals.size() || processed++ >= 500)
							break;
					}
				}
				// The OWM tail has probability -1 and spans from one millisecond after the last
				// interval to OWM's forecast end.
				if(useRemote && source.intervals.size() > 0 && ahead.containsKey(WeatherProvider.OWM)) {
					long whenfrom = ahead.get(WeatherProvider.OWM);
					long lastExpires = source.intervals.get(source.intervals.size()-1).endTime;
					if(whenfrom > lastExpires) {
						Interval i = new Interval();
						i.sourceId = WeatherProvider.OWM.getId();
						i.probability = -1;
						i.endTime = whenfrom;
						i.startTime = lastExpires+1;
						source.intervals.add(i);
					}
				}
				// A single-location rebuild ends once its row has been handled.
				if(locationId == id)
					return 0;
			}
			while(locations.moveToNext());
		}
		catch(Throwable t) {
			WeatherApplication.logError("ProbabilityIntervals", "rec", t);
		}
		finally {
			if(locations != null)
				locations.close();
			if(havereadlock)
				lock.readLock().lock();
			lock.writeLock().unlock();
		}
		return 0;
	}

	/**
	 * A date of 0 is clamped to now by getIntervalAt, so the retry asks for the current interval.
	 */
	public WeatherProvider getProvider(int locationId, long date) {
		if(locationId == -1)
			return defaultProvider;
		try {
			Interval interval = getIntervalAt(locationId, date);
			if(interval == null)
				interval = getIntervalAt(locationId, 0);
			return interval != null ? WeatherUnits.fromCode(interval.sourceId) : defaultProvider;
		}
		catch(Throwable t) {
			WeatherApplication.logError("ProbabilityIntervals", "gs", t);
		}
		return defaultProvider;
	}

	/**
	 * Returns a new Interval, never a stored one, starting at the requested date, which is clamped
	 * to now. It is preset to the default provider ending ten days ahead, and that preset is
	 * returned for location -1, when no stored interval ends at or after the date, or on error.
	 */
	public synchronized Interval getIntervalAt(int locationId, long date_start) {
		final long now = System.currentTimeMillis();
		if(date_start <= now)
			date_start = now;
		Source source = null;
		Interval interval = new Interval();
		interval.sourceId = defaultProvider.getId();
		interval.last = true;
		interval.startTime = date_start;
		interval.endTime = System.currentTimeMillis() + 10*24*60*60*1000;
		if(locationId == -1)
			return interval;

		try {
			lock.readLock().lock();
			for(int i = 0; i < sources.size(); ++i) {
				if(sources.get(i).locationId != locationId)
					continue;
				source = sources.get(i);
				break;
			}
			if(source == null || source.intervals.size() == 0) {
				// Called while holding the read lock, which rebuildSources gives back before
				// returning.
				rebuildSources(locationId, true);
				for(int i = 0; i < sources.size(); ++i) {
					if(sources.get(i).locationId != locationId)
						continue;
					source = sources.get(i);
					break;
				}
			}
			if(source == null || source.intervals.size() == 0)
				throw new RuntimeException("w: getSource4Date: Cant make, locid="+locationId+" date_start="+date_start+" pil="+source+(source != null ? (" size="+source.intervals.size()) : ""));
			for(int i = 0; i < source.intervals.size(); ++i) {
				if(source.intervals.get(i).endTime >= date_start) {
					// A stored source id of 0 is reported as the default provider.
					interval.sourceId = source.intervals.get(i).sourceId != 0 ? source.intervals.get(i).sourceId : defaultProvider.getId();
					interval.startTime = date_start;
					interval.endTime = source.intervals.get(i).endTime;
					interval.probability = source.intervals.get(i).probability;
					interval.last = i == source.intervals.size()-1;
					return interval;
				}
			}
		}
		catch(Throwable t) {
			String msg = t.getMessage();
			if(msg == null || !msg.startsWith("w:"))
				WeatherApplication.logError("ProbabilityIntervals", "getSource4Int", t);
		}
		finally {
			lock.readLock().unlock();
		}
		return interval;
	}
}
