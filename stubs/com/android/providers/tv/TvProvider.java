/*
 * Stand-in for the device's TV provider (authority android.media.tv), which the launcher reads:
 * channel and preview-program rows kept in memory, and channel logos kept as files.
 */
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TvProvider extends ContentProvider {
    private static final String CHANNEL = "channel";
    private static final String PROGRAM = "preview_program";

    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() {
        tables.put(CHANNEL, new LinkedHashMap<>());
        tables.put(PROGRAM, new LinkedHashMap<>());
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
        if (table == null) throw new IllegalArgumentException("unknown uri " + uri);
        return table;
    }

    /** The rows that a table, row or channel's programs URI names. */
    private List<Map.Entry<Long, ContentValues>> rows(Uri uri) {
        List<String> path = uri.getPathSegments();
        Map<Long, ContentValues> table = table(uri);
        String channel = uri.getQueryParameter("channel");
        List<Map.Entry<Long, ContentValues>> out = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> e : table.entrySet()) {
            if (path.size() > 1 && e.getKey() != Long.parseLong(path.get(1))) continue;
            if (channel != null && !channel.equals(
                    e.getValue().getAsString(PreviewPrograms.COLUMN_CHANNEL_ID))) continue;
            out.add(e);
        }
        return out;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        table(uri).put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Ignores selection, selectionArgs and sortOrder, which the device's provider applies; rows
     * come in insertion order with every column any matched row has.
     */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<Map.Entry<Long, ContentValues>> rows = rows(uri);
        Set<String> columns = new LinkedHashSet<>();
        columns.add("_id");
        for (Map.Entry<Long, ContentValues> e : rows) columns.addAll(e.getValue().keySet());
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map.Entry<Long, ContentValues> e : rows) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = "_id".equals(names[i]) ? e.getKey() : e.getValue().get(names[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Ignores the selection too, deleting every row that the URI names.
     */
    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map.Entry<Long, ContentValues>> rows = rows(uri);
        for (Map.Entry<Long, ContentValues> e : rows) table(uri).remove(e.getKey());
        return rows.size();
    }

    /**
     * Changes nothing and reports zero rows, where the device's provider updates the matching
     * rows.
     */
    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Null in this stub; the device's provider returns a MIME type for its URIs.
     */
    @Override public String getType(Uri uri) { return null; }

    /** A channel's logo, content://android.media.tv/channel/ID/logo, as a file. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File logo = new File(getContext().getFilesDir(), "channel_logo_" + uri.getPathSegments().get(1));
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}
