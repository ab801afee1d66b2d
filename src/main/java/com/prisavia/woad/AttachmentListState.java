package com.prisavia.woad;

/**
 * What the attachment list shows: the selected attachment (none: null, id 0) and the sort column
 * and order.
 */
public class AttachmentListState {
    private AttachmentEntry selectedEntry = null;
    private int sortColumn = 0;
    private boolean ascending = true;

    public void selectAttachment(AttachmentEntry entry) {
        selectedEntry = entry;
    }

    public AttachmentEntry getSelectedEntry() {
        return selectedEntry;
    }

    public long getSelectedId() {
        return (selectedEntry != null) ? selectedEntry.rowId : 0;
    }

    public void clearSelection() {
        selectedEntry = null;
    }

    /**
     * Selecting the selected column again reverses the order.
     */
    public void toggleSelection() {
        ascending = !ascending;
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(int column) {
        sortColumn = column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isSortReversed() {
        return !ascending;
    }
}
