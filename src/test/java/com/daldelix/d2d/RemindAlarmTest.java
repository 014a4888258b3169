/*
 * Drives RemindAlarm through the page's saveReminders call. The stored list arms one alarm at the
 * earliest kept reminder. Each firing posts the reminders that are due, records their ids as shown
 * and re-arms for the next one. Notifications use a per-rid slot id, and tapping one hands the
 * page "rem:" followed by the rid.
 */
package com.daldelix.d2d;

import static com.daldelix.d2d.ReminderReceiverTest.alarm;
import static com.daldelix.d2d.ReminderReceiverTest.app;
import static com.daldelix.d2d.ReminderReceiverTest.fire;
import static com.daldelix.d2d.ReminderReceiverTest.posted;
import static com.daldelix.d2d.ReminderReceiverTest.tap;
import static com.daldelix.d2d.ReminderReceiverTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Per-reminder alarms. */
@RunWith(RobolectricTestRunner.class)
public class RemindAlarmTest {
  MainActivity.Native page;
  long now;

  @Before public void open() {
    ReminderReceiverTest.grantNotify();
    page = MainActivityTest.bridge(MainActivityTest.start(null).get());
    now = System.currentTimeMillis();
  }

  static String rem(String id, String rid, long at, String title) {
    return "{\"id\":\"" + id + "\",\"rid\":\"" + rid + "\",\"at\":" + at + ",\"title\":\"" + title + "\",\"text\":\"Call at noon\"}";
  }

  /**
   * Gives the notification id the tests expect for a rid: the mask keeps the low 16 bits, so even
   * a negative hash yields an id from 8000 to 73535.
   */
  static int slot(String rid) { return 8000 + (rid.hashCode() & 0xFFFF); }

  @Test public void earliestReminderIsArmedAndEachDueOnePosts() {
    long due = now + 30_000L;
    assertTrue(page.saveReminders("[" + rem("a1", "r1", now + 3_600_000L, "Later") + ","
        + rem("b2", "r2", due, "Call supplier") + "]"));
    // The second entry is due first, so the earliest time, not the list order, sets the trigger.
    assertEquals(due, alarm(RemindAlarm.class).triggerAtTime);
    fire(RemindAlarm.class);
    Notification n = posted(slot("r2"));
    assertEquals("Call supplier", title(n));
    assertEquals("rem:r2", tap(n));
    assertNull(posted(slot("r1")));
    // Shown once; the alarm moves on to the later one.
    assertEquals(now + 3_600_000L, alarm(RemindAlarm.class).triggerAtTime);
    app().getSystemService(NotificationManager.class).cancelAll();
    // Firing again after clearing must not repost r2, because its id is now recorded as shown.
    new RemindAlarm().onReceive(app(), null);
    assertNull(posted(slot("r2")));
  }

  @Test public void entriesKeptAndDropped() {
    // Each entry breaks one rule: empty id, empty rid, empty title, a 65-character rid, an age at
    // the stale limit, or not an object. The call returns false and no alarm is armed.
    assertFalse(page.saveReminders("[" + rem("", "r", now, "t") + "," + rem("i", "", now, "t") + ","
        + rem("i", "r", now, "") + "," + rem("i", "r".repeat(65), now, "t") + ","
        + rem("i", "r", now - RemindAlarm.STALE_MS, "t") + ",3]"));
    assertNull(alarm(RemindAlarm.class));
    assertFalse(page.saveReminders("[{"));
    // Overdue but within six hours: kept, and fires shortly.
    assertTrue(page.saveReminders("[" + rem("i", "r".repeat(64), now - 600_000L, "t") + "]"));
    assertTrue(alarm(RemindAlarm.class).triggerAtTime >= now + 5_000L);
  }

  @Test public void graceWindowAndShownIds() {
    page.saveReminders("[" + rem("a", "ra", now + 30_000L, "Soon") + "," + rem("b", "rb", now + 90_000L, "Later") + "]");
    // The alarm is fired at once, so ra, 30 seconds ahead, falls inside the grace window while rb,
    // 90 seconds ahead, does not.
    fire(RemindAlarm.class);
    assertNotNull(posted(slot("ra")));
    assertNull(posted(slot("rb")));
    assertEquals("[\"a\"]", ReminderReceiver.prefs(app()).getString(RemindAlarm.K_SHOWN, ""));
    // A shown id stays only while its reminder is stored.
    page.saveReminders("[" + rem("b", "rb", now + 90_000L, "Later") + "]");
    new RemindAlarm().onReceive(app(), null);
    assertEquals("[]", ReminderReceiver.prefs(app()).getString(RemindAlarm.K_SHOWN, ""));
  }
}
