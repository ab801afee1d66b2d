package app.gps;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Abstract GPS source with a factory method for the default implementation.
 */
public abstract class GpsReaderFactory extends GpsSource {

    /**
     * Package-private, so only classes in app.gps can subclass it.
     */
    GpsReaderFactory() {
    }

    /**
     * Creates the default GPS source.
     *
     * @param activity parent activity
     * @return {@link FusedLocationProvider} instance
     */
    @NonNull
    public static GpsReaderFactory create(AppCompatActivity activity) {
        // Always returns a new FusedLocationProvider, whatever activity is passed.
        return new FusedLocationProvider();
    }
}
