/*
 * Adapts the shared SCS handshake in ScsBaseDriver to the SCS RPR TNC by adding serial setup and
 * settings that all hinge on one stored operating mode under the key
 * packet_scs_rpr_tnc_operating_mode. That mode chooses the speed sent with %B, the transmit-level
 * command and key used in getExtraCommands, the channel number from getChannelList and the
 * bracketed title from getExtraInfo. loadSettings and saveSettings hand the same four keys and
 * resource defaults to the PreferenceMap, and getExtraCommands reads its values back from a
 * PreferenceMap, so a key renamed in one method must be renamed in all of them.
 */
package app.solnovex;

import android.content.Context;
import android.content.SharedPreferences;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.welvito.ScsRprTncPreferences;

/**
 * DeviceProtocol implementation for the SCS RPR TNC.
 *
 * @see ScsBaseDriver
 * @see DeviceProtocol
 */
public class ScsRprTncDriver extends ScsBaseDriver {
    /**
     * Configures the serial port: RTS and DTR asserted, 9600 8N1, then purges
     * the hardware buffers.
     *
     * @param port The {@link UsbSerialPort} to configure.
     * @return {@code false} if the port could not be configured.
     */
    @Override
    public boolean applySettings(UsbSerialPort port) {
        // open records that all three port calls returned normally; retVal stays false on any
        // IOException, so the caller sees false when setup fails part way.
        boolean open = false, retVal = false;
        try {
            // RTS and DTR are set before the line parameters; if either throws, setParameters is
            // skipped and the port is left unconfigured.
            port.setRTS(true);
            port.setDTR(true);
            port.setParameters(
                9600,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE);
            open = true;
        } catch (IOException e) {
            retVal = false;
        }
        if (open) {
            try {
                // Both read and write hardware buffers are purged to drop bytes left from before
                // setup; an IOException or RuntimeException here is swallowed, so a port that
                // cannot purge is still reported as configured.
                port.purgeHwBuffers(true, true);
            } catch (java.io.IOException | RuntimeException ignored) {
                // Buffer purging failures are ignored.
            }
            // Reached only when the try block above completed, so true means RTS, DTR and 9600 8N1
            // were all applied.
            retVal = true;
        }
        return retVal;
    }

    @Override
    public String getSubtitle(Context context) {
        // A null context yields null instead of throwing, which getTitle inherited from
        // ScsBaseDriver does not do.
        return context != null ? context.getString(R.string.packet_scs_rpr_tnc_subtitle) : null;
    }

    @Override
    public String getDescription() {
        return "SCS_RPR_TNC";
    }

    @Override
    public SettingsPreferenceFragment getMode() {
        return new ScsRprTncPreferences();
    }

    @Override
    public Integer getBaudRate() {
        // The value returned is the resource id of this device's preferences XML.
        return R.xml.packet_scs_rpr_tnc_preferences;
    }

    @Override
    public List getExtraCommands(PreferenceMap appPreferences,
                                 Context context,
                                 String callSign) {
        String txCommand, channelParameter, txLevelSetting;
        List commands = new ArrayList(3);

        // The mode is read from the PreferenceMap, falling back to the shared default resource
        // string; compareTo(...) == 0 below is an exact, case-sensitive match.
        String operatingMode = appPreferences.getString("packet_scs_rpr_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // Branches are tried in order: 9600 maps to %XF with the xf level, R300 to %XR with the xr
        // level, 300 to %XA with the xa level. For example a mode equal to the
        // packet_operating_mode_packet_9600 string yields %B 9600 and %XF with the stored xf
        // level.
        if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_9600)) == 0) {
            txCommand = "%XF";
            channelParameter = "9600";
            txLevelSetting = appPreferences.getString("packet_scs_rpr_tnc_transmit_level_xf",
                context.getString(R.string.packet_transmit_level_xf_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R300)) == 0) {
            txCommand = "%XR";
            channelParameter = "R300";
            txLevelSetting = appPreferences.getString("packet_scs_rpr_tnc_transmit_level_xr",
                context.getString(R.string.packet_transmit_level_xr_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_300)) == 0) {
            txCommand = "%XA";
            channelParameter = "300";
            txLevelSetting = appPreferences.getString("packet_scs_rpr_tnc_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        } else {
            // Every mode not matched above, including an unknown stored value, still produces a
            // complete command set at 1200; the 300 and 1200 speeds share the single xa level key.
            txCommand = "%XA";
            channelParameter = "1200";
            txLevelSetting = appPreferences.getString("packet_scs_rpr_tnc_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        }
        // Entries are added in a fixed order, %AF 0 first, then the speed, then the transmit
        // level.
        commands.add(new ConfigEntry("%AF", "0"));
        commands.add(new ConfigEntry(
            "%B",
            channelParameter
        ));
        commands.add(new ConfigEntry(
            txCommand,
            txLevelSetting
        ));
        return commands;
    }

    @Override
    public String getExtraInfo(SharedPreferences localPreferences, Context context) {
        StringBuilder retVal = new StringBuilder(8);
        String operatingMode = localPreferences.getString("packet_scs_rpr_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        String[] operatingModeTitles = context.getResources().getStringArray(R.array.packet_scs_rpr_operating_mode_titles_aryy);
        String[] operatingModeValues = context.getResources().getStringArray(R.array.packet_scs_rpr_operating_mode_values_aryy);
        // If the two parallel arrays differ in length the lookup is skipped and an empty string is
        // returned, so no index can run past the shorter array.
        if (operatingModeValues.length == operatingModeTitles.length) {
            for (int nInx = 0, maxInx = operatingModeValues.length; nInx < maxInx; nInx++) {
                // The first value equal to the stored mode wins; a match at index 2 returns "[" +
                // titles[2] + "]". No match leaves the result empty.
                if (operatingMode.compareTo(operatingModeValues[nInx]) == 0) {
                    retVal.append("[");
                    retVal.append(operatingModeTitles[nInx]);
                    retVal.append("]");
                    break;
                }
            }
        }
        return retVal.toString();
    }

    @Override
    public void loadSettings(SharedPreferences appPreferences,
                             PreferenceMap localPreferences,
                             Context context) {

        // Each call passes the preference source, the key and its resource default; these are the
        // same four keys that saveSettings writes.
        localPreferences.loadString(
            appPreferences,
            "packet_scs_rpr_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        // All three transmit levels are loaded whatever the current mode, so switching modes later
        // finds each level present.
        localPreferences.loadString(
            appPreferences,
            "packet_scs_rpr_tnc_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_rpr_tnc_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_rpr_tnc_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }

    @Override
    public List getChannelList(SharedPreferences appPreferences, Context context) {
        List channels = new ArrayList(1);
        String operatingMode = appPreferences.getString("packet_scs_rpr_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // Order matters: the default mode is checked first, so if the default string equals one of
        // the other mode strings, channel 0 wins. 9600 gives 3, R300 gives 30, and 300 or any
        // unmatched value leaves the list empty.
        if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_dflt)) == 0) {
            channels.add(0);
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_9600)) == 0) {
            channels.add(3);
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R300)) == 0) {
            channels.add(30);
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_300)) == 0) {
            // No channel is added for this mode
        }
        return channels;
    }

    @Override
    public void saveSettings(SharedPreferences.Editor settingsEditor,
                             PreferenceMap localPreferences,
                             Context context) {

        // Each putString gets the editor, key and resource default; this method calls neither
        // commit nor apply on the editor.
        localPreferences.putString(
            settingsEditor,
            "packet_scs_rpr_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_rpr_tnc_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_rpr_tnc_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_rpr_tnc_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }
}
