/*
 * Fallback packet type: matches accepts every payload, parse records how the first byte looks plus
 * the whole payload as printable text, and appendDescription writes the raw label followed by
 * both.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import com.prisavia.common.CoordinateUtils;

/**
 * APRS "raw packet" is something we do not understand - no guarantee on message formatting,
 * time, or any kind of location data.
 * */
public class RawPacket extends AprsPacket {
    private String displayByte = null;
    private String text = null;

    RawPacket() {}

    @Override
    public boolean matches(byte[] infoBytes) {
        return true;
    }

    @Override
    public boolean parse(Ax25Address2 sourceAddress, byte[] infoBytes) {
        boolean result = false;

        if (infoBytes.length > 0) {
            byte b = infoBytes[0];
            // Bytes 32–126 appear as their character and others in hex, so 0x1B shows as "[1B]";
            // an empty payload is rejected.
            if (b >= 32 && b <= 126) {
                // printable character
                displayByte = String.format("%c", b);
            } else {
                // non-printable character
                displayByte = String.format("[%02X]", b);
            }
            text = CoordinateUtils.bytesToPrintableString(infoBytes);
            result = true;
        }

        return result;
    }

    @Override
    public void appendDescription(StringBuilder result, Context context) {
        // Appends directly rather than through appendField, so no separator is added and
        // hasContent stays unchanged.
        result.append(context.getString(R.string.aprs_raw));
        if (displayByte != null) {
            result.append(" ");
            result.append(displayByte);
        }
        if (text != null) {
            result.append(": ");
            result.append(text);
        }
    }

    @Override
    protected void reset() {
        // Only displayByte is cleared; text is replaced on the next successful parse.
        super.reset();
        displayByte = null;
    }
}
