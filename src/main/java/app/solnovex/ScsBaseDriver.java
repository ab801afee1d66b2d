package app.solnovex;

import tnc.TncConnection;

import android.content.Context;

import com.prisavia.woad.R;

import java.util.regex.Pattern;

/**
 * Shared logic for the SCS TNC drivers.
 *
 * <p>{@link ScsRprTncDriver}, {@link ScsTrackerDriver} and
 * {@link WinRprTncDriver} share the title, the identifier and the
 * handshake probing sequence, which live here.</p>
 *
 * @see DeviceProtocol
 */
public abstract class ScsBaseDriver extends DeviceProtocol {
    protected static final byte[] jhostProbe = {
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
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.packet_scs_title);
    }

    /**
     * Returns the device identifier shared by all SCS TNCs.
     */
    @Override
    public String getIdentifier() {
        return "SCS";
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
            500,
            500,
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
                500,
                500,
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
                500,
                500,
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
            int retryInterval = 150;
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
                    retryInterval,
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
                    true,
                    callSign
                );
                if (matchResponse(
                    portManager,
                        nullTerminatedPattern,
                        getJHOST,
                        500,
                        500,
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
                        500,
                        500,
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
