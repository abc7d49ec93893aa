/*
 * Stand-in for the media store's provider (authority "media"), which Robolectric lacks. It keeps the
 * rows inserted into it, with their bytes in files, and answers insert, openFile, update, query,
 * getType and delete; OWNER_PACKAGE_NAME is the inserting package. It is the host's part: a run or
 * test registers it with Robolectric.setupContentProvider(MediaStoreStub.class, "media").
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String caller = getCallingPackage();
        row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, caller != null ? caller : getContext().getPackageName());
        rows.put(++lastId, row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (row(uri) == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Selection and its arguments are ignored here, unlike the real provider.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /**
     * Answers only the row whose id ends the URI and ignores selection, arguments and sort order,
     * so a collection URI throws at parseId and a null projection throws, where the real media
     * store filters collections and returns all columns.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = row(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) values[index] = row.get(projection[index]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (rows.remove(ContentUris.parseId(uri)) == null) return 0;
        file(uri).delete();
        return 1;
    }

    private ContentValues row(Uri uri) {
        return rows.get(ContentUris.parseId(uri));
    }

    private File file(Uri uri) {
        return new File(getContext().getFilesDir(), "media-" + ContentUris.parseId(uri));
    }
}
