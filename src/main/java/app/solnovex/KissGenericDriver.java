package app.solnovex;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import tnc.TncConnection;

import java.util.regex.Pattern;

/**
 * DeviceProtocol implementation for generic KISS devices.
 *
 * @see DeviceProtocol
 */
public class KissGenericDriver extends DeviceProtocol {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.packet_kiss_title);
    }

    /**
     * Returns the device identifier.
     */
    @Override
    public String getIdentifier() {
        return "KISS_GENERIC";
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public SettingsPreferenceFragment getMode() {
        return null;
    }

    @Override
    public Integer getBaudRate() {
        return null;
    }

    @Override
    public void loadSettings(SharedPreferences appPreferences,
                             PreferenceMap localPreferences,
                             Context context) {

    }

    @Override
    public void saveSettings(SharedPreferences.Editor settingsEditor,
                             PreferenceMap localPreferences,
                             Context context) {

    }

    @SuppressWarnings("ReassignedVariable")
    @Override
    public boolean verifyResponse(TncConnection portManager, String callSign) {
        Pattern nullTerminatedPattern = Pattern.compile("\u0000$");
        Pattern CRLFTerminatedPattern = Pattern.compile("\r\n$");
        boolean retVal = false;
        int modeChangeMaxTries = 256;
        int modeChangeTryInterval = 250;
        int activateKISSTryInterval = 500;
        int retryInterval = 500;

        // Send "L 0" and wait for a CR/LF terminated reply
        byte[] handshakeCommand = CommandEncoder.encodeCommand(
            "L",
            "0"
        );
        if (matchResponse(
            portManager,
            CRLFTerminatedPattern,
            handshakeCommand,
            activateKISSTryInterval,
                retryInterval,
            callSign,
            true
        )) {
            retVal = true;
        }

        // Send the JHOST command
        if (!retVal) {
            byte[] jhostCommand = FrameEncoder.encodeText(
                (byte) 0,
                "JHOST",
                "0",
                true,
                callSign
            );
            if (matchResponse(
                portManager,
                CRLFTerminatedPattern,
                jhostCommand,
                activateKISSTryInterval,
                retryInterval,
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
                activateKISSTryInterval,
                    retryInterval,
                callSign,
                true
            )) {
                retVal = true;
            }
        }

        // Send single 0x01 bytes until a NUL terminated reply arrives and then
        // request JHOST once; "L 0" is tried once more afterwards in any case.
        if (!retVal) {
            byte[] verifyBaudRateCommand = new byte[1];
            verifyBaudRateCommand[0] = 0x01;
            int modeChangeTries = modeChangeMaxTries;
            while (modeChangeTries-- > 0) {
                if (!matchResponse(
                    portManager,
                    nullTerminatedPattern,
                    verifyBaudRateCommand,
                        modeChangeTryInterval,
                        modeChangeTryInterval,
                    callSign,
                    false
                )) {
                    // No NUL terminated data before timeout; try again.
                    continue;
                }

                byte[] jhostCommand = FrameEncoder.encodeText(
                    (byte) 0,
                    "JHOST",
                    "0",
                    true,
                    callSign
                );
                if (matchResponse(
                    portManager,
                    nullTerminatedPattern,
                    jhostCommand,
                    activateKISSTryInterval,
                    retryInterval,
                    callSign,
                    true
                )) {
                    retVal = true;
                }
                break;
            }

            if (matchResponse(
                portManager,
                CRLFTerminatedPattern,
                handshakeCommand,
                activateKISSTryInterval,
                retryInterval,
                callSign,
                true
            )) {
                retVal = true;
            }
        }
        return retVal;
    }
}
