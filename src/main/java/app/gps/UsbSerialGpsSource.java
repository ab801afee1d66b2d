/*
 * Reads NMEA data from a USB serial adapter chosen in preferences and feeds it to the shared NMEA
 * parsing through onBytesReceived. requestPermissions checks for USB access or asks for it.
 * startReader opens the port with openPort and starts a SerialInputOutputManager, which calls back
 * onNewData or onRunError on its own thread; stopReader tears both down. The port, manager and
 * device fields are shared between these steps, so openPort has to run before the reader is
 * created.
 */
package app.gps;

import app.settings.UsbSettingsFragment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.WoADBroadcastReceiver;


import java.io.IOException;

/**
 * GPS source that reads from a USB serial port; data and errors arrive through the
 * SerialInputOutputManager.Listener callbacks.
 */
public class UsbSerialGpsSource extends NmeaGpsSource implements SerialInputOutputManager.Listener {

    /**
     * Non-null only while reading; stopReader clears it so that startReader can create a new one.
     */
    private SerialInputOutputManager serialReader = null;
    /**
     * Set by openPort, possibly to a port that then failed to open, and cleared by stopReader.
     */
    private UsbSerialPort serialPort = null;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;

    /**
     * Applies current serial port parameters.
     *
     * @param preferences app preferences
     * @return true if parameters were applied without any error, false otherwise
     */
    private boolean applySerialSettings(@Nullable final SharedPreferences preferences) {
        // A null preferences object applies nothing and reports success.
        if (preferences != null) {

            boolean result = true;
            int baudRate = 9600;
            try {
                // Unparsable text keeps the default; for example, "fast" leaves 9600.
                baudRate = Integer.parseInt(preferences.getString("gps_usb_baud_rate", "9600"));
            } catch (NumberFormatException e) {
                // keep the default baud rate
            }

            int dataBits = 8;
            try {
                dataBits = Integer.parseInt(preferences.getString("gps_usb_data_bits", "8"));
            } catch (NumberFormatException e) {
                // keep the default data bits
            }

            // Unknown values fall back to one stop bit, just as an unknown parity falls back to
            // none.
            int stopBits = switch (preferences.getString("gps_usb_stop_bits", "1")) {
                case "1" -> UsbSerialPort.STOPBITS_1;
                case "1.5" -> UsbSerialPort.STOPBITS_1_5;
                case "2" -> UsbSerialPort.STOPBITS_2;
                default -> UsbSerialPort.STOPBITS_1;
            };

            int parity = switch (preferences.getString("gps_usb_parity", "PARITY_NONE")) {
                case "PARITY_NONE" -> UsbSerialPort.PARITY_NONE;
                case "PARITY_ODD" -> UsbSerialPort.PARITY_ODD;
                case "PARITY_EVEN" -> UsbSerialPort.PARITY_EVEN;
                case "PARITY_MARK" -> UsbSerialPort.PARITY_MARK;
                case "PARITY_SPACE" -> UsbSerialPort.PARITY_SPACE;
                default -> UsbSerialPort.PARITY_NONE;
            };

            try {
                final boolean dtr = preferences.getBoolean("gps_usb_dtr", false);
                final boolean rts = preferences.getBoolean("gps_usb_rts", false);

                // RTS, DTR and the line parameters are set independently: a failure in one marks
                // the result false, but the later steps still run.
                try {
                    serialPort.setRTS(rts);
                } catch (IOException e) {
                    result = false;
                }

                try {
                    serialPort.setDTR(dtr);
                } catch (IOException e) {
                    result = false;
                }

                // Needs serialPort to have been opened already by openPort.
                serialPort.setParameters(baudRate, dataBits, stopBits, parity);

            } catch (IOException e) {
                result = false;
            }

            return result;
        } else {
            return true;
        }
    }

    @Override
    public void onNewData(byte[] buffer) {
        // Runs on the manager's thread and passes each received chunk on unchanged.
        onBytesReceived(buffer);
    }

    @Override
    public void onRunError(Exception e) {
        // Passes null because stopReader does not use its argument; the activity field set by
        // startReader is used for the reset and the message.
        stopReader(null);
        GpsSettingsFragment.resetGpsState(activity);
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.usb_reader_error, e.getMessage()), true, true);
    }

    @NonNull
    @Override
    public GpsStatus requestPermissions(@NonNull final MainActivity activity, @Nullable final GpsManager gps, boolean singleUpdate) {
        GpsStatus result = GpsStatus.GPS_STATUS_FAIL;
        final UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            final UsbSerialPort port = UsbSerialHelper.findPort(manager, preferences.getString("gps_usb_port", ""), preferences.getString("gps_usb_port_identifier", ""));
            // The port is matched by both the saved device id and the hardware identifier, as in
            // openPort.
            if (port != null) {
                final UsbDevice device = port.getDriver().getDevice();
                if (device != null) {
                    if (manager.hasPermission(device)) {
                        result = GpsStatus.GPS_STATUS_OK;
                    } else {
                        // The permission answer comes back later as a broadcast to the app's
                        // receiver carrying the singleUpdate flag; meanwhile this method returns
                        // CALLBACK.
                        Intent intent = new Intent(activity, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionGPSUSBPermission");
                        intent.putExtra("singleUpdate", singleUpdate);
                        intent.setPackage(activity.getPackageName());
                        // Mutable so the system can add the permission result extras to the
                        // broadcast intent.
                        manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE));
                        result = GpsStatus.GPS_STATUS_CALLBACK;
                    }
                } else {
                    MainActivity.showSeverityMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.usb_no_device_connected), null, true, true);
                }
            } else {
                MainActivity.showSeverityMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.usb_no_device_connected), null, true, true);
            }
        }
        // FAIL whenever there is no USB service, no matching port or no device; only the missing
        // service shows no message.
        return result;
    }

    @NonNull
    @Override
    public GpsStatus startReader(MainActivity activity) {
        GpsStatus result = GpsStatus.GPS_STATUS_FAIL;
        this.activity = activity;
        boolean r = openPort(activity);
        // The manager is created only when the port opened and no manager exists yet.
        if (r && serialPort != null && serialReader == null) {
            serialReader = new SerialInputOutputManager(serialPort, this);
            try {
                // An IllegalStateException from start returns FAIL.
                serialReader.start();
                result = GpsStatus.GPS_STATUS_OK;
            } catch (IllegalStateException e) {
                return GpsStatus.GPS_STATUS_FAIL;
            }
        }
        return result;
    }

    @Override
    public void stopReader(MainActivity activity) {
        if (serialReader != null) {
            // Clearing the listener first keeps callbacks such as onRunError from reaching this
            // source while it shuts down.
            serialReader.setListener(null);
            serialReader.stop();
            serialReader = null;
        }
        if (serialPort != null) {
            try {
                // Close errors are ignored, so the field is always cleared.
                serialPort.close();
            } catch (IOException e) {
                // Always ignore close errors.
            }
            serialPort = null;
        }
        if (serialReader != null) {
            serialReader = null;
        }
    }

    @NonNull
    @Override
    public String getSourceName(SharedPreferences preferences, Context context) {
        final String portDescription = preferences.getString("gps_usb_port_description", "");
        // An empty description falls back to the port id, and to "-" when that is unset too.
        if (portDescription.isEmpty()) {
            return preferences.getString("gps_usb_port", "-");
        } else {
            return portDescription;
        }
    }

    @NonNull
    @Override
    public SettingsPreferenceFragment getSettings() {
        return new UsbSettingsFragment();
    }

    @NonNull
    @Override
    public String getLabel(Context context) {
        // Unlike the network sources, this method requires a non-null context.
        return context.getString(R.string.preference_value_gps_usb);
    }

    @NonNull
    @Override
    public String getTypeName() {
        return "USB";
    }

    /**
     * Opens the configured port and returns true only when it is open and, if device settings are
     * off, all serial settings were applied. Each step needs the one before it: the service, a
     * matching port, the device, a connection, and finally the open port. Every failure except a
     * missing service or driver device shows an error.
     */
    public boolean openPort(final Context context) {
        boolean result = false;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String portDeviceId = preferences.getString("gps_usb_port", "");
            final String portHardwareId = preferences.getString("gps_usb_port_identifier", "");
            // Stored in the field even when null, replacing any earlier port.
            serialPort = UsbSerialHelper.findPort(usbManager, portDeviceId, portHardwareId);
            if (serialPort != null) {
                usbDevice = serialPort.getDriver().getDevice();
                if (usbDevice != null) {
                    // openDevice returns null when the app lacks permission for the device or the
                    // device cannot be opened.
                    final UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
                    if (usbConnection != null) {
                        try {
                            serialPort.open(usbConnection);
                            if (serialPort.isOpen()) {
                                // With device settings on, which is the default, the adapter's
                                // current line parameters are kept.
                                if (preferences.getBoolean("gps_usb_use_device_settings", true)) {
                                    result = true;
                                } else {
                                    result = applySerialSettings(preferences);
                                }
                            } else {
                                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.usb_cannot_open_device), true, true);
                            }
                        } catch (IOException e) {
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.usb_io_error, portDeviceId, e.getMessage()), true, true);
                        }
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.usb_cannot_connect_device, portDeviceId), true, true);
                    }
                }
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, context.getString(R.string.usb_no_devices_found), true, true);
            }
        }
        return result;
    }
}
