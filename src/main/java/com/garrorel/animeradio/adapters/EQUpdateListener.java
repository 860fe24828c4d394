package com.garrorel.animeradio.adapters;

/** Told of the equalizer changes made on the settings page. */
public interface EQUpdateListener {
    /** Band line (0..9) now has this gain, in dB. */
    void onChangeEQ(int line, float gain);

    void onEQEnabled(boolean enabled);
}
