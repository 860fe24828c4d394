package com.garrorel.animeradio.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import player.PlayerStatusListener
import radio.playback.PlayerStatus

/**
 * A screen's link to the playback service: it passes on every status the service publishes, from
 * its creation until release().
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
}
