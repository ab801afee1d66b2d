/*
 * Maps lowercased keys to SelectableLabel values parsed from "key=value" strings.
 */
package com.prisavia.woad;

import java.util.HashMap;

public class ParameterMap extends HashMap<String, SelectableLabel> {
    @Override
    @SuppressWarnings("unchecked")
    public final ParameterMap clone() { throw new AssertionError(); }

    /**
     * Splits at the first '=': " Mode = A=1 " stores key "mode" with value "A=1". Text without '='
     * is ignored, and a repeated key replaces the earlier value.
     */
    void putKeyValue(String keyValue) {
        // Parse out one key value item
        int delim = keyValue.indexOf('=');
        if (delim != -1) {
            String key = keyValue.substring(0, delim).trim().toLowerCase();
            String value = keyValue.substring(delim + 1).trim();
            this.put(key, new SelectableLabel(value));
        }
    }
}
