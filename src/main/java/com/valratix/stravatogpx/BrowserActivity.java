/*
 * Hosts a WebView that loads the converter URL from the "url" extra, either straight away or, when
 * the "login" extra is "yes", after a dashboard page that requires sign-in has loaded. Any
 * download the page starts is queued with the system DownloadManager under a timestamped name in
 * the public Downloads folder. A receiver matched on downloadId then passes the finished file to
 * StravaActivity for "gpx", or to GarminExporter otherwise, and closes this screen. On segment
 * pages a floating button reads a time from the captured page HTML, lets the user adjust it, and
 * starts a new instance of this activity that downloads a "fit" file for that segment and time.
 * The callbacks share their state through fields.
 */
package com.valratix.stravatogpx;

import android.Manifest.permission;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.TimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView helptext;
    private ImageButton btmyactivities, bthome, btathlete, btroute, btsegment;

    private Button btid, btgpx;
    private LinearLayout botons;
    private WebView mWebView;
    /**
     * contingutpagina is filled asynchronously in onPageFinished on segment pages only and read by
     * the floating button's handler. filetype comes from the "type" extra and picks both the file
     * extension and the screen that receives the finished download.
     */
    String timePR, contingutpagina, hores, minuts, segons, mustlogin, filetype, filepath;
    /**
     * Starting values for the time picker, taken from the time scraped from the page or, on any
     * failure, 0 hours, 30 minutes and 0 seconds.
     */
    Integer ihores, iminuts, isegons;
    /**
     * False only while the sign-in dashboard is still pending; it keeps the switch to the
     * converter link in onPageFinished from happening more than once.
     */
    boolean loged;
    Intent myIntent;
    private ProgressBar spinner;
    String stravatogpxlink;
    /**
     * Set when a load fails with an error that is not network-related, cleared at every page
     * start, and checked in onPageFinished to return to the converter link.
     */
    boolean errorOccurred = false;
    /**
     * segmentid keeps "0" until a segment page has loaded, and that value goes into the fit
     * download URL if the picker is reached without one.
     */
    String webTitle = "", activityId = "", segmentid = "0", urlfit;
    /**
     * Holds only the id of the most recent enqueue, so the receiver reacts to the last download
     * queued and ignores earlier ones.
     */
    long downloadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Asks for storage write access before any download can start; on API levels outside 23 to
        // 32 this requests nothing.
        isStoragePermissionGranted();
        mWebView = findViewById(R.id.activity_main_webview); // Initialize the Webview
        spinner = findViewById(R.id.progressBar1);
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserActivity.this.finish();
            }
        });

        FloatingActionButton bgpx = findViewById(R.id.bgpx);

        bgpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // searchPR returns "H:MM:SS" or "MM:SS" as scraped from the page; the split below
                // tells the two apart by counting colons. If the page source has not arrived yet,
                // contingutpagina is null and searchPR throws, which gives the fallback below.
                try {
                    timePR = BrowserActivity.this.searchPR(contingutpagina);
                    // For example, "1:02:03" splits into three parts and gives 1, 2 and 3, while
                    // "12:34" splits into two and gives 0, 12 and 34.
                    if (timePR.split(":").length == 3) {
                        hores = timePR.split(":")[0];
                        minuts = timePR.split(":")[1];
                        segons = timePR.split(":")[2];
                        ihores = Integer.parseInt(hores);
                        iminuts = Integer.parseInt(minuts);
                        isegons = Integer.parseInt(segons);
                    } else {
                        hores = "0";
                        minuts = timePR.split(":")[0];
                        segons = timePR.split(":")[1];
                        ihores = Integer.parseInt(hores);
                        iminuts = Integer.parseInt(minuts);
                        isegons = Integer.parseInt(segons);
                    }
                } catch (Exception e){
                    ihores=0;
                    iminuts=30;
                    isegons=0;
                }

                avisTime();
            }
        });

        // Hidden at start; onPageFinished shows it only once a segment page has loaded.
        bgpx.setVisibility(View.GONE);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // Enable Javascript
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        // Every request from this view sends this fixed user agent in place of the WebView
        // default.
        webSettings.setUserAgentString("Els Reptes del Dr. Roca");
        String newUA = webSettings.getUserAgentString().replace("; wv", "");
        webSettings.setUserAgentString(newUA);

        // Callers must supply all three extras; a missing "login" or "type" extra makes the equals
        // calls below throw a NullPointerException.
        stravatogpxlink = getIntent().getStringExtra("url");
        mustlogin = getIntent().getStringExtra("login");
        filetype = getIntent().getStringExtra("type");
        // Images stay off while the sign-in dashboard loads; onPageFinished turns them on when it
        // reaches the converter link.
        if (mustlogin.equals("yes")) {
            loged=false;
            mWebView.loadUrl("https://www.strava.com/dashboard"); // load the url on the webview
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        } else {
            loged=true;
            mWebView.loadUrl(stravatogpxlink); // load straightly the converter page
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        }

        mWebView.setDownloadListener(new DownloadListener()
        {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                Calendar c = Calendar.getInstance();
                // The pattern gives an eight-digit date, a hyphen and four digits of hour and
                // minute, so two downloads in the same minute get the same name.
                SimpleDateFormat df = new SimpleDateFormat( "yyyyMMdd-HHmm");
                String formattedDate = df.format(new Date(c.getTimeInMillis()));
                String fileName = "";
                if (filetype.equals("gpx")) {
                    fileName = "Roca-" + formattedDate + ".gpx";
                } else {
                    fileName = "Roca-" + formattedDate + ".fit";
                }
                // Stored in a field because the completion receiver reopens this path to build the
                // Uri it hands on.
                filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
                Toast.makeText(getApplicationContext(), filepath, Toast.LENGTH_LONG).show();
                try {
                    TimeUnit.SECONDS.sleep(1);
                }catch (Exception e) {}
                File fileshared = new File(filepath);
                try {
                    // Removes an earlier file at that path, such as one from a download in the
                    // same minute, so the new download can be written under exactly that name.
                    fileshared.delete();
                }catch (Exception e) {}
                Toast.makeText(getApplicationContext(), "Descarregant track : " + fileName,
                        Toast.LENGTH_SHORT).show();

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // A receiver is registered for each download and removed only after the broadcast
                // of the last one queued, so two downloads started in a row register it twice.
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Overwrites any earlier id, so only the broadcast for this download passes the
                // receiver's check.
                downloadId = dm.enqueue(request);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() { // create a webviewclient
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Offline navigations are stopped with a notice; online ones are loaded into this
                // same view, so links never leave the app.
                if (!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                } else {
                    view.loadUrl(url);
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

                // Hiding the button on every page start means it shows only while a segment page
                // is on screen.
                findViewById(R.id.bgpx).setVisibility(View.GONE);
                errorOccurred = false;
                if (!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
                String weburl = mWebView.getUrl();
                webTitle = mWebView.getTitle();
                // These two scripts hide page elements by class name; if an element is absent, the
                // [0] lookup fails inside the page's script and the app is not affected.
                mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('container smartbanner-content pt-md pb-md affix-top')[0].style.display='none'; })()");
                mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('btn btn-default btn-mobile-menu')[0].style.display='none'; })()");
              // The first time the dashboard finishes loading after sign-in, images are enabled
              // and the view moves on to the converter link.
              if (weburl.contains("https://www.strava.com/dashboard")&&(loged==false)) {
                    loged=true;
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                    mWebView.loadUrl(stravatogpxlink);
                } else if (weburl.contains("https://www.strava.com/segments/")) {
                    findViewById(R.id.bgpx).setVisibility(View.VISIBLE);
                    String[] segmentidsplit = weburl.split(Pattern.quote("/"));
                    segmentid = segmentidsplit[4];
                        // The result is delivered later as a JSON string literal, so quotes in the
                        // HTML arrive escaped with backslashes. Until it arrives, contingutpagina
                        // still holds null or an earlier page's HTML.
                        mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {

                            contingutpagina = html;    // has the page code
                            }
                        });
                }
                // A site error on the previous load sends the view back to the converter page once
                // it has finished.
                if (errorOccurred) {
                    mWebView.loadUrl(stravatogpxlink);
                }
                if (!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);

                // Connection-type failures only stop loading with a notice; any other error sends
                // the view back to the converter link and sets errorOccurred.
                if (!isOnline() || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT ||
                        errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                } else {
                    mWebView.loadUrl(stravatogpxlink);
                    errorOccurred = true; // errorOccurred es una variable Booleana
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) { // check if can go back
            mWebView.goBack(); // do the back
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private boolean isStoragePermissionGranted() {
        // Runtime permission requests exist from API 23 on, and this code asks for write access
        // only up to API 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT<=Build.VERSION_CODES.S_V2) {
            if (checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is not requested below API 23 or above API 32

            return true;
        }
    }

    /**
     * Fires on any completed download system-wide and goes on only for the one this activity
     * queued. It then hands filepath to the next screen and closes this activity.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            File fileshared = new File(filepath);
            Uri fileUri = Uri.fromFile(fileshared);

            // A GPX file goes to StravaActivity as the intent's data, with a read-permission flag
            // and the GPX type. Any other type goes to GarminExporter as a "filepath" string
            // extra.
            if (filetype.equals("gpx")) {
                myIntent = new Intent(getApplicationContext(), StravaActivity.class);
                myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                myIntent.setDataAndType(fileUri,"application/gpx+xml");
            } else {
                myIntent = new Intent(getApplicationContext(), GarminExporter.class);
                myIntent.putExtra("filepath", fileUri.toString());
            }

            startActivity(myIntent);
            // The receiver is removed only after the next screen has been started, and then this
            // activity closes.
            BrowserActivity.this.unregisterReceiver(onComplete);
            BrowserActivity.this.finish();
        }
    };

    /**
     * The dialog has only a positive button, so the time picker opens only after the user accepts
     * the notice.
     */
    void avisTime() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.messagetime)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getTime();
                    }
                })
                .show();

    }

    private void getTime() {
        MyTimePickerDialog.OnTimeSetListener timeSetListener = new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int second) {

                // Each field is padded to two digits, so 1 hour, 5 minutes and 7 seconds become
                // "01", "05" and "07" in the query string of urlfit.
                hores = String.format(Locale.US, "%02d", hourOfDay);
                minuts = String.format(Locale.US, "%02d", minute);
                segons = String.format(Locale.US, "%02d", second);
                urlfit = "https://tracks.example/apps/stravatogpx/fitdownload.php?id=" + segmentid + "&h=" + hores + "&m=" + minuts + "&s=" + segons;
                // The new instance has "login" set to "no" and "type" set to "fit", so it loads
                // urlfit directly and its finished download goes to GarminExporter. This activity
                // stays open beneath it.
                myIntent = new Intent(getApplicationContext(), BrowserActivity.class);
                myIntent.putExtra("url", urlfit);
                myIntent.putExtra("login", "no");
                myIntent.putExtra("type", "fit");
                startActivity(myIntent);
            }
        };
        MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(this, timeSetListener, ihores, iminuts, isegons, true);
        timePickerDialog.show();
    }
    /**
     * The page text is cut at every "div", and the first chunk carrying the effort class is used.
     * A chunk like class=\"...call-out-effort\">PR 1:02:03</ splits at < or > into the text "PR
     * 1:02:03", which splits at whitespace or a backslash so that index 1 gives "1:02:03". With no
     * matching chunk, or when parsing fails, the result is "0:30:0".
     */
    private String searchPR(String contingut) {
        String timePR = "0:30:0";
        String[] contingutdividit = contingut.split("div");
        for (String s : contingutdividit) {
            if (s.contains("AvatarWithDataRow--call-out-effort")) {
                try {
                    timePR = s.split("\\<|\\>")[1].split("\\s|\\\\")[1];
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    timePR = "0:30:0";
                }
                break;
            }
        }
        return timePR;
    }
}
