/*
 * Exposes files from two cache subdirectories through content URIs. A one-segment URI maps to a
 * file in the share directory and opens read-only, while a two-segment URI starting with the
 * capture segment maps to a file in the capture directory and may be opened for writing. uriFor
 * and captureUriFor build those URIs. fileFor is the one resolution step behind openFile and
 * query: it checks the segment shape, the name filter and the canonical parent before handing back
 * a file. getType picks a MIME type from the extension, and insert, delete and update change
 * nothing.
 */
package com.daldelix.d2d;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the app's cache directory:
 *
 *   content://com.daldelix.d2d.files/{file} -> <cache>/share/{file}  (read)
 *   content://com.daldelix.d2d.files/capture/{file} -> <cache>/capture/{file} (write)
 */
public class FilesProvider extends ContentProvider {
    static final String AUTHORITY = "com.daldelix.d2d.files";

    static Uri uriFor(String file) {
        // Uri.encode escapes a slash, so a name like "a/b.pdf" becomes the single segment
        // "a%2Fb.pdf". getPathSegments decodes it back to "a/b.pdf", which badName then rejects.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file));
    }

    static final String CAPTURE = "capture";
    static final String SHARE = "share";

    static Uri captureUriFor(String file) {
        return Uri.parse("content://" + AUTHORITY + "/" + CAPTURE + "/" + Uri.encode(file));
    }

    /** Only plain file names are accepted; rejects separators, `..` and NUL. */
    static boolean badName(String name) {
        // The ".." test also turns away plain names that merely contain two dots, such as
        // "r..pdf"; indexOf(0) looks for a NUL character.
        return name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..") || name.indexOf(0) >= 0;
    }

    private boolean isCapture(Uri uri) {
        java.util.List<String> p = uri.getPathSegments();
        // Exactly two segments are required, so a path like "capture/x/y" matches neither branch
        // of fileFor and is not found.
        return p != null && p.size() == 2 && CAPTURE.equals(p.get(0));
    }

    /** Resolve the URI to a file directly inside the share or capture cache directory. */
    private File fileFor(Uri uri, boolean requireExisting) throws FileNotFoundException {
        java.util.List<String> p = uri.getPathSegments();
        String dir, file;
        // For example, ".../r.pdf" resolves to <cache>/share/r.pdf and ".../capture/p.jpg" to
        // <cache>/capture/p.jpg.
        if (p != null && p.size() == 1) {
            dir = SHARE;
            file = p.get(0);
        } else if (isCapture(uri)) {
            dir = CAPTURE;
            file = p.get(1);
        } else {
            throw new FileNotFoundException();
        }
        if (badName(file)) throw new FileNotFoundException();
        File base = new File(getContext().getCacheDir(), dir);
        File f = new File(base, file);
        // Canonicalize before opening so a crafted name ("../x", a symlink) can't
        // resolve outside the selected cache subdirectory.
        try {
            File canon = f.getCanonicalFile(), parent = canon.getParentFile();
            if (parent == null || !parent.equals(base.getCanonicalFile())) throw new FileNotFoundException();
        } catch (java.io.IOException e) { throw new FileNotFoundException(); }
        // Writes pass false here so a capture file that does not exist yet can be created by the
        // open below.
        if (requireExisting && !f.exists()) throw new FileNotFoundException(file);
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Writing is allowed only under /capture; every other URI opens read-only
        // and a write request gets a SecurityException.
        boolean writeMode = mode != null && (mode.contains("w") || mode.contains("a")
                || mode.contains("t"));
        if (!writeMode) {
            File f = fileFor(uri, true);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        if (!isCapture(uri)) throw new SecurityException("read-only");
        File f = fileFor(uri, false);
        File dir = f.getParentFile();
        // The capture directory is created on first write, so callers need not prepare it
        // beforehand.
        if (dir != null && !dir.exists()) dir.mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return "application/octet-stream";
        // A fixed Locale.US keeps "SCAN.JPG" matching ".jpg" even under a default locale with
        // different case rules for the letter I.
        name = name.toLowerCase(java.util.Locale.US);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    @Override
    public android.database.Cursor query(Uri uri, String[] projection, String selection,
                                         String[] args, String sortOrder) {
        android.database.MatrixCursor c = new android.database.MatrixCursor(
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME,
                             android.provider.OpenableColumns.SIZE});
        try {
            File f = fileFor(uri, true);
            // One row with the file name and its length in bytes; an unresolvable URI leaves the
            // cursor with no rows.
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (FileNotFoundException ignored) { /* zero rows = "not found" */ }
        return c;
    }

    /**
     * Only openFile, query and getType serve content; these three report nothing inserted, deleted
     * or updated.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
