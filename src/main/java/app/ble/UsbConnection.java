/*
 * USB serial transport. connect2 finds the configured port, opens it, and applies either the
 * caller's device profile or the stored serial settings. isConnectionRequired or isSelectable then
 * create a pipe, and getInputStream returns its input end. A SerialReader started by
 * isEnabledByDefault calls onData, which writes into the pipe's output end, and onReaderError,
 * which shows a notice and passes the exception to the listener set by setListener. disconnect
 * stops the reader, lowers DTR and RTS and closes the port; sendData writes straight to the port.
 */
package app.ble;

import connectionsettings.UsbTncFragment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import ax25.Ax25Config;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.WoADBroadcastReceiver;

import serial.SerialReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transport over a USB serial TNC; incoming data is read by a {@link SerialReader}
 * and handed on through a pipe.
 */
public class UsbConnection extends TransportBase implements SerialReader.SerialReaderListener
{
    /**
     * Guards the pipe fields: isSelectable and reset hold it while replacing or closing the pipe,
     * and onData only tries it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Created by startReader and cleared by stopReader, so this transport holds at most one reader
     * at a time.
     */
    private SerialReader reader = null;
    /**
     * Write end of the pipe, fed by onData; bytes written here become readable through pipeIn. The
     * default pipe buffer is 1024 bytes, and once it is full, onData's write blocks until the
     * reader catches up.
     */
    private PipedOutputStream pipeOut = null;
    private PipedInputStream pipeIn = null;
    /**
     * Set by connect2 from the stored port name and identifier; startReader, sendData, clearInput,
     * disconnect and applySerialSettings use it.
     */
    private UsbSerialPort port = null;
    private UsbManager usbManager = null;
    private UsbDevice device = null;
    /**
     * Receives reader errors after onReaderError has shown its notice; null means the errors are
     * only shown.
     */
    private TransportEventListener errorCallback = null;

    public UsbConnection ()
    {
    }

    protected UsbConnection (final Ax25Config config, final WoADService service,
                             final PreferenceMap settings)
    {
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public boolean isEnabledByDefault()
    {
        // The reader starts only when the base class enables this transport; the result is then
        // what startReader returns.
        if (super.isEnabledByDefault())
        {
            return startReader();
        }

        return false;
    }


    /**
     * Start {@link #reader} on the selected port, if any
     */
    private boolean startReader ()
    {
        // Without a port from connect2 there is nothing to read, so the result is false.
        if (port != null)
        {
            if (this.reader == null)
            {
                // This instance is the reader's listener, so onData and onReaderError receive the
                // port's data and errors.
                reader = new SerialReader(port, this);
                try
                {
                    reader.start();
                    return true;
                }
                catch (IllegalStateException e)
                {
                    // A start that throws leaves the new reader in the field, so the next call
                    // takes the else branch.
                    return false;
                }
            }
            else
            {
                // A reader whose listener has been cleared is not restarted, and the method falls
                // through to false.
                if (reader.getListener() != null)
                {
                    try
                    {
                        // Only a STOPPED reader is restarted; a reader in any other state is
                        // treated as running and gives true.
                        if (reader.getState() == SerialReader.ReaderState.STOPPED)
                            reader.start();

                        return true;
                    }
                    catch (IllegalStateException e)
                    {
                        // An IllegalStateException from the restart is still reported as success.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void stopReader()
    {
        if (this.reader != null)
        {
            // The listener is cleared before stop, and the field is dropped afterwards, so the
            // next startReader builds a new reader.
            this.reader.setListener(null);
            this.reader.stop();
            reader = null;
        }
    }

    private static UsbDevice findDevice (final UsbManager manager, final PreferenceMap settings)
    {
        // Searches with the same port name and identifier keys that connect2 uses, and returns the
        // matching UsbDevice for the permission check, or null when no port matches.
        final UsbSerialPort possibleDevice = UsbSerialHelper.findPort(manager,
                settings.get("packet_usb_tnc_port"),
                settings.get("packet_usb_tnc_port_identifier"));

        if (possibleDevice != null)
        {
            return possibleDevice.getDriver().getDevice();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void onData (byte[] data)
    {
        // tryLock never waits: while isSelectable or reset holds the lock, this chunk is dropped
        // rather than blocking the reader. pipeOut is checked again after locking because reset
        // may have nulled it in between.
        if (this.pipeOut != null && lock.tryLock())
        {
            if (this.pipeOut != null)
            {
                // receive update
                try
                {
                    // A write error, such as on a closed pipe, loses this chunk without any
                    // report.
                    this.pipeOut.write(data);
                    this.pipeOut.flush();
                }
                catch (IOException e)
                {
                    // intentionally empty
                }
            }

            lock.unlock();
        }
    }

    @Override
    public void onReaderError (final Exception e)
    {
        // The notice goes through the global service instance before the exception is passed on to
        // the registered listener.
        final String message = WoADService.getInstance().getString(R.string.error_usb_read_exception, e.getMessage());
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, message, null);

        // Notify the listener about the error
        if (errorCallback != null)
        {
            errorCallback.onError(e);
        }
    }

    @Override
    public boolean requestPermissions (final MainActivity activity, final SessionConfig config)
    {
        // Confirm that there is a device connected
        final UsbManager usbManager = (UsbManager)MainActivity.getInstance().getApplicationContext().getSystemService(Context.USB_SERVICE);
        final UsbDevice device = findDevice(usbManager, config.settings);

        if (device != null)
        {
            // With permission already granted, the session may connect at once.
            if (usbManager.hasPermission(device))
            {
                return true;
            }

            // The grant or denial arrives at WoADBroadcastReceiver as a broadcast with this
            // action. config.rowId serves as the request code, so each session's PendingIntent
            // stays distinct instead of replacing another's. FLAG_MUTABLE lets the system add the
            // device and result extras.
            final Intent intent = new Intent(activity, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionUSBPermission");
            usbManager.requestPermission(device, PendingIntent.getBroadcast(activity, config.rowId, intent, PendingIntent.FLAG_MUTABLE));
            return false;
        }
        else
        {
            // No matching port is attached, so an error naming the session is shown and the result
            // is false.
            MainActivity.showSeverityMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.label_transport_usb_not_present),
                    config.getName(), true, true);
        }

        return false;
    }

    @Override
    public TransportBase createTransport (final String name, final PreferenceMap settings,
                                          final Ax25Config config, final WoADService service)
    {
        return new UsbConnection(config, service, settings);
    }

    @Override
    public boolean isSameDevice (final PreferenceMap leftSettings, final PreferenceMap rightSettings)
    {
        // Only the port names are compared; two sessions with the same port name count as one
        // device even if their identifiers differ.
        final String leftPort = leftSettings.getString("packet_usb_tnc_port", "");
        final String rightPort = rightSettings.getString("packet_usb_tnc_port", "");
        return leftPort.equals(rightPort);
    }

    @Override
    public void clearInput ()
    {
        try
        {
            // Purges both the read and the write hardware buffers; any error is ignored, including
            // unchecked ones from drivers that cannot purge or from a null port.
            port.purgeHwBuffers(true, true);
        }
        catch (IOException | RuntimeException e)
        {
            // intentionally empty
        }
    }

    @Override
    public InputStream getInputStream ()
    {
        // Null until isConnectionRequired or isSelectable creates the pipe, and null again after
        // reset.
        return pipeIn;
    }

    @Override
    public String getDeviceName (final SharedPreferences preferences, final Context context)
    {
        // Prefers the description, then the port name, then "-". Only empty strings fall through,
        // so a description made of spaces is returned unchanged.
        final String description = preferences.getString("packet_usb_tnc_port_description", "");
        if (description.isEmpty())
        {
            final String port = preferences.getString("packet_usb_tnc_port", "");
            return port.isEmpty() ? "-" : port;
        }

        return description;
    }

    @Override
    public SettingsPreferenceFragment getPreferences ()
    {
        return new UsbTncFragment();
    }

    @Override
    public void saveDefaults (final SharedPreferences preferences, final PreferenceMap settings, final Context context)
    {
        settings.put("USB_VERSION", "1");

        settings.loadString(preferences, "packet_usb_tnc_port", "");
        settings.loadString(preferences, "packet_usb_tnc_port_description", "");
        settings.loadString(preferences, "packet_usb_tnc_port_identifier", "");

        // The device-settings flag defaults to true, the same default that connect2 reads.
        settings.loadBoolean(preferences, "packet_usb_tnc_use_device_settings", true);
        settings.loadString(preferences, "packet_usb_tnc_baud_rate", "");
        settings.loadString(preferences, "packet_usb_tnc_data_bits", "");
        settings.loadString(preferences, "packet_usb_tnc_stop_bits", "");
        settings.loadString(preferences, "packet_usb_tnc_parity", "");
        settings.loadBoolean(preferences, "packet_usb_tnc_dtr", false);
        settings.loadBoolean(preferences, "packet_usb_tnc_rts", false);

    }


    @Override
    public String getDescription (final Context context)
    {
        return context.getString(R.string.label_connecttion_type_usb_description);
    }

    @Override
    public String getTypeName ()
    {
        return "USB";
    }

    @Override
    public boolean connect2 (final WoADService service, final PreferenceMap protocol, final SessionConfig config,
                             final ConnectionProfile profile)
    {
        // The manager is kept in the field; a null manager or null settings end in false without a
        // message.
        usbManager = (UsbManager)service.getSystemService(Context.USB_SERVICE);
        if ((usbManager != null) && (protocol != null))
        {
            final String usbPort = protocol.get("packet_usb_tnc_port");
            final String usbIdentifier = protocol.get("packet_usb_tnc_port_identifier");

            // Matches by both the stored port name and the identifier, as findDevice does.
            port = UsbSerialHelper.findPort(usbManager, usbPort, usbIdentifier);
            if (port != null)
            {
                device = port.getDriver().getDevice();
                if (device != null)
                {
                    // openDevice yields null when the device cannot be opened, which leads to the
                    // connection-error message below.
                    final UsbDeviceConnection connection = usbManager.openDevice(device);
                    if (connection != null)
                    {
                        try
                        {
                            port.open(connection);
                            if (port.isOpen())
                            {
                                // With device settings on, the caller's profile configures the
                                // port, and a null profile gives false. Otherwise the stored baud
                                // rate, framing, DTR and RTS values are applied.
                                final boolean useDeviceProfile = protocol.getBoolean("packet_usb_tnc_use_device_settings", true);
                                if (useDeviceProfile)
                                {
                                    return (profile != null) && profile.applySettings(port);
                                }
                                else
                                {
                                    return applySerialSettings(protocol);
                                }
                            }
                            else
                            {
                                final String message = WoADService.getInstance().getString(R.string.error_usb_port_failed_to_open);
                                WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, message,
                                        config.getName(), R.string.error_usb_port_failed_to_open);
                                return false;
                            }
                        }
                        catch (IOException e)
                        {
                            // After the message, control falls through to the final false.
                            final String message = WoADService.getInstance().getString(R.string.error_usb_port_open_exception,
                                    usbPort, e.getMessage());
                            WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, message,
                                    config.getName(), R.string.error_usb_port_open_exception);
                        }
                    }
                    else
                    {
                        final String message = WoADService.getInstance().getString(R.string.error_usb_port_open_connection_error, usbPort);
                        WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, message,
                                config.getName(), R.string.error_usb_port_open_connection_error);
                        return false;
                    }
                }
            }
            else
            {
                final String message = WoADService.getInstance().getString(R.string.error_usb_port_not_found);
                WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, message,
                        config.getName(), R.string.error_usb_port_not_found);
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean isConnectionRequired ()
    {
        // Once connect2 has set a port, a fresh pipe pair is created and true is returned; without
        // a port the result is false.
        if (port != null)
        {
            try
            {
                // Each call replaces the pipe pair, so an input stream returned earlier is no
                // longer fed.
                pipeIn = new PipedInputStream();
                pipeOut = new PipedOutputStream(pipeIn);
                return true;
            }
            catch (IOException e)
            {
                // intentionally empty
            }
        }

        return false;
    }

    @Override
    public boolean isSelectable ()
    {
        // Holds the lock so onData cannot write into a pipe that is being replaced; onData drops
        // its data meanwhile.
        lock.lock();
        try
        {
            pipeIn = new PipedInputStream();
            pipeOut = new PipedOutputStream(pipeIn);
            return true;
        }
        catch (IOException e)
        {
            // intentionally empty
        }
        finally
        {
            lock.unlock();
        }

        return false;
    }

    @Override
    public void clearPreferences (final SharedPreferences.Editor editor, final PreferenceMap settings, final Context context)
    {
        // Resets the keys to the same defaults that saveDefaults uses, with device settings
        // switched back on.
        settings.putString(editor, "packet_usb_tnc_port", "");
        settings.putString(editor, "packet_usb_tnc_port_description", "");
        settings.putString(editor, "packet_usb_tnc_port_identifier", "");

        settings.putBoolean(editor, "packet_usb_tnc_use_device_settings", true);
        settings.putString(editor, "packet_usb_tnc_baud_rate", "");
        settings.putString(editor, "packet_usb_tnc_data_bits", "");
        settings.putString(editor, "packet_usb_tnc_stop_bits", "");
        settings.putString(editor, "packet_usb_tnc_parity", "");
        settings.putBoolean(editor, "packet_usb_tnc_dtr", false);
        settings.putBoolean(editor, "packet_usb_tnc_rts", false);
    }

    @Override
    public boolean sendData (final byte[] bytes)
    {
        try
        {
            // Writes with a 1000 ms timeout; a failure is shown as a notice and returns false.
            port.write(bytes, 1000);
            return true;
        }
        catch (IOException e)
        {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_ERROR, e.getMessage(), null);
            return false;
        }
    }

    @Override
    public void setListener (TransportEventListener errorCallback)
    {
        this.errorCallback = errorCallback;
    }

    @Override
    public void disconnect (final WoADService service)
    {
        // The reader is stopped before the port is closed, so it is not left reading a closed
        // port.
        stopReader();

        if (port != null)
        {
            try
            {
                // Both control lines are lowered first; this try is separate so that close still
                // runs if setting a line fails.
                port.setDTR(false);
                port.setRTS(false);
            }
            catch (IOException e)
            {
                // intentionally empty
            }

            try
            {
                port.close();
            }
            catch (IOException e)
            {
                // intentionally empty
            }
        }
    }

    @Override
    public void reset ()
    {
        // Closing pipeOut under the lock means onData either finishes its write first or sees null
        // afterwards. A reader of the old input stream gets end of stream once the buffered bytes
        // are read.
        lock.lock();
        try
        {
            if (this.pipeOut != null)
            {
                try
                {
                    this.pipeOut.close();
                }
                catch (IOException e)
                {
                    // intentionally empty
                }

                // Both ends are dropped; getInputStream returns null until isConnectionRequired or
                // isSelectable makes a new pipe.
                pipeOut = null;
                pipeIn = null;
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    /**
     * Applies the baud rate, data bits, stop bits, parity and line states from the settings;
     * connect2 calls this when device settings are off. A null map returns true with nothing
     * applied.
     */
    public boolean applySerialSettings (final PreferenceMap profile)
    {
        if (profile != null)
        {
            // Get serial options
            int baud = 9600;
            try
            {
                // Text that is not a number keeps 9600: "19200" gives 19200, while "fast" gives
                // 9600.
                baud = Integer.parseInt(profile.getString("packet_usb_tnc_baud_rate", "9600"));
            }
            catch (NumberFormatException e)
            {
                // keep the default
            }
            int dataBits = 8;
            try
            {
                dataBits = Integer.parseInt(profile.getString("packet_usb_tnc_data_bits", "8"));
            }
            catch (NumberFormatException e)
            {
                // keep the default
            }

            int stopBits = UsbSerialPort.STOPBITS_1;
            // Unrecognised text keeps one stop bit, the initial value.
            switch (profile.getString("packet_usb_tnc_stop_bits", "1"))
            {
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
                    break;
            }

            int parity = UsbSerialPort.PARITY_NONE;
            switch (profile.getString("packet_usb_tnc_parity", "PARITY_NONE"))
            {
                // The default label shares the PARITY_NONE case, so unrecognised text gives no
                // parity.
                default:
                case "PARITY_NONE":
                    parity = UsbSerialPort.PARITY_NONE;
                    break;
                case "PARITY_MARK":
                    parity = UsbSerialPort.PARITY_MARK;
                    break;
                case "PARITY_SPACE":
                    parity = UsbSerialPort.PARITY_SPACE;
                    break;
                case "PARITY_ODD":
                    parity = UsbSerialPort.PARITY_ODD;
                    break;
                case "PARITY_EVEN":
                    parity = UsbSerialPort.PARITY_EVEN;
                    break;
            }

            try
            {
                final boolean dtr = profile.getBoolean("packet_usb_tnc_dtr", false);
                final boolean rts = profile.getBoolean("packet_usb_tnc_rts", false);

                // RTS and DTR errors only clear success, and the remaining settings are still
                // applied. RTS is set before DTR.
                boolean success = true;

                try
                {
                    port.setRTS(rts);
                }
                catch (IOException e)
                {
                    success = false;
                }

                try
                {
                    port.setDTR(dtr);
                }
                catch (IOException e)
                {
                    success = false;
                }

                // An IOException from setParameters skips the success value and returns false.
                port.setParameters(baud, dataBits, stopBits, parity);

                return success;
            }
            catch (IOException e)
            {
                return false;
            }
        }

        // Reached only with a null settings map.
        return true;
    }
}
