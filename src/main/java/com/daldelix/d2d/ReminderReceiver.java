/*
 * Keeps one daily notification running on a single wake-up alarm, with its settings in the shared
 * "rojmel_native" preferences. schedule reads the on flag and the stored hour and minute, then
 * arms or cancels the one broadcast that alarmIntent identifies. When that broadcast arrives,
 * onReceive re-arms the next day before it decides whether to post, so the chain goes on even on
 * days when nothing is shown. prefs, ensureChannel and CHANNEL are also used by the due-date alarm
 * class.
 */
package com.daldelix.d2d;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Daily reminder. Fires at the stored hour/minute while the reminder is on, re-arms
 *  for the next day, and shows the stored title/text unless today is already marked
 *  as the active day. */
public class ReminderReceiver extends BroadcastReceiver {

  static final String ACTION = "com.daldelix.d2d.REMINDER";
  static final String PREFS = "rojmel_native";
  static final String CHANNEL = "reminders";
  /**
   * A fixed id, so each day's notification replaces the last one, and cancelShown can remove it
   * without any stored state.
   */
  static final int NOTIFY_ID = 7001;
  /**
   * K_ACTIVE holds a yyyy-MM-dd string that onReceive compares with today().
   */
  static final String K_ON = "rem_on", K_H = "rem_h", K_M = "rem_m",
      K_TITLE = "rem_title", K_TEXT = "rem_text", K_ACTIVE = "active_day";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Formats in the device's default time zone; Locale.US keeps the digits ASCII so the string
   * matches stored K_ACTIVE values.
   */
  static String today() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  /**
   * The same request code, intent and flags yield the same PendingIntent on every call, so a new
   * alarm replaces the old one and cancel(pi) finds it.
   */
  private static PendingIntent alarmIntent(Context c) {
    return PendingIntent.getBroadcast(c, 0,
        new Intent(c, ReminderReceiver.class).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void schedule(Context c) { schedule(c, 0); }

  /**
   * Starts from today at the stored time (20:00 when unset) and adds whole days until the time is
   * strictly after now + minAheadMs. With minAheadMs 0, a call at 19:59 arms today at 20:00, while
   * a call at exactly 20:00 gives tomorrow, because the test uses <=.
   */
  static void schedule(Context c, long minAheadMs) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = alarmIntent(c);
    SharedPreferences p = prefs(c);
    if (!p.getBoolean(K_ON, false)) { am.cancel(pi); return; }
    long now = System.currentTimeMillis();
    Calendar t = Calendar.getInstance();
    t.set(Calendar.HOUR_OF_DAY, p.getInt(K_H, 20));
    t.set(Calendar.MINUTE, p.getInt(K_M, 0));
    t.set(Calendar.SECOND, 0);
    t.set(Calendar.MILLISECOND, 0);
    while (t.getTimeInMillis() <= now + minAheadMs) t.add(Calendar.DAY_OF_YEAR, 1);
    // A one-shot alarm, so it fires only once; the daily repeat exists only because onReceive
    // calls schedule again.
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), pi);
  }

  static void cancelShown(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(NOTIFY_ID);
  }

  @Override public void onReceive(Context c, Intent i) {
    SharedPreferences p = prefs(c);
    // A reminder that has been switched off ends here without re-arming, since the alarm is not
    // needed.
    if (!p.getBoolean(K_ON, false)) return;
    // re-arm first, at least an hour ahead so this firing is not picked again
    schedule(c, EveningReceiver.HOUR_MS);
    // Today is already marked active, so no notification is posted; the alarm was re-armed above,
    // so tomorrow is still covered.
    if (today().equals(p.getString(K_ACTIVE, ""))) return;
    show(c, p.getString(K_TITLE, ""), p.getString(K_TEXT, ""));
  }

  /** Resource lookup by name with a fallback when the resource is absent. */
  static String res(Context c, String type, String name, String fallback) {
    // getIdentifier returns 0 when no resource has that name, which selects the fallback.
    int id = c.getResources().getIdentifier(name, type, c.getPackageName());
    return id != 0 ? c.getString(id) : fallback;
  }

  static void ensureChannel(Context c) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel is created only when it is missing, so its name and description are read once
      // and later settings on it are kept.
      if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            res(c, "string", "reminder_channel", "Daily reminder"),
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(res(c, "string", "reminder_channel_desc", ""));
        nm.createNotificationChannel(ch);
      }
    }
  }

  static void show(Context c, String title, String text) {
    // On Android 13 and later, without the notification permission the method returns quietly and
    // posts nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    ensureChannel(c);
    // An empty stored title falls back to the app's name.
    if (title == null || title.isEmpty()) title = MainActivity.appName(c);
    if (text == null) text = "";
    PendingIntent pi = PendingIntent.getActivity(c, 1,
        new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
    b.setSmallIcon(icon != 0 ? icon : c.getApplicationInfo().icon)
        .setColor(0xFF1E3F7A).setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(pi).setAutoCancel(true)
        .setCategory(Notification.CATEGORY_REMINDER).setShowWhen(true);
    // Before Android O there are no channels, so the priority is set on the notification itself
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_DEFAULT);
    nm.notify(NOTIFY_ID, b.build());
  }
}
