package com.prisavia.woad;

/**
 * One choice of a template prompt: the label shown and the value submitted (null when the option
 * had no "=" part). A Spinner shows it through toString().
 */
public class PromptOption {
    private final String label;
    private final String value;

    public PromptOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
