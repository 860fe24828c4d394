/*
 * Checks SettingsActivity: the settings fragment it hosts, the sign-in flow for sync, and the
 * update-required toast. Sign-in either fails with a toast and leaves sync off, or turns sync on,
 * stores the account and schedules the sync job. The toast shows once for each unsupported schema
 * version. AuthorizationClient.account is a static field that the tests set to supply an account,
 * and tearDown clears it so the next test starts without one. signedIn counts runs of the success
 * callback passed to requestSignIn.
 */
package com.garrorel.radioapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.os.Looper;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.radioapp.ui.settings.SettingsActivity;
import com.google.android.gms.auth.api.identity.AuthorizationClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import com.garrorel.animeradio.ui.fragments.SettingsFragment;
import kotlin.Unit;
import radio.preferences.PreferencesHolder;
import radio.sync.SyncScheduler;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    /**
     * Counts successful sign-ins, so it stays 0 when sign-in is refused.
     */
    private final AtomicInteger signedIn = new AtomicInteger();

    @Before
    public void setUp() {
        Fixtures.freshApp();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        AuthorizationClient.account = null;
    }

    private void requestSignIn() {
        activity.requestSignIn(() -> {
            signedIn.incrementAndGet();
            // A Java lambda for a Kotlin function type returning Unit must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // Drains the main looper so the sign-in result and its callback are delivered before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean syncScheduled() {
        // A pending job under SyncScheduler.JOB_ID is what counts as sync being scheduled.
        return activity.getSystemService(JobScheduler.class).getPendingJob(SyncScheduler.JOB_ID) != null;
    }

    @Test
    public void opensWithTheSettings() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsFragment);
    }

    @Test
    public void aRefusedSignInLeavesSyncOff() {
        requestSignIn();
        assertFalse(PreferencesHolder.prefs.getBoolean("prefs_sync_google_enabled", false));
        assertEquals(0, signedIn.get());
        assertFalse(syncScheduled());
        assertEquals(activity.getString(R.string.sync_sign_in_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccountTurnsGoogleSyncOnAndSchedulesIt() {
        AuthorizationClient.account = "listener@example.org";
        requestSignIn();
        assertTrue(PreferencesHolder.prefs.getBoolean("prefs_sync_google_enabled", false));
        assertEquals("listener@example.org", PreferencesHolder.getGoogleAccount());
        assertEquals(1, signedIn.get());
        assertTrue(syncScheduled());
    }

    @Test
    public void theUpdateToastShowsOncePerUnsupportedVersion() {
        PreferencesHolder.prefs.edit().putInt("prefs_sync_unsupported_schema_version", 5).apply();
        // pause then resume runs the check on resume again, without rebuilding the activity.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.sync_update_required), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        controller.pause().resume();
        // The same version 5 gives no second toast, so the version already shown is remembered.
        assertNull(ShadowToast.getLatestToast());
        PreferencesHolder.prefs.edit().putInt("prefs_sync_unsupported_schema_version", 6).apply();
        controller.pause().resume();
        // reset cleared the count, so 1 means only the new toast for version 6 was shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
