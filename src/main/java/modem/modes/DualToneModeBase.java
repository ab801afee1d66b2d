/*
 * Shared setup for the two-bit transmit modes: passes 2400 and 1200.0 to PhaseSynthesizerBase, and
 * subclasses only supply the four-entry phase table.
 */
package modem.modes;

import com.prisavia.woad.SessionConfig;

public abstract class DualToneModeBase extends PhaseSynthesizerBase {
    public DualToneModeBase(int preamble, int postamble, int pipe, boolean yes, float nextChunk, float full, int noClient, SessionConfig config) {
        super(2400, preamble, postamble, pipe, yes, nextChunk, full, noClient, 1200.0, config);
    }

    @Override
    int getBitsPerSymbol() {
        return 2;
    }
}
