/*
 * Shows the attachments of one message as striped table rows whose cells mirror the columns of a
 * separate header row. setMessage picks the message, and loadAttachments observes the attachment
 * manager's LiveData for that message's sequence number. Each emission goes through setItems and
 * sortAndRefresh, which sort the list in place and redraw. onCreateViewHolder finds the title_row
 * header and builds one TextView per header cell; bindRow then copies each header cell's
 * visibility and width and fills the text by the header cell's id. The selected attachment and the
 * sort column and direction are read from MainActivity's attachment list state.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.StripedViewHolder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Display file attachments in a dynamically redrawn table
 */
public class AttachmentAdapter extends StripedViewHolder {
    private final Context context;
    private final MenuFragmentBase fragment;
    private final Menu menu;
    /**
     * Null until setMessage is called; while it is null, sortAndRefresh and loadAttachments do
     * nothing.
     */
    private MessageWithAttachments message;
    /**
     * Replaced by each LiveData emission and then sorted in place. getItemCount reports 0 while it
     * is null.
     */
    private List<AttachmentEntry> items;
    /**
     * Set by onCreateViewHolder and read without a null check in bindRow, so a holder must have
     * been created before any row is bound.
     */
    private TableRow headerRow;
    /**
     * Kept so its observers can be removed before another message's source is observed.
     */
    private LiveData<?> attachmentsData;

    AttachmentAdapter(
            AttachmentsFragment fragment,
            Menu menu,
            Context context) {
        super(context);
        this.context = context;
        this.menu = menu;
        this.fragment = fragment;
        this.message = null;
        this.items = null;
        this.headerRow = null;
    }

    /**
     * Names sort ascending with the case-sensitive String.compareTo, so "Zeta" sorts before
     * "alpha". Sizes sort descending: sizes 500 and 200 give -1, which puts 500 first. Any other
     * column id returns 0.
     */
    private static int compareAttachments(AttachmentEntry left, AttachmentEntry right, int column) {
        int result = 0;
        if (column == R.id.attachment_column_name) {
            result = left.fileName.compareTo(right.fileName);
        } else if (column == R.id.attachment_column_size) {
            // Order by file size descending
            if (left.fileSize < right.fileSize) result = 1;
            else if (left.fileSize > right.fileSize) result = -1;
        }
        return result;
    }

    private void setItems(List<AttachmentEntry> items) {
        this.items = items;
        sortAndRefresh();
    }

    /**
     * A null item belongs to a row without data and is ignored. The whole list is redrawn so that
     * the previously selected row also loses its highlight.
     */
    private void onItemClick(AttachmentEntry item, View view) {
        if (item != null) {
            // Make this entry active
            MainActivity.getInstance().getAttachmentListState().selectAttachment(item);
            // And then redraw to show the selected item
            notifyDataSetChanged();
        }
    }

    // Issue database query to retrieve the list of attachments for the currently selected message
    @SuppressWarnings("unchecked")
    public void loadAttachments() {
        // Both the attachment manager and a message are required; otherwise nothing new is
        // observed and the old list stays on screen.
        if (MainActivity.getInstance().getAttachmentManager() != null && this.message != null) {
            // getViewLifecycleOwner throws IllegalStateException when the fragment has no view;
            // the catch then skips the load silently.
            try {
                // Detaching the old source first stops an earlier message's list from overwriting
                // the new one through setItems.
                if (this.attachmentsData != null) {
                    this.attachmentsData.removeObservers(fragment.getViewLifecycleOwner());
                }
                this.attachmentsData = MainActivity.getInstance().getAttachmentManager().observeById(this.message.message.sequenceNumber);
                this.attachmentsData.observe(fragment.getViewLifecycleOwner(), list -> {
                    setItems((List<AttachmentEntry>) list);
                });
            } catch (IllegalStateException e) {
                // NOP
            }
        }
    }

    /**
     * Positions at or beyond items.size() bind as empty rows, with every cell cleared and the
     * click handlers doing nothing.
     */
    public void bindRow(RowHolder holder, int position) {
        AttachmentEntry item = null;
        if (position < items.size()) {
            item = items.get(position);
        }
        // The copy is needed because item is reassigned above, and a lambda can only capture an
        // effectively final variable.
        AttachmentEntry finalItem = item;
        holder.itemView.setOnClickListener(
                v -> onItemClick(finalItem, v)
        );
        // Returning true consumes the long press, so it opens the attachment without also firing
        // the click selection.
        holder.itemView.setOnLongClickListener(v -> {
            if (finalItem != null) finalItem.openAttachment();
            return true;
        });
        boolean selected = false;
        // Selection is matched by rowId against the shared list state. Only the selected row
        // touches the menu, and only the transfer and resend items can be set to false here.
        if (item != null && item.rowId == MainActivity.getInstance().getAttachmentListState().getSelectedId()) {
            selected = true;
            // Enable the attachment menu items for the selected attachment
            fragment.setMenuItemEnabled(menu, R.id.idMnuOnAttachmentOpen, true);
            fragment.setMenuItemEnabled(menu, R.id.idMnuOnAttachmentShare, true);
            fragment.setMenuItemEnabled(menu, R.id.idMnuOnAttachmentTransfer, true);
            if (this.message != null) {
                // Sending depends on the state of the current message
                boolean canSend = (this.message.message.getStatus() == 1L || this.message.message.getStatus() == 2L) && !this.message.message.isReadOnly();
                fragment.setMenuItemEnabled(menu, R.id.idMnuOnAttachmentTransfer, canSend);
                fragment.setMenuItemEnabled(menu, R.id.action_attachment_resend, canSend);
            }
        }
        applyRowStripe(holder, position, selected);
        // Strategy is to maintain two table rows in parallel, one header and one data row whose
        // cells must match the header cells
        TableRow dataRow = holder.getTableRow();
        // The data row was built with one cell per header child, so index i is valid in headerRow
        // as well.
        int n = dataRow.getChildCount();
        for (int i = 0; i < n; i++) {
            // Compare to the parent header
            View header = this.headerRow.getChildAt(i);
            TextView detail = (TextView) dataRow.getChildAt(i);
            // Locate the data field to update based on the resource id
            int columnId = header.getId();
            // Only update the data if there is data attached to this holder
            if (item != null) {
                // First make sure the visibility (for both width and view) matches the header
                if (detail.getVisibility() != header.getVisibility()) {
                    detail.setVisibility(header.getVisibility());
                }
                if (detail.getWidth() != header.getWidth()) {
                    detail.setWidth(header.getWidth());
                }
                // Now update the data
                if (columnId == R.id.attachment_column_name) {
                    detail.setText(item.fileName);
                } else if (columnId == R.id.attachment_column_size) {
                    // Locale.US keeps plain ASCII digits without grouping, so 2048 shows as
                    // "2048".
                    detail.setText(String.format(Locale.US, "%1$d", item.fileSize));
                }
            } else {
                // No entry for this row, so the cell is cleared
                detail.setText(null);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new holder looks up title_row again and stores it in headerRow. Creating one cell
        // per header child keeps the column counts equal.
        TableRow v = new TableRow(this.context);
        v.setDividerDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.context, R.drawable.table_view_lines));
        v.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
        TableRow h = parent.getRootView().findViewById(R.id.title_row);
        this.headerRow = h;
        TextView t;
        int n = h.getChildCount();
        for (int i = 0; i < n; i++) {
            // On API 21 and above, the four-argument constructor applies the cell style directly;
            // older versions inflate a layout for the cell instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                t = new TextView(this.context, null, 0, R.style.TextViewAttachmentCell);
            } else {
                t = (TextView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.layout_attachments_cell, null);
            }
            v.addView(t);
        }
        return new RowHolder(v);
    }

    /**
     * Setting the message does not reload the list; loadAttachments must be called to observe the
     * new message's attachments.
     */
    public void setMessage(MessageWithAttachments message) {
        this.message = message;
        sortAndRefresh();
    }

    @SuppressWarnings("unchecked")
    void sortAndRefresh() {
        // Without a message, a list stored by setItems is neither sorted nor redrawn.
        if (this.message != null && this.items != null) {
            Collections.sort(this.items, (f1, f2) -> {
                AttachmentEntry o1;
                AttachmentEntry o2;
                // Reversal swaps the operands, so size order becomes ascending and the name
                // tie-break is reversed too.
                if (MainActivity.getInstance().getAttachmentListState().isSortReversed()) {
                    o1 = f2;
                    o2 = f1;
                } else {
                    o1 = f1;
                    o2 = f2;
                }
                // Equal primary keys fall back to the name column, for example two 100-byte files
                // ordered by name.
                int result = compareAttachments(o1, o2, MainActivity.getInstance().getAttachmentListState().getSortColumn());
                // If the initial sorting columns are equal, return the secondary field (primary key)
                if (result == 0)
                    result = compareAttachments(o1, o2, R.id.attachment_column_name);
                return result;
            });
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RowHolder) holder, position);
    }
}
