package com.valratix.stravatogpx;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity class that loads {@link MainActivity MainActivity}.
 */
public class SplashActivity extends AppCompatActivity {

    // Log tag.
    private static final String LOG_TAG = "SplashActivity";

    // The time in seconds the splash screen is shown before the app open ad.
    private static final long COUNTER_TIME = 5;

    // Seconds Remaining
    private long secondsRemaining;

    // The countdown, cancelled when the activity is destroyed.
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Read whether the user consent flag is set
        final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // Defaults to true, so unless the flag has been stored as false, MainActivity starts at
        // once without the timer or the ad.
        Boolean privacy = settings.getBoolean("UserConsentGDPR", true);
        if (privacy) {
            // startMainActivity finishes this activity, so it does not stay under MainActivity.
            startMainActivity();
        } else {

            // Create a timer so the SplashActivity will be displayed for a fixed amount of time.
            createTimer(COUNTER_TIME);

        }

    }

    /**
     * Create the countdown timer.
     *
     * @param seconds the number of seconds that the timer counts down from
     */
    private void createTimer(long seconds) {

        // The timer ticks once a second over seconds*1000 ms; with 5 that is 5000 ms in total.
        countDownTimer =
                new CountDownTimer(seconds * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Adding 1 rounds up, so 4200 ms remaining reads as 5 seconds, not 4.
                        secondsRemaining = ((millisUntilFinished / 1000) + 1);
                    }

                    @Override
                    public void onFinish() {
                        secondsRemaining = 0;

                        Application application = getApplication();

                        // If the application is not an instance of MyApplication, log an error message and
                        // start the MainActivity without showing the app open ad.
                        if (!(application instanceof MyApplication)) {
                            Log.e(LOG_TAG, "Failed to cast application to MyApplication.");
                            startMainActivity();
                            return;
                        }

                        // Show the app open ad.
                        ((MyApplication) application)
                                .showAdIfAvailable(
                                        SplashActivity.this,
                                        new MyApplication.OnShowAdCompleteListener() {
                                            @Override
                                            public void onShowAdComplete() {
                                                // MainActivity only starts after the ad callback
                                                // fires.
                                                startMainActivity();
                                            }
                                        });
                    }
                };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    /** Start the MainActivity. */
    public void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
