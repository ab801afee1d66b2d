/*
 * Builds the login line an APRS-IS client sends first: the user ID, a passcode derived from it,
 * and the client name and version, formatted with the root locale so the number is never
 * localized.
 */
package aprs;

import java.util.Locale;

public abstract class AprsLogin {
    public static String buildLoginLine(String userId, String clientName, String clientVersion) {
        return String.format(Locale.ROOT, "user %s pass %d vers %s %s", userId, computePasscode(userId), clientName, clientVersion);
    }

    /**
     * The ID is cut to nine characters and then at its first dash, so "N0CALL-10" hashes as
     * "N0CALL"; the trimmed, upper-cased result is XOR-folded two characters at a time and masked
     * to 15 bits, giving 0 to 32767.
     */
    private static int computePasscode(String callsign) {
        if (callsign.length() > 9) {
            callsign = callsign.substring(0, 9);
        }
        int dashIndex = callsign.indexOf('-');
        if (dashIndex != -1) {
            callsign = callsign.substring(0, dashIndex);
        }
        callsign = callsign.trim().toUpperCase(Locale.ROOT);

        int hash = 0x73e2;

        for (int i = 0; i < callsign.length(); i += 2) {
            // Characters at even positions go into the high byte, the following one into the low byte.
            hash ^= callsign.charAt(i) << 8;
            if (i + 1 < callsign.length()) {
                hash ^= callsign.charAt(i + 1);
            }
        }

        return hash & 0x7fff;
    }
}
