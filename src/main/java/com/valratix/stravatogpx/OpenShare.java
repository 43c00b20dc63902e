/*
 * Turns the intent that opened this activity into one Strava URL, passes it to StravaBrowser as
 * the "url" extra, and then finishes. onStart shows a privacy notice until the user accepts it.
 * onCreate inflates the layout, checks storage permission and finds the views before it calls
 * getlink, because getlink writes into those views. For view intents getlink rebuilds the incoming
 * URI. For shared text or images it searches the text for an activity link, a segment link or an
 * app short link. It stores the chosen URL in the hidden et1 field, and a failed search sends the
 * user to the dashboard instead.
 */
package com.valratix.stravatogpx;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenShare extends AppCompatActivity implements View.OnClickListener {


    Intent myIntent;
    private WebView webView;
    /**
     * Hidden in onCreate and never shown; it only holds the chosen URL until the final hand-off in
     * getlink reads it back with getText.
     */
    private EditText et1;
    private TextView tv1;
    private TextView par1;
    private Button byoutube;
    private FirebaseAnalytics mFirebaseAnalytics;
    Integer counter = 1;
    ProgressDialog progressDialog;
    String longlink;
    static final int requestCode = 1;
    StringBuilder builder = new StringBuilder();
    private ImageButton bdownload;
    private Button bquickinstructions;
    String text = "Empty";
    Integer errorcount = 0;
    String streamlink;
    String deeplink;
    /**
     * Reset to FALSE at the start of each getlink call and set to TRUE once an app short link is
     * found; the image branch checks it to skip the activity-link fallback.
     */
    Boolean isdeeplink;
    /**
     * Label returned by getlink; for view intents it stays "linkincorrect" because that branch
     * never changes it.
     */
    String typeoflink;


    //---------ADS
    private AdView mAdView;
    //---------

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // The key defaults to true, so the dialog appears on every start until the flag is
        // written.
        if (settings.getBoolean("isFirstRun", true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacytitle)
                    .setMessage(R.string.privacymessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is cleared only from the OK button, so closing the dialog
                            // any other way brings it back on the next onStart; commit writes
                            // synchronously.
                            settings.edit().putBoolean("isFirstRun", false).commit();
                        }
                    }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Runs before the views are looked up; its boolean result is not used here.
        isStoragePermissionGranted();
        et1 = findViewById(R.id.et1);
        tv1 = findViewById(R.id.tv1);
        par1 = findViewById(R.id.parametre);
        et1.setVisibility(View.GONE);


        // getlink may start StravaBrowser and call finish, so no step after it can count on this
        // activity staying open.
        typeoflink = getlink();

    }

    private String getlink() {
        isdeeplink = Boolean.FALSE;
        String linkurl = "linkincorrect";
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Bundle bundle = new Bundle();

        // This one bundle goes with every analytics event below, and the view branch adds the
        // rebuilt URL to it.
        bundle.putString("open", "share");


        //-------------------------------------------------------------
        //------------SHARE FROM A BROWSER or DOWNLOAD FROM STRAVA SERVER
        //-------------------------------------------------------------
        if (action.equals(Intent.ACTION_VIEW)) {

            String URLSTRING0 = "";

            try {
                Uri mUri = getIntent().getData();
                // Rebuilding from scheme, host and path drops the query, fragment and any explicit
                // port, so an activity link ending in "?share=1" arrives without that suffix.
                URL orgURL = new URL(mUri.getScheme(), mUri.getHost(), mUri.getPath());
                URLSTRING0 = orgURL.toString();

                bundle.putString("url", URLSTRING0);
                mFirebaseAnalytics.logEvent("st_in_op_sh_dl", bundle);

                // A short link is wrapped in the fixed redirect endpoint, with the whole rebuilt
                // URL as its dl parameter.
                if (URLSTRING0.contains("strava.app.link")) {

                    URLSTRING0 = "https://deeplink.example/cgi-bin/dl.php?dl=" + orgURL;

                }

            } catch (MalformedURLException e) {
                // An unknown scheme makes the URL constructor throw, and the Strava home page is
                // opened instead.
                URLSTRING0 = "https://www.strava.com";
                mFirebaseAnalytics.logEvent("st_in_op_sh_dl_er", bundle);
            }


            myIntent = new Intent(OpenShare.this, StravaBrowser.class);
            myIntent.putExtra("url", URLSTRING0);
            startActivity(myIntent);

            // Finishing removes this activity from the back stack, so Back does not return to the
            // empty layout.
            finish();
        }


        //-------------------------------------------------------------
        //------------SHARE FROM ANDROID
        //-------------------------------------------------------------
        if (action.equals(Intent.ACTION_SEND)) {
            linkurl = "StravaActivity";
            if (type.startsWith("text/")) {
                mFirebaseAnalytics.logEvent("st_in_op_sh_web", bundle);
                String text1 = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (text1 != null) {
                    if (contains(text1, "https://www.strava.com/activities/")) {

                        // The whole shared text is stored here, not just the matching word, and it
                        // later becomes the url extra.
                        et1.setText(text1);

                        // The shared link is a segment, not an activity
                    } else if (contains(text1, "https://www.strava.com/segments/")) {

                        // Splits on single spaces, and when several words match, the last one
                        // wins.
                        String[] words = text1.split(" ");
                        for (String word1 : words) {
                            if (contains(word1, "https://www.strava.com/segments/")) {
                                et1.setText(word1);
                            }
                        }
                        linkurl="StravaSegment";

                        // The shared link is a deeplink
                    }else if (text1.contains("strava.app.link")) {

                        String[] words = text1.split(" ");
                        for (String word1 : words) {

                            if (contains(word1, "strava.app.link")) {
                                deeplink = word1;
                                isdeeplink = Boolean.TRUE;
                                et1.setText("https://deeplink.example/cgi-bin/dl.php?dl="+deeplink);
                            }
                        }linkurl="StravaSegment";

                    } else {
                        // The shared link is not correct
                        linkurl = "linkincorrect";
                        Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                        par1.setText(R.string.receivedincorrect);
                    }
                }else{

                    // No text was shared
                    linkurl = "linkincorrect";
                }

            } else if (type.startsWith("image/")) {
                mFirebaseAnalytics.logEvent("st_in_op_sh_app", bundle);
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (imageUri != null) {
                    if (intent.getExtras() != null) {
                        String text1 = intent.getStringExtra(Intent.EXTRA_TEXT);
                        String txt= "";

                        // Check if EXTRA_TEXT has the activity
                        // Example: 2528865694?addrecord=1&utm_source=facebook&utm_medium=mobile
                        List<String> list = extractUrls(text1);
                        // Every extracted URL is checked in order, so the last Strava URL and the
                        // last short link win. A null text gives the list ["error"], which matches
                        // neither test and ends on the incorrect-link path.
                        for (String val : list) {

                            if (val.contains("www.strava.com")){
                                txt = val;
                            }
                            if (val.contains("strava.app.link")){

                                deeplink = val;
                                isdeeplink = Boolean.TRUE;
                                par1.setText(R.string.pressgpx);
                                et1.setText("https://deeplink.example/cgi-bin/dl.php?dl="+deeplink);
                                linkurl="StravaActivity";
                            }

                        }
                        // The activity link is used only if the loop found no short link. If it
                        // found one, the redirect URL already in et1 is kept.
                        if (isdeeplink==Boolean.FALSE) {
                            if (contains(txt, "https://www.strava.com/activities/")) {

                                // A regex match contains no whitespace, so this split returns the
                                // URL unchanged.
                                String[] words = txt.split(" ");
                                for (String word1 : words) {
                                    if (contains(word1, "https://www.strava.com/activities/")) {
                                        et1.setText(word1);
                                    }
                                }

                            } else {
                                // The shared link is not correct
                                linkurl = "linkincorrect";
                                Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                                par1.setText(R.string.receivedincorrect);
                            }
                        }

                    }else{
                        Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                        par1.setText(R.string.receivedincorrect);
                        linkurl = "linkincorrect";
                    }

                }else{
                    Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                    par1.setText(R.string.receivedincorrect);
                    linkurl = "linkincorrect";
                }


            } else {
                linkurl = "linkincorrect";
            }

            //-------------------------------------------------------------

            //-------------------------------------------------------------
            if (linkurl == "WriteLink" || linkurl == "linkincorrect"){
                et1.setVisibility(View.GONE);
                par1.setText(R.string.pressgpx);
                myIntent = new Intent(OpenShare.this, StravaBrowser.class);
                myIntent.putExtra("url","https://www.strava.com/dashboard");
                startActivity(myIntent);
                finish();
            }else{
                et1.setVisibility(View.GONE);
                par1.setText(R.string.pressgpx);
                myIntent = new Intent(OpenShare.this, StravaBrowser.class);
                myIntent.putExtra("url", et1.getText().toString());
                startActivity(myIntent);
                finish();
            }
        }

        // For actions other than VIEW or SEND, nothing is launched and the activity stays open
        // with et1 hidden.
        return linkurl;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Only API levels 23 through 32 inclusive check WRITE_EXTERNAL_STORAGE at runtime; every other
     * level returns true at once. The result is true only when the permission is already granted,
     * and a request returns false before the user answers.
     */
    private boolean isStoragePermissionGranted() {
        // Runtime permission since API 23 (Android 6.0), previous already been granted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S_V2) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                // No result handler in this class reads the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                return false;
            }
        } else { // no runtime request needed below API 23 or above API 32

            return true;
        }
    }

    /**
     * A case-insensitive substring test in which null on either side counts as an empty string. An
     * empty or null itemToCheck therefore always matches, while a null inputString matches only an
     * empty item.
     */
    private boolean contains(String inputString , String itemToCheck){
        if(itemToCheck==null)itemToCheck="";
        if(inputString==null)inputString ="";
        return inputString .toLowerCase().contains(itemToCheck.toLowerCase());
    }

    /**
     * Shows a modal, indeterminate dialog and keeps it in progressDialog so it can be dismissed
     * later; it is not cancellable, so Back cannot close it.
     */
    private void progressBarInitialize(){
        progressDialog = ProgressDialog.show(OpenShare.this, "Strava...", getResources().getString(R.string.getting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Returns the matches in the order they appear. Each match runs from a listed scheme through
     * the allowed characters and stops at the first whitespace.
     */
    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern
                .compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);

        try {

            // A null input throws here, and the catch adds the single entry "error" rather than
            // returning an empty list.
            Matcher matcher = pattern.matcher(input);
            while (matcher.find()) {
                String temp = input.substring(matcher.start(0),
                        matcher.end(0));
                result.add(temp);
            }
        } catch (Exception e) {
            result.add("error");
        }
        return result;
    }

    /**
     * An information dialog whose OK button only closes it.
     */
    void messageMustPublic(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.nopublicinfo)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                }).show();
    }

}
