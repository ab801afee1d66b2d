package afsk1200;

import app.audio2.SpectralFilter;

import link.TncEventListener;

/**
 * Receives AFSK at 1200 baud (tones 1200 Hz and 2200 Hz). Three decoders compare the tone powers with
 * the high tone weighted 1/RATIO, 1 and RATIO, so a radio that tilts the audio still gives clean
 * edges to one of them.
 */
public class Afsk1200Demodulator extends SpectralFilter {
    /** Amplitude ratio between neighbouring decoder thresholds. */
    private static final float RATIO = 2.0f;

    protected Afsk1200Demodulator(float lowFreq, float highFreq, int baudRate, TncEventListener listener) {
        // Blocks of 32 bits or more, one bit tapered at each end, half a bit more kept for the
        // next block, a half-bit dead time after each edge, and kernels in phase and in
        // quadrature.
        super(lowFreq, highFreq, baudRate, 32, 1.0f, 1.5f, RATIO, 0.5f, new float[]{0.0f, (float) (Math.PI / 2.0)}, listener);
    }

    public static Afsk1200Demodulator create(float lowFreq, float highFreq, int baudRate, TncEventListener listener) {
        Afsk1200Demodulator demodulator = new Afsk1200Demodulator(lowFreq, highFreq, baudRate, listener);
        demodulator.addDecoders(new float[]{1.0f / RATIO, 1.0f, RATIO});
        return demodulator;
    }

    @Override
    protected void onConfigured() {
        // The pass band reaches half the baud rate beyond each tone.
        float binWidth = (float) getOffset() / getPendingFrames();
        setLowBin((int) Math.floor((getLowFreq() - getFrameLength() / 2.0f) / binWidth));
        setHighBin((int) Math.ceil((getHighFreq() + getFrameLength() / 2.0f) / binWidth));
    }
}
