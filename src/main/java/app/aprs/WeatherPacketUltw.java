/*
 * Decodes a "$ULTW" weather payload of fixed four-hex-digit fields into the WeatherBase values,
 * using a field order different from the "!!" format, including wind gust instead of wind speed.
 * It then applies its day-of-year and minute fields to the packet's calendar.
 */
package app.aprs;

import ax25.Ax25Address2;

import java.util.Calendar;

/**
 * Weather report
 */
public class WeatherPacketUltw extends WeatherBase {

    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    public WeatherPacketUltw() {
    }


    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////


    @Override
    public boolean matches(final byte[] packetData) {
        return ((packetData != null) && (packetData.length > 0) && new String(packetData).startsWith("$ULTW"));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[] packetData) {

        // The regex is anchored and escapes '$', so only a leading literal "$ULTW" is removed.
        final String s = new String(packetData).replaceFirst("^\\$ULTW", "");

        Integer dayOfYear = null;
        Integer minutes = null;

        // 0x2c is 44 characters, the eleven mandatory four-digit fields; 0x30 (48) adds wind chill
        // and 0x34 (52) adds the 24-hour rain total.
        if (s.length()>= 0x2c) {
            setWindGust(parseScaledHex(s.substring(0, 4), 0.1f));
            setWindGustBearing(parseScaledHex(s.substring(4, 8), 1.0f));
            setSoilTemperatureLow(parseScaledHex(s.substring(8, 12), 0.1f));
            setTemperature(parseScaledHex(s.substring(12, 16), 0.01f));
            setRainRate(parseScaledHex(s.substring(16, 20), 0.1f));
            setRainAccumulated(parseScaledHex(s.substring(20, 24), 0.1f));
            // The two luminosity fields are kept unscaled, and their setters store them in the
            // humidity and pressure fields.
            setLuminosityLow(parseScaledHex(s.substring(24, 28), 1.0f));
            setLuminosityHigh(parseScaledHex(s.substring(28, 32), 1.0f));
            setSunlight(parseScaledHex(s.substring(32, 36), 0.1f));
            dayOfYear = parseHex(s.substring(36, 40));
            minutes = parseHex(s.substring(40, 44));
            if (s.length()>= 0x30) {
                setWindChill(parseScaledHex(s.substring(44, 48), 0.01f));
                if (s.length()>= 0x34) {
                    setRainLast24Hours(parseScaledHex(s.substring(48, 52), 0.1f));
                }
            }
        }

        // Apply the reported day of year and minute
        if (dayOfYear != null) {
            // Skipped when the field was not valid hex, because parseHex then returns null.
            adjustCalendar(Calendar.DAY_OF_YEAR, dayOfYear);
        }

        if (minutes != null) {
            adjustCalendar(Calendar.MINUTE, minutes);
        }

        return true;
    }

}
