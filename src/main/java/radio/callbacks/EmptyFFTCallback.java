package radio.callbacks;

import radio.functions.Callback;

/** The default FFT callback: nobody listens. */
public class EmptyFFTCallback implements Callback {

    @Override
    public void onData(float[] fft) {
    }
}
