/*
 * Stand-in for the app's Google Cast player (com.google.android.gms:play-services-cast-framework
 * and its local stream server): there is no cast device here, so it never connects and playback
 * stays on the phone.
 */
package radio.cast

import com.garrorel.animeradio.data.RadioChannel
import radio.castcontext.CastContext
import radio.core.StateHolder
import radio.media.MediaClient
import java.util.Timer

class CastPlayer {
    var state: StateHolder? = null
    var timer: Timer? = null
    var port = 0
    var tag = ""
    var appName = ""
    var channel: RadioChannel? = null
    var callback: CastPlayerCallback? = null
    var castContext: CastContext? = null
    var session: CastSession? = null
    var server: CastServer? = null

    fun init() {
        session = castContext?.currentSession
    }

    fun isConnected() = session != null

    fun play(channel: RadioChannel) {
        this.channel = channel
    }

    fun resume() {}
}

class CastPlayerCallback(val player: CastPlayer)

class CastSession {
    var mode = 0
    var mediaClient: MediaClient? = null
}

class CastServer {
    fun stop() {}
}
