/*
 * Decodes a status report whose payload begins with '<' by splitting the text after that marker on
 * commas; appendDescription then appends each piece as its own field.
 */
package app.aprs;

import android.content.Context;

import ax25.Ax25Address2;

/**
 * Status report
 */
public class StatusReport extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // Text of this status report.
    private String lines[] = null;

    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    StatusReport() {
    }


    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////

    @Override
    public void appendDescription(final StringBuilder s, final Context context) {

        if (lines != null) {
            for (final String line : lines) {
                appendField(s, line);
            }
        }
    }


    @Override
    public boolean matches(final byte[] packetData) {
        return ((packetData != null) && (packetData.length > 0) && (packetData[0] == '<'));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[]  packetData) {
        // Drops the '<' and splits on commas, which discards trailing empty pieces, so "<a,b,"
        // gives two lines.
        lines = new String(packetData).substring(1).split(",");
        // False only when the text after the marker is nothing but commas; an empty remainder
        // still yields one empty line.
        return (lines.length > 0);
    }

}
