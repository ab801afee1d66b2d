package app.gps;

import app.nmea.NmeaParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * A GPS source that supplies NMEA sentences along its data stream.
 */
public abstract class NmeaGpsSource extends GpsSource {

    // Where the NMEA bytes are persisted to between calls to onBytesReceived()
    private final StringBuilder buffer = new StringBuilder(2);

    // The Location object becomes valid during the parsing of NMEA sentences, and will be
    // stored as soon as its found.
    private final Location location;

    // The parser that handles the NMEA sentences.
    private final NmeaParser nmeaParser;

    // The thread that will run the GPS source.
    private Thread readerThread;

    // When read from a single-shot request, set this to true, so as to signal the reader thread to stop
    // itself after a single location record is located, read, and processed.
    private boolean stopPending;

    // A link to the main activity, used to communicate messages to the user etc..
    protected MainActivity activity;

    /**
     * Constructor.
     */
    public NmeaGpsSource() {
        // One Location is reused for every fix. Time, bearing, speed and altitude keep their last
        // values when a later sentence lacks them.
        location = new Location("");
        readerThread = null;
        stopPending = false;
        activity = null;
        nmeaParser = new NmeaParser();
    }

    /**
     * Gets an NmeaGpsSource from the preferences.
     * @param context The context used to get the NmeaGpsSource.
     * @return The selected NmeaGpsSource.
     */
    public static NmeaGpsSource fromPreferences(final AppCompatActivity context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // the selected location provider
        String sourceName = preferences.getString("gps_interfaces", "USB");
        return LocationProviders.findProvider(sourceName);
    }

    /**
     * Continues to process or discard bytes received from the GPS source.  Parse complete NMEA
     * sentences.
     */
    private void scanForTerminators() {
        // Endings are tried in the order of LINE_ENDINGS. The first one found in the buffer is the
        // only one handled in this call.
        for (String ending : NmeaParser.LINE_ENDINGS) {
            // Using the last terminator handles every complete sentence received so far. Only the
            // text after it waits for more bytes.
            int endingIndex = buffer.lastIndexOf(ending);
            // If there is no terminator of this type and over 1024 characters are buffered, the
            // buffer is dropped, so a stream without line endings cannot grow it without bound.
            if (endingIndex != -1) {
                parseSentences();
                // If there are any left over, pick it up next time
                buffer.delete(0, endingIndex + ending.length());
                // Only one ending type per scan
                break;
            } else if (buffer.length() > 1024) {
                // No endings and too large?
                buffer.setLength(0);
            }
        }
    }

    /**
     * Process NMEA sentences.
     */
    private void parseSentences() {
        final String sentences = buffer.toString();
        // Each NMEA sentence begins with '$', so splitting on it yields one sentence per piece,
        // and trim() strips the line ending.
        String[] splitLI = sentences.split("\\$");
        for (String l : splitLI) {
            l = l.trim();
            // The parser is reset before each sentence so values from the previous one do not leak
            // into this one's getters.
            nmeaParser.reset();
            if (nmeaParser.parse(l, null)) {
                Double latitude = nmeaParser.getLatitude();
                Double longitude = nmeaParser.getLongitude();
                Double trueCourse = nmeaParser.getTrueCourse();
                Double speed = nmeaParser.getSpeedKmh();
                // Only a sentence carrying a position updates and saves the location. All others
                // are dropped.
                if ((latitude != null) && (longitude != null)) {
                    // API 34 MSL altitude setting:
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        Double altitude = nmeaParser.getAltitude();
                        if (altitude != null)
                            location.setMslAltitudeMeters(altitude);
                    }
                    Calendar utcTime =  nmeaParser.getUtcTime();
                    if (utcTime != null)
                        location.setTime(utcTime.getTimeInMillis());
                    if (trueCourse != null)
                        location.setBearing(trueCourse.floatValue());
                    // km/h to m/s
                    if (speed != null)
                        location.setSpeed((float)(speed / 3.6));
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    GpsSource.saveLocation(activity, location);
                    // One-shot?
                    if (stopPending) {
                        stopReader(activity);
                        GpsSettingsFragment.resetGpsState(null);
                        stopPending = false;
                    }
                }
            }
        }
    }

    /**
     * NMEA stream sources need nothing more to be enabled.
     * @param activity The main activity of the application.
     * @return A status on the result of the call.
     */
    @Override
    GpsStatus ensureEnabled(final MainActivity activity) {
        return GpsStatus.GPS_STATUS_OK;
    }

    @Override
    GpsStatus checkHardware(final MainActivity activity, final GpsManager gpsManager, boolean isSingle) {
        return GpsStatus.GPS_STATUS_OK;
    }

    @Override
    GpsStatus startDeferred(final MainActivity activity) {
        // The flag is set before the reader thread starts, so Thread.start() makes it visible to
        // that thread.
        stopPending = true;
        return startReader(activity);
    }

    public abstract String getLabel(final Context context);

    public abstract String getTypeName();

    /**
     * @return The readerThread used by this object.
     */
    Thread getReaderThread() {
        return readerThread;
    }

    /**
     * Call this function when new bytes are received from the GPS source.  The bytes will be
     * shunted off to any object that receives them - after this point, the caller can let go of
     * them.
     * @param incomingBytes The bytes received from the GPS source
     */
    void onBytesReceived(final byte[] incomingBytes) {
        // This is called on the reader thread from GpsStreamReader.readLoop.
        buffer.append(new String(incomingBytes, StandardCharsets.UTF_8));
        scanForTerminators();
    }

    /**
     * Associates a new reader thread to be executed.
     * @param readerThread The reader thread to install into this object.
     */
    void setReaderThread(final Thread readerThread) {
        this.readerThread = readerThread;
    }

    /**
     * @param preferences The preferences object needed to find the name.
     * @param context  The application context.
     * @return A user-friendly string that describes the source of the GPS data.
     */
    public abstract String getSourceName(final SharedPreferences preferences, final Context context);

    /**
     * @return The settings that should be displayed for this GPS source.
     */
    public abstract SettingsPreferenceFragment getSettings();
}
