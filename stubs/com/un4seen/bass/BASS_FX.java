/*
 * Stand-in for BASS_FX (com.un4seen.bass.BASS_FX), the native effects add-on of the BASS audio
 * library (un4seen.com), which can't be had here. Only the members this project calls, written
 * from its calls. Its effects are set on a channel with BASS.BASS_ChannelSetFX and keep their
 * parameters in the BASS stand-in; no sound is processed.
 */
package com.un4seen.bass;

public class BASS_FX {

    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_MIX = 0x10007;
    public static final int BASS_FX_BFX_PITCHSHIFT = 0x10015;

    public static final int BASS_BFX_CHAN1 = 1;
    public static final int BASS_BFX_CHAN2 = 2;

    private static final int VERSION = 0x02040c00;

    /** Volume effect: fVolume is a linear gain. */
    public static class BASS_BFX_VOLUME {
        public float fVolume;
    }

    /** Channel mix: lChannel[i] names the source channels (BASS_BFX_CHAN flags) of output i. */
    public static class BASS_BFX_MIX {
        public int[] lChannel;
    }

    /** Pitch shift keeping the tempo: fPitchShift is a factor, 1 keeps the pitch. */
    public static class BASS_BFX_PITCHSHIFT {
        public float fPitchShift;
    }

    public static int BASS_FX_GetVersion() {
        return VERSION;
    }
}
