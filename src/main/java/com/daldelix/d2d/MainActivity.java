package com.daldelix.d2d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** The app's one screen: a WebView showing the bundled page, which reaches the native side
 *  through the bridge object "Native". Widget, notification and shortcut taps arrive here with
 *  an action extra that the page picks up once through Native.action(). */
public class MainActivity extends Activity {
  static final String PAGE = "file:///android_asset/index.html";
  static final String BRIDGE = "Native";

  WebView web;
  // The accepted action not yet handed to the page; null when none.
  private String action;

  /** The app's label, used when a notification has no title. */
  static String appName(Context c) {
    return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
  }

  /** Actions the page knows: shortcuts, widget pills, due, evening and per-reminder taps. */
  static boolean accepted(String a) {
    return ShortcutActivity.isShortcut(a) || RemindAlarm.isAction(a)
        || BalanceWidget.ACT_VOICE.equals(a) || BalanceWidget.ACT_DUES.equals(a)
        || EveningReceiver.ACT_TODAY.equals(a);
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    take(getIntent());
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    web.addJavascriptInterface(new Native(), BRIDGE);
    setContentView(web);
    web.loadUrl(PAGE);
    // Re-arm every alarm from what is stored; only here may the due alert catch up.
    ReminderReceiver.schedule(this);
    EveningReceiver.schedule(this);
    DueReceiver.schedule(this, 0L, true);
    RemindAlarm.schedule(this);
  }

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    setIntent(i);
    take(i);
    if (web != null) web.evaluateJavascript("window.onNativeAction&&onNativeAction()", null);
  }

  /** Keep the intent's action extra when the page knows it; drop it otherwise. */
  private synchronized void take(Intent i) {
    String a = i == null ? null : i.getStringExtra(BalanceWidget.EXTRA_ACTION);
    if (accepted(a)) action = a;
  }

  private synchronized String takeAction() {
    String a = action;
    action = null;
    return a == null ? "" : a;
  }

  /** The bridge the page calls as window.Native. */
  final class Native {
    /** The pending action, handed over once; "" when none. */
    @JavascriptInterface public String action() { return takeAction(); }

    @JavascriptInterface public String version() { return BuildInfo.VERSION; }
  }
}
