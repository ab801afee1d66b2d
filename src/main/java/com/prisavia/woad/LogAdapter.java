/*
 * Shows log messages as table rows in a RecyclerView, one text cell per column of the screen's log
 * header row. observeEntries subscribes to the LiveData held by LogFilterViewModel, and each
 * delivery is stored, sorted by the model's column and direction, and every row refreshed. Rows
 * are created before they are bound: onCreateViewHolder finds the header row and makes one cell
 * per header column. bindRow then copies each header column's width and visibility onto the
 * matching cell, so rows line up with the header.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class LogAdapter extends com.prisavia.common.StripedViewHolder {
    private final Context context;
    /**
     * Null until the first delivery, which makes getItemCount report zero rows; sortBy reorders
     * this list in place.
     */
    private List entries;
    private TableRow headerRow;

    LogAdapter(Context context) {
        super(context);

        this.context = context;
        this.entries = null;
        this.headerRow = null;
    }

    /**
     * Returns 0 for an unknown column id. Severities compare by their severityToShort values, so
     * shorts 1 and 3 give -1. Equal timestamps fall back to code, and text and detail use
     * case-sensitive String.compareTo.
     */
    private static int compareByColumn(LogMessage message1, LogMessage message2, int columnId) {
        int result = 0;

        if (columnId == R.id.column_severity) {
            if (message1.severity != message2.severity) {
                result = DatabaseConverters.severityToShort(message1.severity) < DatabaseConverters.severityToShort(message2.severity) ? -1 : 1;
            }
        } else if (columnId == R.id.column_time) {
            result = message1.timestamp.compareTo(message2.timestamp);
            if (result == 0) {
                result = message1.code < message2.code ? -1 : 1;
            }
        } else if (columnId == R.id.column_text) {
            result = message1.text.compareTo(message2.text);
        } else if (columnId == R.id.column_detail) {
            result = message1.detail.compareTo(message2.detail);
        }

        return result;
    }

    private void onEntriesChanged(LogFilterViewModel model, List<LogMessage> list) {
        this.entries = list;
        sortBy(model.getSortColumn(), model.isSortAscending());
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the list end get empty cells. Otherwise each cell's content is chosen
     * by the id of the header column at the same index, and a header id not listed here leaves the
     * cell's old text in place.
     */
    public void bindRow(RowHolder holder, int position) {
        LogMessage log = null;
        if (position < entries.size()) log = (LogMessage)entries.get(position);
        applyRowStripe(holder, position, false);
        int count = holder.getTableRow().getChildCount();
        for (int index = 0; index < count; index++) {
            // Type cast is always safe, as we've set up this view earlier
            View headerColumn = headerRow.getChildAt(index);
            TextView textView = (TextView)holder.getTableRow().getChildAt(index);
            if (log != null) {
                int columnId = headerColumn.getId();
                if (textView.getVisibility() != headerColumn.getVisibility()) textView.setVisibility(headerColumn.getVisibility());
                if (textView.getWidth() != headerColumn.getWidth()) textView.setWidth(headerColumn.getWidth());
                if (columnId == R.id.column_time) {
                    textView.setText(log.formatTimestamp());
                } else if (columnId == R.id.column_severity) {
                    textView.setText(log.createSeverityIcon(textView));
                } else if (columnId == R.id.column_text) {
                    textView.setText(log.text);
                } else if (columnId == R.id.column_detail) {
                    textView.setText(log.detail);
                }
            } else {
                textView.setText(null);
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int count;
        TableRow row = new TableRow(context);
        row.setDividerDrawable(AppCompatResources.getDrawable(context, R.drawable.beacon_column_divider));
        row.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
        View rootView = parent.getRootView();
        // Looked up on every holder creation; each row gets as many cells as the header has
        // children at that moment.
        headerRow = (TableRow)(rootView.findViewById(R.id.logTitleRow));
        count = headerRow.getChildCount();
        for (int index = 0; index < count; index++) {
            TextView textView;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView = new TextView(context, null, 0, R.style.DataTableText);
            } else {
                textView = (TextView)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.data_text, null);
            }
            row.addView(textView);
        }

        return new RowHolder(row);
    }

    @Override
    public int getItemCount() {
        int result = 0;
        if (entries != null) {
            result = entries.size();
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RowHolder)holder, position);
    }

    /**
     * A null list is left alone. Ties on the chosen column fall back to time order, and a true
     * second argument negates every comparison: two equal texts put the earlier timestamp first,
     * or last when the flag is true.
     */
    void sortBy(int column, boolean sortDescending) {
        if (entries != null) {
            Collections.sort(entries, (item1, item2) -> {
                int result = compareByColumn((LogMessage)item1, (LogMessage)item2, column);
                if (result == 0) {
                    result = compareByColumn((LogMessage)item1, (LogMessage)item2, R.id.column_time);
                }
                return sortDescending ? -result : result;
            });
            notifyDataSetChanged();
        }
    }

    void observeEntries(Fragment parent, LogFilterViewModel model) {
        // Remove observers still bound to this view lifecycle; there is no query before the first
        // load.
        if (LogFilterViewModel.getLogLiveData() != null)
            LogFilterViewModel.getLogLiveData().removeObservers(parent.getViewLifecycleOwner());
        // getLogLiveData is read again after loadCategory, so the observer attaches to whatever
        // LiveData is held after loading.
        MainActivity.getInstance().getLogRepository().loadCategory(model);
        // getViewLifecycleOwner throws IllegalStateException when the fragment has no view; that
        // is swallowed here, leaving this adapter without an observer.
        try {
            LogFilterViewModel.getLogLiveData().observe(parent.getViewLifecycleOwner(), (items) -> onEntriesChanged(model, (List) items));
        } catch (IllegalStateException ise) {
            // Ignore the exception...
        }
    }
}
