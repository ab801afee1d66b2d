package com.prisavia.woad;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.StripedViewHolder;

import java.util.List;

/** A recycler view adapter to display the terminal log entries */

public class TerminalLogAdapter extends StripedViewHolder {

    private final TerminalSessionFragment fragment;

    private List entries;
    private final long sessionId;

    TerminalLogAdapter(TerminalSessionFragment fragment, long sessionId) {
        super(fragment.getContext());

        this.fragment = fragment;
        this.entries = null;
        this.sessionId = sessionId;
    }

    /**
     * Expands tabs to stops every 8 columns, counted from the start of the whole output rather
     * than of each line. Example: "ab\tc" gives "ab" plus 6 spaces, then "c" at column 8. A tab
     * already on a stop adds a full 8 spaces, never 0. A null input throws.
     */
    public static String expandTabs(String input) {
        final StringBuilder output = new StringBuilder(input.length());

        int index = 0, offset = 0;

        do {
            index = input.indexOf('\t', offset);
            if (index == -1) {
                break;
            }
            output.append(input.substring(offset, index));
            output.append(" ".repeat(8 - output.length() % 8));
            offset = index + 1;
        } while(true);

        output.append(input.substring(offset));
        return output.toString();
    }

    /**
     * Replaces the list, then scrolls so the newest entry is shown.
     */
    private void setEntries(List newList) {
        this.entries = newList;
        notifyDataSetChanged();

        // Scroll to the last position (i.e. the bottom)
        fragment.scrollToBottom();
    }

    /** Use LiveData from the session object to initialize the entries */
    public void loadEntries() {
        final TerminalLogLoader session = MainActivity.getInstance().getTerminalLogLoader();
        // A missing session or missing entries leaves the list null, so getItemCount reports 0.
        if (session != null && session.getEntries(this.sessionId) != null) {
            try {
                // The IllegalStateException is swallowed, so calling this too early just leaves
                // the entries unloaded.
                session.getEntries(this.sessionId).observe(fragment.getViewLifecycleOwner(), list -> setEntries((List) list));
            }
            catch (IllegalStateException e) {
                // If we call this when we're not ready, we don't want to crash the app
            }
        }
    }

    /** Bind the entry to our view */
    public void bindEntry(RowHolder holder, int entryIndex) {
        // Ensure we don't have a null pointer
        TerminalLogEntry entry = null;
        // An index past the end binds nothing, and the row keeps whatever it showed before.
        // entries is non-null here, since getItemCount reports 0 while it is null.
        if (entryIndex < entries.size()) {
            entry = (TerminalLogEntry)entries.get(entryIndex);
        }

        if (entry != null) {
            // Find the terminal data column
            TextView column = (TextView) holder.getTableRow().getChildAt(0);
            if (column != null) {
                final String textFormat;
                final int typeface;
                final boolean outbound;
                View lastEntry = fragment.getView();
                // Only a flags value of exactly 0 (what this station typed; the service logs
                // received lines with 1, as the log export reads them) counts as outbound. Every
                // other value is shown as inbound.
                if ((entry.flags == 0)) {
                    // Format as outbound
                    textFormat = holder.getTableRow().getContext().getString(R.string.terminal_log_data_outbound, expandTabs(entry.text));
                    typeface = Typeface.BOLD;
                    outbound = true;
                }
                else {
                    // Format as inbound
                    textFormat = holder.getTableRow().getContext().getString(R.string.terminal_log_data_inbound, expandTabs(entry.text));
                    typeface = Typeface.NORMAL;
                    outbound = false;
                }
                super.applyRowStripe(holder, 0, outbound);
                column.setText(textFormat);
                column.setTypeface(Typeface.MONOSPACE, typeface);
                // Without that view, the column keeps its own width.
                if (lastEntry != null) {
                    // Match the column width to the fragment's view
                    column.setWidth(lastEntry.getWidth());
                }
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        Context context = parent.getContext();
        TableRow row = new TableRow(context);
        row.setDividerDrawable(AppCompatResources.getDrawable(context, R.drawable.terminal_column_separator));
        row.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);

        // Use the ellipsize_end theme (or style)
        TextView col0;
        // The four-argument TextView constructor, which applies a style directly, exists from API
        // 21. Older versions inflate a layout instead.
        if (Build.VERSION.SDK_INT >= 21) {
            col0 = new TextView(context, null, 0, R.style.ellipsize_end);
        }
        else {
            // Inflate the column layout
            col0 = (TextView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.fixed_table_column, null);
        }
        row.addView(col0);
        return new RowHolder(row);
    }

    @Override
    public int getItemCount() {
        return ((entries != null) ? entries.size() : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEntry((RowHolder) holder, position);
    }


}
