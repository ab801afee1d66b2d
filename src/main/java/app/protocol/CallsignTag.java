/*
 * Holds a prefix, an optional suffix and flag booleans. encode builds the line from these fields
 * and leaves out null parts. decode fills them from a header split at its first and last '-'.
 * getTagPattern lets callers check a line's shape before decoding it.
 */
package app.protocol;

import java.util.regex.Pattern;

/*
    CallsignTag encodes and decodes the bracketed "[prefix-suffix-flags$]" line together with its
    single-letter feature flags.
*/
class CallsignTag {

    /**
     * Requires three non-empty parts with no '-' in them, joined by two '-', the last part ending
     * in "$]". Only whitespace may follow, so the trailing \r that encode adds still matches.
     */
    private static final Pattern tagPattern = Pattern.compile("^\\[[^-]+[-][^-]+[-][^-]+[$]][\\s]*$");

    private String prefix = null;
    private String suffix = null;
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean flagB1 = false;
    private boolean flagB2 = false;
    private boolean flagF = false;
    private boolean flagH = false;
    private boolean flagI = false;

    private boolean flagM = false;
    private boolean flagX = false;
    /**
     * Set by decode but not read by encode, which always writes '$'.
     */
    private boolean flagDollar = false;   // final field

    static Pattern getTagPattern() {
        return tagPattern;
    }

    String getPrefix() {
        return prefix;
    }

    /**
     * Flags follow in the fixed order A, B-variant, F, H, I, M, X, with at most one of B2, B1 or
     * B. For example, prefix "ABC", suffix "1.0", B2 and F give "[ABC-1.0-B2F$]\r". With a null
     * suffix the result is "[ABC-B2F$]\r".
     */
    String encode() {
        StringBuilder result = new StringBuilder(8);
        result.append("[");
        if (prefix != null) {
            result.append(prefix).append("-");
        }
        if (suffix != null) {
            result.append(suffix).append("-");
        }
        if (flagA) {
            result.append("A");
        }

        if (flagB2) {
            result.append("B2");
        } else if (flagB1) {
            result.append("B1");
        } else if (flagB) {
            result.append("B");
        }

        if (flagF) {
            result.append("F");
        }
        if (flagH) {
            result.append("H");
        }
        if (flagI) {
            result.append("I");
        }
        if (flagM) {
            result.append("M");
        }
        if (flagX) {
            result.append("X");
        }
        result.append("$]").append("\r");
        return result.toString();
    }

    /**
     * Flags come from the text between the last '-' and the end, tested with contains, so a letter
     * counts wherever it appears, even after "$]". This method only sets flags and never clears
     * them. For example, "[ABC-1.0-B2FH$]" gives prefix "ABC", suffix "1.0", and flags B2, F, H
     * and $.
     */
    boolean decode(String header) {
        int endTag  = header.lastIndexOf('-');
        int endCall = header.indexOf('-');

        // Lines without any '-' are rejected
        if (endCall == -1 || endTag == -1) {
            return false;
        } else {
            String flags = header.substring(endTag);
            prefix = header.substring(0, endCall).replace('[', ' ').trim();
            if (flags.contains("A")) {
                flagA = true;
            }
            // B2 is tested first, because any text containing "B2" also contains "B".
            if (flags.contains("B2")) {
                flagB2 = true;
            } else if (flags.contains("B1")) {
                flagB1 = true;
            } else if (flags.contains("B")) {
                flagB = true;
            }
            if (flags.contains("F")) {
                flagF = true;
            }
            if (flags.contains("H")) {
                flagH = true;
            }
            if (flags.contains("I")) {
                flagI = true;
            }
            if (flags.contains("M")) {
                flagM = true;
            }
            if (flags.contains("X")) {
                flagX = true;
            }
            if (flags.contains("$")) {
                flagDollar = true;
            }

            // With a single '-' both indexes are equal, so the suffix keeps its previous value.
            if (endCall < endTag) {
                suffix = header.substring(endCall, endTag).replace('-', ' ').trim();
            }
            return true;
        }
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    void setFlagF(boolean flagF) {
        this.flagF = flagF;
    }

    void setFlagH(boolean flagH) {
        this.flagH = flagH;
    }

    void setFlagB2(boolean flagB2) {
        this.flagB2 = flagB2;
    }

    void setFlagM(boolean flagM) {
        this.flagM = flagM;
    }
}
