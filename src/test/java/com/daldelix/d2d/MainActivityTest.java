/*
 * Starts MainActivity as the launcher does, optionally with an action extra, and checks what the
 * page sees. That covers the loaded URL, the bridge, the one-time action hand-over, which actions
 * are accepted or dropped, and the notice of a new intent while running. The static helpers
 * launch, start, pageAction and bridge are shared by the other test classes.
 */
package com.daldelix.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app started as the host starts it, the action hand-over and the version. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static Intent launch(String action) {
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    return action == null ? i : i.putExtra(BalanceWidget.EXTRA_ACTION, action);
  }

  static ActivityController<MainActivity> start(String action) {
    // setup() runs create, start and resume, so the page is loaded and alarms are armed before the
    // caller looks.
    return Robolectric.buildActivity(MainActivity.class, launch(action)).setup();
  }

  /** What the page gets when MainActivity is opened with the intent. */
  static String pageAction(Intent i) {
    return bridge(Robolectric.buildActivity(MainActivity.class, i).setup().get()).action();
  }

  static MainActivity.Native bridge(MainActivity a) {
    // Fetches the object registered under BRIDGE, so tests call the same bridge the page would.
    return (MainActivity.Native) shadowOf(a.web).getJavascriptInterface(MainActivity.BRIDGE);
  }

  @Test public void openTheAppShowsThePageAndReArmsTheAlarms() {
    ReminderReceiver.prefs(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(ReminderReceiver.K_ON, true).putString(DueReceiver.K_LIST,
            "[{\"date\":\"" + ReminderReceiver.today() + "\",\"title\":\"Rent\"}]").apply();
    MainActivity a = start(null).get();
    assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
    assertNotNull(bridge(a));
    assertEquals("Hisab", MainActivity.appName(a));
    // Only the daily reminder and today's due item have stored data, so two alarms are expected;
    // the evening and per-reminder schedules must arm nothing here.
    AlarmManager am = a.getSystemService(AlarmManager.class);
    // The daily reminder and the due alert are both armed from what was stored.
    assertEquals(2, shadowOf(am).getScheduledAlarms().size());
  }

  @Test public void actionIsHandedToThePageOnce() {
    MainActivity.Native n = bridge(start("dues").get());
    assertEquals("dues", n.action());
    // A second call gets "" because takeAction cleared the field.
    assertEquals("", n.action());
  }

  @Test public void acceptedActionsAndDroppedOnes() {
    for (String ok : new String[]{"in", "out", "voice", "dues", "today", "dash", "search", "rem:a_1"}) {
      assertEquals(ok, bridge(start(ok).get()).action());
    }
    // An empty or spaced reminder id and the upper-case "IN" are dropped; each value is also the
    // assertion message.
    for (String bad : new String[]{"bogus", "rem:", "rem:a b", "IN"}) {
      assertEquals(bad, "", bridge(start(bad).get()).action());
    }
    assertEquals("", bridge(start(null).get()).action());
  }

  @Test public void newIntentWhileRunningTellsThePage() {
    ActivityController<MainActivity> c = start(null);
    c.newIntent(launch("today"));
    // Runs the main thread's queued work so the evaluated script is recorded before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowWebView w = shadowOf(c.get().web);
    assertEquals("window.onNativeAction&&onNativeAction()", w.getLastEvaluatedJavascript());
    assertEquals("today", bridge(c.get()).action());
  }

  @Test public void versionIsTheBuildVersion() {
    assertEquals(BuildInfo.VERSION, bridge(start(null).get()).version());
  }
}
