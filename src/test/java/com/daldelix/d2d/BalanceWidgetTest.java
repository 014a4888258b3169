/*
 * Places a balance widget on a Robolectric home screen and feeds it snapshots through the bridge's
 * saveWidget. Its views are read back by resource name. Each save starts a fresh MainActivity.
 * resize() changes the height the host reports and delivers the options broadcast straight to the
 * provider, so each size's layout can be checked. The tests cover the empty state, malformed JSON,
 * which sections each height keeps, which tiles and dividers show, the due lines, and the intent
 * each tap opens.
 */
package com.daldelix.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The balance widget on a home screen, fed by the page. */
@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetTest {
  /**
   * Has no incL, so tile one keeps its default label "Income", while monL sets tile three's label
   * to "Month".
   */
  static final String SNAP = "{\"book\":\"Shop\",\"balance\":\"₹1,250\",\"updated\":\"Updated 10:05\","
      + "\"inc\":\"₹2,000\",\"exp\":\"₹750\",\"mon\":\"₹9,100\",\"monL\":\"Month\",\"due\":\"Rent due today\"}";
  final Application app = RuntimeEnvironment.getApplication();
  ShadowAppWidgetManager host;
  int wid;

  @Before public void addWidget() {
    host = shadowOf(AppWidgetManager.getInstance(app));
    // Ids are looked up by name at run time, so nothing depends on the app's R class.
    wid = host.createWidget(BalanceWidget.class, app.getResources().getIdentifier("widget_balance", "layout", app.getPackageName()));
  }

  View view(String name) {
    return host.getViewFor(wid).findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
  }
  String text(String name) { return ((TextView) view(name)).getText().toString(); }
  boolean shown(String name) { return view(name).getVisibility() == View.VISIBLE; }

  /** The host tells the widget its new size, as it does when the user resizes it. */
  void resize(int heightDp) {
    Bundle o = new Bundle();
    // Min and max heights are equal, so whichever one the widget reads gives the same size.
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(wid, o);
    // The provider instance gets the broadcast directly, so the redraw is done before resize
    // returns.
    host.getAppWidgetProviderFor(wid).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o));
  }

  void save(String json) {
    // Each save builds a new activity, whose onCreate also re-arms alarms, and calls the bridge on
    // the test thread.
    MainActivityTest.bridge(MainActivityTest.start(null).get()).saveWidget(json);
  }

  @Test public void pageSavesASnapshotAndTheWidgetShowsIt() {
    // Fails unless the manifest registers BalanceWidget for widget update broadcasts.
    assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setPackage(app.getPackageName()), 0).stream()
        .anyMatch(r -> r.activityInfo.name.equals(BalanceWidget.class.getName())));
    // Before any save the widget shows a prompt starting with "Open" instead of a balance.
    assertTrue(text("w_balance").startsWith("Open"));
    save(SNAP);
    assertEquals("₹1,250", text("w_balance"));
    assertEquals("Shop", text("w_book"));
    assertEquals("Updated 10:05", text("w_updated"));
    assertEquals("Income", text("w_s1l"));
    assertEquals("₹2,000", text("w_s1v"));
    assertEquals("₹750", text("w_s2v"));
    assertEquals("Month", text("w_s3l"));
    assertEquals("Rent due today", text("w_due_t"));
    assertTrue(shown("w_stats") && shown("w_due") && shown("w_d1") && shown("w_d2"));
    assertEquals("Voice", text("w_voice"));

    save("{not json");
    // Malformed JSON returns the widget to that empty state, with label, stats, due and book
    // hidden.
    assertTrue(text("w_balance").startsWith("Open"));
    assertTrue(!shown("w_label") && !shown("w_stats") && !shown("w_due") && !shown("w_book"));
  }

  @Test public void layersCollapseByHeight() {
    save(SNAP);
    // Heights in dp: at 90 only the main balance is left, 110 brings back header and pills, 150
    // adds the due line but not stats, and 200 fits both.
    resize(90);
    assertTrue(!shown("w_header") && !shown("w_pills") && !shown("w_stats") && !shown("w_due"));
    assertTrue(shown("w_main"));
    resize(110);
    assertTrue(shown("w_header") && shown("w_pills") && !shown("w_stats") && !shown("w_due"));
    resize(150);
    assertTrue(!shown("w_stats") && shown("w_due"));
    resize(200);
    assertTrue(shown("w_stats") && shown("w_due"));
    // Without a due line the stats fit from 140 dp.
    save(SNAP.replace("\"due\":", "\"x\":"));
    resize(150);
    assertTrue(shown("w_stats") && !shown("w_due"));
  }

  @Test public void tilesAndDividersFollowTheValues() {
    save("{\"balance\":\"1\",\"inc\":\"2\",\"mon\":\"3\"}");
    // With income and month but no expense, tile two and the first divider hide while the divider
    // before tile three stays; without monL, tile three's label is empty.
    assertTrue(shown("w_s1") && !shown("w_s2") && shown("w_s3"));
    assertTrue(!shown("w_d1") && shown("w_d2"));
    assertEquals("", text("w_s3l"));
    save("{\"balance\":\"1\",\"inc\":\"2\",\"exp\":\"3\",\"expL\":\"Spent\"}");
    // With only tiles one and two, the first divider shows and the second goes with tile three.
    assertTrue(shown("w_d1") && !shown("w_d2") && !shown("w_s3"));
    assertEquals("Spent", text("w_s2l"));
    save("{\"balance\":\"1\"}");
    // A balance alone hides every optional section.
    assertTrue(!shown("w_stats") && !shown("w_due") && !shown("w_book") && !shown("w_updated"));
  }

  @Test public void dueLinesShowOnlyOnTheirDay() {
    save("{\"balance\":\"1\",\"due\":\"Rent\",\"over\":\"Tax\",\"dueDay\":\"2000-01-01\"}");
    // A due day other than today hides the due section even though both texts are present.
    assertTrue(!shown("w_due"));
    save("{\"balance\":\"1\",\"over\":\"Tax\",\"dueDay\":\"" + ReminderReceiver.today() + "\"}");
    // With only an overdue text, just the overdue line shows.
    assertTrue(shown("w_due") && !shown("w_due_t") && shown("w_due_o"));
  }

  @Test public void tapsOpenTheAppWithTheirAction() {
    save(SNAP);
    // Each pair is a view id and the action the page should get; the main area opens the app with
    // none, which reads as "".
    String[][] taps = {{"w_in", "in"}, {"w_out", "out"}, {"w_voice", "voice"}, {"w_due", "dues"}, {"w_main", ""}};
    for (String[] t : taps) {
      view(t[0]).performClick();
      // A fresh activity is built from each started intent, so the check follows the whole path
      // from tap to Native.action().
      Intent i = shadowOf(app).getNextStartedActivity();
      assertEquals(new ComponentName(app, MainActivity.class), i.getComponent());
      assertEquals(t[1], MainActivityTest.pageAction(i));
    }
  }
}
