/*
 * Connects to a VARA modem over two TCP sockets, one for commands and one for data, at an address
 * and ports taken from this layer's settings. openConnection opens both sockets. startReaders then
 * runs a CommandReader and a DataReader on separate threads, and writeBytes sends outgoing bytes
 * to the command or data stream. closeConnection closes both sockets, which ends the readers
 * through end of stream or an IOException. The remaining methods store, describe and compare the
 * three settings keys this layer uses.
 */
package app.vara;

import settings.VaraTcpipPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

public class VaraTcpipLayer extends VaraHfLayer {
    /**
     * Assigned only after both sockets have connected; a failed open sets them to null.
     */
    private Socket commandSocketNullable = null;
    private Socket dataSocketNullable = null;

    /**
     * Set as each socket connects and reset to null when any step of openConnection fails.
     */
    private OutputStream commandOutputNullable = null;
    private OutputStream dataOutputNullable = null;

    /**
     * Prototype constructor used by the registry; getSettings returns null on such an instance, so
     * getPort and openConnection only work on instances from newInstance.
     */
    VaraTcpipLayer() {
    }

    // Called from newInstance()
    private VaraTcpipLayer(
            WoADService service,
            PreferenceMap settings
    ) {
        super(service, settings);
    }

    /**
     * A missing, blank or non-numeric value, or a number outside 0 to 65535, falls back to
     * defaultValue.
     */
    private int getPort(
            final String key,
            final int defaultValue) {
        // The value is trimmed before parsing, so " 8302 " gives 8302, while "70000" or "abc" give
        // the default.
        String portString = getSettings().getString(key, "");
        if (portString != null && !portString.trim().isEmpty()) {
            try {
                int value = Integer.parseInt(portString.trim());
                if (value >= 0 && value <= 65535) {
                    return value;
                }
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    @Override
    public void closeConnection(WoADService service) {
        if (commandSocketNullable != null) {
            try {
                if (commandOutputNullable != null) {
                    // The command stream is flushed before its socket closes so that a final
                    // command already written, such as "DISCONNECT\r", goes out first.
                    commandOutputNullable.flush();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                commandSocketNullable.close();
            } catch (IOException e) {
                // ignored
            }
        }

        // The data socket is closed without a flush. Closing either socket makes the matching
        // reader's blocked read end.
        if (dataSocketNullable != null) {
            try {
                dataSocketNullable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    @Override
    public boolean openConnection(
            WoADService service,
            SessionConfig settings
    ) {
        Socket commandSocket = null;
        Socket dataSocket = null;

        final SocketFactory socketFactory = SocketFactory.getDefault();
        final String vara_tcpip_address = getSettings().getString("vara_tcpip_address", "127.0.0.1");
        final int vara_tcpip_command_port = getPort("vara_tcpip_command_port", 8300);
        final int vara_tcpip_data_port = getPort("vara_tcpip_data_port", 8301);

        try {
            commandSocket = socketFactory.createSocket();
            // A 5-second read timeout makes blocked reads throw SocketTimeoutException, which both
            // readers catch before reading again; the connect calls use the same 5-second limit.
            commandSocket.setSoTimeout(5000);
            commandSocket.connect(new InetSocketAddress(vara_tcpip_address, vara_tcpip_command_port), 5000);
            // The command stream is stored before the data socket connects; if that connect fails,
            // the cleanup at the end clears it again.
            commandOutputNullable = commandSocket.getOutputStream();

            dataSocket = socketFactory.createSocket();
            dataSocket.setSoTimeout(5000);
            dataSocket.connect(new InetSocketAddress(vara_tcpip_address, vara_tcpip_data_port), 5000);
            dataOutputNullable = dataSocket.getOutputStream();

            try {
                // reduce latency
                commandSocket.setTcpNoDelay(true);
                dataSocket.setTcpNoDelay(true);
            } catch (SocketException se) {
                // intentionally empty
            }

            // Both sockets are published only after both connects succeeded, so the fields never
            // hold just one.
            commandSocketNullable = commandSocket;
            dataSocketNullable = dataSocket;

            return true;

        } catch (SocketException e) {
            final String errorMessage = WoADService.getInstance().getString(
                    R.string.socket_noconnect_error,
                    vara_tcpip_address,
                    vara_tcpip_command_port,
                    vara_tcpip_data_port,
                    e.getMessage()
            );
            WoADService.postSessionNotification(
                    WoADService.getInstance(),
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    errorMessage,
                    settings.getName(),
                    R.string.socket_noconnect_error
            );
        } catch (IOException e) {
            final String errorMessage = WoADService.getInstance().getString(
                    R.string.socket_noconnect_error,
                    vara_tcpip_address,
                    vara_tcpip_command_port,
                    vara_tcpip_data_port,
                    e.getMessage()
            );
            WoADService.postSessionNotification(
                    WoADService.getInstance(),
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    errorMessage,
                    settings.getName(),
                    R.string.socket_noconnect_error
            );
        }
        // Any failure reaches this point. Locally opened sockets are closed and all four fields
        // are cleared, leaving the layer unconnected.
        if (commandSocket != null) {
            try {
                commandSocket.close();
            } catch (IOException e) {
                // ignored
            }
        }
        if (dataSocket != null) {
            try {
                dataSocket.close();
            } catch (IOException e) {
                // ignored
            }
        }
        commandOutputNullable = null;
        dataOutputNullable = null;
        commandSocketNullable = null;
        dataSocketNullable = null;
        return false;
    }

    @Override
    public void startReaders() {
        // command and data streams are read on separate threads
        final CommandReader commandReader = new CommandReader(commandSocketNullable, this);
        final DataReader dataReader = new DataReader(dataSocketNullable, this);

        setCommandThread(new Thread(commandReader));
        getCommandThread().setName("WoAD_VARA_HARDWARE_LAYER_TCPIP_READER_COMMAND");
        getCommandThread().start();

        setDataThread(new Thread(dataReader));
        getDataThread().setName("WoAD_VARA_HARDWARE_LAYER_TCPIP_READER_DATA");
        getDataThread().start();
    }

    public HardwareLayer newInstance(
            WoADService service,
            /* @NonNull */ PreferenceMap settings
    ) {
        return new VaraTcpipLayer(service, settings);
    }

    /**
     * The address and command port are compared as raw strings, and the data port is ignored. A
     * stored "" and "8300" count as different, although getPort turns both into port 8300.
     */
    public boolean matchesSettings(PreferenceMap settings) {

        final String oldAddress = settings.getString("vara_tcpip_address", "");
        final String oldCommandPort = settings.getString("vara_tcpip_command_port", "");

        final String newAddress = getSettings().getString("vara_tcpip_address", "");
        final String newCommandPort = getSettings().getString("vara_tcpip_command_port", "");
        return oldAddress.equals(newAddress) && oldCommandPort.equals(newCommandPort);
    }

    public String describeSettings(
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ Context context
    ) {
        return String.format("%1$s:%2$s,%3$s",
                currentSettings.getString("vara_tcpip_address", ""),
                currentSettings.getString("vara_tcpip_command_port", ""),
                currentSettings.getString("vara_tcpip_data_port", "")
        );
    }

    public SettingsPreferenceFragment createPreferences() {
        return new VaraTcpipPreferences();
    }

    public void migratePreferences(
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ PreferenceMap defaultSettings,
            /* @NonNull */ Context context
    ) {
        // Marks the settings as version "1", then copies the three keys from the current
        // preferences with an empty default.
        defaultSettings.put("VARA_TCPIP_VERSION", "1");
        defaultSettings.loadString(currentSettings,"vara_tcpip_address", "");
        defaultSettings.loadString(currentSettings,"vara_tcpip_command_port", "");
        defaultSettings.loadString(currentSettings,"vara_tcpip_data_port", "");
    }

    public String getDisplayName(
            /* @NonNull */ Context context
    ) {
        return context.getString(R.string.vara_socket_settings_title);
    }

    public String getTypeName() {
        return "TCPIP";
    }

    /**
     * Remove settings for this hardware layer
     */
    public void removePreferences(
            /* @NonNull */ SharedPreferences.Editor preferencesEditor,
            /* @NonNull */ SharedPreferences currentSettings,
            /* @NonNull */ PreferenceMap defaultSettings,
            /* @NonNull */ Context context
    ) {
        // Writes an empty string to each of the three keys through the editor.
        defaultSettings.putString(preferencesEditor, "vara_tcpip_address", "");
        defaultSettings.putString(preferencesEditor, "vara_tcpip_command_port", "");
        defaultSettings.putString(preferencesEditor, "vara_tcpip_data_port", "");
    }

    @Override
    public boolean writeBytes(final byte[] data,
                              final boolean isCommand) {
        // The target stream is chosen by isCommand. The method returns false only when write
        // throws; a null stream writes nothing and still returns true. No flush is made here.
        try {
            if (isCommand) {
                if (commandOutputNullable != null) {
                    commandOutputNullable.write(data);
                }
            } else {
                if (dataOutputNullable != null) {
                    dataOutputNullable.write(data);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
