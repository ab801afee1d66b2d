package afsk300;

import afsk1200.Afsk1200Demodulator;

import link.TncEventListener;

/**
 * Receives AFSK at 300 baud (tones 1600 Hz and 1800 Hz) the way the 1200 baud receiver does: three
 * decoders with the high tone weighted 1/RATIO, 1 and RATIO.
 */
public class Afsk300Demodulator extends Afsk1200Demodulator {
    private static final float RATIO = 2.0f;

    private Afsk300Demodulator(float lowFreq, float highFreq, int baudRate, TncEventListener listener) {
        super(lowFreq, highFreq, baudRate, listener);
    }

    public static Afsk300Demodulator create(float lowFreq, float highFreq, int baudRate, TncEventListener listener) {
        Afsk300Demodulator demodulator = new Afsk300Demodulator(lowFreq, highFreq, baudRate, listener);
        demodulator.addDecoders(new float[]{1.0f / RATIO, 1.0f, RATIO});
        return demodulator;
    }
}
