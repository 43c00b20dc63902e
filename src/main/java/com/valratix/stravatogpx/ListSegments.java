/*
 * Reads the segment efforts that a JSON cache file holds and shows them as cards in a
 * RecyclerView. Each entry of the "efforts" array becomes one segments item. If the file is
 * missing or cannot be parsed, or if it parses to no efforts, the activity shows a short message
 * and closes instead.
 */
package com.valratix.stravatogpx;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the segment efforts that StravaBrowser saved from an activity page (cache
 * docs/segments.txt) on cards; a tap on a card opens DownloadFit on that segment.
 */
public class ListSegments extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_segments);
        List<segments> segmentsList = new ArrayList<>();
        try {
            File file = new File(new File(getCacheDir(), StravaBrowser.FOLDER_NAME), "segments.txt");
            // readText closes the stream for us. The top level must be an object with an "efforts"
            // array, or this throws and the catch leaves the list empty. A bad entry halfway
            // through keeps the items already added, and those are still shown.
            JSONArray efforts = new JSONObject(StravaActivity.readText(new FileInputStream(file))).getJSONArray("efforts");
            for (int i = 0; i < efforts.length(); i++) {
                JSONObject effort = efforts.getJSONObject(i);
                segments segment = new segments();
                // optString with a null fallback gives null for a missing key instead of an empty
                // string. Numbers in the JSON arrive here as their text.
                segment.setName(effort.optString("name", null));
                segment.setId(effort.optString("segment_id", null));
                segment.setLength(effort.optString("distance", null));
                segment.setTime(effort.optString("elapsed_time", null));
                segment.setSpeed(effort.optString("avg_speed", null));
                segmentsList.add(segment);
            }
        } catch (Exception e) {
            // No file, or StravaBrowser found no efforts on the page ("0" or "error")
        }
        // This one check covers both a failed read and an empty "efforts" array. Returning skips
        // the adapter setup, so the empty layout is never wired.
        if (segmentsList.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.nosegments, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerViewCardViewAdapterSegments(segmentsList, this));
    }
}
