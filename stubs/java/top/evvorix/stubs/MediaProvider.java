/*
 * Stand-in for the device's media provider (authority "media"), a host part for which Robolectric
 * keeps no readable file. Each MediaStore.Downloads row is a real file in the folder named by the
 * system property downloads.dir: a hidden ".pending-{id}" file while IS_PENDING is 1, renamed to
 * its display name once an update sets IS_PENDING to 0, and removed with its row by delete.
 */
package top.evvorix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public final class MediaProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private File folder;
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        folder = new File(System.getProperty("downloads.dir"));
        return folder.isDirectory() || folder.mkdirs();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        File before = file(id);
        if (before == null) return 0;
        rows.get(id).putAll(values);
        File after = file(id);
        if (!after.equals(before) && before.exists() && !before.renameTo(after)) return 0;
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        File file = file(id);
        if (file == null) return 0;
        rows.remove(id);
        file.delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    private File file(long id) {
        ContentValues row = rows.get(id);
        if (row == null) return null;
        Integer pending = row.getAsInteger(MediaStore.Downloads.IS_PENDING);
        return new File(folder, pending != null && pending == 1 ? ".pending-" + id
                : row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }
}
