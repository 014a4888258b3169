/*
 * Checks that the page bridge asks for notification permission only when a call turns on something
 * that will notify, and that no receiver posts while the permission is missing. Each check opens a
 * fresh MainActivity, makes one bridge call and reads the last permission request, so null means
 * nothing was asked. Because every check uses a new activity, the ask-once memory must outlive a
 * single activity. Granting the permission through ReminderReceiverTest.grantNotify ends all
 * asking.
 */
package com.daldelix.d2d;

import static com.daldelix.d2d.ReminderReceiverTest.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The notification permission on API 33+. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

  /** What a freshly opened app asks for after the page's call. */
  static PermissionsRequest askedAfter(java.util.function.Consumer<MainActivity.Native> call) {
    MainActivity a = MainActivityTest.start(null).get();
    call.accept(MainActivityTest.bridge(a));
    return shadowOf(a).getLastRequestedPermission();
  }

  @Test public void remindersAskAndPostNothingWithoutIt() {
    String dues = "[{\"date\":\"" + ReminderReceiver.today() + "\",\"title\":\"Rent\"}]";
    PermissionsRequest r = askedAfter(p -> p.saveDues(dues));
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);
    assertEquals(MainActivity.REQ_NOTIFY, r.requestCode);
    // Once only, remembered under each call's own key.
    assertNull(askedAfter(p -> p.saveDues(dues)));
    String rems = "[{\"id\":\"i\",\"rid\":\"r\",\"at\":" + System.currentTimeMillis() + ",\"title\":\"t\"}]";
    // An empty reminder list schedules nothing, so it does not ask and does not use up the single
    // ask for reminders; the next line still gets one.
    assertNull(askedAfter(p -> p.saveReminders("[]")));
    assertEquals(MainActivity.REQ_NOTIFY, askedAfter(p -> p.saveReminders(rems)).requestCode);
    assertNull(askedAfter(p -> p.saveReminders(rems)));
    // Switching a reminder on asks each time; off does not.
    assertEquals(MainActivity.REQ_NOTIFY, askedAfter(p -> p.setReminder(true, 20, 0, "", "")).requestCode);
    assertNull(askedAfter(p -> p.setReminder(false, 20, 0, "", "")));
    assertEquals(MainActivity.REQ_NOTIFY, askedAfter(p -> p.saveEvening("{\"enabled\":true}")).requestCode);
    assertNull(askedAfter(p -> p.saveEvening("{\"enabled\":false}")));

    // Without it nothing is posted.
    new DueReceiver().onReceive(app(), null);
    new RemindAlarm().onReceive(app(), null);
    ReminderReceiver.show(app(), "t", "x");
    EveningReceiver.showToday(app(), false);
    assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());

    // Granted: no more asking.
    ReminderReceiverTest.grantNotify();
    assertNull(askedAfter(p -> p.setReminder(true, 20, 0, "", "")));
  }
}
