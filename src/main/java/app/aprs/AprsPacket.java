/*
 * Base class for APRS packet types. A caller asks matches whether a payload belongs to a subclass,
 * then parse fills the shared nullable fields, and appendDescription renders them as text through
 * a Context's string resources. Most package-private parse helpers take the payload and a start
 * offset. They return the offset just past what they consumed, or the unchanged offset when the
 * bytes do not fit, so callers chain them and detect failure by comparing offsets. appendField
 * joins description pieces with ", " using the hasContent flag, and reset() clears hasContent and
 * most parsed values so one instance can be reused for the next packet.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.DateFormatUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class AprsPacket {

    /**
     * Set only by decodeCompressionType from bit 5 of the compression type byte; otherwise it
     * stays GPS_UNDEFINED, and reset() does not restore it.
     */
    private enum GpsStatus {
        GPS_UNDEFINED,
        GPS_FIX_OLD_LAST,
        GPS_CURRENT
    }

    /**
     * Filled by decodeCompressionType from the low three bits; the value 3 has no constant here
     * and falls to UNDEFINED.
     */
    private enum DeviceType {
        COMPRESSED,
        TNC_BTEXT,
        SOFTWARE,
        UNDEFINED,
        KPC3,
        PICO,
        OTHER,
        DIGIPEATER
    }

    /**
     * True once appendField has written a field for this packet, so the next field is preceded by
     * ", "; reset() clears it.
     */
    private boolean hasContent = false;
    private String comment = null;
    private String callsign = null;
    /**
     * Starts at full accuracy and is lowered only by parseLatitude when minute digits are blank;
     * formatPosition passes it to the coordinate formatter.
     */
    private PositionAccuracy accuracy = PositionAccuracy.ACCURACY_FULL;
    private final Calendar calendar = new GregorianCalendar();
    private Double longitude = null;
    private Double latitude = null;
    private Integer altitude = null;
    private Integer course = null;
    private Integer speed = null;
    private Integer precision = null;
    private Integer range = null;
    private Float magneticDeclination = null;
    private GpsStatus gpsStatus = GpsStatus.GPS_UNDEFINED;
    private NmeaSource nmeaSource = NmeaSource.NMEA_SOURCE_OTHER;
    private DeviceType deviceType = DeviceType.UNDEFINED;
    /**
     * Set from an hour-minute-second field ending in 'h'; dateUtc comes only through setDateUtc,
     * and reportTime comes from a day-hour-minute field.
     */
    private Date timeUtc = null;
    private Date dateUtc = null;
    private Date reportTime = null;
    /**
     * Raw symbol bytes, 0 until a position, compressed position or locator parse stores them.
     */
    private byte symbolTable = 0;
    private byte symbolCode = 0;

    AprsPacket() {}

    /**
     * Returns true when the payload was accepted and its values stored.
     */
    public abstract boolean parse(Ax25Address2 sourceAddress, byte[] infoBytes);

    /**
     * A cheap test of the payload's leading bytes; RawPacket answers true for anything, so it is
     * only useful as the last choice.
     */
    public abstract boolean matches(byte[] infoBytes);

    public abstract void appendDescription(StringBuilder builder, Context context);

    /**
     * Leaves callsign, comment, symbol bytes, gpsStatus, nmeaSource and deviceType as they are;
     * subclasses call super.reset() and then clear their own fields.
     */
    void reset() {
        hasContent = false;
        accuracy = PositionAccuracy.ACCURACY_FULL;
        longitude = null;
        latitude = null;
        course = null;
        altitude = null;
        speed = null;
        precision = null;
        range = null;
        magneticDeclination = null;
        timeUtc = null;
        dateUtc = null;
        reportTime = null;
    }

    /**
     * Reads "HHMMSSh". For example, "123456h" gives 12:34:56.000 UTC on the current UTC date and
     * returns offset+7; anything else returns offset.
     */
    private int parseHmsTime(byte[] infoBytes, int offset) {

        if (infoBytes.length < offset + 7) return offset;
        if (infoBytes[offset + 6] != 'h') return offset;

        // A UTC calendar starts at the current instant, so only the clock fields are replaced and
        // the date part is today in UTC.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String timeString = new String(Arrays.copyOfRange(infoBytes, offset, offset + 6));

        try {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeString.substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeString.substring(2, 4)));
            calendar.set(Calendar.SECOND, Integer.parseInt(timeString.substring(4, 6)));
            calendar.set(Calendar.MILLISECOND, 0);

            setTimeUtc(calendar);
            // Advanced only after all three numbers parsed, so a NumberFormatException leaves both
            // the offset and timeUtc unchanged.
            offset += 7;
        } catch (NumberFormatException ex) {
            // invalid time; do nothing
        }

        return offset;
    }

    /**
     * Parse latitude of a position report.
     * @param infoBytes
     * @param offset
     * @return new value of offset
     */
    private int parseLatitude(byte[] infoBytes, int offset) {
        // Reads "DDMM.mmX". For example, "4903.50N" gives 49 + 3/60 + 50/6000 = 49.058333 and
        // returns offset+8, while "S" negates the value.
        int newOffset = offset;
        double minutes;
        int minutesInt;

        // Eight bytes are needed: two degree digits, two minute digits, a separator, two
        // hundredths digits and the direction letter.
        if (offset < infoBytes.length && infoBytes.length >= newOffset + 8) {
            try {
                // Degree digits get no space substitution, so a blank degree throws and the catch
                // abandons the latitude.
                setLatitude((double) Integer.parseInt(new String(Arrays.copyOfRange(infoBytes, newOffset, newOffset + 2))));
                newOffset += 2;
                minutes = latitude;
                // Blank minute digits count as zeros, so an ambiguous position such as "49  .  N"
                // still yields 49.0.
                minutesInt = Integer.parseInt(new String(Arrays.copyOfRange(infoBytes, newOffset, newOffset + 2)).replace(' ', '0'));
                newOffset += 2;
                minutes += (double) minutesInt / 60.0;
                setLatitude(minutes);
                minutes = latitude;
                // Skips the separator byte at offset+4 and reads hundredths from offset+5 and
                // offset+6; dividing by 6000 turns hundredths of a minute into degrees.
                minutesInt = Integer.parseInt(new String(Arrays.copyOfRange(infoBytes, newOffset + 1, newOffset + 3)).replace(' ', '0'));
                minutes += (double) minutesInt / 6000.0;
                setLatitude(minutes);
                newOffset += 3;
                // The direction byte is at offset+7; after the increment newOffset is offset+8.
                byte latitudeDirection = infoBytes[newOffset];
                ++newOffset;
                switch (latitudeDirection) {
                    case 'N':
                        // nothing to do; north it is!
                        break;
                    case 'S':
                        setLatitude(latitude * -1.0);
                        break;
                    case '0':
                        // 0 means latitude is unknown
                        setLatitude(null);
                        // The unknown case still consumes all eight bytes.
                        break;
                    default:
                        // not a latitude direction
                        newOffset = offset;
                        break;
                }

                // adjust position accuracy, based on trailing spaces
                if (infoBytes[offset + 2] == ' ') {
                    // nearest degree
                    setAccuracy(PositionAccuracy.ACCURACY_NEAREST_DEGREE);
                } else {
                    if (infoBytes[offset + 3] == ' ') {
                        // nearest 10 minutes
                        setAccuracy(PositionAccuracy.ACCURACY_NEAREST_TEN_MINUTES);
                    } else {
                        if (infoBytes[offset + 5] == ' ') {
                            // nearest minute
                            setAccuracy(PositionAccuracy.ACCURACY_NEAREST_MINUTE);
                        } else {
                            // The checks run from coarsest to finest, so the first blank digit
                            // decides. "4903.5 N" has only offset+6 blank and gets
                            // one-tenth-minute accuracy. With no blanks the accuracy is left as it
                            // was, so only reset() brings back full accuracy.
                            if (infoBytes[offset + 6] == ' ') {
                                // nearest 1/10 minute
                                setAccuracy(PositionAccuracy.ACCURACY_NEAREST_ONE_TENTH_MINUTE);
                            }
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                // invalid latitude; reset the parse
                setLatitude(null);
                // Any other non-numeric digit group abandons the whole latitude.
                newOffset = offset;
            }

        }

        return newOffset;
    }

    /**
     * Parse longitude of a position report.
     * @param infoBytes
     * @param offset
     * @return new value of offset
     */
    private int parseLongitude(byte[] infoBytes, int offset) {
        // Reads "DDDMM.mmX". For example, "07201.75W" gives -(72 + 1/60 + 75/6000) = -72.029167
        // and returns offset+9.
        int newOffset = offset;
        double minutes;
        int minutesInt;

        // Nine bytes are needed: three degree digits, two minute digits, a separator, two
        // hundredths digits and the direction letter.
        if (offset < infoBytes.length && infoBytes.length >= newOffset + 9) {
            try {
                setLongitude((double) Integer.parseInt(new String(Arrays.copyOfRange(infoBytes, newOffset, newOffset + 3))));
                newOffset += 3;
            minutes = longitude;
            minutesInt = Integer.parseInt(new String(Arrays.copyOfRange(infoBytes, newOffset, newOffset + 2)).replace(' ', '0'));
            newOffset += 2;
            minutes += (double) minutesInt / 60.0;
                setLongitude(minutes);
                minutes = longitude;
                // Skips the separator at offset+5 and reads hundredths from offset+6 and offset+7.
                minutesInt = Integer.parseInt(new String(Arrays.copyOfRange(infoBytes, newOffset + 1, newOffset + 3)).replace(' ', '0'));
                minutes += (double) minutesInt / 6000.0;
                setLongitude(minutes);
                newOffset += 3;
                // The direction byte is at offset+8; 'W' negates the value and 'E' keeps it, and
                // both are consumed.
                byte longitudeDirection = infoBytes[newOffset];
                if (longitudeDirection == 'W') {
                    setLongitude(longitude * -1.0);
                    ++newOffset;
                } else {
                    if (longitudeDirection == 'E') {
                        // increment offset - we've got a valid longitude!
                        ++newOffset;
                    } else {
                        // With neither letter, a '0' in the last hundredths digit marks an unknown
                        // longitude, which is cleared while the nine bytes are still consumed.
                        if (infoBytes[offset + 7] == '0') {
                            // zeros mean longitude is unknown
                            setLongitude(null);
                            ++newOffset;
                        } else {
                            // reset any parsing of longitude so far
                            newOffset = offset;
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                // invalid longitude; reset the parse
                setLongitude(null);
                newOffset = offset;
            }
        }

        return newOffset;
    }

    private void setAccuracy(PositionAccuracy accuracy){ this.accuracy = accuracy; }

    private void setReportTime(Date reportTime){ this.reportTime = reportTime; }

    private void setCallsign(String callsign){ this.callsign = callsign; }

    /**
     * Parse latitude of a compressed position report.
     */
    private int parseCompressedLatitude(byte[] infoBytes, int offset){
        int newOffset = offset;
        if(infoBytes.length > offset+3){
            // Four bytes, each minus 33, form a base-91 number with the first byte most
            // significant; the largest value, 90 at every place, still fits an int. Fewer than
            // four bytes sets nothing and returns offset.
            double lat = (infoBytes[offset]-33)*91*91*91+(infoBytes[offset+1]-33)*91*91+(infoBytes[offset+2]-33)*91+infoBytes[offset+3]-33;
            // The scale is 380926 units per degree, counting south from 90: "!!!!" gives 0 and
            // thus 90.0, and 34,283,340 gives 0.0.
            lat = 90d - lat/380926d;
            newOffset = offset+4;
            setLatitude(lat);
        }
        return newOffset;
    }

    /**
     * Parse longitude of a compressed position report.
     */
    private int parseCompressedLongitude(byte[] infoBytes, int offset){
        int newOffset = offset;
        if(infoBytes.length > offset+3){
            double lon = (infoBytes[offset]-33)*91*91*91+(infoBytes[offset+1]-33)*91*91+(infoBytes[offset+2]-33)*91+infoBytes[offset+3]-33;
            // The scale is 190463 units per degree, counting east from -180: "!!!!" gives -180.0,
            // and 34,283,340 gives 0.0.
            lon = -180d + lon/190463d;
            newOffset = offset+4;
            setLongitude(lon);
        }
        return newOffset;
    }

    private static void appendSeparator(StringBuilder builder){
        builder.append(", ");
    }

    private void setNmeaSource(NmeaSource source){
        this.nmeaSource = source;
    }

    /**
     * Formats time value.
     * */
    String formatDayHourMinute(){
        // Returns null when no day-hour-minute time was parsed.
        String result = null;

        if (reportTime != null){
            result = DateFormatUtils.formatDate(reportTime, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DAY_HOUR_MINUTE);
        }

        return result;
    }

    /**
     * Parse day-hour-minute or hour-minute-seconds time report
     * */
    int parseTime(byte[] infoBytes, int offset){
        // Picks the parser by the seventh byte: '/' or 'z' means day-hour-minute and 'h' means
        // hour-minute-second. Any other byte, or fewer than seven bytes, returns offset unchanged.
        byte timeType;

        if (infoBytes.length >= offset + 7){
            timeType = infoBytes[offset + 6];
            if (timeType == '/' || timeType == 'z'){
                // day-hour-minute time
                offset = parseDayHourMinute(infoBytes, offset, false);
            } else {
                if (timeType == 'h'){
                    // hour-minute-seconds time
                    offset = parseHmsTime(infoBytes, offset);
                }
            }
        }
        // not a time
        return offset;
    }

    /**
     * Parse day-hour-minute time report
     * */
    int parseDayHourMinute(byte[] infoBytes, int offset, boolean existingTimeOnly){
        // Reads "DDHHMMz" or "DDHHMM/". For example, "092345z" gives day 9 at 23:45 GMT in the
        // current month and year, and returns offset+7.
        int newOffset = offset;
        byte timeType;
        int dayOfMonth;
        int hour;
        int minute;

        // Demands a byte beyond the seven-byte field, so a field that ends the payload is not
        // consumed even when parseTime's own length test passed.
        if (infoBytes.length > offset + 7){
            timeType = infoBytes[offset + 6];
            // With existingTimeOnly set, only the 'z' form is accepted.
            if ((!existingTimeOnly && timeType == '/') || timeType == 'z') {
                // The calendar starts at the current instant, so month and year come from the
                // device clock; seconds and milliseconds are zeroed below.
                Calendar calendar = Calendar.getInstance();
                String timeString = new String(Arrays.copyOfRange(infoBytes, offset, offset+6));
                try {
                    dayOfMonth = Integer.parseInt(timeString.substring(0, 2));
                    hour = Integer.parseInt(timeString.substring(2, 4));
                    minute = Integer.parseInt(timeString.substring(4, 6));

                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // The zone is set after the fields and before getTime, so the fields are read
                    // in GMT for 'z' and in the device's default zone for '/'.
                    if (timeType == 'z'){
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
                    } else {
                        calendar.setTimeZone(TimeZone.getDefault());
                    }
                    setReportTime(calendar.getTime());
                    // The empty catch below leaves newOffset and reportTime unchanged when a digit
                    // pair is not numeric.
                    newOffset += 7;
                } catch (NumberFormatException ex){}
            }
        }

        return newOffset;
    }

    String formatUtcDate(){
        return DateFormatUtils.formatDate(dateUtc, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE);
    }

    /**
     * Returns null when no hour-minute-second time was parsed.
     */
    String formatUtcTime(){
        String result = null;

        if (timeUtc != null){
            result = DateFormatUtils.formatDate(timeUtc, DateFormatUtils.DateFormatPattern.FORMAT_UTC_TIME);
        }

        return result;
    }

    String formatUtcTimeValue(){
        return DateFormatUtils.formatDate(timeUtc, DateFormatUtils.DateFormatPattern.FORMAT_UTC_TIME);
    }

    /**
     * Accepts only lengths 4 and 6: two letters 'A'–'R', two digits, and for length 6 two more
     * letters 'A'–'X' in either case. For example, "JN58td" is stored and offset+6 is returned,
     * while any failed check returns offset. Bytes are read without a length check, so the caller
     * must ensure they exist.
     */
    int parseCallsign(byte[] infoBytes, int offset, int callsignLength){
        int newOffset = offset;

        if (callsignLength == 4 || callsignLength == 6) {
            if (infoBytes[offset] < 'A' || infoBytes[offset] > 'R' || infoBytes[offset + 1] < 'A' || infoBytes[offset + 1] > 'R' || infoBytes[offset + 2] < '0' || infoBytes[offset + 2] > '9' || infoBytes[offset + 3] < '0' || infoBytes[offset + 3] > '9'){
                // invalid characters
                return newOffset;
            }
            if (callsignLength == 6){
                // check a suffix
                if ((infoBytes[offset + 4] < 'A' || infoBytes[offset + 4] > 'X') && (infoBytes[offset + 4] < 'a' || infoBytes[offset + 4] > 'x') || (infoBytes[offset + 5] < 'A' || infoBytes[offset + 5] > 'X') && (infoBytes[offset + 5] < 'a' || infoBytes[offset + 5] > 'x')){
                    return newOffset;
                }
            }
            // The bytes are stored as they are, keeping letter case.
            setCallsign(new String(Arrays.copyOfRange(infoBytes, offset, offset + callsignLength)));
            newOffset += callsignLength;
        }

        return newOffset;
    }

    /**
     * The layout is symbol table, four latitude bytes, four longitude bytes and symbol code; full
     * success returns offset+10.
     */
    int parseCompressedPosition(byte[] infoBytes, int offset){
        int newOffset = offset+1;
        int tmpOffset;

        // Reads the byte at offset without a bounds check and always consumes it, so a failed
        // latitude still returns offset+1.
        setSymbolTable(infoBytes[offset]);
        tmpOffset = parseCompressedLatitude(infoBytes,newOffset);
        if (tmpOffset > newOffset){
            newOffset = tmpOffset;
            tmpOffset = parseCompressedLongitude(infoBytes,newOffset);
            // The symbol code must follow the longitude; if the payload ends there, the longitude
            // stays set but the returned offset stops after the latitude.
            if (tmpOffset >newOffset && tmpOffset < infoBytes.length){
                newOffset = tmpOffset;
                ++newOffset;
                setSymbolCode(infoBytes[tmpOffset]);
            }
        }
        return newOffset;
    }

    /**
     * Subtracts 33, then bit 5 gives the fix status, bits 3–4 the NMEA source and bits 0–2 the
     * device. For example, '[' (91) leaves 58 = 0b111010: current fix, source 3 (RMC), device 2
     * (SOFTWARE).
     */
    void decodeCompressionType(byte b) {
        b-=33;
        byte zbyte = (byte) (b & 0xff);

        byte source = (byte) (zbyte >> 3 & 3);
        byte device = (byte) (zbyte & 7);
        if ((((byte) (zbyte >> 5 & 1)) == 0)){
            gpsStatus = GpsStatus.GPS_FIX_OLD_LAST;
        } else {
            gpsStatus = GpsStatus.GPS_CURRENT;
        }
        switch (source){
            case 1:
                setNmeaSource(NmeaSource.NMEA_SOURCE_GLL);
                break;
            case 2:
                setNmeaSource(NmeaSource.NMEA_SOURCE_GGA);
                break;
            case 3:
                setNmeaSource(NmeaSource.NMEA_SOURCE_RMC);
                break;
            default:
                setNmeaSource(NmeaSource.NMEA_SOURCE_OTHER);
        }
        // Device 3 is not listed and ends in UNDEFINED, like any other unmatched value.
        switch (device){
            case 0:
                deviceType = DeviceType.COMPRESSED;
                break;
            case 1:
                deviceType = DeviceType.TNC_BTEXT;
                break;
            case 2:
                deviceType = DeviceType.SOFTWARE;
                break;
            case 4:
                deviceType = DeviceType.KPC3;
                break;
            case 5:
                deviceType = DeviceType.PICO;
                break;
            case 6:
                deviceType = DeviceType.OTHER;
                break;
            case 7:
                deviceType = DeviceType.DIGIPEATER;
                break;
            default:
                deviceType = DeviceType.UNDEFINED;
        }
    }

    /**
     * Parse a 4 or 6 character locator followed by symbol table, symbol code and a space.
     * @param infoBytes
     * @param offset
     */
    int parseCourseSpeed(byte[] infoBytes, int offset) {
        // One layout is four locator characters, symbol table, symbol code and space, returning
        // offset+7. The other is six characters, table, code and space, returning offset+9. A
        // rejected locator returns offset.
        int newOffset = offset;
        if (infoBytes.length > offset + 6) {
            // A non-space at offset+6 rules out the four-character form, so the six-character form
            // is tried.
            if (infoBytes[offset + 6] != ' ') {
                // check for the 6 character form
                if (infoBytes.length > offset + 8) {
                    if (infoBytes[offset + 8] != ' ') {
                        return newOffset;
                    } else {
                        // 6 characters with sym table and symbol code
                        setSymbolTable(infoBytes[offset + 6]);
                        setSymbolCode(infoBytes[offset + 7]);
                        // The symbol bytes were stored before this check, so they stay set even
                        // when the locator is rejected.
                        newOffset = parseCallsign(infoBytes, offset, 6);
                        if (newOffset > offset) {
                            return offset + 9;
                        }
                    }
                } else {
                    return newOffset;
                }
            } else {
                // 4 characters with sym table and symbol code
                setSymbolTable(infoBytes[offset + 4]);
                setSymbolCode(infoBytes[offset + 5]);
                newOffset = parseCallsign(infoBytes, offset, 4);
                if (newOffset > offset) {
                    return offset + 7;
                }
            }
        }
        return newOffset;
    }

    /**
     * Maps '9' to 1, and each lower digit doubles that up to '3' giving 64; then '2' gives 120 and
     * '1' gives 240. Any other byte clears range to null.
     */
    void setRange(byte rangeIndicator){
        switch (rangeIndicator){
            case '9':
                range = 1;
                break;
            case '8':
                range = 2;
                break;
            case '7':
                range = 4;
                break;
            case '6':
                range = 8;
                break;
            case '5':
                range = 16;
                break;
            case '4':
                range = 32;
                break;
            case '3':
                range = 64;
                break;
            case '2':
                range = 120;
                break;
            case '1':
                range = 240;
                break;
            default:
                range = null;
        }
    }

    /**
     * Parse the position part (latitude and longitude) of a position report.
     * @param infoBytes
     * @param offset
     * @return new value of offset
     */
    int parsePosition(byte[] infoBytes, int offset) {
        // Expects latitude, symbol table byte, longitude, symbol code. For example,
        // "4903.50N/07201.75W-" yields 49.058333 and -72.029167, table '/' and code '-', and
        // returns offset+19.
        int newOffset = offset;

        newOffset = parseLatitude(infoBytes, newOffset);
        if (newOffset > offset && newOffset < infoBytes.length) {
            // save the symbol table, then parse longitude
            ++newOffset;
            // The byte after the latitude is taken as the symbol table even if the longitude then
            // fails, which leaves the result at offset+9.
            setSymbolTable(infoBytes[newOffset - 1]);
            offset = parseLongitude(infoBytes, newOffset);
            if (offset > newOffset && offset < infoBytes.length) {
                // save the symbol code
                newOffset = offset + 1;
                setSymbolCode(infoBytes[newOffset - 1]);
            }
        }
        // An exact 0,0 position counts as no position.
        if (longitude != null && latitude != null && longitude.equals(0d) && latitude.equals(0d)) {
            setLongitude(null);
            setLatitude(null);
        }

        return newOffset;
    }

    void setMagneticDeclination(Float magneticDeclination) {
        this.magneticDeclination = magneticDeclination;
    }

    void setSpeed(Integer speed){
        this.speed = speed;
    }

    void setCourse(Integer course){this.course = course;}

    /**
     * Null unless both coordinates are known.
     */
    String formatPosition(Context context) {
        String result = null;

        if (latitude != null && longitude != null) {
            result = CoordinateUtils.formatCoordinates(latitude, longitude, accuracy, context);
        }

        return result;
    }

    /**
     * A null calendar keeps the previous dateUtc; setTimeUtc behaves the same way.
     */
    void setDateUtc(Calendar calendar){
        if(calendar != null){
            this.dateUtc = calendar.getTime();
        }
    }

    void setLatitude(Double latitude){
        this.latitude = latitude;
    }

    void setHasContent(boolean hasContent){
        this.hasContent = hasContent;
    }

    void setLongitude(Double longitude){
        this.longitude = longitude;
    }

    /**
     * Non-printable characters are escaped; a null argument keeps the previous comment.
     */
    void setComment(String comment){
        if(comment!=null){
            this.comment = CoordinateUtils.escapeNonPrintable(comment);
        }
    }

    void adjustCalendar(int field, int value){
        calendar.add(field,value);
    }

    /**
     * Converts raw bytes to printable text; a null array keeps the previous comment.
     */
    void setCommentBytes(byte[] bytes){
        if(bytes!=null){
            comment = CoordinateUtils.bytesToPrintableString(bytes);
        }
    }

    /**
     * Null or empty fields are skipped without a separator, so "A", "" and "B" give "A, B".
     * hasContent belongs to this packet, not to the builder, so text already in the builder gets
     * no separator before this packet's first field.
     */
    void appendField(StringBuilder builder, String field) {
        if (field != null && !field.isEmpty()) {
            if (hasContent) {
                appendSeparator(builder);
            }
            builder.append(field);
            setHasContent(true);
        }
    }

    PositionAccuracy getAccuracy() {
        return accuracy;
    }

    void setPrecision(Integer precision){this.precision = precision;}

    /**
     * Appends only when all four values are present; altitude is converted from feet to meters
     * before formatting.
     */
    void appendWeather(StringBuilder currentResult, Context context, Integer myCourse, Long myAltitude, Integer mySpeed, Directivity myStation){
        if (myCourse == null || myAltitude == null || mySpeed == null || myStation == null ){
            // missing data; nothing to append
        } else {
            appendField(currentResult, context.getString(R.string.weather_station,
                    myCourse,
                            CoordinateUtils.feetToMeters(myAltitude),
                            mySpeed,
                            DirectivityUtil.directivityName(myStation, context)));
        }
    }

    /**
     * Uses the same four presence checks as appendWeather and adds radiusInMiles converted to
     * kilometers.
     */
    void appendWeatherGust(StringBuilder currentResult, Context context, Integer myCourse, Long myAltitude, Integer mySpeed, Directivity myStation, Integer radiusInMiles){
        if (myCourse == null || myAltitude == null || mySpeed == null || myStation == null ){
            // missing data; nothing to append
        } else {
            appendField(currentResult, context.getString(R.string.weather_station_with_gust,
                    myCourse,
                    CoordinateUtils.feetToMeters(myAltitude),
                    mySpeed,
                    DirectivityUtil.directivityName(myStation, context),
                    CoordinateUtils.milesToKilometers(radiusInMiles)));
        }
    }

    /**
     * Skipped when radiusInMiles is null.
     */
    void appendTemperature(StringBuilder currentResult, Context context, Integer radiusInMiles){
        if (radiusInMiles != null){
            appendField(currentResult, context.getString(R.string.weather_temperature, CoordinateUtils.milesToKilometers(radiusInMiles)));
        }
    }

    Float getMagneticDeclination() {
        return magneticDeclination;
    }

    void setAltitude(Integer altitude) { this.altitude = altitude; }

     /**
      * Needs both values; the radius is converted from nautical miles to kilometers.
      */
     void appendHumidity(StringBuilder currentResult, Context context, Integer radiusInNauticalMiles, Integer humidity){
        if (radiusInNauticalMiles != null && humidity != null){
            appendField(currentResult, context.getString(R.string.weather_humidity, CoordinateUtils.nauticalMilesToKilometers(radiusInNauticalMiles), humidity));
        }
    }

    Integer getCourse() { return course; }

    void setSymbolCode(byte symbolCode){ this.symbolCode = symbolCode; }

    Double getLatitude() { return latitude; }

    void setSymbolTable(byte symbolTable){this.symbolTable = symbolTable;}

    Double getLongitude() { return longitude; }

    void setTimeUtc(Calendar calendar) {
        if(calendar != null){
            this.timeUtc = calendar.getTime();
        }
    }

    String getCallsign() { return callsign; }

    String getComment() { return comment; }

    NmeaSource getNmeaSource() { return nmeaSource; }

    Integer getPrecision() { return precision; }

    Integer getAltitude() { return altitude; }

    byte getSymbolCode() { return symbolCode; }

    byte getSymbolTable() { return symbolTable; }

    void clearComment() { this.comment = null; }
}
