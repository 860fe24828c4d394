package audio;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

/**
 * The level (preamp) of the stream: a BASS_FX volume effect on its channel. Level 0 leaves the
 * sound as it is and 1 doubles it. The level is kept, so a channel attached later gets it too.
 */
public class StreamEffects {

    public float level;
    /** The volume effect on the attached channel, 0 when none. */
    public int fx;

    public synchronized void attach(int channel) {
        fx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_VOLUME, 0);
        setLevel(level);
    }

    public synchronized void release() {
        fx = 0;
    }

    public synchronized void setLevel(float level) {
        this.level = level;
        BASS_FX.BASS_BFX_VOLUME params = new BASS_FX.BASS_BFX_VOLUME();
        params.fVolume = 1 + level;
        BASS.BASS_FXSetParameters(fx, params);
    }
}
