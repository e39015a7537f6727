/*
 * Stand-in for androidx.tvprovider's PreviewChannelHelper, which no registry here serves: it
 * publishes channels and programs to the TV provider through the ContentResolver.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public class PreviewChannelHelper {
    private final Context context;

    public PreviewChannelHelper(Context context) { this.context = context; }

    /** Inserts the channel, writes its logo, and returns its id. */
    public long publishChannel(PreviewChannel channel) throws IOException {
        long id = insert(TvContract.Channels.CONTENT_URI, channel.values);
        if (channel.logo != null) {
            try (OutputStream out = context.getContentResolver()
                    .openOutputStream(TvContract.buildChannelLogoUri(id))) {
                channel.logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return id;
    }

    /** Publishes the channel and asks the launcher to show it. */
    public long publishDefaultChannel(PreviewChannel channel) throws IOException {
        long id = publishChannel(channel);
        TvContract.requestChannelBrowsable(context, id);
        return id;
    }

    /** The channel's row, or null when the provider has none. */
    public PreviewChannel getPreviewChannel(long channelId) {
        try (Cursor c = context.getContentResolver()
                .query(TvContract.buildChannelUri(channelId), null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return new PreviewChannel(values, null);
        }
    }

    /** Inserts the program and returns its id. */
    public long publishPreviewProgram(PreviewProgram program) {
        return insert(TvContract.PreviewPrograms.CONTENT_URI, program.values);
    }

    private long insert(Uri table, ContentValues values) {
        Uri row = context.getContentResolver().insert(table, values);
        if (row == null) throw new IllegalStateException("not inserted into " + table);
        return ContentUris.parseId(row);
    }
}
