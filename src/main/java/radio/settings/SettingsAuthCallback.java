package radio.settings;

import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;

import com.garrorel.animeradio.R;
import com.garrorel.radioapp.ui.settings.SettingsActivity;
import com.google.android.gms.auth.api.identity.AuthorizationResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import radio.drive.DriveAuthorizer;

/**
 * The Drive authorization's outcome on the settings screen: 0 granted (Google sync goes on for the
 * account), 1 the user must agree first (Google's consent screen opens), 2 failed (sync stays off).
 */
public final class SettingsAuthCallback implements Function1<Object, Unit> {
    private final SettingsActivity activity;
    private final int kind;

    public SettingsAuthCallback(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object value) {
        String account = ((DriveAuthorizer) activity.driveAuthorizer.getValue()).getAccount();
        if (kind == 0 && account != null)
            activity.enableGoogleSync(account);
        else if (kind == 1)
            activity.signInLauncher.launch(
                    new IntentSenderRequest.Builder(((AuthorizationResult) value).getPendingIntent()).build());
        else
            Toast.makeText(activity, R.string.sync_sign_in_failed, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
