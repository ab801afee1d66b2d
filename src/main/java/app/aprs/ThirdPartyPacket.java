package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.util.Arrays;

/**
 * A third-party packet carrying another station's packet
 */
public class ThirdPartyPacket extends AprsPacket {

    ////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////

    // The parsed packet, if one exists
    private AprsPacket inner = null;

    // We support multiple formats.
    private enum ThirdPartyFormat {
        FORMAT_UNKNOWN, FORMAT_TNC_2, FORMAT_AEA
    }

    // Some misc packets regarding the actual third party packet.
    private ThirdPartyFormat format = ThirdPartyFormat.FORMAT_UNKNOWN;
    private String source = null;        			// originator
    private String path = null;                         // path embedded in the third-party packet
    private String fromField =null;								// TNC-2 format from field
    private String penultimateHop = null;
    private String lastHop = null;

    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    ThirdPartyPacket() {
    }


    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////

    @Override
    protected void reset() {
        super.reset();
        format = ThirdPartyFormat.FORMAT_UNKNOWN;
        source = null;
        path = null;
        fromField = null;
        penultimateHop = null;
        lastHop = null;
    }


    @Override
    public void appendDescription(final StringBuilder s, final Context context) {

        if (inner != null) {
            inner.appendDescription(s, context);
            s.append(" ");     // ensure there is a space separating the descriptions
        }

        appendField(s,
                context.getString(R.string.label_format_to,
                path,
                source,
                penultimateHop,
                lastHop));
    }


    @Override
    public boolean matches(final byte[] packetData) {
        return ((packetData != null) && (packetData.length > 0) && (packetData[0] == '}'));
    }


    @Override
    public boolean parse(final Ax25Address2 source, final byte[]  packetData) {

        // There must be more than the '}' marker
        if (packetData.length > 1) {

            // Convert the APRS packet into a string so it's easier to parse
            final String s = new String(packetData).substring(1);

            // index points to the end of any address fields in the payload text
            int index = s.indexOf("*:");

            // TNC-2 format
            if (index != -1) {
                format = ThirdPartyFormat.FORMAT_TNC_2;
            }

            // AEA format
            if (format == ThirdPartyFormat.FORMAT_UNKNOWN) {
                index = s.indexOf("*>");
                if (index != -1) {
                    format = ThirdPartyFormat.FORMAT_AEA;
                }
            }

            // This is a TNC-2 packet
            if (format == ThirdPartyFormat.FORMAT_TNC_2) {

                final String[] segments = s.substring(0, index).split(",");
                if (segments.length > 2) {

                    // Source>destination field
                    fromField = segments[0];

                    // From callsign and SSID
                    int callStart = fromField.indexOf('>');
                    if (callStart != -1) {
                        this.source = fromField.substring(0, callStart);
                        this.path = fromField.substring(callStart+1);
                    }

                    // Last two path elements
                    penultimateHop = segments[segments.length-2];
                    lastHop = segments[segments.length-1];

                    index += 3;

                }
                else {
                    index = 0;
                }
            }

            // This is an AEA packet
            else if (format == ThirdPartyFormat.FORMAT_AEA) {

                final String[] segments = s.substring(0, index).split(">");
                if (segments.length > 2) {
                    this.source = segments[0];

                    // Last two path elements
                    penultimateHop = segments[segments.length - 1];
                    lastHop = segments[segments.length - 2];
                }

                // Now extract the data payload
                final int terminator = s.indexOf(':', index);
                if (terminator != -1) {
                    path = s.substring(index+2, terminator);
                    index = terminator + 2;
                }
                else {
                    index = 0;
                }
            }
            else {
                index = 0;
            }

            // Interpret any packet data located at the end of the packet
            if (path != null && index > 0) {
                final Ax25Address2 addr = new Ax25Address2();
                String callsign = path;
                byte ssid = 0;

                // Split an optional "-SSID" suffix off the callsign
                int sidx = callsign.indexOf('-');
                if ((sidx != -1) && (++sidx < path.length())) {
                    try {
                        ssid = (byte) Integer.parseInt(path.substring(sidx));
                    }
                    catch (NumberFormatException ignored) {
                    }
                    callsign = callsign.substring(0, sidx - 1);
                }

                addr.set(callsign, ssid);
                inner = AprsPacketParser.findParser(addr, Arrays.copyOfRange(packetData, index, packetData.length));
            }

            return true;
        }

        return false;
    }

}
