/*
 * Two-bit receive mode with a π/4 start offset and a pass band of 1800 ± 1100; create wraps the
 * private constructor.
 */
package modem.modes;

import link.TncEventListener;

public class PhaseModeNarrow extends PhaseModulatorBase {
    public static PhaseModeNarrow create(TncEventListener listener) {
        return new PhaseModeNarrow(listener);
    }

    private PhaseModeNarrow(TncEventListener listener) {
        super(listener, 0.7853982F, 1800.0F, 1100.0F);
    }
}
