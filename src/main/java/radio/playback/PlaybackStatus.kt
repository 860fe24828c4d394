package radio.playback

/** The radioapp's name for the player state. */
typealias PlaybackStatus = PlayState
