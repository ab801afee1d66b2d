package filters;

/**
 * Raised-cosine spectrum for a given roll-off and symbol period: flat up to (1 - rollOff) / 2T,
 * zero above (1 + rollOff) / 2T and a half cosine between. The gain is 1 in the flat part, times
 * the scale.
 */
public class FrequencyResponse {
    private final float rollOff;
    private final float symbolPeriod;
    private float scale;

    public FrequencyResponse(float rollOff, float symbolPeriod) {
        this.rollOff = rollOff;
        this.symbolPeriod = symbolPeriod;
        this.scale = 1.0f;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Gain at the frequency in Hz; the sign of the frequency is ignored. */
    public float gainAt(float frequency) {
        double f = Math.abs(frequency);
        double low = (1.0 - rollOff) / (2.0 * symbolPeriod);
        double high = (1.0 + rollOff) / (2.0 * symbolPeriod);
        if (f <= low) {
            return scale;
        }
        if (f > high) {
            return 0.0f;
        }
        return (float) (scale * 0.5 * (1.0 + Math.cos(Math.PI * symbolPeriod / rollOff * (f - low))));
    }
}
