/*
 * Stand-in for androidx.tvprovider's PreviewProgram, which no registry here serves: a preview
 * program's TvContract.PreviewPrograms columns.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public class PreviewProgram {
    final ContentValues values;

    PreviewProgram(ContentValues values) { this.values = values; }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long id) {
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, id); return this;
        }

        public Builder setType(int type) { values.put(PreviewPrograms.COLUMN_TYPE, type); return this; }

        public Builder setTitle(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title); return this;
        }

        public Builder setDescription(String description) {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description); return this;
        }

        public Builder setAuthor(String author) {
            values.put(PreviewPrograms.COLUMN_AUTHOR, author); return this;
        }

        /**
         * As with setIntentUri, a null Uri throws NullPointerException in this stub, unlike the
         * androidx builder, which stores a null column value.
         */
        public Builder setPosterArtUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()); return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); return this;
        }

        public Builder setIntentUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString()); return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this;
        }

        public Builder setWeight(int weight) {
            values.put(PreviewPrograms.COLUMN_WEIGHT, weight); return this;
        }

        public PreviewProgram build() { return new PreviewProgram(new ContentValues(values)); }
    }
}
