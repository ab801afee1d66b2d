/*
 * Keeps static registries of the transport kinds available on this device and of the TNC
 * connections created, and looks transports up by type name. The static block probes the package
 * manager for Bluetooth, Bluetooth LE and USB host support, adding a transport for each. A
 * Bluetooth SPP transport is added regardless. create builds a TncConnection from the transport
 * named in the preferences and records it in the session list, which findSession searches and
 * unregister shrinks. The other methods route preference loading, saving and summaries through the
 * matching transport and TncProfiles.
 */
package tnc;

import app.ble.BluetoothConnection;
import app.ble.BleTransport;
import app.ble.BluetoothSppConnection;
import app.ble.TransportBase;
import app.ble.UsbConnection;

import app.solnovex.KissGenericDriver;
import app.solnovex.TncProfiles;
import app.solnovex.DeviceProtocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;

import java.util.ArrayList;
import java.util.List;

import ax25.Ax25Config;
import com.prisavia.woad.R;

public abstract class TncRegistry
    {

    /**
     * Transport prototypes in probe order, stored as raw objects and cast to TransportBase on use;
     * findTransport returns the first one whose name matches.
     */
    private final static List transports;
    /**
     * Connections made by create, kept until unregister removes them; findSession scans this list.
     */
    private final static List sessions;

    static
        {
        transports = new ArrayList<> (4);
        sessions = new ArrayList<> (1);

        // Without a MainActivity instance, manager stays null and only the SPP transport is
        // registered, since every feature check needs it.
        Context context = MainActivity.getInstance ();
        PackageManager manager = null;
        if (context != null)
            manager = context.getPackageManager ();

        if (manager != null && manager.hasSystemFeature (PackageManager.FEATURE_BLUETOOTH))
            transports.add (new BluetoothConnection ());

        // Bluetooth LE means Android 5...
        if (manager != null && manager.hasSystemFeature (PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            transports.add (new BleTransport ());

        transports.add (new BluetoothSppConnection ());

        // USB needs host support on the device
        if (manager != null && manager.hasSystemFeature (PackageManager.FEATURE_USB_HOST))
            transports.add (new UsbConnection ());
        }

    /**
     * Looks up the prototype named by solnovex_tnc_connection_type, defaulting to "USB", and asks
     * it for a per-connection transport. If either step yields null, nothing is registered and
     * null is returned. The new connection is recorded and set as the transport's listener so
     * transport events reach it.
     */
    public static TncConnection create (String driverType, Ax25Config channelSettings, WoADService service, PreferenceMap params)
        {
        TncConnection connection;
        TransportBase transport = findTransport (params.getString ("solnovex_tnc_connection_type", "USB"));
        if (transport == null)
            return null;
        TransportBase temp = transport.createTransport (driverType, params, channelSettings, service);
        if (temp == null)
            return null;

        connection = new TncConnection (temp, channelSettings, service, params);
        sessions.add (connection);
        temp.setListener (connection);

        return connection;
        }

    /**
     * A session qualifies only if its type name equals title and matches accepts params. With
     * TncConnection's matches returning false and createSession returning null, the result is null
     * for any input.
     */
    public static TncConnection findSession (String title, PreferenceMap params)
        {   // Reuse this connection?

        for (Object session: sessions)
            {
            if (title.equals (((TncConnection)session).getType ())
                    && ((TncConnection)session).matches (params))
                return ((TncConnection)session).createSession (title, params);
            }
        return null;
        }

    public static void unregister (TncConnection connection)
        {
        sessions.remove (connection);
        }

    /**
     * Request the preference fragment of a connection type.
     *
     * @param connectionType Type of TNC connection
     *
     * @return SettingsPreferenceFragment, or null if the type is unknown
     */

    public static SettingsPreferenceFragment getPreferences (String connectionType)
        {
        SettingsPreferenceFragment preferenceFragment = null;
        TransportBase connection = findTransport (connectionType);
        if (connection != null)
            preferenceFragment = connection.getPreferences ();
        return preferenceFragment;
        }

    /**
     * Builds two lines: the connection type label with the transport's description and, when
     * non-empty, the device name in brackets, then the device model summary from TncProfiles.
     * Returns "" when the stored type matches no registered transport.
     */
    public static String describe (SharedPreferences prefs, Context context)
        {
        String tncSettings = "";

        String connectionType = prefs.getString ("solnovex_tnc_connection_type", "");
        StringBuilder tncDescription = new StringBuilder (10);

        TransportBase connection = findTransport (connectionType);
        if (connection != null)
            {
            String extra = connection.getDeviceName (prefs, context);
            String text = context.getString (R.string.packet_pref_solnovex_connection_type);
            tncDescription.append (String.format ("%1$s: %2$s", text, connection.getDescription (context)));
            if (extra != null && !extra.isEmpty ())
                tncDescription.append (String.format (" [%1$s]", extra));
            tncDescription.append ("\n");
            tncDescription.append (String.format ("%1$s: %2$s", context.getString (R.string.packet_prefs_solnovex_device_model), TncProfiles.getSummary (prefs, context)));
            tncSettings = tncDescription.toString ();
            }
        return tncSettings;
        }

    /**
     * Extra information about a connection type.
     *
     * @param prefs Active sharedpreferences
     * @param context Android context
     * @param connectionType Connection type
     *
     * @return the connection type's extra information, or "" if the type is unknown
     */

    public static String getSummary (SharedPreferences prefs, Context context, String connectionType)
        {
        TransportBase connection = findTransport (connectionType);
        if (connection != null)
            return connection.getDeviceName (prefs, context);
        return "";
        }

    /**
     * Linear search using exact, case-sensitive equals; a null or unknown name returns null.
     */
    public static TransportBase findTransport (String connectionType)
        {
        for (Object connection : transports)
            {
            if (connection != null)
                {
                if (((TransportBase)connection).getTypeName ().equals (connectionType))
                    return (TransportBase)connection;
                }
            }
        return null;
        }

    public static void putPreferences (SharedPreferences.Editor editor, SharedPreferences prefs, PreferenceMap params, Context context)
        {
        // Save settings specific to the connection type
        params.putString (editor, "solnovex_tnc_connection_type", "");
        // Read back from params after the write above, so the transport lookup uses the value held
        // in params.
        String connectionType = params.get ("solnovex_tnc_connection_type");
        TransportBase connection = findTransport (connectionType);

        // Don't forget the generic TNC settings...
        TncConnection.saveDefaults (editor, params, context);

        // Add in connection type specific items
        if (connection != null)
            connection.clearPreferences (editor, params, context);
        }

    /**
     * The transport is chosen from prefs before params is filled. params then receives the
     * connection type, the generic TNC defaults and finally the transport's own settings.
     */
    public static void clearPreferences (SharedPreferences prefs, PreferenceMap params, Context context)
        {
        // Load settings specific to the connection type
        String connectionType = prefs.getString ("solnovex_tnc_connection_type", "");
        TransportBase connection = findTransport (connectionType);

        params.loadString (prefs, "solnovex_tnc_connection_type", "");
        // Don't forget the generic TNC settings...
        TncConnection.putDefaults (prefs, params, context);

        // Add in connection type specific items
        if (connection != null)
            connection.saveDefaults (prefs, params, context);
        }

    /**
     * Same order as transports, so index i in getTypes and in getDisplayNames refers to the same
     * transport.
     */
    public static List getTypes ()
        {
        List list = new ArrayList<> (transports.size ());
        for (Object connection: transports)
            {
            if (connection != null)
                list.add (((TransportBase)connection).getTypeName ());
            }
        return list;
        }

    public static List getDisplayNames (Context context)
        {
        List list = new ArrayList<> (transports.size ());
        for (Object connection: transports)
            {
            if (connection != null)
                list.add (((TransportBase)connection).getDescription (context));
            }
        return list;
        }

    /**
     * Generic KISS drivers and the case with no active protocol both give the single channel 0.
     * Other protocols supply their own list, which replaces the default list.
     */
    public static List getChannelOptions (SharedPreferences prefs, Context context)
        {

        List channels = new ArrayList<> (1);

        DeviceProtocol profile = TncProfiles.getActiveProtocol (prefs);
        if (profile != null)
            {
            if (profile instanceof KissGenericDriver)
                channels.add (Integer.valueOf (0));
            else
                channels = profile.getChannelList (prefs, context);
            }
        else
            channels.add (Integer.valueOf (0));

        return channels;
        }

    }
