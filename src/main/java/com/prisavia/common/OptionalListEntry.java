package com.prisavia.common;

/**
 * One choice of a list preference: the text shown (entry) and the value stored. Either may be null;
 * such a choice is left out of the list.
 */
public class OptionalListEntry {
    private final String entry;
    private final String value;

    public OptionalListEntry(String entry, String value) {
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
