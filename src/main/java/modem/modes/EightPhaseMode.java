/*
 * Three-bit transmit mode with eight shifts in eighth-turn steps; it passes 4800 and 1600.0 to
 * PhaseSynthesizerBase.
 */
package modem.modes;

import com.prisavia.woad.SessionConfig;

public class EightPhaseMode extends PhaseSynthesizerBase {
    public EightPhaseMode(int preamble, int postamble, int pipe, boolean yes, float nextChunk, float full, int noClient, SessionConfig config) {
        super(4800, preamble, postamble, pipe, yes, nextChunk, full, noClient, 1600.0, config);
        // Symbols taken in the order 1, 0, 2, 3, 7, 6, 4, 5 receive the shifts 0 up to 7π/4 in
        // turn.
        setPhases(new double[]{0.7853981633974483, 0.0, 1.5707963267948966, 2.356194490192345, 4.71238898038469, 5.497787143782138, 3.9269908169872414, 3.141592653589793});
    }

    @Override
    int getBitsPerSymbol() {
        return 3;
    }
}
