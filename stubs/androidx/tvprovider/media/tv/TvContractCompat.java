/*
 * Stand-in for androidx.tvprovider's TvContractCompat, which no registry here serves: only the
 * members that ChannelWorker calls, on the framework's android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    private TvContractCompat() {}

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static final class PreviewProgramColumns {
        public static final int TYPE_TRACK = TvContract.PreviewPrograms.TYPE_TRACK;
        public static final int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;

        private PreviewProgramColumns() {}
    }
}
