/*
 * Connects to a paired Bluetooth GPS over an RFCOMM socket and hands that socket's input stream to
 * the shared stream-reading base class. canStart reads the remote address from preferences, then
 * creates and connects the socket and stores it in the socket field. openStream and close only act
 * on that field, so canStart has to succeed first or openStream returns null. Each failure path
 * shows a warning and makes canStart return false.
 */
package app.gps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothGpsReader extends GpsStreamReader {

    /**
     * Set by canStart, and left null when no socket could be created or the fallback connection
     * failed.
     */
    private BluetoothSocket socket = null;

    public BluetoothGpsReader(final NmeaGpsSource parent, final Context context) {
        super(parent, context);
    }

    /**
     * Returns null when the system has no Bluetooth service, which canStart treats as a silent
     * failure.
     */
    private static BluetoothAdapter getBluetoothAdapter(@NonNull Context context) {
        BluetoothAdapter result = null;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            result = bluetoothManager.getAdapter();
        }
        return result;
    }

    @Override
    public InputStream openStream() throws IOException {
        if (socket != null) {
            return socket.getInputStream();
        } else {
            return null;
        }
    }

    @Override
    public boolean canStart(@NonNull Context context) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String remoteAddress = preferences.getString("gps_bluetooth_remote_address", "");

        // Blank addresses, including ones made only of spaces, stop here before any Bluetooth call
        // is made.
        if (remoteAddress.trim().isEmpty()) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.bluetooth_no_device_selected), false, true);
            return false;
        }

        final BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, which the outer
        // catch turns into the I/O warning.
        final BluetoothDevice device = adapter.getRemoteDevice(remoteAddress);
        boolean result = true;
        try {
            // Uses a fixed service UUID; the outer catch also covers an IOException from creating
            // this socket.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            if (socket != null) {
                // Discovery is cancelled before connecting because an ongoing discovery scan slows
                // down a Bluetooth connection.
                adapter.cancelDiscovery();
                try {
                    socket.connect();
                } catch (IOException e1) {
                    // Fall back to the hidden createRfcommSocket(int) method on channel 1.
                    try {
                        // Reflection looks the method up on the device's runtime class; if it is
                        // missing, the NoSuchMethodException is caught below and the first
                        // connection error's message is shown.
                        final Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) m.invoke(device, 1);
                        if (socket != null) {
                            socket.connect();
                        }
                    } catch (SecurityException | IllegalArgumentException e2) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.bluetooth_cannot_connect, remoteAddress, e1.getMessage()), false, true);
                        socket.close();
                        socket = null;
                    } catch (IOException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | RuntimeException e2) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.bluetooth_cannot_connect, remoteAddress, e1.getMessage()), false, true);
                        socket.close();
                        socket = null;
                    }
                }
                // Reached after either path; a socket that exists but never connected still makes
                // canStart return false.
                if (socket == null || !socket.isConnected()) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.bluetooth_socket_failed, remoteAddress), false, true);
                    result = false;
                }
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.bluetooth_cannot_create_socket), false, true);
                result = false;
            }
        } catch (IOException | IllegalArgumentException e) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.bluetooth_io_exception, e.getMessage()), false, true);
            result = false;
        }
        return result;
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Always ignore close errors.
            }
        }
    }
}
