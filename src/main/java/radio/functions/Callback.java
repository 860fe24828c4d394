package radio.functions;

/** Told of each FFT frame a view draws. */
public interface Callback {
    void onData(float[] fft);
}
