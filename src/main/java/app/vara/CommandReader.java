/*
 * Reads VARA command responses from a socket on its own thread and passes each \r-terminated line,
 * trimmed, to HardwareLayer.handleResponse. Bytes after the last \r are kept in a buffer across
 * reads, so a line split over two reads is delivered once its \r arrives. End of stream calls
 * onCommandStreamEnd and stops the loop. Read timeouts are ignored and reading goes on, while any
 * other IOException ends the thread without a report.
 */
package app.vara;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class CommandReader implements Runnable {

    private final Socket socket;
    private final HardwareLayer layer;

    /**
     * Holds the unterminated tail of the stream; for example, after reading "OK\rPEND" it holds
     * "PEND" until a later read supplies "ING\r".
     */
    private String buffer = "";

    CommandReader(final Socket socket, HardwareLayer layer) {
        this.layer = layer;
        this.socket = socket;
    }

    public void run() {
        try (InputStream inputStream = socket.getInputStream()) {
            if (inputStream != null) {
                byte[] bytes = new byte[1024];
                int bytesRead;

                try {
                    while (true) {
                        try {
                            // Blocks until bytes arrive, the socket read timeout fires or the
                            // stream ends; a zero-byte read matches neither branch and simply
                            // loops.
                            bytesRead = inputStream.read(bytes);
                            if (bytesRead > 0) {
                                String readAsString = new String(Arrays.copyOfRange(bytes, 0, bytesRead));

                                // a single read may hold several \r-terminated responses,
                                // so the buffer is split at every \r character.
                                buffer += readAsString;
                                int fieldIndicator = buffer.indexOf('\r');
                                while (fieldIndicator != -1) {
                                    // Trimming removes surrounding whitespace, so
                                    // "OK\r\nPENDING\r" yields "OK", then "\nPENDING" trimmed to
                                    // "PENDING".
                                    final String field = buffer.substring(0, fieldIndicator).trim();
                                    buffer = buffer.substring(fieldIndicator + 1);
                                    fieldIndicator = buffer.indexOf('\r');

                                    layer.handleResponse(field);
                                }
                            } else if (bytesRead == -1) {
                                layer.onCommandStreamEnd();
                                break;
                            }
                        } catch (SocketTimeoutException e) {
                            // read timed out, keep reading
                        }
                    }
                } catch (IOException e) {
                    // the socket or stream was closed, stop reading
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        } catch (IOException e) {
            // the stream could not be opened or closed
        }
    }
}
