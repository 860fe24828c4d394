package com.garrorel.animeradio.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import audio.EqualizerEffects
import com.garrorel.basslib.player.config.EQPreset
import player.PlayerStatusListener
import radio.playback.PlayerStatus
import radio.preferences.PreferencesHolder

/**
 * A screen's link to the playback service: it passes on every status the service publishes, from
 * its creation until release(). Its static members set the player's equalizer and effects; the
 * screens save the values, and restore() gives them to each new player.
 */
open class EqualizerController(val context: Context?, val listener: PlayerStatusListener) {

    private var enabled = true

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getParcelableExtra<PlayerStatus>("status")
            if (enabled && status != null) listener.onStatus(status)
        }
    }

    init {
        val filter = IntentFilter(RadioService.ACTION_STATUS_UPDATE)
        if (Build.VERSION.SDK_INT >= 33) context?.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context?.registerReceiver(receiver, filter)
    }

    /** Enabling passes on the current status, once the caller's setup has run. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (enabled) Handler(Looper.getMainLooper()).post { if (this.enabled) listener.onStatus(RadioService.playbackState) }
    }

    fun release() {
        enabled = false
        try {
            context?.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // already released
        }
    }

    companion object {

        private val prefs get() = PreferencesHolder.prefs

        /** The EQ screen's saved effects, by id: -1 is the first. */
        private val effectKeys = arrayOf("pref_eq_preamp", "pref_eq_bandwidth", "pref_eq_volume",
            "pref_eq_balance", "pref_eq_low_shelf", "pref_eq_high_shelf")

        /**
         * An effect (-1..-6) or a band's gain (0..9, -1..1) on the player. The ids are the
         * player's: the EQ screen's preamp, bandwidth, volume, balance, low and high shelf
         * controls drive its level, pitch, volume, mono, reverb and echo. The screen's controls
         * rest at 0 and so do these effects but pitch, whose 0..1 gives 0.5..2.0: the bandwidth's
         * 0..1 is moved onto 1.0..2.0, so the screen at rest keeps the sound as it is.
         */
        @JvmStatic
        fun setEffect(id: Int, value: Float) {
            RadioService.player?.applyEffect(id, if (id == -2) (1 + 2 * value) / 3 else value)
        }

        /** The preset's band gains, while the equalizer is on. */
        @JvmStatic
        fun applyPreset(preset: EQPreset) {
            if (prefs.getBoolean("pref_eq_enabled", true)) RadioService.player?.setEqualizerPreset(preset)
        }

        /** On: the saved band gains; off: flat. */
        @JvmStatic
        fun setEqualizer(enable: Boolean) {
            val gains = if (enable) PreferencesHolder.getFloats(prefs, "pref_eq_preset_", EqualizerEffects.EQ_DEFAULT_GAINS, 0f)
                else EqualizerEffects.EQ_DEFAULT_GAINS
            RadioService.player?.setEqualizerPreset(EQPreset("", gains))
        }

        @JvmStatic
        fun setCompressor(enable: Boolean) {
            RadioService.player?.equalizer?.setCompressor(enable)
        }

        /** Gives a new player the saved effects, band gains and compressor. */
        @JvmStatic
        fun restore() {
            effectKeys.forEachIndexed { i, key -> setEffect(-1 - i, prefs.getFloat(key, if (i == 2) 1f else 0f)) }
            setEqualizer(prefs.getBoolean("pref_eq_enabled", true))
            setCompressor(prefs.getBoolean("pref_compressor_enabled", false))
        }
    }
}
