package com.prisavia.woad;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prisavia.common.CoordinateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists tags in a RecyclerView through TagsAdapter, with a title row whose sort column and
 * direction live in the draft repository held as selection. The message ids given at construction
 * are what the header check box applies tags to; they are saved as strings and parsed back on
 * recreation. The toolbar adds a tag, edits the selected tag or saves it, finding the selected tag
 * by matching the draft repository's selected id against the tag repository's loaded entries.
 */
public class TagsFragment extends TitleRowDragFragment
        implements Toolbar.OnMenuItemClickListener {

    // A List<Long> to keep track of the IDs we wish to associate with any
    // tags selected via the check box on the left side of the fragment
    private final List<Long> messageIds = new ArrayList<>(1);

    // Our list adapter
    //
    private TagSortViewModel selection = null;
    /**
     * Stays null when the layout has no recycler view; otherwise created in onCreateView.
     */
    private TagsAdapter adapter = null;
    //
    public TagsFragment() {
    }

    @SuppressWarnings("unused")
    TagsFragment(final long messageId) {
        // These constructors are package-private; on recreation the framework uses the no-argument
        // one, so the list starts empty and onCreateView refills it from saved state.
        messageIds.add(messageId);
    }

    @SuppressWarnings("unused")
    TagsFragment(final List<Long> messagesIds) {
        messageIds.addAll(messagesIds);
    }

    @Override
    void restoreColumnLayout() {
        // No custom columns to restore
    }

    /**
     * An id of -1 means nothing is selected; null is also returned when the tag entries have not
     * loaded yet or no entry's value equals the id, for example a selected id 7 with no entry
     * whose value is 7.
     */
    private static @Nullable LabeledValue findSelectedTag() {
        final long selectedId = MainActivity.getInstance().getDraftRepository().getSelectedId();
        if (selectedId != -1) {
            final List<LabeledValue> entries = (List<LabeledValue>) MainActivity.getInstance().getTagRepository().getEntries().getValue();
            if (entries != null) {
                for (LabeledValue lv : entries) if (lv.value == selectedId) return lv;
            }
        }
        return null;
    }

    /**
     * Posted from onCreateView because getViewLifecycleOwner throws until onCreateView has
     * returned a view.
     */
    private void refreshAdapter() {
        adapter.observeSelectedTags();
        // Kept loaded while the screen shows: findSelectedTag looks the selected tag up in it.
        MainActivity.getInstance().getTagRepository().getEntries().observe(getViewLifecycleOwner(), tags -> { });
    }

    private void refreshSelection() {
        // Posted so the redraw runs after onCreateView has finished, including the assignment of
        // selection.
        if (getRecyclerView() != null) adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Initialize the view
        //
        View view = inflater.inflate(R.layout.fragment_tags, container, false);

        // Setup our fragment (fields)
        //
        // Restore the message ids
        if (savedInstanceState != null) {
            // Each id was saved under its index as the key, "0", "1" and so on; a "null" or
            // unparsable value adds a null entry so the list keeps the saved length, for example
            // count 2 with "15" and "null" giving [15, null].
            final int messageIdsCount = savedInstanceState.getInt("messageIdsCount", 0);
            for (int i = 0; i < messageIdsCount; i++) {
                // Locale.US keeps the index keys in ASCII digits whatever the device locale,
                // matching the keys written in onSaveInstanceState.
                final String value =
                        savedInstanceState.getString(String.format(Locale.US, "%1$d", i), "null");
                try {
                    messageIds.add(Long.parseLong(value));
                } catch(final NumberFormatException ignore) {
                    messageIds.add(null);
                }
            }
        }

        // Setup our toolbar
        setupToolbar(this, view, R.id.tags_toolbar, R.menu.fragment_tags_menu);

        // Setup our table title row for this activity
        setTitleRow(view.findViewById(R.id.tags_table_title));
        // The title row is set up only if the layout has one.
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }
        setScrollView((HorizontalScrollView) view.findViewById(R.id.tags_container));
        //
        setRecyclerView(view.findViewById(R.id.tags_recycler_view));
        if (getRecyclerView() != null) {
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            final View tagsHeaderView = view.findViewById(R.id.tags_item_checkbox);
            linearLayoutManager.setReverseLayout(false);
            // The header check box gets this fragment so it can route its own touches back here.
            if (tagsHeaderView instanceof TagsFragmentCheckBox) {
                ((TagsFragmentCheckBox) tagsHeaderView).setBase(this);
            }
            adapter = new TagsAdapter(this, getMenu(), (CheckBox) tagsHeaderView, messageIds);
            view.post(this::refreshAdapter);
            // The header check box is disabled when no message ids were given, since there is
            // nothing to tag.
            tagsHeaderView.setEnabled(!messageIds.isEmpty());
            //
            getRecyclerView().setHasFixedSize(false);
            getRecyclerView().setLayoutManager(linearLayoutManager);
            getRecyclerView().setAdapter(adapter);
        }
        // Sorting state comes from the draft repository, which the sort overrides below read and
        // change.
        selection = MainActivity.getInstance().getDraftRepository();
        view.post(this::refreshSelection);
        // Save and edit start disabled; the save item disables them again after clearing the
        // selection.
        setMenuItemEnabledById(R.id.tags_menu_save, false);
        setMenuItemEnabledById(R.id.tags_menu_edit, false);
        updateIndicators();

        return view;
    }

    /**
     * Only ACTION_DOWN is consumed: a touch on the right half acts as a column header click and
     * one on the left half toggles the box, so with width 200 a touch at x 150 sorts and one at x
     * 60 toggles.
     */
    private boolean onCheckBoxTouch(final CheckBox checkBox, final View view, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() > view.getWidth()/2.0f) {
                    // Touching the column that is already the sort column flips the direction; any
                    // other column becomes the sort column.
                    if (getSelectedId() == view.getId()) {
                        onSelectedClicked();
                    } else {
                        onColumnSelected(view.getId());
                    }
                    refreshIndicators();
                    setTouchDownX(-1.0f);
                } else {
                    checkBox.setChecked(!checkBox.isChecked());
                    setTagSelected(checkBox.isChecked());
                }
                return true;
        }
        return false;
    }

    @Override
    protected void applyHeaderStyle(final TextView child) {
        // Check box headers get the split touch handling; every other header cell uses this
        // fragment as its click listener.
        if (child instanceof CheckBox) {
            final CheckBox checkBox = ((CheckBox) child);
            checkBox.setOnTouchListener((view, event) -> onCheckBoxTouch(checkBox, view, event));
            return;
        }
        child.setOnClickListener(this);
    }

    private void setTagSelected(boolean selected) {
        if (selected) {
            MainActivity.getInstance().getMessageTagRepository().insertIgnoringDuplicatesAsync(messageIds);
        } else {
            MainActivity.getInstance().getMessageTagRepository().insertAllAsync(messageIds);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // Save the message ids
        super.onSaveInstanceState(outState);
        // Writes the count and then one string per index, "null" for a null id, in the format
        // onCreateView parses.
        final int messageIdsCount = messageIds.size();
        outState.putInt("messageIdsCount", messageIdsCount);
        for (int i = 0; i < messageIdsCount; i++) {
            if (messageIds.get(i) != null) {
                outState.putString(String.format(Locale.US, "%1$d", i), messageIds.get(i).toString());
            } else {
                outState.putString(String.format(Locale.US, "%1$d", i), "null");
            }
        }
    }

    // On toolbar menu item click listener implementation
    //
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        if (itemId == R.id.tags_menu_add) {
            // A new tag starts with an empty dialog.
            showTagDialog(null, true, getContext());
            //
        } else if (itemId == R.id.tags_menu_edit) {
            LabeledValue selectedTag = findSelectedTag();
            // Returning true with no selected tag still marks the item handled while doing
            // nothing.
            if (selectedTag == null) return true;
            showTagDialog(selectedTag, false, getContext());
            //
        } else if (itemId == R.id.tags_menu_save) {
            LabeledValue selectedTag = findSelectedTag();
            if (selectedTag == null) return true;
            // After saving, the selection is cleared, save and edit are disabled, and the list is
            // redrawn so no row shows as selected.
            MainActivity.getInstance().getTagRepository().saveEntryAsync(selectedTag);
            MainActivity.getInstance().getDraftRepository().clearSelection();
            setMenuItemEnabledById(R.id.tags_menu_save, false);
            setMenuItemEnabledById(R.id.tags_menu_edit, false);
            adapter.notifyDataSetChanged();
            //
        } else {
            result = false;
        }
        return result;
        //
    }
    //

    public static void showTagDialog(final @Nullable LabeledValue labeledValue, final boolean isNew, final @Nullable Context context) {
        // With no context no dialog is shown.
        if (context == null) return;

        // Build a simple alert dialog with a title and a text field
        //
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        final FrameLayout container = new FrameLayout(context);
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        editText.setLayoutParams(params);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The text field is at least the default touch target height.
        editText.setMinHeight(CoordinateUtils.defaultTouchTargetPx(context));
        container.addView(editText);
        builder.setView(container);
        builder.setTitle(context.getString(R.string.tags_title));
        // Existing text is prefilled only when editing a tag that has a label, and all of it is
        // selected so typing replaces it.
        if ((labeledValue != null) && (labeledValue.label != null)) {
            editText.setText(labeledValue.label.trim());
            editText.setHint(context.getString(R.string.tag_dialog_hint));
            editText.setSelection(0, editText.getText().length());
        }
        builder.setPositiveButton(context.getString(R.string.database_save_operation), (dialog, which) -> {
            final TagRepository tagsRepository = MainActivity.getInstance().getTagRepository();
            // Nothing is stored if the tag repository is not available.
            if (tagsRepository == null) return;
            // Tags are trimmed and upper-cased with Locale.ENGLISH so the result does not depend
            // on the device locale: " net " becomes "NET".
            final String tagString = editText.getText().toString().trim().toUpperCase(Locale.ENGLISH);
            if (isNew) {
                tagsRepository.insertEntryAsync(LabeledValue.ofLabel(tagString));
                return;
            }
            // Editing changes the passed object's label in place before it is sent for update.
            if (labeledValue == null) return;
            labeledValue.label = tagString;
            tagsRepository.updateEntryAsync(labeledValue);
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    // Override the interface on the OnDrag method
    //
    @Override
    public boolean onDrag(final View view, final DragEvent dragEvent)  {
        // Drag and long click events on the title row are not handled here.
        return false;
    }

    // Override the OnLongClickListener interface
    //
    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    protected void onColumnSelected(int id) {
        // The sort overrides below keep the sort column and direction in the draft repository
        // rather than in this fragment.
        selection.setSortColumn(id);
    }

    @Override
    protected void refreshTitleRow() {
        // Re-sorts the adapter's items, using the sort state kept in the draft repository.
        adapter.sortItems();
    }

    @Override
    protected void onSelectedClicked() {
        selection.toggleSortAscending();
    }

    @Override
    protected int getSelectedId() {
        return selection.getSortColumn();
    }

    @Override
    protected boolean isAscending() {
        return selection.isSortAscending();
    }

    @Override
    public String getSettingsKey() {
        return "TAG";
    }
}
