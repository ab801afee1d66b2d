/*
 * Decodes a status payload that starts with '>', may open with a timestamp or a course/speed
 * field, and may end in a three-byte "^xy" group. parse checks the tail for that group first and
 * decodes its two bytes into power and directivity. It then reads the leading field and stores
 * whatever lies between as the comment. appendDescription prints the time, the trimmed comment and
 * the two decoded values, and reset clears those values so a reused instance starts empty.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.util.Arrays;

/**
 * Status report
 */
public class StatusWithPhg extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // Values decoded from the trailing "^xy" field
    private Integer power = null;
    private Integer directivity = null;


    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    StatusWithPhg() {
    }


    /**
     * Maps '0'–'9' to 0–90 in steps of ten and 'A'–'Z' to 100–350, so '7' gives 70 and 'C' gives
     * 120; any other byte gives 0.
     */
    private static int decodeDigitCode(final byte b) {
        final int retval;
        if (b >= 0x30 && b <= 0x39) {
            retval = (b - 0x30) * 10;
        }
        else if (b >= 0x41 && b <= 0x5a) {
            retval = 100 + (b - 0x41) * 10;
        }
        else {
            retval = 0;
        }
        return retval;
    }


    /**
     * Each value is ten times the square of the byte's offset from 0x30, so 0x31 gives 10, 0x3a
     * gives 1000 and 0x4b gives 7290; bytes outside 0x31–0x4b give 0.
     */
    private static int decodeRangeCode(final byte b) {
        final int retval;
        switch (b) {
            case 0x31:
                retval = 10;
                break;
            case 0x32:
                retval = 40;
                break;
            case 0x33:
                retval = 90;
                break;
            case 0x34:
                retval = 160;
                break;
            case 0x35:
                retval = 250;
                break;
            case 0x36:
                retval = 360;
                break;
            case 0x37:
                retval = 490;
                break;
            case 0x38:
                retval = 640;
                break;
            case 0x39:
                retval = 810;
                break;
            case 0x3a:
                retval = 1000;
                break;
            case 0x3b:
                retval = 1210;
                break;
            case 0x3c:
                retval = 1440;
                break;
            case 0x3d:
                retval = 1690;
                break;
            case 0x3e:
                retval = 1960;
                break;
            case 0x3f:
                retval = 2250;
                break;
            case 0x40:
                retval = 2560;
                break;
            case 0x41:
                retval = 2890;
                break;
            case 0x42:
                retval = 3240;
                break;
            case 0x43:
                retval = 3610;
                break;
            case 0x44:
                retval = 4000;
                break;
            case 0x45:
                retval = 4410;
                break;
            case 0x46:
                retval = 4840;
                break;
            case 0x47:
                retval = 5290;
                break;
            case 0x48:
                retval = 5760;
                break;
            case 0x49:
                retval = 6250;
                break;
            case 0x4a:
                retval = 6760;
                break;
            case 0x4b:
                retval = 7290;
                break;
            default:
                retval = 0;
                break;
        }
        return retval;
    }


    @Override
    protected void reset() {
        super.reset();
        power = null;
        directivity = null;
    }


    @Override
    public void appendDescription(final StringBuilder s, final Context context) {

        // Format the time, if this packet has one
        appendField(s, formatDayHourMinute());

        if (getComment() != null) {
            appendField(s, getComment().trim());
        }

        if (power != null) {
            appendField(s, context.getString(R.string.label_format_power, power));
        }

        if (directivity != null) {
            appendField(s, context.getString(R.string.label_format_range, directivity));
        }
    }


    @Override
    public boolean matches(final byte[] packetData) {
        return ((packetData != null) && (packetData.length >= 1) && (packetData[0] == '>'));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[]  packetData) {

        int endIndex = packetData.length;
        int retval;

        // Look for optional power-height-gain
        if ((packetData.length > 3) && (packetData[packetData.length - 3] == '^')) {
            // The length check keeps the '^' test from reaching the '>' at index 0; the two bytes
            // after '^' are decoded independently, so an unrecognised byte still sets its field,
            // to 0.
            power = decodeDigitCode(packetData[packetData.length - 2]);
            directivity = decodeRangeCode(packetData[packetData.length - 1]);
            // Ends the comment before the '^' so the group is not repeated in it.
            endIndex = packetData.length - 3;
        }

        // Parse the timestamp if we have it
        retval = parseDayHourMinute(packetData, 1, true);
        // A return of 1 means the timestamp parser advanced nothing, so the same start index is
        // offered to the course/speed parser.
        if (retval == 1) {

            // No timestamp was parsed, so try the course/speed field instead
            retval = parseCourseSpeed(packetData, retval);
            // Any result at or below 1 is clamped to 1 so the comment never starts on the '>'
            // marker.
            if (retval <= 1) {
                retval = 1;
            }
        }
        else if (retval <= 1) {
            retval = 1;
        }

        // Copies only a non-empty span; when the parsed fields reach the '^' group or the end, no
        // comment is set.
        if (endIndex > retval) {
            setCommentBytes(Arrays.copyOfRange(packetData, retval, endIndex));
        }

        // Always reports success, even when no field was recognised and the whole remainder
        // becomes the comment.
        return true;
    }

}
