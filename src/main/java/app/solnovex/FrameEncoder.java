/*
 * Builds unframed device packets as byte arrays. encodeText appends an optional suffix to the text
 * and encodeData takes raw bytes; both hand off to buildFrame, which writes the channel or flags
 * byte, an id byte, the payload length minus one, and then the payload. When logging is on and a
 * frame was built, each one posts a notice showing the header bytes in brackets.
 */
package app.solnovex;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FrameEncoder extends ByteArrayOutputStream {

    public static byte[] encodeText(byte controlFlags, String payload, String suffix, boolean logFrames, String logPrefix) {
        if (suffix != null && !suffix.isEmpty()) {
            // The suffix is appended before encoding, so it is counted in the length byte.
            payload = payload + suffix;         
        }
        byte[] frame = buildFrame(controlFlags, (byte)0x01, payload.getBytes());
        if (frame != null && logFrames) {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, String.format("%1$s[%2$02X][%3$02X][%4$02X]%5$s", "→     ", controlFlags, (byte)0x01, payload.length() - 1, payload), logPrefix);
        }
        return frame;
    }

    public static byte[] encodeData(byte channel, byte[] data, boolean logFrames, String logPrefix) {
        byte[] frame = buildFrame(channel, (byte)0x00, data);
        if (frame != null && logFrames) {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_OTHER_PACKET, String.format("%1$s[%2$02X][%3$02X][%4$02X]%5$s", "→     ", channel, (byte)0x01, data.length - 1, CoordinateUtils.bytesToHex(data)), logPrefix);
        }
        return frame;
    }

    private static byte[] buildFrame(byte channel, byte id, byte[] data) {
        FrameEncoder frameEncoder = null;
        // The length byte holds size minus one, so payloads of 1 to 256 bytes fit; for example,
        // 256 bytes gives 255 (0xFF). Empty or longer data returns null.
        if (data.length > 0 && data.length <= 256) { // length byte holds the size minus one
            frameEncoder = new FrameEncoder();
            try {
                frameEncoder.write(channel);
                frameEncoder.write(id);
                // write(int) keeps only the low eight bits, so a length of 255 goes out as 0xFF.
                frameEncoder.write((data.length - 1));
                frameEncoder.write(data);
                frameEncoder.flush();
            } catch (IOException e) {
                frameEncoder = null;
            }

        }
        return (frameEncoder != null) ? frameEncoder.toByteArray() : null;
    }
}
