/*
 * Bluetooth RFCOMM transport: connect2 reads the remote address from the session settings, opens
 * an RFCOMM socket to that device, and keeps the socket and its output stream in fields.
 * getInputStream, sendData, clearInput and disconnect then use those fields. requestPermissions
 * has to return true before connect2 is useful. It returns false while runtime permissions or
 * adapter enabling are still pending, and launches the matching request through the activity's
 * launchers. The other overrides copy, clear and compare the two stored keys, remote address and
 * remote name.
 */
package app.ble;

import connectionsettings.BondedDevicesFragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ax25.Ax25Config;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnection extends TransportBase
{
    /**
     * Set by connect2, and replaced by the channel-1 fallback socket when the first connect fails;
     * null before any connect, so getInputStream returns null then.
     */
    private BluetoothSocket socket = null;
    /**
     * Taken from the socket only at the end of a successful connect2; sendData writes here.
     */
    private OutputStream outputStream = null;

    public BluetoothConnection ()
    {
    }

    /**
     * Used by createTransport so each session gets its own instance with its own socket fields.
     */
    private BluetoothConnection (final Ax25Config config, final WoADService service,
                                 final PreferenceMap settings)
    {
    }

    /**
     * Resolves the adapter through the BluetoothManager system service; connect2 uses this, while
     * requestPermissions uses the default adapter instead.
     */
    public static BluetoothAdapter getBluetoothAdapter (final Context context)
    {
        final BluetoothManager bluetoothManage =
                (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

        return bluetoothManage.getAdapter();
    }

    /**
     * A true result means the session can connect now; false means the caller has to try again
     * after a permission result, an enable result or an error message.
     */
    @Override
    public boolean requestPermissions (final MainActivity activity, final SessionConfig config)
    {
        //Note: there is a plethora of required permissions, depending on the Android version
        if (needsBluetoothPermissions(activity))
        {
            // When the launcher is null, no request is shown and false is still returned.
            if (activity.getLocationController().getBluetoothPermissionLauncher() != null)
            {
                // All three permissions are asked for in one request; the answer arrives later
                // through the launcher's callback, not from this call.
                activity.getLocationController().getBluetoothPermissionLauncher().launch(new String[]
                        {
                                android.Manifest.permission.BLUETOOTH,
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                        });
            }

            return false;
        }
        else
        {
            // Before Android 12, or with its permissions granted, returns true only if the adapter
            // exists and is already enabled. A disabled adapter triggers the system enable dialog
            // and returns false.
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
            {
                if (adapter.isEnabled())
                {
                    return true;
                }

                // The enable dialog's outcome goes to the activity's enable launcher, so this call
                // returns false without waiting for it.
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.getLocationController().getEnableBluetoothLauncher().launch(enableBtIntent);
                return false;
            }
            else
            {
                // A null adapter is reported as Bluetooth not being supported, and no request is
                // launched.
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        activity.getString(R.string.error_bluetooth_not_supported), true, true);
            }

            return false;
        }
    }

    @Override
    public TransportBase createTransport (final String name, final PreferenceMap settings,
                                          final Ax25Config config, final WoADService service)
    {
        // Each session gets a new instance, so the socket and stream fields are never shared
        // between sessions.
        return new BluetoothConnection(config, service, settings);
    }

    @Override
    public boolean isSameDevice (final PreferenceMap leftSettings, final PreferenceMap rightSettings)
    {
        // Missing addresses default to empty, so two settings maps that both lack an address
        // compare as the same device.
        final String leftAddress = leftSettings.getString("bluetooth_remote_address", "");
        final String rightAddress = rightSettings.getString("bluetooth_remote_address", "");
        return leftAddress.equals(rightAddress);
    }

    @Override
    public void clearInput ()
    {
        try
        {
            // Discards bytes already buffered by skipping the count that available reports at this
            // moment; bytes that arrive afterwards are kept.
            InputStream inputStream = socket.getInputStream();
            if (inputStream != null)
            {
                int available = inputStream.available();
                if (available > 0)
                {
                    inputStream.skip(available);
                }
            }
        }
        catch (IOException e)
        {
            // intentionally empty
        }
    }

    @Override
    public InputStream getInputStream ()
    {
        // Returns the socket's stream, or null when there is no socket or the stream cannot be
        // obtained, so callers must handle null.
        if (socket != null)
        {
            try
            {
                return socket.getInputStream();
            }
            catch (IOException e)
            {
                // ignore the exception
            }
        }

        return null;
    }

    @Override
    public String getDeviceName (final SharedPreferences preferences, final Context context)
    {
        // Prefers the stored name; a blank name falls back to the address, and a blank address
        // falls back to the minus-sign string. For example, a name of two spaces with a non-blank
        // address yields the address.
        final String name = preferences.getString("bluetooth_remote_name", "");
        if (name.trim().isEmpty())
        {
            final String address = preferences.getString("bluetooth_remote_address", "");
            return address.trim().isEmpty() ? context.getString(R.string.text_minus_sign) : address;
        }

        return name;
    }

    @Override
    public SettingsPreferenceFragment getPreferences ()
    {
        return new BondedDevicesFragment();
    }

    @Override
    public void saveDefaults (final SharedPreferences preferences, final PreferenceMap settings, final Context context)
    {
        // Writes the version marker, then copies the two Bluetooth keys from the shared
        // preferences, using empty strings when they are absent.
        settings.put("BLUETOOTH_VERSION", "1");
        settings.loadString(preferences, "bluetooth_remote_address", "");
        settings.loadString(preferences, "bluetooth_remote_name", "");
    }

    @Override
    public String getDescription (final Context context)
    {
        return context.getString(R.string.label_connecttion_type_bluetooth_description);
    }

    @Override
    public String getTypeName ()
    {
        return "BLUETOOTH";
    }

    /**
     * Returns true only after a socket is connected and its output stream is obtained. Failures
     * post a session warning under config's name, except a null protocol or a null adapter, which
     * return false without a message.
     */
    @Override
    public boolean connect2 (final WoADService service, final PreferenceMap protocol, final SessionConfig config,
                             final ConnectionProfile profile)
    {
        if (protocol != null)
        {
            final String address = protocol.getString("bluetooth_remote_address",
                    "");

            // A blank address stops here, before getRemoteDevice is given a value it cannot use.
            if ((address == null) || address.trim().isEmpty())
            {
                final String message = service.getString(R.string.error_bluetooth_no_address_selected);
                WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                        config.getName(), R.string.error_bluetooth_no_address_selected);
                return false;
            }

            final BluetoothAdapter adapter = getBluetoothAdapter(service);
            if (adapter != null)
            {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; that
                // case is caught below and reported as a socket exception.
                final BluetoothDevice device = adapter.getRemoteDevice(address);

                try
                {
                    // The socket is bound to this fixed service-record UUID, so the platform looks
                    // up the matching service on the remote device during connect.
                    final UUID ssp_uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    socket = device.createRfcommSocketToServiceRecord(ssp_uuid);
                    if (socket != null)
                    {
                        // An ongoing device discovery slows down or disturbs RFCOMM connects, so
                        // it is cancelled before connecting.
                        adapter.cancelDiscovery();

                        try
                        {
                            // Blocks until connected or until it throws; ex keeps the first error,
                            // and the messages below use it.
                            socket.connect();
                        }
                        catch (IOException ex)
                        {
                            // fall back to a socket on RFCOMM channel 1, created through reflection
                            try
                            {
                                // createRfcommSocket is not in the public BluetoothDevice API, so
                                // it is looked up by reflection; when it is absent,
                                // NoSuchMethodException lands in the second catch.
                                Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                                // Connects straight to channel 1 without a service lookup; the new
                                // socket replaces the field's first socket.
                                socket = (BluetoothSocket) method.invoke(device, 1);
                                if (socket != null)
                                {
                                    socket.connect();
                                }
                            }
                            catch (SecurityException | IllegalArgumentException e)
                            {
                                // Both catch blocks report the first connect error ex rather than
                                // e, then null the socket, so the check below also posts a
                                // failed-to-connect warning. A failed fallback therefore yields
                                // two warnings and false.
                                final String message = service.getString(R.string.error_bluetooth_connect_exception,
                                        address, ex.getMessage());
                                WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                                        config.getName(), R.string.error_bluetooth_connect_exception);
                                socket.close();
                                socket = null;
                            }
                            catch (IOException | IllegalAccessException | NoSuchMethodException |
                                    InvocationTargetException | RuntimeException e)
                            {
                                final String message = service.getString(R.string.error_bluetooth_connect_exception,
                                        address, ex.getMessage());
                                WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                                        config.getName(), R.string.error_bluetooth_connect_exception);
                                socket.close();
                                socket = null;
                            }
                        }

                        // Reached after the direct connect or after the fallback, and covers a
                        // null socket as well as one that is not connected.
                        if ((socket == null) || (!socket.isConnected()))
                        {
                            final String message = service.getString(R.string.error_bluetooth_failed_to_connect, address);
                            WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                                    config.getName(), R.string.error_bluetooth_failed_to_connect);
                            return false;
                        }

                        // The stream is taken once here; sendData depends on it, so sendData needs
                        // a prior true result from this method.
                        outputStream = socket.getOutputStream();
                        return true;
                    }
                    else
                    {
                        final String message = service.getString(R.string.error_bluetooth_failed_to_create_socket);
                        WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                                config.getName(), R.string.error_bluetooth_failed_to_create_socket);
                    }
                }
                catch (IOException e)
                {
                    // Besides socket creation errors, an IOException thrown by close inside the
                    // fallback catch blocks also propagates to here.
                    final String message = service.getString(R.string.error_bluetooth_socket_exception, e.getMessage());
                    WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                            config.getName(), R.string.error_bluetooth_socket_exception);
                }
                catch (IllegalArgumentException e)
                {
                    final String message = service.getString(R.string.error_bluetooth_socket_exception, e.getMessage());
                    WoADService.postSessionNotification(service, SeverityLevel.SEVERITY_LEVEL_WARNING, message,
                            config.getName(), R.string.error_bluetooth_socket_exception);
                }
            }
        }

        return false;
    }

    @Override
    public boolean isConnectionRequired ()
    {
        return true;
    }

    @Override
    public void clearPreferences (final SharedPreferences.Editor editor, final PreferenceMap settings, final Context context)
    {
        // Empty values make getDeviceName show the minus-sign string afterwards.
        settings.putString(editor, "bluetooth_remote_address", "");
        settings.putString(editor, "bluetooth_remote_name", "");
    }

    @Override
    public boolean sendData (final byte[] bytes)
    {
        try
        {
            // Flushes after each write so the frame leaves at once; an IOException, for example
            // after the link drops, returns false.
            outputStream.write(bytes);
            outputStream.flush();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public void disconnect (final WoADService service)
    {
        // Closing the socket also aborts a read that is blocked on its input stream in another
        // thread.
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // ignore the exception
            }
        }
    }
}
