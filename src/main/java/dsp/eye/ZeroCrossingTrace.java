/*
 * Finds sign changes in the filtered block and turns the spacing between successive crossings into
 * run lengths for BaseTrace. After a crossing it jumps eyeSamples ahead, and finish shifts the
 * last edge and phase into the next block's indices.
 */
package dsp.eye;

class ZeroCrossingTrace extends BaseTrace {
    private ZeroCrossingTrace(PeakDetector owner, float symbolPeriod) {
        super(owner, symbolPeriod);
    }

    static BaseTrace create(PeakDetector owner, float symbolPeriod) {
        return new ZeroCrossingTrace(owner, symbolPeriod);
    }

    // Linear interpolation of the zero crossing between index - 1 and index.
    private float interpolateCrossing(float[] eye_buffer, int index) {
        float current = eye_buffer[index];
        float delta = current - eye_buffer[index - 1];
        if (delta == 0.0f) {
            return index - 0.5f;
        }
        // With -0.2 at index 9 and 0.6 at index 10, delta is 0.8 and the crossing lies at 9.25.
        return index - (current / delta);
    }

    @Override
    void scanSample(float[] eye_buffer, int index) {
        if (index < getPosition()) {
            return;
        }
        if ((eye_buffer[getPosition() - 1] < 0.0f) != (eye_buffer[getPosition()] < 0.0f)) {
            if (getEdge() != Integer.MIN_VALUE) {
                float crossing = interpolateCrossing(eye_buffer, index);
                // Intervals are counted in units of getGain(), so a crossing at 40.0 after one at
                // 20.0 with gain 5 gives round(4) - 1 = 3: three ones and a zero.
                processRunLength(Math.round((crossing - getPhase()) / this.owner.getGain()) - 1);
                setPhase(crossing);
            }
            setEdge(index);
            addOffset(this.owner.getEyeSamples());
            return;
        }
        advance(1);
    }

    @Override
    void finish() {
        if (getEdge() != Integer.MIN_VALUE) {
            setEdge(toAbsoluteIndex(getEdge()));
            setPhase(toAbsolute(getPhase()));
        }
    }
}
