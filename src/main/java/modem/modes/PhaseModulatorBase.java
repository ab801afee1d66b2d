/*
 * Shared two-bit receive setup: codes in Gray order, steps of π/2, both span factors 1 and filter
 * order 2.
 */
package modem.modes;

import link.TncEventListener;

public abstract class PhaseModulatorBase extends PhaseAudioDecoder {
    private static final byte[] GRAY_CODE = new byte[]{0, 1, 3, 2};

    PhaseModulatorBase(TncEventListener listener, float offset, float high, float low) {
        super(2400, 2, listener, GRAY_CODE, offset, 1.5707964F, high, low, 1.0F, 1.0F, 2);
    }
}
