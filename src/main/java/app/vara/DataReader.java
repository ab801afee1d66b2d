/*
 * Reads the VARA data socket on its own thread and passes every chunk it reads, up to 1024 bytes,
 * to HardwareLayer.onData as a new array, with no framing. End of stream calls onDataStreamEnd and
 * stops the loop. Read timeouts retry, and any other IOException ends the thread.
 */
package app.vara;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class DataReader implements Runnable {

    private final Socket socket;
    private final HardwareLayer layer;

    DataReader(final Socket socket, HardwareLayer layer) {
        this.layer = layer;
        this.socket = socket;
    }

    public void run() {
        try (InputStream inputStream = socket.getInputStream()) {
            byte[] bytes = new byte[1024];
            int bytesRead;
            try {
                while (true) {
                    try {
                        bytesRead = inputStream.read(bytes);
                        if (bytesRead > 0) {
                            // The copy is needed because the same 1024-byte buffer is overwritten
                            // by the next read.
                            layer.onData(Arrays.copyOfRange(bytes, 0, bytesRead));
                        } else if (bytesRead == -1) {
                            layer.onDataStreamEnd();
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        // read timed out, keep reading
                    }
                }
            } catch (IOException e) {
                // the socket or stream was closed, stop reading
            }
        } catch (IOException e) {
            // the stream could not be opened or closed
        }
    }
}
