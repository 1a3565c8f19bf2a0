/*
 * Holds the update-scheduling options and round-trips them through one comma-separated string kept
 * at generic storage key 106. reset sets the defaults, parseOptions rebuilds every field from a
 * string, toString produces that string, and saveToProvider writes it back. isDefault lets
 * toString store null when nothing differs from reset. Entries carry a key prefix ending in "=" or
 * ":", and list values are pipe-separated WeatherProvider names. toPlaceString builds a shorter
 * string of intervals and disabled sources, passing the stored options to PrefsUpdate and using
 * their disabled sets when this instance has none.
 */
package galvivex.aleph.weather.settings;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;

public class UpdateOptions {
		final private String tag="UpdateOptions";
		final private String commaSeparator=","; 
		final private String pipeSeparator="|";
				
		final private String incKey="INC=";
		final private String inhKey="INH=";
		final private String inmKey="INM=";		
		final private String inwKey="INW=";
		final private String flKey="FL=";
		final private String oldKey="OLD=";
		final private String offdKey="OFFD=";
		final private String offcKey="OFFC=";
		final private String pwuKey="PWU=";
		final private String ig01Key="IG01=";
		final private String bb00Key="BB00:";
		final private String sb01Key="SB01:";
		final private String sb02Key="SB02:";
		final private String bb03Key="BB03:";
		final private String bb04Key="BB04:";
		
		/**
		 * null means no OFFC entry was present, and an empty set means the entry was present with
		 * no names. isDefault and toString treat the two differently, so the distinction survives
		 * a save and load.
		 */
		public Set <WeatherProvider> disabledCurrentSources=null;
		public Set <WeatherProvider> disabledDailySources=null;

		public int incInterval;
		public int inhInterval;
		public int inmInterval;
		private int oldDays; //0 means 16, see getOldDays
		private int ignoreDays; //0 means 90, see getIgnoreDays
		public int inwInterval;
		public int autoUpdate, roaming, longRange;
		public String locationAccuracy; //=BALANCED
		public boolean inactivityEnabled; //=false
		public boolean inactivityUpdateData; //=false
		public boolean inactivityUpdateUi; //=false
		public String endTime; //=23:59
		public String startTime; //=00:00
		public long lastSeen; //=0
		
		/**
		 * Reads row 106; any failure resets every field to its default.
		 */
		public UpdateOptions(final Context context) {
			reset();
			loadFromProvider(context);
		}
		
		/**
		 * An empty string keeps the defaults without parsing, and null goes to parseOptions, which
		 * also leaves the defaults. An error is logged, and whatever was parsed before it stays.
		 */
		public UpdateOptions(final String create) {
			reset();
			try {
				if (create!=null && create.length()==0) 
					return;
				parseOptions(create);
			}
			catch(Throwable cr) {
				WeatherApplication.logError(tag, "cr="+create, cr);
			}
		}
		
		private void loadFromProvider(final Context context) {
			try {
				final String createString=ProviderQueries.getStoredValue(context, 106);
				parseOptions(createString);
			} catch (Throwable ld) {
				reset();
				WeatherApplication.logError(tag, "ld", ld);
			}
		}
		
		private void reset() {
			disabledCurrentSources=null;
			disabledDailySources=null;
			
			incInterval=0; 
			inhInterval=0;
			inmInterval=0; 
			oldDays=0;  
			ignoreDays=0;
			inwInterval=0;
			autoUpdate=0; roaming=0; longRange=0;
			locationAccuracy="BALANCED";
			inactivityEnabled=false;
			inactivityUpdateData=false;
			inactivityUpdateUi=false; 
			endTime="23:59";
			startTime="00:00";
			lastSeen=0;
		}
		
		/**
		 * Always emits INC, INH, OFFC and OFFD in that order, with an empty list written as an
		 * empty value. If the interval lookups return 30 and 180 and neither set has names, the
		 * result is "INC=30,INH=180,OFFC=,OFFD=". HashSet order is unspecified, so names may
		 * appear in any order. Each call builds a failsafe instance, which reads row 106 again. On
		 * an error the partly built string is logged and returned, or null if nothing was built
		 * yet.
		 */
		public String toPlaceString(final Context context) {
			String tmp=null;
			try {
				final UpdateOptions failsafe=new UpdateOptions(context);
				String someCities=""; 
				String someDays="";
				final int inc=PrefsUpdate.getCurrentInterval(context, this, failsafe);
				tmp=incKey+Integer.toString(inc);
				final int inh=PrefsUpdate.getDailyHourlyInterval(context, this, failsafe);
				tmp+=(tmp.length()==0? "": commaSeparator)+inhKey+Integer.toString(inh);
				final Set <WeatherProvider> citySet = (disabledCurrentSources != null)? disabledCurrentSources : failsafe.disabledCurrentSources;
				if (citySet!=null) {
					for(final WeatherProvider next:citySet) {
						someCities+=(someCities.length()==0? "": pipeSeparator) + next.name();
					}
				}
				tmp+=(tmp.length()==0? "": commaSeparator)+offcKey+someCities;
				final Set <WeatherProvider> daySet = (disabledDailySources != null)? disabledDailySources : failsafe.disabledDailySources;
				
				if (daySet!=null) {
					for(final WeatherProvider next:daySet) {
						someDays+=(someDays.length()==0? "": pipeSeparator) + next.name();						
					}
				}
				tmp+=(tmp.length()==0? "": commaSeparator)+offdKey+someDays;
			} catch (final Throwable ts4place) {
				WeatherApplication.logError(tag, "ts4place="+tmp, ts4place);
			}
			return tmp;
		}
		

		public void setOldDays(final int old) {
			this.oldDays=old;
		}
		
		//parse update options
		public void parseOptions(final String allSettings) {
			reset();
			if (allSettings==null) {
				disabledDailySources=null;
				disabledCurrentSources=null;
				return;
			}
			final String [] settings=allSettings.split("\\s*,\\s*");
				boolean were_offd=false;
				boolean were_offc=false;
				for(final String nextSetting: settings) {
					try {
						if (nextSetting==null || nextSetting.length()==0)
							continue;
						if (nextSetting.startsWith(offdKey)) {
							final String daystring=nextSetting.substring(offdKey.length());
							if (daystring.trim().length() !=0) {
								// split takes a regular expression, so the pipe is escaped; a bare
								// "|" would split between every character.
								final String [] days=daystring.split("\\"+pipeSeparator);
								this.disabledDailySources=new HashSet <WeatherProvider> (days.length);
								for(final String nextDay :days) {
									// valueOf throws for a name that is not a WeatherProvider
									// constant, which skips were_offd=true below. If no earlier
									// OFFD entry succeeded, the partial set is cleared to null
									// after the loop.
									final WeatherProvider day=WeatherProvider.valueOf(nextDay);
									this.disabledDailySources.add(day);
								}
							} else {
								this.disabledDailySources = new HashSet<WeatherProvider> (0);
							}
							were_offd=true;
						}
						else if (nextSetting.startsWith(offcKey)) {
							final String citystring=nextSetting.substring(offcKey.length());
							if (citystring.trim().length() != 0) {
								final String [] cities=citystring.split("\\"+pipeSeparator);
								this.disabledCurrentSources=new HashSet <WeatherProvider> (cities.length);
								for(final String nextCity: cities) {
									final WeatherProvider city=WeatherProvider.valueOf(nextCity);
									this.disabledCurrentSources.add(city);
								}
							} else {
								disabledCurrentSources = new HashSet <WeatherProvider> (0);
							}
							were_offc=true;
						} else if (nextSetting.startsWith(incKey)) {
							incInterval=Integer.parseInt(nextSetting.substring(incKey.length()));
						} else if (nextSetting.startsWith(inhKey)) {
							inhInterval=Integer.parseInt(nextSetting.substring(inhKey.length()));
						} else if (nextSetting.startsWith(inmKey)) {
								inmInterval=Integer.parseInt(nextSetting.substring(inmKey.length()));
						
						} else if (nextSetting.startsWith(inwKey)) {
							inwInterval=Integer.parseInt(nextSetting.substring(inwKey.length()));
						} else if (nextSetting.startsWith(oldKey)) {
							// oldDays and ignoreDays are stored raw; getOldDays and getIgnoreDays
							// apply their limits only when read.
							oldDays=Integer.parseInt(nextSetting.substring(oldKey.length()));
						} else if (nextSetting.startsWith(ig01Key)) {
							this.ignoreDays=Integer.parseInt(nextSetting.substring(ig01Key.length()));
						} else if (nextSetting.startsWith(pwuKey)) {
							this.locationAccuracy = nextSetting.substring(pwuKey.length());
						} else if (nextSetting.startsWith(flKey)) {
							// Up to three pipe-separated numbers; extras are ignored. "FL=4|7"
							// sets autoUpdate=4 and roaming=7 and leaves longRange at 0. A bad number
							// keeps the flags parsed before it.
							final String[] flags = nextSetting.substring(flKey.length()).split("\\"+pipeSeparator);
							if (flags.length>0)
								this.autoUpdate=Integer.parseInt(flags[0]);
							if (flags.length>1)
								this.roaming=Integer.parseInt(flags[1]);
							if (flags.length>2)
								this.longRange=Integer.parseInt(flags[2]);
						}
						else if (nextSetting.startsWith(bb00Key)) {
							this.inactivityEnabled=Boolean.parseBoolean(nextSetting.substring(bb00Key.length()));
						} else if (nextSetting.startsWith(bb03Key)) {
							this.inactivityUpdateData=Boolean.parseBoolean(nextSetting.substring(bb03Key.length()));
						} else if (nextSetting.startsWith(bb04Key)) {
							this.inactivityUpdateUi=Boolean.parseBoolean(nextSetting.substring(bb04Key.length()));
						} else if (nextSetting.startsWith(sb01Key)) {
							// SB01 carries the end time and SB02 the start time.
							this.endTime=nextSetting.substring(sb01Key.length());							
						} else if (nextSetting.startsWith(sb02Key)) {
							this.startTime=nextSetting.substring(sb02Key.length());							
						}else if (nextSetting.startsWith("LG01:")) {
							this.lastSeen=Long.parseLong(nextSetting.substring("LG01:".length()));
						}
						else {
							WeatherApplication.logWarn(tag, "ps:ns="+nextSetting,null);
						}
					} catch (final Throwable all) {
						WeatherApplication.logError(tag, "ps="+nextSetting+" all="+allSettings,all);
					}
				}
				// After reset both sets are already null, so these lines only matter when the sole
				// OFFD or OFFC entry failed part way and left a partial set.
				if (!were_offd)
					disabledDailySources=null;
				if (!were_offc)
					this.disabledCurrentSources=null;
		}
		
		/**
		 * Mirrors the values reset() sets, except lastSeen, which is not compared. toString
		 * returns null when this is true and lastSeen is 0.
		 */
		public boolean isDefault() {
			if (this.disabledDailySources != null) 
				return false;
			if (this.disabledCurrentSources != null) 
				return false;
			if (this.incInterval != 0)
				return false;
			if (this.inhInterval != 0)
				return false;
			if (this.inmInterval != 0)
				return false;
			if (this.oldDays != 0)
				return false;
			if (this.ignoreDays != 0)
				return false;
			if (this.inwInterval != 0)
				return false;
			if (this.autoUpdate!=0 || this.roaming!=0 || this.longRange!=0)
				return false;
			if (!this.locationAccuracy.equals("BALANCED"))
				return false;
			if (this.inactivityEnabled)
				return false;
			if (this.inactivityUpdateData)
				return false;
			if (this.inactivityUpdateUi)
				return false;
			if (!"23:59".equals(this.endTime))
				return false;
			if (!"00:00".equals(this.startTime))
				return false;
			return true;
		}
		
		/**
		 * Values 3 through 20 are kept, and zero or anything outside that range gives 16. So 2 and
		 * 21 both read as 16, and 10 reads as 10.
		 */
		public int getOldDays() {
			return (oldDays==0 || oldDays>20 || oldDays<3)? 16 : oldDays;
		}
		
		public void setIgnoreDays(final int ign) {
			this.ignoreDays=ign;
		}
		
		/**
		 * toString returns null when everything is default and lastSeen is 0, and that null is
		 * written as the value.
		 */
		public void saveToProvider(final Context context) {
			// Updates the row with key 106, the one loadFromProvider reads; a failure is only
			// logged.
			try {					
				final ContentValues values = new ContentValues();
				values.put("value", this.toString());
				context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), 
						values, "key=?", new String[] {Integer.toString(106)});
				
			} catch (final Throwable sd) {
				WeatherApplication.logError(tag, "sd", sd);
			}
		}
		
		public int getIgnoreDays() {
			// Zero or negative gives 90. There is no upper limit, so 400 reads as 400.
			return (ignoreDays==0 || ignoreDays < 0) ? 90 : ignoreDays;
		}
		
		@Override
		public String toString() {
			// Zero numbers, null sets and BALANCED accuracy are left out, while the three
			// inactivity booleans, both times and lastSeen are always written. With only
			// incInterval=15 changed and lastSeen 0, the result is
			// "INC=15,BB00:false,BB03:false,BB04:false,SB01:23:59,SB02:00:00,LG01:0". FL writes
			// all three flags once any is nonzero. A non-null empty set is written as "OFFC=",
			// which parseOptions rebuilds as an empty set rather than null.
			String to_store="";
			try {
				if (isDefault() && lastSeen==0)
					return null;
				if (this.incInterval!=0) {
					to_store+=incKey+Integer.toString(incInterval);
				}
				if (this.inhInterval!=0) {
					to_store+=(to_store.length()==0? "": commaSeparator)+inhKey+Integer.toString(inhInterval);
				}
				if (this.inmInterval!=0) {
					to_store+=(to_store.length()==0? "": commaSeparator)+inmKey+Integer.toString(inmInterval);
				}
				if (this.inwInterval!=0) {
					to_store+=(to_store.length()==0? "":commaSeparator)+inwKey+Integer.toString(inwInterval);
				}
				if (this.oldDays!=0) {
					to_store+=(to_store.length()==0? "":commaSeparator)+oldKey+Integer.toString(oldDays);
				}
				if (this.ignoreDays!=0) {
					to_store+=(to_store.length()==0? "":commaSeparator)+ig01Key+Integer.toString(this.ignoreDays);
				}
				if (autoUpdate!=0 || roaming!=0 || longRange!=0) {
					to_store+=(to_store.length()==0? "":commaSeparator)+flKey+ Integer.toString(this.autoUpdate)+pipeSeparator+Integer.toString(this.roaming)+
							pipeSeparator+Integer.toString(this.longRange);
				}
				if (this.disabledCurrentSources!=null) {
					String to_write="";
					for (final WeatherProvider nextCity: this.disabledCurrentSources) {
						to_write+=(to_write.length()==0? "":pipeSeparator)+nextCity.name();
					}
					to_store+=(to_store.length()==0? "":commaSeparator)+offcKey+to_write;
				}
				if (this.disabledDailySources!=null) {
					String to_write="";
					for (final WeatherProvider nextDay:this.disabledDailySources) {
						to_write+=(to_write.length()==0? "":pipeSeparator)+nextDay.name();
					}
					to_store+=(to_store.length()==0? "":commaSeparator)+offdKey+to_write;
				}
				if (!this.locationAccuracy.equals("BALANCED")) {
					to_store+=(to_store.length()==0? "":commaSeparator)+pwuKey+this.locationAccuracy;
				}
				to_store+=(to_store.length()==0? "":commaSeparator)+bb00Key+Boolean.toString(this.inactivityEnabled);
				to_store+=(to_store.length()==0? "":commaSeparator)+bb03Key+Boolean.toString(this.inactivityUpdateData);
				to_store+=(to_store.length()==0? "":commaSeparator)+bb04Key+Boolean.toString(this.inactivityUpdateUi);
				to_store+=(to_store.length()==0? "":commaSeparator)+sb01Key+this.endTime;
				to_store+=(to_store.length()==0? "":commaSeparator)+sb02Key+this.startTime;
				to_store+=(to_store.length()==0? "":commaSeparator)+"LG01:"+Long.toString(lastSeen);
			} catch (final Throwable ts) {
				WeatherApplication.logError(tag, "ts="+to_store, ts);
			}
			// If building throws, the part built so far is returned, or null if nothing was
			// appended.
			if (to_store.length()==0)
				return null;
			return to_store;
		}
	}
