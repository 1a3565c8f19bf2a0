/*
 * Builds, posts and cancels Android alert notifications from stored hourly forecast rows. refresh
 * is the entry point: it sets the context every other method uses, then handles the main location
 * under id 1000 and each further listed location under the next free id from 1001. For each
 * location, processLocation turns the warning and advisory specs into rules with parseAlertRules
 * and feeds each hourly row through loadAlertsFromCursor to build time spans in alerts. It then
 * passes them to notifyAlerts, which fills the compact and expanded views and posts the
 * notification. The fields alerts, activeKeys, alertRules and watchedAlerts are shared by these
 * calls and mostly rebuilt per location, while lastHashes keeps one hash per notification slot so
 * an unchanged alert set is not posted again.
 */
package galvivex.aleph.weather.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.PrefsNotifications;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.other.TimePreference;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

public class WeatherAlertNotifier {
    /**
     * Set by refresh and read by every string, resource and query lookup below.
     */
    private Context context;
    /**
     * One hash per notification slot, at index notificationId - 1000; an empty string marks a slot
     * with nothing posted. refresh loads it from lastAlertHashes and saves it back there.
     */
    private List<String> lastHashes = null;
    /**
     * Alert spans for the location being processed; for id 1000 it may already hold the
     * low-storage item created by refresh.
     */
    private List<AlertItem> alerts = null;
    /**
     * Rule keys that matched the previous forecast row; a rule whose key is here extends its last
     * span instead of starting a new one.
     */
    private List<String> activeKeys = null;
    /**
     * Rules parsed from the warning and advisory lists for the current location; a rule matches a
     * row when any one of its conditions does.
     */
    private List<AlertRule> alertRules = null;
    /**
     * Codes from alwaysSoundList; a new span with one of these codes starting within two hours
     * sets hasUpcoming.
     */
    private List<String> watchedAlerts = null;
    /**
     * When true, notifyAlerts requests sound on pre-O devices even in quiet hours; no method here
     * sets it back to false.
     */
    private boolean hasUpcoming = false;

    /**
     * Returns the available storage when it is at or below lowSpaceLimit, else -1, which refresh
     * reads as no low-space alert.
     */
    private static long getLowStorageSpace(NotificationSettings notificationSettings) {
        long l = WeatherUnits.getAvailableStorage(false);
        if (l <= notificationSettings.lowSpaceLimit)
            return l;
        return -1;
    }

    /**
     * Finds the condition spec for an alert code in the two-column codeSettings table, matching
     * column 0 and returning column 1, or null when the code is not listed, so parseAlertRules
     * skips it.
     */
    private String findPrefLabel(String value) {
        for (int i = 0; i < PrefsNotifications.codeSettings.length; i++) {
            if (PrefsNotifications.codeSettings[i][0].equals(value))
                return PrefsNotifications.codeSettings[i][1];
        }
        return null;
    }

    /**
     * Produces the date prefix of a period label: empty for a zero time, a time within two minutes
     * of now, or a time on today's date at the place; the tomorrow text plus a comma; otherwise a
     * numeric date with slash separators plus a comma.
     */
    private String formatDateLabel(Locale locale, Place place, String dateFormat, long l) {
        if (l != 0 && Math.abs(l - System.currentTimeMillis()) >= 120000) {
            if (WeatherUnits.isSameDay(l, place))
                return "";
            if (WeatherUnits.isTomorrow(l, place))
                return context.getString(R.string.text_Tomorrow) + ",";
            return WeatherFormatter.formatNumericDate(locale, l, place, dateFormat, "/") + ",";
        }
        return "";
    }

    /**
     * Joins start and end labels and prints the date only once when both share it. A span from now
     * to tomorrow gives the now text, a dash, the tomorrow text and the end time; a span whose
     * start and end print the same time today gives just that time.
     */
    private String formatPeriod(Locale locale, Place place, String dateFormat, boolean weatherTimes, long l, long l2) {
        // An end before the start yields an empty label rather than a reversed range.
        if (l2 < l)
            return "";
        String s = formatDateLabel(locale, place, dateFormat, l);
        String s2 = formatTimeLabel(locale, place, weatherTimes, l);
        String s3 = formatDateLabel(locale, place, dateFormat, l2);
        String s4 = formatTimeLabel(locale, place, weatherTimes, l2);
        // Equal date labels mean one shared date, including both empty for today or now; the end
        // time is dropped when it prints the same as the start.
        if (s.equals(s3))
            return (s.length() > 0 ? s + " " : "") + s2 +
                    (!s2.equals(s4) ? " - " + s4 : "");
        else
            return (s.length() > 0 ? s + " " : "") + s2 + " - " + s3 + " " + s4;
    }

    /**
     * Prints the clock time only for a nonzero time at least two minutes in the future; zero, past
     * and imminent times all print the now text, so spans already under way read as starting now.
     */
    private String formatTimeLabel(Locale locale, Place place, boolean weatherTimes, long l) {
        if (l != 0 && l >= System.currentTimeMillis() && Math.abs(l - System.currentTimeMillis()) >= 120000)
            return WeatherFormatter.formatTime(locale, l, place, weatherTimes);
        return context.getString(R.string.text_Now);
    }

    /**
     * Builds the visible alert line. W13 is the low-storage item, whose probability field holds
     * the storage figure from refresh, not a percentage; other items with a nonzero probability
     * get a (%) prefix before their localized name.
     */
    private String describeAlert(AlertItem alertItem) {
        if (alertItem.code.equals("W13"))
            return context.getString(R.string.text_low_space) + ": " + Integer.toString(alertItem.probability);
        if (alertItem.probability != 0)
            return "(%) " + getAlertName(alertItem.code);
        return getAlertName(alertItem.code);
    }

    /**
     * Runs on the start-sorted list after all sources are added, in three passes. The first joins
     * overlapping or near-adjacent spans that carry a probability; the next two let each
     * zero-probability span drop or clip later spans of the same code.
     */
    private void mergeAlerts() {
        if (alerts == null || alerts.size() == 0)
            return;
        int i = 0;
        int j;
        // First pass: later same-code items with a probability are folded into an item with a
        // probability while they start before its end or within 10 minutes of it. For example,
        // 10:00-11:00 and 11:05-12:00 become 10:00-12:00, since the gap is 5 minutes.
        for (; i < alerts.size(); i++) {
            AlertItem alertItem = alerts.get(i);
            if (alertItem.probability == 0) continue;
            j = i + 1;
            while (j < alerts.size()) {
                AlertItem alertItem2 = alerts.get(j);
                if (alertItem2.code.equals(alertItem.code) && alertItem2.probability != 0) {
                    if (alertItem2.startTime <= alertItem.endTime || Math.abs(alertItem.endTime - alertItem2.startTime) <= 600000) {
                        if (alertItem2.endTime > alertItem.endTime)
                            alertItem.endTime = alertItem2.endTime;
                        // Removing item j shifts the next item into slot j, so the loop continues
                        // without incrementing j.
                        alerts.remove(alertItem2);
                        continue;
                    }
                    // The first same-code item too far away stops the scan; the list is sorted by
                    // start, so later items start no earlier.
                    break;
                } else if (alertItem2.code.equals(alertItem.code) && alertItem2.probability == 0 && alertItem2.endTime >= alertItem.endTime) {
                    // A same-code zero-probability span that ends no earlier than this one cuts
                    // this span's end back to that span's start, so the two no longer overlap.
                    alertItem.endTime = alertItem2.startTime;
                    break;
                }
                j++;
            }
        }
        // Second pass: a zero-probability span removes every later same-code span, of any
        // probability, that ends no more than 10 minutes after it ends. j walks backward so
        // removals do not skip items.
        for (i = 0; i < alerts.size(); i++) {
            AlertItem alertItem = alerts.get(i);
            if (alertItem.probability != 0) continue;
            for (j = alerts.size() - 1; j > i; j--) {
                AlertItem alertItem2 = alerts.get(j);
                if (alertItem2.code.equals(alertItem.code) && alertItem2.endTime <= alertItem.endTime + 10 * 60000)
                    alerts.remove(alertItem2);
            }
        }
        // Third pass: later same-code spans that still start before a zero-probability span ends
        // have their start moved to that end, so they follow it.
        for (i = 0; i < alerts.size(); i++) {
            AlertItem alertItem = alerts.get(i);
            if (alertItem.probability != 0) continue;
            for (j = alerts.size() - 1; j > i; j--) {
                AlertItem alertItem2 = alerts.get(j);
                if (alertItem2.code.equals(alertItem.code) && alertItem2.startTime < alertItem.endTime)
                    alertItem2.startTime = alertItem.endTime;
            }
        }
    }

    /**
     * Evaluates one forecast row against every rule and records the result in alertItemList. A
     * rule that matched the previous row, with its key in activeKeys, extends its newest item to
     * this row's time, and a newly matching rule starts a one-row item. At the end activeKeys
     * becomes this row's matches, so a row without a match ends the span. Spans are built across
     * consecutive calls, so the order in which rows arrive sets the span boundaries.
     */
    private void loadAlertsFromCursor(Cursor cursor,
                                      List<AlertItem> alertItemList,
                                      boolean chance,
                                      boolean enabled,
                                      int alertsLimit,
                                      List<Integer> codes) {
        // Only four columns are copied into the record; _id serves as the row time in
        // milliseconds, as the comparison with the current time below shows.
        WeatherRecord weatherRecord = new WeatherRecord(WeatherProvider.UNKNOWN, ForecastType.PER_HOURS);
        weatherRecord.iconCode = cursor.getInt(cursor.getColumnIndex("w_id"));
        weatherRecord.timeStamp = cursor.getLong(cursor.getColumnIndex("_id"));
        weatherRecord.windSpeed = cursor.getDouble(cursor.getColumnIndex("wi_max"));
        weatherRecord.temperature = cursor.getDouble(cursor.getColumnIndex("te_high"));
        // p is compared with alertsLimit. For a chance match it is carried through
        // precipProbability into the item's probability.
        int p = cursor.getInt(cursor.getColumnIndex("prob_rs"));
        boolean match;
        boolean chanceOnly;
        float weatherValue;
        List<String> currentMatches = new ArrayList<>();
        if (activeKeys == null) activeKeys = new ArrayList<>();
        // A rule's conditions are alternatives: the first one that matches ends the inner loop.
        for (int j = 0; j < alertRules.size(); j++) {
            AlertRule rule = alertRules.get(j);
            match = false;
            chanceOnly = false;
            weatherValue = 0;
            for (int i = 0; i < rule.conditions.size(); i++) {
                AlertCondition alw = rule.conditions.get(i);
                if (alw.code != -1) {
                    if (alw.code == weatherRecord.iconCode) {
                        // An exact icon match counts unless the code is in codes, sound alerts are
                        // enabled, and p is positive but below alertsLimit. For example, with
                        // alertsLimit 50 a listed code matches at p 60 or p 0 but not at p 30.
                        if (p <= 0 || !enabled || alertsLimit <= p || codes == null || !codes.contains(alw.code)) {
                            match = true;
                            break;
                        }
                    } else if (p > 0 && enabled && alertsLimit <= p && (alw.code == 402 || alw.code == 502 || alw.code == 602) &&
                            weatherRecord.iconCode < 300 && weatherRecord.iconCode >= 100 && WeatherUnits.temperatureStatusCode(weatherRecord.temperature) == alw.code) {
                        // Reached only without an exact match, for the codes 402, 502 and 602. It
                        // also needs enabled set, a positive p at or above alertsLimit, an
                        // iconCode from 100 to 299, and temperatureStatusCode returning the same
                        // code. precipProbability carries p to the item and switches on the CHANCE_
                        // key prefix.
                        chanceOnly = true;
                        // The value stays on this row's record, so rules checked later in the same
                        // row also get the CHANCE_ key and this probability.
                        weatherRecord.precipProbability = p;
                        break;
                    }
                } else if (alw.isRangeInside || alw.isRangeOutside || alw.greater || alw.lessEqual) {
                    if (alw.isWeatherValue) {
                        // Values are rounded half up to one decimal before comparing: a wind speed
                        // of 12.36 gives (int) 124.1 = 124, so 12.4.
                        weatherValue = (int) (weatherRecord.windSpeed * 10.0 + 0.5) / 10F;
                    } else if (alw.isTempValue) {
                        weatherValue = (int) (weatherRecord.temperature * 10.0 + 0.5) / 10F;
                    } else
                        weatherValue = -1;
                    // RI is inclusive at both bounds and RO is strict: with bounds 10 and 20, 20.0
                    // is inside and 20.1 is outside. GR needs a value strictly above its single
                    // bound.
                    if (alw.isRangeInside && alw.values.length == 2 && alw.values[0] <= weatherValue && alw.values[1] >= weatherValue ||
                            alw.isRangeOutside && alw.values.length == 2 && (alw.values[0] > weatherValue || alw.values[1] < weatherValue) ||
                            alw.greater && alw.values.length == 1 && alw.values[0] < weatherValue) {
                        match = true;
                        break;
                    } else
                        match = alw.lessEqual && alw.values.length == 1 && alw.values[0] > weatherValue;
                    if (match)
                        break;
                }
            }
            // A rule without a matching condition adds nothing, and because its key is left out of
            // currentMatches, its span ends at the previous row.
            if (!match && !chanceOnly)
                continue;
            // The key carries a CHANCE_ prefix only when this is a chance pass and a chance match
            // set precipProbability, so chance and plain runs of the same rule are tracked apart.
            if (activeKeys != null && activeKeys.contains((chance && weatherRecord.precipProbability != 0 ? "CHANCE_" : "") + rule.name)) {
                if (!currentMatches.contains((chance && weatherRecord.precipProbability != 0 ? "CHANCE_" : "") + rule.name))
                    currentMatches.add((chance && weatherRecord.precipProbability != 0 ? "CHANCE_" : "") + rule.name);
                // Only the newest item with this rule's code is extended; the list is searched
                // from its end.
                for (int z = alertItemList.size() - 1; z >= 0; z--) {
                    AlertItem alertItem = alertItemList.get(z);
                    if (alertItem.code.equals(rule.name)) {
                        alertItem.endTime = weatherRecord.timeStamp;
                        break;
                    }
                }
                continue;
            } else {
                currentMatches.add((chance && weatherRecord.precipProbability != 0 ? "CHANCE_" : "") + rule.name);
                activeKeys.add((chance && weatherRecord.precipProbability != 0 ? "CHANCE_" : "") + rule.name);
                // A newly matched rule starts an item covering just this row; later matching rows
                // push its endTime forward.
                AlertItem alertItem = new AlertItem();
                alertItem.code = rule.name;
                alertItem.iconCode = weatherRecord.iconCode;
                alertItem.endTime = weatherRecord.timeStamp;
                alertItem.startTime = weatherRecord.timeStamp;
                // A watched code whose span starts before now plus two hours raises hasUpcoming,
                // and that includes spans already under way.
                if (!hasUpcoming && watchedAlerts.contains(alertItem.code) && alertItem.startTime < System.currentTimeMillis() + 2 * 60 * 60 * 1000)
                    hasUpcoming = true;
                // In a chance pass, probability is precipProbability, which is 0 unless a chance
                // match set it. Otherwise it is 100 unless precipProbability is set.
                alertItem.probability = (chance || weatherRecord.precipProbability != 0 ? weatherRecord.precipProbability : 100);
                alertItem.chance = chance;
                alertItemList.add(alertItem);
            }
        }
        // The previous list is emptied and replaced by this row's matches, so the next row only
        // extends rules that matched here.
        activeKeys.clear();
        activeKeys = currentMatches;
    }

    /**
     * Fills the expanded layout as three parallel columns of names, dates and images, which are
     * cleared first so that filling them again does not append to old rows. The first row is the
     * location header with the icon ic; after it come up to alertsCount alerts in list order.
     */
    private void fillExtendedView(RemoteViews v,
                                  Place place,
                                  NotificationSettings notificationSettings,
                                  Locale locale,
                                  int lightness,
                                  String dateFormat,
                                  boolean weatherTimes,
                                  int ic) {
        // Any code starting with W marks a warning; this decides whether non-warning rows keep an
        // empty image slot.
        boolean containsWarnings = false;
        for (AlertItem item : alerts)
            if (item.code.startsWith("W")) {
                containsWarnings = true;
                break;
            }
        int index = 0;
        v.removeAllViews(R.id.alert_ll_images);
        v.removeAllViews(R.id.alert_ll_dates);
        v.removeAllViews(R.id.alert_ll_names);
        RemoteViews tv = new RemoteViews(context.getPackageName(), R.layout.ntfy_alert_ext_name);
        SpannableStringBuilder sb = new SpannableStringBuilder(WeatherFormatter.applyColor(lightness, place.getName()));
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        sb.setSpan(span, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setTextViewText(R.id.alert_tv_name, sb);
        v.addView(R.id.alert_ll_names, tv);

        v.addView(R.id.alert_ll_dates, new RemoteViews(context.getPackageName(), R.layout.ntfy_alert_ext_date));

        RemoteViews iv = new RemoteViews(context.getPackageName(), R.layout.ntfy_alert_ext_img);
        iv.setImageViewResource(R.id.alert_iv_image, ic);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            iv.setInt(R.id.alert_iv_image_location, "setImageAlpha", 200);
        v.addView(R.id.alert_ll_images, iv);
        // Replaces the alpha byte of the colour with 200 so alert rows draw slightly translucent:
        // 0xFFFFFFFF becomes 0xC8FFFFFF, while the header above used the colour unchanged.
        lightness &= ~Color.argb(0xff, 0, 0, 0);
        lightness |= Color.argb(200, 0, 0, 0);
        for (AlertItem alertItem : alerts) {
            // index is checked before it is incremented, so with alertsCount 3 the rows at 0, 1
            // and 2 are shown and the fourth ends the loop.
            if (index++ > notificationSettings.alertsCount - 1)
                break;

            tv = new RemoteViews(context.getPackageName(), R.layout.ntfy_alert_ext_name);
            tv.setTextViewText(R.id.alert_tv_name, WeatherFormatter.applyColor(lightness, describeAlert(alertItem)));
            v.addView(R.id.alert_ll_names, tv);

            tv = new RemoteViews(context.getPackageName(), R.layout.ntfy_alert_ext_date);
            tv.setTextViewText(R.id.alert_tv_date, WeatherFormatter.applyColor(lightness, formatPeriod(locale, place, dateFormat, weatherTimes, alertItem.startTime, alertItem.endTime)));
            v.addView(R.id.alert_ll_dates, tv);

            iv = new RemoteViews(context.getPackageName(), R.layout.ntfy_alert_ext_img);
            // Warnings get the overlay icon. Other rows hide the image as INVISIBLE when a warning
            // exists, which keeps its width so the columns stay aligned, or as GONE when none
            // does.
            if (alertItem.code.startsWith("W"))
                iv.setImageViewResource(R.id.alert_iv_image, R.drawable.ic_notification_overlay);
            else
                iv.setViewVisibility(R.id.alert_iv_image, containsWarnings ? View.INVISIBLE : View.GONE);
            v.addView(R.id.alert_ll_images, iv);

        }
    }

    /**
     * Fills the compact layout, which has exactly two alert slots named first and second. Slot ids
     * are resolved by name at run time, such as alert_tv_name_first, so the layout's ids have to
     * follow that naming.
     */
    private void fillSummaryView(RemoteViews v,
                                 WeatherSettings weatherSettings,
                                 Locale locale,
                                 Place place,
                                 int lightness) {
        boolean containsWarnings = false;
        for (AlertItem item : alerts)
            if (item.code.startsWith("W")) {
                containsWarnings = true;
                break;
            }
        v.setTextViewText(R.id.alert_tv_locname, WeatherFormatter.applyColor(lightness, place.getName()));
        // The location line uses the colour as given; alert lines get alpha 200, as in
        // fillExtendedView.
        lightness &= ~Color.argb(0xff, 0, 0, 0);
        lightness |= Color.argb(200, 0, 0, 0);
        String[] ids = {"first", "second"};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // Each slot is shown only when alerts has an item at that index, so a single alert
            // hides the second slot.
            v.setViewVisibility(context.getResources().getIdentifier("alert_tv_name_" + id, "id", context.getPackageName()), alerts.size() > i ? View.VISIBLE : View.GONE);
            v.setViewVisibility(context.getResources().getIdentifier("alert_tv_date_" + id, "id", context.getPackageName()), alerts.size() > i ? View.VISIBLE : View.GONE);
            v.setViewVisibility(context.getResources().getIdentifier("alert_iv_image_" + id, "id", context.getPackageName()), alerts.size() > i ? View.VISIBLE : View.GONE);
            if (alerts.size() > i) {
                v.setTextViewText(context.getResources().getIdentifier("alert_tv_name_" + id, "id", context.getPackageName()), WeatherFormatter.applyColor(lightness, describeAlert(alerts.get(i))));
                v.setTextViewText(context.getResources().getIdentifier("alert_tv_date_" + id, "id", context.getPackageName()), WeatherFormatter.applyColor(lightness, formatPeriod(locale, place, weatherSettings.dateFormat, weatherSettings.use24HourTime, alerts.get(i).startTime, alerts.get(i).endTime)));
                if (alerts.get(i).code.startsWith("W"))
                    v.setImageViewResource(context.getResources().getIdentifier("alert_iv_image_" + id, "id", context.getPackageName()), R.drawable.ic_notification_overlay);
                else
                    v.setViewVisibility(context.getResources().getIdentifier("alert_iv_image_" + id, "id", context.getPackageName()), containsWarnings ? View.INVISIBLE : View.GONE);
            }
        }
    }

    /**
     * Turns each code in alertsList into an AlertRule from its comma-separated spec. A token
     * starting with 0 is an icon-code condition whose code follows its equals sign. A token
     * starting with 1 names an operator after its equals sign: RI or RO for ranges, LE or GR for
     * single bounds. W or T operand tokens follow it, for wind speed or temperature, and their
     * number is read from the fourth character on. Rules are appended to alertRules and kept only
     * when at least one condition was added.
     */
    private void parseAlertRules(String[] alertsList) {
        if (alertRules == null)
            alertRules = new ArrayList<>();
        AlertRule rule;
        for (String alertsCode : alertsList) {
            rule = new AlertRule(alertsCode);
            String prefLabel = findPrefLabel(rule.name);
            if (prefLabel != null) {
                String[] cond = prefLabel.split("\\,");
                int j;
                int pos;
                AlertCondition condition = null;
                for (int i = 0; i < cond.length; i++) {
                    if (cond[i].startsWith("0")) {
                        pos = cond[i].indexOf("=");
                        if (pos != -1) {
                            if (condition == null)
                                condition = new AlertCondition();
                            // A code that fails to parse is logged and skipped; the rest of the
                            // spec is still read.
                            try {
                                condition.code = Integer.parseInt(cond[i].substring(pos + 1));
                                rule.conditions.add(condition);
                            } catch (Throwable ex) {
                                WeatherApplication.logWarn("WeatherAlerts", "iaa?", ex);
                            }
                            // A code condition is complete in one token, so condition is cleared
                            // for the next token.
                            condition = null;
                        }
                    } else if (cond[i].startsWith("1")) {
                        if (condition != null) {
                            rule.conditions.add(condition);
                        }
                        pos = cond[i].indexOf("=");
                        if (pos != -1 && (cond[i].substring(pos + 1).equals("RI") || cond[i].substring(pos + 1).equals("RO"))) {
                            condition = new AlertCondition();
                            if (cond[i].substring(pos + 1).equals("RI"))
                                condition.isRangeInside = true;
                            else if (cond[i].substring(pos + 1).equals("RO"))
                                condition.isRangeOutside = true;

                            // A range operator reads the next two tokens and a comparison reads
                            // the next one. Missing tokens add no condition; a value that does
                            // not parse throws out of this method, and processLocation then
                            // cancels the notification.
                            j = i + 1;
                            // A range needs a W1 token then a W2 token, or a T1 token then a T2
                            // token; the pair is consumed by advancing i by two.
                            if (i + 2 < cond.length && ((cond[j].startsWith("W1") && cond[i + 2].startsWith("W2")) ||
                                    (cond[j].startsWith("T1") && cond[i + 2].startsWith("T2")))) {

                                if (cond[j].startsWith("W1"))
                                    condition.isWeatherValue = true;
                                else if (cond[j].startsWith("T1"))
                                    condition.isTempValue = true;

                                condition.values = new float[2];
                                condition.values[0] = Float.parseFloat(cond[j].substring(3));
                                condition.values[1] = Float.parseFloat(cond[i + 2].substring(3));
                                rule.conditions.add(condition);
                                i += 2;
                            }
                        } else if (pos != -1 && (cond[i].substring(pos + 1).equals("LE") || cond[i].substring(pos + 1).equals("GR"))) {

                            condition = new AlertCondition();
                            if (cond[i].substring(pos + 1).equals("LE"))
                                condition.lessEqual = true;
                            else if (cond[i].substring(pos + 1).equals("GR"))
                                condition.greater = true;

                            j = i + 1;
                            // A single bound takes one following W1 or T1 token, consumed by
                            // advancing i by one.
                            if (j < cond.length && (cond[j].startsWith("W1") || cond[j].startsWith("T1"))) {

                                if (cond[j].startsWith("W1"))
                                    condition.isWeatherValue = true;
                                else if (cond[j].startsWith("T1"))
                                    condition.isTempValue = true;
                                condition.values = new float[1];
                                condition.values[0] = Float.parseFloat(cond[j].substring(3));
                                rule.conditions.add(condition);
                                i += 1;
                            }
                        }
                    }
                }

                if (rule.conditions.size() != 0)
                    alertRules.add(rule);
            }
        }
    }

    /**
     * Builds and posts, or cancels, the notification for one location under notificationId.
     * Returns true when something was posted, when an unchanged notification was left as it is, or
     * when alwaysId caused the location to be skipped. Returns false when nothing is shown, which
     * lets refresh reuse the id for the next location.
     */
    private boolean processLocation(NotificationManagerCompat mgr,
                                    WeatherSettings weatherSettings,
                                    NotificationSettings notificationSettings,
                                    Locale locale, int placeId, int notificationId, int alwaysId) {

        Cursor cursor = null;
        int currentPlaceId = -1;
        Place place = null;
        boolean firstCurrent = false;

        try {
            // All stored locations are scanned: a row with placeId wins at once; otherwise the
            // first row is kept.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (id == placeId) {
                        place = new Place(cursor);
                        currentPlaceId = id;
                        firstCurrent = false;
                        break;
                    } else if (place == null) {
                        // falls back to the first location when the requested one is missing
                        place = new Place(cursor);
                        currentPlaceId = id;
                        firstCurrent = true;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // With no stored locations at all, the slot is cleared.
        if (place == null) {
            mgr.cancel(notificationId);
            return false;
        }

        // When the fallback is used, its id is written as indexGroup both to the in-memory
        // settings and to a freshly loaded copy that is saved, and it is processed whatever
        // alwaysId is. A found location is processed only when alwaysId is -1 or equals it; any
        // other returns true without touching its notification, so refresh keeps its slot.
        if (firstCurrent) {
            notificationSettings.indexGroup = currentPlaceId;
            NotificationSettings savedSettings = new NotificationSettings(context);
            savedSettings.indexGroup = currentPlaceId;
            savedSettings.save(context);
        } else if (alwaysId == -1 || alwaysId == placeId)
            currentPlaceId = placeId;
        else
            return true;

        try {
            if (notificationId == 1000 && alerts != null) {
                // keeps the low-space alert already added for the main notification
            } else {
                alerts = new ArrayList<>();
            }
            // Rules are rebuilt for each location; parseAlertRules only appends.
            alertRules = new ArrayList<>();
            activeKeys = new ArrayList<>();
            if (notificationSettings.warningsList != null && notificationSettings.warningsList.length != 0)
                parseAlertRules(notificationSettings.warningsList);
            if (notificationSettings.advisoriesList != null && notificationSettings.advisoriesList.length != 0)
                parseAlertRules(notificationSettings.advisoriesList);
            // Arrays.asList gives a fixed-size view; watchedAlerts is only read through contains.
            watchedAlerts = new ArrayList<>();
            if (notificationSettings.alwaysSoundList != null && notificationSettings.alwaysSoundList.length != 0)
                watchedAlerts = Arrays.asList(notificationSettings.alwaysSoundList);

            List<Integer> codes = null;
            // The window runs from now to alertsHours hours ahead, in the default time zone.
            Calendar dateFrom = Calendar.getInstance(TimeZone.getDefault());
            Calendar dateTo = Calendar.getInstance(TimeZone.getDefault());
            dateTo.add(Calendar.HOUR_OF_DAY, notificationSettings.alertsHours);
            // The selection arguments carry the place id, the window bounds in milliseconds and
            // the addcurrent flag.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_hourly"), null, "a=? b=? c=? d=?", new String[]{Integer.toString(currentPlaceId), Long.toString(dateFrom.getTimeInMillis()), Long.toString(dateTo.getTimeInMillis()), "addcurrent"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // codes is set only with soundEnabled; when it stays null, every exact icon match
                // counts in loadAlertsFromCursor.
                if (notificationSettings.soundEnabled)
                    codes = Arrays.asList(PrefsNotifications.alertCodes);
                do {
                    loadAlertsFromCursor(cursor, alerts, true, notificationSettings.soundEnabled, notificationSettings.alertsLimit, codes);
                    // Reading stops once alerts holds more than alertsCount items, which is enough
                    // for notifyAlerts to show the count with a plus sign.
                    if (alerts.size() > notificationSettings.alertsCount)
                        break;
                } while (cursor.moveToNext());

                // Per-provider rows are read only when both soundEnabled and probabilityAllSources are
                // on. Their items are added with chance false, and alerts is sorted and merged
                // only in this branch.
                if (notificationSettings.soundEnabled && notificationSettings.probabilityAllSources) {
                    for (WeatherProvider provider : PrefsUpdate.getProviders(context, place, ForecastType.PER_HOURS)) {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                        cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_hourly"), null, "a=? b=? c=? d=? e=?", new String[]{Integer.toString(currentPlaceId), Long.toString(dateFrom.getTimeInMillis()), Long.toString(dateTo.getTimeInMillis()), "addcurrent", provider.name()}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // Each provider starts with no active keys, so its spans are not
                            // joined to the previous source's last rows; it also collects into its
                            // own list before that list is appended.
                            activeKeys.clear();
                            List<AlertItem> alertItems = new ArrayList<>();
                            do {
                                loadAlertsFromCursor(cursor, alertItems, false, notificationSettings.soundEnabled, notificationSettings.alertsLimit, codes);
                                if (alertItems.size() > notificationSettings.alertsCount)
                                    break;
                            } while (cursor.moveToNext());
                            alerts.addAll(alertItems);
                        }
                    }

                    // Sorting by start time has to come before mergeAlerts, which only looks
                    // forward from each item.
                    Collections.sort(alerts, new AlertComparator());
                    mergeAlerts();
                }

                return notifyAlerts(mgr, weatherSettings, notificationSettings, locale, place, notificationId);
            } else
                mgr.cancel(notificationId);

        } catch (Throwable ex) {
            // Any failure, including a spec value that does not parse, clears this slot and
            // returns false.
            WeatherApplication.logError("WeatherAlerts", "pr", ex);
            mgr.cancel(notificationId);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Posts the alert notification for one slot, or cancels it when alerts is empty. The slot
     * index into lastHashes is notificationId minus 1000. Returns false only for an empty list or
     * a failed post.
     */
    private boolean notifyAlerts(NotificationManagerCompat mgr,
                                 WeatherSettings weatherSettings,
                                 NotificationSettings notificationSettings,
                                 Locale locale,
                                 Place place,
                                 int notificationId) {
        if (alerts.size() == 0) {
            mgr.cancel(notificationId);
            // An emptied slot has its hash reset, so the next non-empty result is posted rather
            // than matched against old text.
            if (lastHashes != null)
                if (lastHashes.size() > notificationId - 1000)
                    lastHashes.set(notificationId - 1000, "");
            return false;
        }

        List<String> cfg = null;
        if (notificationSettings.alertIndicationsList != null)
            cfg = Arrays.asList(notificationSettings.alertIndicationsList);

        // permanent holds when no alertIndicationsList is set or it contains "NOCLEAR". A permanent
        // notification is ongoing, not auto-cancelled, and always re-posted.
        boolean permanent = (cfg == null) || cfg.contains("NOCLEAR");

        // The hash text starts with the place id and the permanent flag. Each item then adds its
        // code, its start only when that lies two or more minutes ahead, and its end. For place 7,
        // not permanent, with one item already under way, this gives 7F followed by the code and
        // the end digits.
        String s = Integer.toString(place.getId()) + (permanent ? "T" : "F");

        long time = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() + 2 * 60 * 1000;
        for (AlertItem alertItem : alerts) {
            s += alertItem.code +
                    (alertItem.startTime < time ? "" : Long.toString(alertItem.startTime)) +
                    Long.toString(alertItem.endTime);
        }

        // The hashes are saved as lastAlertHashes in refresh, hence escapeCommas.
        String hash = NotificationSettings.escapeCommas(s);
        // A non-permanent notification whose hash matches its slot is left as posted, and true is
        // returned so refresh still counts the slot.
        if (!permanent && (lastHashes != null)) {
            if (lastHashes.size() > notificationId - 1000)
                if (hash.equals(lastHashes.get(notificationId - 1000))) {
                    return true;
                }
        }

        if (lastHashes == null) {
            lastHashes = new ArrayList<String>();
        }
        // The list is padded with empty strings up to the slot index: for id 1002 and a list of
        // one hash, two entries are added before index 2 is set.
        while (lastHashes.size() <= notificationId - 1000)
            lastHashes.add("");
        lastHashes.set(notificationId - 1000, hash);

        // A nearly transparent text colour, alpha below 5, is made fully opaque; the change is
        // made on the settings object and is not saved by this method.
        if (Color.alpha(notificationSettings.alertTextColor) < 5)
            notificationSettings.alertTextColor = WeatherColors.withAlpha(notificationSettings.alertTextColor, 0xff);

        int textColor = notificationSettings.alertTextColor;
        int backgroundColor = notificationSettings.alertBackgroundColor;
        int mColor = notificationSettings.alertLedColor;
        // The lightness of the text colour picks contrasting icons below, with 150 as the dividing
        // value.
        int lightness = WeatherColors.lightness(textColor);

        // The ticker text is set only when alertIndicationsList exists and lacks "NOTICKER".
        boolean ticker = (cfg == null) || cfg.contains("NOTICKER");
        // LED, vibration and sound are each turned on only when they are listed.
        boolean lights = (cfg != null) && cfg.contains("LED");
        boolean vibrate = (cfg != null) && cfg.contains("VIBRATE");
        boolean sound = (cfg != null) && cfg.contains("SOUND");

        NotificationCompat.Builder b = WeatherNotifications.createBuilder(context, "galvivex.weather.ntfy_alerts");
        b.setWhen(System.currentTimeMillis());
        // From Android N, notifications from all slots share one group key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            b.setGroup("galvivex.weather.ntfy_alerts");
        b.setContentTitle(place.getName());

        String contentText;
        // The count is the number of items, with a plus when it exceeds alertsCount: 5 items with
        // alertsCount 3 read 5+ followed by the period text.
        contentText = TextUtils.concat(Integer.toString(alerts.size()),
                alerts.size() > notificationSettings.alertsCount ? "+" : "",
                " ",
                context.getString(R.string.text_alerts_for_period))
                .toString();

        b.setContentText(contentText);
        if (!ticker)
            b.setTicker(contentText);

        int iconResource = 0;
        // WHITE and BLACK force an icon; any other font value chooses by average brightness and
        // uses the black icon above 150.
        switch (notificationSettings.font) {
            case "WHITE":
                iconResource = R.drawable.alert_default;
                b.setSmallIcon(iconResource);
                break;
            case "BLACK":
                iconResource = R.drawable.alert_default_black;
                b.setSmallIcon(iconResource);
                break;
            default:
                iconResource = (NotificationSettings.getAverageBrightness(context) > 150 ? R.drawable.alert_default_black : R.drawable.alert_default);
                b.setSmallIcon(iconResource);
                break;
        }

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.ntfy_alerts_normal);

        int iv = R.drawable.alert_default;
        // The text colour is passed as the lightness argument, so the view helpers apply it with
        // its own alpha and then with alpha 200.
        fillSummaryView(v, weatherSettings, locale, place, textColor);
        if (backgroundColor != 0)
            v.setInt(R.id.status_bar_latest_event_content, "setBackgroundColor", backgroundColor);
        v.setImageViewResource(R.id.alert_iv_image_location, (lightness > 150 ? R.drawable.alert_default : R.drawable.alert_default_black));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            v.setInt(R.id.alert_iv_image_location, "setImageAlpha", 200);

        b.setCustomContentView(v);

        // The expanded view is attached only on Jelly Bean or later and only with three or more
        // alerts; the compact view holds two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && alerts.size() > 2) {
            RemoteViews ue = new RemoteViews(context.getPackageName(), R.layout.ntfy_alerts_ext);
            if (backgroundColor != 0)
                ue.setInt(R.id.status_bar_latest_event_content, "setBackgroundColor", backgroundColor);
            fillExtendedView(ue, place, notificationSettings, locale, textColor, weatherSettings.dateFormat, weatherSettings.use24HourTime, (lightness > 150 ? iv : R.drawable.alert_default_black));
            b.setCustomBigContentView(ue);
        }

        // The notification id doubles as the PendingIntent request code, so each location slot
        // gets its own intent with its location_id extra.
        Intent intent = new Intent(context, StartUP.class);
        intent.putExtra("location_id", place.getId());
        b.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Permanent notifications stay after a tap and are ongoing; the others clear on tap.
        b.setAutoCancel(!permanent);
        if (permanent)
            b.setOngoing(true);

        // Lights are set through the builder only before Android O, flashing 500 ms on and 1000 ms
        // off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && lights)
            b.setLights(mColor, 500, 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            b.setPriority(4);
        else
            b.setPriority(Notification.PRIORITY_HIGH);

        // Before O, vibration follows the VIBRATE option outside quiet hours. Sound plays when
        // hasUpcoming is set, even in quiet hours, or when SOUND is listed outside them;
        // playCustomSound is tried first, and the default sound is used only if it returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean silentTime = isInQuietHours(notificationSettings);

            if (vibrate || sound || hasUpcoming) {
                // A bare Notification is used only to collect the default flags.
                Notification notification = new Notification();
                if (vibrate && !silentTime)
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                if ((hasUpcoming || sound && !silentTime) && (!playCustomSound(notificationSettings, b)))
                    notification.defaults |= Notification.DEFAULT_SOUND;
                b.setDefaults(notification.defaults);
            }
        }

        try {
            // A failure while building or posting cancels the slot and returns false, so refresh
            // can reuse the id.
            mgr.notify(notificationId, b.build());
        } catch (Throwable e) {
            WeatherApplication.logError("WeatherAlerts", "a_n", e);
            mgr.cancel(notificationId);
            return false;
        }
        return true;
    }


    /**
     * Sets the configured sound URI on the builder and returns true, unless the URI is null, empty
     * or the system default notification sound; then it returns false and the caller adds the
     * default sound flag. A URI that throws while being applied is logged and also returns false.
     */
    private boolean playCustomSound(NotificationSettings notificationSettings,
                                    NotificationCompat.Builder b) {
        try {
            if (notificationSettings.soundUri != null && notificationSettings.soundUri.length() != 0 && !notificationSettings.soundUri.equals("content://settings/system/notification_sound")) {
                b.setSound(Uri.parse(notificationSettings.soundUri));
                return true;
            }
        } catch (Throwable e) {
            WeatherApplication.logError("WeatherAlerts", "sas", e);
        }
        return false;
    }

    /**
     * Looks up the display name in three parallel string arrays, the warning arrays for codes
     * starting with W and the advisory arrays otherwise. The value list gives the index, the entry
     * list the name, and the extra list a parenthesized suffix when that entry is non-empty. An
     * unknown code gives an empty string.
     */
    private String getAlertName(String code) {
        boolean warnings = code.startsWith("W");
        String mValueList[] = context.getResources().getStringArray(warnings ? R.array.AlertsWarningsListValues : R.array.AlertsAdvisoriesListValues);
        String mEntryList[] = context.getResources().getStringArray(warnings ? R.array.AlertsWarningsListArray : R.array.AlertsAdvisoriesListArray);
        String mEntryListAdd[] = context.getResources().getStringArray(warnings ? R.array.AlertsWarningsListArrayAdd : R.array.AlertsAdvisoriesListArrayAdd);
        for (int i = 0; i < mValueList.length; i++) {
            if (code.equals(mValueList[i])) {
                return mEntryList[i] +
                        (mEntryListAdd[i].length() > 0 ? " (" + mEntryListAdd[i] + "" + ")" : "");
            }
        }
        return "";
    }

    /**
     * Returns false whenever quiet hours are off. Otherwise start and end are set on today's date
     * with the configured hour and minute, the remaining fields coming from the moment each
     * calendar was created, and both are compared with the current time in milliseconds.
     */
    private boolean isInQuietHours(NotificationSettings notificationSettings) {
        boolean silentTime = false;
        if (notificationSettings.quietHoursEnabled) {
            String _end = notificationSettings.quietEnd;
            Calendar end = Calendar.getInstance(Locale.getDefault());
            end.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(_end));
            end.set(Calendar.MINUTE, TimePreference.getMinute(_end));
            _end = notificationSettings.quietStart;
            Calendar start = Calendar.getInstance(Locale.getDefault());
            start.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(_end));
            start.set(Calendar.MINUTE, TimePreference.getMinute(_end));
            Calendar current = Calendar.getInstance(Locale.getDefault());
            long l1 = end.getTimeInMillis();
            long l2 = start.getTimeInMillis();
            long current_millis = current.getTimeInMillis();
            if (l1 < l2) {
                if (current_millis >= l1 && current_millis < l2)
                    silentTime = true;
            } else if (l1 > l2) {
                if (current_millis >= l1 || current_millis < l2)
                    silentTime = true;
            }
        }
        return silentTime;
    }

    /**
     * Entry point: sets the context and rebuilds every alert notification. Id 1000 holds the main
     * location, indexGroup; each other entry in alertsList that differs from it takes the next id
     * from 1001, which advances only when processLocation returns true. Errors are logged and end
     * the refresh.
     */
    public void refresh(Context c, int alwaysId) {
        context = c;
        try {
            NotificationSettings notificationSettings = new NotificationSettings(context);
            NotificationManagerCompat mgr = NotificationManagerCompat.from(context);

            // With alerts off, the main slot and every repeat slot up to the saved repeatCount are
            // cancelled, and the stored hashes are cleared.
            if (!notificationSettings.alertsEnabled) {
                mgr.cancel(1000);
                if (notificationSettings.repeatCount != 0) {
                    for (int i = 1; i <= notificationSettings.repeatCount; i++) {
                        mgr.cancel(1000 + i);
                    }
                }
                notificationSettings.lastAlertHashes = null;
                notificationSettings.save(context);
                return;
            }

            // The saved hashes are copied into a growable list so that slots can be set and
            // padded.
            if (notificationSettings.lastAlertHashes == null) {
                lastHashes = null;
            } else {
                lastHashes = new ArrayList<String>(notificationSettings.lastAlertHashes.length);
                lastHashes.addAll(Arrays.asList(notificationSettings.lastAlertHashes));
            }

            WeatherSettings weatherSettings = new WeatherSettings(context);
            Locale loc = weatherSettings.getLocale();


            // Low storage becomes a W13 item placed in alerts before any location is processed;
            // processLocation keeps it only for id 1000. The storage figure is cast into
            // probability, which describeAlert prints.
            long lowStorageSpace = getLowStorageSpace(notificationSettings);
            alerts = null;
            if (lowStorageSpace != -1) {
                alerts = new ArrayList<>();
                AlertItem alertItem = new AlertItem();
                alertItem.code = "W13";
                alertItem.endTime = alertItem.startTime = System.currentTimeMillis();
                alertItem.chance = true;
                alertItem.probability = (int) lowStorageSpace;
                alerts.add(alertItem);
            }

            // With no main location, the main slot is cleared and any W13 item is not shown.
            if (notificationSettings.indexGroup == -1) {
                mgr.cancel(1000);
            } else
                processLocation(mgr, weatherSettings, notificationSettings, loc,
                        notificationSettings.indexGroup, 1000, alwaysId);

            // repeatCount counts the extra slots in use; a location that shows nothing does not
            // use up an id, so the next location takes the same id.
            int repeatCount = 0;
            if (notificationSettings.alertsList != null) {
                for (String t : notificationSettings.alertsList) {
                    int group = -1;
                    if (t == null || t.length() == 0)
                        continue;
                    // An entry that does not parse is logged and leaves group at -1.
                    try {
                        group = Integer.parseInt(t);
                    } catch (NumberFormatException e) {
                        WeatherApplication.logWarn("WeatherAlerts", "ili=" + t, null);
                    }
                    if (group != notificationSettings.indexGroup)
                        if (processLocation(mgr, weatherSettings, notificationSettings, loc, group, 1000 + repeatCount + 1, alwaysId)) {
                            repeatCount++;
                        }
                }
            }

            // Slots from the new count up to the old count are no longer used and are cancelled:
            // with an old count of 3 and a new count of 1, ids 1002 and 1003 are cancelled.
            if (notificationSettings.repeatCount > repeatCount) {
                for (int i = repeatCount; i < notificationSettings.repeatCount; i++) {
                    mgr.cancel(1000 + i + 1);
                }
            }
            // A fresh copy is read, and only repeatCount and lastAlertHashes are changed on top of what
            // processLocation saved.
            NotificationSettings updatedSettings = new NotificationSettings(context);
            if (repeatCount != notificationSettings.repeatCount)
                updatedSettings.repeatCount = repeatCount;

            // Hashes are stored only while alerts stay enabled in the freshly read settings.
            updatedSettings.lastAlertHashes = (updatedSettings.alertsEnabled && lastHashes != null ?
                    lastHashes.toArray(new String[lastHashes.size()]) : null);
            updatedSettings.save(context);
        } catch (Throwable ex) {
            WeatherApplication.logError("WeatherAlerts", "handle", ex);
        }
    }

    /**
     * One alert span. code is the rule name, times are row timestamps in milliseconds, and
     * probability is 0, a row's precipitation chance, 100, or for W13 the storage figure.
     */
    private class AlertItem {
        boolean chance;
        public String code;
        public int iconCode;
        public long startTime;
        public long endTime;
        public int probability;
    }

    /**
     * Orders spans by ascending start time. For equal starts with the same code, the
     * zero-probability span comes first, otherwise the earlier end; with different codes a W code
     * comes first; otherwise the later end comes first. Same-code ties never return 0.
     */
    private class AlertComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            return compareAlerts((AlertItem) a, (AlertItem) b);
        }

        public int compareAlerts(AlertItem a, AlertItem b) {
            if (a.startTime == b.startTime) {
                if (a.code.equals(b.code)) {
                    if (a.probability > 0 && b.probability == 0)
                        return 1;
                    else if (a.probability == 0 && b.probability > 0)
                        return -1;
                    else return (a.endTime < b.endTime ? -1 : 1);
                } else if (!a.code.equals(b.code) && (a.code.startsWith("W") || b.code.startsWith("W")))
                    return (a.code.startsWith("W") ? -1 : 1);
                else
                    return (a.endTime == b.endTime ? 0 : (a.endTime < b.endTime ? 1 : -1));
            } else
                return (a.startTime > b.startTime ? 1 : -1);
        }
    }

    /**
     * A named rule from the settings; name is the alert code given to its items and the base of
     * its key in activeKeys.
     */
    private class AlertRule {
        final String name;
        public List<AlertCondition> conditions;

        AlertRule(String name) {
            this.name = name;
            conditions = new ArrayList<>();
        }
    }

    /**
     * One test within a rule. A code other than -1 is compared with the row's icon code. Otherwise
     * one of the operator flags is set, with values holding one bound for LE and GR or two for RI
     * and RO, compared with wind speed when isWeatherValue is set or with temperature when
     * isTempValue is set.
     */
    private class AlertCondition {

        public boolean enabled = true;
        public int code = -1;

        boolean lessEqual = false;
        boolean greater = false;
        boolean isRangeInside = false;
        boolean isRangeOutside = false;
        float values[];
        boolean isWeatherValue = false;
        boolean isTempValue = false;
    }
}
