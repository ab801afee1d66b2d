package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.util.ArrayList;
import java.util.Arrays;

/** Represents the APRS message format and APRS telemetry configuration. */
public class MessagePacket extends AprsPacket {
    /** The message type. */
    private MessageType type = null;

    /** User the message is addressed to. */
    private String addressee = null;

    /** Message number. */
    private String messageNumber = null;

    /** Telemetered project name. */
    private String bitProjectName = null;

    /** Telemetry channel names. */
    private ArrayList parameterNames = null;

    /** Telemetry unit labels of the first five channels. */
    private ArrayList unitLabels = null;

    /** Telemetry equation coefficients. */
    private ArrayList equationCoefficients = null;

    /** Telemetry unit labels of channels six through thirteen. */
    private ArrayList extraUnitLabels = null;

    /** Telemetry bit sense values. */
    private ArrayList bitSenses = null;

    /**
     * Default constructor. Can only be instantiated from within the package.
     */
    MessagePacket() {
    }

    /**
     * Parses the bit sense configuration values.
     * @param rxResponse the packet
     * @param startingOffset starting offset into the packet
     * @return <b>True</b> if all eight bit senses were present
     */
    private boolean parseBits(byte[] rxResponse, int startingOffset) {
        // Eight sense characters are required. With fewer, bitSenses is left as it was and false
        // is returned.
        int length = rxResponse.length - startingOffset;
        if (length >= 8) {
            bitSenses = new ArrayList(8);
            for (int i = 0; i < 8; i++) {
                // Only ASCII '1' (49) sets a sense. '0' or any other byte reads as false.
                if (rxResponse[i + startingOffset] == 49) { // '1'
                    bitSenses.add(true);
                } else {
                    bitSenses.add(false);
                }
            }
            if (rxResponse.length - startingOffset > 8) {
                // anything extra after the final sense is the telemetry project name
                byte[] value = Arrays.copyOfRange(rxResponse, startingOffset + 8, rxResponse.length);
                bitProjectName = new String(value);
            }
            return true;
        }
        return false;
    }

    /**
     * Parses the equation coefficients configuration values.
     * @param rxResponse the packet
     * @param startingOffset starting offset into the packet
     * @return <b>True</b> if at least one set of three coefficients was present
     */
    private boolean parseEquations(byte[] rxResponse, int startingOffset) {
        String value = new String(Arrays.copyOfRange(rxResponse, startingOffset, rxResponse.length));
        // A limit of -1 keeps trailing empty columns, so a blank last coefficient still counts
        // toward a group of three.
        String[] columns = value.split(",", -1);
        int length = columns.length;
        if (length > 0) {
            // Coefficients come in groups of three per channel, and a trailing partial group is
            // dropped. For example, seven columns give two groups and the seventh is ignored.
            equationCoefficients = new ArrayList(length / 3);
            boolean parsed = false;
            for (int i = 0; i < (length / 3); i++) {
                // only support the first five channels
                if (i < 5) {
                    // A group with an unparsable value is skipped, so every later channel moves
                    // down one position in the list.
                    try {
                        equationCoefficients.add(new Coefficients(
                                Float.parseFloat(columns[i * 3 + 0]),
                                Float.parseFloat(columns[i * 3 + 1]),
                                Float.parseFloat(columns[i * 3 + 2])));
                    } catch (NumberFormatException nfe) {
                        // if one fails, just skip it
                    }
                }
                // This is set for every complete group, including skipped or ignored ones. The
                // result is false only when fewer than three columns are present.
                parsed = true;
            }
            return parsed;
        }
        return false;
    }

    /**
     * Parses the channel names.
     * @param rxResponse the packet
     * @param startingOffset starting offset into the packet
     * @return <b>True</b> if any names were present
     */
    private boolean parseParameterNames(byte[] rxResponse, int startingOffset) {
        String value = new String(Arrays.copyOfRange(rxResponse, startingOffset, rxResponse.length));
        // A limit of -1 keeps empty names so each name stays at its channel position. An empty
        // field still yields one empty name, so this returns true.
        String[] columns = value.split(",", -1);
        int length = columns.length;
        if (length > 0) {
            parameterNames = new ArrayList(length);
            parameterNames.addAll(Arrays.asList(columns));
            return true;
        }
        return false;
    }

    /**
     * Parses the channel unit values.
     * @param rxResponse the packet
     * @param startingOffset starting offset into the packet
     * @return <b>True</b> if any units were present
     */
    private boolean parseUnits(byte[] rxResponse, int startingOffset) {
        String value = new String(Arrays.copyOfRange(rxResponse, startingOffset, rxResponse.length));
        // Columns 0-4 fill unitLabels and 5-12 fill extraUnitLabels. From the fourteenth column
        // on, labels are dropped. A limit of -1 keeps blank labels in position.
        String[] columns = value.split(",", -1);
        int length = columns.length;
        if (length > 0) {
            unitLabels = new ArrayList(length);
            extraUnitLabels = new ArrayList(length);
            for (int i = 0; i < length; i++) {
                if (i < 5) {
                    // first five units
                    unitLabels.add(columns[i]);
                } else if (i < 13) {
                    // next eight units
                    extraUnitLabels.add(columns[i]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the packet's fields.
     */
    @Override
    protected void reset() {
        // Only the message fields are cleared. The telemetry lists persist until a later parse of
        // the same kind replaces them.
        super.reset();
        type = null;
        addressee = null;
        clearComment();
        messageNumber = null;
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
        // Telemetry configuration types match no case and add nothing.
        switch (type) {
            case ACKNOWLEDGEMENT:
                appendField(df, context.getString(R.string.aprs_message_ack, messageNumber, addressee));
                break;
            case REJECTION:
                appendField(df, context.getString(R.string.aprs_message_rej, messageNumber, addressee));
                break;
            case MESSAGE:
                if (messageNumber == null) {
                    appendField(df, context.getString(R.string.aprs_message_nonum, addressee, getComment()));
                } else {
                    appendField(df, context.getString(R.string.aprs_message_num, messageNumber, addressee, getComment()));
                }
                break;
        }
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
        // The layout is fixed: ':' at 0, a nine-character addressee at 1-9, ':' at 10, and text
        // from 11.
        return ((data) != null) &&
                (data.length > 10) &&
                (data[0] == ':') &&
                (data[10] == ':');
    }

    /**
     * This method takes binary APRS data (the information field from a packet) and parses it
     * as an APRS message.
     *
     * @param dh   Destination address header from the packet
     * @param data Binary representation of the APRS object. The first octet is the data format identifier.
     * @return <b>False</b> if telemetry configuration could not be parsed, otherwise <b>True</b>.
     */
    @Override
    public boolean parse(Ax25Address2 dh, byte[] data) {
        // Addressees shorter than nine characters are space-padded, and trim removes the padding.
        addressee = new String(Arrays.copyOfRange(data, 1, 10)).trim();

        setCommentBytes(Arrays.copyOfRange(data, 11, data.length));
        // Each telemetry prefix is five characters, so its values start at 11 + 5 = 16. These
        // branches return early and skip ack, rej and number handling.
        if (getComment().startsWith("PARM.")) {
            type = MessageType.TELEMETRY_PARAMETER_NAME;
            return parseParameterNames(data, 16);
        } else if (getComment().startsWith("UNIT.")) {
            type = MessageType.TELEMETRY_UNIT_LABEL;
            return parseUnits(data, 16);
        } else if (getComment().startsWith("EQNS.")) {
            type = MessageType.TELEMETRY_EQUATION_COEFFICIENTS;
            return parseEquations(data, 16);
        } else if (getComment().startsWith("BITS.")) {
            type = MessageType.TELEMETRY_BIT_SENSE_PROJECT_NAME;
            return parseBits(data, 16);
        } else {
            type = MessageType.MESSAGE;
        }
        // Lengths 4 to 8 allow "ack" or "rej" followed by a number of one to five characters. For
        // example, "ack12" gives number "12".
        if (getComment().length() > 3 && getComment().length() <= 8) {
            if (getComment().startsWith("ack")) {
                type = MessageType.ACKNOWLEDGEMENT;
                messageNumber = getComment().substring(3);
            } else if (getComment().startsWith("rej")) {
                type = MessageType.REJECTION;
                messageNumber = getComment().substring(3);
            }
        }
        if (type == MessageType.MESSAGE) {
            int startOfNumber;
            // The last '{' is used, so braces earlier in the text stay part of it.
            startOfNumber = getComment().lastIndexOf('{');
            if (startOfNumber != -1 && startOfNumber + 1 < data.length) {
                messageNumber = getComment().substring(startOfNumber + 1).trim();
                // A number of one to five characters is cut off the text: "Hello{12" leaves
                // "Hello" with number "12". Otherwise the number is dropped and the text is kept
                // whole.
                if (!messageNumber.isEmpty() && messageNumber.length() <= 5) {
                    setComment(getComment().substring(0, startOfNumber).trim());
                } else {
                    messageNumber = null;
                }
            }
        }
        return true;
    }

    /**
     * Enumerator describing the message type.
     */
    private enum MessageType {MESSAGE, ACKNOWLEDGEMENT, REJECTION, TELEMETRY_PARAMETER_NAME,
        TELEMETRY_UNIT_LABEL, TELEMETRY_EQUATION_COEFFICIENTS, TELEMETRY_BIT_SENSE_PROJECT_NAME}

    /**
     * Private class to represent a telemetry equation coefficient.
     */
    private static class Coefficients {
        /**
         * Holds one coefficient triple for one telemetry channel, in the order the EQNS columns
         * give them.
         */
        private final float[] values = new float[3];

        Coefficients(float a, float b, float c) {
            values[0] = a;
            values[1] = b;
            values[2] = c;
        }
    }
}
