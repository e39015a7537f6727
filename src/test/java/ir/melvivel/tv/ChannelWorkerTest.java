/*
 * Runs ChannelWorker against the in-memory TvProvider registered at TvContract.AUTHORITY, while a
 * MockWebServer poses as an HTTPS proxy so requests for tv-portal.example land locally under a
 * certificate the test trusts. Each refresh queues a CONNECT answer and then the portal's JSON,
 * runs doWork on the calling thread and returns its Result. The tests then read the channel row,
 * its logo, its preview programs and the channel id kept in SharedPreferences, covering
 * publishing, reuse and recreation of the channel, and retry or no-op answers.
 */
package ir.melvivel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import com.android.providers.tv.TvProvider;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChannelWorker against the TV provider stand-in, with the portal served through a local proxy. */
@RunWith(RobolectricTestRunner.class)
public class ChannelWorkerTest {
    /**
     * refresh turns the single quotes into double quotes. Item 12 links to another host and item
     * 13 has an http poster; the tests expect both dropped, leaving 11 and 14 in that order. Item
     * 14's empty label gives a description of just Bo, where item 11 gives Ava · Lbl.
     */
    private static final String ITEMS = "{'ok':true,'name':'Tikaa','description':'New tracks','items':["
            + "{'id':11,'url':'https://tv-portal.example/t/1','img':'https://img.example/1.jpg',"
            + "'title':'One','artist':'Ava','label':'Lbl'},"
            + "{'id':12,'url':'https://elsewhere.example/t/2','img':'https://img.example/2.jpg'},"
            + "{'id':13,'url':'https://tv-portal.example/t/3','img':'http://img.example/3.jpg'},"
            + "{'id':14,'url':'https://tv-portal.example/t/4','img':'https://img.example/4.jpg',"
            + "'title':'Four','artist':'Bo','label':''}]}";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = ctx.getContentResolver();
    private final MockWebServer server = new MockWebServer();
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before public void setUp() throws Exception {
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("tv-portal.example").build();
        // The second argument makes the server a tunnelling proxy: it answers a CONNECT in plain
        // HTTP, then starts TLS with the tv-portal.example certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.start();
        // These JVM-wide properties route every HttpsURLConnection through the server as its
        // proxy, so the fake host is never resolved locally.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // The default factory trusts only the held certificate, so the handshake inside the tunnel
        // succeeds; tearDown restores the saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    }

    @After public void tearDown() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.shutdown();
    }

    /** Serves one portal answer, behind the proxy's CONNECT on a fresh connection, and runs the worker. */
    private Result refresh(int code, String body) throws Exception {
        // Answers the CONNECT, then switches the socket to TLS.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        // Disconnecting after the answer stops the client from reusing the tunnel, so each refresh
        // opens a new connection that consumes its own CONNECT response.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body.replace('\'', '"'))
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        // Runnable::run keeps the work on the test thread, and calling doWork directly gives a
        // Result to compare.
        return TestWorkerBuilder.from(ctx, ChannelWorker.class, Runnable::run)
                .build().doWork();
    }

    private Cursor query(Uri uri) {
        return resolver.query(uri, null, null, null, null);
    }

    private String text(Cursor c, String column) { return c.getString(c.getColumnIndexOrThrow(column)); }

    /**
     * The channel id stored under channel_id in the tikaa_channel preferences, or -1 when none is
     * stored.
     */
    private long storedId() { return ctx.getSharedPreferences("tikaa_channel", 0).getLong("channel_id", -1); }

    private int programs(long channel) {
        try (Cursor c = query(TvContract.buildPreviewProgramsUriForChannel(channel))) { return c.getCount(); }
    }

    @Test public void refreshPublishesChannelAndQualifyingTracksInOrder() throws Exception {
        // A cookie set for the portal's origin must reach the request as its Cookie header.
        CookieManager.getInstance().setCookie("https://tv-portal.example", "sid=abc");
        assertEquals(Result.success(), refresh(200, ITEMS));

        // The tunnel's CONNECT is recorded first; the portal request follows.
        server.takeRequest(); // CONNECT
        RecordedRequest get = server.takeRequest();
        assertEquals("/api/tv/channel", get.getPath());
        assertEquals("sid=abc", get.getHeader("Cookie"));
        assertEquals("TikaaTV/Android TikaaApp/Android", get.getHeader("User-Agent"));
        assertEquals("application/json", get.getHeader("Accept"));

        long id;
        try (Cursor c = query(Channels.CONTENT_URI)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(c.getColumnIndexOrThrow(Channels._ID));
            assertEquals("Tikaa", text(c, Channels.COLUMN_DISPLAY_NAME));
            assertEquals("New tracks", text(c, Channels.COLUMN_DESCRIPTION));
            Intent app = Intent.parseUri(text(c, Channels.COLUMN_APP_LINK_INTENT_URI), Intent.URI_INTENT_SCHEME);
            assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
            assertEquals("https://tv-portal.example/tv", app.getDataString());
        }
        assertEquals(id, storedId());
        // Reading at least one byte shows that a logo was written for the channel through the
        // provider's openFile.
        try (InputStream logo = resolver.openInputStream(TvContract.buildChannelLogoUri(id))) {
            assertTrue(logo.read() >= 0);
        }

        try (Cursor c = query(TvContract.buildPreviewProgramsUriForChannel(id))) {
            assertEquals(2, c.getCount());
            // Each row lists title, description, author, poster number and weight. With four
            // items, the weights 4 and 1 equal the item count minus the item's position, 0 and 3.
            // The provider id is the item id: 11 and 14.
            String[][] expected = {{"One", "Ava · Lbl", "Ava", "1", "4"}, {"Four", "Bo", "Bo", "4", "1"}};
            for (String[] e : expected) {
                c.moveToNext();
                assertEquals(e[0], text(c, PreviewPrograms.COLUMN_TITLE));
                assertEquals(e[1], text(c, PreviewPrograms.COLUMN_SHORT_DESCRIPTION));
                assertEquals(e[2], text(c, PreviewPrograms.COLUMN_AUTHOR));
                assertEquals("https://img.example/" + e[3] + ".jpg", text(c, PreviewPrograms.COLUMN_POSTER_ART_URI));
                assertEquals("1" + e[3], text(c, PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID));
                assertEquals(e[4], text(c, PreviewPrograms.COLUMN_WEIGHT));
                assertEquals(String.valueOf(PreviewPrograms.TYPE_TRACK), text(c, PreviewPrograms.COLUMN_TYPE));
                Intent open = Intent.parseUri(text(c, PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
                assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
                assertEquals(Intent.ACTION_VIEW, open.getAction());
                assertEquals("https://tv-portal.example/t/" + e[3], open.getDataString());
            }
        }
    }

    /**
     * A second refresh with the same items must reuse the channel and still show 2 programs, not
     * 4, so old programs do not pile up.
     */
    @Test public void refreshReusesStoredChannelUntilItIsGone() throws Exception {
        refresh(200, ITEMS);
        long first = storedId();
        refresh(200, ITEMS);
        assertEquals(first, storedId());
        assertEquals(2, programs(first));

        // Deleting the row leaves a stale id in the preferences; the worker must notice the
        // channel is gone and publish a new one, still only one in all.
        resolver.delete(TvContract.buildChannelUri(first), null, null);
        assertEquals(Result.success(), refresh(200, ITEMS));
        long second = storedId();
        assertNotEquals(first, second);
        try (Cursor c = query(Channels.CONTENT_URI)) { assertEquals(1, c.getCount()); }
        assertEquals(2, programs(second));
    }

    @Test public void failedAnswersRetryAndEmptyListLeavesChannelAlone() throws Exception {
        // An HTTP 500 and an answer with ok false both ask for a retry and create no channel.
        assertEquals(Result.retry(), refresh(500, ITEMS));
        assertEquals(Result.retry(), refresh(200, "{'ok':false,'items':[]}"));
        try (Cursor c = query(Channels.CONTENT_URI)) { assertEquals(0, c.getCount()); }

        assertEquals(Result.success(), refresh(200, ITEMS));
        long id = storedId();
        // An ok answer with no items succeeds but changes nothing: the same id, the same two
        // programs, and the name is not changed to Other.
        assertEquals(Result.success(), refresh(200, "{'ok':true,'name':'Other','items':[]}"));
        assertEquals(id, storedId());
        assertEquals(2, programs(id));
        try (Cursor c = query(TvContract.buildChannelUri(id))) {
            c.moveToFirst();
            assertEquals("Tikaa", text(c, Channels.COLUMN_DISPLAY_NAME));
        }
    }
}
