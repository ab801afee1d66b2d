package app.alravex;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Forwards raw socket bytes to the listener as they arrive, with no framing. A chunk may hold part
 * of a frame or several frames.
 */
public class SocketDataReader implements Runnable {

    private final Socket socket;
    private final HardwareLayer listener;

    SocketDataReader(Socket socket, HardwareLayer listener) {
        this.listener = listener;
        this.socket = socket;
    }

    @Override
    public void run() {
        /* NOTE: It is very important to set the timeout value on the Socket, otherwise this
         * call will block, and if you kill the Socket then you get an exception, so more except-
         * ions is not really what we want
         */
        try (InputStream in = this.socket.getInputStream()) {
            final byte[] cmdBuffer = new byte[1024];
            // The loop ends on end of stream, an IOException or OutOfMemoryError. Read timeouts just retry.
            while (true) {
                try {
                    /* Note: we read as soon as we get any data. This can include incomplete
                     * data buffers, or multiple pieces of data. We will need to be able to
                     * handle either scenario.
                     */
                    int readCount = in.read(cmdBuffer);
                    if (readCount > 0) {
                        // The chunk is copied so later reads into the reused array cannot change
                        // data already handed over.
                        this.listener.handleFrame(Arrays.copyOfRange(cmdBuffer, 0, readCount));
                    } else if (readCount < 0) {
                        break;
                    }
                } catch (SocketTimeoutException ignored) {
                    // Do nothing
                }
            }
        } catch (IOException | OutOfMemoryError ignored) {
            // Do nothing
        }
    }
}
