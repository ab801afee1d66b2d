package app.aprs;

import android.content.Context;

import ax25.Ax25Address2;

import com.prisavia.common.CoordinateUtils;

import java.util.Arrays;

/**
 * A position report with lat/long, symbol, and optional extension data and comment.
 */
public class PositionReport extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // Data extension following an uncompressed position
    private AprsDataExtension position = null;

    // Weather data, used with the weather symbol
    private AprsWeatherExtension compressed = null;
    private Float altitude2 = null;

    // Does this position report start with a timestamp?
    private boolean compressedFlag = false;

    // Comment, if there is one
    private String comment2 = null;


    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    PositionReport() {
    }


    ////////////////////////////////////////////////////////////////////
    // Parse helper functions -- these have instance data and need to be local
    ////////////////////////////////////////////////////////////////////


    /**
     * Parse the data bytes that follow a compressed position.
     *
     * @param packetData  Data for the APRS report
     * @param packetIndex Index into the report where these data elements start
     * @return Index after the parsed data
     */
    private int parseBasic(final byte[] packetData, final int packetIndex) {

        // Assume nothing is parsed
        int ridx = packetIndex;
        if (packetData.length >= ridx + 3 && packetData[ridx] != ' ') {
            byte b = packetData[ridx+2];
            decodeCompressionType(b);
            if (getNmeaSource() == NmeaSource.NMEA_SOURCE_GGA) {
                if (parseCourseSpeed2(packetData, ridx)) {
                    ridx += 3;
                }
            }
            else {
                b = packetData[ridx];
                if ((b >= (byte) '!') && (b <= (byte) 'z')) {
                    if (parseRange(packetData, ridx)) {
                        ridx += 3;
                    }
                }
                else if (b == (byte) '{') {
                    if (parseBearingSpeed(packetData, ridx)) {
                        ridx += 3;
                    }
                }
            }
        }

        return ridx;
    }


    /**
     * Parse the data extension following an uncompressed position.
     *
     * @param packetData  Data for the APRS report
     * @param packetIndex Index into the report where these data elements start
     * @return Index after the parsed data
     */
    private int parseExtended(final byte[] packetData, final int packetIndex) {

        int index = packetIndex;

        // There has to be at least enough bytes for the data to be parsed from
        if (packetData.length >= index + 7) {

            // If the symbol is a weather symbol, this is not a bearing/range.
            if (getSymbolCode() == '_') {
                compressed = new AprsWeatherExtension();
                index = compressed.parseWindFixed(packetData, index);
                if (index > packetIndex) {
                    index = compressed.parseWeatherData(packetData, index);
                }
            }
            else {
                position = new AprsDataExtension();
                index = position.parseExtension(packetData, index);

                // The "/\" symbol has a further "/nnn/nrq" field
                if ((getSymbolTable() == '/') && (getSymbolCode() == '\\') && (index > packetIndex)) {
                    index = parseDataExtension(packetData, index);
                }
            }
        }

        return index;
    }


    /**
     * Parse a "/nnn/nrq" field.
     *
     * @param packetData  Data for the APRS report
     * @param packetIndex Index into the report where these data elements start
     * @return Index after the parsed data
     */
    private int parseDataExtension(final byte[] packetData, final int packetIndex) {

        int index = packetIndex;

        if (packetData.length >= index + 8 && packetData[index] == '/' && packetData[index+4] == '/') {

            try {
                this.setSpeed(Integer.parseInt(new String(Arrays.copyOfRange(packetData, index + 1, index + 4))));

                this.setPrecision((int) packetData[index+5] - 48);

                // A zero digit means the rest is not given
                if (this.getPrecision() == 0) {
                    this.setPrecision(null);
                }
                else {
                    this.altitude2 = (float) (Math.pow(2.0, packetData[index + 6] - 48));

                    this.setRange(packetData[index+7]);
                }

                index += 8;
            }
            catch (NumberFormatException ex) {
                this.setSpeed(null);   // malformed value
            }
        }

        return index;
    }


    /**
     * Parse the compressed altitude.
     *
     * @param packetData  Data for the APRS report
     * @param packetIndex Index into the report where these data elements start
     * @return true if a value was parsed
     */
    private boolean parseCourseSpeed2(final byte[] packetData, final int packetIndex) {

        boolean done = false;

        if (packetData.length > packetIndex + 1) {
            int value = (packetData[packetIndex] - 33) * 91 + (packetData[packetIndex + 1] - 33);
            if (value > 0) {
                this.altitude2 = Math.round(Math.pow(1.002, value)) * 0.3048f;
                done = true;
            }
        }

        return done;
    }


    /**
     * Parse the compressed course and the value that follows it.
     *
     * @param packetData  Data for the APRS report
     * @param packetIndex Index into the report where these data elements start
     * @return true if a value was parsed
     */
    private boolean parseRange(final byte[] packetData, final int packetIndex) {

        boolean done = false;

        if (packetData.length > packetIndex + 1) {

            this.setCourse((packetData[packetIndex] - 33) * 4);

            this.setSpeed((int) Math.round(Math.pow(1.08, (double) (packetData[packetIndex + 1] - 33)) - 1.0f));

            done = true;
        }

        return done;
    }


    /**
     * Parse the compressed "{" range value.
     *
     * @param packetData  Data for the APRS report
     * @param packetIndex Index into the report where these data elements start
     * @return true if a value was parsed
     */
    private boolean parseBearingSpeed(final byte[] packetData, final int packetIndex) {

        boolean done = false;

        if (packetData[packetIndex] == '{') {
            this.altitude2 = (float) (2.0 * Math.pow(1.08, (packetData[packetIndex + 1] - 33)));
            done = true;
        }

        return done;
    }

    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void reset() {
        super.reset();
        position = null;
        compressed = null;
        altitude2 = null;
        comment2 = null;
    }


    public void setCompressed(final boolean compressed) {
        compressedFlag = compressed;
    }


    @Override
    public void appendDescription(final StringBuilder s, final Context context) {

        // Append the day, hour, and minute
        appendField(s, formatDayHourMinute());

        // Append the UTC time
        appendField(s, formatUtcTime());

        // Append the position
        appendField(s, formatPosition(context));

        if (compressed != null) {
            compressed.describe(this, s, context);
        }

        if (position != null) {
            position.describe(this, s, context);
        }

        // Append the packet comment, if one exists
        appendField(s, comment2);
    }


    @Override
    public boolean matches(final byte[] packetData) {
        if (  		 (packetData != null)
                && (packetData.length > 0)
                &&    (  packetData[0] == '!'
                || packetData[0] == '='
                || packetData[0] == '/'
                || packetData[0] == '@'
        ) ) {
            final byte b = packetData[0];
            compressedFlag = (b == '/' || b == '@');
            return true;
        }
        return false;
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[] packetData) {

        int packetIndex = 1;

        // Parse the timestamp
        if (compressedFlag) {
            packetIndex = parseTime(packetData, packetIndex);
        }

        // Index where the comment starts
        int packetIndex2 = packetData.length;
        boolean retval = true;

        if (packetData.length >= packetIndex + 19 && packetData[packetIndex + 4] == '.' && packetData[packetIndex + 14] == '.') {
            // This is the uncompressed format

            final int positionEnd = parsePosition(packetData, packetIndex);
            if (positionEnd > packetIndex) {

                // Parse the additional data that can be attached to the basic position and symbol
                packetIndex2 = parseExtended(packetData, positionEnd);
            }
            else {
                retval = false;
            }
        }
        else {
            // This is the compressed format

            // Parse the compressed position with symbol
            final int positionEnd = parseCompressedPosition(packetData, packetIndex);
            if (positionEnd > packetIndex) {

                // Parse the additional data that can be attached to the basic position and symbol
                packetIndex2 = parseBasic(packetData, positionEnd);
            }
            else {
                retval = false;
            }
        }

        // Add the optional comment to the position report
        if (packetIndex2 < packetData.length) {
            comment2 = CoordinateUtils.bytesToPrintableString(Arrays.copyOfRange(packetData, packetIndex2, packetData.length));
        }

        return retval;
    }

}
