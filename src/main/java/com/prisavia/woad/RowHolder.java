/*
 * Wraps a TableRow as a RecyclerView view holder, so an adapter can get at the row through
 * getTableRow.
 */
package com.prisavia.woad;

import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

public class RowHolder extends RecyclerView.ViewHolder {

    private final TableRow tableRow;

    RowHolder(TableRow row) {
        super(row);
        tableRow = row;
    }

    public TableRow getTableRow() {
        return tableRow;
    }
}
