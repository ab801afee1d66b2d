package com.prisavia.common;

/**
 * The two icons of a checkable menu item, the first shown while it is unchecked and the second
 * while it is checked, and whether the icons are drawn with a border.
 */
public class MenuIconState {
    private final int uncheckedIcon;
    private final int checkedIcon;
    private final boolean border;

    public MenuIconState(int uncheckedIcon, int checkedIcon, boolean border) {
        this.uncheckedIcon = uncheckedIcon;
        this.checkedIcon = checkedIcon;
        this.border = border;
    }

    public int getUncheckedIcon() {
        return uncheckedIcon;
    }

    public int getCheckedIcon() {
        return checkedIcon;
    }

    public boolean hasBorder() {
        return border;
    }
}
