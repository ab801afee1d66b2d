/*
 * Configures the SCS Tracker on top of the handshake inherited from ScsBaseDriver, storing its
 * settings under keys that start with packet_scs_tracker_. The stored operating mode drives three
 * outputs: the %B speed and transmit-level command built by getExtraCommands, the single channel
 * number from getChannelList, and the bracketed mode title from getExtraInfo. loadSettings and
 * saveSettings pass the mode key and the xa, xf and xr level keys, each with its resource default,
 * to the PreferenceMap, so these key strings must stay identical across every method here.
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

import app.welvito.ScsTrackerPreferences;

/**
 * DeviceProtocol implementation for the SCS Tracker.
 *
 * @see ScsBaseDriver
 * @see DeviceProtocol
 */
public class ScsTrackerDriver extends ScsBaseDriver {

    /**
     * Configures the serial port: RTS and DTR asserted, 9600 8N1, then purges
     * the hardware buffers.
     *
     * @param port The {@link UsbSerialPort} to configure.
     * @return {@code false} if the port could not be configured.
     */
    @Override
    public boolean applySettings(UsbSerialPort port) {
        // retVal begins false and is set true only after the port calls succeed; open separates
        // setup failure from the purge step.
        boolean open = false, retVal = false;
        try {
            // If setRTS or setDTR throws, the remaining calls are skipped and false is returned.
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
                // Only UnsupportedOperationException and IOException are ignored while purging;
                // any other RuntimeException escapes this method, unlike the broader catch used by
                // the other SCS drivers.
                port.purgeHwBuffers(true, true);
            } catch (UnsupportedOperationException | java.io.IOException ignored) {
                // Buffer purging failures are ignored.
            }
            // True here means setup succeeded even if purging ended in one of the ignored
            // exceptions.
            retVal = true;
        }
        return retVal;
    }

    @Override
    public String getSubtitle(Context context) {
        // A null context gives a null subtitle rather than an exception.
        return context != null ? context.getString(R.string.packet_scs_tracker_subtitle) : null;
    }

    @Override
    public String getDescription() {
        return "SCS_TRACKER";
    }

    @Override
    public SettingsPreferenceFragment getMode() {
        return new ScsTrackerPreferences();
    }

    @Override
    public Integer getBaudRate() {
        // The Integer returned is the resource id of the tracker's preferences XML.
        return R.xml.packet_scs_tracker_preferences;
    }

    @Override
    public List getExtraCommands(PreferenceMap appPreferences,
                                 Context context,
                                 String callSign) {
        String txCommand, channelParameter, txLevelSetting;
        List commands = new ArrayList(3);

        // Read from the PreferenceMap with the shared default resource string; the comparisons
        // below need exact string equality.
        String operatingMode = appPreferences.getString("packet_scs_tracker_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // Tried in order: 9600 gives %XF and the xf level, R300 gives %XR and the xr level, 300
        // gives %XA and the xa level.
        if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_9600)) == 0) {
            txCommand = "%XF";
            channelParameter = "9600";
            txLevelSetting = appPreferences.getString("packet_scs_tracker_transmit_level_xf",
                context.getString(R.string.packet_transmit_level_xf_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R300)) == 0) {
            txCommand = "%XR";
            channelParameter = "R300";
            txLevelSetting = appPreferences.getString("packet_scs_tracker_transmit_level_xr",
                context.getString(R.string.packet_transmit_level_xr_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_300)) == 0) {
            txCommand = "%XA";
            channelParameter = "300";
            txLevelSetting = appPreferences.getString("packet_scs_tracker_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        } else {
            // Fallback at 1200 with %XA, so the tracker always gets a speed and level even for an
            // unknown mode; 300 and 1200 read the same xa key.
            txCommand = "%XA";
            channelParameter = "1200";
            txLevelSetting = appPreferences.getString("packet_scs_tracker_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        }
        // Three commands always go out in this order: %AF 0, then %B with the speed, then the
        // level command; for the 9600 mode that is %AF 0, %B 9600, %XF with the stored xf level.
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
        String operatingMode = localPreferences.getString("packet_scs_tracker_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // values[i] and titles[i] describe the same mode; a length mismatch skips the lookup
        // entirely.
        String[] operatingModeTitles = context.getResources().getStringArray(R.array.packet_scs_tracker_operating_mode_titles_aryy);
        String[] operatingModeValues = context.getResources().getStringArray(R.array.packet_scs_tracker_operating_mode_values_aryy);
        if (operatingModeValues.length == operatingModeTitles.length) {
            for (int nInx = 0, maxInx = operatingModeValues.length; nInx < maxInx; nInx++) {
                // The first exact match is wrapped in square brackets; with no match the method
                // returns an empty string, not null.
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

        // Loads the mode with its default before the three transmit levels; every level is loaded
        // no matter which mode is active.
        localPreferences.loadString(
            appPreferences,
            "packet_scs_tracker_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_tracker_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_tracker_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_scs_tracker_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }

    @Override
    public List getChannelList(SharedPreferences appPreferences, Context context) {
        List channels = new ArrayList(1);
        String operatingMode = appPreferences.getString("packet_scs_tracker_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        // The default mode is tested before the others and maps to channel 0; 9600 maps to 3 and
        // R300 to 30. The 300 mode and any unknown value return an empty list.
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

        // Writes through the editor with the same keys and defaults loadSettings uses; no commit
        // or apply is called here.
        localPreferences.putString(
            settingsEditor,
            "packet_scs_tracker_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_tracker_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_tracker_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_scs_tracker_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }
}
