/*
 * Exercises FilesProvider through real content-resolver calls. The share bridge writes a file and
 * sends its URI in a chooser. The camera path writes a photo through a capture URI and hands it to
 * the page. The provider's rules are also checked directly. Reads go through openInputStream,
 * query and getType, as a receiving app would. Writes through openOutputStream are allowed only
 * for plain names under capture/.
 */
package com.daldelix.d2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share a file and take a photo through FilesProvider, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class FilesProviderTest {
  final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

  static byte[] read(InputStream in) throws Exception {
    // Closes the stream even when readAllBytes throws.
    try (InputStream i = in) { return i.readAllBytes(); }
  }

  @Test public void sharedFileIsReadBackByAnotherApp() throws Exception {
    MainActivity a = MainActivityTest.start(null).get();
    byte[] data = "date,amount\n2026-12-16,500\n".getBytes(StandardCharsets.UTF_8);
    // NO_WRAP gives a single line, which share's Base64.DEFAULT decoding also accepts.
    assertTrue(MainActivityTest.bridge(a).share("book.csv", Base64.encodeToString(data, Base64.NO_WRAP)));

    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the actual send intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/csv", send.getType());
    // The read grant is what lets the receiving app open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals(FilesProvider.uriFor("book.csv"), u);

    assertArrayEquals(data, read(cr.openInputStream(u)));
    assertEquals("text/csv", cr.getType(u));
    // One row must carry the display name and byte size that a receiving app uses to label the
    // file.
    try (Cursor c = cr.query(u, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("book.csv", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(data.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
  }

  @Test public void photoTakenByTheCameraReachesThePage() throws Exception {
    MainActivity a = MainActivityTest.start(null).get();
    Uri[][] got = new Uri[2][];
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    // capture never reads the params, so null is passed; true means the request was taken.
    assertTrue(shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, cb, null));

    Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
    assertTrue((cam.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // Capture URIs start with the capture/ segment and end in .jpg, matching the name
    // MainActivity.capture builds.
    assertEquals("capture", out.getPathSegments().get(0));
    assertTrue(out.getLastPathSegment().endsWith(".jpg"));
    // The test writes four bytes through the capture URI, as the camera app would.
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    try (OutputStream o = cr.openOutputStream(out, "w")) { o.write(jpeg); }
    // RESULT_OK makes onActivityResult pass the capture URI to the waiting callback.
    shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{out}, got[0]);
    assertArrayEquals(jpeg, read(cr.openInputStream(out)));
    assertEquals("image/jpeg", cr.getType(out));

    // A cancelled camera hands the page null.
    ValueCallback<Uri[]> cb2 = v -> got[1] = new Uri[]{v == null ? null : Uri.EMPTY};
    // cb2 stores an array holding null or Uri.EMPTY. If it is never called, got[1] stays null and
    // the assert below throws instead of passing.
    shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, cb2, null);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(got[1][0]);
  }

  @Test public void refusedNamesAreNotWritten() {
    MainActivity a = MainActivityTest.start(null).get();
    String b64 = Base64.encodeToString(new byte[]{1}, Base64.NO_WRAP);
    // Refused names are slash and backslash separators, a name containing "..", an embedded NUL,
    // empty and null; the message names each case.
    for (String bad : new String[]{"a/b.pdf", "a\\b.pdf", "..pdf", "x\0.pdf", "", null}) {
      assertFalse(String.valueOf(bad), MainActivityTest.bridge(a).share(bad, b64));
    }
    String[] left = new File(a.getCacheDir(), "share").list();
    // The share directory may not exist at all, because share returns before mkdirs for a refused
    // name.
    assertTrue(left == null || left.length == 0);
    // No chooser was started for any refused name.
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  static void notFound(ContentResolver cr, Uri u) throws Exception {
    // Reaching fail means the URI opened; its AssertionError is not a FileNotFoundException, so it
    // escapes the catch.
    try (InputStream i = cr.openInputStream(u)) {
      fail(u + " opened");
    } catch (FileNotFoundException expected) { }
  }

  @Test public void providerServesOnlyPlainFilesAndWritesOnlyCaptures() throws Exception {
    File share = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share");
    share.mkdirs();
    // A real file under share/, so the refusals below are not caused by a missing file.
    java.nio.file.Files.write(new File(share, "r.pdf").toPath(), new byte[]{7});
    // A write outside capture/ is refused, even to an existing share file.
    try { cr.openOutputStream(FilesProvider.uriFor("r.pdf"), "w"); fail("write allowed"); }
    catch (SecurityException expected) { }
    // Deeper paths, names with "..", and missing files are not found; query gives no row.
    for (Uri u : new Uri[]{Uri.parse("content://com.daldelix.d2d.files/share/r.pdf"),
        Uri.parse("content://com.daldelix.d2d.files/capture/a/b.jpg"),
        FilesProvider.uriFor("../share/r.pdf"), FilesProvider.uriFor("missing.pdf")}) {
      // The cases are a literal share/ path, a nested capture path, a name with "..", and a
      // missing file. Each must fail to open and query with zero rows.
      notFound(cr, u);
      try (Cursor c = cr.query(u, null, null, null, null)) { assertEquals(0, c.getCount()); }
    }
    // Even under capture/, a nested path is refused for writing.
    try { cr.openOutputStream(Uri.parse("content://com.daldelix.d2d.files/capture/a/b.jpg"), "w"); fail(); }
    catch (SecurityException expected) { }
    // The type comes from the extension, in any case.
    assertEquals("application/pdf", cr.getType(FilesProvider.uriFor("R.PDF")));
    assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        cr.getType(FilesProvider.uriFor("book.xlsx")));
    // Unlisted extensions such as .txt get application/octet-stream.
    assertEquals("application/octet-stream", cr.getType(FilesProvider.uriFor("notes.txt")));
  }
}
