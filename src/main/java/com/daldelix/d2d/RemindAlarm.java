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

import org.json.JSONArray;
import org.json.JSONObject;

/** Due-date reminders driven by a single exact alarm.
 *
 *  One alarm at a time: the earliest pending reminder that is due (within a small
 *  grace window) or upcoming. At each fire every reminder due in that window is
 *  shown as its own notification, then the alarm is re-armed for the next reminder.
 *
 *  State lives in SharedPreferences "rojmel_native": K_LIST (alarms
 *  [{id,rid,at,title,text}]) and K_SHOWN (ids already notified, kept while their
 *  reminder is still stored). */
public class RemindAlarm extends BroadcastReceiver {

  static final String ACTION = "com.daldelix.d2d.REMIND_ALARM";
  static final String K_LIST = "rem_alarms";
  static final String K_SHOWN = "rem_shown";
  static final String K_ASKED = "rem_asked";
  static final String ACT_PREFIX = "rem:";      // notification tap → open on that reminder
  static final int MAX = 60;                    // upper bound of stored reminders
  static final long GRACE_MS = 60_000;          // fire window for "due"
  static final long STALE_MS = 6L * 60 * 60 * 1000; // forget alarms much older than their due time

  /**
   * Request code 4 and the RemindAlarm class keep this alarm apart from the daily reminder's,
   * which uses code 0. FLAG_UPDATE_CURRENT makes every schedule call replace the single pending
   * alarm.
   */
  private static PendingIntent alarmIntent(Context c) {
    return PendingIntent.getBroadcast(c, 4,
        new Intent(c, RemindAlarm.class).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Store the reminders and re-arm the alarm. Returns whether anything was stored. */
  static boolean save(Context c, String json) {
    long now = System.currentTimeMillis();
    JSONArray out = new JSONArray();
    // Any parse or put failure stores an empty list, so malformed input clears every reminder and
    // cancels the alarm.
    try {
      // A null or empty string also counts as "no reminders".
      JSONArray in = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
      // Only the first MAX valid entries are kept. Later ones are dropped without notice.
      for (int i = 0; i < in.length() && out.length() < MAX; i++) {
        JSONObject r = in.optJSONObject(i);
        if (r == null) continue;
        String id = r.optString("id", ""), rid = r.optString("rid", ""),
            title = r.optString("title", ""); long at = r.optLong("at", 0);
        // Entries are skipped if they lack id, rid or title, have an oversized id or rid, or were
        // due more than STALE_MS (6 h) ago.
        if (id.isEmpty() || id.length() > 200 || rid.isEmpty() || rid.length() > 64
            || title.isEmpty() || at <= now - STALE_MS) continue;
        JSONObject o = new JSONObject();
        o.put("id", id); o.put("rid", rid); o.put("at", at);
        o.put("title", title.length() > 200 ? title.substring(0, 200) : title);
        String text = r.optString("text", "");
        o.put("text", text.length() > 500 ? text.substring(0, 500) : text);
        out.put(o);
      }
    } catch (Exception e) { out = new JSONArray(); }
    // apply() updates the in-memory prefs at once, so schedule below already reads the new list.
    ReminderReceiver.prefs(c).edit().putString(K_LIST, out.toString()).apply();
    schedule(c);
    return out.length() > 0;
  }

  private static JSONArray list(Context c) {
    try { return new JSONArray(ReminderReceiver.prefs(c).getString(K_LIST, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  private static JSONArray shown(Context c) {
    try { return new JSONArray(ReminderReceiver.prefs(c).getString(K_SHOWN, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  private static boolean contains(JSONArray a, String id) {
    for (int i = 0; i < a.length(); i++) if (id.equals(a.optString(i))) return true;
    return false;
  }

  /** Arm the exact alarm for the earliest not-yet-notified reminder (cancel if none). */
  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = alarmIntent(c);
    long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
    JSONArray lst = list(c), shown = shown(c);
    for (int i = 0; i < lst.length(); i++) {
      JSONObject r = lst.optJSONObject(i);
      // Notified ids are skipped; otherwise an overdue, already shown reminder would re-arm every
      // few seconds.
      if (r == null || contains(shown, r.optString("id"))) continue;
      long at = r.optLong("at", 0);
      if (at <= now - STALE_MS) continue;
      // Overdue entries fire shortly. With at = now - 10 min, next = now + 5000 ms.
      next = Math.min(next, Math.max(at, now + 5_000));   // overdue → fire soon
    }
    // With nothing pending, the existing alarm is cancelled.
    if (next == Long.MAX_VALUE) { am.cancel(pi); return; }
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
  }

  @Override public void onReceive(Context c, Intent i) {
    long now = System.currentTimeMillis();
    JSONArray lst = list(c), shown = shown(c), ids = new JSONArray();
    // keep shown ids only while their reminder still exists
    for (int k = 0; k < shown.length(); k++) {
      String id = shown.optString(k); boolean alive = false;
      for (int j = 0; j < lst.length(); j++) {
        JSONObject r = lst.optJSONObject(j);
        if (r != null && id.equals(r.optString("id"))) { alive = true; break; }
      }
      if (alive) ids.put(id);
    }
    // show everything that has come due within the grace window and not yet notified
    for (int k = 0; k < lst.length(); k++) {
      JSONObject r = lst.optJSONObject(k);
      if (r == null) continue;
      String id = r.optString("id"); long at = r.optLong("at", 0);
      // Due-window rule: at = now + 30 s is shown now, while at = now + 90 s is left for the next
      // alarm.
      if (contains(ids, id) || at > now + GRACE_MS || at <= now - STALE_MS) continue;
      // An id is recorded only if the notification was posted. Otherwise the next schedule picks
      // it up again.
      if (show(c, r.optString("rid"), r.optString("title"), r.optString("text"))) ids.put(id);
    }
    // The shown ids must be written before schedule, which reads them to skip these reminders.
    ReminderReceiver.prefs(c).edit().putString(K_SHOWN, ids.toString()).apply();
    schedule(c);   // next one
  }

  /** Post one reminder notification; tapping opens the app with that reminder's action. */
  static boolean show(Context c, String rid, String title, String text) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null || rid == null || rid.isEmpty()) return false;
    ReminderReceiver.ensureChannel(c);
    if (title == null || title.isEmpty()) title = MainActivity.appName(c);
    if (text == null) text = "";
    // Range is 8000–73535, clear of the daily NOTIFY_ID 7001. The same rid reuses its slot, and
    // rids whose hashes collide share one.
    int nid = 8000 + (rid.hashCode() & 0xFFFF);   // per-reminder slot, won't grow unbounded
    // nid as request code gives each slot its own PendingIntent, so the extras of different
    // reminders don't overwrite each other.
    PendingIntent pi = PendingIntent.getActivity(c, nid,
        new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(BalanceWidget.EXTRA_ACTION, ACT_PREFIX + rid),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(c, ReminderReceiver.CHANNEL) : new Notification.Builder(c);
    int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
    b.setSmallIcon(icon != 0 ? icon : c.getApplicationInfo().icon)
        .setColor(0xFF1E3F7A).setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(pi).setAutoCancel(true)
        .setCategory(Notification.CATEGORY_REMINDER).setShowWhen(true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_DEFAULT);
    nm.notify(nid, b.build());
    return true;
  }

  /** Notification tap carries an action of the form "rem:<rid>". */
  static boolean isAction(String act) {
    // Accepts "rem:" plus 1–64 chars of [A-Za-z0-9_-]. "rem:a1" passes, while "rem:" and "rem:a b"
    // fail.
    return act != null && act.startsWith(ACT_PREFIX)
        && act.length() > ACT_PREFIX.length() && act.length() <= ACT_PREFIX.length() + 64
        && act.substring(ACT_PREFIX.length()).matches("[A-Za-z0-9_-]+");
  }

  static SharedPreferences prefs(Context c) { return ReminderReceiver.prefs(c); }
}
