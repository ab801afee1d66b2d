/*
 * Sets up the WIN RPR TNC using the handshake from ScsBaseDriver and a group of settings under
 * keys starting with packet_scs_win_rpr_. Unlike the RPR and Tracker drivers it leaves DTR low
 * during port setup and sends no %AF command, so its extra commands are only the %B speed and one
 * transmit-level entry. The stored operating mode picks those two entries, the channel from
 * getChannelList and the title from getExtraInfo, while loadSettings and saveSettings pass the
 * mode key and three level keys to the PreferenceMap.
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

import settings.WinRprTncPreferences;

/**
 * DeviceProtocol implementation for the WIN RPR TNC.
 *
 * @see ScsBaseDriver
 * @see DeviceProtocol
 */
public class WinRprTncDriver extends ScsBaseDriver {
    /**
     * Configures the serial port: RTS asserted, DTR not asserted, 9600 8N1,
     * then purges the hardware buffers.
     *
     * @param port The {@link UsbSerialPort} to configure.
     * @return {@code false} if the port could not be configured.
     */
    @Override
    public boolean applySettings(UsbSerialPort port) {
        // open marks that setup finished; retVal is false whenever any of the three port calls
        // throws IOException.
        boolean open = false, retVal = false;
        try {
            port.setRTS(true);
            // DTR is not asserted here, the one serial difference from the other SCS drivers; RTS
            // is still raised.
            port.setDTR(false);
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
                // Purges read and write buffers; IOException and RuntimeException are both
                // swallowed, so a purge failure does not change the result.
                port.purgeHwBuffers(true, true);
            } catch (java.io.IOException | RuntimeException ignored) {
                // Buffer purging failures are ignored.
            }
            // True only once RTS, DTR and 9600 8N1 were set without error.
            retVal = true;
        }
        return retVal;
    }

    @Override
    public String getSubtitle(Context context) {
        // Returns null for a null context instead of throwing.
        return context != null ? context.getString(R.string.packet_win_rpr_tnc_subtitle) : null;
    }

    @Override
    public String getDescription() {
        return "WIN_RPR_TNC";
    }

    @Override
    public SettingsPreferenceFragment getMode() {
        return new WinRprTncPreferences();
    }

    @Override
    public Integer getBaudRate() {
        // Gives the resource id of the WIN RPR preferences XML.
        return R.xml.packet_win_rpr_tnc_preferences;
    }

    @Override
    public List getExtraCommands(PreferenceMap appPreferences,
                                 Context context,
                                 String callSign) {
        String txCommand, channelParameter, txLevelSetting;
        // Only two entries are added below, so the list ends with size 2 despite the capacity hint
        // of 3.
        List commands = new ArrayList(3);

        // The mode comes from the PreferenceMap with the shared default; matching below uses exact
        // string equality.
        String operatingMode = appPreferences.getString("packet_scs_win_rpr_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // 9600 selects %XF with the xf level, R300 selects %XR with the xr level and 300 selects
        // %XA with the xa level; for example mode R300 yields %B R300 followed by %XR with the
        // stored xr level.
        if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_9600)) == 0) {
            txCommand = "%XF";
            channelParameter = "9600";
            txLevelSetting = appPreferences.getString("packet_scs_win_rpr_transmit_level_xf",
                context.getString(R.string.packet_transmit_level_xf_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R300)) == 0) {
            txCommand = "%XR";
            channelParameter = "R300";
            txLevelSetting = appPreferences.getString("packet_scs_win_rpr_transmit_level_xr",
                context.getString(R.string.packet_transmit_level_xr_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_300)) == 0) {
            txCommand = "%XA";
            channelParameter = "300";
            txLevelSetting = appPreferences.getString("packet_scs_win_rpr_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        } else {
            // Any mode not matched above is sent as 1200 with %XA, reading the same xa key as the
            // 300 mode.
            txCommand = "%XA";
            channelParameter = "1200";
            txLevelSetting = appPreferences.getString("packet_scs_win_rpr_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        }
        // The speed entry goes first, then the transmit level; no %AF entry is sent for this
        // device.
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
        String operatingMode = localPreferences.getString("packet_scs_win_rpr_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // Titles and values form parallel arrays; a length mismatch skips the lookup and leaves
        // the result empty.
        String[] operatingModeTitles = context.getResources().getStringArray(R.array.packet_scs_win_rpr_operating_mode_titles_aryy);
        String[] operatingModeValues = context.getResources().getStringArray(R.array.packet_scs_win_rpr_operating_mode_values_aryy);
        if (operatingModeValues.length == operatingModeTitles.length) {
            for (int nInx = 0, maxInx = operatingModeValues.length; nInx < maxInx; nInx++) {
                // The first exact match returns its title in brackets, so a match at index 1
                // returns "[" + titles[1] + "]".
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

        // Mode and all three levels are loaded with their resource defaults, whatever mode is
        // current.
        localPreferences.loadString(
            appPreferences,
            "packet_scs_win_rpr_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_win_rpr_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_win_rpr_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_win_rpr_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }

    @Override
    public List getChannelList(SharedPreferences appPreferences, Context context) {
        List channels = new ArrayList(1);
        String operatingMode = appPreferences.getString("packet_scs_win_rpr_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // The default mode is tested first and gives channel 0, 9600 gives 3 and R300 gives 30;
        // the 300 mode or an unmatched value returns an empty list.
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

        // The same four keys and defaults as loadSettings are passed with the editor; this method
        // never commits or applies it.
        localPreferences.putString(
            settingsEditor,
            "packet_scs_win_rpr_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_win_rpr_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_win_rpr_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_win_rpr_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }
}
