/*
 * Tests that OpenShare turns whatever arrives, whether shared text, another type of share or a
 * viewed link, into a URL for StravaBrowser. browserUrl runs OpenShare, checks that it finished
 * and started StravaBrowser, and returns the "url" extra, so each test compares only that string.
 */
package com.valratix.stravatogpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 4: links shared or opened from other apps reach StravaBrowser. */
@RunWith(RobolectricTestRunner.class)
public class OpenShareTest {

    static String browserUrl(Intent intent) {
        OpenShare openShare = Robolectric.buildActivity(OpenShare.class, intent).setup().get();
        assertTrue(openShare.isFinishing());
        Intent browser = shadowOf(openShare).getNextStartedActivity();
        assertEquals(StravaBrowser.class.getName(), browser.getComponent().getClassName());
        return browser.getStringExtra("url");
    }

    static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedSegmentLinkOpensInTheBrowser() {
        // Only the link is taken out of the shared text, and the words around it are dropped.
        assertEquals("https://www.strava.com/segments/123",
                browserUrl(sendText("Look at this segment https://www.strava.com/segments/123 on Strava")));
    }

    @Test
    public void wrongOrMissingTextOpensTheDashboard() {
        // Text with no link falls back to the dashboard and shows the receivedincorrect toast. A
        // share that is not text also opens the dashboard.
        assertEquals("https://www.strava.com/dashboard", browserUrl(sendText("no link here")));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.receivedincorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.strava.com/dashboard", browserUrl(new Intent(Intent.ACTION_SEND).setType("image/png")));
    }

    @Test
    public void viewedLinksLoseTheirQueryAndAppLinksGoThroughTheResolver() {
        // A viewed activity link loses its query string, here "?share_sig=x".
        assertEquals("https://www.strava.com/activities/9",
                browserUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/activities/9?share_sig=x"))));
        // A strava.app.link address is not opened directly but passed whole as the dl parameter of
        // the resolver URL.
        assertEquals("https://deeplink.example/cgi-bin/dl.php?dl=https://strava.app.link/abc",
                browserUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("https://strava.app.link/abc"))));
    }
}
