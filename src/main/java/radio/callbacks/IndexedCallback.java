package radio.callbacks;

import radio.functions.Callback;

/** The default FFT callback: nobody listens. */
public class IndexedCallback implements Callback {

    public final int id;

    public IndexedCallback(int id) {
        this.id = id;
    }

    @Override
    public void onData(float[] fft) {
    }
}
