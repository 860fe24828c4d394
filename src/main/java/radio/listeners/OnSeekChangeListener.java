package radio.listeners;

import com.garrorel.animeradio.views.SpectrumView;

/** Told of a drag across the spectrum view: the volume it sets, from 0 at the left to 1. */
public interface OnSeekChangeListener {
    /** While the drag goes on. */
    void onVolumeChanging(SpectrumView view, float newVolume);

    /** When it ends. */
    void onVolumeChanged(SpectrumView view, float newVolume);
}
