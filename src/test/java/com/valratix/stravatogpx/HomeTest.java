/*
 * Robolectric tests for the splash and consent starts, the home buttons, the PR entry screen, the
 * card adapter and PrefManager. Each test builds an activity and reads the next started intent
 * from its shadow. clickDialog presses a button on the newest dialog and then idles the main
 * looper so the click's work has run before the asserts.
 */
package com.valratix.stravatogpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 1, 2, 3, 10 and 13: the two starts, the home screen, the PR screen and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks a button of the newest dialog, androidx's or the picker's. */
    static void clickDialog(int which) {
        Object dialog = ShadowDialog.getLatestDialog();
        // A framework AlertDialog is clicked directly. Any other dialog is cast to the androidx
        // AlertDialog, so a dialog of a third type would throw here.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        // The idle runs whatever the click posted, such as an activity start or a second dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashStartsMainAtOnceOrAfterTheTimerWithoutConsent() {
        // With no stored preference, the splash screen opens MainActivity at once and finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // commit writes synchronously, so the next splash already sees UserConsentGDPR false.
        // Nothing starts by the fourth second, and MainActivity has started by the sixth.
        context().getSharedPreferences("localPreferences", 0).edit().putBoolean("UserConsentGDPR", false).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void consentOkIsStoredAndSkipOpensTheProPage() {
        ConsentActivity skipped = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // The negative button opens the proversionurl string with ACTION_VIEW and then finishes.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent pro = shadowOf(skipped).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals(skipped.getString(R.string.proversionurl), pro.getDataString());
        assertTrue(skipped.isFinishing());

        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        // getBoolean falls back to true, so reading false proves the positive button stored
        // NotConsent as false.
        assertFalse(context().getSharedPreferences("localPreferences", 0).getBoolean("NotConsent", true));

        ConsentActivity later = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // No dialog is clicked here: with the answer already stored, the consent screen goes
        // straight on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeButtonsOpenTheDashboardAndThePrScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.bstrava).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(StravaBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.strava.com/dashboard", browser.getStringExtra("url"));
        home.findViewById(R.id.benterpr).performClick();
        assertEquals(EnterPR.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enterPrPickerOpensTheConverterWithPaddedTime() {
        EnterPR enterPR = Robolectric.buildActivity(EnterPR.class).setup().get();
        // Accepting the picker's defaults gives 0 h 30 min 0 s, so the URL ends in h=00&m=30&s=00.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent converter = shadowOf(enterPR).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), converter.getComponent().getClassName());
        assertTrue(converter.getStringExtra("url").endsWith("bsegment.php?h=00&m=30&s=00"));
        assertEquals("fit", converter.getStringExtra("type"));

        enterPR.findViewById(R.id.bDownload).performClick();
        // bDownload sends the same URL again.
        assertEquals(converter.getStringExtra("url"), shadowOf(enterPR).getNextStartedActivity().getStringExtra("url"));
        enterPR.findViewById(R.id.bReset).performClick();
        // bReset empties the result text.
        assertEquals("", ((TextView) enterPR.findViewById(R.id.tvResult)).getText().toString());
        ((TextView) enterPR.findViewById(R.id.editHores)).setText("1");
        ((TextView) enterPR.findViewById(R.id.editSegons)).setText("9");
        enterPR.findViewById(R.id.bDownload).performClick();
        // Hours "1" and seconds "9" with nothing typed for minutes give h=01&m=00&s=09: each field
        // is padded to two digits, and missing minutes become 00.
        assertTrue(shadowOf(enterPR).getNextStartedActivity().getStringExtra("url").endsWith("bsegment.php?h=01&m=00&s=09"));
    }

    @Test
    public void cardsShowRoundedKilometresAndMiles() {
        subjects subject = new subjects();
        subject.setName("Climb");
        subject.setLength("2600");
        subjects unreadable = new subjects();
        unreadable.setLength("far");
        RecyclerViewCardViewAdapter adapter = new RecyclerViewCardViewAdapter(new ArrayList<>(Arrays.asList(subject, unreadable)), context());
        FrameLayout parent = new FrameLayout(context());
        RecyclerViewCardViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Climb", holder.SubjectName.getText().toString());
        // "2600" read as metres is 2.6 km, shown rounded to 3. That same length is about 1.62
        // miles, shown as 2.
        assertEquals("3 km / 2 mi", holder.TrackLength.getText().toString());
        adapter.onBindViewHolder(holder, 1);
        // A length that cannot be read as a number shows as 0 km and 0 mi.
        assertEquals("0 km / 0 mi", holder.TrackLength.getText().toString());

        PrefManager prefManager = new PrefManager(context());
        // A fresh install counts as a first launch, and setting it to false holds for a new
        // PrefManager too.
        assertTrue(prefManager.isFirstTimeLaunch());
        prefManager.setFirstTimeLaunch(false);
        assertFalse(new PrefManager(context()).isFirstTimeLaunch());
    }
}
