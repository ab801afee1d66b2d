package com.prisavia.common;

/**
 * One choice of a list preference: the text shown (entry) and the value stored. Either may be null;
 * such a choice is left out of the list.
 */
public class OptionalListEntry extends ListOption {
    public OptionalListEntry(String entry, String value) {
        super(entry, value);
    }
}
