package radio.listeners;

/** Told of a value seek view's position: while it moves, and once it is set. */
public interface OnSeekListener {
    void onSeeking(int position);

    void onSeek(int position);
}
