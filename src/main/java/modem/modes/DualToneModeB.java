/*
 * Two-bit transmit mode like DualToneModeA, but with every shift moved on by π/4.
 */
package modem.modes;

import com.prisavia.woad.SessionConfig;

public class DualToneModeB extends DualToneModeBase {
    public DualToneModeB(int preamble, int postamble, int pipe, boolean yes, float nextChunk, float full, int off, SessionConfig config) {
        super(preamble, postamble, pipe, yes, nextChunk, full, off, config);
        // Symbols 0, 1, 3 and 2 get shifts π/4, 3π/4, 5π/4 and 7π/4 in turn.
        setPhases(new double[]{0.7853981633974483, 2.356194490192345, 5.497787143782138, 3.9269908169872414});
    }
}
