package com.melnelia.finova.customerapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

/**
 * Reads a file the user picked (a content: URI) through the ContentResolver.
 */
public class FileUtils {

    /** The extension for the file's MIME type, e.g. "pdf"; null when the type is unknown. */
    public static String getFileExtension(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /** The size in bytes that the provider reports; 0 when it reports none. */
    public static long getFileSize(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /** The whole file, Base64-encoded; null when it cannot be read. */
    public static String uriToBase64(Context context, Uri uri) {
        return VideoUtils.uriToCompressedBase64(context, uri);
    }
}
