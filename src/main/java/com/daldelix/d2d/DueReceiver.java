package com.daldelix.d2d;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Due-date alerts. A list of {date, title, text} items is stored in prefs,
 *  and an inexact daily alarm (setAndAllowWhileIdle) at 09:30 posts a
 *  notification for the item due that day, at most once per day. */
public class DueReceiver extends BroadcastReceiver {
    static final String ACTION = "com.daldelix.d2d.DUE_ALERT";
    static final String K_LIST = "due_list", K_SHOWN = "due_shown", K_ASKED = "due_asked";
    /**
     * Fixed id, so each post replaces the previous alert and cancelShown can target it.
     */
    static final int NOTIFY_ID = 7002;
    static final int HOUR = 9, MINUTE = 30;     // alerts fire 09:30 on the due day
    static final int MAX_DAYS = 60;             // storage window — never unbounded

    private static PendingIntent alarmIntent(Context ctx) {
        // The same intent each time lets cancel() match the armed alarm. Request code 2 also
        // appears in show(), but broadcast and activity PendingIntents never collide.
        return PendingIntent.getBroadcast(ctx, 2,
            new Intent(ctx, DueReceiver.class).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String dayKey(java.util.Calendar c) {
        // Locale.US gives ASCII zero-padded keys, so string order equals date order throughout
        // this class.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Persist the valid items dated from today to MAX_DAYS out, cancel a
     *  shown alert if nothing is due today, and re-arm. Returns whether any
     *  item was kept. */
    static boolean save(Context ctx, String json) {
        String today = ReminderReceiver.today();
        java.util.Calendar end = java.util.Calendar.getInstance();
        // The window is inclusive: today through today plus 60 days.
        end.add(java.util.Calendar.DAY_OF_YEAR, MAX_DAYS);
        String endKey = dayKey(end);
        JSONArray clean = new JSONArray();
        boolean hasToday = false;
        try {
            // Null or empty input stores an empty list. Any exception during parsing discards
            // every item.
            JSONArray in = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            // The check runs before adding, so at most MAX_DAYS + 1 = 61 items are kept.
            for (int i = 0; i < in.length() && clean.length() <= MAX_DAYS; i++) {
                JSONObject o = in.optJSONObject(i);
                if (o == null) continue;
                String date = o.optString("date", ""), title = o.optString("title", "");
                // This checks the shape only. A fixed-width yyyy-MM-dd is what makes the string
                // comparisons below valid.
                if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || title.isEmpty()) continue;
                if (date.compareTo(today) < 0 || date.compareTo(endKey) > 0) continue;
                JSONObject keep = new JSONObject();
                keep.put("date", date);
                // Caps are 200 chars for titles and 1000 for text, counted in UTF-16 units.
                keep.put("title", title.length() > 200 ? title.substring(0, 200) : title);
                String text = o.optString("text", "");
                keep.put("text", text.length() > 1000 ? text.substring(0, 1000) : text);
                clean.put(keep);
                // Several items may share a date. itemFor returns the first.
                if (date.equals(today)) hasToday = true;
            }
        } catch (Exception e) { clean = new JSONArray(); }
        ReminderReceiver.prefs(ctx).edit().putString(K_LIST, clean.toString()).apply();
        // Removes an alert posted earlier today once today's item no longer exists.
        if (!hasToday) cancelShown(ctx);
        schedule(ctx);
        return clean.length() > 0;
    }

    /** The stored item due on a given day, or null. */
    static JSONObject itemFor(Context ctx, String date) {
        try {
            JSONArray list = new JSONArray(ReminderReceiver.prefs(ctx).getString(K_LIST, "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null && date.equals(o.optString("date"))) return o;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * A missing date reads as "", which sorts before any day and never counts.
     */
    private static boolean anyFrom(Context ctx, String today) {
        try {
            JSONArray list = new JSONArray(ReminderReceiver.prefs(ctx).getString(K_LIST, "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null && o.optString("date").compareTo(today) >= 0) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Arm the next 09:30 that lies more than minWindowMs ahead; cancel the
     *  alarm when nothing is stored from today on. With catchUp set, before
     *  21:00, a today item not yet shown fires in a minute instead. */
    static void schedule(Context ctx, long minWindowMs, boolean catchUp) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(ctx);
        String today = ReminderReceiver.today();
        if (!anyFrom(ctx, today)) { am.cancel(pi); return; }
        long now = System.currentTimeMillis();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, HOUR);
        c.set(java.util.Calendar.MINUTE, MINUTE);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        long at = c.getTimeInMillis();
        // Example: a firing at 09:30 with a one-hour window finds 09:30 <= 10:30, so the alarm
        // moves to tomorrow.
        if (at <= now + minWindowMs) {
            // Today's 09:30 is not usable: catch up shortly, or move to a later day.
            int hourNow = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            boolean catchUpNow = catchUp && hourNow < 21
                            && !today.equals(ReminderReceiver.prefs(ctx).getString(K_SHOWN, ""))
                            && itemFor(ctx, today) != null;
            if (catchUpNow) {
                at = now + EveningReceiver.MINUTE_MS;
            } else {
                while (c.getTimeInMillis() <= now + minWindowMs) c.add(java.util.Calendar.DAY_OF_YEAR, 1);
                at = c.getTimeInMillis();
            }
        }
        // One-shot and inexact, and it may run late under Doze. Each firing re-arms through
        // onReceive.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    static void schedule(Context ctx) { schedule(ctx, 0L, false); }

    /** Cancel the shown due notification, if any. */
    static void cancelShown(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFY_ID);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Refreshes first, so the due line tracks the new day even when no notification is posted.
        BalanceWidget.updateAll(ctx);   // refresh the widget's due line
        // Re-arm at least an hour out so this firing does not repeat right away.
        schedule(ctx, EveningReceiver.HOUR_MS, false);
        String today = ReminderReceiver.today();
        SharedPreferences p = ReminderReceiver.prefs(ctx);
        // K_SHOWN is set only when show() succeeds. A blocked post leaves the day unmarked, and a
        // later firing may retry.
        if (today.equals(p.getString(K_SHOWN, ""))) return;
        JSONObject item = itemFor(ctx, today);
        if (item != null && show(ctx, item.optString("title", ""), item.optString("text", "")))
            p.edit().putString(K_SHOWN, today).apply();
    }

    /** Post the due notification; returns whether it was posted. */
    static boolean show(Context ctx, String title, String text) {
        // On API 33+ without the runtime permission, nothing is posted and the day stays unmarked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        ReminderReceiver.ensureChannel(ctx);
        if (title == null || title.isEmpty()) title = MainActivity.appName(ctx);
        if (text == null) text = "";
        // The collapsed view shows the first line, and BigTextStyle shows the full text when
        // expanded.
        String first = text.contains("\n") ? text.substring(0, text.indexOf('\n')) : text;
        // Tapping opens the app with the dues action.
        PendingIntent content = PendingIntent.getActivity(ctx, 2,
            new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(BalanceWidget.EXTRA_ACTION, BalanceWidget.ACT_DUES),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, ReminderReceiver.CHANNEL)
            : new Notification.Builder(ctx);
        // Falls back to the app icon when the drawable lookup returns 0.
        int icon = ctx.getResources().getIdentifier("ic_notify", "drawable", ctx.getPackageName());
        n.setSmallIcon(icon != 0 ? icon : ctx.getApplicationInfo().icon)
            .setColor(0xFF1E3F7A)
            .setContentTitle(title).setContentText(first)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(content).setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER).setShowWhen(true);
        // From API 26 the channel's importance governs, so priority matters only on older
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) n.setPriority(Notification.PRIORITY_DEFAULT);
        nm.notify(NOTIFY_ID, n.build());
        return true;
    }
}
