/*
 * Shows a portal page in a full-screen WebView with JavaScript on: the page in the launching
 * Intent's data URI, or ChannelWorker.BASE plus /tv when the Intent carries none.
 */
package ir.melvivel.tv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** صفحهٔ پورتال را در WebView نشان می‌دهد: آدرس Intent، یا صفحه /tv. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView, so the session cookie stays with the app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        Uri data = getIntent().getData();
        // Program intents bring their track page here; a plain launch has null data.
        web.loadUrl(data != null ? data.toString() : ChannelWorker.BASE + "/tv");
    }
}
