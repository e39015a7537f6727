/*
 * Checks that MainActivity loads the page its Intent names, or the portal's /tv page when the
 * Intent has no data.
 */
package ir.melvivel.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Creates, starts and resumes the activity, takes the content frame's first child, which is
     * the WebView passed to setContentView, and returns the URL its shadow last loaded.
     */
    private static String loaded(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test public void opensTheIntentsPageOrTheTvPage() {
        String url = "https://tv-portal.example/track/7";
        assertEquals(url, loaded(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))));
        assertEquals("https://tv-portal.example/tv", loaded(
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
    }
}
