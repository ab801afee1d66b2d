/*
 * TCP client transport that reaches a KISS endpoint by the host and port stored in the session
 * settings. connect2 opens a plain socket with a 5000 ms connect timeout and a 5000 ms read
 * timeout, and keeps the socket and its output stream in fields that getInputStream, sendData,
 * clearInput and disconnect use. No permission is requested. A null settings map makes connect2
 * report success without opening anything. The other overrides copy, clear, format and compare the
 * address and port keys.
 */
package app.ble;

import connectionsettings.TcpipKissFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.SocketFactory;

public class BluetoothSppConnection extends TransportBase
{
    /**
     * Set by a successful connect2 and set back to null by its failure paths.
     */
    private Socket socket = null;
    private OutputStream outputStream = null;

    public BluetoothSppConnection ()
    {
    }

    /**
     * Sets the TrafficStats tag of the calling thread, which the platform attaches to that
     * thread's network traffic in data-usage accounting.
     */
    private BluetoothSppConnection (final Ax25Config config, final WoADService service,
                                    final PreferenceMap settings)
    {
        // tag the network traffic of this thread
        TrafficStats.setThreadStatsTag(871116568);
    }

    @Override
    public boolean requestPermissions (final MainActivity activity, final SessionConfig config)
    {
        // There is nothing to request for a socket connection, so the session may connect at once.
        return true;
    }

    @Override
    public TransportBase createTransport (final String name, final PreferenceMap settings,
                                          final Ax25Config config, final WoADService service)
    {
        return new BluetoothSppConnection(config, service, settings);
    }

    @Override
    public boolean isSameDevice (final PreferenceMap leftSettings, final PreferenceMap rightSettings)
    {
        // Both the address and the port strings must match. "8001" and "08001" count as different
        // devices, even though they parse to the same port.
        final String leftAddress = leftSettings.getString("tcpip_kiss_address", "");
        final String rightAddress = rightSettings.getString("tcpip_kiss_address", "");
        final String leftPort = leftSettings.getString("tcpip_kiss_port", "");
        final String rightPort = rightSettings.getString("tcpip_kiss_port", "");
        return (leftAddress.equals(rightAddress) && leftPort.equals(rightPort));
    }

    @Override
    public void clearInput ()
    {
        try
        {
            // Skips the bytes already received but not yet read, so the next read starts with
            // fresh data.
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
        // Formats address:port; for example, "host" and "8001" give "host:8001", and unset keys
        // give ":".
        final String address = preferences.getString("tcpip_kiss_address", "");
        final String port = preferences.getString("tcpip_kiss_port", "");
        return String.format("%1$s:%2$s", address, port);
    }

    @Override
    public SettingsPreferenceFragment getPreferences ()
    {
        return new TcpipKissFragment();
    }

    @Override
    public void saveDefaults (final SharedPreferences preferences, final PreferenceMap settings, final Context context)
    {
        settings.put("TCPIP_VERSION", "1");
        settings.loadString(preferences, "tcpip_kiss_address", "");
        settings.loadString(preferences, "tcpip_kiss_port", "");
    }

    @Override
    public String getDescription (final Context context)
    {
        // A null context yields an empty description instead of a failure.
        return context != null ? context.getString(R.string.label_connecttion_type_tcpip_description) : "";
    }

    @Override
    public String getTypeName ()
    {
        return "TCPIP";
    }

    @Override
    public boolean connect2 (final WoADService service, final PreferenceMap protocol, final SessionConfig config,
                             final ConnectionProfile profile)
    {
        // Null settings count as success with no socket; getInputStream then returns null, and
        // sendData writes nothing.
        if (protocol == null)
        {
            return true;
        }

        final SocketFactory factory = SocketFactory.getDefault();
        final String address = protocol.getString("tcpip_kiss_address", "127.0.0.1");
        final String port = protocol.getString("tcpip_kiss_port", "0");

        // Fallback for a blank, non-numeric or out-of-range port. "70000" parses, fails the 0 to
        // 65535 check and becomes 8001. A missing key gives the default "0", which is in range and
        // is used as it is.
        int portNumber = 8001;
        boolean failOnInvalidPort = false;

        if ((port != null) && (!port.trim().isEmpty()))
        {
            try
            {
                portNumber = Integer.parseInt(port);
                failOnInvalidPort = (portNumber < 0 || portNumber > 65535);
            }
            catch (NumberFormatException e)
            {
                portNumber = 8001;
            }
        }

        if (failOnInvalidPort)
        {
            portNumber = 8001;
        }

        try
        {
            // The host name is resolved here; if it cannot be resolved, connect throws an
            // IOException and the second catch handles it.
            final SocketAddress socket_address = new InetSocketAddress(address, portNumber);
            socket = factory.createSocket();
            // Reads from getInputStream block for at most 5000 ms before a SocketTimeoutException;
            // connect waits at most the same time.
            socket.setSoTimeout(5000);
            socket.connect(socket_address, 5000);
            outputStream = socket.getOutputStream();

            try
            {
                // Disables Nagle's algorithm so small frames are sent at once; a failure here
                // keeps the connection because it only affects latency.
                socket.setTcpNoDelay(true);
            }
            catch (SocketException e)
            {
                // empty intentionally
            }

            return true;
        }
        catch (SocketException e)
        {
            // SocketException and IOException are handled alike: both report the host, the parsed
            // port and the error, then clear socket so getInputStream returns null.
            final String message = WoADService.getInstance().getString(R.string.error_socket_open, address, portNumber,
                    e.getMessage());
            WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, message,
                    config.getName(), R.string.error_socket_open);
            socket = null;
            return false;
        }
        catch (IOException e)
        {
            final String message = WoADService.getInstance().getString(R.string.error_socket_open, address, portNumber,
                    e.getMessage());
            WoADService.postSessionNotification(WoADService.getInstance(), SeverityLevel.SEVERITY_LEVEL_ERROR, message,
                    config.getName(), R.string.error_socket_open);
            socket = null;
            return false;
        }
    }

    @Override
    public boolean isConnectionRequired ()
    {
        return true;
    }

    @Override
    public void clearPreferences (final SharedPreferences.Editor editor, final PreferenceMap settings, final Context context)
    {
        settings.putString(editor, "tcpip_kiss_address", "");
        settings.putString(editor, "tcpip_kiss_port", "");
    }

    @Override
    public boolean sendData (final byte[] bytes)
    {
        try
        {
            // The bytes are not flushed here; with no stream, as after connect2 with null
            // settings, they are dropped and true is still returned.
            if (outputStream != null)
            {
                outputStream.write(bytes);
            }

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
        if (socket != null)
        {
            try
            {
                // Close errors are ignored; the fields keep their values.
                socket.close();
            }
            catch (IOException e)
            {
                // ignore the exception
            }
        }
    }
}
