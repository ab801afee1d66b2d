/*
 * Lists tags as table rows, each with a tri-state check box and an upper-cased label, and assigns
 * tags to the entries whose ids were passed in. Every delivery from the tag repository's query for
 * those ids replaces the list, sorts it by the draft repository's column and direction, rebinds
 * all rows and recomputes the select-all box. A tag's limit holds its check state and its
 * timestamp identifies it. A tap marks the tag as selected, a long press also opens the tag
 * dialog, and ticking the box writes the assignment.
 */
package com.prisavia.woad;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.CheckBoxTriState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TagsAdapter extends com.prisavia.common.StripedViewHolder {
    private final TagsFragment fragment;
    private final CheckBox selectAllBox;
    private final Menu menu;
    /**
     * Null until the first delivery from observeSelectedTags, so getItemCount reports zero rows
     * until then.
     */
    private List<MessageTagDao.QueryParams> items;
    private TableRow headerRow;
    private float disabledAlpha;
    /**
     * A separate copy of the entry ids, passed to every tag repository call; when empty, every new
     * row's check box is disabled and faded.
     */
    private final List selectedIds;

    TagsAdapter(TagsFragment fragment, Menu menu, CheckBox selectAllBox, List entryIds) {
        super(fragment.getContext());

        this.fragment = fragment;
        this.selectAllBox = selectAllBox;
        this.menu = menu;
        this.items = null;
        this.headerRow = null;
        this.disabledAlpha = 0.4f;
        this.selectedIds = new ArrayList<>(entryIds.size());
        this.selectedIds.addAll(entryIds);

        // Use the theme's disabled alpha for check boxes that are disabled programmatically
        TypedValue disabledCheckBoxStyle = new TypedValue();
        if (selectAllBox.getContext().getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledCheckBoxStyle, true)) {
            disabledAlpha = disabledCheckBoxStyle.getFloat();
        }
    }

    private static int compareByColumn(MessageTagDao.QueryParams tag1, MessageTagDao.QueryParams tag2, int columnId) {
        int result = 0;

        // The checkbox column is sorted on state (e.g. off, partial, or on)
        if (columnId == R.id.tags_item_checkbox) {
            if (tag1.limit != tag2.limit) {
                // Ascending order puts on (1) before off (0) before partial (-1): for limits 1 and
                // -1, tag1.limit is larger, so the result is -1 and the on row comes first.
                result = tag1.limit < tag2.limit ? 1 : -1;
            }
        } else if (columnId == R.id.column_label) {
            result = tag1.text.compareTo(tag2.text);
        }

        return result;
    }

    private void setItems(List<MessageTagDao.QueryParams> tags) {
        this.items = tags;
        sortItems();
    }

    /**
     * Rebinding every row lets bindRow move the edit-mode stripe to the tapped tag. Blank rows
     * past the list end pass a null tag and do nothing.
     */
    private void onItemClick(final MessageTagDao.QueryParams tag, View view) {
        if (tag != null) {
            MainActivity.getInstance().getDraftRepository().setSelectedId(tag.timestamp);
            notifyDataSetChanged();
        }
    }

    /**
     * The listener's checked flag is ignored; the tag counts as selected only when the state left
     * by cycleState is 1.
     */
    private void onItemCheckedChanged(final TriStateRowHolder row, final MessageTagDao.QueryParams tag, final CompoundButton compoundButton, final boolean ignore) {
        // We clicked the check box in the row, manually advance the checkbox state
        row.getCheckBox().cycleState();
        if (tag != null) applyTagSelection(tag, row.getCheckBox().getState() == 1);
    }

    /**
     * State 1 calls insertForChannelIgnoringAsync and any other state calls insertForChannelAsync,
     * each with the tag's timestamp and all of selectedIds.
     */
    private void applyTagSelection(final MessageTagDao.QueryParams tag, boolean isSelected) {
        if (isSelected) {
            MainActivity.getInstance().getMessageTagRepository().insertForChannelIgnoringAsync(tag.timestamp, selectedIds);
        } else {
            MainActivity.getInstance().getMessageTagRepository().insertForChannelAsync(tag.timestamp, selectedIds);
        }
    }

    /**
     * Changes the select-all box only when every tag agrees: all 1 checks it and all 0 unchecks
     * it. A partial (-1) tag, a mix, or an empty list leaves it alone; for states {1, 1, 0} the
     * loop sees both and stops at the 0.
     */
    private void updateSelectAllState() {
        boolean onState = false;
        boolean offState = false;
        for (MessageTagDao.QueryParams tag : items) {
            if (tag.limit == 0) {
                offState = true;
                if (onState) break;
            } else if (tag.limit == 1) {
                onState = true;
                if (offState) break;
            } else if (tag.limit == -1) {
                onState = true;
                offState = true;
                break;
            }
        }
        if (selectAllBox != null) {
            if (onState && !offState) {
                if (!selectAllBox.isChecked()) selectAllBox.setChecked(true);
            } else if (!onState && offState) {
                if (selectAllBox.isChecked()) selectAllBox.setChecked(false);
            }
        }
    }

    /**
     * Does nothing while the repository is unavailable, leaving the list empty. The observation is
     * tied to the fragment's view lifecycle.
     */
    public void observeSelectedTags() {
        if (MainActivity.getInstance().getMessageTagRepository() != null) {
            MainActivity.getInstance().getMessageTagRepository().getByIds(selectedIds).observe(fragment.getViewLifecycleOwner(), items -> setItems((List<MessageTagDao.QueryParams>)items));
        }
    }

    /**
     * A position past the list end gets a null tag: its label is cleared, its check box keeps its
     * old state, and its click handlers do nothing.
     */
    public void bindRow(TriStateRowHolder holder, int position) {
        final MessageTagDao.QueryParams tag;
        if (position < items.size()) {
            tag = items.get(position);
        } else {
            tag = null;
        }
        // Clear any listener left from the previous binding of this holder
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnClickListener((view) -> onItemClick(tag, view));
        holder.itemView.setOnLongClickListener((view) -> {
            if (tag != null) {
                MainActivity.getInstance().getDraftRepository().setSelectedId(tag.timestamp);
                TagsFragment.showTagDialog(LabeledValue.of(tag.text, (int)tag.timestamp), false, holder.getContext());
            }
            return true;
        });
        if (holder.getCheckBox() != null) {
            // Detaching first keeps setState from reaching onItemCheckedChanged, which would cycle
            // the state again and write to the repository.
            holder.getCheckBox().setOnCheckedChangeListener(null);
            if (tag != null) holder.getCheckBox().setState(tag.limit);
            holder.getCheckBox().setOnCheckedChangeListener((view, isChecked) -> onItemCheckedChanged(holder, tag, view, isChecked));
        }
        if (holder.getLabel() != null) {
            // Locale.ENGLISH keeps upper-casing independent of the device language, such as the
            // Turkish dotted i.
            if (tag != null && tag.text != null)
                holder.getLabel().setText(tag.text.trim().toUpperCase(Locale.ENGLISH));
            else
                holder.getLabel().setText("");
        }
        MenuFragmentBase act;
        boolean inEditMode = false;
        // The row whose timestamp equals the draft repository's selected id is drawn in edit mode
        // and enables the save and edit menu items; this method never disables them.
        if (tag != null && tag.timestamp == MainActivity.getInstance().getDraftRepository().getSelectedId()) {
            inEditMode = true;
            act = fragment;
            // Enable the save and reset order menu items
            act.setMenuItemEnabled(menu, R.id.tags_menu_save, true);
            act.setMenuItemEnabled(menu, R.id.tags_menu_edit, true);
        }
        applyRowStripe(holder, position, inEditMode);

        int count = holder.getTableRow().getChildCount();
        for (int index = 0; index < count; index++) {
            // Type cast is always safe, as we've set up this view earlier
            View headerColumn = headerRow.getChildAt(index);
            TextView textView = (TextView)holder.getTableRow().getChildAt(index);
            if (textView.getWidth() != headerColumn.getWidth()) textView.setWidth(headerColumn.getWidth());
        }
    }

    /**
     * Builds a check box followed by a label, moved right and down by 4 sp in pixels (8 px at a
     * scaled density of 2.0). The header row is looked up once and reused by bindRow.
     */
    @Override
    public TriStateRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        CheckBoxTriState checkBox;
        TextView header;
        TableRow row = new TableRow(context);
        float horizontalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, context.getResources().getDisplayMetrics());
        row.setDividerDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.beacon_column_divider));
        row.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
        if (headerRow == null) headerRow = (TableRow) (parent.getRootView().findViewById(R.id.tags_table_title));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox = new CheckBoxTriState(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.DataTableCheckBox));
            header = new TextView(context, null, 0, R.style.DataTableHeader);
        } else {
            checkBox = (CheckBoxTriState) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.data_checkbox_tri_state, null);
            header = (TextView)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.data_header, null);
        }
        checkBox.setX(horizontalOffset);
        checkBox.setY(horizontalOffset);
        // With no selected entries, the tag check boxes are disabled
        if (selectedIds != null && selectedIds.isEmpty()) {
            checkBox.setEnabled(false);
            checkBox.setAlpha(disabledAlpha);
        }

        row.addView(checkBox);
        row.addView(header);

        return new TriStateRowHolder(row, context);
    }

    /**
     * items must already be set. After sorting in place, every row is rebound and the select-all
     * box recomputed from the new order.
     */
    void sortItems() {
        Collections.sort(items, (item1, item2) -> {
            // Rows that tie on the sort column are ordered by check state. When isSortAscending is
            // false, the whole order is reversed.
            int result = compareByColumn(item1, item2, MainActivity.getInstance().getDraftRepository().getSortColumn());
            if (result == 0) {
                result = compareByColumn(item1, item2, R.id.tags_item_checkbox);
            }
            return MainActivity.getInstance().getDraftRepository().isSortAscending()? result : -result;
        });
        notifyDataSetChanged();
        updateSelectAllState();
    }

    @Override
    public int getItemCount() {
        int result = 0;
        if (items != null) {
            result = items.size();
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((TriStateRowHolder)holder, position);
    }
}
