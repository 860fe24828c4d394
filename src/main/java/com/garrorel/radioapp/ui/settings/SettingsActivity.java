/*
 * Hosts the settings screen by making the toolbar an up-enabled action bar, letting the window
 * draw edge to edge with toolbar insets handled by a listener, and adding the settings fragment on
 * first creation. On every resume it compares a stored unsupported sync schema version with the
 * supported one, then either resets both stored values or shows a toast once for that version.
 * Google sync sign-in has two steps. requestSignIn stores a callback and asks the Identity
 * authorization client for the Drive appdata scope. enableGoogleSync turns sync on, saves the
 * account, schedules a sync, and runs and clears that stored callback.
 */
package com.garrorel.radioapp.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.appbar.MaterialToolbar;
import com.garrorel.animeradio.R;

import java.util.List;
import java.util.WeakHashMap;

import radio.auth.AuthorizationSuccessHandler;
import com.garrorel.animeradio.ui.fragments.SettingsFragment;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import radio.base.BaseActivity;
import radio.drive.DriveAuthorizer;
import radio.drive.DriveAuthorizerProvider;
import radio.preferences.PreferencesHolder;
import radio.settings.SettingsActivityCallback;
import radio.settings.SettingsAuthCallback;
import radio.sync.SyncScheduler;
import radio.tasks.TaskListener;
import radio.util.EdgeToEdge;

public final class SettingsActivity extends BaseActivity {
    public static final int STABLE;
    public MaterialToolbar toolbar;
    public View settingsContainer;
    public Function0 pendingSignInCallback;
    /**
     * Created on the first getValue call, which only requestSignIn makes.
     */
    public final Lazy driveAuthorizer = LazyKt.lazy(new DriveAuthorizerProvider(this));
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<IntentSenderRequest> signInLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new SettingsActivityCallback(this));

    static {
        STABLE = 0;
    }

    public SettingsActivity() {
        super(R.layout.activity_settings);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View toolbarView = findViewById(R.id.toolbar);
        this.toolbar = (MaterialToolbar) toolbarView;
        View containerView = findViewById(R.id.settings_container);
        settingsContainer = containerView;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.show();
        }
        EdgeToEdge.enable(this);
        // With decor fitting off, content draws under the system bars, so the toolbar's insets
        // listener has to supply the spacing.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        SettingsActivityCallback insetsListener = new SettingsActivityCallback(this);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, insetsListener);
        View toolbarForInsets = this.toolbar;
        // Requests a pass now so the listener sees the current insets without waiting for a later
        // layout change.
        toolbarForInsets.requestApplyInsets();
        // On recreation the FragmentManager restores the existing fragment, and replacing it again
        // would reset its state.
        if (bundle == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings_container, new SettingsFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public final boolean onNavigateUp() {
        finish();
        // Returning true reports the up navigation as handled.
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferencesHolder.prefs;
        int unsupportedVersion = prefs.getInt("prefs_sync_unsupported_schema_version", 0);
        // Example: if stored 3 and supported 2, execution falls through and the toast is shown.
        // Once the app supports 3 or more, both keys go back to 0, so a later unsupported version
        // shows the toast again.
        if (unsupportedVersion <= PreferencesHolder.supportedSyncSchemaVersion()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("prefs_sync_unsupported_schema_version", 0);
            editor.apply();
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putInt("prefs_sync_unsupported_schema_toast_shown_version", 0);
            editor2.apply();
            return;
        }
        // The update toast is shown only once per unsupported schema version.
        if (prefs.getInt("prefs_sync_unsupported_schema_toast_shown_version", 0) == unsupportedVersion) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prefs_sync_unsupported_schema_toast_shown_version", unsupportedVersion);
        editor.apply();
        Toast.makeText(this, R.string.sync_update_required, Toast.LENGTH_LONG).show();
    }

    public final void enableGoogleSync(String email) {
        SharedPreferences.Editor editor = PreferencesHolder.prefs.edit();
        editor.putBoolean("prefs_sync_google_enabled", true);
        editor.apply();
        PreferencesHolder.setGoogleAccount(email);
        Context applicationContext = getApplicationContext();
        // The sync is scheduled with the application context so the work does not hold this
        // activity.
        SyncScheduler.schedule(applicationContext, 0L);
        Function0 callback = pendingSignInCallback;
        if (callback != null) {
            callback.invoke();
        }
        // The callback is cleared after one run, so a later enableGoogleSync without a new
        // requestSignIn invokes nothing.
        pendingSignInCallback = null;
    }

    public final void requestSignIn(Function0 onSignedIn) {
        // A second request before completion replaces the earlier callback, which is then never
        // run.
        pendingSignInCallback = onSignedIn;
        DriveAuthorizer authorizer = (DriveAuthorizer) driveAuthorizer.getValue();
        // Three callbacks told apart by 0, 1 and 2. The first two go to the success handler
        // together with the authorizer, and the third goes to the failure listener.
        SettingsAuthCallback onAuthorized = new SettingsAuthCallback(this, 0);
        SettingsAuthCallback onAuthorizationPending = new SettingsAuthCallback(this, 1);
        SettingsAuthCallback onAuthorizationFailed = new SettingsAuthCallback(this, 2);
        AuthorizationClient client = Identity.getAuthorizationClient(this);
        // Request access to the app's private Drive folder.
        List scopes = CollectionsKt.listOf(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        Preconditions.checkArgument(!scopes.isEmpty(), "requestedScopes cannot be null or empty");
        Task task = client.authorize(new AuthorizationRequest(scopes, null, false, false, null, null, null, false, null, false, 0));
        AuthorizationSuccessHandler successHandler = new AuthorizationSuccessHandler(onAuthorized, onAuthorizationPending, authorizer);
        TaskListener successListener = new TaskListener(successHandler);
        // The success listener is posted on the main thread, while the failure listener uses the
        // Task default executor.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, successListener);
        task.addOnFailureListener(new TaskListener(onAuthorizationFailed));
    }
}
