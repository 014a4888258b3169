/*
 * A transparent launcher that forwards a recognised shortcut action to MainActivity and turns any
 * other action into a plain launch. It then finishes at once with no transition.
 */
package com.daldelix.d2d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/** Transparent shortcut launcher: forwards a known shortcut action to MainActivity,
 *  otherwise performs a plain launch, then closes itself without animation. */
public class ShortcutActivity extends Activity {

  static final String ACT_DASH = "dash";
  static final String ACT_SEARCH = "search";

  /**
   * Null or any other value gives false, so a null action never reaches toUpperCase below.
   */
  static boolean isShortcut(String a) {
    return BalanceWidget.ACT_IN.equals(a) || BalanceWidget.ACT_OUT.equals(a)
        || ACT_DASH.equals(a) || ACT_SEARCH.equals(a);
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent src = getIntent();
    String a = src == null ? null : src.getStringExtra(BalanceWidget.EXTRA_ACTION);
    Intent i = new Intent(this, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (isShortcut(a)) {
      // The action is built from the extra; for instance, "dash" becomes
      // "com.daldelix.d2d.SHORTCUT_DASH".
      i.setAction("com.daldelix.d2d.SHORTCUT_" + a.toUpperCase(Locale.US))
          .putExtra(BalanceWidget.EXTRA_ACTION, a);
    } else {
      // unknown action: plain launch
      i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    // If the launch fails, the error is ignored and the activity still finishes.
    try { startActivity(i); } catch (Exception ignored) {}
    finish();
    // Called after finish to switch off the closing animation.
    overridePendingTransition(0, 0);
  }
}
