/*
 * Holds one contact whose callsign and address text is reduced to valid tokens. create returns
 * null when no callsign token survives, and writeTo emits the record as one tab-separated line.
 */
package com.prisavia.woad;

import android.util.Patterns;

import com.prisavia.common.CoordinateUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactRecord {
    /**
     * Splits on semicolons, commas and spaces; runs of separators yield empty tokens, which the
     * loop skips.
     */
    private static final Pattern separatorPattern = Pattern.compile("[;, ]");
    public int priority = 0;
    public String name = null;
    public String callsigns = null;
    public String addresses = null;
    public String notes = null;

    /**
     * For example, callsigns of ";, ," leave no tokens, so create returns null. The priority field
     * stays at 0.
     */
    static ContactRecord create(String name, String callsigns, String addresses, String notes) {
        ContactRecord result = new ContactRecord();
        result.name = name;
        // Callsigns and addresses go through the same filter, so an email in the callsign field is
        // kept in lowercase, and a valid callsign in the address field is kept in uppercase.
        result.callsigns = normalizeTokens(callsigns);
        result.addresses = normalizeTokens(addresses);
        result.notes = notes;
        // Blank callsigns are not allowed but blank names or addresses can still be used
        if (result.callsigns == null || result.callsigns.isEmpty()) result = null;
        return result;
    }

    private static String normalizeTokens(String input) {
        String result = null;
        if (input != null && !input.isEmpty()) {
            String[] tokens = separatorPattern.split(input.trim());
            List<String> work = new ArrayList<>(tokens.length);
            for (String entry : tokens) {
                String value = entry.trim();
                if (!value.isEmpty()) {
                    if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        work.add(value.toLowerCase(Locale.ENGLISH));
                    } else if (CoordinateUtils.isValidCallsign(value.toUpperCase(Locale.ENGLISH), false) ||
                            CoordinateUtils.isValidTacticalName(value.toUpperCase(Locale.ENGLISH))) {
                        work.add(value.toUpperCase(Locale.ENGLISH));
                    }
                }
            }
            result = CoordinateUtils.joinExcluding(work, null);
        }
        return result;
    }

    // This is called to write to a PrintWriter, which can in turn be used to write a TSV formatted
    // string to a stream
    public void writeTo(PrintWriter writer) {
        writer.print(name);
        writer.print("\t");
        writer.print(callsigns);
        writer.print("\t");
        writer.print(addresses);
        writer.print("\t");
        writer.print(notes);
        // Each line is closed with CR/LF
        writer.print("\r\n");
    }
}
