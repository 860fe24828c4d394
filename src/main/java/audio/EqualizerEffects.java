package audio;

import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.util.Arrays;

/**
 * The equalizer and effects of the player on its BASS channel: a DX8 parametric EQ per band,
 * BASS_FX pitch shift and channel mix (mono), DX8 reverb, echo and compressor, and the channel's
 * DSP volume. The values are kept, so a channel attached later gets them too.
 */
public class EqualizerEffects {

    public static final int bandCount = 10;
    /** Flat: every band at 0. */
    public static final float[] EQ_DEFAULT_GAINS = new float[bandCount];
    /** Band centres in Hz, an octave apart. */
    private static final float[] CENTERS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /** Band gains in dB. */
    public final float[] gains = new float[bandCount];
    /** Pitch factor; volume 0..1; mono, reverb and echo 0..1. */
    public float pitch = 1, volume = 1, mono, reverb, echo;
    /** A DX8 compressor with its default parameters is on the channel. */
    public boolean compressor;
    /** Effects on the attached channel, 0 when none. */
    public final int[] bandFx = new int[bandCount];
    public int pitchFx, monoFx, reverbFx, echoFx, compressorFx;
    private int channel;

    public synchronized void attach(int channel) {
        this.channel = channel;
        for (int band = 0; band < bandCount; band++) {
            bandFx[band] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            setBandGain(band, gains[band]);
        }
        pitchFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_PITCHSHIFT, 0);
        monoFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_MIX, 0);
        reverbFx = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_REVERB, 0);
        echoFx = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_ECHO, 0);
        setPitch(pitch);
        setVolume(volume);
        setMono(mono);
        setReverb(reverb);
        setEcho(echo);
        compressorFx = 0;
        setCompressor(compressor);
    }

    public synchronized void release() {
        channel = pitchFx = monoFx = reverbFx = echoFx = compressorFx = 0;
        Arrays.fill(bandFx, 0);
    }

    public synchronized void setBandGain(int band, float gain) {
        gains[band] = gain;
        BASS.BASS_DX8_PARAMEQ params = new BASS.BASS_DX8_PARAMEQ();
        params.fCenter = CENTERS[band];
        params.fBandwidth = 12;
        params.fGain = gain;
        BASS.BASS_FXSetParameters(bandFx[band], params);
    }

    /** Changes the pitch by this factor, keeping the tempo. */
    public synchronized void setPitch(float pitch) {
        this.pitch = pitch;
        BASS_FX.BASS_BFX_PITCHSHIFT params = new BASS_FX.BASS_BFX_PITCHSHIFT();
        params.fPitchShift = pitch;
        BASS.BASS_FXSetParameters(pitchFx, params);
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOLDSP, volume);
    }

    /** From 0.5 up, both outputs carry both channels. */
    public synchronized void setMono(float mono) {
        this.mono = mono;
        int both = BASS_FX.BASS_BFX_CHAN1 | BASS_FX.BASS_BFX_CHAN2;
        BASS_FX.BASS_BFX_MIX params = new BASS_FX.BASS_BFX_MIX();
        params.lChannel = mono >= 0.5f ? new int[]{both, both} : new int[]{BASS_FX.BASS_BFX_CHAN1, BASS_FX.BASS_BFX_CHAN2};
        BASS.BASS_FXSetParameters(monoFx, params);
    }

    /** The reverb mix: 0 is off (-96 dB), 1 is 0 dB. */
    public synchronized void setReverb(float reverb) {
        this.reverb = reverb;
        BASS.BASS_DX8_REVERB params = new BASS.BASS_DX8_REVERB();
        params.fReverbMix = reverb > 0 ? (float) Math.max(-96, 20 * Math.log10(reverb)) : -96;
        params.fReverbTime = 1000;
        BASS.BASS_FXSetParameters(reverbFx, params);
    }

    /** The echo's wet share: 0 is off, 1 is half, with 250 ms delays. */
    public synchronized void setEcho(float echo) {
        this.echo = echo;
        BASS.BASS_DX8_ECHO params = new BASS.BASS_DX8_ECHO();
        params.fWetDryMix = echo * 50;
        params.fFeedback = 30;
        params.fLeftDelay = params.fRightDelay = 250;
        BASS.BASS_FXSetParameters(echoFx, params);
    }

    public synchronized void setCompressor(boolean compressor) {
        this.compressor = compressor;
        if (compressor && compressorFx == 0)
            compressorFx = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_COMPRESSOR, 0);
        else if (!compressor && compressorFx != 0) {
            BASS.BASS_ChannelRemoveFX(channel, compressorFx);
            compressorFx = 0;
        }
    }

    /** Preset gains run -1..1 and are scaled as applyEffect scales a band: 1 gives 15 dB. */
    public synchronized void applyPreset(EQPreset preset) {
        for (int band = 0; band < Math.min(bandCount, preset.bandGains.length); band++)
            setBandGain(band, preset.bandGains[band] * 15);
    }
}
