package com.prisavia.common;

/**
 * One choice of a list preference: the text shown (entry) and the value stored.
 */
public class ListOption {
    private final String entry;
    private final String value;

    public ListOption(String entry, String value) {
        this.entry = entry;
        this.value = value;
    }

    public String getEntry() {
        return entry;
    }

    public String getValue() {
        return value;
    }
}
