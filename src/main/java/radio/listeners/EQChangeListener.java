package radio.listeners;

import com.garrorel.basslib.player.config.EQPreset;

/** Told of the band gains edited in the equalizer view. */
public interface EQChangeListener {
    /** A curve to hear but not to keep. */
    void onPresetPreview(EQPreset preset, boolean finished);

    /** A curve to keep; custom when the user edited it. */
    void onPresetChanged(EQPreset preset, boolean custom);
}
