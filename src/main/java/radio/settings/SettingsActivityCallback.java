package radio.settings;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.garrorel.animeradio.R;
import com.garrorel.radioapp.ui.settings.SettingsActivity;

/**
 * The settings screen's answer from Google's consent screen (given: the access is asked for again,
 * now without asking the user) and its toolbar's insets (clear of the status bar).
 */
public final class SettingsActivityCallback implements ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    private final SettingsActivity activity;

    public SettingsActivityCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK)
            activity.requestSignIn(activity.pendingSignInCallback);
        else
            Toast.makeText(activity, R.string.sync_sign_in_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, v.getPaddingBottom());
        return insets;
    }
}
