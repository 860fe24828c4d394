/*
 * Holds an equalizer preset made of a name, one gain per band and an enabled flag, and lets it
 * pass through an Android Parcel. The creator rebuilds a preset through the Parcel constructor,
 * which reads the fields back in the order writeToParcel wrote them. Copy constructors give the
 * new preset its own gain array.
 */
package com.garrorel.basslib.player.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import audio.EqualizerEffects;

public class EQPreset implements Parcelable {

    public String   name;
    /**
     * Sized to EqualizerEffects.bandCount by default; constructors that take an array replace it,
     * so the length can differ.
     */
    public float[]  bandGains  = new float[EqualizerEffects.bandCount];
    public boolean  enabled     = false;

    public static final Parcelable.Creator<EQPreset> CREATOR = new Creator<EQPreset>() {

        @Override
        public EQPreset createFromParcel(Parcel source) {
            return new EQPreset(source);
        }

        @Override
        public EQPreset[] newArray(int size) {
            return new EQPreset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: name, the gain array, then enabled.
        dest.writeString(name);
        dest.writeFloatArray(bandGains);
        // The Parcel constructor maps only 1 back to true.
        dest.writeInt(enabled ? 1 : 0);
    }

    public EQPreset(String name, float[] bandGains, boolean enabled) {
        this.name = name;
        // Keeps the caller's array itself, so the caller's later edits change this preset.
        this.bandGains = bandGains;
        this.enabled = enabled;
    }

    public EQPreset(String name, float[] bandGains) {
        this.name = name;
        this.bandGains = bandGains;
    }

    public EQPreset() {
    }

    public EQPreset(Parcel source) {
        this.name = source.readString();
        this.bandGains = source.createFloatArray();
        this.enabled = source.readInt() == 1;
    }

    /**
     * Enabled is not copied here, so the copy starts disabled.
     */
    public EQPreset(EQPreset rhs) {
        this.name = rhs.name;
        this.bandGains = Arrays.copyOf(rhs.bandGains, rhs.bandGains.length);
    }

    public EQPreset(EQPreset rhs, boolean enabled) {
        this.name = rhs.name;
        this.enabled = enabled;
        this.bandGains = Arrays.copyOf(rhs.bandGains, rhs.bandGains.length);
    }
}
