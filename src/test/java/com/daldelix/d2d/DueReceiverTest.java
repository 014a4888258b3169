/*
 * Drives due-date alerts through the bridge's saveDues and the alarm and notification helpers
 * shared with ReminderReceiverTest. Dates are counted from the device's current day, so the same
 * items are today's, past or future whenever the suite runs. The tests cover the 9:30 alarm and
 * one alert per day. They also check the widget refresh on each fire, which items are kept,
 * withdrawal when today's item goes, and the catch-up allowed when the app opens.
 */
package com.daldelix.d2d;

import static com.daldelix.d2d.ReminderReceiverTest.alarm;
import static com.daldelix.d2d.ReminderReceiverTest.app;
import static com.daldelix.d2d.ReminderReceiverTest.at;
import static com.daldelix.d2d.ReminderReceiverTest.fire;
import static com.daldelix.d2d.ReminderReceiverTest.posted;
import static com.daldelix.d2d.ReminderReceiverTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Due-date alerts. */
@RunWith(RobolectricTestRunner.class)
public class DueReceiverTest {
  /**
   * Local date, offset days from now, as yyyy-MM-dd; Locale.US keeps the digits ASCII under any
   * default locale.
   */
  static String day(int offset) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, offset);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
  }

  static String item(String date, String title) {
    // The text has two lines, and the notification shows only the first, "Pay rent".
    return "{\"date\":\"" + date + "\",\"title\":\"" + title + "\",\"text\":\"Pay rent\\nto the landlord\"}";
  }

  MainActivity.Native page;

  @Before public void open() {
    ReminderReceiverTest.grantNotify();
    page = MainActivityTest.bridge(MainActivityTest.start(null).get());
  }

  @Test public void dueItemIsAlertedOnItsDayOnce() {
    assertTrue(page.saveDues("[" + item(day(0), "Rent") + "," + item(day(3), "Tax") + "]"));
    // The alarm is set for 9:30 local time.
    Calendar c = at(alarm(DueReceiver.class));
    assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, c.get(Calendar.MINUTE));
    fire(DueReceiver.class);
    Notification n = posted(DueReceiver.NOTIFY_ID);
    assertEquals("Rent", ReminderReceiverTest.title(n));
    assertEquals("Pay rent", ReminderReceiverTest.text(n));
    assertEquals("dues", tap(n));
    // Once a day: a second fire the same day posts nothing.
    app().getSystemService(NotificationManager.class).cancelAll();
    fire(DueReceiver.class);
    assertNull(posted(DueReceiver.NOTIFY_ID));
  }

  @Test public void eachFireRefreshesTheWidget() {
    int wid = Shadows.shadowOf(AppWidgetManager.getInstance(app())).createWidget(BalanceWidget.class,
        app().getResources().getIdentifier("widget_balance", "layout", app().getPackageName()));
    page.saveDues("[" + item(day(1), "Tax") + "]");
    // The snapshot is written directly, and the fire redraws the widget from it although the only
    // due item is tomorrow's.
    ReminderReceiver.prefs(app()).edit().putString(BalanceWidget.K_DATA,
        "{\"balance\":\"77\",\"due\":\"Tax due\"}").apply();
    fire(DueReceiver.class);
    TextView due = Shadows.shadowOf(AppWidgetManager.getInstance(app())).getViewFor(wid)
        .findViewById(app().getResources().getIdentifier("w_due_t", "id", app().getPackageName()));
    assertEquals("Tax due", due.getText().toString());
  }

  @Test public void itemsKeptAndDropped() throws Exception {
    // All five are dropped: a date not in yyyy-MM-dd shape, yesterday, 61 days out, an empty title
    // and a bare number. With nothing kept, the call returns false and sets no alarm.
    assertFalse(page.saveDues("[" + item("2026-1-5", "Shape") + "," + item(day(-1), "Past") + ","
        + item(day(61), "Too far") + "," + item(day(1), "") + ",7]"));
    assertNull(alarm(DueReceiver.class));
    assertFalse(page.saveDues("{not json"));
    // Day 60 is still kept, so the window runs from today through day 60.
    assertTrue(page.saveDues("[" + item(day(60), "Last day") + "]"));
    assertEquals(1, new JSONArray(ReminderReceiver.prefs(app()).getString(DueReceiver.K_LIST, "")).length());
    assertNotNull(alarm(DueReceiver.class));
  }

  @Test public void todaysAlertGoesWhenTodaysItemGoes() {
    page.saveDues("[" + item(day(0), "Rent") + "]");
    fire(DueReceiver.class);
    assertNotNull(posted(DueReceiver.NOTIFY_ID));
    page.saveDues("[" + item(day(0), "Rent") + "," + item(day(2), "Tax") + "]");
    // Saving again with today's item still in the list leaves its notification up.
    assertNotNull(posted(DueReceiver.NOTIFY_ID));
    page.saveDues("[" + item(day(2), "Tax") + "]");
    // Removing today's item withdraws the notification already shown.
    assertNull(posted(DueReceiver.NOTIFY_ID));
  }

  @Test public void openingTheAppCatchesUpOnTodaysMissedAlert() {
    // Stored directly, so no save schedules anything and the only alarm comes from onCreate.
    ReminderReceiver.prefs(app()).edit().putString(DueReceiver.K_LIST, "[" + item(day(0), "Rent") + "]").apply();
    long now = System.currentTimeMillis();
    MainActivityTest.start(null);
    ScheduledAlarm a = alarm(DueReceiver.class);
    Calendar nine30 = Calendar.getInstance();
    nine30.set(Calendar.HOUR_OF_DAY, 9); nine30.set(Calendar.MINUTE, 30);
    nine30.set(Calendar.SECOND, 0); nine30.set(Calendar.MILLISECOND, 0);
    // The branches follow the clock. Before 9:30 the alarm is today at 9:30. Before 21:00 it is a
    // minute from now, within five seconds. Later, it is tomorrow at 9:30.
    if (nine30.getTimeInMillis() > now) {
      assertEquals(nine30.getTimeInMillis(), a.triggerAtTime);
    } else if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 21) {
      assertTrue(Math.abs(a.triggerAtTime - now - 60_000L) < 5_000L);
      // Once today's alert was shown there is nothing to catch up.
      ReminderReceiver.prefs(app()).edit().putString(DueReceiver.K_SHOWN, day(0)).apply();
      MainActivityTest.start(null);
      nine30.add(Calendar.DAY_OF_YEAR, 1);
      assertEquals(nine30.getTimeInMillis(), alarm(DueReceiver.class).triggerAtTime);
    } else {
      nine30.add(Calendar.DAY_OF_YEAR, 1);
      assertEquals(nine30.getTimeInMillis(), a.triggerAtTime);
    }
  }
}
