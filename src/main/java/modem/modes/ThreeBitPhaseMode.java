/*
 * Three-bit receive mode: steps of π/4 decoded through an eight-entry table, pass band 1800 ±
 * 1500, span factors 2.5 and filter order 3.
 */
package modem.modes;

import link.TncEventListener;

public class ThreeBitPhaseMode extends PhaseAudioDecoder {
    private static final byte[] CODE_TABLE = new byte[]{1, 0, 2, 3, 7, 6, 4, 5};

    public ThreeBitPhaseMode(TncEventListener listener) {
        super(4800, 3, listener, CODE_TABLE, 0.0F, 0.7853982F, 1800.0F, 1500.0F, 2.5F, 2.5F, 3);
    }

    public static ThreeBitPhaseMode create(TncEventListener listener) {
        return new ThreeBitPhaseMode(listener);
    }
}
