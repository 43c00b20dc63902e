package com.valratix.stravatogpx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URI;

/**
 * Hands a FIT file to other apps (Garmin Connect among them). The extra "filepath" is the file's
 * URI string, as DownloadFit (File.toURI) and BrowserActivity (Uri.fromFile) write it.
 */
public class GarminExporter extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present and be a file: URI string; URI.create fails on null, and new
        // File(URI) accepts only an absolute file: URI.
        File file = new File(URI.create(getIntent().getStringExtra("filepath")));
        sendFile(this, file, "application/vnd.ant.fit");
    }

    /**
     * Offers the file to other apps through a chooser, with read permission on its FileProvider
     * uri, then finishes the activity; a file that is not there shows an error instead.
     */
    static void sendFile(Activity activity, File file, String type) {
        if (file.isFile()) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the roots
            // configured for this authority.
            Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(type);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant, the receiving app cannot open the content uri.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, file.getName()));
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
        }
        // Runs on both paths, so this activity never stays on screen. The chooser that was started
        // still shows.
        activity.finish();
    }
}
