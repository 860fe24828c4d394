/*
 * Checks the main screen's rate prompt: the start counter, the prompt on the 15th start, and what
 * each of its three buttons does. Each start builds RadioActivity through Robolectric, runs the
 * main looper and looks for a showing AlertDialog whose message is the rating_ask string. Between
 * starts, the test writes numOfAccess1 and disabled1 directly, so each case begins one start short
 * of the prompt.
 */
package com.garrorel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import radio.preferences.PreferencesHolder;
import radio.util.IntentUtils;

@RunWith(RobolectricTestRunner.class)
public class AskRateDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Fixtures.freshApp();
        // no what's-new and no consent dialog on start
        PreferencesHolder.prefs.edit().putInt("version", 1).apply();
        app.getSharedPreferences("consent", 0).edit().putString("ad_consent", "PERSONALIZED").apply();
        // The counter numOfAccess1 and the flag disabled1 live in the preferences file named after
        // the package, so the test reads and writes them here.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void theFifteenthStartAsksForARatingAndTheButtonsAct() {
        // Each start of the main screen adds one to the counter. The start that brings it to 15
        // shows the prompt and puts the counter back to 0, as the assertions below check.
        prefs.edit().putInt("numOfAccess1", 13).commit();
        assertNull(startAndFindPrompt());                          // 14th start
        assertEquals(14, prefs.getInt("numOfAccess1", -1));
        AlertDialog prompt = startAndFindPrompt();                 // 15th start
        assertNotNull(prompt);
        assertEquals(0, prefs.getInt("numOfAccess1", -1));

        // later: asked again 15 starts on
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("disabled1", false));
        // Setting the counter to 14 makes the next start the 15th again, so each button case needs
        // only one start to reach the prompt.
        prefs.edit().putInt("numOfAccess1", 14).commit();
        prompt = startAndFindPrompt();
        assertNotNull(prompt);

        // never: not asked again
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("disabled1", false));
        prefs.edit().putInt("numOfAccess1", 14).commit();
        assertNull(startAndFindPrompt());

        // rate now: the store page opens, and it is not asked again
        prefs.edit().putBoolean("disabled1", false).putInt("numOfAccess1", 14).commit();
        prompt = startAndFindPrompt();
        // Clearing first makes getNextStartedActivity return the intent the positive button
        // starts, not one queued by the activity starts above.
        shadowOf(app).clearNextStartedActivities();
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(IntentUtils.getAppLink(), market.getDataString());
        assertTrue(prefs.getBoolean("disabled1", false));
    }

    private static void click(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        // Idling the main looper runs the work the click posted to the main thread before the test
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen; the rate prompt it shows, if any. */
    private AlertDialog startAndFindPrompt() {
        // Without the reset, dialogs from earlier starts would stay in the shown list, and a
        // prompt from a previous start could be returned.
        ShadowDialog.reset();
        Robolectric.buildActivity(RadioActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Other dialogs may show at start, so only a showing AlertDialog with the rating_ask text
        // counts as the prompt.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && app.getString(R.string.rating_ask).equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
                return (AlertDialog) dialog;
        return null;
    }
}
