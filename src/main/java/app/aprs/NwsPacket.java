/*
 * Handles weather service payloads that start with ":NWS-" and have ':' at index 10. matches
 * checks that frame, and parse takes the name in bytes 5–9 and the text after byte 10, splitting
 * off a trailing '{' suffix. appendDescription picks the resource with or without that suffix.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;

import java.util.Arrays;

public class NwsPacket extends AprsPacket {
    private String stationId = null;
    private String weatherMessage = null;
    private String suffix = null;

    NwsPacket() {}

    @Override
    public boolean matches(byte[] infoBytes) {
        boolean result = false;

        if (infoBytes != null && infoBytes.length >= 11) {
            if (infoBytes[0] == ':' && infoBytes[1] == 'N' && infoBytes[2] == 'W' && infoBytes[3] == 'S' && infoBytes[4] == '-' && infoBytes[10] == ':') {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean parse(Ax25Address2 sourceAddress, byte[] infoBytes) {
        boolean result = false;

        if (infoBytes.length >= 11) {
            // For example, ":NWS-WARN :Flood{A12" gives station "WARN", message "Flood" and suffix
            // "A12".
            stationId = (new String(Arrays.copyOfRange(infoBytes, 5, 10))).trim();
            result = true;
            int position;
            // NWS message may have a suffix that we want to remove
            weatherMessage = new String(Arrays.copyOfRange(infoBytes, 11, infoBytes.length));
            // Only the last '{' counts; an empty suffix or one longer than five characters leaves
            // the brace and its text in the message.
            position = weatherMessage.lastIndexOf('{');
            // suffix is assigned only when a '{' is found, so a value from an earlier packet stays
            // until reset() clears it.
            if (position != -1 && position < infoBytes.length - 1) {
                // we might have a suffix; check for maximum length
                suffix = weatherMessage.substring(position + 1);
                if (suffix.isEmpty() || suffix.length() > 5) {
                    suffix = null;
                } else {
                    weatherMessage = weatherMessage.substring(0, position);
                }
            }
        }

        return result;
    }

    @Override
    public void appendDescription(StringBuilder result, Context context) {
        if (suffix == null){
            appendField(result, context.getString(R.string.aprs_nws, stationId, weatherMessage));
        } else {
            appendField(result, context.getString(R.string.aprs_nws_with_suffix, suffix, stationId, weatherMessage));
        }
    }

    @Override
    protected void reset() {
        super.reset();
        stationId = null;
        suffix = null;
        weatherMessage = null;
    }
}
