/*
 * Hosts the bundled page in a WebView and connects it to the native side. onCreate records any
 * launch action, turns on JavaScript and DOM storage, registers the Native bridge, and installs a
 * chrome client that turns file inputs into camera captures. It then loads the page and re-arms
 * every stored alarm. Actions come in through take() on the UI thread and go out through
 * takeAction() on the bridge's thread, so the one pending field is guarded by the activity's lock.
 * Bridge saves store what the page sends and ask for the notification permission when something
 * will notify.
 */
package com.daldelix.d2d;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

/** The app's one screen: a WebView showing the bundled page, which reaches the native side
 *  through the bridge object "Native". Widget, notification and shortcut taps arrive here with
 *  an action extra that the page picks up once through Native.action(). */
public class MainActivity extends Activity {
  static final String PAGE = "file:///android_asset/index.html";
  static final String BRIDGE = "Native";
  static final int REQ_NOTIFY = 1, REQ_CAPTURE = 2;

  /**
   * Package-private so the tests can reach the WebView and the bridge registered on it.
   */
  WebView web;
  // The accepted action not yet handed to the page; null when none.
  private String action;
  // The page's pending file input and the capture URI handed to the camera for it.
  private ValueCallback<Uri[]> fileCallback;
  private Uri captureUri;

  /** The app's label, used when a notification has no title. */
  static String appName(Context c) {
    return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
  }

  /** Actions the page knows: shortcuts, widget pills, due, evening and per-reminder taps. */
  static boolean accepted(String a) {
    // The widget and evening checks call equals() on the constants, so they match exactly and
    // case-sensitively, and a null action fails all three of them.
    return ShortcutActivity.isShortcut(a) || RemindAlarm.isAction(a)
        || BalanceWidget.ACT_VOICE.equals(a) || BalanceWidget.ACT_DUES.equals(a)
        || EveningReceiver.ACT_TODAY.equals(a);
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Taken before the WebView exists, so the action is already pending when the page first calls
    // Native.action().
    take(getIntent());
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // The page calls the object by this name; MainActivityTest.bridge looks it up by the same
    // constant.
    web.addJavascriptInterface(new Native(), BRIDGE);
    web.setWebChromeClient(new WebChromeClient() {
      // Returning true tells the WebView this app owns the request, so cb must later be answered
      // exactly once.
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        return capture(cb);
      }
    });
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
    // setIntent makes later getIntent() calls return this intent, not the one that created the
    // activity.
    setIntent(i);
    take(i);
    // The guard makes the call a no-op while the page has not defined onNativeAction; the action
    // still waits for its next Native.action() call.
    web.evaluateJavascript("window.onNativeAction&&onNativeAction()", null);
  }

  /** Asks for the notification permission on API 33+ when it is missing; returns whether it asked. */
  private boolean askNotify() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return false;
    // Bridge methods run on the WebView's background thread, so the request is posted to the UI
    // thread and is not awaited; true only means a prompt was asked for.
    runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY));
    return true;
  }

  /** Asks at most once under key, remembering there that it asked. */
  private void askOnce(String key) {
    SharedPreferences p = ReminderReceiver.prefs(this);
    // The flag is written only when a prompt was actually requested. With the permission already
    // granted, or below API 33, the key stays unset and is checked again next time.
    if (!p.getBoolean(key, false) && askNotify()) p.edit().putBoolean(key, true).apply();
  }

  /** The page's file input takes a photo: the camera writes it through FilesProvider. */
  private boolean capture(ValueCallback<Uri[]> cb) {
    // An earlier request still waiting is answered with null, so the page sees it cancelled rather
    // than left hanging.
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    fileCallback = cb;
    // Kept in a field because onActivityResult hands this same URI to the page; it ignores the
    // data intent the camera returns.
    captureUri = FilesProvider.captureUriFor("IMG_" + System.currentTimeMillis() + ".jpg");
    // The write grant lets the camera app write the photo through the provider's capture URI.
    Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    try {
      startActivityForResult(cam, REQ_CAPTURE);
    } catch (ActivityNotFoundException e) {
      // With no camera app the cancel path runs at once, so the callback still gets null and the
      // field is cleared.
      onActivityResult(REQ_CAPTURE, RESULT_CANCELED, null);
    }
    return true;
  }

  @Override protected void onActivityResult(int req, int result, Intent data) {
    super.onActivityResult(req, result, data);
    // Results for other requests, or with no callback waiting, are ignored.
    if (req != REQ_CAPTURE || fileCallback == null) return;
    // Anything but RESULT_OK, a back press included, hands null, which the page reads as no file
    // chosen.
    fileCallback.onReceiveValue(result == RESULT_OK ? new Uri[]{captureUri} : null);
    // Cleared so no later result can answer the same callback twice.
    fileCallback = null;
  }

  /** Keep the intent's action extra when the page knows it; drop it otherwise. */
  private synchronized void take(Intent i) {
    String a = i == null ? null : i.getStringExtra(BalanceWidget.EXTRA_ACTION);
    // An unknown value leaves an earlier pending action in place. An accepted one replaces it, so
    // of two quick taps only the newer reaches the page.
    if (accepted(a)) action = a;
  }

  private synchronized String takeAction() {
    String a = action;
    action = null;
    // Returns "" rather than null, so the page always gets a string across the bridge.
    return a == null ? "" : a;
  }

  /** The bridge the page calls as window.Native. */
  final class Native {
    /** The pending action, handed over once; "" when none. */
    @JavascriptInterface public String action() { return takeAction(); }

    @JavascriptInterface public String version() { return BuildInfo.VERSION; }

    /** Stores the daily reminder's settings and re-arms it. */
    @JavascriptInterface public void setReminder(boolean on, int hour, int minute, String title, String text) {
      // apply() updates the in-memory preferences at once, so the schedule call below already
      // reads the new time and texts.
      ReminderReceiver.prefs(MainActivity.this).edit().putBoolean(ReminderReceiver.K_ON, on)
          .putInt(ReminderReceiver.K_H, hour).putInt(ReminderReceiver.K_M, minute)
          .putString(ReminderReceiver.K_TITLE, title).putString(ReminderReceiver.K_TEXT, text).apply();
      ReminderReceiver.schedule(MainActivity.this);
      if (on) askNotify();
    }

    /** Marks today active: today's daily reminder is not shown, and a shown one goes. */
    @JavascriptInterface public void markActive() {
      ReminderReceiver.prefs(MainActivity.this).edit()
          .putString(ReminderReceiver.K_ACTIVE, ReminderReceiver.today()).apply();
      ReminderReceiver.cancelShown(MainActivity.this);
    }

    @JavascriptInterface public boolean saveDues(String json) {
      boolean kept = DueReceiver.save(MainActivity.this, json);
      // The K_ASKED flag keeps the prompt from coming back on every save after the first request.
      if (kept) askOnce(DueReceiver.K_ASKED);
      return kept;
    }

    @JavascriptInterface public boolean saveEvening(String json) {
      boolean on = EveningReceiver.save(MainActivity.this, json);
      // Unlike dues and reminders, the evening card asks on every save that leaves it on.
      if (on) askNotify();
      return on;
    }

    @JavascriptInterface public boolean saveReminders(String json) {
      boolean kept = RemindAlarm.save(MainActivity.this, json);
      if (kept) askOnce(RemindAlarm.K_ASKED);
      return kept;
    }

    /** Stores the balance snapshot and redraws every widget with it. */
    @JavascriptInterface public void saveWidget(String json) { BalanceWidget.save(MainActivity.this, json); }

    /** Writes the file to <cache>/share/<name> and opens the share sheet for it. */
    @JavascriptInterface public boolean share(String name, String base64) {
      // Checked before the disk is touched; FilesProviderTest shows separators, "..", NUL, empty
      // and null being refused.
      if (FilesProvider.badName(name)) return false;
      File dir = new File(getCacheDir(), FilesProvider.SHARE);
      // The result is ignored: an existing directory is fine, and a failed create shows up as the
      // write's exception below.
      dir.mkdirs();
      try {
        // Base64 that does not decode throws IllegalArgumentException. It is caught like an I/O
        // failure, so bad input returns false and opens no share sheet.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(bytes); }
      } catch (Exception e) {
        return false;
      }
      Uri u = FilesProvider.uriFor(name);
      // The MIME type comes from the provider's getType, so the share target sees, for example,
      // text/csv for book.csv.
      Intent send = new Intent(Intent.ACTION_SEND).setType(getContentResolver().getType(u))
          .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, null));
      return true;
    }
  }
}
