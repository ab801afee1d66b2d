package com.prisavia.woad;

import androidx.documentfile.provider.DocumentFile;

import app.settings.NmeaSource;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.FileBrowserDialog;
import com.prisavia.common.SeverityLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link TitleRowDragFragment} subclass.
 * Lists the messages of the selected folder.
 */
public class MessagesFragment extends TitleRowDragFragment implements Toolbar.OnMenuItemClickListener {

    static void refreshFromSearch(MessagesFragment f) {
        f.applySelectionAction();
    }

    private List getMessageIds() {
        return collectIds(false);
    }

    private List collectIds(final boolean checkedOnly) {
        if (adapter == null)
            return null;
        List<MessageWithAttachments> list = adapter.getMessages();
        if (list == null)
            return null;
        // extract the message row ids
        List<Long> ids = new ArrayList<>(list.size());
        for (MessageWithAttachments m : list) {
            if (!checkedOnly || m.message.isSelected())
                ids.add(m.message.sequenceNumber);
        }
        return ids;
    }

    private List getSelectedIds() {
        return collectIds(true);
    }

    private void handleFileUri(Uri uri) {
        if (uri == null)
            return;
        WinlinkMessageReader reader = new WinlinkMessageReader();
        reader.openUri(uri, getContext());
    }

    private boolean onSearchClosed() {
        MessageRepository messageRepository =  MainActivity.getInstance().getMessageRepository();
        MessageListViewModel settingsViewModel = MainActivity.getInstance().getSettingsViewModel();
        messageRepository.loadFilteredLiveData(settingsViewModel.getFolderId(), settingsViewModel.getTagRowId());
        refreshView();
        return false;
    }

    // called from onTouchListener on a table-header-column CheckBox: split into left and right halves
    private boolean onCheckBoxTouch(final CheckBox cb, final View v, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() > ((float) v.getWidth() / 2)) {
                    // touched in the right half: set sort column
                    if (getSelectedId() == v.getId()) {
                        onSelectedClicked(); // reverse the order
                    } else {
                        onColumnSelected(v.getId());
                    }
                    refreshIndicators();
                    setTouchDownX(-1);
                } else {
                    // touched in the left half: select "all" or nothing
                    cb.setChecked(!cb.isChecked());
                    setReadStatus(cb.isChecked());
                }
                return true;
            default:
                return false;
        }
    }

    // if the user clicks the Import button pop up a file browser
    // and then feed the result to the code that actually does the importing.
    // look at the read() function to see where we actually process the result.
    private void pickXmlFile() {
        Context ctx = getContext();
        if (ctx != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            DocumentFile fileRef = new NmeaSource().getSelectedStorage(ctx, prefs);
            if (fileRef.exists()) {
                FileBrowserDialog fileBrowser = new FileBrowserDialog(MainActivity.getInstance());
                fileBrowser.setListener((uri) -> {
                    // the result may be null if the dialog is canceled
                    MessagesFragment.this.handleFileUri(uri);
                });
                fileBrowser.setExtensionFilter("xml");
                fileBrowser.setCurrentEntry(fileRef);
                fileBrowser.show();
            }
        }
    }

    private void exportSessions() {
        new MessageEmlExporter().startImport(getContext());
    }

    private void importSessions() {
        new WinlinkXmlExporter().startExport(getContext());
    }

    private void setReadStatus(boolean status) {
        MessageRepository messageRepository =  MainActivity.getInstance().getMessageRepository();
        messageRepository.setSelected(status, getMessageIds());
    }

    // called when the selection changes or another parameter influences
    private void updateMenuVisibility() {
        final int size = getMenu().size();
        int index;
        MenuItem item;
        // unhide all the menu items
        for (index = 0; index < size; ++index) {
            item = getMenu().getItem(index);
            if (item != null) {
                item.setVisible(true);
            }
        }
        if (selectedCount == 0) {
            // no messages selected
            for (index = 0; index < size; ++index) {
                if (getMenu().getItem(index).getItemId() != R.id.menu_search
                        && getMenu().getItem(index).getItemId() != R.id.menu_import) {
                    applyMenuItemEnabled(getMenu().getItem(index), false);
                }
            }
        } else {
            // user selected one or more messages
            for (index = 0; index < size; ++index) {
                applyMenuItemEnabled(getMenu().getItem(index), true);
            }
            // some folders do not allow this operation
            if (selection.getFolderId() == R.id.drawer_inbox
                    || selection.getFolderId() == R.id.drawer_drafts
                    || selection.getFolderId() == R.id.drawer_outbox) {
                applyMenuItemEnabled(getMenu().findItem(R.id.menu_clear_filed), false);
            }
        }
        // these menu items should be visible only in certain folders
        MessageFragment.setStateMenuVisibility(getMenu(), selection.getFolderId() == R.id.drawer_trash);
        MessageFragment.setReadStateMenuVisibility(getMenu(), selection.getFolderId() == R.id.drawer_bulletins);
    }

    private void applySelectionAction() {
        MessageListViewModel settingsViewModel = MainActivity.getInstance().getSettingsViewModel();
        MainActivity.getInstance().getMessageRepository()
                .searchLiveData(settingsViewModel.getFolderId(), settingsViewModel.getTagRowId(), settingsViewModel.getFilter());
        refreshView();
    }

    private TextView summaryView = null;
    private int selectedCount = 0;
    private int filterMode = 0;
    private MessageListViewModel selection = null;
    private MessageAdapter adapter = null;

    @Override
    protected void onColumnSelected(final int selectedId) {
        selection.setSortColumn(selectedId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        // toolbar
        setupToolbar(this, view, R.id.messages, R.menu.messages);
        SearchView searchView = (SearchView) getMenu().findItem(R.id.menu_search).getActionView();
        if (searchView != null) {
            searchView.setContentDescription(getString(R.string.menu_search));
            searchView.setQueryHint(getString(R.string.menu_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    MainActivity.getInstance().getSettingsViewModel().setFilter(query);
                    MessagesFragment.refreshFromSearch(MessagesFragment.this);
                    return false;
                }
                @Override
                public boolean onQueryTextSubmit(final String s) {
                    MainActivity.getInstance().getSettingsViewModel().setFilter(s);
                    MessagesFragment.refreshFromSearch(MessagesFragment.this);
                    return false;
                }
            });
            // onClose listener must return a boolean
            searchView.setOnCloseListener(() -> MessagesFragment.this.onSearchClosed());
        }
        // initialize the title row and its table header columns
        setTitleRow(view.findViewById(R.id.messages_title));
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }
        // set static text on the screen
        summaryView = view.findViewById(R.id.messages_summary);
        // save the scrollView for later
        setScrollView(view.findViewById(R.id.messages_scrollView));
        // find and create the RecyclerView which is the main screen contents
        setRecyclerView(view.findViewById(R.id.messages_recyclerView));
        if (getRecyclerView() != null) {
            // create and attach the LinearLayoutManager to the RecyclerView
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setReverseLayout(false);
            // create our adapter using the layoutManager above and add it to the RecyclerView
            View checkBox = view.findViewById(R.id.select_check_box);
            if (checkBox instanceof MessagesFragmentCheckBox)
                ((MessagesFragmentCheckBox) checkBox).setBase(this);
            adapter = new MessageAdapter(getContext(), (CheckBox) checkBox);
            getRecyclerView().setHasFixedSize(false); // FALSE because the size of an item will vary from item to item
            getRecyclerView().setLayoutManager(llm);
            getRecyclerView().setAdapter(adapter);
        }
        selection = MainActivity.getInstance().getSettingsViewModel();
        // if we wait until the view is loaded, we can do additional setup
        final View viewCopy = view;
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // and then remove our temporary observer (we ONLY need to do this once)
                viewCopy.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshView();
            }
        });
        updateIndicators();
        updateMenuVisibility();
        view.requestFocus();
        return view;
    }

    @Override
    protected void applyHeaderStyle(TextView tv) {
        if (tv.getId() == R.id.message_date_column) {
            tv.setWidth((int) tv.getPaint().measureText("M" + DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE)));
        } else if (tv.getId() == R.id.message_size_column) {
            tv.setWidth((int) tv.getPaint().measureText("MMMMM"));
        }
        if (tv instanceof CheckBox) {
            final CheckBox cb = (CheckBox) tv;
            cb.setOnTouchListener((v, event) -> MessagesFragment.this.onCheckBoxTouch(cb, v, event));
        }
    }

    @Override
    protected void refreshTitleRow() {
        // do a quick refresh of the list based on the options
        adapter.sort(selection.getSortColumn(), selection.isSortAscending());
    }

    @Override
    protected void onSelectedClicked() {
        // the user clicked on the title row column that was already active, switch to the opposite state
        selection.toggleSortAscending();
    }

    public void clearSelection() {
        filterMode = 0;
        selectedCount = 0;
        updateMenuVisibility();
    }

    public void setFilterMode(int menuId) {
        filterMode = menuId;
        List<Long> list = getSelectedIds();
        selectedCount = list.size();
        updateMenuVisibility();
    }

    public void refreshView() {
        if (summaryView != null) {
            summaryView.setText(selection.getFolder());
        }
        if (adapter != null)
            adapter.update(this, selection);
    }

    @Override
    public String getSettingsKey() {
        return "MSG";
    } // messages fragment

    // determine if the user expects to sort in ascending or descending order
    @Override
    protected boolean isAscending() {
        return selection.isSortAscending();
    }

    @Override
    protected int getSelectedId() {
        return selection.getSortColumn();
    }

    // Handle action bar menu item clicks here.

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        MessageListViewModel settingsViewModel = MainActivity.getInstance().getSettingsViewModel();
        final int id = item.getItemId();
        if (settingsViewModel != null) {
            if (id == R.id.menu_import) {
                // the user still has to select the file before anything is imported
                pickXmlFile();
                return true;
            } else if (id == R.id.menu_search) {
                return true;
            }
            // anything else requires at least one selected message
            final List messageIds = getSelectedIds();
            if (messageIds.isEmpty()) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.err_no_messages_selected), true, false);
                return true;
            }
            if (id == R.id.menu_clear_read) {
                MainActivity.getInstance().getMessageRepository().updateFolderAsync(256L, messageIds);
                return true;
            } else if (id == R.id.menu_clear_filed) {
                MainActivity.getInstance().getMessageRepository().updateFolderAsync(524288L, messageIds);
                return true;
            } else if (id == R.id.menu_mark_unread) {
                MainActivity.getInstance().getMessageRepository().insertAllAsync(524288L, messageIds);
                return true;
            } else if (id == R.id.menu_mark_read) {
                MainActivity.getInstance().getMessageRepository().insertAllAsync(256L, messageIds);
                return true;
            } else if (id == R.id.menu_archive) {
                MainActivity.getInstance().getMessageRepository().insertAllAsync(512L, messageIds);
                return true;
            } else if (id == R.id.menu_delete) {
                MainActivity.getInstance().getMessageRepository().deleteMessagesAsync(messageIds);
                return true;
            } else if (id == R.id.menu_tags) {
                // go to the screen where we can select the tag
                MainActivity.getInstance().pushFragment(new TagsFragment(messageIds), null);
                return true;
            } else if (id == R.id.menu_export) {
                exportSessions();
                return true;
            } else if (id == R.id.menu_export_xml) {
                importSessions();
                return true;
            }
            return false;
        }
        return true;
    }

}
