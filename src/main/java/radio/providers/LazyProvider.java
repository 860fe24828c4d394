package radio.providers;

import com.garrorel.radioapp.ui.settings.SettingsActivity;

import kotlin.jvm.functions.Function0;
import radio.drive.DriveAuthorizer;

/** Makes what a screen keeps lazily: 21 the settings screen's DriveAuthorizer. */
public final class LazyProvider implements Function0<Object> {
    private final int kind;
    private final SettingsActivity activity;

    public LazyProvider(int kind, SettingsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        return new DriveAuthorizer(activity);
    }
}
