/*
 * Acts as a gate before MainActivity. Until the "NotConsent" preference has been saved as false,
 * it shows a privacy dialog whose accept button saves that flag and whose skip button opens a URL
 * from resources and closes the app screen. After acceptance, and on every later start, it asks
 * the consent manager for the stored status. The consent form is shown when the manager asks for
 * it or when the status is anything other than PERSONALIZED. Every path from there, whether lookup
 * failure, form error, form closed or a PERSONALIZED status, ends in startMainActivity.
 */
package com.valratix.stravatogpx;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.explorestack.consent.Consent;
import com.explorestack.consent.ConsentForm;
import com.explorestack.consent.ConsentFormListener;
import com.explorestack.consent.ConsentInfoUpdateListener;
import com.explorestack.consent.ConsentManager;
import com.explorestack.consent.exception.ConsentManagerException;

public class ConsentActivity extends Activity
{
    /**
     * Built once on first use and reused; its listener both shows it after loading and moves on
     * when it closes or fails.
     */
    private ConsentForm consentForm;
    /**
     * Written in both branches of onConsentInfoUpdated but not read elsewhere in this class.
     */
    Consent.Status consentStatus;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        showMetaConsentForm();


    }

    private void resolveUserConsent() {
        // The app key from resources identifies this app to the consent manager for the status
        // lookup.
        String appKey = getString(R.string.appodeal_app_key);
        final ConsentManager consentManager = ConsentManager.getInstance(this);
        consentManager.requestConsentInfoUpdate(appKey, new ConsentInfoUpdateListener() {

            /**
             * Called when consent status successfully updated.
             *
             * @param consent new consent instance. To get current status value use {@link Consent#getStatus()} method.
             */
            @Override
            public void onConsentInfoUpdated(@NonNull Consent consent)
            {
                if (consentManager.shouldShowConsentDialog() == Consent.ShouldShow.TRUE) {
                    // Show consent form
                    showConsentForm();
                    consentStatus = consent.getStatus();
                } else {
                    consentStatus = consent.getStatus();
                    // The check compares the status by its text, so any other status, or one the
                    // manager says needs no dialog, still leads to the form.
                    if (consentStatus.toString().equals("PERSONALIZED")) {
                        startMainActivity();
                    } else {
                        showConsentForm();
                    }
                }
            }

            /**
             * Called when consent manager fails to load latest consent info or to obtain consent.
             *
             * @param exception
             */
            @Override
            public void onFailedToUpdateConsentInfo(@NonNull ConsentManagerException exception)
            {
                // A failed lookup does not block the user; the app continues to the main screen
                // without a form.
                startMainActivity();
            }
        });
    }

    private void showConsentForm()
    {
        if (consentForm == null) {
            consentForm = new ConsentForm.Builder(this)
                    .withListener(new ConsentFormListener() {

                        /**
                         * Called when consent form is successfully loaded.
                         */
                        @Override
                        public void onConsentFormLoaded()
                        {
                            // Covers the case where showConsentForm started a load; the form is
                            // shown as soon as loading completes.
                            consentForm.showAsActivity();
                        }

                        /**
                         * Called when consent form fails to load or show.
                         *
                         * @param exception
                         */
                        @Override
                        public void onConsentFormError(@NonNull ConsentManagerException exception)
                        {
                            startMainActivity();
                        }

                        /**
                         * Called when consent form successfully opened.
                         */
                        @Override
                        public void onConsentFormOpened()
                        {

                        }

                        /**
                         * Called when consent form successfully closed.
                         */
                        @Override
                        public void onConsentFormClosed(@NonNull Consent consent)
                        {
                            // Closing the form leads on to the main screen whatever the user chose
                            // in it.
                            startMainActivity();
                        }


                    }).build();
        }
        // A form that is already loaded is shown at once; otherwise load() runs and
        // onConsentFormLoaded shows it.
        if (consentForm.isLoaded()) {
            consentForm.showAsActivity();
        } else {
            consentForm.load();
        }
    }

    private void startMainActivity(){
        ConsentManager.getInstance(this).getConsent();
        Intent intent = new Intent(ConsentActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the consent screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    void showMetaConsentForm() {
        SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // The default is true, so on first run, or while the flag has never been saved, the dialog
        // is shown. Accepting stores false and skips it from then on; either way the consent
        // manager's lookup then leads to the main activity.
        Boolean notConsent = settings.getBoolean("NotConsent", true);

        if (notConsent) {
            TextView input = new TextView(this);

            // Makes links in the consent text tappable inside the dialog.
            input.setMovementMethod(LinkMovementMethod.getInstance());

            input.setText(R.string.consentmeta);

            // Not cancelable, so the dialog can only be left through one of its two buttons.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacytitle)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // commit() writes the flag before the consent lookup begins, so later
                            // starts skip this dialog.
                            settings.edit().putBoolean("NotConsent", false).commit();
                            resolveUserConsent();
                        }
                    })
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Skipping opens the URL from resources in another app and closes this
                            // screen without ever reaching MainActivity or saving the flag.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.proversionurl))));
                            finish();
                        }
                    })
                    .show();

        } else {
            resolveUserConsent();
        }
    }
}
