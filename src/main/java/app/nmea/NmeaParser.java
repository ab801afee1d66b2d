/*
 * Turns NMEA 0183 text sentences of type GGA, GLL, RMC and VTG into typed values that are held on
 * the instance and read back through getters. parse checks the two-letter talker prefix and the
 * optional checksum. dispatchSentence then picks a per-type method from the three letters after
 * the talker, and that method hands its comma-separated fields to small field parsers that
 * overwrite shared fields. Values persist across calls and mix data from different sentences until
 * a later sentence replaces them or reset clears them. In many field parsers a blank field keeps
 * the old value, while an unparseable one sets it to null.
 */
package app.nmea;

import java.util.Calendar;
import java.util.TimeZone;

public class NmeaParser {

    public static final String[] LINE_ENDINGS = new String[]{"\r\n", "\r\r"};

    /**
     * Talker prefixes accepted when parse is given null instead of its own list.
     */
    private static final String[] TALKER_IDS = new String[]{"GP", "GL", "GA", "BD", "GB", "GN"};

    /**
     * Each field holds the value from the latest sentence that carried it; null means never seen,
     * reset, or rejected because of a bad number or unit.
     */
    private Double speedKnots = null;
    private Double speedKmh = null;
    private Integer fixQuality = null;
    private Double hdop = null;
    private Double altitude = null;
    private Double geoidHeight = null;
    private Double dgpsAge = null;
    private Double magneticVariation = null;
    private Double speedOverGround = null;
    private Double course = null;
    private Double trueCourse = null;
    private Double magneticCourse = null;
    private String dgpsStationId = null;
    /**
     * The three enum fields start as Undefined instead of null and fall back to it on unknown
     * letters.
     */
    private DataStatus status = DataStatus.Undefined;
    private PositioningMode mode = PositioningMode.Undefined;
    private FixType fixType = FixType.Undefined;
    private Double longitude = null;
    private Double latitude = null;
    private Calendar utcTime = null;
    private Calendar date = null;

    public NmeaParser() {
    }

    /**
     * VTG layout: true course with T, magnetic course with M, speed with N, speed with K, then an
     * optional mode letter. Fewer than eight fields returns false and changes nothing.
     */
    private boolean parseVtg(String[] fields) {
        boolean result;
        if (fields.length >= 8) {
            this.parseTrueCourse(fields[0], fields[1]);
            this.parseMagneticCourse(fields[2], fields[3]);
            this.parseSpeedKnots(fields[4], fields[5]);
            this.parseSpeedKmh(fields[6], fields[7]);
            result = true;
            if (fields.length >= 9) {
                this.parseMode(fields[8]);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The value is stored only when the trimmed unit is exactly M (case-sensitive); a wrong unit
     * or a bad number clears it, while a blank value or unit keeps the previous one.
     */
    private void parseMagneticCourse(String value, String unit) {
        if (!value.trim().isEmpty() && !unit.trim().isEmpty()) {
            try {
                this.magneticCourse = Double.parseDouble(value);
                if (!unit.trim().equals("M")) {
                    this.magneticCourse = null;
                }
            } catch (NumberFormatException e) {
                this.magneticCourse = null;
            }
        }

    }

    /**
     * Same rule as parseMagneticCourse, with T as the required unit.
     */
    private void parseTrueCourse(String value, String unit) {
        if (!value.trim().isEmpty() && !unit.trim().isEmpty()) {
            try {
                this.trueCourse = Double.parseDouble(value);
                if (!unit.trim().equals("T")) {
                    this.trueCourse = null;
                }
            } catch (NumberFormatException e) {
                this.trueCourse = null;
            }
        }

    }

    // A two-digit year is placed in the 2000s, else the 1900s, as long as it is not in the future.
    private void parseDate(String value) {
        // Only ddmmyy is accepted; any other length, including empty, clears the date.
        if (value.length() == 6) {
            try {
                // The calendar starts at the current instant, so the hours, minutes and seconds of
                // the stored date are those of the call, not of the sentence.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Fields 5, 2 and 1 are Calendar's DAY_OF_MONTH, MONTH and YEAR; MONTH is
                // zero-based, hence the minus one.
                calendar.set(5, Integer.parseInt(value.substring(0, 2)));
                calendar.set(2, Integer.parseInt(value.substring(2, 4)) - 1);
                int year = Integer.parseInt(value.substring(4, 6));
                int currentYear = calendar.get(1);
                // For yy = 99, 2000 + 99 is later than the current year, so the next step tries
                // 1900 + 99.
                year += 2000;
                if (year <= currentYear) {
                    calendar.set(1, year);
                    this.setDate(calendar);
                    return;
                }

                year = year - 2000 + 1900;
                if (year <= currentYear) {
                    calendar.set(1, year);
                    this.setDate(calendar);
                    return;
                }

                // Reached only when 1900 + yy is still after the current year; it then stores the
                // bare two-digit value as the year.
                if (year - 1900 <= currentYear) {
                    calendar.set(1, year - 1900);
                    this.setDate(calendar);
                    return;
                }

                this.clearDate();
                return;
            } catch (NumberFormatException e) {
                // Non-digit characters clear the date.
                this.clearDate();
                return;
            }
        }

        this.clearDate();
    }

    // Converts a (d)ddmm.mmmm value into decimal degrees.
    private static Double parseDegrees(String value, int degreeDigits) {
        Double result = null;
        int length = value.length();
        // An input shorter than the degree digits, such as an empty field, yields null. Example:
        // "4807.038" with two degree digits is 48 + 7.038 / 60 = 48.1173. Malformed digits throw
        // NumberFormatException to the caller.
        if (length >= degreeDigits) {
            double degrees = Integer.parseInt(value.substring(0, degreeDigits));
            result = degrees;
            // Shorter values keep whole degrees only.
            if (length >= 4) {
                result = degrees + Double.parseDouble(value.substring(degreeDigits, length)) / 60.0D;
            }
        }

        return result;
    }

    /**
     * Both age and station must be non-blank; the station id is kept untrimmed, and a bad age
     * clears both values.
     */
    private void parseDgps(String age, String stationId) {
        if (!age.trim().isEmpty() && !stationId.trim().isEmpty()) {
            try {
                this.dgpsAge = Double.parseDouble(age);
                this.dgpsStationId = stationId;
            } catch (NumberFormatException e) {
                this.dgpsAge = null;
                this.dgpsStationId = null;
            }
        }

    }

    /**
     * Height is kept only with unit M; blank input keeps the previous value and a bad number
     * clears it.
     */
    private void parseGeoidHeight(String value, String unit) {
        if (!value.trim().isEmpty() && !unit.trim().isEmpty()) {
            try {
                this.geoidHeight = Double.parseDouble(value);
                if (!unit.trim().equals("M")) {
                    this.geoidHeight = null;
                }
            } catch (NumberFormatException e) {
                this.geoidHeight = null;
            }
        }

    }

    /**
     * A blank HDOP keeps the previous value; a non-numeric one clears it.
     */
    private void parseHdop(String value) {
        if (!value.trim().isEmpty()) {
            try {
                this.hdop = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                this.hdop = null;
            }
        }

    }

    /**
     * Kept only with unit K; same blank and error handling as the other unit-checked fields.
     */
    private void parseSpeedKmh(String value, String unit) {
        if (!value.trim().isEmpty() && !unit.trim().isEmpty()) {
            try {
                this.speedKmh = Double.parseDouble(value);
                if (!unit.trim().equals("K")) {
                    this.speedKmh = null;
                }
            } catch (NumberFormatException e) {
                this.speedKmh = null;
            }
        }

    }

    /**
     * Kept only with unit N.
     */
    private void parseSpeedKnots(String value, String unit) {
        if (!value.trim().isEmpty() && !unit.trim().isEmpty()) {
            try {
                this.speedKnots = Double.parseDouble(value);
                if (!unit.trim().equals("N")) {
                    this.speedKnots = null;
                }
            } catch (NumberFormatException e) {
                this.speedKnots = null;
            }
        }

    }

    /**
     * The result of parseDegrees is assigned before the hemisphere check, so an empty field sets
     * latitude to null, while a malformed number throws before the assignment and keeps the
     * previous latitude. Example: "4807.038" with "S" gives -48.1173; any hemisphere other than S,
     * even blank, stays positive.
     */
    private void parseLatitude(String value, String hemisphere) {
        try {
            this.latitude = NmeaParser.parseDegrees(value, 2);
            if (this.latitude != null && hemisphere.trim().equalsIgnoreCase("S")) {
                this.latitude *= -1.0D;
            }
        } catch (NumberFormatException e) {
            ;
        }

    }

    /**
     * Uses three degree digits. Example: "01131.000" with "W" gives -(11 + 31 / 60) = -11.5167.
     */
    private void parseLongitude(String value, String hemisphere) {
        try {
            this.longitude = NmeaParser.parseDegrees(value, 3);
            if (this.longitude != null && hemisphere.trim().equalsIgnoreCase("W")) {
                this.longitude *= -1.0D;
            }
        } catch (NumberFormatException e) {
            ;
        }

    }

    /**
     * W, in either case, makes the variation negative; any other non-blank direction leaves it
     * positive.
     */
    private void parseMagneticVariation(String value, String direction) {
        if (!value.trim().isEmpty() && !direction.trim().isEmpty()) {
            try {
                this.magneticVariation = Double.parseDouble(value);
                if (direction.trim().equalsIgnoreCase("W")) {
                    this.magneticVariation *= -1.0D;
                }
            } catch (NumberFormatException e) {
                this.magneticVariation = null;
            }
        }

    }

    /**
     * Altitude is kept only with unit M; a blank value or unit keeps the previous altitude.
     */
    private void parseAltitude(String value, String unit) {
        if (!value.trim().isEmpty() && !unit.trim().isEmpty()) {
            try {
                this.altitude = Double.parseDouble(value);
                if (!unit.trim().equals("M")) {
                    this.altitude = null;
                }
            } catch (NumberFormatException e) {
                this.altitude = null;
            }
        }

    }

    /**
     * Trimmed and case-insensitive; blank or unknown letters set Undefined, so a sentence with an
     * empty mode field overwrites a previous mode.
     */
    private void parseMode(String value) {
        switch (value.trim().toUpperCase()) {
            case "A":
                this.mode = PositioningMode.Autonomous;
                break;
            case "D":
                this.mode = PositioningMode.DifferentialGPS;
                break;
            case "E":
                this.mode = PositioningMode.DeadReckoning;
                break;
            default:
                this.mode = PositioningMode.Undefined;
        }

    }

    /**
     * Matched without trimming, so " 1" falls to Undefined; codes 3, 4 and 5 share NotSupported.
     */
    private void parseFixType(String value) {
        switch (value) {
            case "0":
                this.fixType = FixType.FixNotAvailable;
                break;
            case "1":
                this.fixType = FixType.GPS_StandardPositioningService_Mode;
                break;
            case "2":
                this.fixType = FixType.DifferentialGPS_StandardPositioningService_Mode;
                break;
            case "3":
            case "4":
            case "5":
                this.fixType = FixType.NotSupported;
                break;
            case "6":
                this.fixType = FixType.DeadReckoning;
                break;
            default:
                this.fixType = FixType.Undefined;
        }

    }

    /**
     * Integer only, so "1.0" clears the value; blank keeps the previous one.
     */
    private void parseFixQuality(String value) {
        if (!value.trim().isEmpty()) {
            try {
                this.fixQuality = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                this.fixQuality = null;
            }
        }

    }

    /**
     * Both fields must be non-blank; speed is parsed first, so a bad course clears both, as does a
     * bad speed.
     */
    private void parseSpeedAndCourse(String speed, String courseValue) {
        if (!speed.trim().isEmpty() && !courseValue.trim().isEmpty()) {
            try {
                this.speedOverGround = Double.parseDouble(speed);
                this.course = Double.parseDouble(courseValue);
            } catch (NumberFormatException e) {
                this.speedOverGround = null;
                this.course = null;
            }
        }

    }

    /**
     * A is Valid, V is Invalid, and anything else, including blank, is Undefined.
     */
    private void parseStatus(String value) {
        switch (value.trim().toUpperCase()) {
            case "A":
                this.status = DataStatus.Valid;
                break;
            case "V":
                this.status = DataStatus.Invalid;
                break;
            default:
                this.status = DataStatus.Undefined;
        }

    }

    // Reads hhmmss(.sss) into a UTC calendar.
    private void parseTime(String value) {
        // The calendar starts at the current instant, so its date part and any time fields not
        // present in the value stay those of the call.
        Calendar calendar = Calendar.getInstance();
        int length = value.length();

        try {
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (length >= 2) {
                // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Example:
                // "123519.25" gives 12:35:19, and ".25" times 1000 gives 250 ms; "123519" keeps
                // the milliseconds of the current instant.
                calendar.set(11, Integer.parseInt(value.substring(0, 2)));
                if (length >= 4) {
                    calendar.set(12, Integer.parseInt(value.substring(2, 4)));
                    if (length >= 6) {
                        calendar.set(13, Integer.parseInt(value.substring(4, 6)));
                        if (length >= 8) {
                            calendar.set(14, (int) Math.round(Double.parseDouble(value.substring(6, length)) * 1000.0D));
                        }
                    }
                }
            }

            // Stored only when at least the hour was read; a non-numeric part aborts before this
            // line and keeps the previous time.
            if (length >= 2) {
                this.setUtcTime(calendar);
            }
        } catch (NumberFormatException e) {
            ;
        }

    }

    private void clearDate() {
        this.date = null;
    }

    private void setDate(Calendar date) {
        this.date = date;
    }

    private void setUtcTime(Calendar utcTime) {
        this.utcTime = utcTime;
    }

    // XOR of every character before the '*', compared with the two hex digits after it.
    private static NmeaParser.ChecksumStatus validateChecksum(String sentence) {
        // Missing is the result when the text is under three characters or has no '*'.
        NmeaParser.ChecksumStatus status = NmeaParser.ChecksumStatus.Checksum_missing;
        if (sentence.length() >= 3) {
            int starIndex = sentence.lastIndexOf("*");
            if (starIndex != -1) {
                int length = sentence.length();
                int payloadEnd = length - 3;
                // The last '*' must be third from the end, leaving exactly two hex digits; a '*'
                // anywhere else also counts as missing, and parse then proceeds as if there were
                // no checksum.
                if (starIndex == payloadEnd) {
                    status = NmeaParser.ChecksumStatus.Checksum_invalid;

                    int expected;
                    try {
                        // Non-hex digits after the '*' make the checksum invalid.
                        expected = Integer.parseInt(sentence.substring(length - 2), 16);
                    } catch (NumberFormatException e) {
                        return status;
                    }

                    int checksum = 0;

                    // The XOR runs from index 0, so it covers the talker too. Example: payload
                    // "AB" gives 0x41 ^ 0x42 = 0x03, so "AB*03" is valid.
                    for (int index = 0; index < payloadEnd; ++index) {
                        checksum ^= sentence.charAt(index);
                    }

                    if (checksum == expected) {
                        status = NmeaParser.ChecksumStatus.Checksum_valid;
                    }
                }
            }
        }

        return status;
    }

    /**
     * GGA needs twelve fields: time, latitude with N/S, longitude with E/W, then fields 5 and 6
     * for fixType and fixQuality, HDOP, altitude with unit, and geoid height with unit; DGPS age
     * and station are read only when fourteen fields are present.
     */
    private boolean parseGga(String[] fields) {
        boolean result;
        if (fields.length >= 12) {
            this.parseTime(fields[0]);
            this.parseLatitude(fields[1], fields[2]);
            this.parseLongitude(fields[3], fields[4]);
            this.parseFixType(fields[5]);
            this.parseFixQuality(fields[6]);
            this.parseHdop(fields[7]);
            this.parseAltitude(fields[8], fields[9]);
            this.parseGeoidHeight(fields[10], fields[11]);
            if (fields.length >= 14) {
                this.parseDgps(fields[12], fields[13]);
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * GLL: latitude, longitude, time and status, then an optional mode; fewer than six fields
     * returns false and changes nothing.
     */
    private boolean parseGll(String[] fields) {
        boolean result;
        if (fields.length >= 6) {
            this.parseLatitude(fields[0], fields[1]);
            this.parseLongitude(fields[2], fields[3]);
            this.parseTime(fields[4]);
            this.parseStatus(fields[5]);
            result = true;
            if (fields.length >= 7) {
                this.parseMode(fields[6]);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * RMC: time, status, latitude, longitude, speed and course, ddmmyy date, and magnetic
     * variation with direction, plus an optional mode; it needs eleven fields.
     */
    private boolean parseRmc(String[] fields) {
        boolean result;
        if (fields.length >= 11) {
            this.parseTime(fields[0]);
            this.parseStatus(fields[1]);
            this.parseLatitude(fields[2], fields[3]);
            this.parseLongitude(fields[4], fields[5]);
            this.parseSpeedAndCourse(fields[6], fields[7]);
            this.parseDate(fields[8]);
            this.parseMagneticVariation(fields[9], fields[10]);
            if (fields.length >= 12) {
                this.parseMode(fields[11]);
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean dispatchSentence(String sentence, NmeaParser.ChecksumStatus checksumStatus) {
        boolean result = false;
        // The three characters after the talker give the type, e.g. "GPRMC,..." yields "RMC".
        if (sentence.length() > 5) {
            String type = sentence.substring(2, 5);
            int commaIndex = sentence.indexOf(',');
            if (commaIndex != -1) {
                int end;
                // With a valid checksum the fields stop before the '*'; with a missing one they
                // run to the end of the text.
                if (checksumStatus == NmeaParser.ChecksumStatus.Checksum_valid) {
                    end = sentence.lastIndexOf('*');
                } else {
                    end = sentence.length();
                }

                if (end != -1) {
                    // The -1 limit keeps trailing empty fields, so "a,," splits into three entries
                    // and the field-count checks still see blank trailing fields.
                    String[] fields = sentence.substring(commaIndex + 1, end).split(",", -1);
                    // Unknown types map to -1, match no case below, and leave result false.
                    int sentenceKind = 0;
                    switch (type) {
                        case "GGA":
                            sentenceKind = 0;
                            break;
                        case "GLL":
                            sentenceKind = 1;
                            break;
                        case "RMC":
                            sentenceKind = 2;
                            break;
                        case "VTG":
                            sentenceKind = 3;
                            break;
                        default:
                            sentenceKind = -1;
                    }

                    switch (sentenceKind) {
                        case 0:
                            result = this.parseGga(fields);
                            break;
                        case 1:
                            result = this.parseGll(fields);
                            break;
                        case 2:
                            result = this.parseRmc(fields);
                            break;
                        case 3:
                            result = this.parseVtg(fields);
                            break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Restores the state of a new instance; call it between unrelated streams, since values
     * otherwise carry over from older sentences.
     */
    public void reset() {
        this.speedKnots = null;
        this.speedKmh = null;
        this.fixQuality = null;
        this.hdop = null;
        this.altitude = null;
        this.geoidHeight = null;
        this.dgpsAge = null;
        this.magneticVariation = null;
        this.speedOverGround = null;
        this.course = null;
        this.trueCourse = null;
        this.magneticCourse = null;
        this.dgpsStationId = null;
        this.status = DataStatus.Undefined;
        this.mode = PositioningMode.Undefined;
        this.fixType = FixType.Undefined;
        this.longitude = null;
        this.latitude = null;
        this.utcTime = null;
        this.date = null;
    }

    public Double getDgpsAge() {
        return this.dgpsAge;
    }

    public Double getMagneticCourse() {
        return this.magneticCourse;
    }

    public Double getCourse() {
        return this.course;
    }

    public Double getTrueCourse() {
        return this.trueCourse;
    }

    /**
     * Returns the stored Calendar itself, not a copy; its time of day is from when the date was
     * parsed.
     */
    public Calendar getDate() {
        return this.date;
    }

    public String getDgpsStationId() {
        return this.dgpsStationId;
    }

    public Double getGeoidHeight() {
        return this.geoidHeight;
    }

    public Double getHdop() {
        return this.hdop;
    }

    public Double getSpeedKmh() {
        return this.speedKmh;
    }

    public Double getSpeedKnots() {
        return this.speedKnots;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public Double getMagneticVariation() {
        return this.magneticVariation;
    }

    public Double getAltitude() {
        return this.altitude;
    }

    public PositioningMode getMode() {
        return this.mode;
    }

    public FixType getFixType() {
        return this.fixType;
    }

    public Integer getFixQuality() {
        return this.fixQuality;
    }

    public Double getSpeedOverGround() {
        return this.speedOverGround;
    }

    public DataStatus getStatus() {
        return this.status;
    }

    /**
     * Returns the stored Calendar itself; its date part is the day on which the time was parsed.
     */
    public Calendar getUtcTime() {
        return this.utcTime;
    }

    /**
     * The sentence must start directly with the talker id; a leading character such as '$' makes
     * every comparison fail. A null list means TALKER_IDS. An invalid checksum returns false and
     * changes nothing, while a missing one is tolerated.
     */
    public boolean parse(String sentence, String[] talkerIds) {
        boolean result = false;
        if (sentence.length() > 2) {
            String talker = sentence.substring(0, 2);
            if (talkerIds == null) {
                talkerIds = TALKER_IDS;
            }

            int count = talkerIds.length;

            ChecksumStatus checksumStatus;
            for (int index = 0; index < count; ++index) {
                // Only the first matching talker id is tried, and the loop stops on it either way.
                if (talkerIds[index].equals(talker)) {
                    checksumStatus = NmeaParser.validateChecksum(sentence);
                    ChecksumStatus validStatus = NmeaParser.ChecksumStatus.Checksum_valid;
                    if (checksumStatus != NmeaParser.ChecksumStatus.Checksum_missing && checksumStatus != validStatus) {
                        break;
                    }

                    // True only when the type is known and enough fields were present; errors in
                    // individual fields still return true.
                    result = this.dispatchSentence(sentence, checksumStatus);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Result of validateChecksum; parse rejects only Checksum_invalid.
     */
    public static enum ChecksumStatus {
        Checksum_missing,
        Checksum_valid,
        Checksum_invalid;
    }

    /**
     * Set from the A, D and E mode letters.
     */
    public static enum PositioningMode {
        Undefined,
        Autonomous,
        DifferentialGPS,
        DeadReckoning;
    }

    /**
     * Set from the GGA fix digit by parseFixType.
     */
    public static enum FixType {
        Undefined,
        FixNotAvailable,
        GPS_StandardPositioningService_Mode,
        DifferentialGPS_StandardPositioningService_Mode,
        NotSupported,
        DeadReckoning;
    }

    /**
     * Set from the A and V status letters.
     */
    public static enum DataStatus {
        Undefined,
        Valid,
        Invalid;
    }
}
