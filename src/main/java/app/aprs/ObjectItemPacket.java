package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.util.Arrays;

/** Represents the APRS Item and Object formats. */
public class ObjectItemPacket extends AprsPacket {
    /** Inner packet. */
    private PositionReport innerPacket = null;

    /** Item kind. */
    private ObjectKind kind = ObjectKind.Undefined;

    /** Item liveness. */
    private LiveState liveness = LiveState.Undefined;

    /** Item or object name. */
    private String name = null;

    /**
     * Default constructor. Can only be instantiated from within the package.
     */
    ObjectItemPacket() {
    }

    /**
     * Resets the packet's fields.
     */
    @Override
    protected void reset() {
        super.reset();
        kind = ObjectKind.Undefined;
        liveness = LiveState.Undefined;
        name = null;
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
        if (liveness == LiveState.Live) appendField(df, context.getString(R.string.aprs_object_item_object_live));
        else if (liveness == LiveState.Dead) appendField(df, context.getString(R.string.aprs_object_item_object_dead));
        if (innerPacket != null) {
            // The inner report's fields follow the live or dead field.
            innerPacket.setHasContent(true);
            innerPacket.appendDescription(df, context);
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
        // An object needs '*' (live) or '_' (dead) at offset 10, after a nine-character name. An
        // item only needs the leading ')'.
        return (data != null) &&
                (data.length >= 1) &&
                (((data[0] == ';') &&
                        (data.length > 10) &&
                        ((data[10] == '*') ||
                                (data[10] == '_'))) ||
                        (data[0] == ')'));
    }

    /**
     * This method takes binary APRS data (the information field from a packet) and parses it
     * as an APRS object.
     *
     * @param dh   Destination address header from the packet
     * @param data Binary representation of the APRS object. The first octet is the data format identifier.
     * @return Always <b>True</b>. Sets the contents of the Object.
     */
    @Override
    public boolean parse(Ax25Address2 dh, byte[] data) {
        int innerPacketStart;

        if (data[0] == ';') {
            // object
            kind = ObjectKind.Object;
            // The object name fills offsets 1-9 untrimmed, and the inner report starts at the
            // liveness byte at offset 10.
            innerPacketStart = 10;
            name = new String(Arrays.copyOfRange(data, 1, 10));
            if (data[10] == '*') {
                liveness = LiveState.Live;
            }
            else if (data[10] == '_') {
                liveness = LiveState.Dead;
            }
            else {
                liveness = LiveState.Undefined;
            }
        } else {
            // item
            kind = ObjectKind.Item;
            name = new String(Arrays.copyOfRange(data, 1, data.length));
            // The search starts at index 3 because item names are at least three characters, so a
            // '!' or '_' among those is part of the name. Whichever mark comes first ends the
            // name.
            int liveCoord = name.indexOf('!', 3);
            int deadCoord = name.indexOf('_', 3);
            if ((liveCoord != -1) && (deadCoord != -1)) {
                if (liveCoord < deadCoord) {
                    liveness = LiveState.Live;
                    innerPacketStart = liveCoord;
                }
                else {
                    liveness = LiveState.Dead;
                    innerPacketStart = deadCoord;
                }
            }
            else if (liveCoord != -1) {
                liveness = LiveState.Live;
                innerPacketStart = liveCoord;
            }
            else if (deadCoord != -1) {
                liveness = LiveState.Dead;
                innerPacketStart = deadCoord;
            }
            else {
                liveness = LiveState.Undefined;
                innerPacketStart = -1;
            }
            if (innerPacketStart != -1) name = name.substring(0, innerPacketStart);
            else name = null;
            // For names of three to nine characters, the start is recomputed as an offset into
            // data. For example, ")AID#2!4903.50N" gives name "AID#2" and start 6, where data[6]
            // is '!'.
            if ((name != null) && (name.length() >= 3) && (name.length() <= 9)) {
                // offset of the indicator within data, which follows the leading ')'
                innerPacketStart = name.length() + 1;
                if (data[innerPacketStart] == '!') {
                    liveness = LiveState.Live;
                }
                else if (data[innerPacketStart] == '_') {
                    liveness = LiveState.Dead;
                }
                else {
                    liveness = LiveState.Undefined;
                }
            }
        }
        // Without a name or a live/dead mark, no inner report is built, yet the packet still
        // parses.
        if ((name != null) && (kind != ObjectKind.Undefined) && (liveness != LiveState.Undefined)) {
            innerPacket = new PositionReport();
            if (kind == ObjectKind.Object) {
                // Only objects are flagged compressed on the inner report.
                innerPacket.setCompressed(true);
            }
            innerPacket.parse(dh, Arrays.copyOfRange(data, innerPacketStart, data.length));
        }
        // Returns true even when no inner report was built.
        return true;
    }

    /**
     * Defines the object kind.
     */
    protected enum ObjectKind {
        Undefined,
        Object,
        Item
    }

    /**
     * Defines the liveness of the object.
     */
    protected enum LiveState {
        Undefined,
        Live,
        Dead
    }
}
