/*
 * Playback states; PlayerStore publishes DUCKED in place of PLAY while ducked.
 */
package radio.playback

enum class PlayState {
    STOPPED, CONNECTING, BUFFERING, PLAY, PAUSED, DUCKED
}
