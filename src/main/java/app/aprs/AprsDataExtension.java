/*
 * Decodes one optional seven-byte APRS data extension from an info field and later passes the
 * decoded values to an AprsPacket for display. parseExtension tries the wind, PHG, RNG and DFS
 * forms in that order at the same offset and stops at the first form that consumes bytes. Results
 * are kept in the instance's fields. A form leaves the fields it does not touch at their earlier
 * value, which is null on a new instance.
 */
package app.aprs;

import android.content.Context;

import java.util.Arrays;

public class AprsDataExtension extends AprsExtension {

    private Integer windDirection = null;
    private Integer windSpeed = null;
    private Directivity directivity = null;
    private Integer power = null;
    /**
     * Set by both PHG and DFS parsing to ten times two raised to the range digit, e.g. digit 3
     * gives 80.
     */
    private Long baseRange = null;
    private Integer strength = null;
    private Integer height = null;
    private Integer range = null;

    AprsDataExtension() { }

    /**
     * Reads a DDD/SSS wind field: three direction digits, a slash, then three speed digits.
     * Returns start+7 whenever the slash is in place, even if the digits fail to parse and both
     * values end up null.
     */
    private int parseWind(byte[] info, int start) {
        int infoLength = info.length;
        if (infoLength < start+7 || info[start+3] != '/') return start;
        try {
            windDirection = Integer.parseInt(new String(Arrays.copyOfRange(info, start, start+3)));
            windSpeed = Integer.parseInt(new String(Arrays.copyOfRange(info, start+4, start+7)));
            // 000/000 is treated as no wind data, and 360 is folded to 0 so north has a single
            // value.
            if ((windDirection == 0) && (windSpeed == 0)) {
                windDirection = null;
                windSpeed = null;
            } else if (windDirection == 360) windDirection = 0;
        } catch (NumberFormatException e) {
            windDirection = null;
            windSpeed = null;
        }
        return start+7;
    }

    // Parses a "DFS" extension followed by four single-digit codes
    private int parseDfs(byte[] info, int start) {
        int infoLength = info.length;
        if (infoLength >= (start+7) && info[start] == 'D' && info[start+1] == 'F' && info[start+2] == 'S') {
            // Each code is its digit's value. For example, DFS2360 gives strength 2, base range
            // 2^3*10 = 80, height 6 and directivity DIRECTIVITY_OMNI.
            strength = (int) info[start + 3] - '0';
            baseRange = Math.round(Math.pow(2, (int) info[start + 4] - '0')) * 10;
            height = (int) info[start + 5] - '0';
            directivity = DirectivityUtil.directivityFromCode(info[start + 6]);
            return start + 7;
        } else return start;
    }

    private int parsePhg(byte[] info, int start) {
        int infoLength = info.length;
        if (infoLength >= (start+7) && info[start] == 'P' && info[start+1] == 'H' && info[start+2] == 'G') {
            // The power digit is squared. For example, PHG5132 gives power 25, base range 20 and
            // height digit 3.
            power = ((int) info[start + 3] - '0') * ((int) info[start + 3] - '0');
            baseRange = Math.round(Math.pow(2, (int) info[start + 4] - '0')) * 10;
            height = (int) info[start + 5] - '0';
            // With the PHG5132 values, sqrt(2*20*sqrt(0.1*25*0.5*10^0.3)) is about sqrt(63.2),
            // which rounds to a range of 8.
            range = (int) Math.round(Math.sqrt(2 * baseRange * Math.sqrt(0.1 * power * (0.5 * Math.pow(10, height / 10.0)))));
            directivity = DirectivityUtil.directivityFromCode(info[start + 6]);
            return start + 7;
        } else return start;
    }

    private int parseRng(byte[] info, int start) {
        int infoLength = info.length;
        // Accepts RNG followed by four digits, e.g. RNG0050 sets range 50. Unlike the wind form,
        // non-numeric digits return start unconsumed, so parseExtension goes on to try DFS.
        if (infoLength < (start+7) || info[start] != 'R' || info[start+1] != 'N' || info[start+2] != 'G') return start;
        try {
            range = Integer.parseInt(new String(Arrays.copyOfRange(info, start+3, start+7)));
        } catch (NumberFormatException e) {
            range = null;
            return start;
        }
        return start+7;
    }

    /**
     * Passes the decoded values, null where unset, to four AprsPacket append methods, which do the
     * formatting.
     */
    public void describe(AprsPacket report, StringBuilder sb, Context context) {
        report.appendHumidity(sb, context, windSpeed, windDirection);
        report.appendTemperature(sb, context, range);
        report.appendWeatherGust(sb, context, power, baseRange, height, directivity, range);
        report.appendWeather(sb, context, strength, baseRange, height, directivity);
    }

    int parseExtension(byte[] info, int start) {
        // Check to see if we have a valid data extension...
        int result = parseWind(info, start);
        // A form that does not match returns start unchanged, and that is what moves the chain on.
        // Only one form is decoded per call, and a result equal to start tells the caller there
        // was no extension.
        if (result == start) result = parsePhg(info, start);
        if (result == start) result = parseRng(info, start);
        if (result == start) result = parseDfs(info, start);
        return result;
    }

}
