/*
 * Decodes a "!!"-prefixed weather payload of fixed four-hex-digit fields into the WeatherBase
 * values, then applies its day-of-year and minute fields to the packet's calendar.
 */
package app.aprs;

import ax25.Ax25Address2;

import java.util.Calendar;

/**
 * Weather report
 */
public class WeatherPacketBangs extends WeatherBase {

    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    public WeatherPacketBangs() {
    }


    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////


    @Override
    public boolean matches(final byte[] packetData) {
        return ((packetData != null) && (packetData.length > 0) && new String(packetData).startsWith("!!"));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[] packetData) {

        final String raw = new String(packetData);
        // The prefix is stripped only when present, so field offsets count from the first
        // character after "!!".
        final String s = raw.startsWith("!!") ? raw.substring(2) : raw;

        Integer dayOfYear = null;
        Integer minutes = null;

        // 0x28 is 40 characters, exactly the ten mandatory fields of four hex digits; a shorter
        // payload sets nothing, yet parse still returns true.
        if (s.length()>= 0x28) {
            setWindSpeed(parseScaledHex(s.substring(0, 4), 0.1f));
            setWindBearing(parseScaledHex(s.substring(4, 8), 1.0f));
            setSoilTemperatureLow(parseScaledHex(s.substring(8, 12), 0.1f));
            setTemperature(parseScaledHex(s.substring(12, 16), 0.01f));
            setRainRate(parseScaledHex(s.substring(16, 20), 0.1f));
            setSoilTemperatureHigh(parseScaledHex(s.substring(20, 24), 0.1f));
            setSunlight(parseScaledHex(s.substring(24, 28), 0.1f));
            setRadiation(parseScaledHex(s.substring(28, 32), 0.1f));
            dayOfYear = parseHex(s.substring(32, 36));
            minutes = parseHex(s.substring(36, 40));
            // Each optional field is read only when all four of its characters are present: 0x2c
            // (44) adds wind chill and 0x30 (48) adds rain for the last hour.
            if (s.length()>= 0x2c) {
                setWindChill(parseScaledHex(s.substring(40, 44), 0.01f));
                if (s.length()>= 0x30) {
                    setRainLastHour(parseScaledHex(s.substring(44, 48), 0.1f));
                }
            }
        }

        // Apply the reported day of year and minute
        if (dayOfYear != null) {
            // Fields that were not valid hex leave these values null, so the calendar is adjusted
            // only for values that decoded.
            adjustCalendar(Calendar.DAY_OF_YEAR, dayOfYear);
        }

        if (minutes != null) {
            adjustCalendar(Calendar.MINUTE, minutes);
        }

        return true;
    }

}
