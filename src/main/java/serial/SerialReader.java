package serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * Reads a USB serial port on its own thread and hands each chunk read to its listener; a read
 * error stops the reader and is reported to the listener.
 */
public class SerialReader implements Runnable {

    public enum ReaderState {
        STOPPED,
        RUNNING,
        STOPPING
    }

    public interface SerialReaderListener {
        void onData(byte[] data);

        void onReaderError(Exception e);
    }

    private static final int READ_TIMEOUT_MS = 200;
    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private volatile SerialReaderListener listener;
    private volatile ReaderState state = ReaderState.STOPPED;

    public SerialReader(UsbSerialPort port, SerialReaderListener listener) {
        this.port = port;
        this.listener = listener;
    }

    public SerialReaderListener getListener() {
        return listener;
    }

    public void setListener(SerialReaderListener listener) {
        this.listener = listener;
    }

    public ReaderState getState() {
        return state;
    }

    /** Starts the reader thread; throws IllegalStateException when it is not stopped. */
    public synchronized void start() {
        if (state != ReaderState.STOPPED) {
            throw new IllegalStateException("already started");
        }
        state = ReaderState.RUNNING;
        Thread thread = new Thread(this, "SerialReader");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (state == ReaderState.RUNNING) {
            state = ReaderState.STOPPING;
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (state == ReaderState.RUNNING) {
                int count = port.read(buffer, READ_TIMEOUT_MS);
                if (count > 0) {
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);
                    SerialReaderListener l = listener;
                    if (l != null) {
                        l.onData(data);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            SerialReaderListener l = listener;
            if (state == ReaderState.RUNNING && l != null) {
                l.onReaderError(e);
            }
        } finally {
            synchronized (this) {
                state = ReaderState.STOPPED;
            }
        }
    }
}
