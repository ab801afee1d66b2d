/*
 * Holds a table row's tri-state checkbox and label, found by position, together with the context
 * passed in.
 */
package com.prisavia.woad;

import android.content.Context;
import android.widget.TableRow;
import android.widget.TextView;

import com.prisavia.common.CheckBoxTriState;

/**
 * {@link RowHolder} with a tri-state checkbox and a label.
 */
public final class TriStateRowHolder extends RowHolder {
    private final Context context;
    private final CheckBoxTriState checkBox;
    private final TextView label;

    TriStateRowHolder(TableRow row, Context context) {
        super(row);
        this.context = context;
        // Child 0 is kept only if it is a CheckBoxTriState; a null row or any other view leaves
        // the field null, so callers must check getCheckBox for null.
        checkBox = (getTableRow() == null || !(getTableRow().getChildAt(0) instanceof CheckBoxTriState)) ? null : (CheckBoxTriState) getTableRow().getChildAt(0);
        label = (getTableRow() == null || !(getTableRow().getChildAt(1) instanceof TextView)) ? null : (TextView) getTableRow().getChildAt(1);
    }

    CheckBoxTriState getCheckBox() { return checkBox; }
    Context getContext() { return context; }
    TextView getLabel() { return label; }
}
