package app.gps;

import android.content.Context;

import com.prisavia.preferences.GpsSettingsFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Runs a thread that reads an NMEA stream from some source, such as a serial port or a
 * bluetooth connection.
 */
public abstract class GpsStreamReader implements Runnable {

    /**
     * The object that this reader belongs to.
     */
    private final NmeaGpsSource owner;

    /**
     * The context used to reset the GPS state.
     */
    private final Context context;

    /**
     * The input stream the GPS data is read from.
     */
    private InputStream stream;

    /**
     * Constructor.
     */
    GpsStreamReader(NmeaGpsSource owner, Context context) {
        this.owner = owner;
        this.context = context;
        stream = null;
    }

    /**
     * @return The owner of this reader, a source of GPS data.
     */
    protected NmeaGpsSource getOwner() {
        return owner;
    }

    /**
     * Reads GPS data from the input stream and hands-off the bytes received to the owner.
     */
    void readLoop() {
        // The loop ends on end of stream, on an IOException, such as the stream being closed by
        // close(), or on running out of memory. Read timeouts keep it going.
        try {
            byte[] packet = new byte[1024];
            int packetLen;
            try {
                while (true) {
                    try {
                        packetLen = stream.read(packet);
                        if (packetLen > 0) {
                            // The bytes are copied so the owner gets exactly packetLen of them and
                            // the packet array can be refilled on the next read. Reads of zero or
                            // fewer bytes forward nothing.
                            owner.onBytesReceived(Arrays.copyOf(packet, packetLen));
                        } else if (packetLen < 0) {
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        /* NOP */
                    }
                }
            } catch (IOException e) {
                /* NOP */
            }
        } catch (OutOfMemoryError e) {
            /* NOP */
        }
    }

    /**
     * Starts the reader, opening the stream, and then handling the stream.
     */
    @Override
    public void run() {
        // The finally block resets the GPS state on every exit, so after a failed open or a
        // refused start the reset runs twice.
        try {
            // Only open the stream when the reader is allowed to start
            if (canStart(context)) {
                try {
                    stream = openStream();
                    readLoop();
                } catch (IOException e) {
                    // We could not open the stream
                    GpsSettingsFragment.resetGpsState(context);
                }
            } else {
                GpsSettingsFragment.resetGpsState(context);
            }
        } finally {
            // The reader has finished, so reset the GPS state
            GpsSettingsFragment.resetGpsState(context);
        }
    }

    /**
     * Derivatives of GpsStreamReader should override this function to open the InputStream that
     * is contained in the reader.
     */
    public abstract InputStream openStream() throws IOException;

    /**
     * Derivatives of GpsStreamReader should override this function to return if the reader can
     * actually connect to the desired GPS source.
     */
    public abstract boolean canStart(Context context);

    /**
     * Closes and inhibits further operations of the reader.
     */
    public abstract void close();
}
