/*
 * Resolves a picked uri to a file system path by its scheme: file uris directly, other uris
 * through a one-column query for the data column, with media store documents redirected to the
 * video table.
 */
package com.lordavia.gifmaker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriUtils {

    /**
     * The file path behind a picked file. A file uri gives its path. A content uri gives the _data
     * column of its row; a media document ("video:12", as the video picker returns) is looked
     * up by its id in the media store's video table. Returns null when no path is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Only the part after the colon is used as the row id, and the lookup always goes to
            // the video table.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.MediaColumns._ID + "=?";
            selectionArgs = new String[]{split[1]};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            // Only the first row counts; a null cursor or an empty result falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including the return from inside the try.
                cursor.close();
            }
        }
        return null;
    }
}
