package com.prisavia.woad;

/**
 * Simple pair of a label and a flag saying whether it is selected in the UI.
 */
public class SelectableLabel {

    private boolean selected;      // flag saying whether it's currently selected
    private String label;          // displayable label

    /**
     * A new label always starts unselected.
     */
    SelectableLabel(String label) {
        this.label = label;
        selected = false;
    }

    public boolean isSelected() { return selected; }

    public String getLabel() { return label; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public void setLabel(String label) { this.label = label; }
}
