/*
 * Keeps a TV launcher preview channel filled with track programs fetched as JSON from the server.
 * schedule queues a network-bound unique periodic job every four hours plus a one-time run after
 * twenty seconds, and both run doWork. doWork calls fetch, then ensureChannel, which reuses the
 * channel id cached in SharedPreferences while the helper can still find that channel, and
 * otherwise publishes a new one. It then deletes all of that channel's programs and publishes one
 * program for each valid item. A fetch or channel failure, or any thrown error, returns retry;
 * every other path returns success.
 */
package ir.melvivel.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * کانال «تیکا موزیک» و برنامه‌هایش را روی لانچر تلویزیون پر می‌کند.
 * منبع: /api/tv/channel.
 * روش: TvContractCompat (PreviewChannel/PreviewProgram)، فقط روی API 26 به بالا.
 *
 * قفل اجرای تکراری: SharedPreferences «tikaa_channel» / کلید channel_id با بررسی
 * PreviewChannelHelper (اگر هنوز کانال ثابت‌شده و معتبر باشد، دوباره ساخته نمی‌شود).
 */
public class ChannelWorker extends Worker {
    /**
     * Base address for the fetch request, the cookie lookup and the channel app link; each item
     * url must also start with it.
     */
    static final String BASE = "https://tv-portal.example";
    /**
     * PERIODIC and PREFS hold the same text, but one names unique work and the other a preferences
     * file, so they do not clash.
     */
    private static final String PERIODIC = "tikaa_channel";
    private static final String NOW = "tikaa_channel_now";
    private static final String PREFS = "tikaa_channel";
    private static final String KEY_ID = "channel_id";

    public ChannelWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    /**
     * KEEP leaves an already queued periodic job and its timing alone, so repeated calls do not
     * restart the four-hour cycle; REPLACE cancels a pending one-time run and restarts its delay.
     * Every error is swallowed, so callers get no signal.
     */
    public static void schedule(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            Constraints net = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            WorkManager wm = WorkManager.getInstance(c);
            // بروزرسانی پس‌زمینه هر ۴ ساعت
            wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(ChannelWorker.class, 4, TimeUnit.HOURS)
                            .setConstraints(net).build());
            // اجرای یک‌باره با ۲۰ ثانیه تأخیر
            wm.enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(ChannelWorker.class)
                            .setConstraints(net)
                            .setInitialDelay(20, TimeUnit.SECONDS).build());
        } catch (Throwable ignored) {}
    }

    @NonNull @Override public Result doWork() {
        // Returning success rather than failure keeps WorkManager from retrying on versions that
        // have no preview channel support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Result.success();
        Context ctx = getApplicationContext();
        try {
            JSONObject c = fetch();
            // fetch returns null for any non-200 status; a missing "ok" field reads as false, so
            // both cases retry.
            if (c == null || !c.optBoolean("ok")) return Result.retry();
            JSONArray items = c.optJSONArray("items");
            // An empty list ends the run before the delete below, so the programs published
            // earlier stay on the launcher.
            if (items == null || items.length() == 0) return Result.success();

            PreviewChannelHelper helper = new PreviewChannelHelper(ctx);
            long chId = ensureChannel(ctx, helper, c.optString("name", "تیکا موزیک"),
                    c.optString("description", ""));
            // ensureChannel returns -1 on failure; an id of 0 is also treated as failure.
            if (chId <= 0) return Result.retry();

            // پاکسازی برنامه‌های قدیمی همین کانال، بعد بازنشر جدید
            ctx.getContentResolver().delete(
                    TvContractCompat.buildPreviewProgramsUriForChannel(chId), null, null);

            // Weights count down from n, so with three items they get weights 3, 2 and 1; a
            // skipped item still uses up its weight.
            int n = items.length();
            for (int i = 0; i < n; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String url = it.optString("url", "");
                String img = it.optString("img", "");
                // An item is dropped when its url does not start with BASE or its image is not
                // https.
                if (!url.startsWith(BASE) || !img.startsWith("https://")) continue;
                // Selecting the program opens MainActivity with ACTION_VIEW and the item url as
                // data; the intent is stored as an intent-scheme URI. Description is "artist ·
                // label", or just the artist when label is empty; a missing id becomes provider id
                // "0".
                Intent open = new Intent(ctx, MainActivity.class)
                        .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
                PreviewProgram prog = new PreviewProgram.Builder()
                        .setChannelId(chId)
                        .setType(TvContractCompat.PreviewProgramColumns.TYPE_TRACK)
                        .setTitle(it.optString("title", ""))
                        .setDescription(it.optString("artist", "")
                                + (it.optString("label", "").isEmpty() ? "" : " · " + it.optString("label", "")))
                        .setAuthor(it.optString("artist", ""))
                        .setPosterArtUri(Uri.parse(img))
                        .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1)
                        .setIntentUri(Uri.parse(open.toUri(Intent.URI_INTENT_SCHEME)))
                        .setInternalProviderId(String.valueOf(it.optLong("id")))
                        .setWeight(n - i) // اولی بالاتر در لیست
                        .build();
                // A failed publish skips only this item, and the loop continues with the rest.
                try { helper.publishPreviewProgram(prog); } catch (Throwable ignored) {}
            }
            return Result.success();
        } catch (Throwable t) { return Result.retry(); }
    }

    /** یک کانال ثابت می‌سازد/نگه می‌دارد و شناسه‌اش را برمی‌گرداند (-1 = ناموفق). */
    private long ensureChannel(Context ctx, PreviewChannelHelper helper, String name, String desc) {
        // A cached id is reused only if the helper still returns a channel for it; a null result
        // or an exception falls through to creating a new channel.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long prev = sp.getLong(KEY_ID, -1);
        if (prev > 0) {
            try { if (helper.getPreviewChannel(prev) != null) return prev; } catch (Throwable ignored) {}
        }
        long id;
        // لینک اپ کانال روی لانچر تلویزیون: صفحه /tv
        Intent app = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(BASE + "/tv"));
        PreviewChannel.Builder b = new PreviewChannel.Builder()
                .setDisplayName(name)
                .setDescription(desc)
                .setAppLinkIntentUri(Uri.parse(app.toUri(Intent.URI_INTENT_SCHEME)))
                .setInternalProviderId("tikaa_main");
        Bitmap logo = logo(ctx);
        if (logo != null) b.setLogo(logo);
        // publishDefaultChannel is tried first; if it throws, the same channel goes through
        // publishChannel, and -1 is returned only when both throw.
        try { id = helper.publishDefaultChannel(b.build()); }
        catch (Throwable t) {
            try { id = helper.publishChannel(b.build()); } catch (Throwable t2) { return -1; }
        }
        // Only a positive id is cached, so a failed publish leaves the next run to try again.
        if (id > 0) sp.edit().putLong(KEY_ID, id).apply();
        return id;
    }

    /**
     * Draws the launcher icon onto a 160 by 160 ARGB bitmap; a missing drawable or any error
     * returns null, and the channel is then built without a logo.
     */
    private static Bitmap logo(Context ctx) {
        try {
            Drawable d = ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher);
            if (d == null) return null;
            Bitmap bm = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bm);
            d.setBounds(0, 0, 160, 160); d.draw(cv);
            return bm;
        } catch (Throwable t) { return null; }
    }

    /**
     * Sends the WebView cookies stored for BASE, so the request carries the same session as the
     * in-app web content. Connect and read timeouts are 15 and 30 seconds. Network and JSON errors
     * are thrown and end up as retry in doWork.
     */
    private static JSONObject fetch() throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(BASE + "/api/tv/channel").openConnection();
        h.setConnectTimeout(15000); h.setReadTimeout(30000);
        h.setRequestProperty("User-Agent", "TikaaTV/Android TikaaApp/Android");
        h.setRequestProperty("Accept", "application/json");
        try { // کوکی نشست WebView
            String ck = CookieManager.getInstance().getCookie(BASE);
            if (ck != null && !ck.isEmpty()) h.setRequestProperty("Cookie", ck);
        } catch (Throwable ignored) {}
        // disconnect runs in finally, so the connection is released both on a non-200 return and
        // after reading.
        try {
            if (h.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream is = h.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Reads until read returns zero or less, then decodes the whole body as UTF-8
                // before parsing.
                byte[] buf = new byte[8192]; int read;
                while ((read = is.read(buf)) > 0) bo.write(buf, 0, read);
                return new JSONObject(bo.toString("UTF-8"));
            }
        } finally { h.disconnect(); }
    }
}
