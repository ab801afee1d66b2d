/*
 * Callable that reads bytes from a stream into a ResponseDecoder until the decoder reports a
 * complete packet. Reading also stops at end of stream or on an IOException. The decoder is
 * returned and kept for getPacket, so callers can run it on an executor and inspect the result
 * afterwards.
 */
package app.stream;

import app.solnovex.ResponseDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Reads one packet from an InputStream
 */
public class PacketStreamReader implements Callable<ResponseDecoder> {
    private final InputStream input;

    private ResponseDecoder packet;

    public PacketStreamReader(InputStream input) {
        this.input = input;
        this.packet = null;
    }

    /**
     * Feeds incoming bytes to a decoder until it reports a complete packet
     * or reading fails. Returns the decoder.
     */
    @Override
    public ResponseDecoder call() {
        ResponseDecoder parser = new ResponseDecoder();
        boolean isPacketComplete = false;
        // A one-byte buffer means no bytes after the packet's end are taken from the stream.
        byte[] readBuffer = new byte[1];

        while (!isPacketComplete) {
            try {
                int len = input.read(readBuffer);
                // At end of stream, the partially filled decoder is returned as it is.
                if (len < 0) {
                    break;
                }

                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        byte ch = (byte) (readBuffer[i] & 0xFF);

                        if (parser.process(ch) == ResponseDecoder.ResponseResult.PROCESSING_PACKET_COMPLETE) {
                            isPacketComplete = true;
                            break;
                        }
                    }
                }
            } catch (IOException ex) {
                // A read error also ends the loop without raising an exception; callers must check
                // the decoder's state.
                break;
            }
        }

        this.packet = parser;

        return parser;
    }

    /**
     * Returns null until call has completed.
     */
    public ResponseDecoder getPacket() {
        return this.packet;
    }
}
