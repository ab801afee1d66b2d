/*
 * Drives a KISS TNC through a TransportBase driver. start connects the driver and, when a
 * handshake is known for the configured manufacturer and model, opens and configures the device,
 * with retries. It then starts a StreamPump reader thread on the driver's input stream and sends
 * the KISS parameter frames. sendFrames wraps outgoing AX.25 frames as KISS data frames. receive
 * strips the command byte from incoming KISS frames, appends a CRC and passes the AX.25 bytes up
 * through onData. The driver field is the shared state: release disconnects and clears it, after
 * which most driver-backed methods return false or null, or do nothing.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import ax25.Ax25Config;
import ax25.Ax25Frame;
import app.ble.TransportBase;
import app.ble.TransportEventListener;
import app.welvito.HandshakeDriver;
import app.welvito.KissDeviceHelper;
import app.welvito.PacketParser;
import app.stream.PatternStreamReader;
import app.stream.StreamPump;

public class KissLayer extends PhysicalLayer implements TransportEventListener {
    /**
     * Splits a reply into lines on any run of CR and LF characters; awaitResponse then also skips
     * lines that are blank after trimming.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\\r\\n]+");

    /**
     * Transport that carries the KISS bytes. release sets it to null, and start's retry loop puts
     * the saved reference back so that tryDriver has a driver to reconnect.
     */
    private TransportBase driver;

    /**
     * Try to set up the identified device
     * @param service the service
     * @param identifiedDevice the device found for the configured manufacturer and model
     * @return true if the device was set up
     */
    private boolean initDevice(WoADService service, HandshakeDriver identifiedDevice) {
        // The handshake runs only when the driver reports ready; otherwise false is returned
        // without touching the device.
        if(this.isDriverReady()) {
            boolean ok = identifiedDevice.open(this);

            // configure runs only if open succeeded, so ok turns false at the first step that
            // fails.
            if (ok) {
                ok = identifiedDevice.configure(this,
                    getProps(), service);
            }

            checkDriver();
            return ok;
        }

        return false;
    }

    private boolean sendConfig() {
        byte[] buffer = new byte[1];

        // Port 0 is the default when the props are missing, or the value is blank or not a number.
        int devicePort = 0;

        if (getProps() != null) {
            String devicePortString = getProps().getString("packet_kiss_device_port", "0");
            if (devicePortString != null && !devicePortString.trim().isEmpty()) {
                try {
                    devicePort = Integer.parseInt(devicePortString);
                } catch (NumberFormatException e) {
                    // fine, 0 is port one
                }
                // The port goes into a 4-bit field, so any value outside 0..15 falls back to 0;
                // for example "16" or "-1" both become port 0.
                if (devicePort < 0 || devicePort > 15) {
                    devicePort = 0;
                }
            }
        }

        // Shifts the port into the upper nibble of the KISS command byte, so port 3 gives 0x30;
        // each command below ORs its number 1 to 5 into the low nibble.
        byte devicePortByte = (byte)((devicePort << 4) & 0xff);

        if (getConfig() != null) {

            // send tx-delay (value is 10 ms units, we take milliseconds)
            int txDelay = getConfig().getTxDelay() / 10;
            // A value that does not fit one unsigned byte after the division is not sent at all;
            // for example 3000 ms gives 300 and is skipped. Integer division truncates, so 25 ms
            // becomes 2.
            if(txDelay >= 0 && txDelay < 256) {
                // The single-byte buffer is reused for every command; each frame is built and sent
                // before the next value overwrites it.
                buffer[0] = (byte) txDelay;
                sendBytes(PacketParser.buildFrame((byte) (devicePortByte | 1),
                        buffer));
            }

            // send persistence
            int persistence = getConfig().getPersistence();
            // Persistence is sent unscaled, and values outside 0..255 skip the command.
            if(persistence >= 0 && persistence < 256) {

                buffer[0] = (byte) persistence;
                sendBytes(PacketParser.buildFrame((byte) (devicePortByte | 2),
                        buffer));
            }

            // send slot time (value is 10 ms units, we take milliseconds)
            int slotTime = getConfig().getSlotTime() / 10;
            if(slotTime >= 0 && slotTime < 256) {
                buffer[0] = (byte) slotTime;
                sendBytes(PacketParser.buildFrame((byte) (devicePortByte | 3),
                        buffer));
            }

            // send TX tail (value is 10 ms units, we take milliseconds)
            int txTail = getConfig().getTxTail() / 10;
            if(txTail >= 0 && txTail < 256) {
                buffer[0] = (byte) txTail;
                sendBytes(PacketParser.buildFrame((byte) (devicePortByte | 4),
                        buffer));
            }
        }

        // send full-duplex mode
        buffer[0] = 0;
        // This is the KISS FullDuplex command; a value of 0 selects half duplex. It is sent even
        // when getConfig() is null.
        sendBytes(PacketParser.buildFrame((byte)(devicePortByte | 5),
                buffer));

        // The results of sendBytes are not checked, so this returns true once all frames have been
        // attempted.
        return true;
    }

    /**
     * The props are copied into a fresh map by the superclass constructor, so this layer keeps its
     * own copy.
     */
    KissLayer(TransportBase kissDriver, Ax25Config config, WoADService service, PreferenceMap prefs) {
        super (config, service, prefs);
        driver = kissDriver;
    }

    /**
     * Each of these checks reads a different driver flag; with no driver, each one returns false.
     */
    private boolean isDriverReady() {
        if (driver != null)
            return driver.isEnabledByDefault();
        else
            return false;
    }

    private boolean isDriverConnected() {
        if (driver != null)
            return driver.isSelectable();
        else
            return false;
    }

    // sends the data and, if asked to, logs it as text with hex for other bytes
    private boolean logFrame(byte[] data, boolean showPackets) {
        // Builds the display text. Printable ASCII bytes stay as characters, carriage returns are
        // dropped, and every other byte becomes a bracketed two-digit hex code. For example, bytes
        // C0 41 0D show as "[C0]A".
        final StringBuilder str = new StringBuilder(data.length);
        str.append("\u2192     ");

        boolean res = false;

        for (byte ch: data)
            if (ch >= 0x20 && ch <= 0x7E)
                str.append(String.format("%1$c", ch));
            else if (ch != 0xD)
                str.append(String.format("[%1$02X]", ch));
        // The data is sent whether or not it is shown; the status line appears only when the send
        // succeeded and showPackets is set.
        if (driver != null)
            res = driver.sendData(data);
        if (res && showPackets)
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, str.toString());

        return res;
    }

    private boolean checkDriver() {
        if (driver != null)
            return driver.isVisible();
        else
            return false;
    }

    /**
     * Resets the driver; awaitResponse calls this after each exchange on a driver that was
     * connected.
     */
    private void finishDriver() {
        if (driver != null)
            driver.reset();
    }

    @Override
    public boolean start(WoADService service, SessionConfig session) {
        // now we have the props to inspect we also know the device type

        String deviceManufacturer = this.getProps().get("packet_kiss_device_manufacturer");
        String deviceModel = this.getProps().get("packet_kiss_device_model");

        // findDevice may return null for an unknown pair. In that case the driver is still
        // connected, and only the device handshake is skipped.
        HandshakeDriver identifiedDevice = KissDeviceHelper.findDevice(deviceManufacturer, deviceModel);

        boolean ok = tryDriver(service, identifiedDevice, this.getProps(), session);

        if (ok) {
            if (identifiedDevice != null) {

                ok = initDevice(service, identifiedDevice);

                if (!ok) {
                    // Each retry tears down the connection and rebuilds it, stopping at the first
                    // attempt where both connect and handshake succeed. If all getRetryCount
                    // attempts fail, ok stays false.
                    for (int nTries = 0; nTries < identifiedDevice.getRetryCount(); ++nTries) {
                        // release clears the driver field, so the reference is saved and restored
                        // around it; otherwise tryDriver would see null and every retry would
                        // fail.
                        TransportBase retryDriver = driver;
                        release(service);
                        driver = retryDriver;

                        ok = tryDriver(service, identifiedDevice, this.getProps(), session);

                        if (ok) {
                            ok = initDevice(service, identifiedDevice);
                            if (ok) {
                                break;
                            }
                        }
                    }
                }

            } else if (deviceModel != null) {
                // No handshake matched but a model is set, so the device pair is reported as
                // unsupported. ok stays true here, so the reader below is still started.
                final String errorMessage = WoADService.getInstance().getString(R.string.kiss_device_unsupported,
                        deviceManufacturer, deviceModel);

                WoADService.postSessionNotification(WoADService.getInstance(),
                        SeverityLevel.SEVERITY_LEVEL_ERROR,
                        errorMessage,
                        session.getName(),
                        R.string.kiss_device_unsupported);
            } else {
                // With no model set, the manufacturer alone is reported as unsupported; ok
                // likewise stays true.
                final String errorMessage = WoADService.getInstance().getString(R.string.kiss_manufacturer_unsupported,
                        deviceManufacturer);

                WoADService.postSessionNotification(WoADService.getInstance(),
                        SeverityLevel.SEVERITY_LEVEL_ERROR,
                        errorMessage,
                        session.getName(),
                        R.string.kiss_manufacturer_unsupported);
            }
        }


        // The reader is started only when isReaderAvailable holds and the driver has an input
        // stream. A RuntimeException while creating or starting the thread counts as failure.
        if (ok) {
            // only a started reader counts as success
            ok = false;
            try {
                if (isReaderAvailable()) {
                    if (getInputStream() != null) {
                        StreamPump pump = new StreamPump(getInputStream(), this);
                        setThread(new Thread(pump));
                        // The thread name includes the driver's type name returned by getKey.
                        this.getThread().setName("WoAD_AX25_HARDWARE_LAYER_" + getKey() + "_READER");
                        this.getThread().start();
                        ok = true;
                    }
                }
            } catch (RuntimeException rex) {
                ok = false;
            }
        }

        if (ok) {
            // The parameter frames go out last, only after connection, handshake and reader have
            // all succeeded.
            ok = sendConfig();
        }

        return ok;
    }

    @Override
    public void saveSettings(SharedPreferences.Editor fedit, SharedPreferences fprefs, PreferenceMap km, Context ctx) {

    }

    @Override
    public void release(WoADService service) {

        String deviceManufacturer = this.getProps().get("packet_kiss_device_manufacturer");
        String deviceModel = this.getProps().get("packet_kiss_device_model");

        // The device is looked up again from the props rather than stored. While the props are
        // unchanged, this finds the same handshake that start opened.
        HandshakeDriver identifiedDevice = KissDeviceHelper.findDevice(deviceManufacturer, deviceModel);

        if (identifiedDevice != null) {
            identifiedDevice.close(this);
        }

        // After the disconnect the field is nulled, so later sends and queries do nothing or
        // return false or null until a driver is assigned again.
        if (driver != null) {
            driver.disconnect(service);
            driver = null;
        }
    }

    // only for TX
    @Override
    public void sendFrames(List<Ax25Frame> frames) {

        // Each frame is wrapped with command byte 0, which is a data frame on port 0. Frames
        // without wire bytes are skipped, and nothing is sent when the driver is missing.
        for (Ax25Frame frame : frames) {

            final byte[] wire = frame.getWireBytes();

            if (wire != null) {

                // the command byte holds the tnc port number (upper 4 bits) and tnc command (lower 4 bits), 0 is a data frame on port 0

                byte[] buffer = PacketParser.buildFrame((byte) 0, wire);

                if (driver != null)
                    driver.sendData(buffer);
            }
        }
    }

    @Override
    public KissLayer create(String key, PreferenceMap prefs, Ax25Config text5Config, WoADService service) {
        return null;
    }

    /**
     * Only clears pending driver input. awaitResponse calls it before attaching a reader so that
     * earlier bytes cannot match the pattern.
     */
    public void openDriver() {
        if (driver != null) {
            driver.clearInput();
        }
    }

    public InputStream getInputStream() {
        if (driver != null)
            return driver.getInputStream();
        else
            return null;
    }

    /**
     * Connects the driver with the props, the session and the handshake hint, which may be null.
     */
    boolean tryDriver(WoADService service, HandshakeDriver hint, PreferenceMap props, SessionConfig session) {
        if (driver != null)
            return driver.connect2(service, props, session, hint);
        else
            return false;
    }

    protected boolean isReaderAvailable() {
        if (driver != null)
            return driver.isConnectionRequired();
        else
            return false;
    }

    // send data, wait for reply, check reply, up to timeout in millis

    /**
     *
     * @param data The data to send
     * @param expect The pattern to wait for
     * @param timeOut Time to wait (in millis) for the pattern match after data has been sent
     * @param waitTimeOut added to timeOut, upper time bound to catch hanging connection readers
     * @param showPackets whether the sent data is shown as status
     * @return null if nothing was received, else the received text
     */
    public String awaitResponse(byte[] data, Pattern expect, int timeOut, int waitTimeOut, boolean showPackets) {
        String result = null;

        final StringBuilder str = new StringBuilder(12);

        PatternStreamReader waiter = null;

        // The connection state is read once and reused at the end, so finishDriver runs whenever
        // this was true, even if the stream then turned out to be missing.
        final boolean connected = isDriverConnected();

        if (connected) {
            InputStream stream = getInputStream();
            if (stream != null) {
                // Input is cleared before the reader is created, so stale bytes from earlier
                // traffic cannot satisfy the pattern.
                openDriver(); // clears dongle input buffers

                waiter = new PatternStreamReader(expect, stream, true, str);
            }
        }

        if (waiter != null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // await answer
            try {
                // The reader is submitted before the data is sent, so a fast reply is not missed
                // while the task starts up.
                Future<String> future = executor.submit(waiter);

                if(logFrame(data, showPackets)) {
                    try {
                        // Waits timeOut plus waitTimeOut milliseconds in total; for example, 2000
                        // and 500 give 2500 ms. An execution error or an interrupt leaves result
                        // null.
                        result = future.get(timeOut + waitTimeOut, TimeUnit.MILLISECONDS);
                    } catch (ExecutionException | InterruptedException ee) {
                        // do nothing
                    } catch (TimeoutException timeOutEx) {
                        // On timeout, the text collected so far in str is returned instead of
                        // null, and the reader task is cancelled with interruption.
                        result = str.toString();
                        future.cancel(true);
                    }
                }
                else {
                    // If the send failed, no reply is awaited: the reader is cancelled and result
                    // stays null.
                    future.cancel(true);
                }
            } catch (RejectedExecutionException | NullPointerException ex) {
                // do nothing
            } finally {
                // The executor is shut down on every path, so its single thread can end.
                executor.shutdown();
            }

            if (result != null && !result.isEmpty()) {
                // Each non-blank reply line is trimmed, converted with toHexDisplay and shown with
                // a left arrow to mark incoming data, the counterpart of the right arrow used by
                // logFrame.
                for (String s: NEWLINE_PATTERN.split(result))
                    if (!s.trim().isEmpty())
                        WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, "\u2190 " + CoordinateUtils.toHexDisplay(s.trim()));
            }
        }


        if (connected) {
            // The driver is reset after each attempt on a connected driver, whether or not
            // anything was received.
            finishDriver();
        }

        return result;
    }

    /**
     * A KISS frame received from the TNC; only data frames are passed on
     */
    public void receive(byte[] data) {
        // command byte 0 is a data frame
        if (data.length > 0 && data[0] == 0) {
            // append the CRC of the AX25 frame that follows the command byte

            int crc = Ax25Frame.crc16Range(data, 1, data.length);
            // The copy drops the command byte and pads the end with two zero bytes as room for the
            // CRC. A 20-byte KISS frame yields 19 AX.25 bytes in a 21-byte buffer, and the CRC is
            // computed over those 19 bytes.
            byte[] buffer = Arrays.copyOfRange(data, 1, data.length + 2);
            Ax25Frame.setCrc(buffer, crc);

            // Only frames whose command byte is 0 reach this point; empty frames and all other
            // command bytes are dropped without notice.
            onData(buffer);
        }
    }

    /**
     * Bytes go out unchanged, so callers such as sendConfig must pass frames already built by
     * PacketParser.buildFrame.
     */
    public boolean sendBytes(byte[] data) {
        if (driver != null)
            return driver.sendData(data);
        else
            return false;
    }

    public void onTransportError(Exception error) {
        // Transport errors are passed on to the listener through the inherited onError.
        onError(error);
    }

    @Override
    public boolean hasPermission(MainActivity activity, SessionConfig session) {
        if (driver != null)
            return driver.isConnectionRequired();
        else
            return true;
    }

    @Override
    public boolean matchesConfig(PreferenceMap props) {
        // A config matches only when the TNC type is KISS, the connection type equals this
        // driver's type name, and the driver reports the same device for the stored and the given
        // props. With no driver, nothing matches.
        if (props.getString("packet_tnc_type", "").equals(this.getProtocol()) &&
            props.getString("kiss_tnc_connection_type", "").equals(this.getKey())) {

            if (driver != null) {
                if (driver.isSameDevice(this.getProps(), props)) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public String getProtocol() {
        return "KISS";
    }

    @Override
    public PhysicalLayerType getLayerType() {
        return PhysicalLayerType.PHYSICAL_LAYER_KISS;
    }

    @Override
    public String getDescription(SharedPreferences fprefs, Context ctx) {
        if (driver != null)
            return driver.getDeviceName(fprefs, ctx);
        else
            return null;
    }

    @Override
    public String getKey() {
        // The key is the driver's type name, which matchesConfig and the reader thread name both
        // use; it is null once release has cleared the driver.
        if (driver != null)
            return driver.getTypeName();
        else
            return null;
    }

    @Override
    public String getLabel(Context ctx) {
        if (driver != null)
            return driver.getDescription(ctx);
        else
            return null;
    }

    @Override
    public SettingsPreferenceFragment getPreferenceScreen() {
        return null;
    }

    @Override
    public void setDefaults(SharedPreferences fprefs, PreferenceMap km, Context ctx) {

    }
}
