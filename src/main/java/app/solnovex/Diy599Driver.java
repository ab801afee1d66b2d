package app.solnovex;

import android.content.Context;
import android.content.SharedPreferences;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import settings.Diy599Preferences;
import tnc.TncConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DeviceProtocol implementation for the DIY599 LINK-500 TNC.
 *
 * @see DeviceProtocol
 */
public class Diy599Driver extends DeviceProtocol {
    private static final byte[] jhostProbe = {
        0x00,
        0x01,
        0x05,
        0x4A,
        0x48,
        0x4F,
        0x53,
        0x54,
        0x30,
        (byte) 0xC0,
        (byte) 0xFF,
        (byte) 0xC0,
        0x11,
        0x18
    };

    /**
     * Configures the serial port: RTS and DTR asserted, 9600 8N1, then purges
     * the hardware buffers.
     *
     * @param port The {@link UsbSerialPort} to configure.
     * @return {@code false} if the port could not be configured.
     */
    @Override
    public boolean applySettings(UsbSerialPort port) {
        boolean open = false, retVal = false;
        try {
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
                port.purgeHwBuffers(true, true);
            } catch (IOException | RuntimeException ignored) {
                // Buffer purging failures are ignored.
            }
            retVal = true;
        }
        return retVal;
    }

    @Override
    public String getTitle(Context context) {
        return context != null ? context.getString(R.string.packet_diy599_title) : null;
    }

    /**
     * Returns the device identifier.
     */
    @Override
    public String getIdentifier() {
        return "DIY599";
    }

    @Override
    public String getSubtitle(Context context) {
        return context != null ? context.getString(R.string.packet_diy599_subtitle) : null;
    }

    @Override
    public String getDescription() {
        return "DIY599_LINK500_TNC";
    }

    @Override
    public SettingsPreferenceFragment getMode() {
        return new Diy599Preferences();
    }

    @Override
    public Integer getBaudRate() {
        return R.xml.packet_diy599_preferences;
    }

    @Override
    public List getExtraCommands(PreferenceMap appPreferences,
                                 Context context,
                                 String callSign) {
        String txCommand, channelParameter, txLevelSetting;
        List commands = new ArrayList(3);
        String operatingMode = appPreferences.getString("packet_diy599_link500_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_9600)) == 0) {
            txCommand = "%XF";
            channelParameter = "9600";
            txLevelSetting = appPreferences.getString("packet_diy599_link500_tnc_transmit_level_xf",
                context.getString(R.string.packet_transmit_level_xf_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R300)) == 0) {
            txCommand = "%XR";
            channelParameter = "R300";
            txLevelSetting = appPreferences.getString("packet_diy599_link500_tnc_transmit_level_xr",
                context.getString(R.string.packet_transmit_level_xr_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R600)) == 0) {
            txCommand = "%XR";
            channelParameter = "R600";
            txLevelSetting = appPreferences.getString("packet_diy599_link500_tnc_transmit_level_xr",
                context.getString(R.string.packet_transmit_level_xr_dflt));
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_300)) == 0) {
            txCommand = "%XA";
            channelParameter = "300";
            txLevelSetting = appPreferences.getString("packet_diy599_link500_tnc_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        } else {
            txCommand = "%XA";
            channelParameter = "1200";
            txLevelSetting = appPreferences.getString("packet_diy599_link500_tnc_transmit_level_xa",
                context.getString(R.string.packet_transmit_level_xa_dflt));
        }
        commands.add(new ConfigEntry("%AF", "0"));
        commands.add(new ConfigEntry(
            "%B",
            channelParameter
        ));
        commands.add(new ConfigEntry(
            txCommand,
            txLevelSetting
        ));
        commands.add(new ConfigEntry(
            "I",
            callSign
        ));

        return commands;
    }

    @Override
    public String getExtraInfo(SharedPreferences localPreferences, Context context) {
        StringBuilder retVal = new StringBuilder(8);
        String operatingMode = localPreferences.getString("packet_diy599_link500_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        String[] operatingModeTitles = context.getResources().getStringArray(R.array.packet_diy599_operating_mode_titles_aryy);
        String[] operatingModeValues = context.getResources().getStringArray(R.array.packet_diy599_operating_mode_values_aryy);
        if (operatingModeValues.length == operatingModeTitles.length) {
            for (int nInx = 0, maxInx = operatingModeValues.length; nInx < maxInx; nInx++) {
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

        localPreferences.loadString(
            appPreferences,
            "packet_diy599_link500_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_diy599_link500_tnc_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_diy599_link500_tnc_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.loadString(
            appPreferences,
            "packet_diy599_link500_tnc_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }

    @Override
    public List getChannelList(SharedPreferences appPreferences, Context context) {

        List channels = new ArrayList(1);
        String operatingMode = appPreferences.getString("packet_diy599_link500_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt));
        if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_dflt)) == 0) {
            channels.add(0);
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_9600)) == 0) {
            channels.add(3);
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R300)) == 0) {
            channels.add(30);
        } else if (operatingMode.compareTo(context.getString(R.string.packet_operating_mode_packet_R600)) == 0) {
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

        localPreferences.putString(
            settingsEditor,
            "packet_diy599_link500_tnc_operating_mode",
            context.getString(R.string.packet_operating_mode_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_diy599_link500_tnc_transmit_level_xa",
            context.getString(R.string.packet_transmit_level_xa_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_diy599_link500_tnc_transmit_level_xf",
            context.getString(R.string.packet_transmit_level_xf_dflt)
        );

        localPreferences.putString(
            settingsEditor,
            "packet_diy599_link500_tnc_transmit_level_xr",
            context.getString(R.string.packet_transmit_level_xr_dflt)
        );

    }

    @SuppressWarnings("ReassignedVariable")
    @Override
    public boolean verifyResponse(TncConnection portManager, String callSign) {
        Pattern nullTerminatedPattern = Pattern.compile("\u0000$");
        Pattern CRLFTerminatedPattern = Pattern.compile(".*(\r\n$|\r)$");
        boolean retVal = false;

        // Send "L 0" and wait for a CR/LF terminated reply
        byte[] handshakeCommand = CommandEncoder.encodeCommand(
            "L",
            "0"
        );
        if (matchResponse(
            portManager,
            CRLFTerminatedPattern,
            handshakeCommand,
            2000,
            2000,
            callSign,
            true
        )) {
            retVal = true;
        }

        // Try the JHOST probe frame
        if (!retVal) {
            if (matchResponse(
                portManager,
                CRLFTerminatedPattern,
                jhostProbe,
                2000,
                2000,
                callSign,
                true
            )) {
                retVal = true;
            }
        }

        // Retry "L 0"
        if (!retVal) {
            if (matchResponse(
                portManager,
                CRLFTerminatedPattern,
                handshakeCommand,
                2000,
                2000,
                callSign,
                true
            )) {
                retVal = true;
            }
        }

        // Send single 0x01 bytes until a NUL terminated reply arrives,
        // then request JHOST once and confirm with "L 0".
        if (!retVal) {
            byte[] verifyBaudRateCommand = new byte[1];
            int retryInterval = 100;
            verifyBaudRateCommand[0] = 0x01;
            for (int retries = 0; retries < 256; ++retries) {
                retVal = false;
                if (portManager.isAborted()) {
                    break;
                }
                if (!matchResponse(
                    portManager,
                    nullTerminatedPattern,
                    verifyBaudRateCommand,
                    retryInterval,
                    1000,
                    callSign,
                    false
                )) {
                    // No NUL terminated data
                    continue;
                }
                // Request JHOST
                byte[] getJHOST = FrameEncoder.encodeText(
                    (byte) 0,
                    "JHOST",
                    "0",
                    false,
                    callSign
                );
                if (matchResponse(
                    portManager,
                        nullTerminatedPattern,
                        getJHOST,
                        2000,
                        2000,
                        callSign,
                        true
                )) {
                    retVal = true;
                }
                // Only one JHOST request is made
                break;
            }
            if (retVal) {
                if (!matchResponse(
                    portManager,
                        CRLFTerminatedPattern,
                        handshakeCommand,
                        2000,
                        2000,
                        callSign,
                        true
                )) {
                    retVal = false;
                }
            }
        }
        return retVal;
    }
}
