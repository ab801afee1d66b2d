/*
 * Runnable that reads a TNC input stream in blocks. It feeds each byte to one KissDecoder and
 * passes every completed frame to the KissLayer listener. The decoder keeps its state between
 * reads, so a frame split across reads is joined together. run pumps until end of stream or an
 * error, then closes the stream.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import codec.KissDecoder;
import app.modem.KissLayer;

public class StreamPump implements Runnable {
    private final KissLayer listener;
    private final InputStream input;
    private final KissDecoder parser = new KissDecoder();

    public StreamPump(InputStream input, KissLayer listener) {
        this.listener = listener;
        this.input = input;
    }

    private void pump() {
        try {
            byte[] readBuffer = new byte[1024];
            try {
                while (true) {
                    try {
                        // Read timeouts are caught below inside the loop, so a socket with a
                        // timeout set keeps waiting instead of ending the pump.
                        int len = this.input.read(readBuffer);

                        // At the end of the stream (the TNC closed the connection) the pump ends.
                        if (len < 0)
                            break;
                        if (len == 0)
                            continue;

                        for (int i = 0; i < len; i++) {
                            byte ch = (byte) (readBuffer[i] & 0xFF);

                            // addByte signals that frames are ready; nextPacket is then drained
                            // until null, so several frames from one byte are all delivered.
                            if (this.parser.addByte(ch)) {
                                byte[] packet = this.parser.nextPacket();

                                for (; packet != null; packet = this.parser.nextPacket())
                                    this.listener.receive(packet);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
            } catch (SocketException ex) {
                // Only a "Connection reset" failure is reported; other socket exceptions, such as
                // a closed socket, end the pump silently.
                if (ex.getMessage() != null && ex.getMessage().equals("Connection reset"))
                    this.listener.onError(ex);
            } catch (IOException ex1) {
                this.listener.onError(ex1);
            }
        } catch (OutOfMemoryError oom) {
            // The listener is told with a null exception, and the error is rethrown, so the thread
            // still dies with it.
            this.listener.onError(null);
            throw oom;
        }
    }

    @Override
    public void run() {
        pump();

        try {
            // The stream is closed whichever way pumping ended, except after the rethrown
            // OutOfMemoryError.
            this.input.close();
        } catch (IOException ignored) {
        }
    }
}
