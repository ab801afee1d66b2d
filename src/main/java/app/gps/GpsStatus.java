package app.gps;

/**
 * Outcome of a step in starting a GPS source.
 */
public enum GpsStatus {
    GPS_STATUS_OK,
    /**
     * The step goes on in an activity result callback, so the caller stops here.
     */
    GPS_STATUS_CALLBACK,
    GPS_STATUS_FAIL,
}
