package app.welvito;

import android.content.Context;

import com.prisavia.woad.R;

import java.util.regex.Pattern;

import app.solnovex.CommandEncoder;
import app.solnovex.FrameEncoder;
import app.modem.KissLayer;

public abstract class ScsProtocolBase extends HandshakeDriver {

    protected static final byte[] PROBE_BYTES =
        {0x00, 0x01, 0x05, (byte) 'J', (byte) 'H', (byte) 'O', (byte) 'S', (byte) 'T',
         (byte) '0', (byte) 0xC0, (byte) 0xFF, (byte) 0xC0, 0x11, 0x18};

    private static final byte[] EXIT_BYTES = {(byte) 0xC0, (byte) 0xFF, (byte) 0xC0};

    protected static final byte[] RESTART_COMMAND = {0x1b, (byte) '@', (byte) 'K', (byte) 0x0d};

    // Sends the command and checks the reply; a null pattern accepts any reply.
    protected static boolean matchesResponse(final KissLayer kissLayer,
                                             final Pattern expectedResponse,
                                             final byte[] encodedCommand,
                                             final int initialDelay,
                                             final int interCommandDelay) {

        final String value = kissLayer.awaitResponse(encodedCommand, expectedResponse, initialDelay, interCommandDelay, true);
        if (expectedResponse != null) {
            return (value != null && expectedResponse.matcher(value).find());
        } else {
            return true;
        }
    }

    @Override
    public String getDisplayName(final Context context) {
        if (context != null) {
            return context.getString(R.string.modem_scs_label);
        } else {
            return null; }
    }

    @Override
    public String getTypeId() {
        return "SCS";
    }

    @Override
    public boolean isCompatible(final KissLayer kissLayer) {

        final Pattern awaitingCommandGeneralPattern = Pattern.compile(".*(\r\n$|\r)$");
        final byte[] hostModeCommand = CommandEncoder.encodeCommand("L", "0");
        if (matchesResponse(kissLayer, awaitingCommandGeneralPattern, hostModeCommand, 500, 500))
            return true;

        if (matchesResponse(kissLayer, awaitingCommandGeneralPattern, PROBE_BYTES, 500, 500))
            return true;

        if (matchesResponse(kissLayer, awaitingCommandGeneralPattern, hostModeCommand, 500, 500))
            return true;

        final byte[] retrySignal = new byte[] {0x01};
        final Pattern retryResponsePattern = Pattern.compile("\u0000$");
        boolean resetDone = false;

        // Keep sending 0x01 until the unit answers, then make one attempt to switch it back.
        for (int i = 0; (i < 256 && kissLayer.isClosed() == false); i++) {

            if (!matchesResponse(kissLayer, retryResponsePattern, retrySignal, 250, 250)) {
                continue;
            }

            if (matchesResponse
                (kissLayer, retryResponsePattern, FrameEncoder.encodeText((byte) 0, "JHOST", "0", true, null), 500, 500)) {

                resetDone = true;
            }
            break;
        }

        if (resetDone) {
            if (matchesResponse(kissLayer, awaitingCommandGeneralPattern, hostModeCommand, 500, 500))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean configurePort(final KissLayer kissLayer) {
        kissLayer.sendBytes(EXIT_BYTES);
        return true;
    }
}
