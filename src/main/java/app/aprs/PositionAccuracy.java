package app.aprs;

/**
 * The accuracy of a position report in an APRS packet.
 */
public enum PositionAccuracy {
    /**
     * Ordered from the finest precision to the coarsest.
     */
    ACCURACY_FULL,
    ACCURACY_NEAREST_ONE_TENTH_MINUTE,
    ACCURACY_NEAREST_MINUTE,
    ACCURACY_NEAREST_TEN_MINUTES,
    ACCURACY_NEAREST_DEGREE
}
