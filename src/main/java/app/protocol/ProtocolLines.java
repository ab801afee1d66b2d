/*
 * The line builders append a carriage return, and the line tests trim the line before checking its
 * start.
 */
package app.protocol;

import java.util.regex.Pattern;

/*
    Helpers to recognize, strip and build the ";PQ: ", ";PR: " and ";FW: " protocol lines.
 */
abstract class ProtocolLines {

    static private final Pattern pqPattern = Pattern.compile(";PQ: ");

    /**
     * replaceFirst removes the first ";PQ: " wherever it occurs, not only at the start, and the
     * rest is then trimmed.
     */
    static String stripPqPrefix(String line) {
        return pqPattern.matcher(line).replaceFirst("").trim();
    }

    static String formatPrLine(String line) {
        return String.format(";PR: %1$s%2$s", line, "\r");
    }

    static String formatFwLine(String line) {
        return String.format(";FW: %1$s%2$s", line, "\r");
    }

    static boolean isPqLine(String line) {
        return line.trim().startsWith(";PQ: ");
    }

    static boolean isFwLine(String line) {
        return line.trim().startsWith(";FW: ");
    }
}
