package playback;

/** What BASSMediaPlayer reports; it calls these from its worker threads as well as the main thread. */
public interface PlayerListener {

    void onConnecting();

    void onStreamCreated(int handle);

    void onBufferProgress(int percent);

    void onPlaybackStarted(int handle);

    void onMetadata(String title, String author);

    void onStreamEnded();

    void onStopped();

    void onError(int errorCode);

    void onReleased();
}
