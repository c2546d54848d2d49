/*
 * Serves a verified update APK to the system installer, read-only, by mapping a content URI onto a
 * file in the app's cache updates folder. Every operation passes the URI through resolve first, so
 * only a name of 64 lowercase hex digits plus .apk under verified can be reached, and all writes
 * are refused.
 */
package it.dispensa.casa.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public final class UpdatePackageProvider extends ContentProvider {
    /**
     * UpdateBridge uses the same pattern to find cached APKs to clean up; it admits no slash and
     * no dot except the one before apk, so a name cannot leave the folder.
     */
    static final String APK_NAME = "[0-9a-f]{64}\\.apk";
    static final String MIME_TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    // Accepts only content://<package>.updates/verified/<sha256>.apk
    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        // Comparing the whole segment list with exactly [verified, name] rejects extra segments,
        // such as verified/a/<name>.
        if (!"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
                || name == null || !name.matches(APK_NAME) || !uri.getPathSegments().equals(Arrays.asList("verified", name))) {
            throw new IllegalArgumentException("Percorso APK non valido");
        }
        return new File(new File(getContext().getCacheDir(), "updates"), name);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w" or "rw" get FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException("File in sola lettura");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The type is fixed, but the URI is still validated, so an invalid URI fails here as well.
     */
    @Override public String getType(Uri uri) { resolve(uri); return MIME_TYPE; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolve(uri);
        // A null projection means the two openable columns; any other requested column is filled
        // with null, and the cursor always has exactly one row.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            // The display name stays fixed whatever the hashed file name is.
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("Dispensa.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
