package com.prisavia.woad;

public class LabeledValue {
    // A value plus a description.
    public long getValue() { return value; }
    public String getLabel() { return label; }

    // Set both the label and the value of the labeled value.
    public static LabeledValue of(String label, int value) {
        LabeledValue result = new LabeledValue();

        result.value = value;
        result.label = label;
        return result;
    }

    // Set only the label of the labeled value.
    public static LabeledValue ofLabel(String label) {
        LabeledValue result = new LabeledValue();

        result.label = label;
        return result;
    }

    /**
     * The label starts as an empty string rather than null.
     */
    public LabeledValue() {
        this.value = 0L;
        this.label = "";
    }

    public long value;
    public String label;
}
