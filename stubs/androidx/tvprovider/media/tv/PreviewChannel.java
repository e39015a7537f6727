/*
 * Stand-in for androidx.tvprovider's PreviewChannel, which no registry here serves: a preview
 * channel's TvContract.Channels columns, and its logo, which is written apart from the row.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.tv.TvContract.Channels;
import android.net.Uri;

public class PreviewChannel {
    final ContentValues values;
    final Bitmap logo;

    PreviewChannel(ContentValues values, Bitmap logo) {
        this.values = values;
        this.logo = logo;
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();
        private Bitmap logo;

        public Builder() { values.put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW); }

        public Builder setDisplayName(String name) {
            values.put(Channels.COLUMN_DISPLAY_NAME, name); return this;
        }

        public Builder setDescription(String description) {
            values.put(Channels.COLUMN_DESCRIPTION, description); return this;
        }

        /**
         * A null Uri throws NullPointerException in this stub, unlike the androidx builder, which
         * stores a null column value.
         */
        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString()); return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, id); return this;
        }

        public Builder setLogo(Bitmap logo) { this.logo = logo; return this; }

        public PreviewChannel build() { return new PreviewChannel(new ContentValues(values), logo); }
    }
}
