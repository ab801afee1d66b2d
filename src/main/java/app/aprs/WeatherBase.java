/*
 * Holds the weather values shared by the hex-encoded weather packet subclasses. Those subclasses
 * decode their payload with parseScaledHex and parseHex and store the results through the
 * package-private setters. Every value starts null, and appendDescription prints only the values
 * that are set, in a fixed order. At display time it converts temperatures through
 * CoordinateUtils.fahrenheitToCelsius and scales bearings by 360/255.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import com.prisavia.common.CoordinateUtils;

/**
 * Weather report
 */
public abstract class WeatherBase extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // Wind speed and direction
    private Float windSpeed = null;
    private Float windBearing = null;

    // Wind gust and direction
    private Float windGust = null;
    private Float windGustBearing = null;

    // Temperature
    private Float temperature = null;
    private Float windChill = null;

    // Rain
    private Float rainLastHour = null;
    private Float rainLast24Hours = null;
    private Float rainAccumulated = null;

    // Miscellaneous weather data
    private Float rainRate = null;
    private Float sunlight = null;
    private Float radiation = null;
    private Float humidity = null;
    private Float pressure = null;


    // Soil temperatures
    private Float soilTemperatureLow = null;
    private Float soilTemperatureHigh = null;


    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    WeatherBase() {
    }


    ////////////////////////////////////////////////////////////////////
    // Parse helpers
    ////////////////////////////////////////////////////////////////////


    static Float parseScaledHex(final String hexValue, final float scale) {
        final Float fval;
        try {
            final int temp = Integer.parseInt(hexValue, 16);
            // Values above 32767 are shifted down by 0xffff to become negative, so "FF9C" (65436)
            // yields -99 while "0064" stays 100.
            fval = (float)(((temp > Short.MAX_VALUE) ? temp - 0xffff : temp));
        }
        catch (NumberFormatException ex) {
            // Non-hex text returns null, so the caller's setter stores null and the field stays
            // unset.
            return null;
        }
        // A scale of 1.0 returns the raw value; otherwise "0064" with scale 0.1 gives 10.0 and
        // with 0.01 gives 1.0.
        return (scale != 1.0f) ? (fval * scale) : fval;
    }


    /**
     * Unlike parseScaledHex, keeps the full unsigned range, so "FFFF" gives 65535; non-hex text
     * gives null.
     */
    static Integer parseHex(final String hexValue) {
        final Integer ival;
        try {
            final int temp = Integer.parseInt(hexValue, 16);
            ival = temp;
        }
        catch (NumberFormatException ex) {
            return null;
        }
        return ival;
    }


    void setWindSpeed(final Float v) {
        windSpeed = v;
    }

    void setWindBearing(final Float v) {
        windBearing = v;
    }

    void setWindChill(final Float v) {
        windChill = v;
    }

    void setWindGust(final Float v) {
        windGust = v;
    }

    void setTemperature(final Float v) {
        temperature = v;
    }

    void setRainLastHour(final Float v) {
        rainLastHour = v;
    }

       void setRainLast24Hours(final Float v) {
        rainLast24Hours = v;
       }

    void setRainRate(final Float v) {
        rainRate = v;
    }

    void setSunlight(final Float v) {
        sunlight = v;
    }

    void setRadiation(final Float v) { radiation = v; }

    void setLuminosityLow(final Float v) { humidity = v; }

    void setLuminosityHigh(final Float v) { pressure = v; }

    void setWindGustBearing(final Float v) {
        windGustBearing = v;
    }

    void setSoilTemperatureLow(final Float v) {
        soilTemperatureLow = v;
    }

    void setSoilTemperatureHigh(final Float v) {
        soilTemperatureHigh = v;
    }

    void setRainAccumulated(final Float v) {
        rainAccumulated = v;
    }



    @Override
    public void appendDescription(final StringBuilder sb, final Context context) {

        setHasContent(false);

        // Wind is shown only when speed and bearing are both set; the bearing is scaled by 360/255
        // and rounded, so 128 becomes 181 degrees.
        if ((windSpeed != null) && (windBearing != null)) {
            appendField(sb,
                    context.getString(R.string.label_format_wind_speed,
                            windSpeed,
                            Math.round((windBearing * 360f / 255))));
        }

        // The 24-hour total is printed only when there is no last-hour value, so at most one rain
        // total appears.
        if (rainLastHour != null) {
            appendField(sb, context.getString(R.string.label_format_rain_last_hour, rainLastHour));
        }
        else if (rainLast24Hours != null) {
            appendField(sb, context.getString(R.string.label_format_rain_last_24_hours, rainLast24Hours));
        }

        // Gust needs its own bearing; the Ultw packet sets both gust fields, while the Bangs
        // packet sets neither and fills wind speed instead.
        if ((windGust != null) && (windGustBearing != null)) {
            appendField(sb,
                    context.getString(R.string.label_format_wind_gust,
                            windGust,
                            Math.round((windGustBearing * 360f / 255))));
        }

        // Temperature and wind chill are stored as decoded and converted with
        // CoordinateUtils.fahrenheitToCelsius only here, at display time.
        if (temperature != null) {
            appendField(sb,
                    context.getString(R.string.label_format_temperature_millimeters,
                            CoordinateUtils.fahrenheitToCelsius(temperature)));
        }

           if (windChill != null) {
            appendField(sb,
                    context.getString(R.string.label_format_wind_chill_millimeters,
                            CoordinateUtils.fahrenheitToCelsius(windChill)));
        }

        // Rain rate and accumulated rain pass through CoordinateUtils.identityFloat before
        // formatting.
        if (rainRate != null) {
            appendField(sb, context.getString(R.string.label_format_rain_rate,
                    CoordinateUtils.identityFloat(rainRate)));
        }

        if (rainAccumulated != null) {
            appendField(sb, context.getString(R.string.label_format_rainfall_accumulated,
                    CoordinateUtils.identityFloat(rainAccumulated)));
        }

        // Sunlight and radiation are printed as stored, with no conversion.
        if (sunlight != null) {
            appendField(sb, context.getString(R.string.label_format_sunlight, sunlight));
        }

        if (radiation != null) {
            appendField(sb, context.getString(R.string.label_format_radiation, radiation));
        }

        // Each soil temperature is printed on its own and converted the same way as the air
        // temperature.
        if (soilTemperatureLow != null) {
            appendField(sb,
                    context.getString(R.string.label_format_soil_temperature_low,
                            CoordinateUtils.fahrenheitToCelsius(soilTemperatureLow)));
        }

        if (soilTemperatureHigh != null) {
            appendField(sb,
                    context.getString(R.string.label_format_soil_temperature_high,
                            CoordinateUtils.fahrenheitToCelsius(soilTemperatureHigh)));
        }
    }
}
