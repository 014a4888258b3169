/*
 * Checks the evening card end to end through saveEvening and the shared helpers. It then pins down
 * the pure decisions nextAt, alarmDay, onFire and noItemLine with fixed inputs. config() sets the
 * evening time one minute in the past, so each save falls in the just-missed window and catches up
 * a minute later. card() makes one per-day entry keyed by date.
 */
package com.daldelix.d2d;

import static com.daldelix.d2d.DueReceiverTest.day;
import static com.daldelix.d2d.ReminderReceiverTest.alarm;
import static com.daldelix.d2d.ReminderReceiverTest.app;
import static com.daldelix.d2d.ReminderReceiverTest.fire;
import static com.daldelix.d2d.ReminderReceiverTest.posted;
import static com.daldelix.d2d.ReminderReceiverTest.tap;
import static com.daldelix.d2d.ReminderReceiverTest.text;
import static com.daldelix.d2d.ReminderReceiverTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The evening card, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EveningReceiverTest {
  /**
   * One hour and one minute in milliseconds.
   */
  static final long H = 3_600_000L, M = 60_000L;
  MainActivity.Native page;

  @Before public void open() {
    ReminderReceiverTest.grantNotify();
    page = MainActivityTest.bridge(MainActivityTest.start(null).get());
  }

  /** An evening config due a minute ago, so the save catches up a minute later. */
  static String config(String title, String days) {
    Calendar c = Calendar.getInstance();
    // At 00:00 this wraps to 23:59, which the first test allows for.
    c.add(Calendar.MINUTE, -1);
    return "{\"enabled\":true,\"hour\":" + c.get(Calendar.HOUR_OF_DAY) + ",\"minute\":" + c.get(Calendar.MINUTE)
        + ",\"title\":\"" + title + "\",\"days\":{" + days + "}}";
  }

  static String card(String day, String text) {
    return "\"" + day + "\":{\"title\":\"Today's hisab\",\"text\":\"" + text + "\"}";
  }

  @Test public void todaysCardIsPostedAtTheEveningAlarm() {
    long now = System.currentTimeMillis();
    assertTrue(page.saveEvening(config("Evening", card(day(0), "Sales 5,000\\nSpent 1,200"))));
    ScheduledAlarm a = alarm(EveningReceiver.class);
    // True only at 00:00, when 23:59 is later today rather than a minute ago, so the one-minute
    // check is skipped.
    boolean wrapped = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 1;
    assertTrue(wrapped || Math.abs(a.triggerAtTime - now - M) < 5_000L);
    fire(EveningReceiver.class);
    Notification n = posted(EveningReceiver.NOTIFY_ID);
    assertEquals("Today's hisab", title(n));
    // Only the first line of the two-line card text is shown.
    assertEquals("Sales 5,000", text(n));
    assertEquals("today", tap(n));
  }

  @Test public void fallbackLinesAndASavedCardKeptUpToDate() {
    // No card today and the config saved today: the empty-day line.
    page.saveEvening(config("Evening", "").replace("\"days\"", "\"empty\":\"Nothing yet\",\"days\""));
    fire(EveningReceiver.class);
    assertEquals("Nothing yet", text(posted(EveningReceiver.NOTIFY_ID)));
    // A save that brings today's card refreshes the card showing.
    page.saveEvening(config("Evening", card(day(0), "Sales 10")));
    assertEquals("Sales 10", text(posted(EveningReceiver.NOTIFY_ID)));
    // Once the daily reminder is on, nothing applies any more: the card is withdrawn.
    ReminderReceiver.prefs(app()).edit().putBoolean(ReminderReceiver.K_ON, true).apply();
    page.saveEvening(config("Evening", ""));
    assertNull(posted(EveningReceiver.NOTIFY_ID));
    // Switched off: no alarm.
    assertFalse(page.saveEvening("{\"enabled\":false}"));
    assertNull(alarm(EveningReceiver.class));
  }

  @Test public void staleLineFollowsTheConfigScript() {
    // Saved yesterday with no card today gives the stale line, whose language follows the script
    // of the stored title.
    ReminderReceiver.prefs(app()).edit().putString(EveningReceiver.K_TITLE, "शाम का हिसाब")
        .putString(EveningReceiver.K_SAVED, day(-1)).apply();
    assertTrue(EveningReceiver.showToday(app(), false));
    assertEquals(EveningReceiver.STALE_HI, text(posted(EveningReceiver.NOTIFY_ID)));
    ReminderReceiver.prefs(app()).edit().putString(EveningReceiver.K_TITLE, "Evening").apply();
    EveningReceiver.showToday(app(), false);
    assertEquals(EveningReceiver.STALE_EN, text(posted(EveningReceiver.NOTIFY_ID)));
  }

  static Calendar todayAt(int h) {
    Calendar c = Calendar.getInstance();
    // Hour h on a fixed day, so nothing depends on the clock.
    c.set(2026, Calendar.MARCH, 10, h, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  @Test public void nextAt() {
    // nextAt takes alarm time, now, look-ahead, catch-up allowed and already shown. At 19:00 the
    // alarm stays at today's 20:00. At 19:59 with an hour of look-ahead, 20:00 falls inside it and
    // moves to tomorrow.
    long at20 = todayAt(20).getTimeInMillis();
    // Ahead: today's time.
    assertEquals(at20, EveningReceiver.nextAt(todayAt(20), at20 - H, 0, true, false));
    // Just missed: a minute from now; too late, shown, or no catch-up: tomorrow.
    assertEquals(at20 + 90 * M + M, EveningReceiver.nextAt(todayAt(20), at20 + 90 * M, 0, true, false));
    // Three hours late is past the window, so the alarm is 20:00 tomorrow.
    assertEquals(at20 + 24 * H, EveningReceiver.nextAt(todayAt(20), at20 + 3 * H, 0, true, false));
    assertEquals(at20 + 24 * H, EveningReceiver.nextAt(todayAt(20), at20 + M, 0, true, true));
    assertEquals(at20 + 24 * H, EveningReceiver.nextAt(todayAt(20), at20 + M, 0, false, false));
    // The look-ahead pushes today's time to tomorrow.
    assertEquals(at20 + 24 * H, EveningReceiver.nextAt(todayAt(20), at20 - M, H, false, false));
  }

  @Test public void alarmDayOnFireAndNoItemLine() {
    // alarmDay takes stored day, today, yesterday, minute of day now and alarm minute; a readable
    // stored day comes back as is.
    assertEquals("2026-03-09", EveningReceiver.alarmDay("2026-03-09", "2026-03-10", "2026-03-09", 600, 1200));
    // With no stored day, 1205 is past the 1200 alarm, so the day is today.
    assertEquals("2026-03-10", EveningReceiver.alarmDay(null, "2026-03-10", "2026-03-09", 1205, 1200));
    // An unreadable stored day at 1140, before the 1200 alarm, falls back to yesterday.
    assertEquals("2026-03-09", EveningReceiver.alarmDay("bad", "2026-03-10", "2026-03-09", 1140, 1200));

    String t = "2026-03-10", y = "2026-03-09";
    // onFire takes the alarm's day, today, the shown day, lateness in ms and a flag; a day after
    // today gives NONE.
    assertEquals(EveningReceiver.NONE, EveningReceiver.onFire("2026-03-11", t, "", 0, true));
    // Today's card not yet shown gives SHOW_TODAY even with the flag false.
    assertEquals(EveningReceiver.SHOW_TODAY, EveningReceiver.onFire(t, t, y, 0, false));
    assertEquals(EveningReceiver.NONE, EveningReceiver.onFire(t, t, t, 0, true));
    // Yesterday's card shows when it is one millisecond under two hours late, but not at exactly
    // two hours.
    assertEquals(EveningReceiver.SHOW_PAST, EveningReceiver.onFire(y, t, "", 2 * H - 1, true));
    assertEquals(EveningReceiver.NONE, EveningReceiver.onFire(y, t, "", 2 * H, true));
    // For a past day, already shown or a false flag gives NONE.
    assertEquals(EveningReceiver.NONE, EveningReceiver.onFire(y, t, y, 0, true));
    assertEquals(EveningReceiver.NONE, EveningReceiver.onFire(y, t, "", 0, false));

    // noItemLine gives 0 when the second argument is today, or when it is empty with the flag
    // true. It gives 1 when it is yesterday with today last, and 2 when it is yesterday with
    // yesterday last.
    assertEquals(0, EveningReceiver.noItemLine(t, t, false, t));
    assertEquals(0, EveningReceiver.noItemLine(t, "", true, t));
    assertEquals(1, EveningReceiver.noItemLine(t, y, false, t));
    assertEquals(2, EveningReceiver.noItemLine(t, y, false, y));
  }
}
