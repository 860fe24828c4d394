package player;

import radio.playback.PlayerStatus;

/** Told of every status the playback service publishes. */
public interface PlayerStatusListener {
    void onStatus(PlayerStatus status);
}
