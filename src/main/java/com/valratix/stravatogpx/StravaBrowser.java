/*
 * Hosts a WebView that browses the Strava website and lets the user export the activity, segment
 * or route on screen. onCreate loads the dashboard first unless the incoming "url" extra already
 * is the dashboard. The WebViewClient then opens the requested link once the dashboard has
 * finished. onPageFinished picks which buttons to show from the current URL and scrapes the page
 * HTML through evaluateJavascript to fill userid (kept in SharedPreferences) and segmentstxt.
 * onClick navigates the WebView, passes the URL and cookies to StravaActivity, writes segment text
 * to cache for ListSegments, or reads a PR time and builds a download request for DownloadFit.
 * Fields such as loged, deeplink, routenologin, errorOccurred and webTitle carry state between
 * these callbacks.
 */
package com.valratix.stravatogpx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.explorestack.consent.ConsentManager;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.TimePicker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StravaBrowser extends AppCompatActivity implements View.OnClickListener {

    /**
     * The single WebView that every navigation, HTML scrape and JavaScript injection in this
     * activity goes through.
     */
    private WebView mWebView;
    private com.google.android.gms.ads.AdView mAdView;
    private ProgressBar spinner;
    Intent myIntent;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Cleared in onPageStarted and set in the site-error branch of onReceivedError; onPageFinished
     * reads it to send an error page back to the dashboard.
     */
    boolean errorOccurred = false;
    private Button btgpx, btid;
    private ImageButton btfit, bthome, btathlete, btsegment, btmyactivities,btroute;
    private LinearLayout botons;
    private TextView helptext;
    /**
     * False until a page whose URL contains the dashboard address has finished; onPageFinished
     * then sets it and loads the requested link exactly once.
     */
    boolean loged;
    /**
     * Title of the last finished page; shareGPX and getTime rewrite it in place to use it as a
     * name for the export.
     */
    String webTitle = "";
    String activityId = "";
    /**
     * The PR time as text and its hour, minute and second parts, filled when the FIT button is
     * tapped on a segment page; urlfit is the download address built in getTime.
     */
    String contingutpagina, timePR, hores, minuts, segons, urlfit;
    /**
     * Initial hour, minute and second for the time picker; the FIT button callback always sets all
     * three, from the PR time or to 0:30:0, before avisTime runs.
     */
    Integer ihores, iminuts, isegons;
    /**
     * Set by shareGPX when a route page has no export_gpx marker; the next Strava page to finish
     * clears it and reloads the originally requested link.
     */
    Boolean routenologin = false;
    /**
     * "0" means the id is not known yet. It is read from preferences in onCreate and scraped from
     * activity, segment or route pages only while it is still "0".
     */
    String userid = "0";// variable identificador de l'usuari del ciclista
    /**
     * Segment scraping in onPageFinished runs only while this equals "y".
     */
    String testsegments = "y";
    String segmentid = "0";
    /**
     * Holds the cleaned efforts JSON text, "error" or "0" from searchSegments, or null if no
     * scrape has finished yet; the FIT button writes it to cache for ListSegments.
     */
    String segmentstxt;
    /**
     * True while the first load of an app link uses the alternate user agent; onPageFinished
     * clears it when that URL finishes.
     */
    boolean deeplink;

    private FrameLayout adContainerView;
    private AdView adView;

    /**
     * Sets up the ad banner, the buttons and the WebView, then chooses the first page to load from
     * the launching intent's "url" extra.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava_browser);

        // Reading the stored id before any page loads lets onPageFinished skip the HTML scrape
        // when an id was already saved in an earlier session.
        userid = readuser_id();//llegeix userid
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Request the user's consent
        ConsentManager.getInstance(this).getConsent();

        // Initializing the AdView
        String placementID = "YOUR_PLACEMENT_ID";
        // The banner is attached to banner_container and requested right away, independently of
        // any page load in the WebView.
        adView = new AdView(this, placementID, AdSize.BANNER_HEIGHT_50);

        // Adding the ad to the main container
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();



        // Cached references to the toolbar views; the WebViewClient callbacks below look the same
        // views up by id each time instead.
        mWebView = findViewById(R.id.activity_main_webview);
        spinner = findViewById(R.id.progressBar1);
        btgpx = findViewById(R.id.bgpx);
        btfit = findViewById(R.id.bfit);
        bthome = findViewById(R.id.bhome);
        btathlete = findViewById(R.id.bathlete);
        btsegment = findViewById(R.id.bsegment);
        btmyactivities = findViewById(R.id.bmyactivities);
        btroute=  findViewById(R.id.broute);
        btid = findViewById(R.id.bid);
        botons = findViewById(R.id.botons);
        helptext = findViewById(R.id.helptext);

        // menu

        findViewById(R.id.bgpx).setOnClickListener(this);
        findViewById(R.id.bfit).setOnClickListener(this);
        findViewById(R.id.bhome).setOnClickListener(this);
        findViewById(R.id.bathlete).setOnClickListener(this);
        findViewById(R.id.bsegment).setOnClickListener(this);
        findViewById(R.id.bmyactivities).setOnClickListener(this);
        findViewById(R.id.broute).setOnClickListener(this);
        findViewById(R.id.bid).setOnClickListener(this);
        // The export row and the GPX and FIT buttons start hidden; onPageFinished reveals them
        // only on activity, segment or route pages.
        findViewById(R.id.botons0).setVisibility(View.GONE);
        findViewById(R.id.bgpx).setVisibility(View.GONE);
        findViewById(R.id.bfit).setVisibility(View.GONE);

        // Declared final so the WebViewClient can switch the user agent back to the browser one
        // after an app link has loaded.
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); //Enable javascript //loading of the strava site
        webSettings.setDomStorageEnabled(true); // Enable local storage
        webSettings.setBuiltInZoomControls(true); //Enable zooming in web view //enable pinch gestures and zoom buttons
        webSettings.setSupportZoom(true);
        // The branch below sets the user agent again in both cases, so the branch decides which
        // agent the first load uses.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");

        // The launching intent must carry a non-null "url" extra, because it is dereferenced on
        // the next line.
        String stravalink = getIntent().getStringExtra("url");//obre link de strava
        if (stravalink.contains("strava.app.link")) { // link d'app de Strava, la primera càrrega es fa amb un altre user agent
            String userAgentString = "Strava GPX";
            deeplink = true;
            webSettings.setUserAgentString(userAgentString);
        } else {
            deeplink = false;
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
        }

        // Only an exact match skips the detour; any other link, dashboard subpages included, is
        // loaded after the dashboard, with images off until onPageFinished turns them back on.
        if (stravalink.equals("https://www.strava.com/dashboard")) { // el link ja és el dashboard
            loged = true;
            mWebView.loadUrl(stravalink);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            loged = false; // primer passem pel dashboard per demanar login, després obrim el link
            mWebView.loadUrl("https://www.strava.com/dashboard");
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }


        // The client is attached in the same onCreate pass as the first loadUrl call, and every
        // navigation rule of the screen lives in its callbacks.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself, links outside Strava
                // included; when offline the load is only stopped and a toast is shown.
                if(!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }
                return false; // must return false to make the WebView load the URL
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // While a page loads, the spinner is shown and every toolbar button and the help
                // text are hidden; onPageFinished decides what to reveal again. errorOccurred is
                // cleared so that a failure from an earlier load does not affect this one.
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.bgpx).setVisibility(View.GONE);
                findViewById(R.id.bfit).setVisibility(View.GONE);
                findViewById(R.id.botons).setVisibility(View.GONE);
                findViewById(R.id.botons0).setVisibility(View.GONE);
                findViewById(R.id.bhome).setVisibility(View.GONE);
                findViewById(R.id.bathlete).setVisibility(View.GONE);
                findViewById(R.id.bsegment).setVisibility(View.GONE);
                findViewById(R.id.bmyactivities).setVisibility(View.GONE);
                findViewById(R.id.broute).setVisibility(View.GONE);
                findViewById(R.id.bid).setVisibility(View.GONE);
                findViewById(R.id.helptext).setVisibility(View.GONE);
                errorOccurred = false;
                if(!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    mWebView.stopLoading();
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                // After the app link page finishes, later loads go back to the browser user agent,
                // and deeplink stays false for the rest of the activity.
                if (deeplink && url.contains("strava.app.link")){
                    deeplink = false;
                    String userAgentString = "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
                    webSettings.setUserAgentString(userAgentString);
                }

                // Offline: only the navigation buttons come back, not the export buttons, so
                // nothing is exported from a page that may be incomplete.
                if(!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();

                    findViewById(R.id.botons).setVisibility(View.VISIBLE);
                    findViewById(R.id.botons0).setVisibility(View.VISIBLE);
                    findViewById(R.id.bhome).setVisibility(View.VISIBLE);
                    findViewById(R.id.bathlete).setVisibility(View.VISIBLE);
                    findViewById(R.id.bsegment).setVisibility(View.VISIBLE);
                    findViewById(R.id.bmyactivities).setVisibility(View.VISIBLE);
                    findViewById(R.id.broute).setVisibility(View.VISIBLE);
                    findViewById(R.id.bid).setVisibility(View.VISIBLE);

                    mWebView.stopLoading();
                }else {
                    findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
                    // The current URL is read from the WebView rather than from the callback
                    // argument, and all the routing below tests it with substring matches.
                    String url2 = mWebView.getUrl();
                    webTitle = mWebView.getTitle();
                    boolean loadpage = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url2);
                    mFirebaseAnalytics.logEvent("st_in_br_finish", bundle);
                    // ja som a strava, amaguem el banner

                    mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('container smartbanner-content pt-md pb-md affix-top')[0].style.display='none'; })()");


                    if (url2.contains("https://www.strava.com/dashboard") && !loged) {//ja s'ha passat pel dashboard, ara obrim el link demanat
                        loged = true;
                        mWebView.getSettings().setLoadsImagesAutomatically(true);
                        mWebView.loadUrl(stravalink);
                    } else {// si el link que tenim es igual o teniem loged a true continuem

                        // Each redirect below sets loadpage to false so the button block further
                        // down is skipped for a page that is about to be replaced.
                        if (url2.contains("https://www.strava.com/mobile")) {
                            mWebView.loadUrl("https://www.strava.com/dashboard");
                            loadpage = false;
                        }

                        if (url2.contains("https://play.google.com")) {
                            mWebView.loadUrl("https://www.strava.com/dashboard");
                            loadpage = false;
                        }
                        if (url2.contains("ttps://www.strava.com/upload")) {
                            infonoupload();
                            mWebView.loadUrl("https://www.strava.com/dashboard");
                            loadpage = false;
                        }
                        if (url2.contains("ttps://www.strava.com/register")) {
                            inforegister();
                            mWebView.loadUrl("https://www.strava.com/dashboard");
                            loadpage = false;
                        }
                        // errorOccurred was set by onReceivedError for a site error during this
                        // load, so the page shown is an error page.
                        if (errorOccurred) {
                            mWebView.loadUrl("https://www.strava.com/dashboard");
                            loadpage = false;
                        }
                        // A new-route page is replaced by the athlete's route list.
                        if (url2.contains("https://www.strava.com/routes/new")) {
                            mWebView.loadUrl("https://www.strava.com/athlete/routes");
                            loadpage = false;
                        }

                        // Buttons appear only on Strava pages other than the login page and pages
                        // containing accounts.google.com; every other page gets the help text
                        // instead.
                        if (url2.contains("https://www.strava.com") && !url2.contains("https://www.strava.com/login") && !url2.contains("accounts.google.com")) {

                            if (loadpage) {
                                findViewById(R.id.botons).setVisibility(View.VISIBLE);
                                findViewById(R.id.bhome).setVisibility(View.VISIBLE);
                                findViewById(R.id.bathlete).setVisibility(View.VISIBLE);
                                findViewById(R.id.bsegment).setVisibility(View.VISIBLE);
                                findViewById(R.id.bmyactivities).setVisibility(View.VISIBLE);
                                findViewById(R.id.broute).setVisibility(View.VISIBLE);
                                findViewById(R.id.bid).setVisibility(View.VISIBLE);

                                // After shareGPX found a route that could not be exported and went
                                // to the dashboard, the first Strava page to finish here reloads
                                // stravalink, the link the activity was opened with.
                                if (routenologin) {
                                    routenologin = false;
                                    mWebView.loadUrl(stravalink);
                                }

                                // Activity, segment and route pages get the export buttons;
                                // segment search and new-route pages do not.
                                if (url2.contains("https://www.strava.com/activities/") || url2.contains("https://www.strava.com/segments/") || (url2.contains("https://www.strava.com/routes/"))) {
                                    if (!url2.contains("https://www.strava.com/segments/search") && !url2.contains("https://www.strava.com/routes/new")) {
                                        findViewById(R.id.bgpx).setVisibility(View.VISIBLE);
                                        findViewById(R.id.bfit).setVisibility(View.VISIBLE);
                                        findViewById(R.id.botons0).setVisibility(View.VISIBLE);

                                        if (userid.equals("0")) {
                                            // evaluateJavascript returns the outer HTML as a
                                            // JSON-encoded string, so quotes inside it arrive
                                            // escaped; searchUserid and searchSegments parse that
                                            // form.
                                            mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                                                public void onReceiveValue(String html) {
                                                    // The result is also stored in preferences, so "0"
                                                    // is written back whenever no id could be found.
                                                    userid = searchUserid(html, url2);
                                                    saveuser_id(userid);

                                                }
                                            });
                                        }


                                        // Each qualifying page load starts a new scrape, and
                                        // segmentstxt holds whatever the most recent callback
                                        // stored, which may belong to an earlier page if the FIT
                                        // button is tapped before the callback runs.
                                        if (testsegments.equals("y")) {
                                            mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                                                public void onReceiveValue(String html) {
                                                    segmentstxt = searchSegments(html);
                                                }
                                            });
                                        }

                                    } else {
                                        findViewById(R.id.bgpx).setVisibility(View.GONE);
                                        findViewById(R.id.bfit).setVisibility(View.GONE);
                                        findViewById(R.id.botons0).setVisibility(View.GONE);
                                        helpmessage(url2);
                                        findViewById(R.id.helptext).setVisibility(View.VISIBLE);
                                    }

                                } else {//no tenim segment, no tenim ruta, no tenim activitat
                                    findViewById(R.id.bgpx).setVisibility(View.GONE);
                                    findViewById(R.id.bfit).setVisibility(View.GONE);
                                    findViewById(R.id.botons0).setVisibility(View.GONE);
                                    helpmessage(url2);
                                    findViewById(R.id.helptext).setVisibility(View.VISIBLE);
                                }

                            }

                        } else {// estem en un altre link diferent a strava
                            findViewById(R.id.bgpx).setVisibility(View.GONE);
                            findViewById(R.id.bfit).setVisibility(View.GONE);
                            findViewById(R.id.botons0).setVisibility(View.GONE);
                            helpmessage(url2);
                            findViewById(R.id.helptext).setVisibility(View.VISIBLE);
                            // Leaving Strava resets the stored id in preferences to "0"; the
                            // userid field keeps its value until onCreate reads preferences again.
                            saveuser_id("0");
                        }
                    }
                    // The spinner is hidden only in the online branch, after all routing decisions
                    // for the page have been made.
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                }
                    }

            @Override
            public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);

                if (!isOnline() || (errCode == WebViewClient.ERROR_TIMEOUT || errCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || errCode == WebViewClient.ERROR_CONNECT || errCode == WebViewClient.ERROR_HOST_LOOKUP)) {
                    // no connection
                    Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT).show();
                    String url3 = mWebView.getUrl();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url3);
                    bundle.putString("error", String.valueOf(errCode));
                    bundle.putString("description", description);
                    mFirebaseAnalytics.logEvent("st_in_br_ni", bundle);
                    mWebView.stopLoading();
                } else {// should be an error from strava website, return to dashboard
                    String url3 = mWebView.getUrl();
                    Bundle bundle = new Bundle();
                    mWebView.loadUrl("https://www.strava.com/dashboard");
                    bundle.putString("url", url3);
                    bundle.putString("error", String.valueOf(errCode));
                    bundle.putString("description", description);
                    mFirebaseAnalytics.logEvent("st_in_br_er", bundle);
                    errorOccurred = true;
                }
            }

        });


    }

    /**
     * Dispatches on the tapped view's id; each case logs its own analytics event through the
     * shared bundle before acting.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            case R.id.bgpx: // fa click sobre el botó de fer un gpx
                String activity = mWebView.getUrl();
                bundle.putString("url", activity);
                mFirebaseAnalytics.logEvent("st_in_bt2_gpx", bundle);
                // When permission is missing, a request is made and this tap does nothing more;
                // the user has to tap again after granting it.
                if (isStoragePermissionGranted()) {
                    shareGPX(activity);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.storagegranted, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bfit:
                mFirebaseAnalytics.logEvent("st_in_bt2_fit", bundle);
               // en un segment prova de trobar el pr, si no com abans

                final String activity2 = mWebView.getUrl();

                // On a segment page, the FIT button reads the PR time from the HTML and asks for a
                // target time. On other pages, it writes the scraped segment text to cache and
                // opens ListSegments.
                if (activity2.contains("https://www.strava.com/segments")){

                    findViewById(R.id.bgpx).setVisibility(View.VISIBLE);
                    String[] urlparts = activity2.split(Pattern.quote("/"));
                    segmentid = urlparts[4];
                    mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                        public void onReceiveValue(String html) {


                            contingutpagina = html;
                            timePR = searchPR(contingutpagina);
                            try {

                                // "1:02:03" gives 1 h 2 m 3 s, and "12:34" gives 0 h 12 m 34 s. A
                                // value without a colon makes the else branch index past the
                                // array, so the catch falls back to 0 h 30 m 0 s, as it does for
                                // non-numeric parts.
                                String time[] = timePR.split(":");

                                if (time.length==3){
                                    hores = timePR.split(":")[0];
                                    minuts = timePR.split(":")[1];
                                    segons = timePR.split(":")[2];
                                    ihores = Integer.parseInt(hores);
                                    iminuts = Integer.parseInt(minuts);
                                    isegons = Integer.parseInt(segons);
                                }else{
                                    hores = "0";
                                    minuts = timePR.split(":")[0];
                                    segons = timePR.split(":")[1];
                                    ihores = Integer.parseInt(hores);
                                    iminuts = Integer.parseInt(minuts);
                                    isegons = Integer.parseInt(segons);
                                }
                            }catch (Exception e) {
                                ihores=0;
                                iminuts=30;
                                isegons=0;
                            }
                            // Runs after the parse in both outcomes, so the picker always gets a
                            // starting time.
                            avisTime();
                        }
                    });



                }else {
                    myIntent = new Intent(StravaBrowser.this, ListSegments.class);
                    try {
                        // If segmentstxt is still null, the write throws, the toast shows the
                        // exception text and ListSegments is not started. When storage permission
                        // is missing, nothing is written but ListSegments is still started.
                        saveFiletoCache(this, segmentstxt, "segments.txt");
                        startActivity(myIntent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.bhome:
                bundle.putString("url", "https://www.strava.com/dashboard");
                mFirebaseAnalytics.logEvent("st_in_bt2_dash", bundle);
                // Home closes this activity instead of loading the dashboard, returning to
                // whatever screen started it.
                finish();
                break;
            case R.id.bathlete:
                bundle.putString("url", "https://www.strava.com/athletes/search");
                mFirebaseAnalytics.logEvent("st_in_bt2_ath", bundle);
                mWebView.loadUrl("https://www.strava.com/athletes/search");
                break;
            case R.id.bsegment:
                bundle.putString("url", "https://www.strava.com/segments/search");
                mFirebaseAnalytics.logEvent("st_in_bt2_seg", bundle);
                mWebView.loadUrl("https://www.strava.com/segments/search");
                break;
            case R.id.bmyactivities:
                bundle.putString("url", "https://www.strava.com/athlete/training");
                mFirebaseAnalytics.logEvent("st_in_bt2_act", bundle);
                mWebView.loadUrl("https://www.strava.com/athlete/training");
                break;
            case R.id.broute:
                bundle.putString("url", "https://www.strava.com/athlete/routes");
                mFirebaseAnalytics.logEvent("st_in_bt2_rou", bundle);
                mWebView.loadUrl("https://www.strava.com/athlete/routes");
                break;
            case R.id.bid:
                enteridnumberandload();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed(); // en la darrera pàgina ja no va enrere i s'acaba el programa
        }
    }

    /**
     * Classifies the URL as an activity, segment or route, cleans webTitle, and reads the page
     * HTML asynchronously before choosing the sourcetype for callactivity; other URLs only get a
     * toast.
     */
    private void shareGPX(final String activity) {

        if (activity.contains("https://www.strava.com/activities/") || activity.contains("https://www.strava.com/segments/") || (activity.contains("https://www.strava.com/routes/"))) {
            // neteja el títol de la pàgina per fer-lo servir com a nom
            webTitle = webTitle.replaceAll("[;\\/:*?\"<>|&']", "-");
            // Characters outside the Unicode letter, number, punctuation and separator classes are
            // dropped, so an emoji in the title disappears.
            webTitle = webTitle.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", ""); // elimina emoticones i altres caràcters UTF-8

            if (activity.contains("https://www.strava.com/activities/")) { // és una activitat de strava
                mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                    public void onReceiveValue(String html) {
                        // The export_original marker in the HTML decides between the own-activity
                        // and the public-activity source type.
                        if (html.contains("export_original")) { // es una activitat pròpia
                            callactivity(activity, "StravaOwnActivity", "browser");
                        } else {
                            callactivity(activity, "StravaActivity", "browser");
                        }
                    }
                });
            }
            if (activity.contains("https://www.strava.com/segments/")) { // és un segment de strava
                // The HTML is read but not examined; the call goes through the callback only so it
                // runs after the page read, as in the other branches.
                mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                    public void onReceiveValue(String html) {
                        callactivity(activity, "StravaSegment", "browser"); //es un segment
                    }
                });
            }
            if (activity.contains("https://www.strava.com/routes/")) {// es una ruta
                mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                    public void onReceiveValue(String html) {
                        if (html.contains("export_gpx")) { // la ruta es pot exportar
                            callactivity(activity, "StravaRoute", "browser");
                        } else {
                            // A route page without the export_gpx marker sends the user to the
                            // dashboard with the login help message, and sets routenologin so the
                            // link is reopened later.
                            routenologin = true;
                            Toast.makeText(getApplicationContext(), R.string.helpmessage1, Toast.LENGTH_SHORT).show();
                            mWebView.loadUrl("https://www.strava.com/dashboard");
                        }

                    }
                });
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.openactivitybrowser, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Each of the five known source types opens StravaActivity with the same extras; only the
     * sourcetype value differs. The cookies stored for the page URL go along with the extras, and
     * an unknown type only shows a toast.
     */
    private void callactivity(String activity, String sourcetype, String launched) {
        switch (sourcetype) {
            case "StravaActivity":
                myIntent = new Intent(StravaBrowser.this, StravaActivity.class);
                myIntent.putExtra("source", activity);
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("userid", userid); // enviem l'id del usuari
                String cookies = CookieManager.getInstance().getCookie(activity);
                myIntent.putExtra("cookie",cookies);
                startActivity(myIntent);
                break;
            case "StravaSegment":
                myIntent = new Intent(StravaBrowser.this, StravaActivity.class);
                myIntent.putExtra("source", activity);
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("userid", userid); // enviem l'id del usuari
                String cookies2 = CookieManager.getInstance().getCookie(activity);
                myIntent.putExtra("cookie",cookies2);

                startActivity(myIntent);
                break;
            case "StravaRoute":
                myIntent = new Intent(StravaBrowser.this, StravaActivity.class);
                myIntent.putExtra("source", activity);
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("userid", userid); // enviem l'id del usuari
                String cookies3 = CookieManager.getInstance().getCookie(activity);
                myIntent.putExtra("cookie",cookies3);
                startActivity(myIntent);
                break;
            case "StravaOwnActivity":
                myIntent = new Intent(StravaBrowser.this, StravaActivity.class);
                myIntent.putExtra("source", activity);
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("userid", userid); // enviem l'id del usuari
                String cookies4 = CookieManager.getInstance().getCookie(activity);
                myIntent.putExtra("cookie",cookies4);
                startActivity(myIntent);
                break;
            case "StravaDeepLink":
                myIntent = new Intent(StravaBrowser.this, StravaActivity.class);
                myIntent.putExtra("source", activity);
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("userid", userid); // enviem l'id del usuari
                String cookies5 = CookieManager.getInstance().getCookie(activity);
                myIntent.putExtra("cookie",cookies5);
                startActivity(myIntent);
                break;
            default:
                Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Login pages and any URL containing "facebook" or "google" get the login hint (helpmessage1);
     * every other page gets helpmessage2.
     */
    private void helpmessage(String url) {
        if (url.contains("https://www.strava.com/login") || url.contains("facebook") || url.contains("google")) {
            helptext.setText(R.string.helpmessage1);
        } else {
            helptext.setText(R.string.helpmessage2);
        }

    }


    /**
     * Informational dialog whose OK button only dismisses it.
     */
    public void infologin() {
        new AlertDialog.Builder(this)
                .setTitle("Info")
                .setMessage("You must login to Strava website")
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Shown by onPageFinished when an upload page is reached, just before the dashboard is loaded
     * in its place.
     */
    public void infonoupload() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.uploadbrowser)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Shown by onPageFinished for a register page, just before the dashboard is loaded in its
     * place.
     */
    public void inforegister() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.mustregister)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Both buttons log an event and end on the Strava login page; Help also opens a support
     * article in an external viewer first.
     */
    public void errorgooglelogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.helpmessage3).setTitle("Error");
        builder.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "Login Google");
                mFirebaseAnalytics.logEvent("st_er_gl_help", bundle);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://support.strava.com/hc/en-us/articles/216918817-How-to-switch-to-an-email-password-login"));
                startActivity(i);
                mWebView.loadUrl("https://www.strava.com/login");
            }
        });
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Bundle bundle = new Bundle();
                bundle.putString("action", "Login Google");
                mFirebaseAnalytics.logEvent("st_er_gl_nohelp", bundle);
                mWebView.loadUrl("https://www.strava.com/login");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows the WebView's current URL in a dialog that only dismisses.
     */
    public void infourl() {
        new AlertDialog.Builder(this)
                .setTitle("URL")
                .setMessage(mWebView.getUrl())
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * A null active network counts as offline, while a network that is still connecting counts as
     * online.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private void enteridnumberandload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        builder.setTitle(R.string.enteractivityid);
        builder.setView(edittext);
        edittext.setText("");


        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String id = edittext.getText().toString();
                activityId = id;
                Toast.makeText(getApplicationContext(), "Activity: " + activityId, Toast.LENGTH_SHORT).show();

                Bundle bundle = new Bundle();
                bundle.putString("url", "https://www.strava.com/activities/" + activityId);
                mFirebaseAnalytics.logEvent("st_in_bt2_id", bundle);
                mWebView.loadUrl("https://www.strava.com/activities/" + activityId);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activityId = "";
            }
        });
        builder.show();
    }

    private boolean isStoragePermissionGranted() {
        // Only API 23 to 32 checks WRITE_EXTERNAL_STORAGE at run time. When the permission is
        // missing, it requests it with request code 1 and returns false at once without waiting
        // for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            int result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //outside API 23-32 no runtime permission request is made
            return true;
        }
    }

    /**
     * Scans the comma-separated pieces of the HTML for the first one containing athlete_url: and
     * returns the id after the fourth slash. It returns "0" on failure or when no piece matches,
     * and logs an analytics event in every outcome.
     */
    private String searchUserid(String html, String linkwebpage) {

        String[] parts = html.split(",");
        Bundle bundle = new Bundle();


        for (String part : parts) {
            if (part.contains("athlete_url:")) {
                try {
                    // athlete_url:'https://www.strava.com/athletes/<id>'
                    String[] userids = part.split("/");
                    String[] grid = userids[4].split("'");
                    saveuser_id(grid[0]);
                    bundle.putString("user", grid[0]);
                    bundle.putString("action", "OK userid");
                    mFirebaseAnalytics.logEvent("st_in_userid", bundle);
                    return grid[0];
                } catch (Exception e) {
                    bundle.putString("action", "Error userid");
                    bundle.putString("error", e.toString());
                    mFirebaseAnalytics.logEvent("st_er_userid", bundle);
                    return "0";
                }

            }
        }
        bundle.putString("action", "Error userid");
        bundle.putString("error", linkwebpage);
        mFirebaseAnalytics.logEvent("st_er_userid", bundle);
        return "0";
    }

    /**
     * Returns the efforts JSON text from the segmentEfforts().reset(...) call in the page, "error"
     * if that text cannot be parsed, or "0" if no such call is present. The split argument is a
     * regular expression, so the dot matches any character after "pageView".
     */
    private String searchSegments(String html) {
        String[] parts = html.split("pageView.");
        int counter = 0;

        for (String part : parts) {
            if (part.contains("segmentEfforts().reset")) {
                try {
                    // The wrapper is stripped, so reset({"efforts":[...]}, { parse: true }) leaves
                    // {"efforts":[...]}, and the escaped quotes from the JSON-encoded HTML are
                    // restored.
                    part = part.replace("segmentEfforts().reset(", "");
                    part = part.replace(", { parse: true })", "");
                    part = part.replace("\\\"", "\"");
                    part = part.replace("\\\\\"", "");
                    System.out.println(part);
                    try {
                        // The Gson check only prints a message; the org.json parse below decides
                        // success, and its exception turns the result into "error".
                        new JsonParser().parse(part);
                    } catch (JsonSyntaxException jse) {
                        System.out.println("Not a valid Json String:" + jse.getMessage());
                    }
                    JSONObject jsonObj = new JSONObject(part);
                    System.out.println(part);
                    JSONArray jsonArray = jsonObj.getJSONArray("efforts");
                    // Walks every effort only to print its name; any effort without a "name" field
                    // throws and also gives "error".
                    while (counter < jsonArray.length()) {
                        JSONObject segment = jsonArray.getJSONObject(counter);
                        System.out.println(segment.getString("name"));
                        counter = counter + 1;
                    }


                    return part;
                } catch (Exception e) {
                    System.out.println(e.toString());
                    return "error";
                }
            }
        }

        return "0";
    }


    /**
     * Returns "0" when no id has been saved yet, the same value the rest of the class uses for an
     * unknown id.
     */
    String readuser_id(){
        SharedPreferences preferences=getSharedPreferences("localPreferences",MODE_PRIVATE);
        String userid_localPref=preferences.getString("user_id","0");//en el cas de no existir retornarà 0
        return userid_localPref;
        }
    void saveuser_id(String userid_local){
        SharedPreferences preferences=getSharedPreferences("localPreferences",MODE_PRIVATE);
        // commit writes synchronously on the calling thread, so the id is on disk before the
        // method returns.
        preferences.edit().putString("user_id",userid_local).commit();
    }
    /**
     * Only the Yes button opens the time picker; dismissing the dialog any other way ends the FIT
     * flow.
     */
    void avisTime() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.messagetime)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getTime();
                    }
                }).show();
    }
    private void getTime(){

        // The picker starts from ihores, iminuts and isegons, which the FIT button has set from
        // the PR time or the 0:30:0 fallback.
        MyTimePickerDialog timePicker = new MyTimePickerDialog(this, new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds) {

                // Two-digit padding: 0 h 5 m 7 s becomes h=00&m=05&s=07 in the download URL, with
                // segmentid as the id.
                hores = String.format(Locale.US, "%02d", hourOfDay);
                minuts = String.format(Locale.US, "%02d", minute);
                segons = String.format(Locale.US, "%02d", seconds);

                urlfit = "https://fitservice.example/apps/stravatogpx/fitdownload.php?id=" + segmentid + "&h=" + hores + "&m=" + minuts + "&s=" + segons;
                // The title is cut at its first "|" and cleaned like in shareGPX, so "A | B"
                // becomes "A " before use as the file name.
                webTitle = webTitle.split("\\|")[0];
                webTitle = webTitle.replaceAll("[;\\/:*?\"<>|&']", "-");
                webTitle = webTitle.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", ""); // elimina emoticones i altres caràcters UTF-8
                myIntent = new Intent(getApplicationContext(), DownloadFit.class);
                myIntent.putExtra("url", urlfit);
                myIntent.putExtra("login", "no");
                myIntent.putExtra("type", "fit");
                myIntent.putExtra("name", webTitle);
                startActivity(myIntent);
            }

        }, ihores, iminuts, isegons, true);

        timePicker.show();

    }
    /**
     * Finds the first "div"-separated piece containing the call-out effort class, takes the text
     * after its first angle bracket, and returns the second whitespace- or backslash-separated
     * word. Any failure, or no match, gives "0:30:0".
     */
    private String searchPR(String html) {
        String[] parts = html.split("div");

        for (String part : parts) {

            if (part.contains("AvatarWithDataRow--call-out-effort")) {
                try {
                    // el temps del PR és la segona paraula del contingut de l'etiqueta
                    part = part.split("\\<|\\>")[1];
                    String[] parts2 = part.split("\\s|\\\\");

                    return parts2[1];
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    return "0:30:0";
                }
            }
        }

        return "0:30:0";
    }

    /**
     * Writes to cacheDir/docs/filename, and only when isStoragePermissionGranted returns true;
     * otherwise the file is left as it was.
     */
    private void saveFiletoCache(final Context c, final String chars, final String filename) {
        if (isStoragePermissionGranted()) {
            saveFile(chars, getFile(c.getCacheDir(), filename));
        }
    }
    /**
     * Creates the docs folder on first use; the result of mkdirs is not checked, so a failure
     * shows up only when the file is written.
     */
    private File getFile(final File filePath, final String fileName) {
        File fullPath = new File(filePath, FOLDER_NAME);
        if (!fullPath.exists())
            fullPath.mkdirs();
        return new File(fullPath, fileName);
    }

    /**
     * Subfolder of the cache directory that holds the files written by saveFiletoCache.
     */
    static final String FOLDER_NAME = "docs";

    /**
     * FileWriter without an append flag replaces any earlier content of the file. Only IOException
     * is caught here, so a null string makes write throw to the caller.
     */
    private void saveFile(final String chars, final File file) {
        try {
            // The writer is closed even if write throws; an I/O error only shows a toast.
            try (FileWriter fw = new FileWriter(file)) {
                fw.write(chars);
                fw.flush();
            }
        } catch (final IOException e) {
            Toast.makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
        }
    }
}
