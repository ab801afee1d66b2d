/*
 * Decodes the weather part of an APRS info field into per-field values and formats them for
 * display. Entry points are parseWindFixed, parseWeatherHeader and parseWeatherData. The last two
 * search the bytes for letter-tagged fields (g, t, r, p, P, h, b, L, l, s, #) from a start offset,
 * each field on its own, and record in lastIndex how far the found fields reach.
 * parseSoftwareAndUnit then reads an optional trailing software letter and unit code from beyond
 * that point, so lastIndex must be set first. All results live in instance fields, and describe
 * turns the non-null ones into text with unit conversions.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import com.prisavia.common.CoordinateUtils;

import java.util.Arrays;

public class AprsWeatherExtension extends AprsExtension {
    private int lastIndex = 0; // end index of the last parsed weather field
    private Integer windDirection = null;
    private Integer windSpeed = null;
    private Integer windSpeedAlt = null; // wind speed from the 's' field of the weather header
    private Integer windGust = null;
    private Integer temperature = null;
    private Integer rainLastHour = null;
    private Integer rainLast24h = null;
    private Integer rainSinceMidnight = null;
    private Integer humidity = null;
    private Integer pressure = null;
    private Integer luminosity = null;
    private Integer snowfall = null;
    private Integer rainCount = null;
    private SoftwareType softwareType = null;
    private String softwareCode = null;
    private WeatherUnitType weatherUnitType = null;
    private String weatherUnitCode = null;

    AprsWeatherExtension() { }

    /**
     * Software letter found by parseSoftwareAndUnit, with CUSTOM covering any other byte.
     */
    private enum SoftwareType { SOFTWARE_APRS_DOS, SOFTWARE_APRS_MAC, SOFTWARE_APRS_POCKET, SOFTWARE_APRS_SA,
            SOFTWARE_APRS_WIN, SOFTWARE_APRS_X, SOFTWARE_APRS_CUSTOM }

    /**
     * Known unit codes of two to four characters, with CUSTOM covering any other code of that
     * length.
     */
    private enum WeatherUnitType { WEATHER_UNIT_TYPE_DAVIS, WEATHER_UNIT_TYPE_HEATHKIT, WEATHER_UNIT_TYPE_PIC,
            WEATHER_UNIT_TYPE_RADIO_SHACK, WEATHER_UNIT_TYPE_ULTIMETER_ORIGINAL_AUTO,
            WEATHER_UNIT_TYPE_ULTIMETER_ORIGINAL_REMOTE, WEATHER_UNIT_TYPE_ULTIMETER_500_2000,
            WEATHER_UNIT_TYPE_ULTIMETER_REMOTE_LOGGER, WEATHER_UNIT_TYPE_ULTIMETER_500,
            WEATHER_UNIT_TYPE_ULTIMETER_REMOTE_PACKET, WEATHER_UNIT_TYPE_CUSTOM }

    @SuppressWarnings("StringConcatenationInLoop")
    private static Integer parseIntField(byte[] info, int startIndex, int endIndex) {
        // Parses the bytes from startIndex up to endIndex as one decimal integer on the loop's
        // first pass. For example, 077 gives 77 and -05 gives -5. An empty range or text such as
        // 07. gives null.
        String numStr = "";
        int index = startIndex;
        while (index < endIndex) {
            byte b = info[index++];
            if ((b != ' ') || (b != '.')) {
                numStr += new String(Arrays.copyOfRange(info, startIndex, endIndex));
                try {
                    return Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first byte equal to weatherField at or after startIndex that still has fieldLen
     * bytes after it, and parses those bytes. For example, searching h45b10132 from 0 for h with
     * length 2 returns 45 and raises lastIndex to at least 3. An absent field returns null and
     * leaves lastIndex alone.
     */
    private Integer parseWeatherField(byte[] info, int startIndex, byte weatherField, int fieldLen) {
        Integer value;
        int infoLength = info.length;
        int index = startIndex;
        // This bound keeps index+1+fieldLen within the array. For example, length 10 with fieldLen
        // 3 ends the search at index 6, whose field ends at 10.
        while (index < infoLength-fieldLen) {
            if (info[index] == weatherField) {
                try {
                    value = parseIntField(info, index + 1, index + 1 + fieldLen);
                } catch (NumberFormatException e) {
                    value = null;
                }
                // Here lastIndex only grows, so after all searches it marks the end of the
                // furthest field found.
                if ((index + 1 + fieldLen) > lastIndex) lastIndex = index + 1 + fieldLen;
                return value;
            }
            index++;
        }
        return null;
    }

    int parseWeatherData(byte[] info, int start) {
        // Each field is searched from start on its own, so field order in the packet does not
        // matter, and absent fields are set to null. The method returns info.length, so the caller
        // treats the rest of the info as consumed.
        windGust = parseWeatherField(info, start, (byte) 'g', 3);
        temperature = parseWeatherField(info, start, (byte) 't', 3);
        rainLastHour = parseWeatherField(info, start, (byte) 'r', 3);
        rainLast24h = parseWeatherField(info, start, (byte) 'p', 3);
        rainSinceMidnight = parseWeatherField(info, start, (byte) 'P', 3);
        humidity = parseWeatherField(info, start, (byte) 'h', 2);
        pressure = parseWeatherField(info, start, (byte) 'b', 5);
        luminosity = parseWeatherField(info, start, (byte) 'L', 3);
        // This second search overwrites the 'L' result only when an 'l' field is present.
        Integer luminosityHigh = parseWeatherField(info, start, (byte) 'l', 4);
        if (luminosityHigh != null) luminosity = luminosityHigh;
        snowfall = parseWeatherField(info, start, (byte) 's', 3);
        rainCount = parseWeatherField(info, start, (byte) '#', 3);

        // parse the optional software and weather unit codes
        parseSoftwareAndUnit(info, start);

        // a humidity of 00 means 100%
        if ((humidity != null) && (humidity == 0)) humidity = 100;
        return info.length;
    }

    // Parses the weather fields that follow the gust and temperature of a weather header
    private int parseRemainingWeatherData(byte[] info, int start) {
        // These are the same searches as parseWeatherData without gust and temperature. Starting
        // at the header's end keeps the header's s speed field from being read as snowfall.
        rainLastHour = parseWeatherField(info, start, (byte) 'r', 3);
        rainLast24h = parseWeatherField(info, start, (byte) 'p', 3);
        rainSinceMidnight = parseWeatherField(info, start, (byte) 'P', 3);
        humidity = parseWeatherField(info, start, (byte) 'h', 2);
        pressure = parseWeatherField(info, start, (byte) 'b', 5);
        luminosity = parseWeatherField(info, start, (byte) 'L', 3);
        Integer luminosityHigh = parseWeatherField(info, start, (byte) 'l', 4);
        if (luminosityHigh != null) luminosity = luminosityHigh;
        snowfall = parseWeatherField(info, start, (byte) 's', 3);
        rainCount = parseWeatherField(info, start, (byte) '#', 3);

        // parse the optional software and weather unit codes
        parseSoftwareAndUnit(info, start);

        // a humidity of 00 means 100%
        if ((humidity != null) && (humidity == 0)) humidity = 100;
        return info.length;
    }

    int parseWeatherHeader(byte[] info, int start) {
        int infoLength = info.length;
        // Needs a fixed 16-byte header cDDDsSSSgGGGtTTT plus at least one more byte. For example,
        // c220s004g005t077 gives direction 220, header speed 4, gust 5 and temperature 77. Any
        // mismatch returns start, so nothing is consumed.
        if ((infoLength <= (start + 16)) || (info[start] != 'c') || (info[start + 4] != 's') || (info[start + 8] != 'g') ||
                (info[start + 12] != 't')) return start;
        windDirection = parseIntField(info, start + 1, start + 4);
        windSpeedAlt = parseIntField(info, start + 5, start + 8);
        windGust = parseIntField(info, start + 9, start + 12);
        temperature = parseIntField(info, start + 13, start + 16);
        // Setting lastIndex here limits the later searches and the software-code scan to bytes
        // after the header.
        lastIndex = start + 16;
        return parseRemainingWeatherData(info, lastIndex);
    }

    int parseWindFixed(byte[] info, int start) {
        int infoLength = info.length;
        // Uses the same DDD/SSS rule as the data extension's wind field: 000/000 clears both
        // values, 360 becomes 0, and start+7 is returned even when the digits are not numeric.
        if (infoLength < (start+7) || info[start+3] != '/') return start;
        try {
            windDirection = Integer.parseInt(new String(Arrays.copyOfRange(info, start, start+3)));
            windSpeed = Integer.parseInt(new String(Arrays.copyOfRange(info, start+4, start+7)));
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

    /**
     * Scans at most the last five bytes and never anything before lastIndex. Each byte is tried as
     * a one-letter software code, with the rest as the unit code. Later positions overwrite
     * earlier results, until a known software letter is followed by a unit code.
     */
    private void parseSoftwareAndUnit(byte[] info, int start) {
        int max = info.length;
        // Keeps the scan to the last five bytes. For example, with 20 bytes and lastIndex 12 the
        // scan starts at 15, while a lastIndex of 17 is kept.
        if (lastIndex < (max-5)) lastIndex = max-5;
        // If fewer than four bytes run from lastIndex to the end, no codes are read and these
        // fields keep their earlier values.
        if (info.length <= lastIndex+3) return; // bail if we don't have enough data
        for (int index=lastIndex; index<max; index++) {
            softwareCode=String.valueOf((char) info[index]);
            switch (info[index]) {
                case 'M':
                    softwareType = SoftwareType.SOFTWARE_APRS_MAC;
                    break;
                case 'P':
                    softwareType = SoftwareType.SOFTWARE_APRS_POCKET;
                    break;
                case 'S':
                    softwareType = SoftwareType.SOFTWARE_APRS_SA;
                    break;
                case 'W':
                    softwareType = SoftwareType.SOFTWARE_APRS_WIN;
                    break;
                case 'X':
                    softwareType = SoftwareType.SOFTWARE_APRS_X;
                    break;
                case 'd':
                    softwareType = SoftwareType.SOFTWARE_APRS_DOS;
                    break;
                default:
                    softwareType = SoftwareType.SOFTWARE_APRS_CUSTOM;
                    softwareCode=String.valueOf((char) info[index]);
                    break;
            }

            if (softwareType != null) {
                if (index == (max-1)) break; // nothing more left to parse
                if (info.length > index+1)
                    weatherUnitCode = new String(Arrays.copyOfRange(info, index+1, max));
                else continue;
                // For example, trailing bytes XDvs give software X and Davis, and the loop stops.
                // For 2XDvs, the custom result from 2 is overwritten at the next position by that
                // same answer.
                if ((weatherUnitCode.length() >= 2) && (weatherUnitCode.length() < 5)) {
                    switch (weatherUnitCode) {
                        case "Dvs":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_DAVIS;
                            break;
                        case "HKT":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_HEATHKIT;
                            break;
                        case "PIC":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_PIC;
                            break;
                        case "RSW":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_RADIO_SHACK;
                            break;
                        case "U2k":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_ULTIMETER_500_2000;
                            break;
                        case "U-II":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_ULTIMETER_ORIGINAL_AUTO;
                            break;
                        case "U2R":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_ULTIMETER_ORIGINAL_REMOTE;
                            break;
                        case "U2kr":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_ULTIMETER_REMOTE_LOGGER;
                            break;
                        case "U5":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_ULTIMETER_500;
                            break;
                        case "Upkm":
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_ULTIMETER_REMOTE_PACKET;
                            break;
                        default:
                            weatherUnitType = WeatherUnitType.WEATHER_UNIT_TYPE_CUSTOM;
                            break;
                    }
                    // A known software letter with a unit code after it is the answer.
                    if (softwareType != SoftwareType.SOFTWARE_APRS_CUSTOM) break;
                } else {
                    softwareType=null;
                    weatherUnitCode=null;
                }
            }
        }
    }

    /**
     * Appends one labelled group per kind of reading and skips any group whose values are all
     * null.
     */
    public void describe(AprsPacket report, StringBuilder sb, Context context) {
        // Wind Speed & Direction
        if ((windDirection != null) || (windSpeed != null) || (windSpeedAlt != null) || (windGust != null)) {
            report.appendField(sb, context.getString(R.string.win_label));
            // Speed from the DDD/SSS field takes precedence over the header's s speed and is
            // converted as nautical miles. The header speed and the gust are converted as miles.
            // Direction is passed unchanged and may be null.
            if (windSpeed != null) {
                sb.append(context.getString(R.string.win_fmt,
                        CoordinateUtils.nauticalMilesToKilometers(windSpeed), windDirection));
                sb.append(" ");
            } else if (windSpeedAlt != null) {
                sb.append(context.getString(R.string.win_fmt,
                        CoordinateUtils.milesToKilometersInt(windSpeedAlt), windDirection));
                sb.append(" ");
            }
            if (windGust != null) {
                sb.append(context.getString(R.string.win_gst, CoordinateUtils.milesToKilometersInt(windGust)));
                sb.append(" ");
            }
        }

        // Rainfall
        if ((rainLastHour != null) || (rainLast24h != null) || (rainSinceMidnight != null) || (rainCount != null)) {
            report.appendField(sb, context.getString(R.string.pcp_label));
            if (rainLastHour != null) {
                sb.append(" ");
                // Rain amounts pass through inchesToMeters; the rain count is shown unconverted.
                sb.append(context.getString(R.string.pcpx_fmt, CoordinateUtils.inchesToMeters(rainLastHour)));
            }
            if (rainLast24h != null) {
                sb.append(" ");
                sb.append(context.getString(R.string.p24h_fmt, CoordinateUtils.inchesToMeters(rainLast24h)));
            }
            if (rainSinceMidnight != null) {
                sb.append(" ");
                sb.append(context.getString(R.string.psm_fmt, CoordinateUtils.inchesToMeters(rainSinceMidnight)));
            }
            if (rainCount != null) {
                sb.append(" ");
                sb.append(context.getString(R.string.rc_fmt, rainCount));
            }
        }

        // Temperature
        if (temperature != null)
            report.appendField(sb, context.getString(R.string.st_temperature,
                    CoordinateUtils.fahrenheitToCelsius(temperature)));

        // Humidity
        if (humidity != null)
            report.appendField(sb, context.getString(R.string.st_humidity, humidity));

        // Barometric pressure
        if (pressure != null) {
            report.appendField(sb, context.getString(R.string.pressure_fmt, CoordinateUtils.multiplyByTen(pressure)));
        }
        // Luminosity
        if (luminosity != null)
            report.appendField(sb, context.getString(R.string.luminosity_fmt, luminosity));

        // Snowfall
        if (snowfall != null)
            report.appendField(sb, context.getString(R.string.snow_fmt, CoordinateUtils.inchesToCentimeters(snowfall)));

        // Software and Weather Unit
        if (softwareType != null) {
            // Software and unit text appear only after parseSoftwareAndUnit has set a software
            // type. The unit line needs both its type and its code.
            if (softwareCode != null)
                report.appendField(sb, context.getString(R.string.software_fmt, softwareCode));
            if (weatherUnitType != null) {
                if (weatherUnitCode != null)
                    report.appendField(sb, context.getString(R.string.unit_fmt, weatherUnitCode));
            }
        }
    }
}
