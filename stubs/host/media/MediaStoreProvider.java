/*
 * Stand-in for a device's MediaStore provider (authority "media"), which Robolectric does not
 * have. It keeps the images table in an in-memory SQLite database with the columns the app reads
 * and writes: _id, _data, orientation, datetaken and mime_type. It serves query, insert and
 * delete on MediaStore.Images.Media.EXTERNAL_CONTENT_URI (and its "/<id>" rows), delete on the
 * thumbnails URI, and opens an image's _data file by its id. As on a device, deleting a row
 * removes its file too.
 */
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int THUMBNAILS = 3;
    private static final String TABLE = "images";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBNAILS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: the database lives in memory for as long as the provider does.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these five columns exist, so a projection, selection or sort naming any
                // other MediaStore column, such as _size or _display_name, fails here with an
                // SQLite error, though a device's images table has it.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MediaStore.Images.Media.DATA + " TEXT, "
                        + MediaStore.Images.Media.ORIENTATION + " INTEGER DEFAULT 0, "
                        + MediaStore.Images.Media.DATE_TAKEN + " INTEGER, "
                        + MediaStore.Images.Media.MIME_TYPE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case IMAGE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Images.Media._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                // fall through
            case IMAGES:
                return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            default:
                // Every other URI, thumbnails included, gives null here, whereas a device's
                // provider can also be queried for thumbnails.
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only single image rows get a type here; a device's provider also answers the images
        // directory URI with its directory type.
        if (MATCHER.match(uri) != IMAGE_ID) {
            return null;
        }
        Cursor c = query(uri, new String[]{MediaStore.Images.Media.MIME_TYPE}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        // As on a device, a file without a capture date is dated when it is added.
        if (!row.containsKey(MediaStore.Images.Media.DATE_TAKEN)) {
            row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case IMAGE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Images.Media._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                // fall through
            case IMAGES:
                Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{MediaStore.Images.Media.DATA},
                        selection, selectionArgs, null, null, null);
                try {
                    while (c.moveToNext()) {
                        if (c.getString(0) != null) {
                            new File(c.getString(0)).delete();
                        }
                    }
                } finally {
                    c.close();
                }
                return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
            default:
                // THUMBNAILS: no thumbnails are generated here, so there is nothing to remove.
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A device's MediaStore accepts updates to image rows; here every update throws.
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (MATCHER.match(uri) == IMAGE_ID) {
            Cursor c = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No image for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
