package app.solnovex;

import tnc.TncConnection;

import android.content.Context;
import android.content.SharedPreferences;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import app.ble.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/// <summary>
/// Base class of the SOLNOVEX device protocols.
/// </summary>
public abstract class DeviceProtocol implements ConnectionProfile {

    // variables/constants
    protected Pattern promptPattern = Pattern.compile(".*(\r|\r\n|cmd:)$");

    /// <summary>
    /// A convenience method to send bytes and read the response until the expected pattern is seen.
    /// </summary>
    /// <param name="tnc">connection to use</param>
    /// <param name="expectedPattern">pattern, null to accept any response</param>
    /// <param name="controlCodes">bytes to send</param>
    /// <param name="initialTimeout">read timeout in MS</param>
    /// <param name="followTimeout">read timeout in MS</param>
    /// <param name="logPrefix">string to debug write</param>
    /// <returns>true if the pattern is null or found in the response</returns>
    protected static boolean matchResponse(TncConnection tnc, Pattern expectedPattern, byte[] controlCodes, int initialTimeout, int followTimeout, String logPrefix, boolean debugWrite) {
        // A null pattern counts as a match whatever the response, even a null one.
        boolean matchFound = true;
        String resultString = tnc.readResponse(controlCodes, expectedPattern, initialTimeout, followTimeout, logPrefix, debugWrite);
        if (expectedPattern != null) {
            // find() accepts a match anywhere in the response.
            matchFound = (resultString != null && expectedPattern.matcher(resultString).find());
        }
        return matchFound;
    }

    /// <summary>
    /// Returns the unique identifier of the profile.
    /// </summary>
    /// <returns>identifier</returns>
    public abstract String getIdentifier();

    /// <summary>
    /// Returns the title of the profile.
    /// </summary>
    /// <returns>title</returns>
    public abstract String getTitle(Context context);

    /// <summary>
    /// Returns the subtitle of the profile.
    /// </summary>
    /// <returns>subtitle, null if none</returns>
    public abstract String getSubtitle(Context context);

    /// <summary>
    /// Indicates if the profile supports a given USB device.
    /// </summary>
    /// <returns>true by default</returns>
    @Override
    public boolean applySettings(UsbSerialPort port) {
        return true;
    }

    /// <summary>
    /// The short description of the profile
    /// </summary>
    /// <returns>description</returns>
    public abstract String getDescription();

    /// <summary>
    /// The settings fragment of the profile
    /// </summary>
    /// <returns>settings fragment</returns>
    public abstract SettingsPreferenceFragment getMode();

    /// <summary>
    /// Returns list of extra commands to send to the device during initialization
    /// </summary>
    /// <returns>null if none, otherwise key value entries</returns>
    public List getExtraCommands(PreferenceMap settings, Context context, String logPrefix) {
        // null means no extra commands. initialize casts each element to ConfigEntry.
        return null;
    }

    /// <summary>
    /// Returns the standard baudrate for the profile.
    /// </summary>
    /// <returns>baud rate</returns>
    public abstract Integer getBaudRate();

    /**
     * Retrieve device-specific data from shared preferences
     * @param preferences
     * @return String
     */
    public String getExtraInfo(SharedPreferences preferences, Context context) {
        return null;
    }

    /**
     * Compose the properly formatted device identifier for the profile
     * @param preferences
     * @return String
     */
    public String getDisplayName(SharedPreferences preferences, Context context) {
        String title = getTitle(context);
        String subtitle =  getSubtitle(context);
        String extraInfo = getExtraInfo(preferences, context);
        String displayName = null;
        // Missing parts are left out together with their separating space.
        if (subtitle != null && extraInfo != null) {
            displayName = String.format("%1$s %2$s %3$s", title, subtitle, extraInfo);
        } else if (subtitle != null) {
            displayName = String.format("%1$s %2$s", title, subtitle);
        } else if (extraInfo != null) {
            displayName = String.format("%1$s %2$s", title, extraInfo);
        } else {
            displayName = String.format("%1$s", title);
        }

        return displayName;
    }

    /**
     * By default only channel 0
     * @param preferences
     * @param context
     * @return list of channel numbers
     */
    public List getChannelList(SharedPreferences preferences, Context context) {
        List channelList = new ArrayList(1);
        channelList.add(Integer.valueOf(0));
        return channelList;
    }

    /// <summary>
    /// Sends the initialization commands to the device, then "JHOST 1"
    /// </summary>
    /// <returns>always true</returns>
    public boolean initialize(TncConnection connection, PreferenceMap settings, Context context, String loggingTag, String logPrefix) {

        // get any command lists that need to be executed
        List extraCommands = getExtraCommands(settings, context, logPrefix);

        // The replies are not checked, so initialize returns true even if the device never
        // answers.
        sendCommand(connection, "E", "1", loggingTag);

        sendCommand(connection, "K", "0", loggingTag);

        sendCommand(connection, "M", "N", loggingTag);

        // P <packet-persistence setting, default "64"
        sendCommand(connection, "P", String.valueOf(settings.getInt("packet_persistence", 64)), loggingTag);

        // R <packet-digipeat setting>
        boolean isUsePacketDigipeat = settings.getBoolean("packet_digipeat", Boolean.FALSE);
        // R sends 1 or 0. T and W below send their setting divided by 10 with integer division, so
        // the default 300 goes out as "30" and 255 as "25".
        sendFlag(connection, "R", isUsePacketDigipeat, loggingTag);

        // T <packet-TXDelay setting /10, defaults to 300
        sendCommand(connection, "T", String.valueOf(settings.getInt("packet_tx_delay", 300 )/ 10), loggingTag);

        // W <packet-SlotTime setting /10, defaults to 300
        sendCommand(connection, "W", String.valueOf(settings.getInt("packet_slot_time", 300 )/ 10), loggingTag);

        sendCommand(connection, "Y", "4", loggingTag);

        sendCommand(connection, "Z", "0", loggingTag);

        // @D is set when the selected mode is the "dr1x" value
        boolean isDR1x = settings.getString("packet_solnovex_mode", context.getString(R.string.settings_packet_solnovex_mode_value_default)).equals(context.getString(R.string.settings_packet_solnovex_mode_value_dr1x));
        // @D is 1 only when the stored mode equals the dr1x value. A missing setting falls back to
        // the default value.
        sendFlag(connection, "@D", isDR1x, loggingTag);

        sendCommand(connection, "@F", "0", loggingTag);

        sendCommand(connection, "@U", "0", loggingTag);

        // Send any extra commands of the profile
        if (extraCommands != null) {
            // Extra commands go after all fixed settings and before JHOST.
            for (Object extraCommand : extraCommands) {
                // Every element must be a ConfigEntry, or the cast throws ClassCastException.
                ConfigEntry k = (ConfigEntry) extraCommand;
                sendCommand(connection, k.getKey(), k.getValue(), loggingTag);
            }
        }

        // send JHOST 1
        byte[] data = CommandEncoder.encodeCommand("JHOST","1");
        // Encoded as 0x1B, "JHOST1", 0x0D and sent last. It waits on the generic prompt pattern
        // rather than an echo of command and value.
        connection.readResponse(data, promptPattern, 2000, 2000, loggingTag, true);

        // initialization successful
        return true;
    }

    /**
     * A simple convenience method to send a command and wait for a response ending with the command and value.
     * @param connection Connection to use for I/O
     * @param command to send
     * @param value command for field
     * @param prefix for logging
     */
    public void sendCommand(TncConnection connection, String command, String value, String prefix) {
        // Matches a response ending with the command immediately followed by the value, e.g.
        // "T30", then CR, CRLF or "cmd:". Pattern.quote keeps any regex metacharacters in either
        // part literal.
        String responseMatcher = String.format(".*%s%s(\r|\r\n|cmd:)$",
                Pattern.quote(command),
                Pattern.quote(value)
                );
        // DOTALL lets ".*" span earlier lines, so only the end of the response has to match.
        Pattern pattern = Pattern.compile(responseMatcher, Pattern.DOTALL);
        byte[] data = CommandEncoder.encodeCommand(command, value);
        // Passes 2000 ms as both the initial and the follow timeout; the returned response is
        // discarded.
        connection.readResponse(data, pattern, 2000, 2000, prefix, true);
    }

    /**
     * Extend sendCommand to use a Boolean instead of 0|1
     * @param connection
     * @param command
     * @param useValue
     * @param prefix
     */
    public void sendFlag(TncConnection connection, String command, boolean useValue, String prefix) {
        // true sends "1" and false sends "0".
        if (useValue) {
            sendCommand(connection, command, "1", prefix);
        } else {
            sendCommand(connection, command, "0", prefix);
        }
    }

    /// <summary>
    /// This action is performed while connecting to the device and unit specific checks/actions can be performed.
    /// </summary>
    /// <param name="tnc">Opened connection</param>
    /// <returns>true: device is ready; false: device is not ready</returns>
    public boolean isReady(TncConnection tnc) {
        // Ready by default
        return true;
    }

    /// <summary>
    /// Check if a response is complete.
    /// </summary>
    /// <param name="data">Received data</param>
    /// <returns>true: response is complete; false: response is not complete</returns>
    public abstract boolean verifyResponse(TncConnection connection, String data);

    /**
     * Load the device settings.
     * @param settings
     * @param deviceSettings
     */
    public abstract void loadSettings(SharedPreferences settings, PreferenceMap deviceSettings, Context context);

    /**
     * Store the device settings.
     * @param settings
     * @param deviceSettings
     */
    public abstract void saveSettings(SharedPreferences.Editor settings, PreferenceMap deviceSettings, Context context);
}
