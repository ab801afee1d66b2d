package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import app.nmea.NmeaParser;

import com.prisavia.common.CoordinateUtils;

import java.nio.charset.StandardCharsets;

/** Represents the APRS format for an encapsulated NMEA sentence. */
public class NmeaPacket extends AprsPacket {
    /** Recognized prefixes of talker strings. */
    private final static String[] gpsPrefixes = new String[] {"GP"};

    /** The NMEA parser instance. */
    private final NmeaParser parser;

    /**
     * Default constructor. Can only be instantiated from within the package.
     */
    NmeaPacket() {
        super();
        // Each packet owns its parser. reset and parse both clear it, so fields from an earlier
        // sentence never reach the description.
        parser = new NmeaParser();
    }

    /**
     * Resets the packet's fields.
     */
    @Override
    protected void reset() {
        super.reset();
        parser.reset();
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
        appendField(df, formatUtcDate());
        appendField(df, formatUtcTimeValue());
        if ((getLatitude() != null) && (getLongitude() != null)) {
            // Positions from an NMEA sentence are always shown at full accuracy.
            appendField(df, CoordinateUtils.formatLatitudeAccuracy(getLatitude(), PositionAccuracy.ACCURACY_FULL, context));
            appendField(df, CoordinateUtils.formatLongitudeAccuracy(getLongitude(), PositionAccuracy.ACCURACY_FULL, context));
        }
        // Each parser field is shown only when the parser set it, so Undefined or null values add
        // nothing.
        if (parser.getStatus() != NmeaParser.DataStatus.Undefined) {
            switch (parser.getStatus()) {
                case Invalid:
                    appendField(df, context.getString(R.string.nmea_status_inv));
                    break;
                case Valid:
                    appendField(df, context.getString(R.string.nmea_status_val));
                    break;
            }
        }
        if (parser.getMode() != NmeaParser.PositioningMode.Undefined) {
            switch (parser.getMode()) {
                case Autonomous:
                    appendField(df, context.getString(R.string.nmea_mode_aut));
                    break;
                case DifferentialGPS:
                    appendField(df, context.getString(R.string.nmea_mode_dif));
                    break;
                case DeadReckoning:
                    appendField(df, context.getString(R.string.nmea_mode_dr));
                    break;
            }
        }
        if (parser.getFixType() != NmeaParser.FixType.Undefined) {
            switch (parser.getFixType()) {
                case DeadReckoning:
                    appendField(df, context.getString(R.string.nmea_fix_dr));
                    break;
                case DifferentialGPS_StandardPositioningService_Mode:
                    appendField(df, context.getString(R.string.nmea_fix_dif));
                    break;
                case FixNotAvailable:
                    appendField(df, context.getString(R.string.nmea_fix_no_fix));
                    break;
                case GPS_StandardPositioningService_Mode:
                    appendField(df, context.getString(R.string.nmea_fix_gps));
                    break;
                case NotSupported:
                    appendField(df, context.getString(R.string.nmea_fix_not_supported));
                    break;
            }
        }
        // Knots are converted for display, while a km/h value is shown as it is.
        if (parser.getSpeedKnots() != null) {
            appendField(df, context.getString(R.string.nmea_speed_over_ground, CoordinateUtils.nauticalMilesToKilometers(parser.getSpeedKnots())));
        }
        if (parser.getSpeedKmh() != null) {
            appendField(df, context.getString(R.string.nmea_speed_over_ground, parser.getSpeedKmh()));
        }
        if (parser.getFixQuality() != null) {
            appendField(df, context.getString(R.string.nmea_fix_quality, parser.getFixQuality()));
        }
        if (parser.getHdop() != null) {
            appendField(df, context.getString(R.string.nmea_hdop, parser.getHdop()));
        }
        if (parser.getAltitude() != null) {
            appendField(df, context.getString(R.string.nmea_altitude, parser.getAltitude()));
        }
        if (parser.getGeoidHeight() != null) {
            appendField(df, context.getString(R.string.nmea_geoid_height, parser.getGeoidHeight()));
        }
        if ((parser.getDgpsAge() != null) && (parser.getDgpsStationId() != null)) {
            appendField(df, context.getString(R.string.nmea_dgps_both, parser.getDgpsAge(), parser.getDgpsStationId()));
        }
        if (parser.getMagneticVariation() != null) {
            // Zero or negative variation is shown as east and positive as west, always as a
            // magnitude.
            if (parser.getMagneticVariation() <= 0) {
                appendField(df, context.getString(R.string.nmea_mag_var_east, Math.abs(parser.getMagneticVariation())));
            } else {
                appendField(df, context.getString(R.string.nmea_mag_var_west, parser.getMagneticVariation()));
            }
        }
        if ((parser.getSpeedOverGround() != null) && (parser.getCourse() != null)) {
            appendField(df, context.getString(R.string.nmea_speed_and_course, CoordinateUtils.nauticalMilesToKilometers(parser.getSpeedOverGround()), parser.getCourse()));
        }
        if (parser.getTrueCourse() != null) {
            appendField(df, context.getString(R.string.nmea_true_course, parser.getTrueCourse()));
        }
        if (parser.getMagneticCourse() != null) {
            appendField(df, context.getString(R.string.nmea_magnetic_course, parser.getMagneticCourse()));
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
        // Only sentences from the "GP" talker match, the same prefix passed to the parser in
        // gpsPrefixes.
        return (data != null) &&
                (data.length > 0) &&
                (new String(data).startsWith("$GP"));
    }

    /**
     * This method takes binary APRS data (the information field from a packet) and parses it
     * as an APRS encapsulated NMEA sentence.
     *
     * @param dh   Destination address header from the packet
     * @param data Binary representation of the APRS object. The first octet is the data format identifier.
     * @return <b>True</b> if the NMEA sentence was parsed.
     */
    @Override
    public boolean parse(Ax25Address2 dh, byte[] data) {
        parser.reset();
        // The data is decoded as UTF-8 and trimmed, so trailing CR/LF or spaces never reach the
        // parser. On failure, no fields are copied and false is returned.
        if (parser.parse(new String(data, StandardCharsets.UTF_8).trim(), gpsPrefixes)) {
            // Only date, time and position are copied. Other fields are read from the parser when
            // displayed.
            setDateUtc(parser.getDate());
            setTimeUtc(parser.getUtcTime());
            setLatitude(parser.getLatitude());
            setLongitude(parser.getLongitude());
            return true;
        }
        return false;
    }
}
