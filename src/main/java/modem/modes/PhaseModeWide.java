/*
 * Two-bit receive mode with no start offset and a pass band of 1775 ± 1050.
 */
package modem.modes;

import link.TncEventListener;

public class PhaseModeWide extends PhaseModulatorBase {
    public static PhaseModeWide create(TncEventListener listener) {
        return new PhaseModeWide(listener);
    }

    public PhaseModeWide(TncEventListener listener) {
        super(listener, 0.0F, 1775.0F, 1050.0F);
    }
}
