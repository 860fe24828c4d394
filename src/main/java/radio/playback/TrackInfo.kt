package radio.playback

/** The stream's format, when known: bitrate in bits per second and codec name. */
class TrackInfo(@JvmField val bitrate: Int = 0, @JvmField val codec: String = "")
