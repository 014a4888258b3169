/*
 * Tests the daily reminder alarm and holds the Robolectric helpers the other reminder tests
 * import. These helpers find the armed alarm for a receiver class, fire it as the system would,
 * and read posted notifications with their title, text and tap target. setReminder on the page
 * arms ReminderReceiver at the chosen hour and minute. Firing posts under NOTIFY_ID and re-arms;
 * markActive withdraws the post and keeps later firings silent, and switching the reminder off
 * cancels the alarm.
 */
package com.daldelix.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The daily reminder, and the alarm helpers the reminder tests share. */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
  static Application app() { return RuntimeEnvironment.getApplication(); }

  static void grantNotify() { shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

  /** The armed alarm that the receiver's class gets, or null. */
  static ScheduledAlarm alarm(Class<?> receiver) {
    // Returns the first scheduled alarm whose saved intent targets the receiver's class, matched
    // by class name.
    for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
    }
    return null;
  }

  /** Delivers the broadcast that the armed alarm sends, as the host does: a copy of its intent
   *  (a receiver that re-arms with FLAG_UPDATE_CURRENT must not change the intent it handles). */
  static void fire(Class<?> receiver) {
    ScheduledAlarm a = alarm(receiver);
    // Cancelling first means a receiver that arms again leaves a fresh alarm for the next alarm()
    // call to find.
    app().getSystemService(AlarmManager.class).cancel(a.operation);
    app().sendBroadcast(new Intent(shadowOf(a.operation).getSavedIntent()));
    // The broadcast is queued on the main looper; idling the looper runs the receiver before the
    // caller's asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Notification posted(int id) { return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id); }

  static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
  static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

  /** What the page gets when the notification is tapped. */
  static String tap(Notification n) {
    Intent i = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    return MainActivityTest.pageAction(i);
  }

  /**
   * Converts the trigger time to a calendar in the default time zone, so tests can compare hour
   * and minute.
   */
  static Calendar at(ScheduledAlarm a) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(a.triggerAtTime);
    return c;
  }

  MainActivity.Native page;

  @Before public void open() {
    grantNotify();
    page = MainActivityTest.bridge(MainActivityTest.start(null).get());
  }

  @Test public void dailyReminderIsArmedAndPosts() {
    // Two hours ahead may pass midnight, for example 23:15 becomes 01:15 on the next day, so the
    // test compares only hour and minute, not the date.
    Calendar soon = Calendar.getInstance();
    soon.add(Calendar.HOUR_OF_DAY, 2);
    page.setReminder(true, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), "Close the books", "Add today's entries");
    Calendar c = at(alarm(ReminderReceiver.class));
    assertEquals(soon.get(Calendar.HOUR_OF_DAY), c.get(Calendar.HOUR_OF_DAY));
    assertEquals(soon.get(Calendar.MINUTE), c.get(Calendar.MINUTE));
    fire(ReminderReceiver.class);
    Notification n = posted(ReminderReceiver.NOTIFY_ID);
    assertEquals("Close the books", title(n));
    assertEquals("Add today's entries", text(n));
    assertEquals(app().getResources().getIdentifier("ic_notify", "drawable", app().getPackageName()), n.getSmallIcon().getResId());
    assertEquals("", tap(n));
    // Fired, it re-arms for the next day.
    assertNotNull(alarm(ReminderReceiver.class));
  }

  @Test public void offCancelsAndAnActiveDayPostsNothing() {
    page.setReminder(true, 8, 0, "", "");
    fire(ReminderReceiver.class);
    // With an empty title passed to setReminder, the posted title is Hisab.
    assertEquals("Hisab", title(posted(ReminderReceiver.NOTIFY_ID)));
    // Marking the day active removes the notification that was already posted straight away.
    page.markActive();
    assertNull(posted(ReminderReceiver.NOTIFY_ID));
    fire(ReminderReceiver.class);
    assertNull(posted(ReminderReceiver.NOTIFY_ID));
    assertNotNull(alarm(ReminderReceiver.class));
    page.setReminder(false, 8, 0, "", "");
    assertNull(alarm(ReminderReceiver.class));
  }
}
