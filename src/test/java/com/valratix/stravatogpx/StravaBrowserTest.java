/*
 * Robolectric tests that act as StravaBrowser's WebView: nothing really loads, so each test
 * records a url with loadUrl, calls the client's onPageFinished by hand and then checks the url
 * the app loads next, which buttons show and which intents it starts. When the app asks the page
 * for its HTML through evaluateJavascript, giveHtml answers with a JSON-quoted string as a real
 * WebView would. CookieManager is a process-wide singleton, so a cookie set before opening the
 * browser is visible to the app. The static helpers return intents or activities so each test can
 * check the extras.
 */
package com.valratix.stravatogpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 8: browsing the site, and the GPX and FIT buttons on its pages. */
@RunWith(RobolectricTestRunner.class)
public class StravaBrowserTest {

    static final String DASHBOARD = "https://www.strava.com/dashboard";
    static final String ACTIVITY = "https://www.strava.com/activities/123";
    /**
     * The ids 123 and 456 reappear in the expected extras, as in the webtitle ending -123 and the
     * FIT url carrying id=456.
     */
    static final String SEGMENT = "https://www.strava.com/segments/456";

    /**
     * setup takes the activity through create, start and resume, so the WebView exists and the
     * app's first load has already been recorded when this returns.
     */
    static StravaBrowser open(String url) {
        return Robolectric.buildActivity(StravaBrowser.class, new Intent().putExtra("url", url)).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    /** The WebView's part: the page at url finishes loading. Returns the url the app loads next, or the page's. */
    static String finishPage(WebView webView, String url) {
        webView.loadUrl(url);
        // Calling the client directly stands in for a finished page load; the app reacts by
        // loading another url or injecting JavaScript.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Robolectric's getUrl reports the last loadUrl, so an injected javascript: url would hide
        // the page's url; reloading it keeps the return value the page's own.
        if (webView.getUrl().startsWith("javascript:")) {
            webView.loadUrl(url); // a real WebView keeps the page's url through javascript: loads
        }
        return webView.getUrl();
    }

    /** The WebView's part: the last evaluateJavascript asked for the page's HTML, which comes back JSON-quoted. */
    static void giveHtml(WebView webView, String html) {
        // The string must be quoted and escaped as JSON, e.g. "\"<div>Morning Ride</div>\"",
        // because the app receives it in that form.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(html);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void browsesFromTheDashboardToTheLinkAndRedirects() {
        StravaBrowser browser = open(ACTIVITY);
        WebView webView = webView(browser);
        // Opening a link loads the dashboard first; finishing the dashboard sends the app on to
        // the link, and finishing the link leaves it there.
        assertEquals(DASHBOARD, webView.getUrl());
        assertEquals(ACTIVITY, finishPage(webView, DASHBOARD));
        assertEquals(ACTIVITY, finishPage(webView, ACTIVITY));
        assertTrue(shown(browser, R.id.bgpx) && shown(browser, R.id.bfit) && shown(browser, R.id.bhome));

        // A search page is kept, but GPX hides and the help text plus segment button show.
        assertEquals("https://www.strava.com/athletes/search", finishPage(webView, "https://www.strava.com/athletes/search"));
        assertTrue(!shown(browser, R.id.bgpx) && shown(browser, R.id.helptext) && shown(browser, R.id.bsegment));
        assertEquals(browser.getString(R.string.helpmessage2), ((TextView) browser.findViewById(R.id.helptext)).getText().toString());

        // A new-route page is redirected to the route list, and the upload page goes back to the
        // dashboard with a dialog shown.
        assertEquals("https://www.strava.com/athlete/routes", finishPage(webView, "https://www.strava.com/routes/new"));
        assertEquals(DASHBOARD, finishPage(webView, "https://www.strava.com/upload/select"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A connection error is not retried; a site error goes back to the dashboard.
        webView.loadUrl(ACTIVITY);
        // ERROR_HOST_LOOKUP leaves the url alone, so finishing the page still yields ACTIVITY;
        // ERROR_UNSUPPORTED_SCHEME then moves to the dashboard.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", ACTIVITY);
        assertEquals(ACTIVITY, finishPage(webView, ACTIVITY));
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", ACTIVITY);
        assertEquals(DASHBOARD, webView.getUrl());

        browser.findViewById(R.id.bmyactivities).performClick();
        assertEquals("https://www.strava.com/athlete/training", webView.getUrl());
        browser.findViewById(R.id.bhome).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void gpxButtonStartsStravaActivityWithTheCookies() {
        CookieManager.getInstance().setCookie(ACTIVITY, "session=abc");
        StravaBrowser browser = open(DASHBOARD);
        WebView webView = webView(browser);
        finishPage(webView, ACTIVITY);
        browser.findViewById(R.id.bgpx).performClick();
        giveHtml(webView, "\"<div>Morning Ride</div>\"");
        Intent gpx = shadowOf(browser).getNextStartedActivity();
        assertEquals(StravaActivity.class.getName(), gpx.getComponent().getClassName());
        assertEquals(ACTIVITY, gpx.getStringExtra("source"));
        assertEquals("StravaActivity", gpx.getStringExtra("sourcetype"));
        assertEquals("browser", gpx.getStringExtra("launched"));
        assertEquals("https---www.strava.com-activities-123", gpx.getStringExtra("webtitle"));
        assertTrue(gpx.getStringExtra("cookie").contains("session=abc"));

        browser.findViewById(R.id.bgpx).performClick();
        giveHtml(webView, "\"<a href=\\\"/activities/123/export_original\\\">\"");
        // getNextStartedActivity consumed the first intent above, so this call returns the one
        // started by the second click.
        assertEquals("StravaOwnActivity", shadowOf(browser).getNextStartedActivity().getStringExtra("sourcetype"));
    }

    /** Opens a segment page, presses FIT, gives the page with that PR, and confirms the preset picker. */
    static Intent fitOfSegment(String prHtml) {
        StravaBrowser browser = open(DASHBOARD);
        WebView webView = webView(browser);
        finishPage(webView, SEGMENT);
        browser.findViewById(R.id.bfit).performClick();
        giveHtml(webView, prHtml);
        HomeTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        HomeTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        return shadowOf(browser).getNextStartedActivity();
    }

    static String pr(String time) {
        // Builds the PR call-out div the app reads, already JSON-quoted for giveHtml.
        return "\"<div class=\\\"AvatarWithDataRow--call-out-effort\\\">PR " + time + "</div>\"";
    }

    @Test
    public void fitButtonOnASegmentPresetsThePickerToThePr() {
        // Worked cases: "PR 4:07" gives h=00, m=04, s=07; "1:02:03" gives 01, 02, 03; "-" or a
        // page with no call-out falls back to 30 minutes.
        Intent fit = fitOfSegment(pr("4:07"));
        assertEquals(DownloadFit.class.getName(), fit.getComponent().getClassName());
        assertTrue(fit.getStringExtra("url").endsWith("fitdownload.php?id=456&h=00&m=04&s=07"));
        assertEquals("https---www.strava.com-segments-456", fit.getStringExtra("name"));
        assertEquals("fit", fit.getStringExtra("type"));

        assertTrue(fitOfSegment(pr("1:02:03")).getStringExtra("url").endsWith("&h=01&m=02&s=03"));
        assertTrue(fitOfSegment(pr("-")).getStringExtra("url").endsWith("&h=00&m=30&s=00"));
        assertTrue(fitOfSegment("\"<p>no effort</p>\"").getStringExtra("url").endsWith("&h=00&m=30&s=00"));
    }

    /**
     * Two efforts inside a segmentEfforts().reset script; the second has only name and segment_id,
     * so its length line reads "null - null - null".
     */
    static final String EFFORTS = "\"<script>pageView.segmentEfforts().reset({\\\"efforts\\\":["
            + "{\\\"name\\\":\\\"Col: Top?\\\",\\\"segment_id\\\":\\\"77\\\",\\\"distance\\\":\\\"2.1km\\\",\\\"elapsed_time\\\":\\\"9:30\\\",\\\"avg_speed\\\":\\\"13.3km/h\\\"},"
            + "{\\\"name\\\":\\\"Flat\\\",\\\"segment_id\\\":\\\"78\\\"}]}, { parse: true });</script>\"";

    static Activity listSegments(String html) {
        StravaBrowser browser = open(DASHBOARD);
        WebView webView = webView(browser);
        finishPage(webView, ACTIVITY);
        // The HTML is given before FIT is pressed, so the evaluateJavascript call being answered
        // is the one the app made when the activity page finished.
        giveHtml(webView, html);
        browser.findViewById(R.id.bfit).performClick();
        Intent list = shadowOf(browser).getNextStartedActivity();
        assertEquals(ListSegments.class.getName(), list.getComponent().getClassName());
        return Robolectric.buildActivity(ListSegments.class, list).setup().get();
    }

    @Test
    public void fitButtonOnAnActivityListsItsSegmentsAndATapOpensOne() {
        Activity list = listSegments(EFFORTS);
        RecyclerView recyclerView = list.findViewById(R.id.recyclerview);
        // A zero spec is UNSPECIFIED; the layout that follows makes the RecyclerView bind and
        // attach its cards, without which getChildAt finds nothing.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 2000);
        assertEquals(2, recyclerView.getAdapter().getItemCount());
        View card = recyclerView.getChildAt(0);
        assertEquals("Col: Top?", ((TextView) card.findViewById(R.id.TextViewCard)).getText().toString());
        // The length line joins elapsed_time, distance and avg_speed with " - ".
        assertEquals("9:30 - 2.1km - 13.3km/h", ((TextView) card.findViewById(R.id.Length)).getText().toString());
        assertEquals("null - null - null", ((TextView) recyclerView.getChildAt(1).findViewById(R.id.Length)).getText().toString());

        card.performClick();
        Intent fit = shadowOf(list).getNextStartedActivity();
        assertEquals(DownloadFit.class.getName(), fit.getComponent().getClassName());
        // The segment url is built from segment_id 77, and the name "Col: Top?" becomes "Col-
        // Top-" because ':' and '?' each turn into '-'.
        assertEquals("https://www.strava.com/segments/77", fit.getStringExtra("url"));
        assertEquals("Col- Top-", fit.getStringExtra("name"));
        assertEquals("no", fit.getStringExtra("login"));
    }

    @Test
    public void anActivityWithoutEffortsListsNothing() {
        Activity list = listSegments("\"<p>no segments</p>\"");
        // With no efforts in the HTML the list activity finishes at once and shows the nosegments
        // toast.
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.nosegments), ShadowToast.getTextOfLatestToast());
    }
}
