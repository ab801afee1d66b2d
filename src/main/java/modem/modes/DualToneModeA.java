/*
 * Two-bit transmit mode whose phase shift per symbol is always a whole quarter turn.
 */
package modem.modes;

import com.prisavia.woad.SessionConfig;

public class DualToneModeA extends DualToneModeBase {
    public DualToneModeA(int preamble, int postamble, int pipe, boolean yes, float nextChunk, float full, int noClient, SessionConfig config) {
        super(preamble, postamble, pipe, yes, nextChunk, full, noClient, config);
        // Symbols 0, 1, 3 and 2 get shifts 0, π/2, π and 3π/2, so neighbouring shifts differ in
        // one bit.
        setPhases(new double[]{0.0, 1.5707963267948966, 4.71238898038469, 3.141592653589793});
    }
}
