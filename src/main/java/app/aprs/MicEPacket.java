package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import com.prisavia.common.CoordinateUtils;

import java.util.Arrays;

/**
 * Represents the APRS format for Mic-E coded packets, which is a relatively complicated compressed
 * format.
 */
public class MicEPacket extends AprsPacket {
    /** The MicE header enumeration. */
    private MicEStatus status = MicEStatus.Undefined;

    /** <b>True</b> when this is a current report. */
    private boolean current = true;

    /** Indicates Longitude Offset - add 100 degrees to the reported longitude. */
    private boolean longitudeOffset = false;

    /** Indicates West Longitude - negate the reported longitude. */
    private boolean westLongitude = false;

    /** Optional MicE telemetry. */
    private Integer[] telemetryBytes = null;

    /**
     * Default constructor. Can only be instantiated from within the package.
     */
    MicEPacket() {
    }

    /**
     * Parses the data extension content.
     * @param rxResponse the packet
     * @param startingOffset the offset into the packet
     * @return <b>True</b> if enough data was present
     */
    private boolean parseDataExtension(byte[] rxResponse, int startingOffset) {
        if (rxResponse.length >= startingOffset + 3) {
            // Three base-91 characters, each offset by 33, precede the '}' the caller already
            // found. The value is d0*8281 + d1*91 + d2 - 10000. For '"', '!', '!' this is 8281 -
            // 10000 = -1719.
            setMagneticDeclination((float)((rxResponse[startingOffset + 0] - 33) * 91 * 91));
            setMagneticDeclination(getMagneticDeclination() + (rxResponse[startingOffset + 1] - 33) * 91);
            setMagneticDeclination(getMagneticDeclination() + (rxResponse[startingOffset + 2] - 33));
            setMagneticDeclination(getMagneticDeclination() - 10000);
            return true;
        }
        return false;
    }

    /**
     * Returns the digit's class.
     * @param c the digit
     * @return the class
     */
    private static MicEDigitClass classifyDigit(char c) {
        // Digits and 'L' are zero bits, 'A'-'K' are custom one bits, and 'P'-'Z' are standard one
        // bits. 'M', 'N', 'O', lowercase and punctuation are Undefined.
        MicEDigitClass result = MicEDigitClass.Undefined;

        if (Character.isDigit(c) || c == 'L') {
            result = MicEDigitClass.ZERO;
        }
        else if ((c >= 'A') && (c <= 'K')) {
            result = MicEDigitClass.ONE_Custom;
        }
        else if ((c >= 'P') && (c <= 'Z')) {
            result = MicEDigitClass.ONE_Standard;
        }
        return result;
    }

    /**
     * Parses latitude from the specified string.
     * @param value the string
     */
    private void parseLatitude(String value) {
        // The six destination characters carry latitude as DDMMHH, status bits in the first three
        // and flag bits in the last three. Any other length leaves latitude and the flags
        // untouched.
        if (value.length() == 6) {
            setLatitude(0.0);
            try {
                // For "S32U6T" the pairs give 33, 25 and 64, so latitude is 33 + 25/60 + 64/6000,
                // about 33.4273.
                setLatitude(getLatitude() + parseTwoDigits(value.substring(0, 2)));
            } catch (RuntimeException e) {
                setLatitude(null);
            }
            try {
                setLatitude(getLatitude() + (parseTwoDigits(value.substring(2, 4)) / 60.0));
            } catch (RuntimeException e) {
                setLatitude(null);
            }
            try {
                setLatitude(getLatitude() + (parseTwoDigits(value.substring(4, 6)) / 6000.0));
            } catch (RuntimeException e) {
                setLatitude(null);
            }
            // An Undefined character among the first three throws NumberFormatException out of
            // parse.
            parseMicEStatus(value.substring(0, 3));
            // A zero bit in character 3 means south, so the latitude is negated.
            if (classifyDigit(value.charAt(3)) == MicEDigitClass.ZERO) {
                setLatitude(getLatitude() * -1);
            }
            // These flags must be set before parseLongitude runs, since it reads them.
            if (classifyDigit(value.charAt(4)) == MicEDigitClass.ONE_Standard) {
                longitudeOffset = true;
            }
            if (classifyDigit(value.charAt(5)) == MicEDigitClass.ONE_Standard) {
                westLongitude = true;
            }
        }
    }

    /**
     * Converts the specified digit from its character representation into a number.
     * @param c the digit
     * @return the numeric value
     */
    private static int digitValue(char c) {
        // Digits and the ranges 'A'-'J' and 'P'-'Y' map to 0-9. 'K' through 'O', 'Z' and any other
        // character give 0, because results of ten or more are clamped.
        int result = 0;

        if (Character.isDigit(c)) {
            result = c - '0';
        } else if (Character.isLetter(c)) {
            if (c < 'P') {
                if (c < 'A') {
                    result = 0;
                } else {
                    result = c - 'A';
                }
            } else {
                result = c - 'P';
            }
            if (result >= 10) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Parses a two digit string.
     * @param value the string
     * @return the corresponding numeric value
     */
    private static int parseTwoDigits(String value) {
        int result = 0;
        // Returns 0 unless exactly two characters are given.
        if (value.length() == 2) {
            result = digitValue(value.charAt(0)) * 10 +
                    digitValue(value.charAt(1));
        }
        return result;
    }

    /**
     * Parses the longitude.
     * @param rxResponse the packet
     */
    private void parseLongitude(byte[] rxResponse) {
        if (rxResponse.length >= 4) {
            // Bytes 1-3 hold degrees, minutes and hundredths of minutes, each offset by 28.
            int degressValue = (int)rxResponse[1] - 28;
            if (longitudeOffset) degressValue += 100;
            // After the +100 offset, 180-189 map to 100-109, and 190 and above map to 0-9. For
            // example, byte 'l' (108) gives 80, plus 100 is 180, stored as 100 degrees.
            if ((180 <= degressValue) && (degressValue <= 189)) {
                degressValue -= 80;
            } else if (190 <= degressValue) {
                degressValue -= 190;
            }
            int minutesValue = rxResponse[2] - 28;
            // Minutes of 60 and above wrap down by 60, so byte 'X' (88) gives 60, read as 0.
            if (minutesValue >= 60) minutesValue -= 60;
            int hundredthsValue = rxResponse[3] - 28;
            // Degrees 100, minutes 30 and hundredths 50 give 100 + 0.5 + 0.00833, about 100.5083.
            setLongitude(degressValue + (minutesValue / 60.0) + (hundredthsValue / 6000.0));
            if (westLongitude) {
                setLongitude(getLongitude() * -1);
            }
        }
    }

    /**
     * Parses the radio details.
     * @param rxResponse the packet
     * @param startingOffset the offset into the packet
     */
    private void parseGain(byte[] rxResponse, int startingOffset) {
        // This is called only when "/G" sits six and seven bytes past the offset. The caller then
        // skips nine bytes.
        parseCallsign(rxResponse, startingOffset, 6);
    }

    /**
     * Parses the MicE status.
     * @param value the definition
     */
    private void parseMicEStatus(String value) {
        // The three characters become a three-bit value, most significant bit first. Mixing custom
        // and standard one bits gives Unknown, and all zeros is Emergency whatever the kind.
        if (value.length() == 3) {
            int bitPositions = 0;
            int bitValue = 0;
            boolean custom = false;
            boolean standard = false;
            for (int i = 0; i < 3; i++) {
                final char digit = value.charAt(i);
                bitValue = bitValue << 1;
                switch (classifyDigit(digit)) {
                    case ZERO:
                        break;
                    case ONE_Custom:
                        bitValue++;
                        custom = true;
                        break;
                    case ONE_Standard:
                        bitValue++;
                        standard = true;
                        break;
                    case Undefined:
                    default:
                        throw new NumberFormatException("invalid message type in APRS MicE header");
                }
            }
            if (custom && standard) {
                status = MicEStatus.Unknown;
            } else {
                // Standard values 1-7 run from Priority up to Off_Duty, and custom value n gives
                // Custom_(7 - n). For example, "P0Q" is binary 101 = 5, which is
                // Standard_In_Service.
                switch (bitValue) {
                    case 0:
                        status = MicEStatus.Emergency;
                        break;
                    case 1:
                        if (standard) {
                            status = MicEStatus.Standard_Priority;
                        } else {
                            status = MicEStatus.Custom_6;
                        }
                        break;
                    case 2:
                        if (standard) {
                            status = MicEStatus.Standard_Special;
                        } else {
                            status = MicEStatus.Custom_5;
                        }
                        break;
                    case 3:
                        if (standard) {
                            status = MicEStatus.Standard_Committed;
                        } else {
                            status = MicEStatus.Custom_4;
                        }
                        break;
                    case 4:
                        if (standard) {
                            status = MicEStatus.Standard_Returning;
                        } else {
                            status = MicEStatus.Custom_3;
                        }
                        break;
                    case 5:
                        if (standard) {
                            status = MicEStatus.Standard_In_Service;
                        } else {
                            status = MicEStatus.Custom_2;
                        }
                        break;
                    case 6:
                        if (standard) {
                            status = MicEStatus.Standard_En_Route;
                        } else {
                            status = MicEStatus.Custom_1;
                        }
                        break;
                    case 7:
                        if (standard) {
                            status = MicEStatus.Standard_Off_Duty;
                        } else {
                            status = MicEStatus.Custom_0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Parses speed and course over ground.
     * @param rxResponse the packet
     */
    private void parseSpeedCourse(byte[] rxResponse) {
        // Bytes 4-6 are each offset by 28. Speed is byte 4 times ten plus byte 5 divided by ten.
        // Course is the ones digit of byte 5 times 100 plus byte 6. For example, 'l', '#', '('
        // give 80, 7, 12: speed 800 wraps to 0, and course 712 wraps to 312.
        if (rxResponse.length >= 7) {
            // The speed value is kept in the altitude field, and appendDescription converts it
            // from knots for display.
            setAltitude((rxResponse[4] - 28) * 10);
            setAltitude(getAltitude() + (rxResponse[5] - 28) / 10);
            if (getAltitude() >= 800) {
                setAltitude(getAltitude() - 800);
            }
            setCourse(((rxResponse[5] - 28) % 10) * 100);
            setCourse(getCourse() + (rxResponse[6] - 28));
            if (getCourse() >= 400) {
                setCourse(getCourse() - 400);
            }
        }
    }

    /**
     * Resets the packet's fields.
     */
    @Override
    protected void reset() {
        super.reset();
        setAltitude(null);
        setCourse(null);
        // current defaults to true, and only a leading '\'' clears it during parse.
        current = true;
        longitudeOffset = false;
        westLongitude = false;
        telemetryBytes = null;
    }

    /**
     * Appends the currently parsed data into a string buffer to produce a nice string representation
     * of this object.
     *
     * @param df StringBuilder used to build a string representation of the APRS object
     * @see #parse
     */
    @Override
    public void appendDescription(StringBuilder df, Context context) {
        appendField(df, formatDayHourMinute());
        if ((getLatitude() != null) && (getLongitude() != null)) {
            appendField(df, CoordinateUtils.formatLatitudeAccuracy(getLatitude(), getAccuracy(), context));
            appendField(df, CoordinateUtils.formatLongitudeAccuracy(getLongitude(), getAccuracy(), context));
        }
        // Both values are set together by parseSpeedCourse.
        if (getAltitude() != null && getCourse() != null) {
            appendField(df, context.getString(R.string.nmea_speed_and_course, CoordinateUtils.nauticalMilesToKilometers(getAltitude()), getCourse()));
        }
        switch (status) {
            case Undefined:
                appendField(df, context.getString(R.string.aprs_mic_e_undefined));
                break;
            case Unknown:
                appendField(df, context.getString(R.string.aprs_mic_e_unknown));
                break;
            case Custom_0:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_0));
                break;
            case Custom_1:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_1));
                break;
            case Custom_2:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_2));
                break;
            case Custom_3:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_3));
                break;
            case Custom_4:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_4));
                break;
            case Custom_5:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_5));
                break;
            case Custom_6:
                appendField(df, context.getString(R.string.aprs_mic_e_custom_6));
                break;
            case Emergency:
                appendField(df, context.getString(R.string.aprs_mic_e_emergency));
                break;
            case Standard_Committed:
                appendField(df, context.getString(R.string.aprs_mic_e_committed));
                break;
            case Standard_En_Route:
                appendField(df, context.getString(R.string.aprs_mic_e_en_route));
                break;
            case Standard_In_Service:
                appendField(df, context.getString(R.string.aprs_mic_e_in_service));
                break;
            case Standard_Off_Duty:
                appendField(df, context.getString(R.string.aprs_mic_e_off_duty));
                break;
            case Standard_Priority:
                appendField(df, context.getString(R.string.aprs_mic_e_priority));
                break;
            case Standard_Returning:
                appendField(df, context.getString(R.string.aprs_mic_e_returning));
                break;
            case Standard_Special:
                appendField(df, context.getString(R.string.aprs_mic_e_special));
                break;
        }
        // Only the two-value and five-value telemetry forms are displayed. Entries that failed hex
        // parsing appear as null.
        if (telemetryBytes != null) {
            if (telemetryBytes.length == 2) {
                appendField(df, context.getString(R.string.aprs_mic_e_telemetry, telemetryBytes[0], telemetryBytes[1]));

            }
            else if (telemetryBytes.length == 5) {
                appendField(df, context.getString(R.string.aprs_mic_e_telemetry_two, telemetryBytes[0], telemetryBytes[1], telemetryBytes[2], telemetryBytes[3], telemetryBytes[4]));
            }
        }
        if (getMagneticDeclination() != null)
            appendField(df, context.getString(R.string.aprs_mic_e_magnetic_declination, getMagneticDeclination()));
        if (getCallsign() != null)
            appendField(df, getCallsign());
        if (getComment() != null && !getComment().isEmpty())
            appendField(df, getComment());
    }

    /**
     * This method checks the parameter to see if the current kind of APRS object can parse it
     * as a valid instance of their data format.
     *
     * @param data Binary representation of the APRS object. The first octet is the data format identifier.
     * @return <b>True</b> if this object's parse method thinks it can handle this data.
     */
    @Override
    public boolean matches(byte[] data) {
        // '`' starts a current report and '\'' an old one. parse reads the same byte to set
        // current.
        return (data != null) &&
                (data.length >= 1) &&
                ((data[0] == '`') ||
                        (data[0] == '\''));
    }

    /**
     * This method takes binary APRS data (the information field from a packet) and parses it
     * as an APRS object.
     *
     * @param dh   Destination address header from the packet
     * @param data Binary representation of the APRS object. The first octet is the data format identifier.
     * @return <b>True</b> if the packet was long enough to be parsed.
     */
    @Override
    public boolean parse(Ax25Address2 dh, byte[] data) {
        // Bytes 1-6 hold position, speed and course, byte 7 the symbol code and byte 8 the symbol
        // table, so at least nine bytes are needed.
        if (data.length > 8) {
            final int length = data.length;
            if (data[0] == '\'') {
                current = false;
            }
            // Latitude comes from the destination callsign and must be parsed first, because it
            // sets the offset and west flags that parseLongitude reads.
            parseLatitude(dh.getCallsign());
            parseLongitude(data);
            parseSpeedCourse(data);
            setSymbolCode(data[7]);
            setSymbolTable(data[8]);
            int cursor = 9;
            if (data.length > cursor) {
                // A ',' or 0x1D byte after the symbol table starts telemetry, and this branch
                // stores no comment.
                if ((data[cursor] == ',') || (data[cursor] == '\u001d')) {
                    // telemetry
                    if (data.length > cursor + 1) {
                        int type = 0;
                        switch (data[cursor + 1]) {
                            case '`': type = 2; break; // two telemetry values format
                            case '\'': type = 5; break; // five telemetry values format
                        }
                        // Two hex characters per value plus the marker bytes must fit. The
                        // two-value form therefore needs at least 15 bytes.
                        if ((type != 0) && (data.length >= cursor + (type * 2) + 2)) {
                            telemetryBytes = new Integer[type];
                            for (int i = 0; i < type; i++) {
                                try {
                                    telemetryBytes[i] = Integer.parseInt(
                                            new String(
                                                    Arrays.copyOfRange(data, cursor + 2 + (i * 2), cursor + 2 + ((i + 1) * 2))),
                                            16);
                                }
                                catch (NumberFormatException nfe) {
                                    // An entry that is not valid hex stays null rather than
                                    // rejecting the packet.
                                    telemetryBytes[i] = null;
                                }
                            }
                        }
                    }
                } else {
                    // An old-format report followed by ']' counts as current, and the marker byte
                    // is skipped.
                    if ((data[0] == '\'') && (data[cursor] == ']')) {
                        current = true;
                        ++cursor;
                    }
                    else if ((data[cursor] == '>') || (data[cursor] == ']')) {
                        ++cursor;
                    }
                    // The extension is three base-91 characters and a '}', and the cursor moves
                    // past it only when it parses.
                    if ((data.length > cursor + 3) &&
                            (data[cursor + 3] == '}')) {
                        // data extension
                        if (parseDataExtension(data, cursor)) {
                            cursor += 4;
                        }
                    }
                    // The "/G" block takes nine bytes from the cursor.
                    if ((data.length >= cursor + 8) &&
                            (data[cursor + 6] == '/') &&
                            (data[cursor + 7] == 'G')) {
                        parseGain(data, cursor);
                        cursor += 9;
                    }
                    // Whatever remains after the optional fields becomes the comment. Nothing is
                    // stored when they used up the data.
                    if (length > cursor) {
                        setCommentBytes(Arrays.copyOfRange(data, cursor, length));
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Defines the MicE status.
     */
    protected enum MicEStatus {
        /**
         * Undefined means no status was decoded, and Unknown means custom and standard bits were
         * mixed.
         */
        Undefined,
        Unknown,
        // Standard messages
        Standard_Off_Duty,
        Standard_En_Route,
        Standard_In_Service,
        Standard_Returning,
        Standard_Committed,
        Standard_Special,
        Standard_Priority,
        // Custom_ messges
        Custom_0,
        Custom_1,
        Custom_2,
        Custom_3,
        Custom_4,
        Custom_5,
        Custom_6,
        // Emergency
        Emergency
    }

    /**
     * Used to classify the message type.
     */
    protected enum MicEDigitClass {
        /**
         * Bit class of a destination character: a zero bit, or a one bit of the custom or standard
         * kind.
         */
        Undefined,
        ONE_Custom,
        ONE_Standard,
        ZERO
    }
}
