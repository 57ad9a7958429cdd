/*
 * Stands in for the device's media store: put inserts a row holding a MIME type and a reported
 * SIZE, then writes the real bytes to a cache file named after the row's id. openFile, query and
 * getType all use only the id at the end of the URI to find their row or file. Because the
 * reported size and the written bytes are independent, a test can make a small file claim any
 * size.
 */
package com.melnelia.finova.customerapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store for the tests: rows by id, each with a file of its bytes, its MIME type
 * and the size it reports.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Rows keyed by id, visible inside the package; insert stores a copy of the caller's values.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(nextId, new ContentValues(values));
        // Post-increment: the first insert returns a URI ending in /1, and the next id becomes 2.
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        rows.get(ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // parseMode turns the caller's mode string, such as "r", into ParcelFileDescriptor flags
        // on the id's cache file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    File file(Uri uri) {
        // Only the id counts, so any URI ending in /3 maps to cacheDir/media-3 whatever its path.
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    byte[] bytes(long id) throws IOException {
        // The URI is built only to reuse file(); its "x" path is ignored because only the appended
        // id is read.
        return Files.readAllBytes(file(ContentUris.withAppendedId(Uri.parse("content://media/x"), id)).toPath());
    }

    /** A file as a picker hands it out: its bytes, its type and the size it reports. */
    Uri put(String mimeType, byte[] bytes, long reportedSize) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, reportedSize);
        // MediaStore.Files.getContentUri("external") has the authority "media", matching the
        // authority this provider is registered under in the tests.
        Uri uri = insert(MediaStore.Files.getContentUri("external"), values);
        Files.write(file(uri).toPath(), bytes);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A single column and a single row hold the reported SIZE, not the file's real length,
        // which is how a 20-byte file can report more than 5 MB.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
        cursor.addRow(new Object[]{rows.get(ContentUris.parseId(uri)).getAsLong(MediaStore.MediaColumns.SIZE)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // getType returns the MIME type stored by put, so the app sees the type the test chose.
        return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }
}
