/*
 * Turns a Uri into a filesystem path. File Uris give their path directly, content Uris are queried
 * through the content resolver for the media DATA column, and any other scheme gives null.
 */
package com.dranoto.sdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * @return the file path behind a file or content Uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            final String[] projection = {MediaStore.MediaColumns.DATA};
            // try-with-resources closes the cursor even when the lookup throws. A provider without
            // the DATA column makes getColumnIndexOrThrow throw; that exception is caught and
            // printed, and the method returns null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
