package app.alravex;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.TorsavoSession;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import app.torsavo.UsbSettingsFragment;

import java.io.IOException;
import java.util.Arrays;

/**
 * USB serial TNC transport. The registry keeps one instance built by the package constructor, used
 * only for ids, titles, addresses and preferences. Each session gets its own instance from
 * createTransport.
 */
public class UsbTncTransport extends ArqHardwareLayer {

    private UsbSerialWriter writer;
    private UsbSerialPort port;
    private UsbManager usbManager;
    private UsbDevice device;

    UsbTncTransport() {
        this.writer = null;
        this.port = null;
        this.usbManager = null;
        this.device = null;
    }

    private UsbTncTransport(TorsavoSession session, WoADService service, PreferenceMap settings) {
        super(session, service, settings);
        this.writer = null;
        this.port = null;
        this.usbManager = null;
        this.device = null;
    }

    /**
     * Applies the stored serial settings. A baud rate or data bit value that fails to parse falls
     * back to 9600 or 8. Unknown stop bit or parity strings fall back to 1 stop bit and no parity.
     * Returns true when there are no settings, and false when RTS, DTR or the line parameters
     * could not be set.
     */
    private boolean configurePort() {
        // Configure the port
        if (getSettings() != null) {
            // Parse the baud rate
            int baudRate;
            try {
                baudRate = Integer.parseInt(getSettings().getString("torsavo1_usb_tnc_baud_rate", "9600"));
            } catch (NumberFormatException ignored) {
                baudRate = 9600;
            }
            // Parse the number of data bits
            int dataBits;
            try {
                dataBits = Integer.parseInt(getSettings().getString("torsavo1_usb_tnc_data_bits", "8"));
            } catch (NumberFormatException ignored) {
                dataBits = 8;
            }
            // Determine the number of stop bits, we will use the UsbSerialPort numbers instead of trotting
            // through a big parse
            int stopBits;
            String stopBitSetting = getSettings().getString("torsavo1_usb_tnc_stop_bits", "1");
            switch (stopBitSetting) {
                case "1":
                    stopBits = UsbSerialPort.STOPBITS_1;
                    break;
                case "1.5":
                    stopBits = UsbSerialPort.STOPBITS_1_5;
                    break;
                case "2":
                    stopBits = UsbSerialPort.STOPBITS_2;
                    break;
                default:
                    stopBits = UsbSerialPort.STOPBITS_1;
                    break;
            }
            // Determine the parity, we will use the UsbSerialPort numbers instead of trotting through a big parse
            int parity;
            String parityString = getSettings().getString("torsavo1_usb_tnc_parity", "PARITY_NONE");
            switch (parityString) {
                case "PARITY_EVEN":
                    parity = UsbSerialPort.PARITY_EVEN;
                    break;
                case "PARITY_MARK":
                    parity = UsbSerialPort.PARITY_MARK;
                    break;
                case "PARITY_ODD":
                    parity = UsbSerialPort.PARITY_ODD;
                    break;
                case "PARITY_SPACE":
                    parity = UsbSerialPort.PARITY_SPACE;
                    break;
                case "PARITY_NONE":
                default:
                    parity = UsbSerialPort.PARITY_NONE;
                    break;
            }
            try {
                final boolean rts = getSettings().getBoolean("torsavo1_usb_tnc_rts", false);
                final boolean dtr = getSettings().getBoolean("torsavo1_usb_tnc_dtr", false);
                boolean result = true;
                // RTS and DTR failures are remembered but do not stop the line parameters from
                // being applied.
                try {
                    this.port.setRTS(rts);
                } catch (IOException ignored) {
                    result = false;
                }
                try {
                    this.port.setDTR(dtr);
                } catch (IOException ignored) {
                    result = false;
                }
                this.port.setParameters(baudRate, dataBits, stopBits, parity);
                return result;
            } catch (IOException e) {
                // Setting the port parameters failed
            }
            return false;
        }
        return true;
    }

    // HardwareLayer methods
    @Override
    public void closeConnection(WoADService service) {
        // If we have a USB port open, close it.
        if (this.port != null) {
            // Errors while closing are ignored. The writer thread is not stopped here.
            try {
                this.port.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Finds the configured port, opens its USB device and configures it. Returns true only if the
     * port opened and configurePort succeeded. A missing USB manager, settings or device returns
     * false silently; every other failure posts a session notification first.
     */
    @Override
    boolean openSockets(WoADService service, SessionConfig session) {
        // Attach to USB packet endpoints if available
        this.usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

        if (this.usbManager != null && getSettings() != null) {
            // Attempt to find the serial port
            String wantedPort = getSettings().get("torsavo1_usb_tnc_port");
            this.port = UsbSerialHelper.findPort(this.usbManager, wantedPort, null);
            if (this.port != null) {
                this.device = this.port.getDriver().getDevice();
                if (this.device != null) {
                    boolean result = false;

                    // Try to open the device
                    UsbDeviceConnection connection = this.usbManager.openDevice(this.device);
                    if (connection != null) {

                        // Try to attach to the port
                        try {
                            //noinspection resource
                            this.port.open(connection);
                            if (this.port.isOpen()) {
                                result = configurePort();
                            } else {
                                String message = WoADService
                                        .getInstance()
                                        .getString(R.string.usb_failed_port_open);
                                WoADService.postSessionNotification(WoADService.getInstance(),
                                        SeverityLevel.SEVERITY_LEVEL_ERROR,
                                        message,
                                        session.getName(),
                                        R.string.usb_failed_port_open);
                            }
                        } catch (IOException e) {
                            String message = WoADService
                                    .getInstance()
                                    .getString(R.string.usb_failed_port_write,
                                            wantedPort, e.getMessage());
                            WoADService.postSessionNotification(WoADService.getInstance(),
                                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                                    message,
                                    session.getName(),
                                    R.string.usb_failed_port_write);
                        }
                    } else {
                        String message = WoADService
                                .getInstance()
                                .getString(R.string.usb_failed_port_setup, wantedPort);
                        WoADService.postSessionNotification(WoADService.getInstance(),
                                SeverityLevel.SEVERITY_LEVEL_ERROR,
                                message,
                                session.getName(),
                                R.string.usb_failed_port_setup);
                    }
                    return result;
                }
            } else {
                String message = WoADService
                        .getInstance()
                        .getString(R.string.usb_find_tnc_failed);
                WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR,
                        message, session.getName(),
                        R.string.usb_find_tnc_failed);
            }
        }
        return false;
    }

    @Override
    public void startReaders(SessionConfig session) {
        // If the port is null the writer constructor throws and writer stays null. prepare,
        // sendCommand, handleCommandPair and sendData then do nothing and return false where they
        // return a value.
        try {
            this.writer = new UsbSerialWriter(this.port, UsbTncTransport.this, session.getName());
        } catch (RuntimeException ignored) {
            // Ignore failures creating the writer
        }
    }

    @Override
    public void prepare() {
        if (this.writer != null) {
            // The writer thread both writes and reads the port, so it serves as the listener
            // thread.
            setListenerThread(new Thread(this.writer));
            getListenerThread().setName("WoAD_USB_READER");
            getListenerThread().start();
        }
    }

    @Override
    public HardwareLayer createFor(TorsavoSession session,
                                         WoADService service,
                                         PreferenceMap settings) {
        return new UsbTncTransport(session, service, settings);
    }

    @Override
    public boolean matchesSettings(PreferenceMap settings) {
        // Only the port name decides whether an active transport matches. Changed serial
        // parameters do not.
        return settings.getString("torsavo1_usb_tnc_port", "").equals(getSettings().getString("torsavo1_usb_tnc_port", ""));
    }

    @Override
    public String describeSettings(SharedPreferences prefs, Context context) {
        // Show the configured USB port
        String result = prefs.getString("torsavo1_usb_tnc_port", "");
        // "-" is shown when no port is configured.
        if (result.isEmpty()) {
            result = "-";
        }
        return result;
    }

    @Override
    public SettingsPreferenceFragment createSettingsFragment() {
        return new UsbSettingsFragment();
    }

    @Override
    public void migrateSettings(SharedPreferences prefs,
                            PreferenceMap list,
                            Context context) {

        // Set map key for transport version
        list.put("TORSAVO1_USB_VERSION", "1");
        // Map the port
        list.loadString(prefs, "torsavo1_usb_tnc_port","");
        // Map the use device settings flag
        list.loadBoolean(prefs, "torsavo1_usb_tnc_use_device_settings", true);

        // Map the USB TNC settings
        list.loadString(prefs, "torsavo1_usb_tnc_baud_rate","");
        list.loadString(prefs, "torsavo1_usb_tnc_data_bits","");
        list.loadString(prefs, "torsavo1_usb_tnc_stop_bits","");
        list.loadString(prefs, "torsavo1_usb_tnc_parity","");

        // Map the special flags
        list.loadBoolean(prefs, "torsavo1_usb_tnc_dtr", false);
        list.loadBoolean(prefs, "torsavo1_usb_tnc_rts", false);
    }

    @Override
    public void removeSettings(SharedPreferences.Editor editor,
                             SharedPreferences prefs,
                             PreferenceMap list,
                             Context context) {

        // Map the port
        list.putString(editor,"torsavo1_usb_tnc_port", "");
        // Map the use device settings flag
        list.putBoolean(editor,"torsavo1_usb_tnc_use_device_settings", true);

        // Map the USB TNC settings
        list.putString(editor,"torsavo1_usb_tnc_baud_rate", "");
        list.putString(editor,"torsavo1_usb_tnc_data_bits", "");
        list.putString(editor,"torsavo1_usb_tnc_stop_bits", "");
        list.putString(editor,"torsavo1_usb_tnc_parity", "");

        // Map the special flags
        list.putBoolean(editor,"torsavo1_usb_tnc_dtr", false);
        list.putBoolean(editor,"torsavo1_usb_tnc_rts", false);
    }

    @Override
    public boolean writeRaw(byte[] bytes, boolean immediately) {
        // Send bytes to the USB TNC
        try {
            // With immediately set, the bytes are written straight to the port on the caller's
            // thread, outside the writer queue and without frame encoding. Returns false only when
            // that direct write throws; whether the queued path accepted the data is not reported.
            if (immediately) {
                // Synchronously send the data directly to the TNC
                this.port.write(bytes, 1000);
            } else {
                // Asynchronously enqueue the data to the TNC
                sendData(bytes);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.usb_device);
    }

    @Override
    public String getTransportId() {
        return "USB";
    }

    // End ArqHardwareLayer methods

    // Listener pattern interface methods

    @Override
    boolean sendCommand(String command) {
        // Use the writer class to handle the write command
        if (!command.isEmpty() && this.writer != null) {
            // Do not wait for a response
            this.writer.enqueueCommand(command);
            return true;
        }
        return false;
    }

    @Override
    boolean handleCommandPair(String command, String label) {
        // Use the writer class to handle the read/write
        if (this.writer != null) {
            // Runs on the caller's thread and can block about 5 s waiting for the label. The "\r"
            // terminates the command. Returns true whenever a writer exists, even if the write
            // failed.
            try {
                this.writer.sendTextCommand(command + "\r", label);
            } catch (IOException ignored) {
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean sendData(byte[] data) {
        // Use the writer class to submit data, in pieces that fit one data frame: its length byte
        // counts the "D:" prefix and the data, 256 bytes at most.
        if (data != null && data.length > 0 && this.writer != null) {
            for (int offset = 0; offset < data.length; offset += 254) {
                this.writer.enqueueData(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 254)));
            }
            return true;
        }
        return false;
    }

    // End Listener pattern interface methods
}
