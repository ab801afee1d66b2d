package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A Runnable that fetches a forecast and saves it. It performs network I/O, which Android does not
 * allow on the main thread, so it has to run on a background thread.
 */
public final class ForecastRefreshTask implements Runnable {

    private final Context context;
    private final double latitude;
    private final double longitude;
    private final Integer altitude;
    private final long ifModifiedSince;

    // serialises saving of forecasts
    private static final Object LOCK = new Object();

    public ForecastRefreshTask(
            final Context context,
            final double latitude,
            final double longitude,
            final Integer altitude,
            final long ifModifiedSince) {
        super();
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.ifModifiedSince = ifModifiedSince;
    }

    /**
     * Parses the forecast result and, if it is newer than what is already stored, persists it to
     * app preferences and to the on-disk forecast file. All operations are serialised on
     * {@link #LOCK}.
     *
     * <h3>Forecast string format</h3>
     * <pre>
     * version,updatedAt,lat,lon,altitude,startTime,expiration,lastModified\r
     * fieldData\r
     * …
     * </pre>
     * The notable positions are:
     * <ul>
     *   <li>index 1 — {@code updatedAt}: the server-reported timestamp the forecast was produced.
     *       Used as the duplicate-detection key.</li>
     *   <li>index 6 — {@code expiration}: the expiration time reported by the server; a forecast
     *       without a positive value is not saved.</li>
     *   <li>index 7 — {@code lastModified}: the last modified time reported by the server.</li>
     * </ul>
     * A forecast whose {@code updatedAt} is not newer than the last saved one (key
     * {@code weather_request_last_updated}) is discarded and a warning is shown.
     */
    public static void saveForecast(final String result, final Context context) {
        // Holding the lock across the duplicate check, the preference update and the file write
        // stops two tasks from saving interleaved forecasts.
        synchronized (LOCK) {
            if (result == null || context == null) return;
            final String[] forecastRecords = result.split("\r");
            // check forecast first
            if (forecastRecords.length > 0) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // the header record holds the server updated timestamp, the expiration time and
                // the last modified time
                final String[] headers = forecastRecords[0].split(",");
                String updatedAt = null;
                if (headers.length > 1) updatedAt = headers[1];
                // A missing or non-numeric expiration stays 0, and that keeps the forecast from
                // being saved.
                long expiration = 0;
                if (headers.length > 6) {
                    try {
                        expiration = Long.parseLong(headers[6]);
                    } catch (NumberFormatException ignored) {}
                }
                // A missing lastModified is stored as 0 and does not affect whether the forecast
                // is saved.
                long lastModified = 0;
                if (headers.length > 7) {
                    try {
                        lastModified = Long.parseLong(headers[7]);
                    } catch (NumberFormatException ignored) {}
                }
                // only forecasts with an updated timestamp and an expiration time are saved
                if ((updatedAt != null) && (expiration > 0)) {
                    // reject a forecast that is not newer than the last one already saved
                    final String lastUpdatedAt =
                            sp.getString("weather_request_last_updated", "");
                    // The comparison is lexicographic, which matches time order only while both
                    // stamps share one fixed-width format. An empty stored value means nothing has
                    // been saved yet, so the first forecast is always accepted.
                    if (!lastUpdatedAt.isEmpty() && (updatedAt.compareTo(lastUpdatedAt) <= 0)) {
                        MainActivity.showMessage(
                                SeverityLevel.SEVERITY_LEVEL_WARNING,
                                context.getString(R.string.message_weather_forecast_duplicate,
                                        updatedAt, lastUpdatedAt),
                                true,
                                true
                        );
                        return;
                    }
                    // save expiration time as reported from server
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("weather_expiration", expiration);
                    // and also last modified
                    editor.putLong("weather_last_modified", lastModified);
                    // record when this forecast was produced for duplicate detection
                    editor.putString("weather_request_last_updated", updatedAt);
                    // apply writes to disk asynchronously, but readers of these preferences see
                    // the new values at once.
                    editor.apply();
                    // write the forecast to the on-disk forecast file
                    try (final FileOutputStream outputStream =
                                 context.openFileOutput("weather_forecast.txt", Context.MODE_PRIVATE)) {
                        // The whole result, header record included, replaces any previous file
                        // contents.
                        outputStream.write(result.getBytes());
                    } catch (IOException ignored) {}
                }
            }
        }
    }

    @Override
    public void run() {
        final ForecastClient forecastClient = new ForecastClient(
                latitude,
                longitude,
                altitude,
                ifModifiedSince);
        forecastClient.serviceUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("weather_forecast_url", forecastClient.serviceUrl);
        // Blocks until the request completes or fails.
        final int fetchResult = forecastClient.fetch();
        // Any other status, including 0 when no response arrived, is reported together with
        // errorMessage.
        if (fetchResult == HttpURLConnection.HTTP_OK) {
            saveForecast(forecastClient.result, context);
        } else {
            // the data call failed, so just display the error
            MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_WARNING,
                    context.getString(
                            R.string.message_weather_failed_retrieve,
                            forecastClient.errorMessage,
                            fetchResult),
                    true,
                    true);
        }
    }
}
