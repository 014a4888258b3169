/*
 * Checks the app's static shortcuts end to end. The intents are parsed from the shortcuts XML
 * resource as a launcher would parse them, and each is given to ShortcutActivity. ShortcutActivity
 * must finish at once and start MainActivity with an action and an extra naming the shortcut. An
 * absent or unrecognised extra must turn into an ordinary launcher start.
 */
package com.daldelix.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The static shortcuts, started as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

  /** The intents of res/xml/shortcuts.xml, read as the launcher reads them. */
  static List<Intent> shortcutIntents() throws Exception {
    Resources r = RuntimeEnvironment.getApplication().getResources();
    XmlResourceParser x = r.getXml(r.getIdentifier("shortcuts", "xml", "com.daldelix.d2d"));
    List<Intent> out = new ArrayList<>();
    // Walks every parse event to the end and turns each intent element into an Intent, keeping the
    // order of the file; the test relies on that order.
    for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
      if (e == XmlPullParser.START_TAG && "intent".equals(x.getName())) out.add(Intent.parseIntent(r, x, x));
    }
    return out;
  }

  /** Starts ShortcutActivity with the intent and returns the intent it started. */
  static Intent forward(Intent i) {
    ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class, i).setup().get();
    // After setup the activity must already be finishing, having started MainActivity.
    assertTrue(a.isFinishing());
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    return next;
  }

  @Test public void eachShortcutOpensTheAppOnItsAction() throws Exception {
    List<Intent> all = shortcutIntents();
    assertEquals(4, all.size());
    String[] acts = {"in", "out", "dash", "search"};
    for (int k = 0; k < 4; k++) {
      Intent i = all.get(k);
      assertEquals(ShortcutActivity.class.getName(), i.getComponent().getClassName());
      Intent next = forward(i);
      // For example, the shortcut "in" must yield the action com.daldelix.d2d.SHORTCUT_IN and the
      // extra "in".
      assertEquals("com.daldelix.d2d.SHORTCUT_" + acts[k].toUpperCase(), next.getAction());
      assertEquals(acts[k], next.getStringExtra(BalanceWidget.EXTRA_ACTION));
      // The page then gets the action.
      assertEquals(acts[k], MainActivityTest.pageAction(next));
    }
  }

  @Test public void missingOrUnknownExtraIsAPlainLaunch() {
    Intent base = new Intent(RuntimeEnvironment.getApplication(), ShortcutActivity.class);
    // The second intent carries an extra value outside the four shortcut actions; both intents
    // must produce a plain MAIN launcher start without the action extra.
    for (Intent i : new Intent[]{base, new Intent(base).putExtra(BalanceWidget.EXTRA_ACTION, "voice")}) {
      Intent next = forward(i);
      assertEquals(Intent.ACTION_MAIN, next.getAction());
      assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
      assertNull(next.getStringExtra(BalanceWidget.EXTRA_ACTION));
    }
  }
}
