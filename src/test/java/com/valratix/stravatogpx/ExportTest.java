/*
 * Robolectric tests that run the export screens from start to finish. A local HttpServer answers
 * in place of the website, and each activity is built and its main looper pumped until it
 * finishes. The chooser intent it starts is then unpacked and the shared file read back through
 * its content uri. Before each test the FileProvider cache is cleared, and after each test the
 * server is stopped. The fields server and cookieSeen are shared between serve and the tests.
 */
package com.valratix.stravatogpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Jobs 6, 9, 11 and 12: GPX and FIT files made or downloaded, then handed to other apps. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Set by serve. A test that serves twice must stop the first server by hand, because serve
     * overwrites this field.
     */
    HttpServer server;
    /**
     * Holds the Cookie header of the latest request, or null when that request sent none.
     */
    String cookieSeen;

    /** A local server standing in for the site: answers path with status and body. */
    String serve(String path, int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookieSeen = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // Compares the whole request URI, query included, with the one expected path. Any
            // other request gets 404 with the same body, which is how a wrong URL shows up as a
            // failed fetch.
            boolean found = exchange.getRequestURI().toString().equals(path);
            exchange.sendResponseHeaders(found ? status : 404, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUpStorage() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test here has a data folder of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection is the only way to clear it. Without clearing it, a
        // root cached by an earlier test would point at that test's data folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // As on a device, the public Download folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Up to 500 rounds of a 20 ms sleep followed by a looper idle, about ten seconds in all. The
     * idle runs what a background thread posted with runOnUiThread, such as the result of
     * StravaActivity's fetch. The assertion fails if the activity never finishes.
     */
    static <T extends Activity> T runUntilFinished(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** The file that the chooser hands on, read back through its content uri. */
    static String sharedText(Activity activity, String type) throws IOException {
        // sendFile wraps the ACTION_SEND intent in a chooser, so the share intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content scheme shows that the file went through FileProvider and not as a plain file
        // uri.
        assertEquals("content", uri.getScheme());
        return StravaActivity.readText(activity.getContentResolver().openInputStream(uri));
    }

    /**
     * The webtitle "Morning Ride" becomes both the saved file name "Morning Ride.gpx" and the
     * track's name element, and the cookie is checked through cookieSeen.
     */
    static Intent gpxOf(String source, String sourcetype) {
        return new Intent().putExtra("source", source).putExtra("sourcetype", sourcetype)
                .putExtra("webtitle", "Morning Ride").putExtra("cookie", "session=abc").putExtra("launched", "browser");
    }

    /**
     * The same folder that saveGPX writes to, getFilesDir()/gpxdata.
     */
    static File gpxdata(String name) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpxdata"), name);
    }

    @Test
    public void activityStreamsBecomeAGpxTrackThatIsShared() throws Exception {
        // A plain activity is fetched at source +
        // "/streams?stream_types[]=latlng&stream_types[]=altitude", so this is the one path the
        // server answers with 200.
        String site = serve("/activities/9/streams?stream_types[]=latlng&stream_types[]=altitude", 200,
                "{\"latlng\":[[41.5,2.25],[41.6,2.5]],\"altitude\":[100.0,120.5]}");
        StravaActivity activity = runUntilFinished(StravaActivity.class, gpxOf(site + "/activities/9", "StravaActivity"));
        String gpx = sharedText(activity, "application/gpx+xml");
        assertEquals("session=abc", cookieSeen);
        assertTrue(gpx.contains("<name>Morning Ride</name>"));
        // Doubles are appended as Java prints them: 41.5 stays "41.5" and 100.0 becomes "100.0".
        // Altitude index 0 pairs with latlng point 0.
        assertTrue(gpx.contains("<trkpt lat=\"41.5\" lon=\"2.25\"><ele>100.0</ele></trkpt>"));
        assertTrue(gpx.contains("<trkpt lat=\"41.6\" lon=\"2.5\"><ele>120.5</ele></trkpt>"));
        // The shared file and the one saved in gpxdata must hold the same text.
        assertEquals(gpx, StravaActivity.readText(new java.io.FileInputStream(gpxdata("Morning Ride.gpx"))));
    }

    @Test
    public void segmentStreamsAndRouteExportsAreAskedAtTheirOwnPaths() throws Exception {
        // "/segments/5" is rewritten to "/stream/segments/5" with the streams[] query. There is no
        // altitude key here, so the point gets no ele element.
        String site = serve("/stream/segments/5?streams[]=latlng&streams[]=altitude", 200, "{\"latlng\":[[1.0,2.0]]}");
        String gpx = sharedText(runUntilFinished(StravaActivity.class, gpxOf(site + "/segments/5", "StravaSegment")), "application/gpx+xml");
        assertTrue(gpx.contains("<trkpt lat=\"1.0\" lon=\"2.0\"></trkpt>"));
        stopServer();

        // A route goes to source + "/export_gpx" and is passed on unchanged, because it already
        // contains "<trkpt".
        String route = "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg></trk></gpx>";
        site = serve("/routes/3/export_gpx", 200, route);
        assertEquals(route, sharedText(runUntilFinished(StravaActivity.class, gpxOf(site + "/routes/3", "StravaRoute")), "application/gpx+xml"));
    }

    @Test
    public void privateOrEmptyTracksShowTheMessageAndSaveNothing() throws Exception {
        // An answer without "latlng" makes getJSONArray throw, so saveGPX returns null and the
        // nopublicinfo toast is shown.
        String site = serve("/activities/9/streams?stream_types[]=latlng&stream_types[]=altitude", 200, "{\"altitude\":[1.0]}");
        StravaActivity activity = runUntilFinished(StravaActivity.class, gpxOf(site + "/activities/9", "StravaActivity"));
        assertEquals(activity.getString(R.string.nopublicinfo), ShadowToast.getTextOfLatestToast());
        // A null next started activity means no chooser was opened.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // /activities/10 does not match the served path, so the 404 makes fetch throw and the same
        // message appears. Neither run leaves a file behind.
        runUntilFinished(StravaActivity.class, gpxOf(site + "/activities/10", "StravaActivity"));
        assertEquals(activity.getString(R.string.nopublicinfo), ShadowToast.getTextOfLatestToast());
        assertFalse(gpxdata("Morning Ride.gpx").exists());
    }

    /** The WebView starts a download; the test puts the file where it goes and DownloadManager says it is done. */
    static void download(Activity activity, String url, String content) throws IOException {
        // The download listener is taken from the WebView's shadow and fired as if the page had
        // started a download.
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        // Takes the newest request, at index count minus one. The completion broadcast later
        // carries that same index as the download id.
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        Uri destination = shadowOf(request).getDestination();
        File file = new File(destination.getPath());
        // Writes the content at the request's destination, standing in for the download manager's
        // work.
        file.getParentFile().mkdirs();
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(content);
        }
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) shadowOf(dm).getRequestCount() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        // After the completion broadcast is handled, the activity is expected to have moved on and
        // finished.
        assertTrue(activity.isFinishing());
    }

    static Intent converter(String url, String type) {
        // "name" decides the saved file name, as the next test checks with "Col de Pal.fit".
        return new Intent().putExtra("url", url).putExtra("login", "no").putExtra("type", type).putExtra("name", "Col de Pal");
    }

    @Test
    public void downloadFitCopiesTheFitToGpxdataAndSendsItOn() throws Exception {
        String fitUrl = "https://fitservice.example/apps/stravatogpx/fitdownload.php?id=77&h=00&m=09&s=30";
        DownloadFit downloadFit = Robolectric.buildActivity(DownloadFit.class, converter(fitUrl, "fit")).setup().get();
        download(downloadFit, fitUrl, "FIT DATA");
        Intent exporter = shadowOf(downloadFit).getNextStartedActivity();
        assertEquals(GarminExporter.class.getName(), exporter.getComponent().getClassName());
        // The filepath extra is the File.toURI string, so the space in the name is encoded, and
        // GarminExporter turns it back with URI.create.
        assertEquals(gpxdata("Col de Pal.fit").toURI().toString(), exporter.getStringExtra("filepath"));
        assertEquals("FIT DATA", sharedText(runUntilFinished(GarminExporter.class, exporter), "application/vnd.ant.fit"));
    }

    @Test
    public void downloadFitOnASegmentPageNamesItAfterTheTitleAndReopensOnTheFitUrl() {
        DownloadFit downloadFit = Robolectric.buildActivity(DownloadFit.class,
                converter(StravaBrowserTest.SEGMENT, "fit").putExtra("name", "none")).setup().get();
        WebView webView = downloadFit.findViewById(R.id.activity_main_webview);
        // StravaBrowserTest's helpers end the page load and then hand over the page HTML, which
        // carries a PR of 12:34.
        StravaBrowserTest.finishPage(webView, StravaBrowserTest.SEGMENT);
        StravaBrowserTest.giveHtml(webView, StravaBrowserTest.pr("12:34"));
        HomeTest.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent fit = shadowOf(downloadFit).getNextStartedActivity();
        assertEquals(DownloadFit.class.getName(), fit.getComponent().getClassName());
        // A PR of 12:34 gives h=00&m=12&s=34, each field padded to two digits with zero hours.
        assertTrue(fit.getStringExtra("url").endsWith("fitdownload.php?id=456&h=00&m=12&s=34"));
        assertEquals("https---www.strava.com-segments-456", fit.getStringExtra("name"));
        assertTrue(downloadFit.isFinishing());
    }

    @Test
    public void converterDownloadsEndInGarminExporterOrStravaActivity() throws Exception {
        String link = "https://fitservice.example/reptessoler/bsegment.php?h=00&m=30&s=00";
        BrowserActivity fitBrowser = Robolectric.buildActivity(BrowserActivity.class, converter(link, "fit")).setup().get();
        // The WebView loads the link it was given as the "url" extra.
        assertEquals(link, ((WebView) fitBrowser.findViewById(R.id.activity_main_webview)).getUrl());
        download(fitBrowser, link + "&go=1", "FIT BYTES");
        Intent exporter = shadowOf(fitBrowser).getNextStartedActivity();
        assertEquals(GarminExporter.class.getName(), exporter.getComponent().getClassName());
        assertTrue(exporter.getStringExtra("filepath").matches("file:///.*/Roca-\\d{8}-\\d{4}\\.fit"));
        assertEquals("FIT BYTES", sharedText(runUntilFinished(GarminExporter.class, exporter), "application/vnd.ant.fit"));

        BrowserActivity gpxBrowser = Robolectric.buildActivity(BrowserActivity.class, converter(link, "gpx")).setup().get();
        download(gpxBrowser, link + "&gpx=1", "<gpx/>");
        Intent gpx = shadowOf(gpxBrowser).getNextStartedActivity();
        // The GPX download reaches StravaActivity as intent data, and StravaActivity's onCreate
        // shares it straight away without fetching anything.
        assertEquals(StravaActivity.class.getName(), gpx.getComponent().getClassName());
        assertEquals("application/gpx+xml", gpx.getType());
        assertEquals("<gpx/>", sharedText(runUntilFinished(StravaActivity.class, gpx), "application/gpx+xml"));
    }

    @Test
    public void converterSegmentPageReopensOnTheFitUrlAtThePr() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, converter(StravaBrowserTest.SEGMENT, "fit")).setup().get();
        WebView webView = browser.findViewById(R.id.activity_main_webview);
        StravaBrowserTest.finishPage(webView, StravaBrowserTest.SEGMENT);
        // The button is pressed before any page source exists. After both dialogs are confirmed,
        // the new URL keeps the link's default of 00:30:00.
        browser.findViewById(R.id.bgpx).performClick(); // before the page source has come
        HomeTest.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        HomeTest.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(browser).getNextStartedActivity().getStringExtra("url").endsWith("&h=00&m=30&s=00"));
        // Once the HTML brings a PR of 1:02:03, the same steps reopen BrowserActivity at
        // h=01&m=02&s=03.
        StravaBrowserTest.giveHtml(webView, StravaBrowserTest.pr("1:02:03"));
        browser.findViewById(R.id.bgpx).performClick();
        HomeTest.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        HomeTest.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent fit = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), fit.getComponent().getClassName());
        assertTrue(fit.getStringExtra("url").endsWith("fitdownload.php?id=456&h=01&m=02&s=03"));
    }

    @Test
    public void garminExporterWithAMissingFileShowsTheError() throws Exception {
        GarminExporter exporter = runUntilFinished(GarminExporter.class,
                new Intent().putExtra("filepath", gpxdata("gone.fit").toURI().toString()));
        assertEquals(exporter.getString(R.string.errorsaving), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(exporter).getNextStartedActivity());
    }
}
