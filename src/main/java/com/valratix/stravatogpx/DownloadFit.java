/*
 * An activity that shows web pages in a WebView and handles the files they download. If the
 * launching intent asks for a login, the dashboard page loads first and the requested link follows
 * once it has finished loading. When a segment page finishes loading, its HTML is read, a time is
 * taken from it, and a picker with seconds lets the user change that time; the chosen time opens a
 * new instance of this activity on a fit download link. Downloads go through DownloadManager into
 * the public Downloads folder, and a completion receiver matches downloadId, hands fit files on
 * and finishes.
 */
package com.valratix.stravatogpx;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.TimePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class DownloadFit extends AppCompatActivity implements View.OnClickListener {

    private WebView mWebView;
    private ProgressBar spinner;
    private Button btid;
    private Button btgpx;
    private ImageButton bthome,btmyactivities,btsegment,btroute,btathlete;
    private LinearLayout botons;
    private TextView helptext;

    /**
     * Time parts of the picked or parsed time as text; ihores, iminuts and isegons hold the
     * numbers the picker opens with, and temps must set them before getTime runs.
     */
    String hores,minuts,segons;
    String timePR;
    String activityId="";
    /**
     * Taken from the "name" extra; the value "none" makes the name come from the page title
     * instead.
     */
    String segmentname=" ";
    /**
     * Path part of the last segment page loaded, used in the fit download link.
     */
    String segmentid="0";

    /**
     * Set when a download starts and read by onComplete when the download finishes.
     */
    String filepath;
    String urlfit;
    String stravatogpxlink;
    String mustlogin;
    String filetype;
    String contingutpagina;
    Integer ihores,iminuts,isegons;

    /**
     * False until the dashboard page has finished loading once when a login was requested.
     */
    boolean loged;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so only an error in the current load
     * triggers the reload in onPageFinished.
     */
    boolean errorOccurred = false;

    Intent myIntent;

    String webTitle="";
    /**
     * Id of the last enqueued download, compared against each completion broadcast.
     */
    long downloadId;



    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        // The permission request is asynchronous, and onCreate goes on without waiting for the
        // answer.
        isStoragePermissionGranted();

            mWebView = findViewById(R.id.activity_main_webview);
            spinner = findViewById(R.id.progressBar1);

            // The WebView stays hidden until the first page finishes loading.
            findViewById(R.id.bgpx).setVisibility(View.GONE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.activity_main_webview).setVisibility(View.GONE);

            WebSettings webSettings = mWebView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);

            webSettings.setUserAgentString("Strava to GPX app");
            String newUserAgent = webSettings.getUserAgentString().replace("; wv", "");
            webSettings.setUserAgentString(newUserAgent);

            // The "login" and "type" extras must be present, because equals is called on them here
            // and in the download listener.
            Intent intent = getIntent();
            stravatogpxlink = intent.getStringExtra("url");
            mustlogin = intent.getStringExtra("login");
            filetype = intent.getStringExtra("type");
            segmentname = intent.getStringExtra("name");

            // With "yes", images stay off while the dashboard loads; onPageFinished turns them on
            // and switches to the requested link.
            if (mustlogin.equals("yes")) {
                loged = false;
                mWebView.loadUrl("https://www.strava.com/dashboard");
                mWebView.getSettings().setLoadsImagesAutomatically(false);
            } else {
                loged = true;
                mWebView.loadUrl(stravatogpxlink);
                mWebView.getSettings().setLoadsImagesAutomatically(true);
            }

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.allowScanningByMediaScanner(); //add file to media scan queue
                // The pattern stops at minutes, so two downloads within the same minute get the
                // same file name.
                Calendar calendar = Calendar.getInstance();
                String pattern = "yyyyMMdd-HHmm";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String date =simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
                String filedownload="";

                if (filetype.equals("gpx")) {
                    filedownload="Segment-"+ date +".gpx";
                } else{
                    filedownload="Segment-"+ date +".fit";
                }
                String filepathapp = getFilesDir().toString();
                String filepathd= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filedownload;
                filepath=filepathd;

                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception ignore) {}

                // Any file already at that path is removed so the new download can take the name;
                // a failed delete is ignored.
                File deletefile = new File(filepathd);
                try {
                    deletefile.delete();
                } catch (Exception ignore) {}

                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filedownload); //create local path
                // A receiver is registered on every download start. onComplete unregisters it
                // once, when the completion broadcast of this download arrives.
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); //receive download
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // The id lets onComplete ignore completion broadcasts for other downloads.
                downloadId = dm.enqueue(req);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            // When offline, loading stops and a toast is shown; otherwise the WebView loads the
            // URL itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }else {
                    view.loadUrl(url);
                }
                return false;
           }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.bgpx).setVisibility(View.GONE);
                errorOccurred = false;
                if (!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }
            }

            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
                // The WebView's current URL is used, which can differ from the one passed in after
                // redirects.
                url = mWebView.getUrl();

                // Each script hides the first page element with exactly that class list.
                mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('container smartbanner-content pt-md pb-md affix-top')[0].style.display='none'; })()");
                mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('btn btn-default btn-mobile-menu')[0].style.display='none'; })()");
                // Login handoff: the first time the dashboard finishes loading, images are enabled
                // and the requested link replaces it.
                if (url.contains("https://www.strava.com/dashboard") && loged==false) {
                    loged=true;
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                    mWebView.loadUrl(stravatogpxlink);
                }else{
                    if (url.contains("https://www.strava.com/segments/")) {
                        segmentid=url.split(Pattern.quote("/"))[4];
                        // The callback gets the body HTML as a JSON-encoded string and runs after
                        // onPageFinished has returned.
                        mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {
                                contingutpagina =html;
                                if (segmentname.equals("none")) {
                                    // Takes the part of the title before the first "|". Characters
                                    // not allowed in file names become "-", so "A:B | x" gives
                                    // "A-B ", and any characters other than letters, numbers,
                                    // punctuation and separators are then removed.
                                    String[] nomsegment =mWebView.getTitle().split("\\|");
                                    segmentname=nomsegment[0].replaceAll("[;\\/:*?\"<>|&']", "-");
                                    segmentname = segmentname.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "");
                                    Toast.makeText(getApplicationContext(), segmentname, Toast.LENGTH_SHORT).show();
                                } else{
                                    Toast.makeText(getApplicationContext(), "Segmentname2: ", Toast.LENGTH_SHORT).show();
                                }
                                temps();
                            }
                        });
                    }
                }
                // After a site error the requested link is loaded again. This can repeat for as
                // long as such errors keep happening.
                if (errorOccurred) mWebView.loadUrl(stravatogpxlink);
                if (!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
                // Network-type errors stop loading. Any other error reloads the requested link and
                // sets errorOccurred.
                if (!isOnline() || errorCode==WebViewClient.ERROR_TIMEOUT || errorCode==WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || errorCode==WebViewClient.ERROR_CONNECT || errorCode==WebViewClient.ERROR_HOST_LOOKUP) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                } else {
                    mWebView.loadUrl(stravatogpxlink);
                    errorOccurred = true;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only while some network is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private boolean isStoragePermissionGranted() {
        // The runtime request applies only from API 23 through API 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)  {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            // Other downloads completing are not this activity's.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            // File URI of the path chosen in onDownloadStart.
            Uri data = Uri.fromFile(new File(filepath));

            if (filetype.equals("gpx")) {
                myIntent = new Intent(getApplicationContext(),StravaActivity.class);
                myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                myIntent.setDataAndType(data,"application/gpx+xml");
            } else{
                File file2 = new File(filepath);
                // A fit file is copied into app storage and passed to GarminExporter.
                readfileandsavetocachefit(file2);
            }

            // The receiver is unregistered and the activity finishes after the completion
            // broadcast of its own download.
            unregisterReceiver(onComplete);
            finish();
        }
    };


    /**
     * Shows the picker at the time parsed by temps. Setting a time builds the fit link from
     * segmentid and the zero-padded parts, so 5 becomes "05", then starts a new instance of this
     * activity with login "no" and type "fit". Any dismissal of the dialog finishes this activity.
     */
    private void getTime () {

        MyTimePickerDialog timePicker = new MyTimePickerDialog(DownloadFit.this, new MyTimePickerDialog.OnTimeSetListener() {


            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds) {

                hores = String.format(Locale.US, "%02d",hourOfDay);
                minuts = String.format(Locale.US, "%02d",minute);
                segons = String.format(Locale.US, "%02d",seconds);
                urlfit="https://fitservice.example/apps/stravatogpx/fitdownload.php?id=" + segmentid + "&h=" +hores+ "&m=" +minuts + "&s=" + segons ;

                myIntent = new Intent(getApplicationContext(), DownloadFit.class);
                myIntent.putExtra("url", urlfit);
                myIntent.putExtra("login", "no");
                myIntent.putExtra("type", "fit");
                myIntent.putExtra("name", segmentname);
                startActivity(myIntent);

            }
        }, ihores, iminuts,isegons, true);

        timePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        timePicker.show();

    }

    /**
     * Splits the HTML on "div" and uses the first piece that contains the effort class name. That
     * piece is split on "<" or ">", and the text after the first bracket is split on whitespace or
     * a backslash, returning the second token; a text of "PR 12:34" gives "12:34". "0:30:0" is
     * returned when no piece matches or the indexes are out of range.
     */
    private String searchPR(String contingutcodihtml) {

        String[] htmlcut = contingutcodihtml.split("div");

        String linia = "0:30:0";

        for (String s : htmlcut) {
            if (s.contains("AvatarWithDataRow--call-out-effort")) {
                try {
                    String[] linies = s.split("\\<|\\>");
                    String[] multi = linies[1].split("\\s|\\\\");
                    return multi[1];
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    return "0:30:0";
                }
            }
        }
        return linia;
    }

     /**
      * Three parts are hours, minutes and seconds, so "1:02:03" gives 1, 2 and 3. Otherwise the
      * first two parts are minutes and seconds with hours 0, so "12:34" gives 0, 12 and 34. A
      * single part or a non-numeric part throws and falls back to 0:30:0. The picker opens in
      * every case.
      */
     void temps () {

        timePR = searchPR(contingutpagina);
         try{
            if (timePR.split(":").length==3) {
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
        }catch(Exception e) {
            ihores = 0;
            iminuts = 30;
            isegons = 0;
        }
        getTime();
    }

    /**
     * The copy is named after the segment, or after a minute-resolution timestamp when the name is
     * "none". It goes into a "gpxdata" folder under the app's files directory and is passed on as
     * a file URI string; a folder that can't be made, or any exception, shows the saving error
     * toast.
     */
    public void readfileandsavetocachefit(File file) {
        String filename2;

        try {
            String date = "";
            String pattern = "";
            if (segmentname.equals("none")) {
                Calendar calendar = Calendar.getInstance();
                pattern = "yyyyMMdd-HHmm";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                date =simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
                filename2 = "Segment-"+ date +".fit";
            } else {
                filename2 = segmentname + ".fit";
            }

            File gpxdataDir = new File(DownloadFit.this.getFilesDir(), "gpxdata");
            if (!gpxdataDir.exists())
            {
                gpxdataDir.mkdirs();
            }
            if(!gpxdataDir.exists()) {
                Toast.makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
            } else {
                File file2 = getFileDownload(gpxdataDir, filename2);
                copyFile(file, file2);
                Intent myIntent = new Intent(this, GarminExporter.class);
                myIntent.putExtra("filepath", file2.toURI().toString());
                startActivity(myIntent);

            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
        }
    }
    private File getFileDownload(File gpxdataDir, String filename) {
        return new File(gpxdataDir, filename);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the destination is truncated first, and
     * both streams are closed by try-with-resources even when an IOException is thrown.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        try (InputStream is = new FileInputStream(sourceFile);
             OutputStream os = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }
}
