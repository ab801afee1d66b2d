/*
 * Decodes a "T#" telemetry payload made of a three-character sequence, five three-digit analog
 * values each followed by a comma, eight '0'/'1' digital bits and an optional trailing comment.
 * parse fills the fields in that order and stops at the first malformed one, returning false.
 * appendDescription reads every slot of both arrays, so it expects a successful parse. reset
 * clears all four fields.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Telemetry report
 */
public class TelemetryReport extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // These are populated if this APRS packet is a telemetry packet
    private String sequence = null;
    /**
     * Stored as signed bytes, so parsed values above 127 wrap; for example, 200 is held as -56.
     */
    private Byte[] analogValues = null;
    private Boolean[] digitalBits = null;
    private String telemetryComment = null;


    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    TelemetryReport() {
    }


    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void reset() {
        super.reset();
        sequence = null;
        analogValues = null;
        digitalBits = null;
        telemetryComment = null;
    }


    @Override
    public void appendDescription(final StringBuilder s, final Context context) {

        // Show the sequence number
        appendField(s, context.getString(R.string.label_format_sequence, sequence));

        // Show the analog values (5 analog values)
        appendField(s, context.getString(R.string.label_value_analog));
        s.append(analogValues[0]);
        for (int i = 1; i < 5; ++i) {
            // Widening to int and masking with 255 undoes the byte wrap, turning -56 back into
            // 200.
            appendField(s, String.valueOf(((int) analogValues[i]) & 255));
        }

        // Show the digital values (8 bits)
        appendField(s, context.getString(R.string.label_value_digital));
        s.append(digitalBits[0] ? 1 : 0);
        for (int i = 1; i < 8; ++i) {
            appendField(s, String.valueOf(digitalBits[i] ? 1 : 0));
        }

        // Show the optional text comment at the end
        if (telemetryComment != null) {
            appendField(s, telemetryComment);
        }
    }


    @Override
    public boolean matches(final byte[] packetData) {
        // 33 is the shortest layout parse accepts: "T#", a "MIC" sequence with no comma, five
        // three-digit values each with its comma, and eight bits (2+3+20+8).
        return ((packetData != null) && (packetData.length >= 33) && (packetData[0] == 'T') && (packetData[1] == '#'));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[]  packetData) {

        boolean retval = true;
        boolean done = false;
        int packetIndex = 2;

        this.sequence = new String(Arrays.copyOfRange(packetData, packetIndex, packetIndex+3));
        packetIndex += 3;

        // A "MIC" sequence may be followed directly by the values; otherwise skip the comma
        if (!this.sequence.equals("MIC") || (packetIndex < packetData.length && packetData[packetIndex] == ',')) {
            // Any sequence other than "MIC" skips one byte without checking that it is a comma; a
            // "MIC" sequence skips only a comma that is actually present.
            ++packetIndex;
        }

        // Parse the analog values
        analogValues = new Byte[5];
        digitalBits = new Boolean[8];
        for (int i = 0; i < 5 && retval; ++i) {
            int nextIndex = packetIndex + 3;
            // Each value must be exactly three characters; a packet that is too short ends parsing
            // with the remaining analog and digital slots left null.
            if (nextIndex > packetData.length) {
                retval = false;
                break;
            }
            try {
                // Integer.parseInt rejects non-digits such as spaces, which ends parsing; the
                // resulting int is then narrowed to a byte.
                analogValues[i] = (byte) Integer.parseInt(new String(Arrays.copyOfRange(packetData, packetIndex, nextIndex)));
            }
            catch (NumberFormatException ex) {
                analogValues[i] = null;
                retval = false;
                break;
            }
            packetIndex = nextIndex;

            // Make sure the next thing is a comma
            if (packetIndex >= packetData.length || packetData[packetIndex] != ',') {
                // The comma after the fifth value is required as well, so the bits begin right
                // after it.
                retval = false;
                break;
            }

            // Move on to the next packet character
            ++packetIndex;
        }

        // Parse the digital bits following the last comma
        if (retval) {
            done = true;
            for (int i = 0; i < 8; ++i) {
                // Fewer than eight bits, or any byte other than '0' or '1', leaves done false, so
                // the parse fails.
                if (packetIndex >= packetData.length) {
                    done = false;
                    break;
                }
                final byte b = packetData[packetIndex];
                if (b == '1') {
                    digitalBits[i] = true;
                }
                else if (b == '0') {
                    digitalBits[i] = false;
                }
                else {
                    done = false;
                    break;
                }
                ++packetIndex;
            }
        }

        if (done && packetIndex < packetData.length) {
            // Whatever follows the eighth bit is kept as the comment, decoded as UTF-8.
            telemetryComment = new String(Arrays.copyOfRange(packetData, packetIndex, packetData.length), StandardCharsets.UTF_8);
        }

        return done;
    }

}
