/*
 * Stand-in for Android's media store provider (authority "media"), which Robolectric lacks. The
 * tests and the start register it; the app's manifest never names it. It keeps only what saving
 * into Downloads calls: rows with DISPLAY_NAME and RELATIVE_PATH, the query
 * "RELATIVE_PATH LIKE ? AND DISPLAY_NAME = ?", and files under a folder of its own.
 */
package stubs;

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
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private File folder;

    @Override
    public boolean onCreate() {
        try {
            folder = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Only selectionArgs are used: the first as a LIKE pattern in which just % is a wildcard,
        // matched case-sensitively, and the second as an exact name. The selection string,
        // projection and sort order are ignored, unlike in the platform provider.
        Pattern path = Pattern.compile(Pattern.quote(selectionArgs[0]).replace("%", "\\E.*\\Q"));
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        for (int id = 0; id < rows.size(); id++) {
            ContentValues row = rows.get(id);
            if (path.matcher(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).matches()
                    && selectionArgs[1].equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
                cursor.addRow(new Object[]{id});
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(folder, String.valueOf(ContentUris.parseId(uri)));
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
