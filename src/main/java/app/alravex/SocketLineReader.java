package app.alravex;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Reads text from the socket and passes each carriage-return terminated line to the listener. Any
 * unterminated tail stays in buffer until a later read completes it.
 */
public class SocketLineReader implements Runnable {

    private final Socket socket;
    private final HardwareLayer listener;
    private String buffer = "";

    SocketLineReader(Socket socket, HardwareLayer listener) {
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
            if (in != null) {
                final byte[] cmdBuffer = new byte[1024];
                // The loop ends at end of stream or when an IOException leaves it. Read timeouts simply retry.
                while (true) {
                    try {
                        /* Note: we read as soon as we get any data. We can eventually get incomplete
                         * lines, so we will need to be able to handle that.
                         */
                        int readCount = in.read(cmdBuffer);
                        if (readCount > 0) {
                            buffer = buffer + new String(Arrays.copyOfRange(cmdBuffer, 0, readCount));

                            // One read can hold several lines, so every complete line is drained
                            // before the next read. For example, "A\rB\rC" delivers "A" and "B"
                            // and keeps "C".
                            int pkt = buffer.indexOf('\r');

                            while (pkt != -1) {
                                // Pull out the command
                                String tnc_line = buffer.substring(0, pkt).trim();
                                buffer = buffer.substring(pkt + 1);
                                pkt = buffer.indexOf('\r');

                                // Process the line
                                this.listener.handleStatusLine(tnc_line);
                            }
                        } else if (readCount < 0) {
                            break;
                        }
                    } catch (SocketTimeoutException ignored) {
                        // Do nothing
                    }
                }
            }
        } catch (IOException ignored) {
            // Do nothing
        }
    }
}
