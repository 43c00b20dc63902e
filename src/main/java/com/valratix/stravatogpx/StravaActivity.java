package com.valratix.stravatogpx;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the GPX of a Strava activity, segment or route and hands it to other apps. From
 * StravaBrowser it fetches the track as the logged-in user and saves it as files
 * gpxdata/<webtitle>.gpx; from BrowserActivity it takes a downloaded GPX file as the intent's data.
 */
public class StravaActivity extends AppCompatActivity {

    String source, sourcetype, webTitle, cookie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A GPX that was already downloaded comes as the intent's data. Its path is shared as is:
        // no extras are read and nothing is fetched.
        if (intent.getData() != null) {
            GarminExporter.sendFile(this, new File(intent.getData().getPath()), "application/gpx+xml");
            return;
        }
        source = intent.getStringExtra("source");
        sourcetype = intent.getStringExtra("sourcetype");
        webTitle = intent.getStringExtra("webtitle");
        cookie = intent.getStringExtra("cookie");
        // The fetch runs off the main thread, because Android forbids network calls there. The
        // toast and the share go back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = saveGPX();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure in saveGPX ends here as null, whether HTTP, JSON or file.
                        if (file == null) {
                            Toast.makeText(getApplicationContext(), R.string.nopublicinfo, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            GarminExporter.sendFile(StravaActivity.this, file, "application/gpx+xml");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Routes and the user's own activities have an export link that answers the GPX itself; other
     * activities and segments answer their latlng and altitude streams as JSON, written here as a
     * GPX 1.1 track. Returns null when the request fails or the answer holds no points.
     */
    File saveGPX() {
        try {
            String gpx;
            // A missing sourcetype throws NullPointerException, which the catch turns into null.
            // Any other unknown value takes the activity-streams path.
            if (sourcetype.equals("StravaRoute") || sourcetype.equals("StravaOwnActivity")) {
                gpx = fetch(source + "/export_gpx");
                // An answer with a 200 status but no track or route point, such as an HTML page,
                // is not saved.
                if (!gpx.contains("<trkpt") && !gpx.contains("<rtept")) return null;
            } else {
                String streams;
                if (sourcetype.equals("StravaSegment")) {
                    // For example, .../segments/5 becomes
                    // .../stream/segments/5?streams[]=latlng&streams[]=altitude.
                    streams = fetch(source.replace("/segments/", "/stream/segments/") + "?streams[]=latlng&streams[]=altitude");
                } else {
                    streams = fetch(source + "/streams?stream_types[]=latlng&stream_types[]=altitude");
                }
                gpx = streamsToGPX(new JSONObject(streams));
            }
            File gpxdataDir = new File(getFilesDir(), "gpxdata");
            gpxdataDir.mkdirs();
            // A later export with the same web title overwrites this file.
            File file = new File(gpxdataDir, webTitle + ".gpx");
            try (FileWriter fw = new FileWriter(file)) {
                fw.write(gpx);
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    private String streamsToGPX(JSONObject streams) throws Exception {
        JSONArray latlng = streams.getJSONArray("latlng");
        JSONArray altitude = streams.optJSONArray("altitude");
        // An empty latlng array ends here. A missing "latlng" key has already thrown
        // JSONException.
        if (latlng.length() == 0) throw new IOException("No points");
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"" + BuildConfig.APPLICATION_ID + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<trk><name>" + webTitle + "</name><trkseg>\n");
        for (int i = 0; i < latlng.length(); i++) {
            JSONArray point = latlng.getJSONArray(i);
            // Doubles print through Double.toString, so 41.5 stays "41.5" and 2.0 prints as "2.0".
            gpx.append("<trkpt lat=\"").append(point.getDouble(0)).append("\" lon=\"").append(point.getDouble(1)).append("\">");
            // Altitude is optional. With 2 points and altitude [1.0], only the first point gets an
            // <ele>.
            if (altitude != null && i < altitude.length()) gpx.append("<ele>").append(altitude.getDouble(i)).append("</ele>");
            gpx.append("</trkpt>\n");
        }
        return gpx.append("</trkseg></trk>\n</gpx>\n").toString();
    }

    /** GETs the URL with the user's cookies and returns the body; any answer but 200 throws. */
    private String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The Cookie header is sent only when the intent carried one.
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String readText(InputStream in) throws IOException {
        // Takes ownership of the stream and closes it even when reading fails.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            // Always decoded as UTF-8, whatever charset the answer declares.
            return out.toString("UTF-8");
        }
    }
}
