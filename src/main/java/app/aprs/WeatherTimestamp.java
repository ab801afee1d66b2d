package app.aprs;

import android.content.Context;

import ax25.Ax25Address2;

import com.prisavia.common.DateFormatUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A weather report with timestamp
 */
public class WeatherTimestamp extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // Timestamp
    private Date timestamp = null;

    private AprsWeatherExtension compressedData = null;


    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    WeatherTimestamp() {
    }


    ////////////////////////////////////////////////////////////////////
    // Parse functions -- these have instance data and need to be local
    ////////////////////////////////////////////////////////////////////

    private int parseTimestamp(final byte[] packetData, int packetIndex) {

        // Parse the MMDDHHMM timestamp

        if (packetData.length > packetIndex + 8) {

            Calendar calendar = Calendar.getInstance();

            // Create a string representing the timestamp
            String timestring = new String(Arrays.copyOfRange(packetData, packetIndex, packetIndex+8));

            // Read the date elements individually if we can
            try {
                // The timestamp is in GMT; months are 1-based in the packet
                calendar.set(Calendar.MONTH,Integer.parseInt(timestring.substring(0, 2)) - 1);
                calendar.set(Calendar.DATE,Integer.parseInt(timestring.substring(2, 4)));
                calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(timestring.substring(4, 6)));
                calendar.set(Calendar.MINUTE,Integer.parseInt(timestring.substring(6, 8)));

                // Clear the seconds and milliseconds
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);

                calendar.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));

                // Fill in the timestamp field
                timestamp = calendar.getTime();

                packetIndex += 8;
            }
            catch (NumberFormatException ex) {
                timestamp = null;   // malformed time error
            }

        }

        return packetIndex;
    }


    @Override
    protected void reset() {
        super.reset();
        timestamp = null;
        compressedData = null;
    }


    @Override
    public void appendDescription(final StringBuilder s, final Context context) {


        if (timestamp != null) {
            appendField(s, DateFormatUtils.formatDate(timestamp, DateFormatUtils.DateFormatPattern.FORMAT_UTC_MONTH_DAY_HOUR_MINUTE));
        }

        if (compressedData != null) {
            compressedData.describe(this, s, context);
        }
    }


    @Override
    public boolean matches(final byte[] packetData) {
        return ((packetData != null) && (packetData.length >= 1) && (packetData[0] == '_'));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[]  packetData) {

        // Parse the timestamp
        int packetIndex = parseTimestamp(packetData, 1);

        // Parse the weather if we have it
        if (packetIndex > 1) {
            compressedData = new AprsWeatherExtension();
            compressedData.parseWeatherHeader(packetData, packetIndex);
        }

        return true;
    }

}
