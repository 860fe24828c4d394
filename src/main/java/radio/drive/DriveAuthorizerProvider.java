/*
 * Builds a new DriveAuthorizer bound to the held settings activity on each invoke call, as a
 * Kotlin no-argument function object.
 */
package radio.drive;

import com.garrorel.radioapp.ui.settings.SettingsActivity;

import kotlin.jvm.functions.Function0;
/** Makes the settings screen's DriveAuthorizer, which it keeps lazily. */
public final class DriveAuthorizerProvider implements Function0<Object> {
    private final SettingsActivity activity;

    public DriveAuthorizerProvider(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        return new DriveAuthorizer(activity);
    }
}
