package com.prisavia.woad;

/**
 * What the contact list shows: the selected contact (-1 for none) and the sort column and order.
 */
public class ContactListState {
    private int selectedContactId = -1;
    private int sortColumn = 0;
    private boolean ascending = true;

    public int getSelectedContactId() {
        return selectedContactId;
    }

    public void setSelectedContactId(int id) {
        selectedContactId = id;
    }

    public void clearSelection() {
        selectedContactId = -1;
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

    public void toggleSortOrder() {
        ascending = !ascending;
    }
}
