/*
 * Home screen whose two buttons share this activity as their click listener. onClick picks the
 * screen to open by the view id.
 */
package com.valratix.stravatogpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen: opens the Strava website in StravaBrowser, or the PR entry screen.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.bstrava).setOnClickListener(this);
        findViewById(R.id.benterpr).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views other than these two ids fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.bstrava:
                Intent myIntent = new Intent(this, StravaBrowser.class);
                // StravaBrowser starts from whatever URL arrives in its "url" extra, so the home
                // button sends the dashboard.
                myIntent.putExtra("url", "https://www.strava.com/dashboard");
                startActivity(myIntent);
                break;
            case R.id.benterpr:
                startActivity(new Intent(this, EnterPR.class));
                break;
        }
    }
}
