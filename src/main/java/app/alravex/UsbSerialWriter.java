package app.alravex;

import com.hoho.android.usbserial.driver.SerialTimeoutException;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;
import com.prisavia.woad.R;
import app.solnovex.FrameCodec;
import app.util.Clock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Owns the serial port on its own thread. Queued packets go out in order, and whenever the queue
 * stays empty for 125 ms the TNC is polled instead. Each frame written flips toggle, so
 * consecutive frames carry alternating toggle values.
 */
public class UsbSerialWriter implements Runnable {

    private static final Pattern NEWLINES = Pattern.compile("[\r\n]+");

    private final UsbSerialPort port;
    private final HardwareLayer listener;
    private final LinkedBlockingQueue queue;
    private final byte[] readBuffer;
    private boolean toggle;
    private boolean running;
    private final String tag;

    UsbSerialWriter(UsbSerialPort port, HardwareLayer listener, String tag) {
        // Initialize the LinkedBlockingQueue
        this.queue = new LinkedBlockingQueue();
        this.tag = tag;
        this.port = port;
        this.listener = listener;
        this.toggle = false;
        this.running = true;
        // Get a read buffer based on the read size for this port
        int bufferSize = port.getReadEndpoint().getMaxPacketSize();
        if (bufferSize <= 0) {
            // Fall back to a 256 byte buffer
            bufferSize = 256;
        }
        // Create the read buffer
        this.readBuffer = new byte[bufferSize];
    }

    /**
     * Scans the reply bytes after the query. A '"' anywhere takes priority and fetches data;
     * otherwise a '!' triggers a text poll. Only one follow-up runs per poll.
     */
    private void sendPoll() throws IOException {
        // Send a query of all frames
        FrameCodec codec = new FrameCodec();
        if (codec.encodeQuery((byte) 0xFF, this.toggle, false)) {
            // Write the frame to the serial port
            this.port.write(codec.toByteArray(), 2000);
            // Toggle flips right after the write, before the reply is read, so a timed-out reply
            // still advances it.
            this.toggle = !this.toggle;

            // Wait for a response
            ByteArrayOutputStream data = readPacket();

            // What kind of data did we get?
            byte[] rsp = (data != null ? data.toByteArray() : null);
            if (rsp != null && rsp.length > 0) {
                boolean packetsAvailable = false;
                boolean statusAvailable = false;
                for (byte b : rsp) {
                    if (b == '"') {
                        packetsAvailable = true;
                    } else if (b == '!') {
                        statusAvailable = true;
                    }
                }
                if (packetsAvailable) {
                    readData();
                } else if (statusAvailable) {
                    sendTextPoll();
                }
            }
        }
    }

    private void sendCommand(String cmd) throws IOException {
        if (cmd != null) {
            // Send a command
            FrameCodec codec = new FrameCodec();
            // The text is NUL terminated. running is true only for the first CommandPacket,
            // because run() clears it after that send. Here toggle flips only after the reply has
            // been read.
            if (codec.encodeText(cmd + "\0", this.toggle, this.running)) {
                // Show the text
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2192     " + cmd, this.tag);
                // Write the frame
                this.port.write(codec.toByteArray(), 2000);
                // Read the response to the frame
                FrameCodec result = readPacket();
                // Process any text response from the firmware
                String text = result == null ? null : result.toString();
                if (text != null && !text.isEmpty()) {
                    // Handle the TNC response data
                    this.listener.handleStatusLine(text.trim());
                }
                // Toggle the command bit
                this.toggle = !this.toggle;
            }
        }
    }

    private void sendTextPoll() throws IOException {
        // Send a polling packet and see if there are any results
        FrameCodec codec = new FrameCodec();
        if (codec.encodeQuery((byte) ' ', this.toggle, false)) {
            // Write the query packet to the serial port
            this.port.write(codec.toByteArray(), 2000);
            this.toggle = !this.toggle;

            // Wait for a response
            FrameCodec result = readPacket();

            // Process any text response from the firmware
            String text = result == null ? null : result.toString();
            if (text != null && !text.isEmpty()) {
                // Process each line
                for (String tncLine : text.split("\r")) {
                    if (!tncLine.trim().isEmpty()) {
                        this.listener.handleStatusLine(tncLine.trim());
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a reply arrives with opcode 0 or 1. A timeout returns false but still
     * flips toggle, since the frame was written.
     */
    private boolean sendData(byte[] data) throws IOException {
        boolean result = false;
        if (data != null) {
            FrameCodec codec = new FrameCodec();
            if (codec.encodeData(data, this.toggle, false)) {
                // Write the data packet to the serial port
                this.port.write(codec.toByteArray(), 2000);

                // Wait for a response
                FrameCodec response = readPacket();

                // Determine if we got a response, or if the read timed out,
                // we could still have a problem, but we can't know for sure.
                if (response != null) {
                    byte rsp = response.getOpcode();
                    result = rsp == 0 || rsp == 1;
                    if (!result) {
                        String text = response.toString();
                        if (!text.isEmpty()) {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_WARNING,
                                    WoADService.getInstance()
                                            .getString(R.string.usb_unexpected_serial_frame, text),
                                    this.tag);
                        }
                    }
                }
                this.toggle = !this.toggle;
            }
        }
        return result;
    }

    /**
     * Fetches the pending data frame and hands the whole decoded frame to the listener. Nothing is
     * delivered on a timeout.
     */
    private void readData() throws IOException {
        // Request the pending data frame
        FrameCodec codec = new FrameCodec();
        if (codec.encodeQuery((byte) '!', this.toggle, false)) {
            this.port.write(codec.toByteArray(), 2000);
            this.toggle = !this.toggle;

            // Wait for a response
            ByteArrayOutputStream data = readPacket();

            // Process the response (if the read operation failed, null is returned)
            byte[] pkt = data == null ? null : data.toByteArray();
            if (pkt != null) {
                this.listener.handleFrame(pkt);
            }
        }
    }

    /**
     * Read data from USB-Serial and decode a packet response.
     * @return FrameCodec with the resultant data, otherwise null on a timeout or any exceptions
     */
    private FrameCodec readPacket() {
        // Collects bytes until the codec reports a complete packet or 5000 ms pass, sleeping 10 ms
        // after an empty read. An interrupt, IOException or RuntimeException yields null, so
        // callers cannot tell a failure from a timeout.
        FrameCodec result = null;

        try {
            FrameCodec codec = new FrameCodec();
            long endTime = Clock.now() + 5000L;

            int len;
            while (Clock.now() < endTime) {
                len = this.port.read(this.readBuffer, 10);
                if (len > 0) {
                    // We got some data, decode the bytes, this might result in nothing
                    // and it might result in a packet too.
                    FrameCodec.DecodeResult r = codec.decodeBytes(this.readBuffer, len);
                    if (r == FrameCodec.DecodeResult.PROCESSING_PACKET_COMPLETE) {
                        // We have a complete packet, clean up any lingering escapes
                        // and return the result
                        codec.flush();
                        result = codec;
                        // Break out of the while loop and return the result
                        break;
                    }
                } else {
                    // Nothing was read, wait 10 ms before trying again
                    Thread.sleep(10);
                }
            }

        } catch (InterruptedException ignored) {
            // Do nothing
        } catch (IOException | RuntimeException ignored) {
            // Do nothing
        }
        return result;
    }

    /**
     * Raw text read used by sendTextCommand. Returns everything received once the marker appears
     * anywhere in it, including text after the marker. Returns null on timeout, on error, or for a
     * null or empty marker.
     */
    private String readUntil(String marker) {
        // Ensure the marker is valid
        if (marker == null || marker.isEmpty()) {
            return null;
        }
        String result = null;
        StringBuilder buf = new StringBuilder(1);
        long endTime = Clock.now() + 5000L;

        try {
            while (Clock.now() < endTime) {
                int len = this.port.read(this.readBuffer, 10);
                if (len > 0) {
                    // Collect the text until the marker shows up
                    buf.append(new String(Arrays.copyOf(this.readBuffer, len)));
                    int offset = buf.indexOf(marker);
                    if (offset != -1) {
                        // Success
                        result = buf.toString();
                        break;
                    }
                } else {
                    // Nothing was read, wait 10 ms before trying again
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException ignored) {
            // Do nothing
        } catch (IOException | RuntimeException ignored) {
            // Do nothing
        }
        return result;
    }

    public void enqueueCommand(String command) {
        // Add the command string to the queue
        this.queue.add(new UsbPacket(command));
    }

    public void enqueueData(byte[] data) {
        // Add the data to the queue
        this.queue.add(new UsbPacket(data));
    }

    /**
     * Writes the command unframed and waits for the label. Runs of CR/LF in the reply become
     * single spaces, so the listener gets one line. Serial write timeouts are ignored; other
     * IOExceptions reach the caller.
     */
    void sendTextCommand(String command, String label) throws IOException {
        // Send a command as a Text string and wait for a response
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2192     " + command.trim(), this.tag);
        try {
            this.port.write(command.getBytes(), 2000);
            // Wait for a response containing the label
            String text = readUntil(label);
            if (text != null) {
                // Handle the response
                String result = NEWLINES.matcher(text).replaceAll(" ");
                if (!result.isEmpty()) {
                    // Handle the TNC response data
                    this.listener.handleStatusLine(result.trim());
                }
            }
        } catch (SerialTimeoutException ignored) {
            // Do nothing
        }

    }

    @Override
    public void run() {
        // Both buffers are purged so bytes left from earlier use are not taken as the reply to the
        // first frame.
        try {
            // Purge any stale data before starting
            this.port.purgeHwBuffers(true, true);
        } catch (IOException | RuntimeException ignored) {
            // Do nothing
        }

        // Any uncaught IOException, RuntimeException or OutOfMemoryError ends the thread. The port
        // is not closed here.
        try {
            // Run forever... or until someone calls a thread interrupt
            while (true) {
                // Gather the next request
                UsbPacket packet = (UsbPacket) this.queue.poll(125, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    switch (packet.getType()) {
                        case DataPacket:
                            sendData(packet.getData());
                            break;
                        case CommandText:
                            sendTextCommand(packet.getText(), packet.getLabel());
                            break;
                        case CommandPacket:
                            sendCommand(packet.getText());
                            // Turn off the "running" flag
                            this.running = false;
                            break;
                    }
                } else {
                    // Polling happens only when the queue is idle, so a steady stream of queued
                    // packets delays status reads.
                    sendPoll();
                }
            }
        } catch (InterruptedException ignored) {
            // Do nothing
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            // Do nothing
        }
    }
}
