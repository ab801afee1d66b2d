package com.prisavia.woad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.StripedViewHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the message list: one table row per message with one cell per column of the
 * fragment's title row. The check box cell ticks a message; a tap on any other cell opens it.
 */
public class MessageAdapter extends StripedViewHolder {
    private final Context context;
    private final CheckBox selectAllBox;
    private MessagesFragment fragment = null;
    private LiveData<List<MessageWithAttachments>> source = null;
    private List<MessageWithAttachments> messages = null;
    private TableRow headerRow = null;
    private int sortColumn = R.id.message_date_column;
    private boolean ascending = true;

    MessageAdapter(Context context, CheckBox selectAllBox) {
        super(context);
        this.context = context;
        this.selectAllBox = selectAllBox;
        if (selectAllBox != null) {
            // The fragment ticks or clears every message when the header box changes; the rows
            // and the selection count follow once that has run.
            selectAllBox.setOnCheckedChangeListener((button, checked) -> selectAllBox.post(this::onSelectionChanged));
        }
    }

    List<MessageWithAttachments> getMessages() {
        return messages;
    }

    /**
     * Shows the repository's current list of the folder or search and follows its changes.
     */
    @SuppressWarnings("unchecked")
    void update(MessagesFragment fragment, MessageListViewModel selection) {
        this.fragment = fragment;
        sortColumn = selection.getSortColumn();
        ascending = selection.isSortAscending();
        LiveData<List<MessageWithAttachments>> current =
                (LiveData<List<MessageWithAttachments>>) MainActivity.getInstance().getMessageRepository().getCurrentLiveData();
        if (current == source)
            return;
        LifecycleOwner owner = fragment.getViewLifecycleOwner();
        if (source != null)
            source.removeObservers(owner);
        source = current;
        if (source != null)
            source.observe(owner, this::setMessages);
    }

    private void setMessages(List<MessageWithAttachments> list) {
        messages = list;
        sort(sortColumn, ascending);
        if (fragment != null)
            fragment.clearSelection();
    }

    void sort(int column, boolean ascending) {
        sortColumn = column;
        this.ascending = ascending;
        if (messages != null) {
            Comparator<MessageWithAttachments> order = (m1, m2) -> compareByColumn(m1.message, m2.message, column);
            Collections.sort(messages, ascending ? order : order.reversed());
        }
        notifyDataSetChanged();
    }

    private static int compareByColumn(Message m1, Message m2, int column) {
        if (column == R.id.message_size_column)
            return Integer.compare(m1.getSizeBytes(), m2.getSizeBytes());
        if (column == R.id.message_from_column)
            return text(m1.from).compareTo(text(m2.from));
        if (column == R.id.message_to_column)
            return text(m1.to).compareTo(text(m2.to));
        if (column == R.id.message_subject_column)
            return text(m1.subject).compareTo(text(m2.subject));
        long d1 = (m1.date != null) ? m1.date.getTime() : 0L;
        long d2 = (m2.date != null) ? m2.date.getTime() : 0L;
        return Long.compare(d1, d2);
    }

    private static String text(String value) {
        return (value != null) ? value : "";
    }

    private void onSelectionChanged() {
        notifyDataSetChanged();
        if (fragment != null)
            fragment.setFilterMode(0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TableRow row = new TableRow(context);
        headerRow = parent.getRootView().findViewById(R.id.messages_title);
        int n = (headerRow != null) ? headerRow.getChildCount() : 0;
        for (int i = 0; i < n; i++) {
            if (headerRow.getChildAt(i) instanceof CheckBox)
                row.addView(new CheckBox(context));
            else
                row.addView(new TextView(context, null, 0, R.style.ListItem));
        }
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        MessageWithAttachments item = (messages != null && position < messages.size()) ? messages.get(position) : null;
        holder.itemView.setOnClickListener(v -> {
            if (item != null)
                MainActivity.getInstance().pushFragment(new MessageFragment(item), null);
        });
        applyRowStripe(holder, position, item != null && item.message.isSelected());
        TableRow row = holder.getTableRow();
        for (int i = 0; i < row.getChildCount() && headerRow != null && i < headerRow.getChildCount(); i++) {
            View header = headerRow.getChildAt(i);
            View cell = row.getChildAt(i);
            if (cell.getVisibility() != header.getVisibility())
                cell.setVisibility(header.getVisibility());
            if (cell instanceof CheckBox) {
                CheckBox box = (CheckBox) cell;
                box.setOnCheckedChangeListener(null);
                box.setChecked(item != null && item.message.isSelected());
                box.setOnCheckedChangeListener((button, checked) -> {
                    if (item != null) {
                        item.message.setSelected(checked);
                        button.post(this::onSelectionChanged);
                    }
                });
            } else {
                TextView textView = (TextView) cell;
                if (textView.getWidth() != header.getWidth())
                    textView.setWidth(header.getWidth());
                textView.setText(item == null ? null : cellText(item.message, header.getId()));
                textView.setOnClickListener(v -> holder.itemView.performClick());
            }
        }
    }

    private static String cellText(Message message, int column) {
        if (column == R.id.message_date_column)
            return message.getLocalDateString();
        if (column == R.id.message_size_column)
            return String.format(Locale.US, "%1$d", message.getSizeBytes());
        if (column == R.id.message_from_column)
            return message.from;
        if (column == R.id.message_to_column)
            return message.to;
        if (column == R.id.message_subject_column)
            return message.subject;
        return null;
    }

    @Override
    public int getItemCount() {
        return (messages != null) ? messages.size() : 0;
    }
}
