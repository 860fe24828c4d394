package radio.listeners;

/** Told where a drag across a view is, from 0 to 1. */
public interface OnSeekChangeListener {
    void onSeekChanged(float fraction);
}
