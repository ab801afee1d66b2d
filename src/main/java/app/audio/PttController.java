/*
 * Plays 16-bit PCM packets through an AudioTrack while keying a radio's push-to-talk over every
 * path that has been opened. The paths are a CAT command on a USB serial port, the RTS or DTR line
 * of a USB serial port, a HID GPIO output report, and a Hamlib "T 1"/"T 0" command over TCP.
 * Callers construct the controller, open whichever paths they need, then call playAudio once per
 * packet; setPtt skips any path whose handle is still null. playAudio keys PTT, plays the packet,
 * and blocks until a marker listener at the last frame unkeys. close drops audio focus, unkeys,
 * and closes every handle.
 */
package app.audio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.service.WoADService;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import app.stream.SocketLineReader;
import app.usb.profiles.ProfileRegistry;
import app.usb.profiles.UsbProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

public class PttController {
    /**
     * Every track is created at this rate, so callers must supply samples already at
     * getNativeSampleRate.
     */
    private final int nativeSampleRate;
    private boolean hasAudioFocus;
    /**
     * encoding and mode are fixed in the constructor to 16-bit PCM and streaming; deviceId stays 0
     * below Nougat, where no preferred route is set.
     */
    private final int encoding, mode, channelConfig, deviceId;
    /**
     * Each port stays null unless its open method found a matching device; a port can be assigned
     * but not open if opening failed, which is why the helpers check isOpen.
     */
    private UsbSerialPort serialPort, rtsPort, dtrPort;
    /**
     * Copied from the caller in openSerialPort only after the port opens; while null,
     * sendCatCommand writes nothing.
     */
    private byte[] enableCommand;
    private byte[] disableCommand;
    /**
     * Set, together with usbInterface, in openGpioDevice; close releases the interface before
     * closing the connection.
     */
    private UsbDeviceConnection gpioConnection;
    private Socket hamlibSocket;
    private UsbInterface usbInterface;
    /**
     * One-based pin number; pin 1 maps to bit 0 of the GPIO report.
     */
    private int gpioPin;

    /**
     * Gain sets the flag, and permanent or transient loss clears it; any other focus change, such
     * as a duck request, leaves it unchanged.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = (AudioManager.OnAudioFocusChangeListener) focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                hasAudioFocus = false;
                break;
        }
    };

    /**
     * Requests music-stream focus, reads the native output rate, and on Nougat or later resolves
     * the packet audio output device from sessionConfig; all PTT handles start null until an open
     * method fills them.
     */
    public PttController(int channelConfig, SessionConfig sessionConfig) {
        AudioManager am = (AudioManager) WoADService.getInstance().getSystemService(Context.AUDIO_SERVICE);

        // native output sample rate of the music stream
        nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

        // Without an AudioManager no focus is requested and hasAudioFocus stays false.
        if (am != null) {
            if (am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }

        encoding = AudioFormat.ENCODING_PCM_16BIT;
        mode = AudioTrack.MODE_STREAM;
        this.channelConfig = channelConfig;
        serialPort = null;
        rtsPort = null;
        dtrPort = null;

        enableCommand = null;
        disableCommand = null;
        gpioConnection = null;
        hamlibSocket = null;
        usbInterface = null;
        gpioPin = 0;

        // Only do this if we're on Nougat or above
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            deviceId = AudioRouteHelper.getPacketAudioDevice(sessionConfig);
        } else {
            deviceId = 0;
        }
    }

    /**
     * Called from close; the listener is cleared after abandoning focus, so focus callbacks stop
     * updating hasAudioFocus.
     */
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager) WoADService.getInstance().getSystemService(Context.AUDIO_SERVICE);

        if (am.abandonAudioFocus(focusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = false;
        }
        focusListener = null;
    }

    /**
     * The buffer size is the packet's byte count, so one streaming write can hold the whole packet
     * before play starts.
     */
    private AudioTrack createTrack(int size) {
        return new AudioTrack(AudioManager.STREAM_MUSIC, nativeSampleRate, channelConfig, encoding, size, mode);
    }

    public int getNativeSampleRate() {
        return nativeSampleRate;
    }

    /**
     * Fires once the playhead reaches the marker set in playTrack. It unkeys PTT before releasing
     * the semaphore, so playTrack releases the track only after every PTT path has been dropped.
     */
    private static class PlaybackMarkerListener implements AudioTrack.OnPlaybackPositionUpdateListener {
        private final Semaphore markerSemaphore;
        private final PttController ptt;

        PlaybackMarkerListener(Semaphore markerSemaphore, PttController ptt) {
            this.markerSemaphore = markerSemaphore;
            this.ptt = ptt;
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
            ptt.setPtt(false);
            markerSemaphore.release();
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            // not used
        }
    }

    /**
     * Applies line settings only when a port exists and enableConfig is false; otherwise it
     * returns true without touching the port. An IOException marks the result false but the
     * remaining steps still run, whereas a RuntimeException returns false at once. Example:
     * ("abc", "7", "2", "PARITY_EVEN") gives 9600 baud, 7 data bits, two stop bits and even
     * parity.
     */
    private boolean configureSerialPort(boolean enableConfig, String baudRate, String sDataBits, String sStopBits, String sParity, boolean dtr, boolean rts) {
        boolean success = true;

        if ((serialPort != null) && (!enableConfig)) {
            int nBaudRate = -1;
            int nDataBits = -1;
            int nStopBits = -1;
            int nParity = -1;

            // An unparsable baud string falls back to 9600, and unparsable data bits fall back to
            // 8 below.
            try {
                nBaudRate = Integer.parseInt(baudRate);
            } catch (NumberFormatException ex) {
                nBaudRate = 9600;
            }

            try {
                nDataBits = Integer.parseInt(sDataBits);
            } catch (NumberFormatException ex) {
                nDataBits = 8;
            }

            // Any text other than "1.5" or "2" selects one stop bit.
            switch (sStopBits) {
                case "1.5":
                    nStopBits = UsbSerialPort.STOPBITS_1_5;
                    break;
                case "2":
                    nStopBits = UsbSerialPort.STOPBITS_2;
                    break;
                case "1":
                default:
                    nStopBits = UsbSerialPort.STOPBITS_1;
                    break;
            }

            // Parity is matched by its constant name; any other text selects no parity.
            switch (sParity) {
                case "PARITY_ODD":
                    nParity = UsbSerialPort.PARITY_ODD;
                    break;
                case "PARITY_EVEN":
                    nParity = UsbSerialPort.PARITY_EVEN;
                    break;
                case "PARITY_MARK":
                    nParity = UsbSerialPort.PARITY_MARK;
                    break;
                case "PARITY_SPACE":
                    nParity = UsbSerialPort.PARITY_SPACE;
                    break;
                case "PARITY_NONE":
                default:
                    nParity = UsbSerialPort.PARITY_NONE;
                    break;
            }

            // RTS and DTR are set before the line parameters.
            try {
                serialPort.setRTS(rts);
            } catch (IOException ignored) {
                success = false;
            } catch (RuntimeException ignored) {
                return false;
            }

            try {
                serialPort.setDTR(dtr);
            } catch (IOException ignored) {
                success = false;
            } catch (RuntimeException ignored) {
                return false;
            }

            try {
                serialPort.setParameters(nBaudRate, nDataBits, nStopBits, nParity);
            } catch (IOException ignored) {
                success = false;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        return success;
    }

    /**
     * Returns whether the whole packet reached the track. From Lollipop on, one blocking
     * ByteBuffer write is used and true is returned whatever the write reports. Earlier versions
     * loop over partial writes; a zero return retries, and a negative error code resets the offset
     * so the result is false. Example: 4800 bytes written as 3000 then 1800 ends with offset 4800
     * and returns true.
     */
    private static boolean writeAudio(AudioTrack track, ByteArrayOutputStream packet) {
        //write the packet to the audio track
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            track.write(ByteBuffer.wrap(packet.toByteArray()), packet.size(), AudioTrack.WRITE_BLOCKING);
            return true;
        } else {
            byte[] bytes = packet.toByteArray();
            int size = bytes.length;
            int byteOffset = 0;

            while (byteOffset < size) {
                int bytesWritten = track.write(bytes, byteOffset, size - byteOffset);
                if (bytesWritten > 0) {
                    byteOffset += bytesWritten;
                } else if (bytesWritten < 0) {
                    byteOffset = 0;
                    break;
                }
            }

            return byteOffset == size;
        }
    }

    /**
     * Blocks the caller until the packet has played or the wait is interrupted. Because mode is
     * always MODE_STREAM, only a track in STATE_INITIALIZED is written and played; if writeAudio
     * reports failure, PTT is never keyed for this packet.
     */
    public void playAudio(ByteArrayOutputStream packet) {
        AudioTrack track = createTrack(packet.size());
        int state = track.getState();

        // The preferred output device is applied only from Nougat up to, but not including, API
        // level 31.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT < 31)) {
            AudioRouteHelper.setPreferredDevice(track, true, WoADService.getInstance(), deviceId);
        }

        if (((mode == AudioTrack.MODE_STATIC) && (state == AudioTrack.STATE_NO_STATIC_DATA)) ||
                ((mode == AudioTrack.MODE_STREAM) && (state == AudioTrack.STATE_INITIALIZED))) {
            if (writeAudio(track, packet)) {
                playTrack(track, packet.size());
            }
        }
    }

    /**
     * Sets full volume, places a notification marker at the packet's last frame, keys PTT, starts
     * playback, and waits on a semaphore that the marker listener releases.
     */
    private void playTrack(AudioTrack track, int packetSize) {
        // Only continue with an initialized audio track
        if (track.getState() != AudioTrack.STATE_INITIALIZED)
            return;

        // Starts with no permits, so acquire below waits until the listener or nothing else
        // releases one; the fair flag orders waiters first-come.
        final Semaphore markerSemaphore = new Semaphore(0, true);

        // Set full volume during playback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            track.setStereoVolume(1.0f, 1.0f);
        } else {
            track.setVolume(1.0f);
        }

        // The marker is counted in frames, not bytes. Before Nougat the byte count is halved for
        // CHANNEL_OUT_STEREO and divided by the sample width; for example, 4800 bytes of stereo
        // 16-bit audio give 4800 / 2 / 2 = 1200 frames, and mono gives 2400.
        int buffer_capacity_frames = packetSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The marker position is in frames, so convert the byte count
            if (channelConfig == AudioFormat.CHANNEL_OUT_STEREO)
                buffer_capacity_frames /= 2;

            if (encoding == AudioFormat.ENCODING_PCM_FLOAT)
                buffer_capacity_frames /= 4;
            else if (encoding == AudioFormat.ENCODING_PCM_16BIT)
                buffer_capacity_frames /= 2;

        } else {
            // From Nougat on, the byte count is divided by the frame size derived from the track's
            // channel count, so the marker matches the frames actually written.
            buffer_capacity_frames = packetSize / (track.getChannelCount() * ((encoding == AudioFormat.ENCODING_PCM_FLOAT) ? 4 : 2));
        }

        // The listener is registered before the marker is set and playback starts, so the marker
        // callback is in place before the playhead can reach it.
        track.setPlaybackPositionUpdateListener(new PlaybackMarkerListener(markerSemaphore, this));

        track.setNotificationMarkerPosition(buffer_capacity_frames);

       // Keying happens before play so the transmitter is up when audio starts; setPtt can itself
       // take up to about a second when it waits for a Hamlib reply.
       setPtt(true);

        track.play();

        // Block until the marker is reached; PTT is released in the listener
        try {
            // The listener has already unkeyed when this returns normally; only an interrupt
            // leaves unkeying to this method.
            markerSemaphore.acquire();
        } catch (InterruptedException e) {
            // interrupted, unkey and release the track anyway
            setPtt(false);
        }

        // Releasing the track after the wait also frees its native buffer; the track is not reused
        // for later packets.
        track.release();
    }

    /**
     * Drives every path in a fixed order: CAT command, RTS, DTR, GPIO, then Hamlib. Each helper
     * ignores a null handle and handles its own errors, so any combination of paths can be active
     * and one path failing does not stop the rest; the GPIO and Hamlib results are discarded.
     */
    private void setPtt(boolean enabled) {
        if (enabled) {
            sendCatCommand(serialPort, enableCommand, true);
        } else {
            sendCatCommand(serialPort, disableCommand, false);
        }

        setRts(rtsPort, enabled);

        setDtr(dtrPort, enabled);

        setGpioPtt(gpioConnection, gpioPin, enabled);

        setHamlibPtt(hamlibSocket, enabled);
    }

    /**
     * A null or blank port string, or a number outside 0 to 65535, uses 4532: "" gives 4532,
     * "70000" gives 4532 and "4533" gives 4533. A non-numeric string throws NumberFormatException
     * to the caller.
     */
    public void connectHamlib(String hostname, String sPort) {
        final int DEFAULT_PORT = 4532;
        int port = DEFAULT_PORT;

        if ((sPort != null) && (!sPort.trim().isEmpty())) {
            port = Integer.parseInt(sPort);

            if ((port < 0) || (port > 65535)) {
                port = DEFAULT_PORT;
            }
        }

        InetSocketAddress netTarget = new InetSocketAddress(hostname, port);
        SocketFactory factory = SocketFactory.getDefault();

        try {
            // The socket is stored before connecting, so after a failed connect it holds an
            // unconnected socket; setHamlibPtt then fails with an IOException and returns false.
            // The one-second read timeout also bounds the reply reads in setHamlibPtt.
            hamlibSocket = factory.createSocket();
            hamlibSocket.setSoTimeout(1000);
            hamlibSocket.connect(netTarget, 1000);
        } catch (IOException e) {
            Context context = WoADService.getInstance();

            if (context != null) {
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.hamlib_connect, hostname, port, e.getMessage()), null);
            }
        }
    }

    /**
     * Finds the CAT port by vendor and product id, opens it, applies the line settings and copies
     * both PTT commands. Both command arrays must be non-null because they are cloned. If opening
     * throws, the commands are not stored, so CAT keying stays off. The configuration result is
     * not checked.
     */
    public void openSerialPort(String vid, String pid, boolean enableConfig, String baudRate, String sDataBits, String sStopBits, String sParity, boolean dtr, boolean rts, byte[] enableCommand, byte[] disableCommand) {
        // Without the service instance nothing is opened and no notice can be shown.
        Context context = WoADService.getInstance();

        if (context != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager != null) {
                UsbSerialPort serialPort = UsbSerialHelper.findPort(usbManager, vid, pid);

                // Stored even if a later step fails; sendCatCommand checks isOpen before writing.
                this.serialPort = serialPort;

                if (this.serialPort != null) {
                    UsbDevice device = serialPort.getDriver().getDevice();

                    if (device != null) {
                        UsbDeviceConnection serialConnection = usbManager.openDevice(device);

                        if (serialConnection != null) {
                            try {
                                serialPort.open(serialConnection);
                                configureSerialPort(enableConfig, baudRate, sDataBits, sStopBits, sParity, dtr, rts);
                                this.enableCommand = enableCommand.clone();
                                this.disableCommand = disableCommand.clone();
                            } catch (IOException e) {
                                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.open_cat, vid, pid), e.getMessage());
                            }
                        } else {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.open_cat_connection, vid, pid), null);
                        }
                    } else {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.cat_device, vid, pid), null);
                    }
                } else {
                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.cat_not_found, vid, pid), null);
                }
            } else {
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.cat_usb_service, vid, pid), null);
            }
        }
    }

    /**
     * Shows an info notice after each successful change; a closed port or an IOException posts a
     * session error instead, and a null port is silently skipped.
     */
    private static void setDtr(UsbSerialPort port, boolean enabled) {
        if (port != null) {
            try {
                if (port.isOpen()) {
                    port.setDTR(enabled);

                    if (enabled) {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, "DTR status: enabled", null);
                    } else {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, "DTR status: disabled", null);
                    }
                } else {
                    if (enabled) {
                        WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "DTR enable: USB not open", null, 0);
                    } else {
                        WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "DTR disable: not open", null, 0);
                    }
                }
            } catch (IOException ignored) {
                if (enabled) {
                    WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "DTR enable: exception", null, 0);
                } else {
                    WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "DTR disable: exception", null, 0);
                }
            }
        }
    }

    /**
     * Opens a separate serial port used only for its DTR line, following the same lookup steps and
     * notices as openSerialPort.
     */
    public void openDtrPort(String vid, String pid) {
        Context context = WoADService.getInstance();

        if (context != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager != null) {
                UsbSerialPort port = UsbSerialHelper.findPort(usbManager, vid, pid);;

                dtrPort = port;

                if (dtrPort != null) {
                    UsbDevice device = dtrPort.getDriver().getDevice();

                    if (device != null) {
                        UsbDeviceConnection serialConnection = usbManager.openDevice(device);

                        if (serialConnection != null) {
                            try {
                                dtrPort.open(serialConnection);

                                // Select a known state
                                if (dtrPort.isOpen()) {
                                    // DTR is driven low right after opening so the radio starts
                                    // unkeyed.
                                    dtrPort.setDTR(false);
                                }
                            } catch (IOException e) {
                                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.open_dtr, vid, pid), e.getMessage());
                            }
                        } else {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.open_dtr_connection, vid, pid), null);
                        }
                    } else {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.dtr_device, vid, pid), null);
                    }
                } else {
                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.dtr_not_found, vid, pid), null);
                }
            } else {
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.dtr_usb_service, vid, pid), null);
            }
        }
    }

    /**
     * Strips everything but digits from the pin setting, so "GPIO3" parses to 3.
     */
    private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");

    /**
     * Sends a 4-byte HID output report: byte 1 holds the pin value and byte 2 its mask. For pin 3
     * the bit is 0x04, so keying sends {0, 4, 4, 0} and unkeying sends {0, 0, 4, 0}. Returns true
     * when the control transfer reports a non-negative byte count; a null connection returns
     * false.
     */
    private static boolean setGpioPtt(UsbDeviceConnection connection, int pin, boolean enabled) {
        if (connection != null) {
            int bit = 1 << (pin - 1);
            byte buffer[] = new byte[4];

            // The byte cast keeps only the low 8 bits, so pins 1 to 8 map to masks 0x01 to 0x80,
            // while pins 9 to 32 give an empty mask.
            bit = (byte)bit & 0xFF;
            buffer[0] = 0;

            if (enabled) {
                buffer[1] = (byte) bit;
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, "togglePTTGPIO 1", null);
            } else {
                buffer[1] = 0;
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, "togglePTTGPIO 0", null);
            }

            buffer[2] = (byte) bit;
            buffer[3] = 0;

            // HID SET_REPORT (output report) carrying the GPIO value and mask
            return connection.controlTransfer(0x21, 9, 0x0200, 3, buffer, 4, 1000) >= 0;
        }

        return false;
    }

    /**
     * Parses the pin number, then scans every attached USB device for one whose vendor and product
     * ids match a registered profile, has permission and exposes a HID interface, and opens and
     * claims it. Text with no digits, such as "pin", becomes an empty string and defaults to pin
     * 1. If several devices match, the fields end up holding the last one visited.
     */
    public void openGpioDevice(String sPin) {
        Context context = WoADService.getInstance();

        if (context != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager != null) {
                HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

                try {
                    gpioPin = Integer.parseInt(NON_DIGITS.matcher(sPin).replaceAll(""));
                } catch (NumberFormatException e) {
                    gpioPin = 1;
                }

                // Find a USB Device that matches one of our supported profiles
                for (UsbDevice device : usbDeviceList.values()) {
                    boolean isProfile = !ProfileRegistry.findProfiles(device.getVendorId(), device.getProductId()).isEmpty();

                    if (isProfile) {
                        boolean hasPermission = usbManager.hasPermission(device);

                        if (hasPermission) {
                            usbInterface = UsbProfile.findHidInterface(device);

                            if (usbInterface != null) {
                                gpioConnection = usbManager.openDevice(device);

                                if (gpioConnection != null) {
                                    // Passing true forces the kernel driver off the interface so
                                    // this connection can claim it.
                                    boolean hasClaimed = gpioConnection.claimInterface(usbInterface, true);

                                    if (!hasClaimed) {
                                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.uninterface_failed), null);
                                    }
                                } else {
                                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.uninterface), null);
                                }
                            } else {
                                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.no_usbinterface), null);
                            }
                        } else {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.no_permission), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the Hamlib set-PTT command and reports whether the reply holds "RPRT 0", the success
     * code. The reader is submitted before the command is written so the reply is not missed. A
     * fresh single-thread executor is used per call and always shut down. An IOException, such as
     * from an unconnected socket, returns false without a notice.
     */
    private static boolean setHamlibPtt(Socket hamlibConnection, boolean enable) {
        if (hamlibConnection != null) {
            try {
                ExecutorService executor = null;
                String replyLine = null;

                SocketLineReader reader = new SocketLineReader(hamlibConnection);

                executor = Executors.newSingleThreadExecutor();

                try {
                    // Read the response in the background
                    Future<?> responseFuture = executor.submit(reader);

                    // Send command
                    if (enable) {
                        hamlibConnection.getOutputStream().write("T 1\n".getBytes());
                    } else {
                        hamlibConnection.getOutputStream().write("T 0\n".getBytes());
                    }

                    // And flush the output
                    hamlibConnection.getOutputStream().flush();

                    // Block for a maximum of 1 seconds
                    try {
                        // A reader failure or an interrupt is ignored here; the outcome is judged
                        // from whatever line the reader captured.
                        responseFuture.get(1000, TimeUnit.MILLISECONDS);
                    } catch (ExecutionException | InterruptedException e) {
                        // the reader failed or the wait was interrupted
                    } catch (TimeoutException e) {
                        // Cancelling interrupts the reader thread; the socket's one-second read
                        // timeout also ends a blocked read.
                        responseFuture.cancel(true);
                    }
                } catch (RejectedExecutionException | NullPointerException e) {
                    // the reader could not be run
                } finally {
                    executor.shutdown();
                }

                // Read after the wait, so it is null when no line arrived in time.
                replyLine = reader.getLine();

                if (replyLine != null) {
                    // Any reply that does not contain "RPRT 0", including a nonzero Hamlib error
                    // code, is posted as an error and the call returns false.
                    if (replyLine.contains("RPRT 0")) {
                        return true;
                    } else {
                        WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, String.format("PTT Hamlib error: %1$s", replyLine), null, 0);
                    }
                } else {
                    WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "PTT Hamlib error: failed to read response", null, 0);
                }
            } catch (IOException ignored) {
            }
        }

        return false;
    }

    /**
     * Mirrors setDtr for the RTS line: an info notice on success, a session error when the port is
     * closed or throws, and nothing for a null port.
     */
    private static void setRts(UsbSerialPort port, boolean enabled) {
        if (port != null) {
            try {
                if (port.isOpen()) {
                    port.setRTS(enabled);

                    if (enabled) {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, "RTS status: enabled", null);
                    } else {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_INFO, "RTS status: disabled", null);
                    }
                } else {
                    if (enabled) {
                        WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "RTS enable: USB not open", null, 0);
                    } else {
                        WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "RTS disable: not open", null, 0);
                    }
                }
            } catch (IOException ignored) {
                if (enabled) {
                    WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "RTS enable: exception", null, 0);
                } else {
                    WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "RTS disable: exception", null, 0);
                }
            }
        }
    }

    /**
     * Writes the command with a 150 ms timeout only when the port is open and a command is set; an
     * IOException is reported as a session error and not rethrown.
     */
    private static void sendCatCommand(UsbSerialPort port, byte[] command, boolean enable) {
        try {
            if ((port != null) && (port.isOpen()) && (command != null)) {
                port.write(command, 150);
            }
        } catch (IOException e) {
            if (enable) {
                WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "CAT enable: exception", null, 0);
            } else {
                WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, "CAT disable: exception", null, 0);
            }
        }
    }

    /**
     * Opens a separate serial port used only for its RTS line, with the same lookup steps and
     * notices as openDtrPort.
     */
    public void openRtsPort(String vid, String pid) {
        Context context = WoADService.getInstance();

        if (context != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            if (usbManager != null) {
                UsbSerialPort port = UsbSerialHelper.findPort(usbManager, vid, pid);

                rtsPort = port;

                if (rtsPort != null) {
                    UsbDevice device = rtsPort.getDriver().getDevice();

                    if (device != null) {
                        UsbDeviceConnection serialConnection = usbManager.openDevice(device);

                        if (serialConnection != null) {
                            try {
                                rtsPort.open(serialConnection);

                                // Select a known state
                                if (rtsPort.isOpen()) {
                                    // RTS is driven low right after opening so the radio starts
                                    // unkeyed.
                                    rtsPort.setRTS(false);
                                }
                            } catch (IOException e) {
                                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.open_rts, vid, pid), e.getMessage());
                            }
                        } else {
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.open_rts_connection, vid, pid), null);
                        }
                    } else {
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.rts_device, vid, pid), null);
                    }
                } else {
                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.rts_not_found, vid, pid), null);
                }
            } else {
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.rts_usb_service, vid, pid), null);
            }
        }
    }

    /**
     * Always 16-bit PCM, so callers must build packets of 16-bit samples.
     */
    public int getEncoding() {
        return encoding;
    }

    /**
     * Unkeying must happen before any handle is closed, because setPtt needs the ports, the GPIO
     * connection and the socket still open to send the release. A field is nulled only after its
     * close succeeds, and a serial port that is already closed is left assigned.
     */
    public void close() {
        releaseAudioFocus();

        setPtt(false);

        if ((serialPort != null) && (serialPort.isOpen())) {
            try {
                serialPort.close();
                serialPort = null;
            } catch (IOException ignored) {
            }
        }

        if ((rtsPort != null) && (rtsPort.isOpen())) {
            try {
                rtsPort.close();
                rtsPort = null;
            } catch (IOException ignored) {
            }
        }

        if ((dtrPort != null) && (dtrPort.isOpen())) {
            try {
                dtrPort.close();
                dtrPort = null;
            } catch (IOException ignored) {
            }
        }

        // The claimed HID interface is released before its connection is closed.
        if (gpioConnection != null) {
            if (usbInterface != null) {
                gpioConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }

            gpioConnection.close();
            gpioConnection = null;
        }

        // The Hamlib socket is closed last, after setPtt has already sent "T 0" over it.
        if (hamlibSocket != null) {
            try {
                hamlibSocket.close();
                hamlibSocket = null;
            } catch (IOException ignored) {
            }
        }
    }
}
