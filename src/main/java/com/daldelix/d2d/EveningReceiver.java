package com.daldelix.d2d;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Evening hisab reminder: one daily alarm at the configured hour and minute that
 * posts either the stored card for the day or a fallback line.
 *
 * State lives in the shared reminder prefs (ReminderReceiver.prefs).
 */
public class EveningReceiver extends BroadcastReceiver {
    static final String ACTION = "com.daldelix.d2d.EVENING";
    static final String ACT_TODAY = "today";
    static final String EXTRA_DAY = "ev_day";
    static final String EXTRA_AT = "ev_at";
    static final int NOTIFY_ID = 7003;
    // Request code of the alarm and of the notification's content intent.
    private static final int EV_ALARM_REQ = 3;
    static final int DEF_HOUR = 20;
    static final int DEF_MINUTE = 0;
    // Prefs keys.
    static final String K_ON = "ev_on";
    static final String K_H = "ev_h";
    static final String K_M = "ev_m";
    static final String K_TITLE = "ev_title";
    static final String K_EMPTY = "ev_empty";
    static final String K_STALE = "ev_stale";
    static final String K_SAVED = "ev_saved";
    static final String K_DAYS = "ev_days";
    static final String K_SHOWN = "ev_shown";
    // A past day's card is shown only if its alarm fires less than this late.
    static final long PAST_LATE_MS = 2 * 60L * 60L * 1000L;
    // A schedule landing less than this past today's time fires a minute later
    // instead of waiting for tomorrow.
    static final long CATCH_UP_MS = 3 * 60L * 60L * 1000L;
    static final long MINUTE_MS = 60L * 1000L;
    // Minimum look-ahead when re-arming from a fired alarm.
    static final long HOUR_MS = 60L * 60L * 1000L;
    // Most day cards kept from one save.
    static final int MAX_DAYS = 3;
    // Results of onFire.
    static final int NONE = 0;
    static final int SHOW_TODAY = 1;
    static final int SHOW_PAST = 2;
    // Bundled fallbacks for the stale line.
    static final String STALE_HI = "आज का हिसाब देखने के लिए RojmelPro खोलें";
    static final String STALE_EN = "Open RojmelPro to see today's hisab";

    // The one evening alarm. The day and due instant travel in the extras; a
    // null day builds the intent used for cancelling.
    private static PendingIntent alarmIntent(Context c, String day, long at) {
        Intent i = new Intent(c, EveningReceiver.class).setAction(ACTION);
        if (day != null) i.putExtra(EXTRA_DAY, day).putExtra(EXTRA_AT, at);
        return PendingIntent.getBroadcast(c, EV_ALARM_REQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Trim to at most max UTF-16 code units; null becomes "". */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Stores the evening config and up to MAX_DAYS dated cards (today or later)
     * from the JSON, withdraws a showing card that no longer applies, re-arms the
     * alarm and returns whether the evening reminder is enabled. {@code ev_saved}
     * is written only when the JSON parsed.
     */
    static boolean save(Context c, String json) {
        JSONObject o = null;
        // A null or blank argument parses as "{}", so the config keys reset to their defaults and
        // ev_saved is written; only unparseable JSON leaves o null.
        try { o = new JSONObject(json == null || json.trim().isEmpty() ? "{}" : json); }
        catch (Exception ignored) {}
        SharedPreferences p = ReminderReceiver.prefs(c);
        SharedPreferences.Editor e = p.edit();
        // Unparseable JSON switches the reminder off and leaves the stored hour, minute and lines
        // untouched.
        boolean on = o != null && o.optBoolean("enabled", false);
        e.putBoolean(K_ON, on);
        if (o != null) {
            // Out-of-range values are clamped rather than rejected: hour 25 is stored as 23,
            // minute -5 as 0.
            e.putInt(K_H, Math.max(0, Math.min(23, o.optInt("hour", DEF_HOUR))));
            e.putInt(K_M, Math.max(0, Math.min(59, o.optInt("minute", DEF_MINUTE))));
            e.putString(K_TITLE, cut(o.optString("title", ""), 200));
            e.putString(K_EMPTY, cut(o.optString("empty", ""), 500));
            e.putString(K_STALE, cut(o.optString("stale", ""), 500));
        }
        String today = ReminderReceiver.today();
        if (o != null) e.putString(K_SAVED, today);
        // The day map, re-validated: dated (YYYY-MM-DD), today or later, capped.
        JSONObject src = o == null ? null : o.optJSONObject("days");
        JSONObject dst = new JSONObject();
        if (src != null) {
            int n = 0;
            // The cap counts accepted cards, not keys seen, so skipped keys do not use up one of
            // the MAX_DAYS slots.
            for (Iterator<String> keys = src.keys(); keys.hasNext() && n < MAX_DAYS;) {
                String day = keys.next();
                JSONObject d = src.optJSONObject(day);
                // Days are compared as strings, which orders them by date only because both sides
                // are zero-padded yyyy-MM-dd.
                if (d == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")
                        || day.compareTo(today) < 0) continue;
                try {
                    // The slot is taken before the puts and given back in the catch, so a card
                    // that fails to store does not count.
                    n++;
                    JSONObject d2 = new JSONObject();
                    d2.put("title", cut(d.optString("title", ""), 200));
                    d2.put("text", cut(d.optString("text", ""), 1500));
                    dst.put(day, d2);
                } catch (Exception ignored) { n--; }
            }
        }
        // The day map is always replaced, so a save with no valid days, or with unparseable JSON,
        // clears every stored card.
        e.putString(K_DAYS, dst.toString());
        // apply() updates the in-memory prefs at once, so cancelShown, showToday and schedule
        // below already read the new values.
        e.apply();
        if (!on) {
            cancelShown(c);
        } else if (today.equals(p.getString(K_SHOWN, "")) && isShowing(c)) {
            // Refresh today's showing card; withdraw it if nothing applies any more.
            if (!showToday(c, true)) cancelShown(c);
        }
        // Catch-up is allowed here, so enabling within CATCH_UP_MS after today's time, before
        // today's card was shown, fires a minute later.
        schedule(c, 0, true);
        return on;
    }

    /** The stored card for a day, or null when missing or without text. */
    static JSONObject itemFor(Context c, String day) {
        try {
            JSONObject d = new JSONObject(ReminderReceiver.prefs(c).getString(K_DAYS, "{}"))
                    .optJSONObject(day);
            // A card with a title but empty text counts as missing.
            return d != null && !d.optString("text", "").isEmpty() ? d : null;
        } catch (Exception ignored) { return null; }
    }

    /** Arms the evening alarm, or cancels it when disabled. delayMs pushes the
     *  earliest allowed instant forward; useCatchUp allows the one-minute catch-up. */
    static void schedule(Context c, long delayMs, boolean useCatchUp) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        SharedPreferences p = ReminderReceiver.prefs(c);
        if (!p.getBoolean(K_ON, false)) {
            // PendingIntent matching ignores extras, so the extra-less intent still cancels the
            // armed alarm.
            am.cancel(alarmIntent(c, null, 0));
            return;
        }
        long now = System.currentTimeMillis();
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(now);
        c1.set(Calendar.HOUR_OF_DAY, p.getInt(K_H, DEF_HOUR));
        c1.set(Calendar.MINUTE, p.getInt(K_M, DEF_MINUTE));
        c1.set(Calendar.SECOND, 0); c1.set(Calendar.MILLISECOND, 0);
        // Once today's card was posted, catch-up is off and the next fire is the configured time
        // on a later day.
        boolean shownToday = ReminderReceiver.today().equals(p.getString(K_SHOWN, ""));
        // nextAt rolls c1 forward only when it skips to a later day; a catch-up fire keeps c1 on
        // today, so it still carries today's key.
        long at = nextAt(c1, now, delayMs, useCatchUp, shownToday);
        // The day key comes from the same calendar nextAt rolled forward.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                alarmIntent(c, dayKey(c1), at));
    }

    static void schedule(Context c) { schedule(c, 0, true); }

    /** yyyy-MM-dd key of the calendar's day. */
    static String dayKey(Calendar c) {
        // Locale.US keeps ASCII digits so the key matches isDay and compares correctly with the
        // stored keys.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * The next fire instant: a minute from now when catch-up applies (today's
     * time passed less than CATCH_UP_MS ago and today was not shown yet), else the
     * configured time rolled forward by days until it is past now + delayMs.
     */
    static long nextAt(Calendar c1, long now, long delayMs, boolean useCatchUp, boolean shownToday) {
        long at = c1.getTimeInMillis();
        if (at <= now + delayMs) {
            // With the time at 20:00 and now 21:30 this gives 21:31; at 23:30, 3.5 h late, it
            // waits for the next day's 20:00.
            if (useCatchUp && !shownToday && (now - at) < CATCH_UP_MS) {
                return now + MINUTE_MS;
            }
            while (c1.getTimeInMillis() <= now + delayMs) c1.add(Calendar.DAY_OF_YEAR, 1);
            at = c1.getTimeInMillis();
        }
        return at;
    }

    /**
     * The day a fire belongs to: the alarm's carried day if valid, else today once
     * the configured time has passed, else yesterday.
     */
    static String alarmDay(String extraDay, String today, String yesterday, int nowMin, int fireMin) {
        if (isDay(extraDay)) return extraDay;
        // With the time at 20:00, a fire with no valid carried day at 19:00 belongs to yesterday
        // and one at 20:05 to today.
        return nowMin >= fireMin ? today : yesterday;
    }

    /** Whether s is a yyyy-MM-dd day key. */
    static boolean isDay(String s) {
        return s != null && s.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /**
     * What a fire shows: today's card once per day; a past day's stored card only
     * if it was not shown and the fire is less than PAST_LATE_MS late; future days
     * nothing.
     */
    static int onFire(String day, String today, String shown, long sinceAtMs, boolean hasItem) {
        int cmp = day.compareTo(today);
        if (cmp > 0) return NONE;
        // Today's card is posted at most once: a fire for today after K_SHOWN already holds today
        // does nothing.
        if (cmp == 0) return today.equals(shown) ? NONE : SHOW_TODAY;
        // A past day gets only its stored card, never a fallback line. Due at 20:00, a fire at
        // 21:59 shows it and one at 22:00 does not.
        if (hasItem && !day.equals(shown) && sinceAtMs < PAST_LATE_MS) return SHOW_PAST;
        return NONE;
    }

    /**
     * The line today's card uses when no card is stored for today: 0 none (today
     * already active or the reminder on), 1 the empty-day line (config saved
     * today), 2 the stale line.
     */
    static int noItemLine(String today, String activeDay, boolean remOn, String evSaved) {
        // No fallback line when today equals activeDay or remOn is set.
        if (today.equals(activeDay) || remOn) return 0;
        return today.equals(evSaved) ? 1 : 2;
    }

    /** Does the string carry any Devanagari? */
    static boolean hindi(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+0900 to U+097F is the Unicode Devanagari block.
            if (c >= 0x0900 && c <= 0x097F) return true;
        }
        return false;
    }

    /** Remove a posted evening card. */
    static void cancelShown(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFY_ID);
    }

    /** Whether the evening card is currently posted. */
    private static boolean isShowing(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        try {
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                if (s.getId() == NOTIFY_ID) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        SharedPreferences p = ReminderReceiver.prefs(c);
        if (p.getBoolean(K_ON, false)) {
            long now = System.currentTimeMillis();
            // Re-arm before handling this fire, at least an hour ahead.
            schedule(c, HOUR_MS, false);
            String today = ReminderReceiver.today();
            int h = p.getInt(K_H, DEF_HOUR), m = p.getInt(K_M, DEF_MINUTE);
            // Yesterday at the configured time.
            Calendar ct = Calendar.getInstance(); ct.setTimeInMillis(now);
            ct.set(Calendar.HOUR_OF_DAY, h); ct.set(Calendar.MINUTE, m);
            ct.set(Calendar.SECOND, 0); ct.set(Calendar.MILLISECOND, 0);
            // ct is yesterday's configured time; yesterday's key comes from it, and today's due
            // instant is it plus 24 h.
            ct.add(Calendar.DAY_OF_YEAR, -1);
            Calendar now2 = Calendar.getInstance(); now2.setTimeInMillis(now);
            String extraDay = intent == null ? null : intent.getStringExtra(EXTRA_DAY);
            String day = alarmDay(extraDay, today, dayKey(ct), now2.get(Calendar.HOUR_OF_DAY) * 60
                    + now2.get(Calendar.MINUTE), h * 60 + m);
            // When this fire was due: the carried instant, else the configured time of its day.
            long at = intent != null && isDay(extraDay) ? intent.getLongExtra(EXTRA_AT, now)
                    : day.equals(today) ? ct.getTimeInMillis() + 86400000L : ct.getTimeInMillis();
            // Only past days need a stored card here; showToday builds today's card itself.
            JSONObject item = day.equals(today) ? null : itemFor(c, day);
            switch (onFire(day, today, p.getString(K_SHOWN, ""), now - at, item != null)) {
                case SHOW_TODAY:
                    // K_SHOWN is written only after a successful post, so a card refused for lack
                    // of permission is not marked shown.
                    if (showToday(c, false)) p.edit().putString(K_SHOWN, today).apply();
                    break;
                case SHOW_PAST:
                    // A past card without its own title falls back to the configured title.
                    if (show(c, item.optString("title", "").isEmpty() ? p.getString(K_TITLE, "")
                            : item.optString("title"),
                            item.optString("text", ""), false)) {
                        p.edit().putString(K_SHOWN, day).apply();
                    }
                    break;
                default: break;
            }
        }
    }

    /**
     * Posts today's card: the stored card, else the empty-day or stale line, or
     * nothing when noItemLine says so. Returns whether a card was posted.
     */
    static boolean showToday(Context c, boolean onlyAlertOnce) {
        SharedPreferences p = ReminderReceiver.prefs(c);
        String today = ReminderReceiver.today();
        JSONObject item = itemFor(c, today);
        String t, x;
        if (item != null) {
            t = item.optString("title", "");
            x = item.optString("text", "");
        } else {
            int line = noItemLine(today, p.getString(ReminderReceiver.K_ACTIVE, ""),
                    p.getBoolean(ReminderReceiver.K_ON, false),
                    p.getString(K_SAVED, ""));
            if (line == 0) return false;
            t = p.getString(K_TITLE, "");
            if (line == 1) {
                x = p.getString(K_EMPTY, "");
                if (x.isEmpty()) x = ReminderReceiver.res(c, "string", "evening_empty",
                        "No entries yet today — add today's hisab");
            } else {
                x = p.getString(K_STALE, "");
                // The bundled stale line follows the script of the configured title and empty
                // line, Hindi if either has Devanagari.
                if (x.isEmpty()) x = hindi(t + p.getString(K_EMPTY, ""))
                        ? STALE_HI : ReminderReceiver.res(c, "string", "evening_stale", STALE_EN);
            }
        }
        // An empty title falls back to the configured one, and show() then falls back to the app
        // name.
        return show(c, t.isEmpty() ? p.getString(K_TITLE, "") : t, x, onlyAlertOnce);
    }

    /** Posts the evening card, opening the app on the Today view. Returns false
     *  without notification permission or notification manager. */
    static boolean show(Context c, String title, String text, boolean onlyAlertOnce) {
        // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; without it nothing
        // is posted and the caller leaves K_SHOWN alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        ReminderReceiver.ensureChannel(c);
        if (title == null || title.isEmpty()) title = MainActivity.appName(c);
        if (text == null) text = "";
        // Collapsed text is the first line; the expanded view shows all of it.
        String body = text.contains("\n") ? text.substring(0, text.indexOf('\n')) : text;
        Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(BalanceWidget.EXTRA_ACTION, ACT_TODAY);
        // This reuses the alarm's request code, which does not clash because activity and
        // broadcast PendingIntents are matched separately.
        PendingIntent pi = PendingIntent.getActivity(c, EV_ALARM_REQ, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, ReminderReceiver.CHANNEL) : new Notification.Builder(c);
        // getIdentifier returns 0 when the drawable is missing, so the app icon is used instead.
        int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
        if (icon == 0) icon = c.getApplicationInfo().icon;
        // onlyAlertOnce is true when save() refreshes a card already showing, so the update does
        // not alert again.
        b.setSmallIcon(icon).setColor(0xFF1E3F7A)
         .setContentTitle(title).setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(onlyAlertOnce)
         .setCategory(Notification.CATEGORY_REMINDER).setShowWhen(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_DEFAULT); // O+ uses the channel's importance
        // The fixed id makes each post replace the previous card and is what cancelShown and
        // isShowing look for.
        nm.notify(NOTIFY_ID, b.build());
        return true;
    }
}
