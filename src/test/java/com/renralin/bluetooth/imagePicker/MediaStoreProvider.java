/*
 * Answers both query forms from the static IMAGES list. Each file becomes one row of a
 * MatrixCursor, and only the columns the caller asked for are filled.
 */
package com.renralin.bluetooth.imagePicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stands in for Android's media store in tests: it lists the image files added to it, one page. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Static so tests can fill it before Robolectric creates the provider.
     */
    public static final List<File> IMAGES = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Pages as the media store does, by a limit of the form "N offset M". */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        // The limit has the form "N offset M". Without one, "size offset 0" selects every row.
        // Example: "40 offset 0" with two images gives rows 0 to min(2, 0 + 40), which is both
        // rows.
        String[] limit = queryArgs.getString("android:query-arg-sql-limit", IMAGES.size() + " offset 0").split(" offset ");
        int offset = Integer.parseInt(limit[1].trim());
        return rows(projection, offset, Math.min(IMAGES.size(), offset + Integer.parseInt(limit[0].trim())));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return rows(projection, 0, IMAGES.size());
    }

    private Cursor rows(String[] projection, int from, int to) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = from; i < to; i++) {
            File file = IMAGES.get(i);
            Map<String, Object> row = new HashMap<>();
            // IDs start at 1, so no row has an ID of zero.
            row.put(MediaStore.MediaColumns._ID, i + 1L);
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            row.put(MediaStore.MediaColumns.WIDTH, 32);
            row.put(MediaStore.MediaColumns.HEIGHT, 32);
            row.put(MediaStore.MediaColumns.DURATION, 0L);
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.MediaColumns.BUCKET_ID, 1L);
            // DATE_ADDED is in seconds, and adding the index gives each row a distinct time.
            row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000 + i);
            row.put(MediaStore.MediaColumns.ORIENTATION, 0);
            // A "count" column is filled with the number of images for callers that ask for it.
            row.put("count", IMAGES.size());
            Object[] values = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                // A requested column that is not in the map gets null.
                values[column] = row.get(projection[column]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
